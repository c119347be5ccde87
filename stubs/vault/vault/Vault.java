// Plain stand-in for the organisation's vault (a server that commands devices), not the product.
// HTTPS on 127.0.0.1:8443 with the loopback certificate and its own Ed25519 key made at start.
// Everything it knows (organisation, members, PINs, groups and their rules packages, community
// lists, service accounts, ntfy and DeChaos access) comes from <stubs.dir>/vault/vault.json; the app
// files its rules list are served from <stubs.dir>/vault/datoteke at GET /datoteke/<name>. What
// devices send is kept in memory, can be read back at GET /stub/zapisi and is cleared, together
// with used PINs and enrolled devices, by POST /stub/ponovo.
package vault;

import java.io.OutputStream;
import java.net.BindException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Vault {

    static final int PORT = 8443;
    static final SecureRandom SLUCAJ = new SecureRandom();

    private static HttpsServer posluzitelj;
    private static KeyPair kljuc;
    /** Postavke iz vault.json. */
    static JSONObject s;

    // Stanje od zadnjeg /stub/ponovo.
    private static final Map<String, JSONObject> uredjaji = new HashMap<>();
    private static final Set<String> iskoristeni = new HashSet<>();
    /** PIN-ovi prijenosa: PIN -> {clan, grupa, nacin, od}. */
    private static final Map<String, JSONObject> prijenosi = new HashMap<>();
    /** Token za lozinku (Kanidm reset) -> korisničko ime. */
    private static final Map<String, String> resetovi = new HashMap<>();
    /** Vremena pokušaja (ms) po ključu: krivi PIN po adresi, zahtjevi po uređaju i putu. */
    private static final Map<String, Deque<Long>> pokusaji = new HashMap<>();
    /** Paketi pravila po grupi: {izdano (s), potpisani bajti}. */
    private static final Map<String, Object[]> paketi = new HashMap<>();
    private static JSONArray zapisi = new JSONArray();

    private Vault() {}

    /** Pokreće vault jednom; ako je port već zauzet, vault već radi. */
    public static synchronized void pokreni() {
        if (posluzitelj != null) return;
        try {
            HttpsServer srv;
            try {
                srv = Loopback.posluzitelj(PORT);
            } catch (BindException zauzet) {
                return;
            }
            KeyPairGenerator g = KeyPairGenerator.getInstance("Ed25519");
            kljuc = g.generateKeyPair();
            ucitaj();
            srv.createContext("/", Vault::posluzi);
            srv.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "vault");
                t.setDaemon(true);
                return t;
            }));
            srv.start();
            posluzitelj = srv;
        } catch (Exception e) {
            throw new IllegalStateException("vault se ne pokrece", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        pokreni();
        System.out.println("vault: https://127.0.0.1:" + PORT + ", kljuc " + javniKljuc());
        Thread.currentThread().join();
    }

    /** Čita postavke i briše sve što su uređaji poslali ili dobili. */
    private static synchronized void ucitaj() throws Exception {
        Path p = Path.of(System.getProperty("stubs.dir", "stubs"), "vault", "vault.json");
        s = new JSONObject(Files.readString(p));
        uredjaji.clear();
        iskoristeni.clear();
        prijenosi.clear();
        resetovi.clear();
        pokusaji.clear();
        paketi.clear();
        zapisi = new JSONArray();
    }

    /** Odgovor: status, vrsta sadržaja i tijelo. */
    record Odg(int status, String vrsta, byte[] tijelo) {}

    static Odg json(int status, JSONObject o) {
        return new Odg(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Odg greska(int status, String poruka) throws JSONException {
        return json(status, new JSONObject().put("greska", poruka));
    }

    static Odg tekst(int status, String vrsta, String t) {
        return new Odg(status, vrsta + "; charset=utf-8", t.getBytes(StandardCharsets.UTF_8));
    }

    private static void posluzi(HttpExchange x) {
        Odg o;
        try {
            byte[] ulaz = x.getRequestBody().readAllBytes();
            synchronized (Vault.class) {
                o = obradi(x.getRequestMethod(), x.getRequestURI().getPath(),
                        x.getRequestURI().getRawQuery(), x.getRemoteAddress().getAddress().getHostAddress(), ulaz);
            }
        } catch (Exception e) {
            e.printStackTrace();
            o = tekst(500, "text/plain", String.valueOf(e));
        }
        try (OutputStream out = x.getResponseBody()) {
            x.getResponseHeaders().set("Content-Type", o.vrsta());
            x.sendResponseHeaders(o.status(), o.tijelo().length == 0 ? -1 : o.tijelo().length);
            out.write(o.tijelo());
        } catch (Exception e) {
            // klijent je zatvorio vezu
        }
    }

    private static Odg obradi(String metoda, String put, String upit, String adresa, byte[] ulaz)
            throws Exception {
        if (put.startsWith("/stub/")) return admin(metoda, put, ulaz);
        if ("GET".equals(metoda)) return dohvat(put, upit);
        if (!"POST".equals(metoda) || !put.startsWith("/vault/api/")) return greska(404, "nema puta " + put);
        JSONObject t;
        try {
            t = new JSONObject(ulaz.length == 0 ? "{}" : new String(ulaz, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return greska(400, "tijelo nije JSON");
        }
        zapisi.put(new JSONObject().put("put", put).put("tijelo", t));
        String oznaka = t.optString("oznaka", "");
        if (!oznaka.isEmpty()) {
            String k = "put " + oznaka + " " + put;
            long cekaj = cekaj(k, s.getJSONObject("ucestalost"));
            if (cekaj > 0) return json(429, new JSONObject().put("ponovi_za", cekaj));
            pokusaji.get(k).addLast(System.currentTimeMillis());
        }
        if (put.equals("/vault/api/upis/pregled")) return upis(adresa, t, true);
        if (put.equals("/vault/api/upis")) return upis(adresa, t, false);

        JSONObject u = uredjaji.get(oznaka);
        if (u == null) return greska(404, "nepoznat uredjaj");
        JSONObject clan = s.getJSONObject("clanovi").getJSONObject(u.getString("clan"));
        switch (put) {
            case "/vault/api/uredjaj/stanje": return stanje(u, clan, t);
            case "/vault/api/uredjaj/pravila": {
                byte[] b = paket(u.getString("grupa"));
                if (b == null) return greska(404, "grupa nema pravila");
                return json(200, new JSONObject().put("grupa", u.getString("grupa"))
                        .put("tijelo", Base64.getEncoder().encodeToString(b)).put("potpis", potpis(b)));
            }
            case "/vault/api/uredjaj/prijenos": {
                String pin;
                do {
                    pin = String.format("%08d", SLUCAJ.nextInt(100_000_000));
                } while (s.getJSONObject("pinovi").has(pin) || prijenosi.containsKey(pin) || iskoristeni.contains(pin));
                prijenosi.put(pin, new JSONObject().put("clan", u.getString("clan"))
                        .put("grupa", u.getString("grupa")).put("nacin", "profil").put("od", oznaka));
                return json(200, new JSONObject().put("token", pin));
            }
            case "/vault/api/uredjaj/zahtjev":
                return json(200, new JSONObject());
            case "/vault/api/uredjaj/atestacija":
                if (t.optJSONArray("lanac") == null) return greska(400, "nema lanca");
                u.put("lanac", t.getJSONArray("lanac"));
                return json(200, new JSONObject());
            default:
                return Usluge.obradi(put, u, clan, t);
        }
    }

    /**
     * Pregled i upis PIN-om. Krivi ili iskorišteni PIN je 404 i broji se kao pokušaj adrese;
     * previše pokušaja u prozoru je 429; PIN profila izvan profila je 409.
     */
    private static Odg upis(String adresa, JSONObject t, boolean pregled) throws Exception {
        String k = "pin " + adresa;
        long cekaj = cekaj(k, s.getJSONObject("krivi_pin"));
        if (cekaj > 0) {
            return json(429, new JSONObject().put("greska", "previse pokusaja").put("ponovi_za", cekaj));
        }
        String pin = t.optString("pin", "");
        JSONObject p = iskoristeni.contains(pin) ? null
                : prijenosi.containsKey(pin) ? prijenosi.get(pin) : s.getJSONObject("pinovi").optJSONObject(pin);
        if (p == null) {
            pokusaji.get(k).addLast(System.currentTimeMillis());
            return greska(404, "PIN ne vrijedi");
        }
        JSONObject clan = s.getJSONObject("clanovi").getJSONObject(p.getString("clan"));
        String nacin = p.getString("nacin");
        if (pregled) {
            return json(200, new JSONObject().put("naziv", s.getString("naziv"))
                    .put("ime", clan.getString("ime")).put("nacin", nacin));
        }
        String oznaka = t.optString("oznaka", "");
        if (!oznaka.matches("^[A-Za-z0-9_-]{32,64}$")) return greska(400, "oznaka nije ispravna");
        if ("profil".equals(nacin) && !"profil".equals(t.optString("strana", ""))) {
            return greska(409, "PIN je za poslovni profil");
        }
        iskoristeni.add(pin);
        prijenosi.remove(pin);
        JSONObject u = new JSONObject().put("oznaka", oznaka).put("clan", p.getString("clan"))
                .put("grupa", p.getString("grupa")).put("nacin", nacin)
                .put("izgubljen", false).put("zamijenjen", "");
        // Novi uređaj zamjenjuje onaj koji je tražio prijenos i onaj koji upis navodi, ako su istog člana.
        for (String z : new String[]{p.optString("od", ""), t.optString("zamjenjuje", "")}) {
            JSONObject stari = uredjaji.get(z);
            if (stari != null && !z.equals(oznaka) && stari.getString("clan").equals(p.getString("clan"))) {
                stari.put("zamijenjen", sha256(oznaka).substring(0, 16));
            }
        }
        uredjaji.put(oznaka, u);
        String kanidm = clan.optString("kanidm_ime", "");
        String reset = "";
        if (!kanidm.isEmpty()) {
            reset = nasumicno(24);
            resetovi.put(reset, kanidm);
        }
        return json(200, new JSONObject()
                .put("naziv", s.getString("naziv"))
                .put("nacin", nacin)
                .put("url", s.getString("url"))
                .put("org", s.getString("org"))
                .put("grupa", p.getString("grupa"))
                .put("kljuc", javniKljuc())
                .put("ntfy", new JSONObject(s.getJSONObject("ntfy").toString()).put("tema", clan.getString("tema")))
                .put("dechaos_url", s.getString("dechaos_url"))
                .put("dechaos_token", s.getString("dechaos_token"))
                .put("uprava", s.getString("uprava"))
                .put("jezik", clan.optString("jezik", s.getString("jezik")))
                .put("reset", reset)
                .put("kanidm_ime", kanidm)
                .put("sbom", s.getString("sbom")));
    }

    /** Bilježi izvještaj i vraća potpisano stanje; uz "mesh_kljuc" i novi ključ za mesh. */
    private static Odg stanje(JSONObject u, JSONObject clan, JSONObject t) throws Exception {
        if (t.has("izvjestaj")) u.put("izvjestaj", t.get("izvjestaj"));
        String tijelo = new JSONObject()
                .put("oznaka_hash", sha256(u.getString("oznaka")))
                .put("vrijeme", System.currentTimeMillis() / 1000)
                .put("izgubljen", u.getBoolean("izgubljen"))
                .put("maloljetan", clan.optBoolean("maloljetan", false))
                .put("zamijenjen", u.getString("zamijenjen"))
                .put("jezik", clan.optString("jezik", s.getString("jezik")))
                .put("mesh_url", s.getString("mesh_url"))
                .toString();
        JSONObject o = new JSONObject().put("tijelo", tijelo)
                .put("potpis", potpis(tijelo.getBytes(StandardCharsets.UTF_8)));
        if (t.optBoolean("mesh_kljuc", false) && !u.getBoolean("izgubljen")) {
            String mk = "tskey-auth-" + nasumicno(18);
            u.put("mesh_kljuc", mk);
            o.put("mesh_kljuc", mk);
        }
        return json(200, o);
    }

    /** GET: pravila i liste za mesh put, datoteke aplikacija, stranica za lozinku, Uprava i SBOM. */
    private static Odg dohvat(String put, String upit) throws Exception {
        String[] d = put.split("/");
        if (put.startsWith("/vellerix/pravila/") && d.length == 5 && d[3].equals(s.getString("org"))) {
            boolean sig = d[4].endsWith(".json.sig");
            String g = d[4].replaceFirst("\\.json(\\.sig)?$", "");
            byte[] b = d[4].endsWith(".json") || sig ? paket(g) : null;
            if (b != null) return sig ? tekst(200, "text/plain", potpis(b)) : new Odg(200, "application/json", b);
        }
        if (put.startsWith("/vellerix/liste/") && d.length == 4) {
            boolean sig = d[3].endsWith(".json.sig");
            JSONObject l = d[3].endsWith(".json") || sig
                    ? s.getJSONObject("liste").optJSONObject(d[3].replaceFirst("\\.json(\\.sig)?$", "")) : null;
            if (l != null) {
                byte[] b = l.toString().getBytes(StandardCharsets.UTF_8);
                return sig ? tekst(200, "text/plain", potpis(b)) : new Odg(200, "application/json", b);
            }
        }
        if (put.startsWith("/datoteke/") && d.length == 3) {
            Path f = Path.of(System.getProperty("stubs.dir", "stubs"), "vault", "datoteke", d[2]);
            if (Files.isRegularFile(f)) return new Odg(200, "application/vnd.android.package-archive", Files.readAllBytes(f));
        }
        if (put.equals("/ui/reset")) {
            String token = upit != null && upit.startsWith("token=") ? upit.substring(6) : "";
            String ime = resetovi.get(token);
            return ime == null
                    ? tekst(404, "text/html", "<html><body><p>Poveznica ne vrijedi.</p></body></html>")
                    : tekst(200, "text/html", "<html><body><h1>" + s.getString("naziv") + "</h1><p>Nova lozinka za "
                    + ime + "</p><form><input type=\"password\" name=\"lozinka\"></form></body></html>");
        }
        if (put.equals(URI.create(s.getString("uprava")).getPath())) {
            StringBuilder b = new StringBuilder("<html><body><h1>Uprava: " + s.getString("naziv") + "</h1><ul>");
            for (JSONObject u : uredjaji.values()) {
                b.append("<li>").append(sha256(u.getString("oznaka")), 0, 16).append(' ').append(u.getString("clan"))
                        .append(' ').append(u.getString("nacin")).append(u.getBoolean("izgubljen") ? " izgubljen" : "")
                        .append("</li>");
            }
            return tekst(200, "text/html", b.append("</ul></body></html>").toString());
        }
        if (put.equals(URI.create(s.getString("sbom")).getPath())) {
            return json(200, new JSONObject().put("bomFormat", "CycloneDX").put("specVersion", "1.5")
                    .put("metadata", new JSONObject().put("component",
                            new JSONObject().put("type", "application").put("name", "VelleRix DPC")))
                    .put("components", s.getJSONArray("sbom_komponente")));
        }
        return tekst(404, "text/plain", "nema " + put);
    }

    /** Upravljački putovi za pokretanja i testove. */
    private static Odg admin(String metoda, String put, byte[] ulaz) throws Exception {
        if ("POST".equals(metoda) && put.equals("/stub/ponovo")) {
            ucitaj();
            return json(200, new JSONObject());
        }
        if ("GET".equals(metoda) && put.equals("/stub/zapisi")) {
            return json(200, new JSONObject().put("zapisi", zapisi));
        }
        if ("POST".equals(metoda) && put.equals("/stub/izgubljen")) {
            String oznaka = new JSONObject(new String(ulaz, StandardCharsets.UTF_8)).optString("oznaka", "");
            JSONObject u = uredjaji.get(oznaka);
            if (u == null) return greska(404, "nepoznat uredjaj");
            u.put("izgubljen", true);
            return json(200, new JSONObject());
        }
        return greska(404, "nema puta " + put);
    }

    /**
     * Potpisani paket pravila grupe (org, grupa, verzija i izdano uz sadržaj iz postavki), isti
     * bajti za tijelo i potpis; izdaje se ponovo nakon dana. Null za nepoznatu grupu.
     */
    private static byte[] paket(String grupa) throws JSONException {
        JSONObject izvor = s.getJSONObject("grupe").optJSONObject(grupa);
        if (izvor == null) return null;
        long sada = System.currentTimeMillis() / 1000;
        Object[] p = paketi.get(grupa);
        if (p == null || sada - (long) p[0] > 86_400) {
            JSONObject o = new JSONObject().put("org", s.getString("org")).put("grupa", grupa)
                    .put("verzija", izvor.optLong("verzija", 1)).put("izdano", sada);
            for (Iterator<String> i = izvor.keys(); i.hasNext(); ) {
                String k = i.next();
                if (!k.equals("verzija")) o.put(k, izvor.get(k));
            }
            p = new Object[]{sada, o.toString().getBytes(StandardCharsets.UTF_8)};
            paketi.put(grupa, p);
        }
        return (byte[]) p[1];
    }

    /** Sekunde do slobodnog mjesta kad je u prozoru već "najvise" pokušaja, inače 0. */
    private static long cekaj(String k, JSONObject granica) {
        Deque<Long> d = pokusaji.computeIfAbsent(k, x -> new ArrayDeque<>());
        long sada = System.currentTimeMillis();
        long prozor = granica.optLong("sekundi", 60) * 1000;
        while (!d.isEmpty() && sada - d.peekFirst() >= prozor) d.pollFirst();
        if (d.size() < granica.optInt("najvise", 5)) return 0;
        return Math.max(1, (d.peekFirst() + prozor - sada + 999) / 1000);
    }

    /** Base64 sirovog 32-bajtnog Ed25519 javnog ključa. */
    static String javniKljuc() {
        byte[] x509 = kljuc.getPublic().getEncoded();
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(x509, x509.length - 32, x509.length));
    }

    /** Base64 Ed25519 potpisa bajtova. */
    static String potpis(byte[] b) throws Exception {
        Signature sig = Signature.getInstance("Ed25519");
        sig.initSign(kljuc.getPrivate());
        sig.update(b);
        return Base64.getEncoder().encodeToString(sig.sign());
    }

    static String sha256(String t) throws Exception {
        StringBuilder h = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(t.getBytes(StandardCharsets.UTF_8))) {
            h.append(String.format("%02x", b));
        }
        return h.toString();
    }

    static String nasumicno(int bajtova) {
        byte[] b = new byte[bajtova];
        SLUCAJ.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }
}
