/*
 * Tests language choice, the text table, notifications, the one-time start page in Fennec and the
 * About dialog. The language comes from Android's locale, then enrolment, then the stored device
 * state, then the group's rules, each later source winning when present. Tests change the default
 * locale and global language, so each test is followed by restoring both and finishing background
 * work.
 */
package eu.vellerix.dpc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.*;
import java.util.regex.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jezik i tekstovi, obavijesti, početna stranica u Fennecu i "O aplikaciji". */
@RunWith(RobolectricTestRunner.class)
public class TekstoviTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Locale zadani = Locale.getDefault();

    @After
    public void vrati() {
        // Background work is finished first, so it cannot run after the locale is restored.
        Okolina.dovrsiPozadinske();
        Locale.setDefault(zadani);
        Tekstovi.postavi("hr");
    }

    private String jezik(Locale l) {
        Locale.setDefault(l);
        // Recomputes the language from the current sources before it is read.
        Tekstovi.postaviZa(ctx);
        return Tekstovi.jezik();
    }

    @Test
    public void jezikIzPravilaStanjaUpisaIAndroida() {
        assertEquals("de", jezik(Locale.GERMANY));
        assertEquals("Anrufen", Tekstovi.t("telefon_nazovi"));
        // Called again with nothing changed, postaviZa returns false.
        assertFalse(Tekstovi.postaviZa(ctx));
        // French is not offered, so the language falls back to hr.
        assertEquals("hr", jezik(Locale.FRANCE));
        Okolina.pokreni();
        // Lucijin upis ima jezik "en", pravila njezine grupe "hr"
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPin(ctx, "22220004"));
        // Enrolment's language beats the German locale.
        assertEquals("en", jezik(Locale.GERMANY));
        SharedPreferences stanje = ctx.getSharedPreferences("stanje", Context.MODE_PRIVATE);
        // A state body that is not valid JSON is ignored and enrolment still decides.
        stanje.edit().putString("tijelo", "{").commit();
        assertEquals("en", jezik(Locale.GERMANY));
        // The state's language is trimmed and lowercased, and it beats enrolment.
        stanje.edit().putString("tijelo", "{\"jezik\":\" SL \"}").commit();
        assertEquals("sl", jezik(Locale.GERMANY));
        assertTrue(PravilaKlijent.osvjezi(ctx));
        // After a refresh the group's rules beat the state.
        assertEquals("hr", jezik(Locale.GERMANY));
    }

    @Test
    public void tekstoviImajuIsteArgumenteNaSvaCetiriJezika() {
        // Matches %s, %d and their positional forms such as %1$s.
        Pattern f = Pattern.compile("%(\\d+\\$)?[sd]");
        for (String k : Tekstovi.kljucevi()) {
            Set<List<String>> oznake = new HashSet<>();
            for (String t : Tekstovi.svi(k)) {
                assertFalse(k, t.isBlank());
                oznake.add(f.matcher(t).results().map(MatchResult::group).sorted().toList());
            }
            // Every language must use the same sorted list of placeholders for a key.
            assertEquals(k + oznake, 1, oznake.size());
            // Builds one dummy argument per placeholder, 1 for %d and "x" for %s, so formatting in
            // each language throws on any mismatch.
            Object[] arg = oznake.iterator().next().stream().map(o -> o.endsWith("d") ? 1 : "x").toArray();
            for (String j : Tekstovi.JEZICI) {
                Tekstovi.postavi(j);
                if (arg.length > 0) Tekstovi.t(k, arg);
            }
        }
        // An unknown key is an error, not an empty text.
        assertThrows(IllegalArgumentException.class, () -> Tekstovi.t("nema_ga"));
    }

    @Test
    public void obavijestOtvaraPokretacSvojimId() {
        Obavijesti.pokazi(ctx, Obavijesti.ID_ELEMENT, "Element");
        Obavijesti.pokazi(ctx, Obavijesti.ID_OPORAVAK, "Oporavak", "eu.vellerix.dpc.OPORAVAK");
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("vellerix_radnje").getImportance());
        Notification e = shadowOf(nm).getNotification(Obavijesti.ID_ELEMENT);
        Intent ei = shadowOf(e.contentIntent).getSavedIntent();
        // Without an action the notification opens LauncherActivity with a null action.
        assertEquals("Element " + LauncherActivity.class.getName() + " null", e.extras.getCharSequence(
                Notification.EXTRA_TITLE) + " " + ei.getComponent().getClassName() + " " + ei.getAction());
        assertEquals("eu.vellerix.dpc.OPORAVAK", shadowOf(shadowOf(nm).getNotification(Obavijesti.ID_OPORAVAK)
                .contentIntent).getSavedIntent().getAction());
        Obavijesti.ukloni(ctx, Obavijesti.ID_ELEMENT);
        // Removing one notification by id leaves the other shown.
        assertEquals(1, nm.getActiveNotifications().length);
        // dopuštenje za obavijesti daje si samo vlasnik
        Obavijesti.dopusti(ctx);
        // -1 is PERMISSION_DENIED and 0 below is PERMISSION_GRANTED.
        assertEquals(-1, ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS"));
        shadowOf(ctx.getSystemService(DevicePolicyManager.class)).setDeviceOwner(KioskPrimjena.admin(ctx));
        Obavijesti.dopusti(ctx);
        assertEquals(0, ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS"));
    }

    @Test
    public void pocetnaSeUFenecuOtvaraJednom() throws Exception {
        Okolina.pokreni();
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPin(ctx, "11110001"));
        assertTrue(PravilaKlijent.osvjezi(ctx));
        PackageInfo fennec = new PackageInfo();
        fennec.packageName = Pocetna.FENNEC;
        var pm = shadowOf(ctx.getPackageManager());
        // Installs a Fennec package with a launcher activity so the launcher shows its tile.
        pm.installPackage(fennec);
        ComponentName glavna = new ComponentName(Pocetna.FENNEC, "Fennec");
        pm.addActivityIfNotPresent(glavna);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(glavna, f);

        Activity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The label's parent view is the clickable tile.
        View plocica = (View) TelefonTest.nadji(a, "Fennec").getParent();
        assertTrue(plocica.performClick());
        Intent prva = shadowOf(a).getNextStartedActivity();
        // The first click opens the uprava page in Fennec through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " https://127.0.0.1:8443/uprava " + Pocetna.FENNEC,
                prva.getAction() + " " + prva.getData() + " " + prva.getPackage());
        // drugi put se otvara sam Fennec
        assertTrue(plocica.performClick());
        assertEquals(Intent.ACTION_MAIN, shadowOf(a).getNextStartedActivity().getAction());
        // Refused: plain http, a space, port 123456, a 501-character URL and an empty host.
        for (String ne : new String[]{"http://primjer.hr", "https://primjer.hr/a b", "https://primjer.hr:123456",
                "https://primjer.hr/" + "a".repeat(482), "https://"}) assertFalse(ne, Pocetna.ispravna(ne));
        // This URL is 500 characters long (23 plus 477) and is accepted, so 500 is allowed while
        // 501 above is not.
        assertTrue(Pocetna.ispravna("https://primjer.hr:631/" + "a".repeat(477)));
    }

    private String oAplikaciji() {
        Activity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(TelefonTest.nadji(a, Tekstovi.t("o_aplikaciji")).performClick());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        TextView t = (TextView) shadowOf(d).getView();
        StringBuilder s = new StringBuilder(t.getText());
        // Appends each link span in brackets, so the assertion also checks which parts became
        // links.
        for (var u : t.getUrls()) s.append(" [").append(u.getURL()).append(']');
        return s.toString();
    }

    private String licenca() throws Exception {
        // The licence text is formatted with the app's versionName, then the Apache link follows.
        return String.format(Tekstovi.t("licenca"), ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0)
                .versionName) + "\n\nhttps://www.apache.org/licenses/LICENSE-2.0";
    }

    @Test
    public void oAplikacijiSLicencomISbomomIzUpisa() throws Exception {
        String apache = " [https://www.apache.org/licenses/LICENSE-2.0]", bez = oAplikaciji();
        // Before enrolment the About text has no SBOM entry.
        assertEquals(licenca() + apache, bez);
        Okolina.pokreni();
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPin(ctx, "11110001"));
        String sa = oAplikaciji();
        // After enrolment an SBOM link is added before the Apache link, and both become link
        // spans.
        assertEquals(licenca() + "\n\nSBOM\nhttps://127.0.0.1:8443/sbom.json" + apache + " [https://127.0.0.1:8443/sbom.json]", sa);
        // A plain http SBOM address gives an empty string.
        assertEquals("", LauncherActivity.sbomUrl(new org.json.JSONObject().put("sbom", "http://127.0.0.1/sbom.json")));
    }
}
