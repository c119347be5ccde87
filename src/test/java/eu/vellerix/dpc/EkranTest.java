/*
 * Drives LauncherActivity and its helpers under Robolectric against the locally started
 * environment. It covers the Uprava tile and UpravaActivity with and without a browser, the queue
 * of package-install confirmations handled by InstalacijaReceiver and Potvrde, the DeChaos task
 * page, and the DeChaos widget bind flow. Started activities are read through sljedeca, which
 * idles the main looper first so posted work has run. ocisti drains what the launcher starts on
 * creation, so the later checks see only the result of a click.
 */
package eu.vellerix.dpc;

import static eu.vellerix.dpc.KioskTest.nadji;
import static eu.vellerix.dpc.KioskTest.tekst;
import static eu.vellerix.dpc.KioskTest.upisi;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** Home-screen pieces: install confirmations, DeChaos page, Uprava, link tiles. */
@RunWith(RobolectricTestRunner.class)
public class EkranTest {

    /**
     * The Uprava address carried by the environment's enrolment response, as the assertions below
     * expect.
     */
    private static final String UPRAVA = "https://127.0.0.1:8443/uprava";
    Application ctx;

    @Before
    public void priprema() {
        // The environment is started before every test, and its background work is finished after
        // it.
        Okolina.pokreni();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void kraj() {
        Okolina.dovrsiPozadinske();
    }

    private void vlasnik() {
        // Makes this app's AdminReceiver the device owner; only the Fennec test calls it.
        shadowOf(ctx.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(ctx, AdminReceiver.class));
    }

    private static Intent sljedeca() {
        // Posted work runs first, then the next queued started activity is taken, or null when
        // none is queued.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void ocisti() {
        // The loop body is empty: each call removes one started activity until the queue is empty.
        while (sljedeca() != null) { }
    }

    private static void klik(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void instaliraj(String paket, IntentFilter filtar) {
        ComponentName c = new ComponentName(paket, paket + ".Glavna");
        // Registers an activity named paket.Glavna with the given filter in the shadow package
        // manager, so intent resolution finds a handler in that package.
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(c, filtar);
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(paket).firstInstallTime = 1;
    }

    @Test
    public void poveznicaIzPravilaOtvaraSeUFennecu() throws Exception {
        vlasnik();
        upisi(ctx, "11110001");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        instaliraj(Pocetna.FENNEC, f);
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ocisti();
        // The Uprava tile is found as a LinearLayout whose content description is "Uprava".
        klik(nadji(a.getWindow().getDecorView(),
                v -> v instanceof android.widget.LinearLayout && "Uprava".contentEquals(
                        String.valueOf(v.getContentDescription()))));
        Intent i = sljedeca();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // With Fennec installed and the app as device owner, the tile's VIEW intent goes straight
        // to Fennec's package.
        assertEquals(Pocetna.FENNEC, i.getPackage());
        assertEquals(UPRAVA, i.getDataString());
    }

    @Test
    public void upravaSeOtvaraUPregledniku() {
        upisi(ctx, "11110001");
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ocisti();
        // Without Fennec or device owner, the tile starts UpravaActivity rather than a browser.
        klik(tekst(a, Tekstovi.t("uprava")));
        Intent u = sljedeca();
        assertEquals(UpravaActivity.class.getName(), u.getComponent().getClassName());
        // no browser on the device
        shadowOf(ctx).checkActivities(true);
        // With activity checks on, an intent nothing resolves throws ActivityNotFoundException;
        // UpravaActivity shows the uprava_nema toast and still finishes in onCreate.
        assertTrue(Robolectric.buildActivity(UpravaActivity.class, u).create().get().isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Tekstovi.t("uprava_nema"), ShadowToast.getTextOfLatestToast());
        assertNull(sljedeca());
        ResolveInfo preglednik = new ResolveInfo();
        preglednik.activityInfo = new ActivityInfo();
        preglednik.activityInfo.packageName = "org.example.preglednik";
        preglednik.activityInfo.name = "org.example.preglednik.Glavna";
        // Once a browser resolves exactly VIEW plus BROWSABLE for the Uprava address, the second
        // create starts the view intent.
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(UPRAVA)).addCategory(Intent.CATEGORY_BROWSABLE), preglednik);
        Robolectric.buildActivity(UpravaActivity.class, u).create();
        Intent v = sljedeca();
        assertEquals(Intent.ACTION_VIEW, v.getAction());
        assertEquals(UPRAVA, v.getDataString());
    }

    private Intent potvrda(int sesija, int status) {
        // Mirrors the PackageInstaller status broadcast: session id and status, plus the
        // confirmation intent under EXTRA_INTENT when the status is STATUS_PENDING_USER_ACTION.
        Intent i = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sesija);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            i.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, sesija));
        }
        // The receiver is called directly, and the return value is whatever activity that started,
        // or null.
        new InstalacijaReceiver().onReceive(ctx, i);
        return sljedeca();
    }

    @Test
    public void potvrdaInstalacijeSprijedaIliObavijest() {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        ActivityController<LauncherActivity> pokretac = Robolectric.buildActivity(LauncherActivity.class).setup();
        ocisti();
        Intent prva = potvrda(7, PackageInstaller.STATUS_PENDING_USER_ACTION);
        assertEquals(7, prva.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, 0));
        // The confirmation is started from a receiver context, so it carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((prva.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // One confirmation is open and the launcher is in front, so no notification is posted.
        assertTrue(Potvrde.zauzeto());
        assertNull(shadowOf(nm).getNotification(Obavijesti.ID_POTVRDA));
        // launcher in the background: the second one waits behind a notification
        pokretac.pause();
        assertNull(potvrda(8, PackageInstaller.STATUS_PENDING_USER_ACTION));
        Notification n = shadowOf(nm).getNotification(Obavijesti.ID_POTVRDA);
        assertEquals(Tekstovi.t("potvrda_ceka"), n.extras.getString(Notification.EXTRA_TITLE));
        // back in front, the open one is still pending; its outcome brings up the next
        pokretac.resume();
        // Resuming alone starts nothing, because session 7's confirmation is still open.
        assertNull(sljedeca());
        // Session 7's success starts session 8's waiting confirmation and removes the
        // notification, and Potvrde.zauzeto() reports false afterwards.
        Intent druga = potvrda(7, PackageInstaller.STATUS_SUCCESS);
        assertEquals(8, druga.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, 0));
        assertFalse(Potvrde.zauzeto());
        assertNull(shadowOf(nm).getNotification(Obavijesti.ID_POTVRDA));
    }

    @Test
    public void dechaosZadaciNaDrugojStraniciIOtvaranje() throws Exception {
        upisi(ctx, "11110001");
        // DeChaos tasks and calendar entries are refreshed from the environment before the
        // launcher builds its pages.
        assertTrue(DeChaosZadaci.osvjezi(ctx));
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ocisti();
        // a calendar entry without a colour shows in the fallback one
        var kartica = (android.view.ViewGroup) tekst(a, "Posjet klijentu").getParent().getParent();
        // Two parents up from the title text is the card; the background colour of its first child
        // is checked.
        assertEquals(android.graphics.Color.parseColor("#F97316"), ((android.graphics.drawable.GradientDrawable)
                kartica.getChildAt(0).getBackground()).getColor().getDefaultColor());
        View zadatak = tekst(a, "Naručiti toner");
        assertNotNull(zadatak);
        while (!zadatak.hasOnClickListeners()) zadatak = (View) zadatak.getParent();
        // The click listener sits on an ancestor of the text, found by walking up the parents.
        klik(zadatak);
        // Without the DeChaos app, the click only shows the dechaos_nema toast.
        assertEquals(Tekstovi.t("dechaos_nema"), ShadowToast.getTextOfLatestToast());
        assertNull(sljedeca());
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        // After the DeChaos package is installed with a launcher entry, the same click starts it.
        instaliraj(DeChaosPrijava.PAKET, f);
        klik(zadatak);
        Intent d = sljedeca();
        assertEquals(DeChaosPrijava.PAKET, d.getComponent().getPackageName());
        // The launch passes the DeChaos address and the dechaos_token from the stored enrolment
        // response as extras.
        assertEquals("https://127.0.0.1:8445", d.getStringExtra("dechaos_url"));
        assertEquals(Upis.odgovor(ctx).getString("dechaos_token"), d.getStringExtra("dechaos_token"));
    }

    @Test
    public void widgetiDeChaosaNakonDopustenja() {
        ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(ctx));
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(DeChaosPrijava.PAKET, DeChaosPrijava.PAKET + ".Widget");
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = DeChaosPrijava.PAKET;
        info.providerInfo.name = info.provider.getClassName();
        info.providerInfo.applicationInfo = new ApplicationInfo();
        awm.addInstalledProvider(info);
        // Binding is not allowed in advance, so the launcher has to ask.
        awm.setAllowedToBindAppWidgets(false);
        ActivityController<LauncherActivity> c = Robolectric.buildActivity(LauncherActivity.class).setup();
        Activity a = c.get();
        // The first activity started on creation is the bind request for the DeChaos provider.
        Intent pitanje = sljedeca();
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, pitanje.getAction());
        assertEquals(info.provider, pitanje.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, ComponentName.class));
        // a result for the launcher's own request (profile, 4713) binds nothing
        shadowOf(a).callOnActivityResult(4713, Activity.RESULT_OK, null);
        // Request code 4713 belongs to another request, so its OK result binds no widget.
        assertNull(nadji(a.getWindow().getDecorView(), v -> v instanceof AppWidgetHostView));
        // Answering the bind request itself with RESULT_OK adds an AppWidgetHostView.
        shadowOf(a).receiveResult(pitanje, Activity.RESULT_OK, null);
        assertNotNull(nadji(a.getWindow().getDecorView(), v -> v instanceof AppWidgetHostView));
        // remembered: a new launcher shows it without asking
        c.pause().stop().destroy();
        // The first launcher is destroyed; the new one shows the widget and starts no bind
        // request.
        a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertNotNull(nadji(a.getWindow().getDecorView(), v -> v instanceof AppWidgetHostView));
        assertNull(sljedeca());
    }
}
