package eu.vellerix.dpc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Hand-offs from LauncherActivity's tick, enrolled in the work profile with the mesh up, against
 * the vault stand-in: chat, Nextcloud, Thunderbird, DAVx5 and Notes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpisTest.Dpm.class)
public class PostaTest {

    /** MediaStore's Downloads, kept in memory. */
    public static class Preuzimanja extends ContentProvider {
        final List<String> imena = new ArrayList<>();
        final Map<String, ByteArrayOutputStream> sadrzaj = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            imena.add(v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            sadrzaj.put(imena.get(imena.size() - 1), new ByteArrayOutputStream());
            Uri nova = ContentUris.withAppendedId(uri, imena.size());
            shadowOf(getContext().getContentResolver())
                    .registerOutputStream(nova, sadrzaj.get(imena.get(imena.size() - 1)));
            return nova;
        }
        String tekst(String ime) { return sadrzaj.get(ime).toString(StandardCharsets.UTF_8); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> pokrenuto = new ArrayList<>();

    private void instaliraj(String paket, long od, String... dozvole) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = paket;
        pi.firstInstallTime = od;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = paket;
        pi.requestedPermissions = dozvole;
        pi.requestedPermissionsFlags = new int[dozvole.length];
        shadowOf(app.getPackageManager()).installPackage(pi);
        Okolina.pokretljiva(app, paket);
    }

    /** Enrols with a work-profile PIN of the vault's member ana, brings the mesh up, opens the launcher. */
    private LauncherActivity upisan() {
        Okolina.pokreni();
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setProfileOwner(new ComponentName(app, AdminReceiver.class));
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPoveznicu(app, Okolina.VAULT, "33330001"));
        Mesh.pokreni(app).prijavi(app);
        assertTrue(Mesh.gore());
        return Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /**
     * Runs the launcher's ticks (15 s of looper time per real second) for at most the given real
     * seconds, until the condition holds; returns whether it did.
     */
    private boolean otkucaji(LauncherActivity a, long sekundi, BooleanSupplier uvjet)
            throws InterruptedException {
        for (int i = 0; i < sekundi * 20; i++) {
            ShadowLooper.idleMainLooper();
            for (Intent n; (n = shadowOf(a).getNextStartedActivity()) != null; ) pokrenuto.add(n);
            if (uvjet.getAsBoolean()) return true;
            Thread.sleep(50);
            if (i % 20 == 19) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        }
        return false;
    }

    private List<Intent> za(String paket) {
        List<Intent> r = new ArrayList<>();
        for (Intent i : pokrenuto) {
            String p = i.getComponent() != null ? i.getComponent().getPackageName() : i.getPackage();
            if (paket.equals(p)) r.add(i);
        }
        return r;
    }

    private String medjuspremnik() {
        ClipboardManager cm = app.getSystemService(ClipboardManager.class);
        return cm.hasPrimaryClip() ? cm.getPrimaryClip().getItemAt(0).getText().toString() : "";
    }

    @After
    public void kraj() {
        Okolina.dovrsiPozadinske();
    }

    @Test
    public void elementDobivaPosluziteljPaTokenIVaultPotvrdjuje() throws Exception {
        instaliraj(ElementPrijava.PAKET, 1000);
        LauncherActivity a = upisan();
        assertTrue(otkucaji(a, 30, () -> "potvrdjen".equals(ElementPrijava.stanje(app))));
        List<Intent> e = za(ElementPrijava.PAKET);
        assertEquals(2, e.size());
        assertEquals("https://127.0.0.1:8443", e.get(0).getData().getQueryParameter("hs_url"));
        assertEquals("element", e.get(1).getData().getScheme());
        assertTrue(e.get(1).getData().getQueryParameter("loginToken").startsWith("syl_"));
        assertFalse(ElementPrijava.treba(app));
    }

    @Test
    public void nextcloudDobivaPrijavuSDesifriranomLozinkom() throws Exception {
        instaliraj(Nextcloud.PAKET, 1000);
        LauncherActivity a = upisan();
        assertTrue(otkucaji(a, 10, () -> !za(Nextcloud.PAKET).isEmpty()));
        assertEquals("nc://login/server:https%3A%2F%2F127.0.0.1%3A8443%2Fnextcloud&user:ana"
                + "&password:nc-Ana%26lozinka%3A1", za(Nextcloud.PAKET).get(0).getDataString());
        assertTrue(ShadowToast.showedToast(Tekstovi.t("nextcloud_prijava")));
        assertFalse(Nextcloud.treba(app));
    }

    @Test
    public void thunderbirdDobivaPostavkeLozinkuIKljuceveUPreuzimanjima() throws Exception {
        Preuzimanja p = Robolectric.setupContentProvider(Preuzimanja.class, MediaStore.AUTHORITY);
        instaliraj(Posta.PAKET, 1000);
        LauncherActivity a = upisan();
        assertTrue(otkucaji(a, 20, () -> p.imena.size() == 2 && !medjuspremnik().isEmpty()));
        assertEquals(List.of("primjer-ana.k9s", "ana_primjer.hr.asc"), p.imena);
        String postavke = p.tekst("primjer-ana.k9s");
        assertTrue(postavke, postavke.contains("<username>ana@primjer.hr</username>"));
        assertTrue(ShadowToast.showedToast(Tekstovi.t("posta_uvoz", "primjer-ana.k9s")));
        assertEquals("posta-ana-3", medjuspremnik());
        assertTrue(p.tekst("ana_primjer.hr.asc").startsWith("-----BEGIN PGP PRIVATE KEY BLOCK-----"));
        // once per install: more ticks save nothing more; a reinstall is offered again
        otkucaji(a, 3, () -> false);
        assertEquals(2, p.imena.size());
        assertFalse(Posta.treba(app));
        instaliraj(Posta.PAKET, 2000);
        assertTrue(Posta.treba(app));
    }

    @Test
    public void davx5DobivaRacunPaBiljeskeJednomIDozvole() throws Exception {
        instaliraj(Nextcloud.PAKET, 1000);
        instaliraj(Biljeske.PAKET, 1000);
        instaliraj(Davx5.PAKET, 1000, Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR, "org.dmfs.permission.READ_TASKS",
                Manifest.permission.INTERNET);
        // Notes waits until Nextcloud has the account
        assertFalse(Biljeske.treba(app));
        app.getSharedPreferences("nextcloud", Context.MODE_PRIVATE).edit()
                .putLong("predano_za", 1000).commit();
        LauncherActivity a = upisan();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, AdminReceiver.class);
        assertTrue(otkucaji(a, 10, () -> dpm.getPermissionGrantState(admin, Davx5.PAKET,
                Manifest.permission.READ_CALENDAR) == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED));
        otkucaji(a, 2, () -> false);
        List<Intent> dav = za(Davx5.PAKET);
        assertEquals(1, dav.size());
        assertEquals(Davx5.PAKET + ".ui.setup.LoginActivity", dav.get(0).getComponent().getClassName());
        assertEquals("https://127.0.0.1:8443/dav/", dav.get(0).getStringExtra("url"));
        assertEquals("ana", dav.get(0).getStringExtra("username"));
        assertEquals("dav-ana-2", dav.get(0).getStringExtra("password"));
        assertEquals(1, za(Biljeske.PAKET).size());
        assertTrue(ShadowToast.showedToast(Tekstovi.t("biljeske_prijava")));
        for (String d : new String[]{Manifest.permission.WRITE_CALENDAR, "org.dmfs.permission.READ_TASKS"}) {
            assertEquals(d, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
                    dpm.getPermissionGrantState(admin, Davx5.PAKET, d));
        }
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT,
                dpm.getPermissionGrantState(admin, Davx5.PAKET, Manifest.permission.INTERNET));
        assertEquals(0, Davx5.instaliranOd(app, "org.mozilla.fennec_fdroid"));
    }
}
