package eu.vellerix.dpc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the stand-ins on loopback, started once per JVM, and the vault's admin paths. */
final class Okolina {

    static final String VAULT = "https://127.0.0.1:8443";

    private Okolina() {}

    /** Starts the vault, ntfy and DeChaos stand-ins (if not running) and resets the vault to its settings. */
    static void pokreni() {
        dovrsiPozadinske();
        vault.Vault.pokreni();
        ntfy.Ntfy.pokreni();
        dechaos.DeChaosApi.pokreni();
        stub("POST", "/stub/ponovo", "{}");
    }

    /**
     * Lets the background threads that the app's activities started end, then runs what they
     * posted. Tests that show an activity call it when they end, so that nothing is left for the
     * next test's start; pokreni calls it for what is left over anyway.
     */
    static void dovrsiPozadinske() {
        long kraj = System.currentTimeMillis() + 20_000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!t.getName().startsWith("Thread-") || t == Thread.currentThread()) continue;
            try {
                t.join(Math.max(1, kraj - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        for (int i = 0; i < 10; i++) {
            try {
                ShadowLooper.idleMainLooper();
                return;
            } catch (RuntimeException staro) {
                // a view of an earlier test's activity, whose receivers Robolectric has reset
            }
        }
    }

    /** Gives paket a launcher activity paket.Glavna, as an installed app has, and returns it. */
    static ComponentName pokretljiva(Context c, String paket) {
        ComponentName glavna = new ComponentName(paket, paket + ".Glavna");
        var pm = Shadows.shadowOf(c.getPackageManager());
        pm.addActivityIfNotPresent(glavna);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(glavna, f);
        return glavna;
    }

    /** Calls a vault admin path (/stub/...) and returns its JSON reply. */
    static JSONObject stub(String metoda, String put, String tijelo) {
        try {
            HttpsURLConnection v = (HttpsURLConnection) new URL(VAULT + put).openConnection();
            v.setRequestMethod(metoda);
            v.setConnectTimeout(10_000);
            v.setReadTimeout(20_000);
            if (!"GET".equals(metoda)) {
                v.setDoOutput(true);
                v.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = v.getOutputStream()) {
                    o.write(tijelo.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = v.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new AssertionError(put, e);
        }
    }
}
