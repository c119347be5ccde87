package eu.vellerix.dpc;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** App request from the home screen's "Zatraži" action. */
@RunWith(RobolectricTestRunner.class)
public class ZahtjevTest {
    Application ctx;
    HttpsServer posluzitelj;
    final List<String> primljeno = new CopyOnWriteArrayList<>();
    volatile int status = 200;

    @Before
    public void priprema() throws Exception {
        Okolina.pokreni();
        ctx = RuntimeEnvironment.getApplication();
        // the organisation's request address from the layout
        posluzitelj = vault.Loopback.posluzitelj(0);
        posluzitelj.createContext("/zahtjev", x -> {
            primljeno.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            x.sendResponseHeaders(status, -1);
            x.close();
        });
        posluzitelj.start();
        assertTrue(IzgledIzvor.spremi(ctx, "{\"zahtjev\":{\"url\":\"https://127.0.0.1:"
                + posluzitelj.getAddress().getPort() + "/zahtjev\"}}"));
    }

    @After
    public void kraj() {
        Okolina.dovrsiPozadinske();
        posluzitelj.stop(0);
    }

    /** Opens "Zatraži" on the home screen, sends the app with a reason and returns the toast shown. */
    static String zatrazi(LauncherActivity a, String aplikacija) throws InterruptedException {
        for (TextView t : InstalatorTest.pogledi(a.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (Tekstovi.t("zatrazi").contentEquals(t.getText())) t.performClick();
        }
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        List<EditText> polja = InstalatorTest.pogledi(d.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        polja.get(0).setText(aplikacija);
        polja.get(1).setText("za posao");
        int n = ShadowToast.shownToastCount();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UpisTest.cekaj(() -> ShadowToast.shownToastCount() > n);
        return ShadowToast.getTextOfLatestToast();
    }

    static List<String> vaultu() {
        return UpisTest.zapisi("/vault/api/uredjaj/zahtjev").stream().map(JSONObject::toString).toList();
    }

    @Test
    public void upisanSaljeVaultu() throws Exception {
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPin(ctx, "22220001"));
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(Tekstovi.t("zahtjev_poslan"), zatrazi(a, "org.primjer.karte"));
        // enrolled, a plain app name is enough
        assertEquals(Tekstovi.t("zahtjev_poslan"), zatrazi(a, "Karte za vlak"));
        String oznaka = Oznaka.dohvati(ctx);
        assertEquals(List.of(
                new JSONObject().put("paket", "org.primjer.karte").put("razlog", "za posao").put("oznaka", oznaka).toString(),
                new JSONObject().put("naziv", "Karte za vlak").put("razlog", "za posao").put("oznaka", oznaka).toString()),
                vaultu());
        assertTrue(primljeno.isEmpty());
    }

    @Test
    public void neupisanSaljeNaAdresuIzgleda() throws Exception {
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertEquals(Tekstovi.t("neispravan_paket"), zatrazi(a, "Karte za vlak"));
        assertEquals(Tekstovi.t("neispravan_paket"), zatrazi(a, " "));
        assertTrue(primljeno.isEmpty());
        assertEquals(Tekstovi.t("zahtjev_poslan"), zatrazi(a, " org.primjer.karte "));
        assertEquals(List.of("{\"paket\":\"org.primjer.karte\",\"razlog\":\"za posao\"}"), primljeno);
        status = 403;
        assertEquals(Tekstovi.t("zahtjev_odbijen", 403), zatrazi(a, "org.primjer.karte"));
        assertTrue(vaultu().isEmpty());
    }
}
