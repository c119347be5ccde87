/*
 * Tests the ntfy push client and the UnifiedPush distributor. The first test exercises the pure
 * helpers directly: access parsing, stream URLs and single stream lines. The second test enrols a
 * device, starts TossVpnService so its push listener runs, then drives UpReceiver with register,
 * publish and unregister intents, checking what it broadcasts. Broadcasts are read back from
 * Robolectric's record, newest first, and background progress is awaited by polling.
 */
package eu.vellerix.dpc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * ntfy push and the UnifiedPush distributor against the ntfy and vault stand-ins; the
 * running TossVpnService listens (a "pravila" message waking a refresh is in TossVpnServiceTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TossVpnServiceTest.Tun.class, TossVpnServiceTest.Zastita.class})
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Publishes to an ntfy URL, with the token when one is given; returns the message id. */
    static String objavi(String url, String token, byte[] tijelo) throws Exception {
        // The cast means only https URLs work here.
        HttpsURLConnection v = (HttpsURLConnection) new URL(url).openConnection();
        v.setRequestMethod("POST");
        v.setDoOutput(true);
        if (token != null) v.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream o = v.getOutputStream()) {
            o.write(tijelo);
        }
        try (InputStream in = v.getInputStream()) {
            // The id from the JSON reply lets a caller tell when the listener has seen this exact
            // message.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("id");
        }
    }

    private static void cekaj(BooleanSupplier uvjet) throws InterruptedException {
        // Each round advances the main looper 500 ms of fake time and sleeps 50 ms of real time,
        // so the wait gives up after about 10 real seconds.
        for (int i = 0; i < 200 && !uvjet.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertTrue(uvjet.getAsBoolean());
    }

    private Intent zadnji(String akcija) {
        List<Intent> sve = shadowOf(app).getBroadcastIntents();
        // Scans backwards so the newest broadcast with that action wins; returns null if there is
        // none.
        for (int i = sve.size() - 1; i >= 0; i--) {
            if (akcija.equals(sve.get(i).getAction())) return sve.get(i);
        }
        return null;
    }

    @Test
    public void pristupAdresaIRetciToka() throws Exception {
        JSONObject o = new JSONObject();
        assertNull(Push.pristup(o));
        // Each row differs from the accepted access in one field: plain http, token "a" instead of
        // "tk_a", a topic without the tossos- prefix, or an uppercase topic.
        String[][] krivi = {{"http://n", "tk_a", "tossos-a"}, {"https://n", "a", "tossos-a"},
                {"https://n", "tk_a", "drugo-a"}, {"https://n", "tk_a", "tossos-A"}};
        for (String[] k : krivi) {
            o.put("ntfy", new JSONObject().put("url", k[0]).put("token", k[1]).put("tema", k[2]));
            assertNull(k[0] + k[1] + k[2], Push.pristup(o));
        }
        // Trailing slashes on the URL are dropped in the addresses below.
        o.put("ntfy", new JSONObject().put("url", "https://n//").put("token", "tk_a").put("tema", "tossos-a"));
        Push.Pristup p = Push.pristup(o);
        // Only the well-formed UnifiedPush topic joins the device topic, and the marker "a&b" is
        // not used, so since falls back to 10m.
        assertEquals("https://n/tossos-a,up0123456789ab/json?since=10m",
                Push.adresa(p, List.of("up0123456789ab", "upkratko", "x/y"), "a&b"));
        assertEquals("https://n/tossos-a/json?since=Ab12", Push.adresa(p, "Ab12"));

        assertNull(Push.redak("nije json"));
        Push.Redak r = Push.redak("{\"event\":\"keepalive\",\"id\":\"k1\"}");
        // Keepalive lines carry no id.
        assertNull(r.id);
        assertFalse(Push.redak("{\"event\":\"message\",\"id\":\"m1\",\"topic\":\"tossos-a\","
                + "\"message\":\"{\\\"vrsta\\\":\\\"ostalo\\\"}\"}").budi);
        r = Push.redak("{\"event\":\"message\",\"id\":\"m2\",\"topic\":\"up0123456789ab\","
                + "\"message\":\"AP8C\",\"encoding\":\"base64\"}");
        assertEquals("up0123456789ab", r.upTema);
        // A base64 body on an app topic is decoded to raw bytes for delivery.
        assertArrayEquals(new byte[]{0, (byte) 0xff, 2}, r.upTijelo);
        r = Push.redak("{\"event\":\"message\",\"id\":\"m3\",\"topic\":\"up0123456789ab\","
                + "\"message\":\"*\",\"encoding\":\"base64\"}");
        assertEquals("m3", r.id);
        // A bad base64 body keeps the message id but gives no app topic, so nothing is delivered.
        assertNull(r.upTema);
    }

    @Test
    public void unifiedPushRegistracijaDostavaIOdjava() throws Exception {
        Okolina.pokreni();
        Activity link = Robolectric.buildActivity(UpLinkActivity.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
        // The link activity hands back a PendingIntent aimed at UpReceiver.
        PendingIntent pi = shadowOf(link).getResultIntent().getParcelableExtra("pi", PendingIntent.class);
        assertEquals(UpReceiver.class.getName(),
                shadowOf(pi).getSavedIntent().getComponent().getClassName());

        UpReceiver primatelj = new UpReceiver();
        Intent register = new Intent(Up.REGISTER).putExtra("token", "tok-1")
                .putExtra("application", "org.primjer.chat");
        // without ntfy access (not enrolled) registration fails
        primatelj.onReceive(app, register);
        Intent neuspjeh = zadnji(Up.REGISTRATION_FAILED);
        assertEquals("org.primjer.chat", neuspjeh.getPackage());
        assertEquals("tok-1", neuspjeh.getStringExtra("token"));
        // A failed registration stores no topic.
        assertTrue(Up.teme(app).isEmpty());

        assertEquals(Upis.Ishod.OK, Upis.izvrsiPoveznicu(app, Okolina.VAULT, "22220001"));
        ServiceController<TossVpnService> servis = TossVpnServiceTest.pokreni(app);
        try {
            // once the service's listener has read a line, its stream is open
            Push.Pristup k = Push.pristup(Upis.odgovor(app));
            String id = objavi(k.url + "/" + k.tema, k.token, "{}".getBytes());
            // Waits until the listener records this id as the last message seen, proving its
            // stream is open.
            cekaj(() -> id.equals(app.getSharedPreferences("push", 0).getString("zadnji", "")));
            primatelj.onReceive(app, register);
            String endpoint = zadnji(Up.NEW_ENDPOINT).getStringExtra("endpoint");
            assertTrue(endpoint, endpoint.matches("https://127\\.0\\.0\\.1:8444/up[A-Za-z0-9]{20}\\?up=1"));
            primatelj.onReceive(app, register);
            // Registering the same token again returns the same endpoint, not a new topic.
            assertEquals(endpoint, zadnji(Up.NEW_ENDPOINT).getStringExtra("endpoint"));

            // On the JVM, cutting an HTTPS stream waits for its next line: one on the device's own
            // topic lets the listener reconnect with the app's topic now.
            objavi(k.url + "/" + k.tema, k.token, "{}".getBytes());
            // an application server publishes to the endpoint without a token; the app has no
            // raise service, and the failed bind is released
            shadowOf(app).declareActionUnbindable(Up.RAISE);
            // Includes a zero and a 0xff byte to show the body arrives as raw binary.
            byte[] poruka = {0, (byte) 0xff, 'h', 'i'};
            objavi(endpoint, null, poruka);
            cekaj(() -> zadnji(Up.MESSAGE) != null);
            assertEquals(List.of(), shadowOf(app).getBoundServiceConnections());
            Intent dostava = zadnji(Up.MESSAGE);
            assertEquals("org.primjer.chat", dostava.getPackage());
            assertEquals("tok-1", dostava.getStringExtra("token"));
            assertArrayEquals(poruka, dostava.getByteArrayExtra("bytesMessage"));

            // only the registering app can unregister its token
            primatelj.onReceive(app, new Intent(Up.UNREGISTER).putExtra("token", "tok-1")
                    .putExtra("application", "org.drugi"));
            assertNull(zadnji(Up.UNREGISTERED));
            primatelj.onReceive(app, new Intent(Up.UNREGISTER).putExtra("token", "tok-1")
                    .putExtra("application", "org.primjer.chat"));
            assertEquals("org.primjer.chat", zadnji(Up.UNREGISTERED).getPackage());
            // Unregistering removes the app's topic.
            assertTrue(Up.teme(app).isEmpty());
        } finally {
            // Stops the service even on failure, so its listener does not carry into other tests.
            TossVpnServiceTest.zaustavi(servis);
        }
    }
}
