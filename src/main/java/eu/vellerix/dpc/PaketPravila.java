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
     * Thrown when a packet or key list is rejected; the message states the reason.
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
            byte[] potpisano, String potpisProf, String javniProf,
            Map<String, String> adminKljucevi, String adminPaket,
            String org, String grupa, long minVerzija) throws Greska {
        // The vault signature is checked over the raw bytes before anything is parsed. Undecodable
        // Base64 yields empty arrays and fails here.
        if (!Zajednica.potpisIspravan(b64(javniProf), potpisano, b64(potpisProf))) {
            throw new Greska("potpis vaulta nije ispravan");
        }
        // An admin signature is required only once admin keys are stored. From then on, a packet
        // without one is rejected.
        if (adminKljucevi != null && !adminKljucevi.isEmpty()) {
            if (adminPaket == null || adminPaket.isEmpty()) {
                throw new Greska("paket jos nema potpis admina");
            }
            try {
                JSONObject adminov = new JSONObject(adminPaket);
                // key_id picks which stored key must verify the packet; an unknown id rejects it.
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
        // A missing org or grupa reads as null, so equals fails and the packet is rejected. org
        // and grupa must not be null.
        if (!org.equals(paket.optString("org", null))
                || !grupa.equals(paket.optString("grupa", null))) {
            throw new Greska("paket nije za ovu grupu");
        }
        // A missing verzija counts as 0. An equal version passes, so re-applying the same packet
        // works, while older ones are refused.
        if (paket.optLong("verzija", 0) < minVerzija) {
            throw new Greska("starija verzija od primijenjene");
        }
        return paket;
    }

    /** Dodaje nove admin kljuceve s popisa. Prvi kljuc se prihvaca sam, a svaki sljedeci mora
        potpisati barem dva vec zapamcena kljuca (ili svi, ako ih je manje). */
    public static Map<String, String> spojiAdminKljuceve(
            Map<String, String> uredjajevi, String popisJson, String org) throws Greska {
        // Works on a copy; the caller's map is unchanged, including when Greska is thrown.
        Map<String, String> aZa = new LinkedHashMap<>(uredjajevi);
        try {
            JSONObject popis = new JSONObject(popisJson);
            if (!org.equals(popis.optString("org", null))) {
                throw new Greska("popis nije za ovu organizaciju");
            }
            JSONArray kljucevi = popis.optJSONArray("kljucevi");
            if (kljucevi == null) {
                return aZa;
            }
            for (int i = 0; i < kljucevi.length(); i++) {
                JSONObject novi = kljucevi.optJSONObject(i);
                if (novi == null) {
                    continue;
                }
                String keyId = novi.optString("key_id", "");
                String javni = novi.optString("javni", "");
                // Entries with an empty id or key are skipped. A known id is never overwritten, so
                // a list cannot swap a stored key.
                if (keyId.isEmpty() || javni.isEmpty() || aZa.containsKey(keyId)) {
                    continue;
                }
                // When no key is stored yet, the first valid entry is accepted without signatures.
                if (aZa.isEmpty()) {
                    aZa.put(keyId, javni);
                    continue;
                }
                // The signed text binds org, key id and key, e.g. "vellerix-admin-kljuc:org:id:key".
                byte[] poruka = ("vellerix-admin-kljuc:" + org + ":" + keyId + ":" + javni)
                        .getBytes(StandardCharsets.UTF_8);
                Set<String> potpisali = new HashSet<>();
                JSONArray izjave = novi.optJSONArray("izjava");
                if (izjave != null) {
                    for (int j = 0; j < izjave.length(); j++) {
                        JSONObject izjava = izjave.optJSONObject(j);
                        if (izjava == null) {
                            continue;
                        }
                        String od = izjava.optString("key_id", "");
                        // Only stored keys count, including ones added earlier in this loop. The
                        // set counts repeated statements from one key once.
                        String odKljuc = aZa.get(od);
                        if (odKljuc != null && Zajednica.potpisIspravan(
                                b64(odKljuc), poruka, b64(izjava.optString("potpis", "")))) {
                            potpisali.add(od);
                        }
                    }
                }
                // Threshold min(2, size): with 1 stored key one signature is enough; with 3 keys
                // two are needed.
                if (potpisali.size() >= Math.min(2, aZa.size())) {
                    aZa.put(keyId, javni);
                }
            }
        } catch (JSONException e) {
            throw new Greska("popis admin kljuceva nije ispravan JSON");
        }
        return aZa;
    }

    /** Paket s nacinom istjece nakon "istice", a bez njega ROK_SEKUNDE nakon "izdano". */
    public static boolean istekao(JSONObject paket, long sada) {
        // A positive "istice" wins. Otherwise izdano + 604 800 is used, e.g. izdano 1000 expires
        // at 605 800.
        long istice = paket.has("istice") && paket.optLong("istice", 0) > 0
                ? paket.optLong("istice")
                : paket.optLong("izdano", 0) + ROK_SEKUNDE;
        // A packet without "nacin" never expires, whatever its dates. Expiry is strictly after the
        // limit.
        return paket.has("nacin") && istice < sada;
    }

    /** Najstroza pravila: bijela lista bez domena, zabranjeni USB, slanje Bluetoothom i snimke. */
    public static JSONObject najstrozi() {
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

    /** Spaja filtar, aplikacije, pocetni zaslon, brend i izgled telefona iz izgleda u paket. */
    public static String spoji(String najstrozeJson, JSONObject izgled) {
        try {
            // Starts from the given packet. Values from izgled overwrite keys with the same name.
            JSONObject paket = new JSONObject(najstrozeJson);
            // "filtar" is always set, even when empty, and holds only the listed keys.
            JSONObject filtar = new JSONObject();
            for (String kljuc : new String[]{
                    "nacin", "domene", "kategorije", "prag", "iznimke",
                    "poznate", "neocijenjene", "upstream"}) {
                if (izgled.has(kljuc)) {
                    filtar.put(kljuc, izgled.get(kljuc));
                }
            }
            paket.put("filtar", filtar);
            if (izgled.has("aplikacije")) {
                paket.put("aplikacije", izgled.get("aplikacije"));
            }
            if (izgled.has("pocetni_zaslon")) {
                paket.put("pocetni_zaslon", izgled.get("pocetni_zaslon"));
            }
            JSONObject brend = izgled.optJSONObject("brend");
            if (brend != null) {
                // Brand fields are merged into the existing brand, with izgled winning on equal
                // keys.
                JSONObject iscijeljen = paket.optJSONObject("brend") != null
                        ? paket.getJSONObject("brend")
                        : new JSONObject();
                Iterator<String> kljucevi = brend.keys();
                while (kljucevi.hasNext()) {
                    String polje = kljucevi.next();
                    iscijeljen.put(polje, brend.get(polje));
                }
                paket.put("brend", iscijeljen);
            }
            JSONObject telefon = izgled.optJSONObject("telefon");
            JSONObject izgledTelefona = telefon == null ? null : telefon.optJSONObject("izgled");
            if (izgledTelefona != null) {
                for (String kljuc : new String[]{
                        "zakljucan", "zabrane", "launcher", "izlaz_sha256"}) {
                    if (izgledTelefona.has(kljuc)) {
                        paket.put(kljuc, izgledTelefona.get(kljuc));
                    }
                }
                // pozadina iz izgleda telefona samo ako je brend jos nema
                JSONObject brendIzgleda = izgledTelefona.optJSONObject("brend");
                JSONObject iscijeljen = paket.optJSONObject("brend") != null
                        ? paket.getJSONObject("brend")
                        : new JSONObject();
                // The phone layout's wallpaper is used only if the brand has none, where an empty
                // string counts as none. Its hash is copied along, as "" if absent.
                if (brendIzgleda != null
                        && iscijeljen.optString("pozadina", "").isEmpty()
                        && brendIzgleda.has("pozadina")) {
                    iscijeljen.put("pozadina", brendIzgleda.get("pozadina"));
                    iscijeljen.put("pozadina_sha256",
                            brendIzgleda.optString("pozadina_sha256", ""));
                    paket.put("brend", iscijeljen);
                }
            }
            if (telefon != null && telefon.has("obavijest")) {
                paket.put("obavijest", telefon.get("obavijest"));
            }
            return paket.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException("izgled nije ispravan JSON", e);
        }
    }

    private static byte[] b64(String bezVise64Bajta) {
        try {
            // Null or malformed input gives an empty array, so verification fails instead of
            // throwing. Surrounding whitespace is trimmed.
            return Base64.getDecoder().decode(bezVise64Bajta == null ? "" : bezVise64Bajta.trim());
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }
}
