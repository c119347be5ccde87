package eu.vellerix.dpc;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Test helper: the stand-ins on loopback, started once per JVM, and the vault's admin paths. */
final class Okolina {

    static final String VAULT = "https://127.0.0.1:8443";

    private Okolina() {}

    /** Starts the vault, ntfy and DeChaos stand-ins (if not running) and resets the vault to its settings. */
    static void pokreni() {
        vault.Vault.pokreni();
        ntfy.Ntfy.pokreni();
        dechaos.DeChaosApi.pokreni();
        stub("POST", "/stub/ponovo", "{}");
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
