/*
 * Reads, updates, merges and writes scored domain lists for the filter, and checks their
 * signatures. parseLista builds a Lista from a full export, primijeniDelta moves it to a newer
 * version or returns null when a full export is needed, and serijaliziraj writes the same keys
 * parseLista reads. blokirane merges several lists against a clamped threshold and then removes
 * user exceptions. Domains from every input pass through DnsFilter.normaliziraj, so sets and maps
 * compare in one form.
 */
package eu.vellerix.dpc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zajednička lista domena za filter: parsiranje, delte, prag, provjera
 * potpisa i serijalizacija. Čiste funkcije.
 */
public final class Zajednica {

    /** Oznake druge razine koje tvore sufiks s vršnom domenom (npr. co.uk). */
    private static final Set<String> DRUGA_RAZINA = new HashSet<>(Arrays.asList(
            "com", "co", "org", "net", "gov", "edu", "ac", "from", "iz"));

    private Zajednica() {
    }

    /** Lista zajednice s ocjenama po domeni. */
    public static final class Lista {
        public final long verzija;
        /**
         * Score used for a domain in domene that has no entry in ocjene; parseLista defaults it to
         * 0.6.
         */
        public final double sjeme;
        public final Set<String> domene;
        /**
         * May hold domains that are absent from domene; blokirane checks these too.
         */
        public final Map<String, Double> ocjene;

        /**
         * The given collections are kept as is; primijeniDelta builds new ones, so an earlier
         * Lista is not changed by applying a delta.
         */
        Lista(long verzija, double sjeme, Set<String> domene, Map<String, Double> ocjene) {
            this.verzija = verzija;
            this.sjeme = sjeme;
            this.domene = domene;
            this.ocjene = ocjene;
        }
    }

    /** Lista iz punog izvoza. */
    public static Lista parseLista(String json) {
        try {
            JSONObject o = new JSONObject(json);
            Set<String> domene = new HashSet<>();
            // A missing domene array or ocjene object leaves that collection empty, and a missing
            // verzija reads as 0.
            JSONArray a = o.optJSONArray("domene");
            if (a != null) for (int i = 0; i < a.length(); i++) {
                domene.add(DnsFilter.normaliziraj(a.optString(i, "")));
            }
            Map<String, Double> ocjene = new HashMap<>();
            JSONObject og = o.optJSONObject("ocjene");
            if (og != null) {
                for (Iterator<String> it = og.keys(); it.hasNext(); ) {
                    String d = it.next();
                    ocjene.put(DnsFilter.normaliziraj(d), og.optDouble(d, 0));
                }
            }
            // Empty strings are dropped from domene so "" cannot be blocked; keys in ocjene are
            // not filtered this way.
            domene.remove("");
            return new Lista(o.optLong("verzija", 0), o.optDouble("sjeme", 0.6), domene, ocjene);
        } catch (JSONException e) {
            throw new IllegalArgumentException("lista nije ispravan JSON", e);
        }
    }

    /**
     * Primjenjuje deltu na listu: maknute i dodane domene, ocjene s
     * brisanjem. Ako je lista već na ciljnoj verziji, vraća se nepromijenjena;
     * ako početna verzija ne odgovara ili JSON nije ispravan, vraća null
     * (treba puni izvoz).
     */
    public static Lista primijeniDelta(Lista lista, String deltaJson) {
        try {
            JSONObject d = new JSONObject(deltaJson);
            long od = d.optLong("od", -1);
            long doVerzija = d.optLong("do", -1);
            // The up-to-date check runs before the start check: with the list at 7, a delta 6→7
            // returns the same object, 7→8 is applied, and 5→8 gives null. Missing od or do read
            // as -1.
            if (doVerzija == lista.verzija) return lista;
            if (od != lista.verzija) return null;
            Set<String> domene = new HashSet<>(lista.domene);
            // Removals run before additions, so a domain listed in both maknuto and dodano stays
            // in the list.
            for (String s : strings(d.optJSONArray("maknuto"))) domene.remove(s);
            domene.addAll(strings(d.optJSONArray("dodano")));
            Map<String, Double> ocjene = new HashMap<>(lista.ocjene);
            // Likewise bez_ocjene runs before ocjene, so a domain in both keeps its new score.
            for (String s : strings(d.optJSONArray("bez_ocjene"))) ocjene.remove(s);
            JSONObject og = d.optJSONObject("ocjene");
            if (og != null) {
                for (Iterator<String> it = og.keys(); it.hasNext(); ) {
                    String dom = it.next();
                    ocjene.put(DnsFilter.normaliziraj(dom), og.optDouble(dom, 0));
                }
            }
            // sjeme is carried over; a delta cannot change it.
            return new Lista(doVerzija, lista.sjeme, domene, ocjene);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A null array yields an empty list; each item is normalized like the domains in parseLista.
     */
    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) {
            out.add(DnsFilter.normaliziraj(a.optString(i, "")));
        }
        return out;
    }

    /** Prag zajednice, ograničen na raspon 0,3–0,95; NaN daje 0,5. */
    public static double prag(double zadaniPrag) {
        // Examples: 0.2 becomes 0.3, 0.99 becomes 0.95, 0.7 stays 0.7, and NaN becomes 0.5.
        return Double.isNaN(zadaniPrag) ? 0.5 : Math.min(0.95, Math.max(0.3, zadaniPrag));
    }

    /**
     * Blokirane domene: one kojima je ocjena (ili sjeme liste, kad ocjene
     * nema) barem prag, bez korisničkih izuzetaka.
     */
    public static Set<String> blokirane(List<Lista> liste, double pragDefolt, Izuzeci izuzeci) {
        double prag = prag(pragDefolt);
        Set<String> kandidati = new HashSet<>();
        for (Lista l : liste) {
            for (String d : l.domene) {
                // Own scores override sjeme even downward: with sjeme 0.9 and threshold 0.7, an
                // unscored domain is blocked, but one scored 0.1 is not.
                if (l.ocjene.getOrDefault(d, l.sjeme) >= prag) kandidati.add(d);
            }
            // Ocijenjene domene, i one izvan polja domene
            for (Map.Entry<String, Double> e : l.ocjene.entrySet()) {
                // A high score alone blocks a domain even when it is missing from domene.
                if (e.getValue() >= prag) kandidati.add(e.getKey());
            }
        }
        // Exceptions are removed after merging every list, and only by exact match, so excepting
        // a.com leaves sub.a.com blocked.
        kandidati.removeAll(izuzeci.vrijednosti());
        return kandidati;
    }

    /** Registrabilna domena (približno eTLD+1). */
    public static String registrabilna(String domena) {
        String[] d = DnsFilter.normaliziraj(domena).split("\\.");
        if (d.length >= 3 && DRUGA_RAZINA.contains(d[d.length - 2])) {
            return d[d.length - 3] + "." + d[d.length - 2] + "." + d[d.length - 1];
        }
        return d.length >= 2 ? d[d.length - 2] + "." + d[d.length - 1] : String.join(".", d);
    }

    /** Provjera Ed25519 potpisa liste (bc); neispravan ključ ili potpis daje false. */
    public static boolean potpisIspravan(byte[] javniKljuc, byte[] tijelo, byte[] potpis) {
        // Wrong lengths are rejected up front, since an Ed25519 public key is 32 bytes and a
        // signature 64.
        if (javniKljuc == null || javniKljuc.length != Ed25519PublicKeyParameters.KEY_SIZE || potpis == null
                || potpis.length != Ed25519PrivateKeyParameters.SIGNATURE_SIZE || tijelo == null) {
            return false;
        }
        try {
            Ed25519Signer sig = new Ed25519Signer();
            // false selects verification rather than signing.
            sig.init(false, new Ed25519PublicKeyParameters(javniKljuc, 0));
            sig.update(tijelo, 0, tijelo.length);
            return sig.verifySignature(potpis);
        } catch (RuntimeException e) {
            // Any runtime failure inside the library counts as an invalid signature.
            return false;
        }
    }

    /** Serijalizacija liste u JSON. */
    public static String serijaliziraj(Lista l) {
        try {
            JSONObject o = new JSONObject();
            // Order within domene follows set iteration, so two calls on equal lists may produce
            // different strings.
            o.put("verzija", l.verzija).put("sjeme", l.sjeme)
                    .put("domene", new JSONArray(l.domene));
            JSONObject og = new JSONObject();
            for (Map.Entry<String, Double> e : l.ocjene.entrySet()) og.put(e.getKey(), e.getValue());
            o.put("ocjene", og);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Korisničke iznimke (bijela lista); domene se normaliziraju. */
    public static final class Izuzeci {
        /**
         * Entries are normalized on entry so removeAll in blokirane compares the same form as the
         * list domains.
         */
        private final Set<String> skup = new HashSet<>();

        public Izuzeci(Iterable<String> domene) {
            for (String d : domene) skup.add(DnsFilter.normaliziraj(d));
        }

        /**
         * Returns the internal set itself, not a copy.
         */
        Set<String> vrijednosti() {
            return skup;
        }
    }

    /** Prazan skup blokiranih domena. */
    public static Set<String> prazno() {
        // Collections.emptySet is immutable, so callers that add to the result get
        // UnsupportedOperationException.
        return Collections.emptySet();
    }
}
