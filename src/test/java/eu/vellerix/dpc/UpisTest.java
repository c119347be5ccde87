/*
 * Robolectric tests of enrolment against a local vault reached through Okolina: a typed PIN, a
 * vellerix:upis link, the provisioning hand-over through PolicyComplianceActivity, and making and
 * opening a work profile. Helpers search the view tree depth first and poll a condition while
 * draining the main looper. Another helper reads back the request bodies the vault recorded, so
 * tests can count enrolment calls and inspect their fields. Every test starts from Okolina.pokreni
 * and the application's DevicePolicyManager, whose shadow adds the profile and lock-screen calls
 * these flows reach.
 */
package eu.vellerix.dpc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.CrossProfileApps;
import android.net.Uri;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Enrolment: typed PIN, link, provisioning hand-over, work profile, against the vault stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hr", shadows = UpisTest.Dpm.class)
public class UpisTest {

    /** What Robolectric leaves out: a profile owner runs in a managed profile, a profile may be made, owner lock-screen text. */
    @Implements(DevicePolicyManager.class)
    public static class Dpm extends ShadowDevicePolicyManager {
        /**
         * A component counts as running in a managed profile exactly when its package is profile
         * owner, so setProfileOwner switches a test into the profile side.
         */
        @Implementation protected boolean isManagedProfile(ComponentName a) { return isProfileOwnerApp(a.getPackageName()); }
        /**
         * Provisioning is always allowed, so the work-profile offer is never hidden by this check.
         */
        @Implementation protected boolean isProvisioningAllowed(String akcija) { return true; }
        /**
         * Accepted and ignored so device-owner enrolment can set lock-screen text without failing.
         */
        @Implementation protected void setDeviceOwnerLockScreenInfo(ComponentName a, CharSequence t) { }
    }

    /**
     * Both fields are reset before each test by priprema.
     */
    private Context ctx;
    private DevicePolicyManager dpm;

    @Before
    public void priprema() {
        Okolina.pokreni();
        ctx = RuntimeEnvironment.getApplication();
        dpm = ctx.getSystemService(DevicePolicyManager.class);
    }

    @After
    public void kraj() {
        // Runs after every test, whether it passed or failed.
        Okolina.dovrsiPozadinske();
    }

    /**
     * Polls up to 200 times with 50 ms sleeps (about 10 s), draining the main looper each round so
     * posted callbacks and toasts appear. A final drain and assert fail the test if the condition
     * never held.
     */
    static void cekaj(BooleanSupplier uvjet) throws InterruptedException {
        for (int i = 0; i < 200 && !uvjet.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(uvjet.getAsBoolean());
    }

    /** The first view (depth first) whose text is t, or null. */
    static TextView tekst(View v, String t) {
        // contentEquals compares characters, so styled text still matches a plain string.
        if (v instanceof TextView tv && t.contentEquals(tv.getText())) return tv;
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView n = tekst(g.getChildAt(i), t);
                if (n != null) return n;
            }
        return null;
    }

    static EditText polje(View v) {
        // Returns the first EditText depth first; PIN dialogs are expected to hold only one.
        if (v instanceof EditText e) return e;
        if (v instanceof ViewGroup g)
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText n = polje(g.getChildAt(i));
                if (n != null) return n;
            }
        return null;
    }

    /** Clicks "Upiši PIN", types pin, sends, and waits for the toast that follows. */
    static String upisiPin(LauncherActivity a, String pin) throws InterruptedException {
        // Counting toasts rather than comparing text catches a new toast even when it repeats the
        // previous message.
        int prije = ShadowToast.shownToastCount();
        tekst(a.getWindow().getDecorView(), "Upiši PIN").performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        polje(d.getWindow().getDecorView()).setText(pin);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        cekaj(() -> ShadowToast.shownToastCount() > prije);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Bodies the vault recorded for path put, oldest first. */
    static List<JSONObject> zapisi(String put) {
        List<JSONObject> out = new ArrayList<>();
        try {
            // Fetches every request the vault recorded and keeps bodies whose path matches
            // exactly. The checked JSONException becomes an AssertionError, so lambdas passed to
            // cekaj can call this.
            JSONArray z = Okolina.stub("GET", "/stub/zapisi", "").getJSONArray("zapisi");
            for (int i = 0; i < z.length(); i++)
                if (z.getJSONObject(i).getString("put").equals(put)) out.add(z.getJSONObject(i).getJSONObject("tijelo"));
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return out;
    }

    static String poveznica(String url, String token) {
        return "vellerix:upis?url=" + Uri.encode(url) + "&token=" + Uri.encode(token);
    }

    static AlertDialog dijalog(String naslov) throws InterruptedException {
        // The null check comes first because shadowOf needs a real dialog; the wait ends only once
        // the newest dialog has this title.
        cekaj(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && naslov.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void toast(String t) throws InterruptedException {
        cekaj(() -> t.equals(ShadowToast.getTextOfLatestToast()));
    }

    static Intent namjestanje(PersistableBundle dodaci) {
        // Wraps the extras under the admin-extras key, where provisioning places them.
        return new Intent().putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, dodaci);
    }

    @Test
    public void upisanPinUpisujeVlasnika() throws Exception {
        // Device owner is set before the launcher starts, so the kiosk path is taken.
        shadowOf(dpm).setDeviceOwner(new ComponentName(ctx, AdminReceiver.class));
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        View zaslon = a.getWindow().getDecorView();
        assertNotNull(tekst(zaslon, "VelleRix"));
        assertNull(tekst(zaslon, "Uprava"));
        // An empty PIN and an unknown PIN produce the same message.
        assertEquals("PIN ne vrijedi. Provjeri ga s adminom.", upisiPin(a, ""));
        assertEquals("PIN ne vrijedi. Provjeri ga s adminom.", upisiPin(a, "99999999"));
        // A work-profile PIN is refused on the device-owner side with a pointer to the profile.
        assertEquals("Ovaj PIN je za poslovni profil. Otvori VelleRix u poslovnom profilu i upiši ga ondje.",
                upisiPin(a, "33330001"));
        assertEquals("Telefon je upisan.", upisiPin(a, "11110001"));
        zaslon = a.getWindow().getDecorView();
        assertNotNull(tekst(zaslon, "Udruga Primjer"));
        assertNotNull(tekst(zaslon, "Uprava"));
        assertNull(tekst(zaslon, "Upiši PIN"));
        assertEquals("kiosk", Upis.nacin(ctx));
        assertEquals(Okolina.VAULT, Upis.vaultUrl(ctx));
    }

    @Test
    public void poveznicaTraziPotvrduIUpisujeJednom() throws Exception {
        var ctl = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("vellerix:upis?url=http%3A%2F%2F127.0.0.1&token=22220001"))).setup();
        assertEquals("PIN ne vrijedi. Provjeri ga s adminom.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // newIntent delivers the link to the running activity rather than starting a new one.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(poveznica(Okolina.VAULT, "22220001"))));
        AlertDialog d = dijalog("Upis u Udruga Primjer");
        assertTrue(shadowOf(d).getMessage().toString().contains("Ana Anić"));
        assertFalse(Upis.upisan(ctx));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("Telefon je upisan.");
        assertEquals("cope", Upis.nacin(ctx));
        assertNotNull(tekst(ctl.get().getWindow().getDecorView(), "Udruga Primjer"));
        // After enrolment the PIN must not remain anywhere in the stored "upis" preferences.
        assertFalse(ctx.getSharedPreferences("upis", 0).getAll().toString().contains("22220001"));

        // the same link again: the vault refuses the used PIN and the handled link is dropped silently
        var prije = ShadowAlertDialog.getLatestAlertDialog();
        // The trailing slash gives a different link string for the same vault.
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(poveznica(Okolina.VAULT + "/", "22220001"))));
        // Waits until the vault has seen the second preview, then sleeps and drains the looper so
        // a late dialog would surface before the identity check.
        cekaj(() -> zapisi("/vault/api/upis/pregled").size() == 2);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertSame(prije, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pinZaProfilNudiProfilKojiSeUpisujeNamjestanjem() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        tekst(a.getWindow().getDecorView(), "Upiši PIN").performClick();
        AlertDialog pin = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        polje(pin.getWindow().getDecorView()).setText("33330001");
        pin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog d = dijalog("Poslovni profil za Udruga Primjer");
        assertEquals("Napravi poslovni profil", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Drained first so the provisioning request has been started before it is read.
        Intent n = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, n.getAction());
        PersistableBundle e = n.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        assertEquals(Okolina.VAULT, e.getString("vault_url"));
        // The PIN travels inside the provisioning extras, so the profile can enrol without
        // retyping it.
        assertEquals("33330001", e.getString("upis_token"));
        assertFalse(Upis.upisan(ctx));

        // inside the new profile: provisioning hands the PIN over, the launcher completes the enrolment
        shadowOf(dpm).setProfileOwner(new ComponentName(ctx, AdminReceiver.class));
        Activity p = Robolectric.buildActivity(PolicyComplianceActivity.class, namjestanje(e)).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("Udruga Primjer", Upis.organizacija(ctx));
        // The handed-over PIN means the user is not asked for one.
        assertFalse(Upis.trebaPin(ctx));
        // Starting the launcher is what completes the pending enrolment.
        Robolectric.buildActivity(LauncherActivity.class).setup();
        cekaj(() -> Upis.upisan(ctx));
        List<JSONObject> upisi = zapisi("/vault/api/upis");
        // The newest enrolment record is taken because earlier ones come from before the
        // hand-over.
        assertEquals("profil", upisi.get(upisi.size() - 1).getString("strana"));
        assertEquals("profil", Upis.nacin(ctx));
    }

    @Test
    public void namjestanjeVlasnikaPredajeUpisKojiIzvrsiDovrsavaJednom() throws Exception {
        shadowOf(dpm).setDeviceOwner(new ComponentName(ctx, AdminReceiver.class));
        PersistableBundle e = new PersistableBundle();
        // A vault URL this test expects to be unreachable, so the first enrolment attempt cannot
        // finish.
        e.putString("vault_url", "https://127.0.0.1:9");
        e.putString("upis_token", "11110002");
        e.putString("nacin_uredjaja", "kiosk");
        e.putString("izgled", "{\"brend\": {\"naziv\": \"Ured\"}}");
        // The request token is stored separately, under the "zahtjev" preferences.
        e.putString(ZahtjevAplikacije.EXTRA_TOKEN, "tk-zahtjev");
        Activity p = Robolectric.buildActivity(PolicyComplianceActivity.class, namjestanje(e)).create().get();
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        assertEquals("Ured", IzgledIzvor.ucitaj(ctx).naziv);
        assertEquals("tk-zahtjev", ctx.getSharedPreferences("zahtjev", 0).getString("token", ""));
        assertEquals("kiosk", Upis.nacin(ctx));
        // an unreachable vault leaves the enrolment pending for the next call
        Upis.izvrsi(ctx);
        assertFalse(Upis.upisan(ctx));
        assertFalse(Upis.trebaPin(ctx));

        // The same bundle, now pointing at the working vault, is handed over again.
        e.putString("vault_url", Okolina.VAULT);
        Robolectric.buildActivity(PolicyComplianceActivity.class, namjestanje(e)).create();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        cekaj(() -> Upis.upisan(ctx));
        assertEquals(Okolina.VAULT, Upis.vaultUrl(ctx));
        assertEquals("uredjaj", zapisi("/vault/api/upis").get(0).getString("strana"));
        // A second run after success sends nothing, so the count stays at 1.
        Upis.izvrsi(ctx);
        assertEquals(1, zapisi("/vault/api/upis").size());

        // a refused hand-over is not retried and leaves the PIN to the user
        Robolectric.buildActivity(PolicyComplianceActivity.class, namjestanje(e)).create();
        // With the stored "odgovor" entry removed, the third hand-over is processed again.
        ctx.getSharedPreferences("upis", 0).edit().remove("odgovor").commit();
        Upis.izvrsi(ctx);
        Upis.izvrsi(ctx);
        // Two runs add only one enrolment record: after the refusal there is no retry, and the
        // user must enter a PIN.
        assertEquals(2, zapisi("/vault/api/upis").size());
        assertTrue(Upis.trebaPin(ctx));
    }

    @Test
    public void profilSeStvaraIOtvaraSOsobneStrane() throws Exception {
        // Enrols the personal side directly, so the launcher offers to make a work profile.
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPin(ctx, "22220003"));
        String oznaka = Oznaka.dohvati(ctx);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        tekst(a.getWindow().getDecorView(), "Napravi poslovni profil").performClick();
        // Waits because the provisioning request is started only after background work.
        cekaj(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        PersistableBundle e = shadowOf(a).getNextStartedActivityForResult().intent
                .getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        String token = e.getString("upis_token");
        // The handed-over token must itself pass the PIN format check.
        assertTrue(Upis.pinIspravan(token));
        // The zamjenjuje extra carries the personal side's current Oznaka.
        assertEquals(oznaka, e.getString("zamjenjuje"));
        assertEquals(Okolina.VAULT, e.getString("vault_url"));

        // with the profile there, the personal side only opens it
        var cpa = ctx.getSystemService(CrossProfileApps.class);
        // Exposing user 10 as a target profile makes the launcher offer to open it instead of
        // creating one.
        shadowOf(cpa).addTargetUserProfile(UserHandle.of(10));
        LauncherActivity b = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        tekst(b.getWindow().getDecorView(), "Otvori poslovni profil").performClick();
        assertEquals(UserHandle.of(10), shadowOf(cpa).peekNextStartedMainActivity().getUserHandle());
        // Cleared so later launchers do not see the profile as already there.
        shadowOf(cpa).clearTargetUserProfiles();

        // the profile (its own storage and id) gets the transfer PIN handed over and enrols with it
        ctx.getSharedPreferences("upis", 0).edit().clear().commit();
        ctx.getSharedPreferences("uredjaj", 0).edit().clear().commit();
        shadowOf(dpm).setProfileOwner(new ComponentName(ctx, AdminReceiver.class));
        Robolectric.buildActivity(LauncherActivity.class, new Intent("eu.vellerix.dpc.PRIMI_PIN")
                .putExtra("poveznica", poveznica(Okolina.VAULT, token)).putExtra("zamjenjuje", oznaka)).setup();
        toast("Telefon je upisan.");
        List<JSONObject> upisi = zapisi("/vault/api/upis");
        JSONObject zadnji = upisi.get(upisi.size() - 1);
        assertEquals(token, zadnji.getString("pin"));
        assertEquals("profil", zadnji.getString("strana"));
        assertEquals(oznaka, zadnji.getString("zamjenjuje"));
        // Enrolling in the profile produces a new Oznaka, different from the personal one.
        assertNotEquals(oznaka, Oznaka.dohvati(ctx));

        // Attestacija.post: a refused request is an IOException, not an empty reply
        Okolina.stub("POST", "/stub/ponovo", "{}");
        assertThrows(IOException.class, () -> Attestacija.post(Okolina.VAULT + "/vault/api/uredjaj/prijenos",
                new JSONObject().put("oznaka", oznaka).toString()));
    }
}
