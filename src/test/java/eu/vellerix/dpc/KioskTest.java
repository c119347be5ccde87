/*
 * Runs kiosk policy as device owner through a DevicePolicyManager shadow that adds screen-capture,
 * lock-screen text and owner-removal calls, keeping their values in static fields reset before
 * each test. Tests enrol with a vault PIN and fetch the signed rules, apply them with
 * KioskPrimjena and read back user restrictions, capture state, lock-screen text and update
 * policy; check device-rule parsing and update-ring timing in UredjajPravila; check the "what the
 * organisation sees" dialog for each mode; and drive the five-tap exit dialog. View helpers find
 * views by predicate or exact text.
 */
package eu.vellerix.dpc;

import static eu.vellerix.dpc.PravilaTest.j;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdateInfo;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.os.Looper;
import android.os.UserManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.function.Predicate;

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
import org.robolectric.shadows.ShadowToast;

/** Kiosk policy as device owner, kiosk exit and "Što organizacija vidi" (24). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KioskTest.Dpm.class)
public class KioskTest {

    /** The DevicePolicyManager calls Robolectric leaves out: screen capture, lock-screen text, owner exit. */
    @Implements(DevicePolicyManager.class)
    public static class Dpm extends ShadowDevicePolicyManager {
        /**
         * Static, so the values outlive a single test; priprema resets both before each one.
         */
        static boolean snimke;
        static CharSequence zakljucan;

        @Implementation protected void setScreenCaptureDisabled(ComponentName a, boolean d) { snimke = d; }
        @Implementation protected boolean getScreenCaptureDisabled(ComponentName a) { return snimke; }
        @Implementation protected void setDeviceOwnerLockScreenInfo(ComponentName a, CharSequence t) { zakljucan = t; }
        /**
         * Owner removal clears the recorded device owner, so isDeviceOwnerApp turns false
         * afterwards.
         */
        @Implementation protected void clearDeviceOwnerApp(String paket) { setDeviceOwner(null); }
    }

    Application ctx;
    DevicePolicyManager dpm;

    @Before
    public void priprema() {
        Okolina.pokreni();
        ctx = RuntimeEnvironment.getApplication();
        dpm = ctx.getSystemService(DevicePolicyManager.class);
        // Every test starts with this app as device owner; the dialog and exit tests then check
        // what changes when it is removed.
        shadowOf(dpm).setDeviceOwner(new ComponentName(ctx, AdminReceiver.class));
        Dpm.snimke = false;
        Dpm.zakljucan = null;
    }

    @After
    public void kraj() {
        Okolina.dovrsiPozadinske();
    }

    /** Enrols with a vault PIN and fetches the group's signed rules package, as the app does. */
    static void upisi(Application ctx, String pin) {
        // Both enrolment by link and the rules refresh must succeed; calling again with another
        // PIN re-enrols into that group and fetches its rules.
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPoveznicu(ctx, Okolina.VAULT, pin));
        assertTrue(PravilaKlijent.osvjezi(ctx));
    }

    /**
     * Pre-order depth-first search returning the first view, root included, that satisfies p, or
     * null.
     */
    static View nadji(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View n = nadji(((ViewGroup) v).getChildAt(i), p);
            if (n != null) return n;
        }
        return null;
    }

    /**
     * Exact text match; returns null when no view shows that text.
     */
    static TextView tekst(android.app.Activity a, String t) {
        return (TextView) nadji(a.getWindow().getDecorView(),
                v -> v instanceof TextView && t.contentEquals(((TextView) v).getText()));
    }

    @Test
    public void primijeniPostavljaZabraneIPolitikuNadogradnjiIzPaketa() {
        UserManager um = ctx.getSystemService(UserManager.class);
        // group "mladi": USB and screen captures forbidden, no organisation name in the layout
        upisi(ctx, "22220004");
        // The count primijeni returns must exceed the number of standard restrictions in
        // OGRANICENJA.
        assertTrue(KioskPrimjena.primijeni(ctx) > KioskPravila.OGRANICENJA.size());
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER));
        assertTrue(dpm.getScreenCaptureDisabled(null));
        assertFalse(dpm.getCameraDisabled(null));
        // With no organisation name in the layout, the lock-screen text falls back to the generic
        // organisation word.
        assertEquals(Tekstovi.t("upravlja", Tekstovi.t("organizacija")), Dpm.zakljucan.toString());
        // ring 0 with nothing pending postpones, a pending update is then released
        assertEquals(SystemUpdatePolicy.TYPE_POSTPONE, dpm.getSystemUpdatePolicy().getPolicyType());
        // A pending update first seen a minute ago is enough to move the policy to automatic
        // install.
        shadowOf(dpm).setPendingSystemUpdate(SystemUpdateInfo.of(System.currentTimeMillis() - 60_000));
        KioskPrimjena.nadogradnje(ctx);
        assertEquals(SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC, dpm.getSystemUpdatePolicy().getPolicyType());

        // group "ured" (newer version): USB explicitly allowed clears the standing restriction
        upisi(ctx, "11110001");
        // Re-applying after the group change must clear the USB restriction set before while
        // keeping the factory-reset restriction.
        KioskPrimjena.primijeni(ctx);
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER));
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET));
        assertFalse(dpm.getScreenCaptureDisabled(null));
        assertEquals(Tekstovi.t("upravlja", "Udruga Primjer"), Dpm.zakljucan.toString());
    }

    @Test
    public void pravilaUredjajaIPrstenNadogradnji() throws Exception {
        // No rules give empty restriction lists and neither capture nor camera is forbidden.
        UredjajPravila.Ishod nista = UredjajPravila.iz(null);
        assertTrue(nista.ukljuci.isEmpty() && nista.iskljuci.isEmpty());
        assertFalse(nista.snimkeZabranjene || nista.kameraZabranjena);
        UredjajPravila.Ishod i = UredjajPravila.iz(new JSONObject(j("{'usb':'zabranjeno',"
                + "'bluetooth_slanje':'dopusteno','kamera':'zabranjeno','dlp':{'snimke':'dopusteno'},"
                + "'nadogradnje':{'prsten':2,'prozor_od':120,'prozor_do':240}}")));
        assertEquals(List.of(UserManager.DISALLOW_USB_FILE_TRANSFER), i.ukljuci);
        assertEquals(List.of(UserManager.DISALLOW_BLUETOOTH_SHARING), i.iskljuci);
        assertTrue(i.kameraZabranjena);
        assertFalse(i.snimkeZabranjene);
        long dan = 86_400_000L, sada = System.currentTimeMillis();
        // A pending time of -1 never releases; for ring 2 an update pending 13 days stays held and
        // one pending 14 days is released.
        assertFalse(UredjajPravila.pustiNadogradnju(i.prsten, -1, sada));
        assertFalse(UredjajPravila.pustiNadogradnju(i.prsten, sada - 13 * dan, sada));
        assertTrue(UredjajPravila.pustiNadogradnju(i.prsten, sada - 14 * dan, sada));
        // With a window of 120 to 240 the policy is "prozor" when the flag is true, and neither
        // "prozor" nor "automatski" when it is false.
        assertEquals("prozor", UredjajPravila.politika(i, true));
        assertFalse(List.of("prozor", "automatski").contains(UredjajPravila.politika(i, false)));
        // The strictest package restricts USB and Bluetooth sharing, forbids captures and, having
        // no window, yields "automatski" even with the flag true.
        UredjajPravila.Ishod bezProzora = UredjajPravila.iz(PaketPravila.najstrozi());
        assertEquals(List.of(UserManager.DISALLOW_USB_FILE_TRANSFER, UserManager.DISALLOW_BLUETOOTH_SHARING),
                bezProzora.ukljuci);
        assertTrue(bezProzora.snimkeZabranjene);
        assertEquals("automatski", UredjajPravila.politika(bezProzora, true));
    }

    /**
     * Builds a fresh launcher each time, taps the "sto_vidi" text and returns the message of the
     * newest dialog.
     */
    private String stoVidi() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        tekst(a, Tekstovi.t("sto_vidi")).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void stoOrganizacijaVidiZaSvakiNacin() {
        String[] nacini = {"kiosk", "cope", "profil"};
        for (String nacin : nacini) {
            // Records only the mode, every other argument null, so the notice uses the generic
            // organisation wording.
            Upis.predaj(ctx, null, null, nacin, null);
            String poruka = stoVidi();
            assertTrue(poruka, poruka.startsWith(Tekstovi.t("upravlja", Tekstovi.t("organizacija"))));
            assertTrue(poruka.contains(Tekstovi.t("vidi_zadano", Tekstovi.t("Organizacija"))));
            // Each message names exactly its own mode's line and none of the others.
            for (String n : nacini) assertEquals(n.equals(nacin), poruka.contains(Tekstovi.t("vidi_" + n)));
            assertFalse(poruka.contains(Tekstovi.t("vidi_maloljetni")) || poruka.contains(Tekstovi.t("nije_upravljan")));
        }
        // enrolled: the layout's notice names the organisation and a contact; a minor is told more
        upisi(ctx, "11110001");
        // Marking the device as a minor's makes the extra paragraph for minors appear.
        ctx.getSharedPreferences("stanje", 0).edit().putBoolean("maloljetan", true).commit();
        String poruka = stoVidi();
        for (String t : new String[]{Tekstovi.t("upravlja", "Udruga Primjer"), Tekstovi.t("vidi_kiosk"),
                Tekstovi.t("vidi_zadano", "Udruga Primjer"), Tekstovi.t("vidi_maloljetni"),
                Tekstovi.t("kontakt", "it@primjer.hr")}) {
            assertTrue(t, poruka.contains(t));
        }
        shadowOf(dpm).setDeviceOwner(null);
        // Without a device owner the dialog opens with the not-managed text.
        assertTrue(stoVidi().startsWith(Tekstovi.t("nije_upravljan")));
    }

    /** Five taps on the title, then the secret in the dialog. */
    private void izlaz(LauncherActivity a, String tajna) {
        // The title reads "VelleRix", the default name, so this only works with a layout that
        // leaves the brand name unset.
        TextView naslov = tekst(a, "VelleRix");
        for (int k = 0; k < 5; k++) naslov.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Tekstovi.t("tajna_izlaza"), shadowOf(d).getTitle().toString());
        ((EditText) shadowOf(d).getView()).setText(tajna);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the button's work, the toast and any owner removal, before the caller checks
        // the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void izlazIzKioskaSamoSPravomTajnom() {
        // The layout holds only the SHA-256 of the exit secret, so the typed text must hash to it.
        assertTrue(IzgledIzvor.spremi(ctx, "{\"izlaz_sha256\":\"" + Izgled.sha256("tajna-izlaza") + "\"}"));
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        izlaz(a, "kriva");
        assertEquals(Tekstovi.t("pogresna_tajna"), ShadowToast.getTextOfLatestToast());
        // A wrong secret leaves the app as device owner.
        assertTrue(dpm.isDeviceOwnerApp(ctx.getPackageName()));
        izlaz(a, "tajna-izlaza");
        assertEquals(Tekstovi.t("upravljanje_skinuto"), ShadowToast.getTextOfLatestToast());
        // The right secret removes ownership through clearDeviceOwnerApp.
        assertFalse(dpm.isDeviceOwnerApp(ctx.getPackageName()));
    }
}
