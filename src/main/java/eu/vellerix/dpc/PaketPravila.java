/*
 * Checks a received signed rules package and merges it into the local layout JSON. provjeri
 * verifies the vault signature over the raw bytes, then an admin signature if admin keys are
 * remembered, then parses the bytes and checks org, group and a minimum version.
 * spojiAdminKljuceve grows the remembered admin key set, istekao decides expiry, najstrozi
 * supplies the strictest fallback rules, and spoji copies selected package fields into the layout.
 * Signatures go through Zajednica.potpisIspravan over base64 keys and signatures decoded by b64.
 */
package eu.vellerix.dpc;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Provjera i spajanje primljenog paketa pravila. */
public final class PaketPravila {

    /**
     * Checked exception carrying the reason for each rejection in provjeri and spojiAdminKljuceve.
     */
    public static final class Greska extends Exception {
        public Greska(String poruka) {
            super(poruka);
        }
    }

    /** tjedan dana */
    public static final long ROK_SEKUNDE = 7 * 24 * 3600L;

    private PaketPravila() {
    }

    /** Provjerava potpis vaulta, potpis admina ako su admin kljucevi zapamceni, org, grupu i
        verziju paketa. */
    public static JSONObject provjeri(
            byte[] potpisano, String potpisVaulta, String kljucVaulta,
            Map<String, String> adminKljucevi, String adminPotpis,
            String org, String grupa, long minVerzija) throws Greska {
        // The signature is checked over the exact bytes that are parsed below, so what gets
        // verified is exactly what gets read.
        if (!Zajednica.potpisIspravan(b64(kljucVaulta), potpisano, b64(potpisVaulta))) {
            throw new Greska("potpis vaulta nije ispravan");
        }
        // With null or empty remembered admin keys, no admin signature is required at all.
        if (adminKljucevi != null && !adminKljucevi.isEmpty()) {
            if (adminPotpis == null || adminPotpis.isEmpty()) {
                throw new Greska("paket jos nema potpis admina");
            }
            try {
                JSONObject adminov = new JSONObject(adminPotpis);
                // key_id selects which remembered key must verify; an unknown id rejects the
                // package. A Greska thrown inside this try is not caught by the JSONException
                // handler.
                String adminKey =
                        adminKljucevi.get(adminov.optString("key_id", ""));
                if (adminKey == null || !Zajednica.potpisIspravan(
                        b64(adminKey), potpisano, b64(adminov.optString("potpis", "")))) {
                    throw new Greska("potpis admina ne odgovara zapamcenim kljucevima");
                }
            } catch (JSONException e) {
                throw new Greska("potpis admina nije ispravan JSON");
            }
        }
        JSONObject paket;
        try {
            paket = new JSONObject(new String(potpisano, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new Greska("paket nije ispravan JSON");
        }
        // A missing org or grupa yields null and fails equals. org and grupa themselves must not
        // be null.
        if (!org.equals(paket.optString("org", null))
                || !grupa.equals(paket.optString("grupa", null))) {
            throw new Greska("paket nije za ovu grupu");
        }
        // A missing version counts as 0, and an equal version passes, so the same version can be
        // applied again.
        if (paket.optLong("verzija", 0) < minVerzija) {
            throw new Greska("starija verzija od primijenjene");
        }
        return paket;
    }

    /** Dodaje nove admin kljuceve s popisa. Prvi kljuc se prihvaca sam, a svaki sljedeci mora
        potpisati barem dva vec zapamcena kljuca (ili svi, ako ih je manje). */
    public static Map<String, String> spojiAdminKljuceve(
            Map<String, String> zapamceni, String popisJson, String org) throws Greska {
        // Works on a copy, so the caller's map is unchanged, even when an exception is thrown.
        Map<String, String> spojeni = new LinkedHashMap<>(zapamceni);
        try {
            JSONObject popis = new JSONObject(popisJson);
            if (!org.equals(popis.optString("org", null))) {
                throw new Greska("popis nije za ovu organizaciju");
            }
            JSONArray kljucevi = popis.optJSONArray("kljucevi");
            // Without a "kljucevi" array, the remembered keys come back unchanged.
            if (kljucevi == null) {
                return spojeni;
            }
            for (int i = 0; i < kljucevi.length(); i++) {
                JSONObject novi = kljucevi.optJSONObject(i);
                if (novi == null) {
                    continue;
                }
                String keyId = novi.optString("key_id", "");
                String javni = novi.optString("javni", "");
                // Entries without an id or key, or whose id is already known, are skipped, so a
                // remembered key can never be replaced.
                if (keyId.isEmpty() || javni.isEmpty() || spojeni.containsKey(keyId)) {
                    continue;
                }
                // With no keys yet, the first valid entry is accepted unsigned, and later entries
                // in the same list must be signed by it.
                if (spojeni.isEmpty()) {
                    spojeni.put(keyId, javni);
                    continue;
                }
                // The signed text binds org, key id and key, e.g. "vellerix-admin-kljuc:org:id:key".
                byte[] poruka = ("vellerix-admin-kljuc:" + org + ":" + keyId + ":" + javni)
                        .getBytes(StandardCharsets.UTF_8);
                // A set, so one key signing twice counts once.
                Set<String> potpisali = new HashSet<>();
                JSONArray izjave = novi.optJSONArray("izjava");
                if (izjave != null) {
                    for (int j = 0; j < izjave.length(); j++) {
                        JSONObject izjava = izjave.optJSONObject(j);
                        if (izjava == null) {
                            continue;
                        }
                        String od = izjava.optString("key_id", "");
                        // Only keys already merged can vouch, including ones added earlier in this
                        // same list.
                        String odKljuc = spojeni.get(od);
                        if (odKljuc != null && Zajednica.potpisIspravan(
                                b64(odKljuc), poruka, b64(izjava.optString("potpis", "")))) {
                            potpisali.add(od);
                        }
                    }
                }
                // Needs min(2, known) signers. With known {A}, new key B signed by A is accepted.
                // After that, C needs signatures from both A and B.
                if (potpisali.size() >= Math.min(2, spojeni.size())) {
                    spojeni.put(keyId, javni);
                }
            }
        } catch (JSONException e) {
            throw new Greska("popis admin kljuceva nije ispravan JSON");
        }
        return spojeni;
    }

    /** Paket s nacinom istjece nakon "istice", a bez njega ROK_SEKUNDE nakon "izdano". */
    public static boolean istekao(JSONObject paket, long sada) {
        // Uses "istice" when it is present and positive; otherwise "izdano" plus 604800 seconds.
        // For example, izdano 1000 gives 605800.
        long istice = paket.has("istice") && paket.optLong("istice", 0) > 0
                ? paket.optLong("istice")
                : paket.optLong("izdano", 0) + ROK_SEKUNDE;
        // A package without "nacin" never expires. Otherwise it expires only strictly after
        // istice, and sada must use the same unit as the package times.
        return paket.has("nacin") && istice < sada;
    }

    /** Najstroza pravila: bijela lista bez domena, zabranjeni USB, slanje Bluetoothom i snimke. */
    public static JSONObject najstrozi() {
        // put throws only for a null key or a non-finite number, and neither occurs here, so the
        // exception is rethrown unchecked.
        try {
            return new JSONObject()
                    .put("nacin", "whitelist")
                    .put("domene", new JSONArray())
                    .put("usb", "zabranjeno")
                    .put("bluetooth_slanje", "zabranjeno")
                    .put("dlp", new JSONObject().put("snimke", "zabranjeno"))
                    .put("verzija", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Spaja filtar, aplikacije, pocetni zaslon, brend i izgled telefona iz paketa pravila u
        lokalni izgled. */
    public static String spoji(String lokalniJson, JSONObject paket) {
        try {
            // Starts from the local layout. Values from paket overwrite keys with the same name.
            JSONObject spojeno = new JSONObject(lokalniJson);
            // The filter is rebuilt from the package alone and replaces any local one, so filter
            // keys the package omits are dropped.
            JSONObject filtar = new JSONObject();
            for (String kljuc : new String[]{
                    "nacin", "domene", "kategorije", "prag", "iznimke",
                    "poznate", "neocijenjene", "upstream"}) {
                if (paket.has(kljuc)) {
                    filtar.put(kljuc, paket.get(kljuc));
                }
            }
            spojeno.put("filtar", filtar);
            // Applications and the home screen are replaced wholesale, not merged.
            if (paket.has("aplikacije")) {
                spojeno.put("aplikacije", paket.get("aplikacije"));
            }
            if (paket.has("pocetni_zaslon")) {
                spojeno.put("pocetni_zaslon", paket.get("pocetni_zaslon"));
            }
            JSONObject brend = paket.optJSONObject("brend");
            if (brend != null) {
                // Brand fields are merged into the existing brand, with paket winning on equal
                // keys.
                JSONObject spojeniBrend = spojeno.optJSONObject("brend") != null
                        ? spojeno.getJSONObject("brend")
                        : new JSONObject();
                Iterator<String> kljucevi = brend.keys();
                while (kljucevi.hasNext()) {
                    String polje = kljucevi.next();
                    spojeniBrend.put(polje, brend.get(polje));
                }
                spojeno.put("brend", spojeniBrend);
            }
            JSONObject telefon = paket.optJSONObject("telefon");
            JSONObject izgledTelefona = telefon == null ? null : telefon.optJSONObject("izgled");
            if (izgledTelefona != null) {
                // These four layout keys are copied to the top level of the result.
                for (String kljuc : new String[]{
                        "zakljucan", "zabrane", "launcher", "izlaz_sha256"}) {
                    if (izgledTelefona.has(kljuc)) {
                        spojeno.put(kljuc, izgledTelefona.get(kljuc));
                    }
                }
                // pozadina iz izgleda telefona samo ako je brend jos nema
                JSONObject brendIzgleda = izgledTelefona.optJSONObject("brend");
                // Read after the package brand merge, so a pozadina from the package brand wins
                // over the one in the phone layout.
                JSONObject spojeniBrend = spojeno.optJSONObject("brend") != null
                        ? spojeno.getJSONObject("brend")
                        : new JSONObject();
                if (brendIzgleda != null
                        && spojeniBrend.optString("pozadina", "").isEmpty()
                        && brendIzgleda.has("pozadina")) {
                    spojeniBrend.put("pozadina", brendIzgleda.get("pozadina"));
                    // The hash defaults to "" when the phone layout's brand has none.
                    spojeniBrend.put("pozadina_sha256",
                            brendIzgleda.optString("pozadina_sha256", ""));
                    spojeno.put("brend", spojeniBrend);
                }
            }
            // obavijest is copied from telefon even when there is no izgled.
            if (telefon != null && telefon.has("obavijest")) {
                spojeno.put("obavijest", telefon.get("obavijest"));
            }
            return spojeno.toString();
        } catch (JSONException e) {
            // Invalid local JSON becomes an unchecked IllegalArgumentException, unlike the checked
            // Greska used by provjeri.
            throw new IllegalArgumentException("izgled nije ispravan JSON", e);
        }
    }

    /**
     * Treats null as an empty string, trims whitespace, and turns invalid base64 into an empty
     * array, which then goes to the signature check instead of throwing.
     */
    private static byte[] b64(String base64) {
        try {
            return Base64.getDecoder().decode(base64 == null ? "" : base64.trim());
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
