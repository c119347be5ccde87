package eu.vellerix.dpc;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): the stand-ins on loopback, then LauncherActivity as the device
 * owner's home screen in Robolectric, enrolled with a PIN from the vault's settings (system
 * property "pin", default a kiosk PIN). Saves target/pokretanje.png and prints the screen's texts.
 * Not a test: surefire runs it only when named (-Dtest=Pokreni).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Pokreni {

    @Test
    public void pokreni() throws Exception {
        Okolina.pokreni();
        Context c = RuntimeEnvironment.getApplication();
        shadowOf(c.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(c, AdminReceiver.class));
        System.out.println("upis: " + Upis.izvrsiPin(c, System.getProperty("pin", "11110003")));
        PravilaKlijent.osvjezi(c);
        KioskPrimjena.primijeni(c);
        var activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View korijen = activity.getWindow().getDecorView();
        Bitmap slika = Bitmap.createBitmap(korijen.getWidth(), korijen.getHeight(), Bitmap.Config.ARGB_8888);
        korijen.draw(new Canvas(slika));
        File png = new File("target/pokretanje.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            slika.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("zaslon: " + png.getAbsolutePath());
        ispisi(korijen);
    }

    private static void ispisi(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView t && t.getText().length() > 0) System.out.println("| " + t.getText());
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) ispisi(g.getChildAt(i));
        }
    }
}
