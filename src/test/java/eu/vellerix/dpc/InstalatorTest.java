/*
 * Tests app sync and the in-app store against the apk the vault serves. priprema reads that apk,
 * takes the X.509 signer from its .EC signature entry and registers it as the package-archive info
 * for the cache paths inst-<package>.apk, because the package manager here cannot read apk files
 * itself; a session callback records each finished session's outcome in zavrsene. Helpers build
 * layout JSON, list committed sessions, find the sync report and locate buttons by text. The tests
 * cover the pure sync plan, a launcher-driven sync with its confirmation round trip, file checks
 * before install, and install-then-open from the store.
 */
package eu.vellerix.dpc;

import static org.junit.Assert.*;
import static eu.vellerix.dpc.UpisTest.cekaj;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;

/**
 * App sync and the store. The vault serves stubs/vault/datoteke/alat.apk, the sample
 * optional app of its group "ured": a manifest-only apk of package org.primjer.alat (aapt), signed
 * once with apksigner (v1, EC key). Robolectric cannot verify apk signatures, so the package manager
 * is told what the file holds: its package and the signer certificate taken from the apk's own
 * signature block.
 */
@RunWith(RobolectricTestRunner.class)
public class InstalatorTest {
    /**
     * Package the served apk declares; every registered archive info names this package.
     */
    static final String ALAT = "org.primjer.alat";
    /**
     * SHA-256 the layout gives for the served apk; the file-check test swaps it for DRUGI to get
     * the hash mismatch.
     */
    static final String SHA = "8cce34577d852dbbdba209cd0e72defab87a5fcb0e8b2d562d97b206a2f4bd84";
    /**
     * Signer value for the layout's potpis field; replacing it with DRUGI yields "potpis se ne
     * podudara".
     */
    static final String POTPIS = "1d2a81acb8a43e7b7c37fa35c003982e3e0fc4a921eb11e316ac6d2abf6d67d5";
    /**
     * Matches neither the file hash nor the signer, so it forces each mismatch case.
     */
    static final String DRUGI = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";

    /**
     * Built on Okolina.VAULT so the download is served by the vault the tests start.
     */
    static final String URL = Okolina.VAULT + "/datoteke/alat.apk";

    Application ctx;
    PackageInstaller instalator;
    /**
     * Session id to success flag, filled by the callback on the main looper; predane counts a
     * session only when its entry here is true.
     */
    final Map<Integer, Boolean> zavrsene = new TreeMap<>();

    @Before
    public void priprema() throws Exception {
        Okolina.pokreni();
        ctx = RuntimeEnvironment.getApplication();
        // The stubs.dir system property must be set, or the path cannot be built and setup fails.
        byte[] apk = Files.readAllBytes(Path.of(System.getProperty("stubs.dir"), "vault", "datoteke", "alat.apk"));
        // What the package manager reads from the file: package org.primjer.alat and its signer.
        byte[] cert = null;
        // Walks every zip entry; the one whose name ends in .EC is the v1 signature block, and the
        // first certificate parsed from it is kept in encoded form.
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(apk))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.getName().endsWith(".EC")) cert = java.security.cert.CertificateFactory
                        .getInstance("X.509").generateCertificates(z).iterator().next().getEncoded();
            }
        }
        PackageInfo arhiva = new PackageInfo();
        arhiva.packageName = ALAT;
        arhiva.signingInfo = new SigningInfo();
        shadowOf(arhiva.signingInfo).setSignatures(new Signature[]{new Signature(cert)});
        // Both ALAT and org.primjer.druga map to archive info naming ALAT, so a layout entry for
        // org.primjer.druga downloads a file whose package disagrees, which drives the "paket u
        // datoteci se ne podudara" case.
        for (String p : new String[]{ALAT, "org.primjer.druga"}) {
            shadowOf(ctx.getPackageManager()).setPackageArchiveInfo(
                    new File(ctx.getCacheDir(), "inst-" + p + ".apk").getPath(), arhiva);
        }
        instalator = ctx.getPackageManager().getPackageInstaller();
        // Callbacks are posted to the main looper, so zavrsene only fills once that looper is
        // idled, which predane does first.
        instalator.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) { }
            @Override public void onBadgingChanged(int id) { }
            @Override public void onActiveChanged(int id, boolean aktivna) { }
            @Override public void onProgressChanged(int id, float napredak) { }
            @Override public void onFinished(int id, boolean uspjeh) { zavrsene.put(id, uspjeh); }
        }, new Handler(Looper.getMainLooper()));
    }

    @After
    public void kraj() {
        Okolina.dovrsiPozadinske();
    }

    /**
     * Builds one app entry by plain string concatenation with no escaping, so arguments must not
     * contain quotes or backslashes; naziv is always "Alat".
     */
    static String aplikacija(String paket, String stanje, String url, String sha, String potpis) {
        return "{\"vrsta\":\"android\",\"paket\":\"" + paket + "\",\"stanje\":\"" + stanje + "\",\"url\":\""
                + url + "\",\"sha256\":\"" + sha + "\",\"potpis\":\"" + potpis + "\",\"naziv\":\"Alat\"}";
    }

    /**
     * Puts the entries under aplikacije.grupa, the group list Izgled.parse reads apps from.
     */
    static String izgled(String... aplikacije) {
        return "{\"aplikacije\":{\"grupa\":[" + String.join(",", aplikacije) + "]}}";
    }

    /** Sessions that hold a committed apk, by package. */
    List<String> predane() {
        // Idling first delivers pending onFinished calls; sessions that never finished or finished
        // with failure are left out.
        ShadowLooper.idleMainLooper();
        List<String> p = new ArrayList<>();
        for (PackageInstaller.SessionInfo si : instalator.getAllSessions()) {
            if (Boolean.TRUE.equals(zavrsene.get(si.getSessionId()))) p.add(si.getAppPackageName());
        }
        return p;
    }

    /**
     * Returns the first recorded state request whose izvjestaj has an aplikacije section, or null
     * until a sync report has been sent; the launcher test waits on it.
     */
    static JSONObject izvjestaj() {
        for (JSONObject t : UpisTest.zapisi("/vault/api/uredjaj/stanje")) {
            if (t.optJSONObject("izvjestaj") != null && t.optJSONObject("izvjestaj").has("aplikacije")) return t;
        }
        return null;
    }

    /**
     * Depth-first walk that appends v and each descendant of the given type to u in tree order and
     * returns u.
     */
    static <T extends View> List<T> pogledi(View v, Class<T> vrsta, List<T> u) {
        if (vrsta.isInstance(v)) u.add(vrsta.cast(v));
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) pogledi(g.getChildAt(i), vrsta, u);
        return u;
    }

    /**
     * Returns the first button whose text equals tekst exactly and fails the test when there is
     * none.
     */
    static Button gumb(android.app.Activity a, String tekst) {
        for (Button b : pogledi(a.getWindow().getDecorView(), Button.class, new ArrayList<>())) {
            if (tekst.contentEquals(b.getText())) return b;
        }
        throw new AssertionError("nema gumba " + tekst);
    }

    @Test
    public void planUsklade() {
        // Nine entries against six installed packages, own package eu.vellerix.dpc. The missing
        // required app is installed; installed forbidden apps are removed unless protected;
        // installed required or optional apps and the absent forbidden one count as already in
        // line; a.izborna, optional and absent, appears in none of the lists; eu.vellerix. names
        // are protected, while eu.vellerixx.igra only shares letters and is removed.
        List<Izgled.Aplikacija> a = List.of(
                new Izgled.Aplikacija("a.obavezna", "obavezno", "", "", ""),
                new Izgled.Aplikacija("a.obaveznaima", "obavezno", "", "", ""),
                new Izgled.Aplikacija("a.izborna", "izborno", "", "", ""),
                new Izgled.Aplikacija("a.izbornaima", "izborno", "", "", ""),
                new Izgled.Aplikacija("a.zabranjena", "zabranjeno", "", "", ""),
                new Izgled.Aplikacija("a.zabranjenaima", "zabranjeno", "", "", ""),
                new Izgled.Aplikacija("eu.vellerix.dpc", "zabranjeno", "", "", ""),
                new Izgled.Aplikacija("eu.vellerix.drugi", "zabranjeno", "", "", ""),
                new Izgled.Aplikacija("eu.vellerixx.igra", "zabranjeno", "", "", ""));
        UskladaPlan p = UskladaPlan.napravi(a, Set.of("a.obaveznaima", "a.izbornaima", "a.zabranjenaima",
                "eu.vellerix.dpc", "eu.vellerix.drugi", "eu.vellerixx.igra"), "eu.vellerix.dpc");
        assertEquals(List.of("a.obavezna"), p.instaliraj.stream().map(x -> x.paket).toList());
        assertEquals(List.of("a.zabranjenaima", "eu.vellerixx.igra"), p.ukloni);
        assertEquals(List.of("a.obaveznaima", "a.izbornaima", "a.zabranjena"), p.vecUskladjeno);
        assertEquals(List.of("eu.vellerix.dpc", "eu.vellerix.drugi"), p.zasticeno);
        // the eu.vellerix. prefix is protected whatever the own package
        assertTrue(UskladaPlan.napravi(a, Set.of(), "org.drugi").zasticeno.contains("eu.vellerix.dpc"));
    }

    @Test
    public void uskladaSPocetnogZaslona() throws Exception {
        shadowOf(ctx.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(ctx, AdminReceiver.class));
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPin(ctx, "11110001"));
        // Installs the game so its forbidden entry has something to uninstall.
        PackageInfo igra = new PackageInfo();
        igra.packageName = "org.primjer.igra";
        igra.applicationInfo = new ApplicationInfo();
        igra.applicationInfo.packageName = igra.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(igra);
        // Layout with one required app, two forbidden ones (one of them this app), and one
        // optional app that sync must leave alone.
        assertTrue(IzgledIzvor.spremi(ctx, izgled(aplikacija(ALAT, "obavezno", URL, SHA, POTPIS),
                aplikacija("org.primjer.igra", "zabranjeno", "", "", ""),
                aplikacija(ctx.getPackageName(), "zabranjeno", "", "", ""),
                aplikacija("org.primjer.izborna", "izborno", URL, SHA, POTPIS))));

        // Opening the launcher starts the sync; cekaj polls until the report request has been
        // recorded.
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        cekaj(() -> izvjestaj() != null);
        JSONObject t = izvjestaj();
        assertEquals(Oznaka.dohvati(ctx), t.getString("oznaka"));
        JSONObject apl = t.getJSONObject("izvjestaj").getJSONObject("aplikacije");
        assertEquals(0, apl.getInt("uskladjeno"));
        // The only recorded error is the refusal to uninstall this app, protected by its
        // eu.vellerix. prefix.
        assertEquals("[{\"paket\":\"eu.vellerix.dpc\",\"greska\":\"zasticeno, ne uklanja se\"}]",
                apl.getJSONArray("greske").toString());
        // Only the required app is committed; the optional org.primjer.izborna gets no session.
        assertEquals(List.of(ALAT), predane());
        ShadowPackageInstaller si = shadowOf(instalator);
        // An uninstall was requested for the game but never for this app.
        assertNotNull(si.getLastUninstalledStatusReceiver("org.primjer.igra"));
        assertNull(si.getLastUninstalledStatusReceiver(ctx.getPackageName()));

        // until the outcome arrives the same apk is not sent again
        assertTrue(Instalator.imaUTijeku());
        // A second sync while the first session has no outcome lists ALAT as waiting for
        // confirmation, at index 1 of its errors, and still leaves a single session.
        Instalator.Ishod opet = Instalator.uskladi(ctx, IzgledIzvor.ucitaj(ctx));
        assertEquals(ALAT + ": ceka potvrdu", opet.greske.get(1).paket + ": " + opet.greske.get(1).greska);
        assertEquals(1, instalator.getAllSessions().size());

        // the system asks the member to confirm, then reports success
        int id = instalator.getAllSessions().get(0).getSessionId();
        Intent potvrda = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Clears queued started activities so the next one read is the confirmation.
        shadowOf(c.get()).clearNextStartedActivities();
        // A pending-user-action status carrying the system's confirmation intent must mark a
        // confirmation as busy and start that intent from the launcher.
        new InstalacijaReceiver().onReceive(ctx, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(Intent.EXTRA_INTENT, potvrda));
        assertTrue(Potvrde.zauzeto());
        assertEquals(potvrda.getAction(), shadowOf(c.get()).getNextStartedActivity().getAction());
        // Success for the same session must clear the in-progress flag, the busy flag and the
        // "instalacija" entry in the "profil" preferences.
        new InstalacijaReceiver().onReceive(ctx, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, ALAT));
        assertFalse(Instalator.imaUTijeku());
        assertFalse(Potvrde.zauzeto());
        assertNull(ctx.getSharedPreferences("profil", 0).getString("instalacija", null));
    }

    @Test
    public void datotekaSeProvjeravaPrijeInstalacije() {
        // Each call changes one field of an otherwise valid entry and expects that field's
        // specific error; the last case is valid but required, and the store accepts only optional
        // apps.
        assertEquals("sazetak datoteke se ne podudara", Instalator.instalirajIzbornu(ctx,
                Izgled.parse(izgled(aplikacija(ALAT, "izborno", URL, DRUGI, POTPIS))), ALAT));
        assertEquals("paket u datoteci se ne podudara", Instalator.instalirajIzbornu(ctx,
                Izgled.parse(izgled(aplikacija("org.primjer.druga", "izborno", URL, SHA, POTPIS))), "org.primjer.druga"));
        assertEquals("potpis se ne podudara", Instalator.instalirajIzbornu(ctx,
                Izgled.parse(izgled(aplikacija(ALAT, "izborno", URL, SHA, DRUGI))), ALAT));
        // the store installs only optional apps
        assertEquals("aplikacija nije u ponudi", Instalator.instalirajIzbornu(ctx,
                Izgled.parse(izgled(aplikacija(ALAT, "obavezno", URL, SHA, POTPIS))), ALAT));
        // Failed attempts must leave no installer session and no downloaded inst- file in the
        // cache.
        assertTrue(instalator.getAllSessions().isEmpty());
        assertArrayEquals(new String[0], ctx.getCacheDir().list((d, n) -> n.startsWith("inst-")));
    }

    @Test
    public void trgovinaInstaliraIOtvara() throws Exception {
        shadowOf(ctx.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(ctx, AdminReceiver.class));
        // the vault's own rules offer its sample app
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPin(ctx, "11110001"));
        // Enrolment alone is not enough; the rules must be fetched so the store has the vault's
        // sample app to offer.
        assertTrue(PravilaKlijent.osvjezi(ctx));
        ActivityController<TrgovinaActivity> c = Robolectric.buildActivity(TrgovinaActivity.class).setup();
        assertNotNull(KioskTest.tekst(c.get(), "Alat"));
        gumb(c.get(), Tekstovi.t("instaliraj")).performClick();
        // The install runs off the click, so the test waits for the confirming toast.
        cekaj(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(Tekstovi.t("instalacija_pokrenuta"), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(ALAT), predane());

        // once installed, the row opens the app
        PackageInfo pi = new PackageInfo();
        pi.packageName = ALAT;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = ALAT;
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        // The component returned here is what the open button must start.
        ComponentName glavna = Okolina.pokretljiva(ctx, ALAT);
        // Pausing and resuming lets the store refresh its rows, after which the row offers open
        // instead of install.
        c.pause().resume();
        gumb(c.get(), Tekstovi.t("otvori")).performClick();
        assertEquals(glavna, shadowOf(c.get()).getNextStartedActivity().getComponent());
    }
}
