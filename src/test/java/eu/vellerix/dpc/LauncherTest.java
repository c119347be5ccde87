/*
 * Checks the home screen LauncherActivity builds under Robolectric for three management states:
 * unmanaged, device owner and profile owner, set through the shadow DevicePolicyManager. Each test
 * builds the screen through zaslon(), which also asserts the three texts every state must show,
 * and then looks for tiles, the PIN entry, the phone tile and the page dots in the window's view
 * tree.
 */
package eu.vellerix.dpc;

import static eu.vellerix.dpc.KioskTest.nadji;
import static eu.vellerix.dpc.UpisTest.tekst;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Home screen: tiles, phone tile, two pages with dots, actions and footer, by management. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "hr", shadows = UpisTest.Dpm.class)
public class LauncherTest {

    /**
     * Package made launchable in priprema; its tile must appear only on the unmanaged screen.
     */
    private static final String APLIKACIJA = "org.primjer.biljeznica";
    private Application ctx;

    @Before
    public void priprema() {
        Okolina.pokreni();
        ctx = RuntimeEnvironment.getApplication();
        Okolina.pokretljiva(ctx, APLIKACIJA);
    }

    @After
    public void kraj() {
        Okolina.dovrsiPozadinske();
    }

    private View zaslon() {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Runs work posted to the main looper, so the tiles exist before the tree is searched.
        ShadowLooper.idleMainLooper();
        View v = a.getWindow().getDecorView();
        // Passing the text as the message makes a failure name the text that is missing.
        for (String t : new String[] {"Što organizacija vidi", "O aplikaciji", "VelleRix"}) assertNotNull(t, tekst(v, t));
        return v;
    }

    @Test
    public void neupravljanPokazujeSveAplikacijeIUpisPina() {
        View v = zaslon();
        assertNull(tekst(v, "Telefon"));
        assertNotNull(tekst(v, "Upiši PIN"));
        // Any TextView containing "biljeznica", the last part of APLIKACIJA, counts as that app's
        // tile.
        assertNotNull(nadji(v, p -> p instanceof TextView t && t.getText().toString().contains("biljeznica")));
        Stranice s = (Stranice) nadji(v, p -> p instanceof Stranice);
        // The dot row is found by shape: a LinearLayout with exactly two children whose second is
        // a TextView showing the dot, one dot per page.
        View tocke = nadji(v, p -> p instanceof android.widget.LinearLayout l && l.getChildCount() == 2
                && l.getChildAt(1) instanceof TextView t && "\u25cf".contentEquals(t.getText()));
        assertEquals(0, s.trenutna());
        ((android.view.ViewGroup) tocke).getChildAt(1).performClick();
        assertEquals(1, s.trenutna());
    }

    @Test
    public void vlasnikImaTelefonBezNepopisanihAplikacija() {
        shadowOf(ctx.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(ctx, AdminReceiver.class));
        View v = zaslon();
        assertNull(nadji(v, p -> p instanceof TextView t && t.getText().toString().contains("biljeznica")));
        // the next tick finds the same tiles, phone included, and does not build the screen again
        View sadrzaj = ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0);
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        // assertSame compares object identity, so a rebuilt but identical screen would still fail
        // here.
        assertSame(sadrzaj, ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0));
        ((View) tekst(v, "Telefon").getParent()).performClick();
        assertEquals(TelefonActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profilImaTelefonIUpisPina() {
        shadowOf(ctx.getSystemService(DevicePolicyManager.class))
                .setProfileOwner(new ComponentName(ctx, AdminReceiver.class));
        View v = zaslon();
        assertNotNull(tekst(v, "Telefon"));
        assertNotNull(tekst(v, "Upiši PIN"));
    }
}
