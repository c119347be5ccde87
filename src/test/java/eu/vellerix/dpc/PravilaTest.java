/*
 * Tests signed rule packages, admin-key chains, shared domain lists and signed device state,
 * mostly by calling the static checks in PaketPravila, Zajednica, Stanje and Oznaka directly with
 * Ed25519 keys made fresh for each run. The first test goes end to end instead: it enrols a
 * device, refreshes the rules through PravilaKlijent and reads the result back through
 * IzgledIzvor. Packages, statements and envelopes are built as JSON text and signed over their
 * UTF-8 bytes, so any change to the text after signing must be refused.
 */
package eu.vellerix.dpc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signed rules and the rules they rest on: PaketPravila, Zajednica, Stanje. */
@RunWith(RobolectricTestRunner.class)
public class PravilaTest {

    /**
     * V signs packages and device state and is passed as the server key, while A1 to A3 act as
     * admin keys; all four are random per class load, so no signature can be hard-coded.
     */
    private static final Ed25519PrivateKeyParameters V = kljuc(), A1 = kljuc(), A2 = kljuc(), A3 = kljuc();

    static Ed25519PrivateKeyParameters kljuc() {
        return new Ed25519PrivateKeyParameters(new SecureRandom());
    }

    static String javni(Ed25519PrivateKeyParameters k) {
        return Base64.getEncoder().encodeToString(k.generatePublicKey().getEncoded());
    }

    /**
     * Signs the UTF-8 bytes of t and returns the signature in standard Base64, the form the checks
     * under test take.
     */
    static String potpis(Ed25519PrivateKeyParameters k, String t) {
        var s = new Ed25519Signer();
        s.init(true, k);
        s.update(u(t), 0, u(t).length);
        return Base64.getEncoder().encodeToString(s.generateSignature());
    }

    /** JSON written with single quotes, for brevity. */
    static String j(String s) {
        // Only swaps quote characters, so a text written this way cannot hold a literal
        // apostrophe.
        return s.replace('\'', '"');
    }

    /**
     * Only PaketPravila.Greska counts; any other exception, such as a Base64 or JSON parse error
     * escaping the check, fails the test.
     */
    static void odbijen(org.junit.function.ThrowingRunnable r) {
        assertThrows(PaketPravila.Greska.class, r);
    }

    @Test
    public void osvjeziSpremaProvjereniPaketIstekliDajeNajstroze() throws Exception {
        Okolina.pokreni();
        Context c = RuntimeEnvironment.getApplication();
        var dpm = shadowOf(c.getSystemService(DevicePolicyManager.class));
        ComponentName admin = new ComponentName(c, AdminReceiver.class);
        dpm.setDeviceOwner(admin);
        // Before enrolment there are no rules in force.
        assertNull(PravilaKlijent.vrijedeca(c));
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPoveznicu(c, Okolina.VAULT, "11110002"));
        assertTrue(PravilaKlijent.osvjezi(c));
        // The second refresh right after the first returns false, so the result reports more than
        // a successful fetch.
        assertFalse(PravilaKlijent.osvjezi(c));
        Izgled iz = IzgledIzvor.ucitaj(c);
        assertEquals("Udruga Primjer", iz.naziv);
        assertEquals(4, iz.launcherStupaca);
        assertEquals(List.of("primjer.hr"), iz.filtarIznimke);
        assertEquals(List.of("org.primjer.alat"), iz.odobreniPaketi(null));
        // expired: the owner falls back to the strictest rules, any other app to none
        Path f = new File(c.getFilesDir(), "pravila.json").toPath();
        // Overwrites the stored package with one issued at second 1 and no istice, which makes it
        // long expired.
        Files.writeString(f, j("{'nacin':'blacklist','izdano':1}"));
        // An expired package on the device owner gives the whitelist mode of the strictest rules.
        assertEquals("whitelist", IzgledIzvor.ucitaj(c).filtarNacin);
        dpm.setDeviceOwner(null);
        // Without an owner the expired package is not applied at all, and the default brand name
        // shows.
        assertEquals("VelleRix", IzgledIzvor.ucitaj(c).naziv);
        dpm.setProfileOwner(admin);
        // A profile owner also gets exactly PaketPravila.najstrozi().
        assertEquals(PaketPravila.najstrozi().toString(), PravilaKlijent.vrijedeca(c).toString());
        // with an admin key stored, the package lacks its admin signature: refused, nothing written
        c.getSharedPreferences("pravila", 0).edit()
                .putString("admin_kljucevi", new JSONObject().put("a1", javni(A1)).toString()).commit();
        assertFalse(PravilaKlijent.osvjezi(c));
        assertTrue(PravilaKlijent.greska, PravilaKlijent.greska.contains("admina"));
        // The refused package was not written, so the expired one still yields whitelist.
        assertEquals("whitelist", IzgledIzvor.ucitaj(c).filtarNacin);
        c.getSharedPreferences("pravila", 0).edit().remove("admin_kljucevi").commit();
        PravilaKlijent.osvjezi(c);
        // A successful refresh clears the earlier error to an empty string and replaces the
        // expired file.
        assertEquals("", PravilaKlijent.greska);
        assertEquals("blacklist", IzgledIzvor.ucitaj(c).filtarNacin);
    }

    @Test
    public void paketTrebaPotpiseOrgGrupuIVerziju() throws Exception {
        // Arguments to provjeri are body bytes, signature, server key, stored admin keys, admin
        // statement, expected org, expected group and minimum version; n lacks an org.
        String t = j("{'org':'o','grupa':'g','verzija':5}"), p = potpis(V, t), k = javni(V), n = j("{'grupa':'g'}");
        byte[] b = u(t);
        // A version equal to the minimum passes, and an empty map with an empty statement means no
        // admin signature is required; a null map behaves the same below.
        assertEquals(5, PaketPravila.provjeri(b, p, k, Map.of(), "", "o", "g", 5).getLong("verzija"));
        odbijen(() -> PaketPravila.provjeri(u(t.replace('5', '6')), p, k, null, "", "o", "g", 0));
        odbijen(() -> PaketPravila.provjeri(b, potpis(A1, t), k, null, "", "o", "g", 0));
        // A signature that is not Base64 must end in Greska rather than a decoding exception.
        odbijen(() -> PaketPravila.provjeri(b, "nije*base64", k, null, "", "o", "g", 0));
        odbijen(() -> PaketPravila.provjeri(b, p, k, null, "", "x", "g", 0));
        odbijen(() -> PaketPravila.provjeri(b, p, k, null, "", "o", "h", 0));
        // Minimum 6 against version 5 is refused.
        odbijen(() -> PaketPravila.provjeri(b, p, k, null, "", "o", "g", 6));
        // A package with no org is refused even when the expected org is empty.
        odbijen(() -> PaketPravila.provjeri(u(n), potpis(V, n), k, null, "", "", "g", 0));
        // once admin keys are stored, the package needs the admin signature of the key it names
        Map<String, String> ad = Map.of("a1", javni(A1));
        odbijen(() -> PaketPravila.provjeri(b, p, k, ad, "", "o", "g", 0));
        odbijen(() -> PaketPravila.provjeri(b, p, k, ad, "nije json", "o", "g", 0));
        // Refused because a2 is not a stored key, even though A2 really signed the body.
        odbijen(() -> PaketPravila.provjeri(b, p, k, ad, izjava("a2", potpis(A2, t)), "o", "g", 0));
        // The statement names a1 but was signed with A2, so it fails against a1's stored key.
        odbijen(() -> PaketPravila.provjeri(b, p, k, ad, izjava("a1", potpis(A2, t)), "o", "g", 0));
        assertEquals("g", PaketPravila.provjeri(b, p, k, ad, izjava("a1", potpis(A1, t)), "o", "g", 0)
                .getString("grupa"));
    }

    static byte[] u(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String izjava(String id, String potpis) {
        // Built by concatenation; ids and Base64 signatures hold no quotes, so the JSON stays
        // valid.
        return "{\"key_id\":\"" + id + "\",\"potpis\":\"" + potpis + "\"}";
    }

    static String novi(String id, Ed25519PrivateKeyParameters k, String... izjave) {
        return "{\"key_id\":\"" + id + "\",\"javni\":\"" + javni(k) + "\",\"izjava\":["
                + String.join(",", izjave) + "]}";
    }

    static String svjedok(String od, Ed25519PrivateKeyParameters potpisnik, String id, Ed25519PrivateKeyParameters k) {
        // Admin statements sign "vellerix-admin-kljuc:<org>:<id>:<public key>", tying a new key to
        // its org, its id and its exact key bytes.
        return izjava(od, potpis(potpisnik, "vellerix-admin-kljuc:o:" + id + ":" + javni(k)));
    }

    static Map<String, String> spoji(Map<String, String> m, String... kljucevi) throws Exception {
        // Always wraps the entries in a list for org "o" and merges against expected org "o".
        return PaketPravila.spojiAdminKljuceve(m, "{\"org\":\"o\",\"kljucevi\":["
                + String.join(",", kljucevi) + "]}", "o");
    }

    @Test
    public void noviAdminKljucTrebaPotpiseZapamcenih() throws Exception {
        Map<String, String> prazno = new LinkedHashMap<>();
        // the first key comes in unsigned, the next one in the same list does not
        Map<String, String> m = spoji(prazno, novi("a1", A1), novi("a2", A2));
        assertEquals(Map.of("a1", javni(A1)), m);
        // The input map is left untouched; the merge returns its result separately.
        assertTrue(prazno.isEmpty());
        // one stored key: its signature is enough; a statement for another key or org is not
        assertEquals(m, spoji(m, novi("a2", A2, svjedok("a1", A1, "a2", A3))));
        assertEquals(m, spoji(m, novi("a2", A2, izjava("a1",
                potpis(A1, "vellerix-admin-kljuc:x:a2:" + javni(A2))))));
        m = spoji(m, novi("a2", A2, svjedok("a1", A1, "a2", A2)));
        assertEquals(Set.of("a1", "a2"), m.keySet());
        // two stored keys: one key twice is not two signatures
        String a1 = svjedok("a1", A1, "a3", A3);
        // With two stored keys, the same a1 statement given twice is one signer and adds nothing;
        // a1 plus a2 adds a3.
        assertEquals(m, spoji(m, novi("a3", A3, a1, a1)));
        assertEquals(3, spoji(m, novi("a3", A3, a1, svjedok("a2", A2, "a3", A3))).size());
        // a known id is never swapped, a list for another org is refused
        assertEquals(javni(A1), spoji(m, novi("a1", A3, svjedok("a1", A1, "a1", A3),
                svjedok("a2", A2, "a1", A3))).get("a1"));
        // Copied into an effectively final local so the lambdas can use it.
        Map<String, String> m2 = m;
        odbijen(() -> PaketPravila.spojiAdminKljuceve(m2, j("{'org':'x','kljucevi':[]}"), "o"));
        odbijen(() -> PaketPravila.spojiAdminKljuceve(m2, "nije", "o"));
    }

    @Test
    public void istekPaketaISpajanjeSIzgledom() throws Exception {
        JSONObject p = new JSONObject(j("{'nacin':'blacklist','izdano':1000}"));
        // Expiry is inclusive at izdano plus ROK_SEKUNDE: 1000 + ROK passes, one second later
        // fails.
        assertFalse(PaketPravila.istekao(p, 1000 + PaketPravila.ROK_SEKUNDE));
        assertTrue(PaketPravila.istekao(p, 1001 + PaketPravila.ROK_SEKUNDE));
        p.put("istice", 500);
        // An istice field replaces that rule: 500 still passes and 501 fails, although it is
        // before izdano.
        assertFalse(PaketPravila.istekao(p, 500));
        assertTrue(PaketPravila.istekao(p, 501));
        // A package without nacin is not reported expired even at Long.MAX_VALUE.
        assertFalse(PaketPravila.istekao(new JSONObject(j("{'izdano':1}")), Long.MAX_VALUE));

        // 64 hex characters, the length of a SHA-256 digest.
        String h = "ab".repeat(32);
        String lokalni = j("{'brend':{'naziv':'L','akcent':'#000000'},'launcher':{'stupaca':2},"
                + "'filtar':{'nacin':'blacklist','domene':['stara.hr']}}");
        JSONObject paket = new JSONObject(j("{'nacin':'whitelist','domene':['a.hr'],'iznimke':['b.hr'],"
                + "'upstream':'127.0.0.1','org':'o','brend':{'naziv':'P'},'telefon':{'obavijest':{'n':1},"
                + "'izgled':{'izlaz_sha256':'" + h + "','brend':{'pozadina':'https://p','pozadina_sha256':'" + h + "'}}}}"));
        Izgled iz = Izgled.parse(PaketPravila.spoji(lokalni, paket));
        // Filter fields and the brand name come from the package, replacing the local domain
        // stara.hr, while the accent and column count the package omits stay local; hash,
        // wallpaper and notification come from telefon.
        assertEquals(Arrays.asList("whitelist", List.of("a.hr"), List.of("b.hr"), "127.0.0.1", "P", "#000000", 2,
                h, "https://p", 1), Arrays.asList(iz.filtarNacin, iz.filtarDomene, iz.filtarIznimke, iz.filtarUpstream,
                iz.naziv, iz.akcent, iz.launcherStupaca, iz.izlazSha256, iz.pozadina, iz.obavijest.getInt("n")));
        // the phone layout's wallpaper does not replace the brand's own
        String sPozadinom = lokalni.replace("\"L\"", "\"L\",\"pozadina\":\"https://l\"");
        // A wallpaper in the local brand wins over the one in the phone layout.
        assertEquals("https://l", Izgled.parse(PaketPravila.spoji(sPozadinom, paket)).pozadina);
    }

    @Test
    public void zajednickaListaDelteIPrag() {
        var l = Zajednica.parseLista(j("{'verzija':1,'domene':[' A.com. ','b.com',''],'ocjene':{'C.com':0.9}}"));
        // Domains are trimmed, lowercased and stripped of a trailing dot, and empty entries are
        // dropped.
        assertEquals(Set.of("a.com", "b.com"), l.domene);
        // A list without sjeme gets 0.6.
        assertEquals(0.6, l.sjeme, 0);
        // A delta whose do equals the list version returns the very same list.
        assertSame(l, Zajednica.primijeniDelta(l, j("{'od':0,'do':1}")));
        // Any other mismatch in od, a missing od or text that is not JSON yields null rather than
        // an exception.
        assertNull(Zajednica.primijeniDelta(l, j("{'od':2,'do':3}")));
        assertNull(Zajednica.primijeniDelta(l, j("{'do':3}")));
        assertNull(Zajednica.primijeniDelta(l, "nije"));
        var d = Zajednica.primijeniDelta(l, j("{'od':1,'do':2,'maknuto':['b.com','x.com'],"
                + "'dodano':['X.com','d.com'],'bez_ocjene':['c.com'],'ocjene':{'c.com':0.4}}"));
        assertEquals(2, d.verzija);
        // maknuto drops b.com and ignores the absent x.com, and dodano adds X.com lowercased.
        assertEquals(Set.of("a.com", "x.com", "d.com"), d.domene);
        // The scores end as only c.com at 0.4: the parsed C.com score is matched by bez_ocjene,
        // and the delta's score is what remains.
        assertEquals(Map.of("c.com", 0.4), d.ocjene);
        // The delta builds a new list; the original still holds b.com.
        assertTrue(l.domene.contains("b.com"));

        // prag keeps thresholds between 0.3 and 0.95, and NaN becomes 0.5.
        assertEquals(0.3, Zajednica.prag(0.2), 0);
        assertEquals(0.95, Zajednica.prag(0.99), 0);
        assertEquals(0.5, Zajednica.prag(Double.NaN), 0);
        var a = Zajednica.parseLista(j("{'domene':['sjeme.hr','nisko.hr','iznimka.hr'],"
                + "'ocjene':{'nisko.hr':0.4,'ocjena.hr':0.8}}"));
        var b = Zajednica.parseLista(j("{'sjeme':0.2,'domene':['drugi.hr']}"));
        // At 0.5, sjeme.hr is blocked by list a's default seed of 0.6, nisko.hr is not at 0.4,
        // ocjena.hr is blocked by its score alone, iznimka.hr is excepted after normalising, and
        // drugi.hr at seed 0.2 is not blocked.
        assertEquals(Set.of("sjeme.hr", "ocjena.hr"), Zajednica.blokirane(List.of(a, b), 0.5,
                new Zajednica.Izuzeci(List.of("IZNIMKA.hr."))));
        // At 0.1, drugi.hr seeded at 0.2 still stays out while nisko.hr at 0.4 comes in, which
        // agrees with the 0.3 floor from prag.
        assertEquals(Set.of("sjeme.hr", "ocjena.hr", "nisko.hr", "iznimka.hr"),
                Zajednica.blokirane(List.of(a, b), 0.1, new Zajednica.Izuzeci(List.of())));
        // A two-label public suffix such as co.uk keeps one label before it, and case and a
        // trailing dot are ignored.
        assertEquals("b.co.uk", Zajednica.registrabilna("a.b.co.uk"));
        assertEquals("b.co.uk", Zajednica.registrabilna("b.co.uk"));
        assertEquals("example.com", Zajednica.registrabilna("A.b.Example.com."));
    }

    @Test
    public void stanjeTrebaPotpisUredjajISvjezinu() throws Exception {
        long sada = 1_700_000_000L;
        String oz = Oznaka.nova(), k = javni(V);
        // The state names the device by the SHA-256 of its tag, never the tag itself, and is
        // stamped 600 seconds before sada.
        String t = new JSONObject().put("oznaka_hash", Izgled.sha256(oz)).put("vrijeme", sada - 600)
                .put("izgubljen", true).toString();
        String ob = obuhvat(t, potpis(V, t));
        Stanje.Odgovor o = Stanje.provjeri(ob, k, oz, sada);
        assertTrue(o.izgubljen);
        // maloljetan is false when the body leaves it out.
        assertFalse(o.maloljetan);
        odbijen(() -> Stanje.provjeri(obuhvat(t.replace("true", "false"), potpis(V, t)), k, oz, sada));
        odbijen(() -> Stanje.provjeri(obuhvat(t, potpis(A1, t)), k, oz, sada));
        odbijen(() -> Stanje.provjeri(ob, k, Oznaka.nova(), sada));
        // At sada + 1 the state is 601 seconds old and refused.
        odbijen(() -> Stanje.provjeri(ob, k, oz, sada + 1));
        // At sada - 1201 the state lies 601 seconds in the future and is refused too.
        odbijen(() -> Stanje.provjeri(ob, k, oz, sada - 1201));
        odbijen(() -> Stanje.provjeri(obuhvat(t, "*"), k, oz, sada));
        odbijen(() -> Stanje.provjeri("nije", k, oz, sada));
    }

    static String obuhvat(String tijelo, String potpis) throws Exception {
        // The body travels as a JSON string inside the envelope, so the signature covers those
        // exact characters.
        return new JSONObject().put("tijelo", tijelo).put("potpis", potpis).toString();
    }

    @Test
    public void oznakaNastajeJednomINeispravnaSeZamjenjuje() {
        Context c = RuntimeEnvironment.getApplication();
        // Tags of 31 or 65 characters, or with a plus sign, are rejected.
        for (String o : new String[]{"a".repeat(31), "a".repeat(65), "a".repeat(40) + "+"}) assertFalse(Oznaka.ispravna(o));
        c.getSharedPreferences("uredjaj", 0).edit().putString("oznaka", "kratka").commit();
        String o = Oznaka.dohvati(c);
        // An invalid stored tag is replaced, and the replacement is then returned unchanged on the
        // next call.
        assertTrue(o, Oznaka.ispravna(o) && o.equals(Oznaka.dohvati(c)));
    }
}
