/*
 * Turns a layout JSON object into immutable, validated device settings: branding, lock screen,
 * restriction messages per class, launcher packages, app entries for the group and for each
 * device, a request URL and content-filter options. The private constructor computes every field
 * once, and it is reached through zadani() with an empty object or through parse() with text.
 * Missing or malformed values fall back to defaults or empty strings, so only text that is not
 * JSON makes parse() throw. The instance methods merge group and device app entries in
 * efektivne(), and odobreniPaketi(), trgovina() and ponuda() filter that merge by state. Static
 * helpers validate package names, colours and SHA-256 hex digests.
 */
package eu.vellerix.dpc;

import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Izgled uredjaja iz izgled.json: brend, zaključani zaslon, poruke zabrana, launcher, aplikacije i
 * filtar sadržaja. Sve nepostojeće ili neispravne vrijednosti uzimaju zadane.
 */
public final class Izgled {

    public static final String ZADANI_AKCENT = "#f6be00";
    public static final String ZADANI_NAZIV = "VelleRix";
    public static final String ZADANI_UPSTREAM = "9.9.9.9";
    /** Zadani tekst zabrane. */
    public static final String ZADANA_ZABRANA = "Ovu radnju je ograni\u010dio administrator.";

    /**
     * Exactly "#" followed by six hex digits: "#FFAA00" passes and boja() stores it lowercased,
     * while "#fa0" or "ffaa00" fall back to ZADANI_AKCENT.
     */
    private static final Pattern BOJA = Pattern.compile("^#[0-9a-fA-F]{6}$");
    /**
     * 64 hex digits is a 32-byte SHA-256 digest written in hex; any other value is treated as no
     * digest.
     */
    private static final Pattern SHA256 = Pattern.compile("^[0-9a-fA-F]{64}$");

    /** Naziv brenda. */
    public final String naziv;
    /**
     * Always a lowercase #rrggbb value, taken either from brend.akcent or from ZADANI_AKCENT.
     */
    public final String akcent;
    public final String logo;
    /**
     * The digest fields are lowercase 64-character hex or empty. The paired image strings are only
     * trimmed, and their scheme is not checked here.
     */
    public final String logoSha256;
    public final String pozadina;
    public final String pozadinaSha256;

    public final String zakljucanPoruka;
    public final String zakljucanPozadina;
    public final String zakljucanPozadinaSha256;

    /** Razred zabrane -> poruka; prazne poruke se preskaču. */
    public final Map<String, String> zabrane;

    public final String launcherNaslov;
    /**
     * Clamped to the range 1..5: stupaca 0 gives 1, 9 gives 5, and a missing key gives 3.
     */
    public final int launcherStupaca;
    public final List<String> aplikacije;

    /** SHA-256 sažetak iz polja izlaz_sha256, ili prazno. */
    public final String izlazSha256;

    /** Početni zaslon: "slobodan", inače zadano "zakljucan". */
    public final String pocetniZaslon;

    /** Obavijest iz izgleda; null kad je nema. */
    public final JSONObject obavijest;

    /** Aplikacije za sve uredjaje (grupa) i pojedinačno po sažetku oznake uredjaja (Oznaka.h16). */
    public final List<Aplikacija> aplikacijeGrupe;
    /**
     * Keys are lowercased 16-hex-digit device keys, and each value is the parsed app list for that
     * key.
     */
    public final Map<String, List<Aplikacija>> aplikacijeUredjaja;

    /** URL zahtjeva; samo https, inače prazno. */
    public final String zahtjevUrl;

    /** Način filtra sadržaja: "whitelist", inače zadano "blacklist". */
    public final String filtarNacin;
    public final List<String> filtarDomene;
    public final List<String> filtarKategorije;

    /** Imena poznatih popisa, istog oblika kao kategorije. */
    public final List<String> filtarPoznate;
    public final List<String> filtarIznimke;

    /** Prag zajednice, kroz Zajednica.prag; zadano 0.5. */
    public final double filtarPrag;

    /** Postupak s neocijenjenim domenama: "izvjestaj", "odobrenje" ili zadano "dopusteno". */
    public final String filtarNeocijenjene;

    /** Upstream DNS (IPv4 adresa); zadano ZADANI_UPSTREAM. */
    public final String filtarUpstream;

    /**
     * The first segment must start with a letter, and at least one dot-separated segment must
     * follow. "com.example" passes, while "example", ".com.x" and "1a.b" do not. Later segments
     * may start with a digit or underscore.
     */
    public static boolean ispravanPaket(String paket) {
        return paket != null && paket.matches("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$");
    }

    /**
     * Each section is read through obj(), which substitutes an empty object when the section is
     * missing. Every read below therefore works on a missing section and simply lands on its
     * default.
     */
    private Izgled(JSONObject j) {
        JSONObject brend = obj(j, "brend");
        naziv = tekst(brend, "naziv", ZADANI_NAZIV);
        akcent = boja(brend.optString("akcent", ""));
        logo = tekst(brend, "logo", "");
        logoSha256 = sha(brend.optString("logo_sha256", ""));
        pozadina = tekst(brend, "pozadina", "");
        pozadinaSha256 = sha(brend.optString("pozadina_sha256", ""));

        JSONObject zakljucan = obj(j, "zakljucan");
        zakljucanPoruka = tekst(zakljucan, "poruka", "");
        zakljucanPozadina = tekst(zakljucan, "pozadina", "");
        zakljucanPozadinaSha256 = sha(zakljucan.optString("pozadina_sha256", ""));

        Map<String, String> poruke = new HashMap<>();
        JSONObject zabraneJson = obj(j, "zabrane");
        Iterator<String> it = zabraneJson.keys();
        while (it.hasNext()) {
            String klj = it.next();
            String vrij = zabraneJson.optString(klj, "").trim();
            // Blank messages are not stored, so tekstZabrane() falls through to "zadano" or the
            // built-in text for those classes.
            if (!vrij.isEmpty()) poruke.put(klj, vrij);
        }
        zabrane = Collections.unmodifiableMap(poruke);

        JSONObject launcher = obj(j, "launcher");
        // The title defaults to the already computed naziv, so naziv must be assigned before this
        // line.
        launcherNaslov = tekst(launcher, "naslov", naziv);
        launcherStupaca = Math.max(1, Math.min(5, launcher.optInt("stupaca", 3)));
        List<String> apl = new ArrayList<>();
        JSONArray aplJson = launcher.optJSONArray("aplikacije");
        if (aplJson != null) {
            for (int i = 0; i < aplJson.length(); i++) {
                String paket = aplJson.optString(i, "").trim();
                // Invalid names are dropped silently, and for a repeated package only its first
                // position is kept.
                if (ispravanPaket(paket) && !apl.contains(paket)) apl.add(paket);
            }
        }
        aplikacije = Collections.unmodifiableList(apl);

        izlazSha256 = sha(j.optString("izlaz_sha256", ""));
        // Any value other than exactly "slobodan", including "Slobodan" or a missing key, yields
        // "zakljucan".
        pocetniZaslon = "slobodan".equals(j.optString("pocetni_zaslon", "")) ? "slobodan" : "zakljucan";
        obavijest = j.optJSONObject("obavijest");
        JSONObject aplikacijeJson = obj(j, "aplikacije");
        aplikacijeGrupe = aplikacije(aplikacijeJson.optJSONArray("grupa"));
        Map<String, List<Aplikacija>> pojedinacno = new HashMap<>();
        JSONObject uredjaji = aplikacijeJson.optJSONObject("uredjaji");
        if (uredjaji != null) {
            Iterator<String> kljucevi = uredjaji.keys();
            while (kljucevi.hasNext()) {
                String id = kljucevi.next();
                // Ključ je sažetak oznake uredjaja (Oznaka.h16) od 16 heksa znamenki; ostalo se preskače.
                if (!id.matches("^[0-9a-fA-F]{16}$")) continue;
                // The key is lowercased here and efektivne() lowercases its lookup, so matching is
                // case-insensitive. If two keys differ only in case, the one iterated later
                // overwrites the earlier one.
                pojedinacno.put(id.toLowerCase(Locale.ROOT), aplikacije(uredjaji.optJSONArray(id)));
            }
        }
        aplikacijeUredjaja = Collections.unmodifiableMap(pojedinacno);
        String zahtjev = j.optJSONObject("zahtjev") != null ? j.optJSONObject("zahtjev").optString("url", "").trim() : "";
        zahtjevUrl = zahtjev.startsWith("https://") ? zahtjev : "";

        JSONObject filtar = obj(j, "filtar");
        // Only the exact lowercase "whitelist" selects it; "Whitelist" or a missing key gives
        // "blacklist".
        filtarNacin = "whitelist".equals(filtar.optString("nacin", "")) ? "whitelist" : "blacklist";
        List<String> fdom = new ArrayList<>();
        JSONArray fdomJson = filtar.optJSONArray("domene");
        if (fdomJson != null) {
            for (int i = 0; i < fdomJson.length(); i++) {
                String dom = DnsFilter.normaliziraj(fdomJson.optString(i, ""));
                // The pattern accepts a single label such as "localhost", whereas domeneIz()
                // requires at least one dot. Labels may contain underscores and inner hyphens but
                // may not begin or end with a hyphen.
                if (dom.matches("^[a-z0-9_]([a-z0-9_-]*[a-z0-9_])?(\\.[a-z0-9_]([a-z0-9_-]*[a-z0-9_])?)*$")
                        && !fdom.contains(dom)) {
                    fdom.add(dom);
                }
            }
        }
        filtarDomene = Collections.unmodifiableList(fdom);
        filtarKategorije = imena(filtar.optJSONArray("kategorije"));
        filtarPoznate = imena(filtar.optJSONArray("poznate"));
        filtarIznimke = domeneIz(filtar.optJSONArray("iznimke"));
        // The value comes from optDouble only when "prag" is present; a missing key supplies 0.5
        // before Zajednica.prag is applied.
        filtarPrag = Zajednica.prag(filtar.has("prag") ? filtar.optDouble("prag", 0.5) : 0.5);
        String neocijenjene = filtar.optString("neocijenjene", "dopusteno");
        // Only the two exact strings survive; for example "Izvjestaj" becomes "dopusteno".
        filtarNeocijenjene = "izvjestaj".equals(neocijenjene) || "odobrenje".equals(neocijenjene)
                ? neocijenjene : "dopusteno";
        String upstream = filtar.optString("upstream", "").trim();
        filtarUpstream = upstream.matches("^(\\d{1,3}\\.){3}\\d{1,3}$") ? upstream : ZADANI_UPSTREAM;
    }

    /** Ugradjeni izgled: prazan JSON, sve uzima zadane vrijednosti. */
    public static Izgled zadani() {
        // With an empty object every field takes its default: ZADANI_NAZIV, ZADANI_AKCENT, the
        // "zakljucan" start screen, "blacklist", a threshold from 0.5, ZADANI_UPSTREAM and empty
        // lists and maps.
        return new Izgled(new JSONObject());
    }

    /** Parsira izgled iz JSON teksta. Neispravno daje IllegalArgumentException. */
    public static Izgled parse(String json) {
        // Null is rejected, and JSON syntax errors are rethrown with their cause. Values that are
        // valid JSON but wrong in content never throw, because the constructor substitutes
        // defaults for them.
        if (json == null) throw new IllegalArgumentException("izgled je prazan");
        try {
            return new Izgled(new JSONObject(json));
        } catch (JSONException e) {
            throw new IllegalArgumentException("izgled nije ispravan JSON", e);
        }
    }

    /** Je li vrijednost boja oblika #RRGGBB. */
    public static boolean ispravnaBoja(String v) {
        return v != null && BOJA.matcher(v).matches();
    }

    /** Efektivne aplikacije za uredjaj: grupne, pa pojedinačne za uredjaj. Ključ je paket, pa
     *  pojedinačna aplikacija zamjenjuje grupnu istog paketa, a redoslijed se čuva. */
    public List<Aplikacija> efektivne(String oznaka) {
        // LinkedHashMap.put on an existing key replaces the value but keeps the key's original
        // position. For example, group [a, b] merged with device entries [b', c] gives [a, b', c].
        Map<String, Aplikacija> poPaketu = new LinkedHashMap<>();
        for (Aplikacija a : aplikacijeGrupe) poPaketu.put(a.paket, a);
        // A null oznaka or an unknown key yields the group entries only.
        List<Aplikacija> uredjaj = oznaka == null
                ? null : aplikacijeUredjaja.get(oznaka.toLowerCase(Locale.ROOT));
        if (uredjaj != null) for (Aplikacija a : uredjaj) poPaketu.put(a.paket, a);
        return new ArrayList<>(poPaketu.values());
    }

    /** Paketi efektivnih aplikacija u stanju obavezno ili izborno. */
    public List<String> odobreniPaketi(String oznaka) {
        List<String> paketi = new ArrayList<>();
        for (Aplikacija a : efektivne(oznaka)) {
            // Entries marked zabranjeno are left out. A device entry marked zabranjeno therefore
            // overrides a group izborno entry and removes that package from the result.
            if (a.obavezno() || a.izborno()) paketi.add(a.paket);
        }
        return paketi;
    }

    /** Trgovina: izborne aplikacije, abecedno po nazivu. */
    public List<Aplikacija> trgovina(String oznaka) {
        List<Aplikacija> out = new ArrayList<>();
        for (Aplikacija a : efektivne(oznaka)) {
            if (a.izborno()) out.add(a);
        }
        // Sorted case-insensitively by display name, which falls back to the package name. Ties
        // keep the merged order because List.sort is stable.
        out.sort((x, y) -> x.naziv.compareToIgnoreCase(y.naziv));
        return out;
    }

    /** Ponuda: izborne aplikacije bez onih koje su već ugradjene. */
    public List<Aplikacija> ponuda(String oznaka, Set<String> ugradjeno) {
        List<Aplikacija> out = new ArrayList<>();
        for (Aplikacija a : efektivne(oznaka)) {
            // The merged order is kept; unlike trgovina(), the result is not sorted.
            if (a.izborno() && !ugradjeno.contains(a.paket)) out.add(a);
        }
        return out;
    }

    private static List<Aplikacija> aplikacije(JSONArray niz) {
        List<Aplikacija> out = new ArrayList<>();
        if (niz == null) return out;
        for (int i = 0; i < niz.length(); i++) {
            JSONObject apl = niz.optJSONObject(i);
            if (apl == null) continue;
            // Only object elements with vrsta exactly "android" and a valid package are taken;
            // unknown states are skipped as well.
            if (!"android".equals(apl.optString("vrsta", ""))) continue;
            String paket = apl.optString("paket", "").trim();
            String stanje = apl.optString("stanje", "");
            if (!ispravanPaket(paket)) continue;
            if ("zabranjeno".equals(stanje)) {
                // A forbidden entry needs only a package, and its URL, digest and signature stay
                // empty.
                out.add(new Aplikacija(paket, stanje, "", "", ""));
            } else if ("obavezno".equals(stanje) || "izborno".equals(stanje)) {
                String url = apl.optString("url", "").trim();
                String sha = sha(apl.optString("sha256", ""));
                // potpis must match the same 64-hex pattern as the file digest, and an invalid
                // value becomes empty.
                String potpis = sha(apl.optString("potpis", ""));
                // Inačica za glavni ABI, ako postoji, zamjenjuje glavni url i sha256; potpis ostaje isti.
                String[] u = inacica(apl.optJSONArray("inacice"), glavniAbi());
                if (u != null) { url = u[0]; sha = u[1]; }
                // The check runs after the ABI swap, so a valid https variant can keep an entry
                // whose main url is not https. An entry is dropped when the final URL, its digest
                // or the signature fails.
                if (!url.startsWith("https://") || sha.isEmpty() || potpis.isEmpty()) continue;
                // Naziv bez kontrolnih znakova; ikona se uzima samo uz svoj sažetak.
                out.add(new Aplikacija(paket, stanje, url, sha, potpis, apl.optString("naziv", "").replaceAll("[\\x00-\\x1f]", ""), apl.optString("opis", ""), apl.optString("ikona", "").trim(), sha(apl.optString("ikona_sha256", ""))));
            }
        }
        return out;
    }

    /** Prvi ABI iz Build.SUPPORTED_ABIS, ili prazno ako ga nema. */
    static String glavniAbi() {
        String[] abi = Build.SUPPORTED_ABIS;
        // An empty result makes inacica() return null, so the main url and sha256 are used.
        return abi == null || abi.length == 0 ? "" : abi[0];
    }

    /** Inačica aplikacije za dani abi: [url, sha256], ili null ako je nema, nije ispravna ili je abi
     *  prazan. Samo https. */
    static String[] inacica(JSONArray niz, String abi) {
        // The first element whose abi matches exactly and has an https url and a valid digest
        // wins. A matching element that fails these checks is skipped, and later elements are
        // still tried.
        if (niz == null || abi == null || abi.isEmpty()) return null;
        for (int i = 0; i < niz.length(); i++) {
            JSONObject p = niz.optJSONObject(i);
            if (p == null || !abi.equals(p.optString("abi", ""))) continue;
            String url = p.optString("url", "").trim();
            String sha = sha(p.optString("sha256", ""));
            if (url.startsWith("https://") && !sha.isEmpty()) return new String[]{url, sha};
        }
        return null;
    }

    /** Poruka zabrane za razred, inače poruka "zadano", inače ugradjeni tekst. */
    public String tekstZabrane(String razred) {
        // The lookup runs from the exact class, to the key "zadano", to Tekstovi.t("zabrana").
        String p = zabrane.get(razred);
        if (p == null) p = zabrane.get("zadano");
        return p != null ? p : Tekstovi.t("zabrana");
    }

    /** Podudara li se preuzeta datoteka sa sažetkom iz izgleda. */
    public static boolean sha256Podudara(byte[] sadrzaj, String ocekivani) {
        // The expected value's shape is checked first, so a malformed expectation returns false
        // without hashing. A missing SHA-256 provider surfaces as an unchecked
        // IllegalStateException.
        if (sadrzaj == null || ocekivani == null || !SHA256.matcher(ocekivani).matches()) return false;
        try {
            return sazetakPodudara(MessageDigest.getInstance("SHA-256").digest(sadrzaj), ocekivani);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Podudara li se sažetak s očekivanim SHA-256 heksadecimalnim zapisom. */
    public static boolean sazetakPodudara(byte[] sazetak, String ocekivani) {
        if (sazetak == null || ocekivani == null || !SHA256.matcher(ocekivani).matches()) return false;
        StringBuilder hex = new StringBuilder();
        // "%02x" renders each byte as two lowercase hex digits even when the byte is negative; for
        // example (byte) 0xAB gives "ab". A 32-byte digest therefore yields 64 characters,
        // compared case-insensitively, and a digest of any other length never matches.
        for (byte b : sazetak) hex.append(String.format(Locale.ROOT, "%02x", b));
        return hex.toString().equalsIgnoreCase(ocekivani);
    }

    /**
     * Hashes the UTF-8 bytes of tekst and returns lowercase hex, the same form sha() stores, so
     * results compare directly with parsed digests.
     */
    public static String sha256(String tekst) {
        try {
            byte[] sazetak = MessageDigest.getInstance("SHA-256").digest(tekst.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : sazetak) hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // Imena kategorija: mala slova, brojke i crtica, do 30 znakova, bez ponavljanja.
    private static List<String> imena(JSONArray niz) {
        List<String> out = new ArrayList<>();
        if (niz != null) {
            for (int i = 0; i < niz.length(); i++) {
                String k = niz.optString(i, "").trim();
                // Trimmed names must be 1 to 30 characters of lowercase letters, digits and
                // hyphens; "Social" or "a_b" are dropped.
                if (k.matches("^[a-z0-9-]{1,30}$") && !out.contains(k)) out.add(k);
            }
        }
        return Collections.unmodifiableList(out);
    }

    // Normalizirane domene s barem dvije oznake, bez ponavljanja.
    private static List<String> domeneIz(JSONArray niz) {
        List<String> out = new ArrayList<>();
        if (niz != null) {
            for (int i = 0; i < niz.length(); i++) {
                String dom = DnsFilter.normaliziraj(niz.optString(i, ""));
                // At least one dot is required: "example" is dropped, while "ads.example" is kept
                // once.
                if (dom.matches("^[a-z0-9_]([a-z0-9_-]*[a-z0-9_])?(\\.[a-z0-9_]([a-z0-9_-]*[a-z0-9_])?)+$")
                        && !out.contains(dom)) {
                    out.add(dom);
                }
            }
        }
        return Collections.unmodifiableList(out);
    }

    private static JSONObject obj(JSONObject roditelj, String ime) {
        JSONObject o = roditelj.optJSONObject(ime);
        // A missing key or a value that is not an object both give a fresh empty object, so
        // callers never receive null.
        return o != null ? o : new JSONObject();
    }

    private static String tekst(JSONObject o, String ime, String zadano) {
        String v = o.optString(ime, "").trim();
        // A missing, empty or whitespace-only value gives zadano; any other value is returned
        // trimmed.
        return v.isEmpty() ? zadano : v;
    }

    private static String boja(String v) {
        return ispravnaBoja(v) ? v.toLowerCase(Locale.ROOT) : ZADANI_AKCENT;
    }

    private static String sha(String v) {
        // Valid digests are lowercased so plain equality with other lowercase hex holds. Anything
        // else becomes "", which callers test with isEmpty() as "no digest".
        return v != null && SHA256.matcher(v).matches() ? v.toLowerCase(Locale.ROOT) : "";
    }

    /** Aplikacija iz izgleda: paket, stanje (zabranjeno / izborno / obavezno), poveznica, sažetak i
     *  potpis, te prikazni podaci. */
    public static final class Aplikacija {
        public final String paket;
        public final String stanje;
        public final String url;
        public final String sha256;
        public final String potpis;
        // Prikazni podaci: naziv (zadano paket) i opis bez kontrolnih znakova, do 300 znakova.
        public final String naziv;
        public final String opis;
        // Ikona: samo https uz sažetak, inače prazno.
        public final String ikona;
        public final String ikonaSha256;

        Aplikacija(String paket, String stanje, String url, String sha256, String potpis) {
            this(paket, stanje, url, sha256, potpis, "", "", "", "");
        }

        Aplikacija(String paket, String stanje, String url, String sha256, String potpis, String naziv) {
            this(paket, stanje, url, sha256, potpis, naziv, "", "", "");
        }

        Aplikacija(String paket, String stanje, String url, String sha256, String potpis, String naziv, String opis, String ikona, String ikonaSha256) {
            this.paket = paket;
            this.stanje = stanje;
            this.url = url;
            this.sha256 = sha256;
            this.potpis = potpis;
            // A blank or null naziv falls back to paket, so trgovina() always has a non-empty sort
            // key.
            this.naziv = naziv == null || naziv.trim().isEmpty() ? paket : naziv.trim();
            String o = opis == null ? "" : opis.replaceAll("[\\x00-\\x1f]", " ").trim();
            // The 300-character cut is applied after control characters become spaces and the text
            // is trimmed.
            this.opis = o.length() > 300 ? o.substring(0, 300) : o;
            // The icon and its digest are kept or cleared together, so ikonaSha256 is never set
            // without ikona.
            boolean slikaOk = ikona != null && ikona.startsWith("https://") && ikonaSha256 != null && !ikonaSha256.isEmpty();
            this.ikona = slikaOk ? ikona : "";
            this.ikonaSha256 = slikaOk ? ikonaSha256 : "";
        }

        public boolean obavezno() {
            // Exact, case-sensitive comparison; izborno() works the same way.
            return "obavezno".equals(stanje);
        }

        public boolean izborno() {
            return "izborno".equals(stanje);
        }
    }
}
