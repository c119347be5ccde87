/*
 * Builds the device's state request and checks the signed state reply. zahtjev wraps the device
 * label and an optional report as JSON. provjeri accepts a reply only if its signature verifies,
 * it names this device's hash and its time is close to sada. It then returns the two flags as an
 * Odgovor.
 */
package eu.vellerix.dpc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class Stanje {
    /**
     * Largest allowed gap between the reply's time and sada, in the same unit as sada. With
     * seconds, this is ten minutes.
     */
    public static final long DOZVOLJENO_ODSTUPANJE = 10 * 60;

    private Stanje() {}

    public static String zahtjev(String oznakaUredjaja, JSONObject izvjestaj) {
        try {
            JSONObject obuhvat = new JSONObject().put("oznaka", oznakaUredjaja);
            if (izvjestaj != null) obuhvat.put("izvjestaj", izvjestaj);
            return obuhvat.toString();
        } catch (JSONException kvar) {
            // The keys here are fixed strings, so a JSONException is rethrown unchecked rather
            // than declared.
            throw new IllegalStateException(kvar);
        }
    }

    public static Odgovor provjeri(String potpisanoStanje, String javniKljuc, String oznakaUredjaja, long sada)
            throws PaketPravila.Greska {
        try {
            JSONObject obuhvat = new JSONObject(potpisanoStanje);
            String tijelo = obuhvat.optString("tijelo", "");
            byte[] potpis = Base64.getDecoder().decode(obuhvat.optString("potpis", ""));
            // The signature covers the exact UTF-8 bytes of the body string, so the body is parsed
            // only after it verifies.
            if (!Zajednica.potpisIspravan(
                    Base64.getDecoder().decode(javniKljuc),
                    tijelo.getBytes(StandardCharsets.UTF_8),
                    potpis)) {
                throw new PaketPravila.Greska("potpis stanja nije ispravan");
            }
            JSONObject stanje = new JSONObject(tijelo);
            if (!Izgled.sha256(oznakaUredjaja).equals(stanje.optString("oznaka_hash", ""))) {
                throw new PaketPravila.Greska("odgovor je za drugi uredjaj");
            }
            // Example: sada 1000 with vrijeme 400 gives a gap of 600 and passes, while 399 gives
            // 601 and fails. A missing vrijeme counts as 0.
            if (Math.abs(sada - stanje.optLong("vrijeme", 0)) > DOZVOLJENO_ODSTUPANJE) {
                throw new PaketPravila.Greska("odgovor nije svjez");
            }
            return new Odgovor(
                    stanje.optBoolean("izgubljen", false),
                    stanje.optBoolean("maloljetan", false));
        } catch (JSONException | IllegalArgumentException kvar) {
            // Bad JSON and bad Base64 (IllegalArgumentException) both end up as this one error.
            throw new PaketPravila.Greska("odgovor stanja nije citljiv");
        }
    }

    /**
     * Holds the two flags from a verified reply. Each flag is false if the body leaves it out.
     */
    public static final class Odgovor {
        public final boolean izgubljen;
        public final boolean maloljetan;

        public Odgovor(boolean izgubljen, boolean maloljetan) {
            this.izgubljen = izgubljen;
            this.maloljetan = maloljetan;
        }
    }
}
