/*
 * Builds the compliance report body for a device and posts it to a server: json() produces the
 * text, and posalji() sends that text unchanged. Greska carries one package and error pair for
 * each failed installation.
 */
package eu.vellerix.dpc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sastavljanje i slanje izvještaja o usklađenosti aplikacija na uredjaju.
 */
public final class Izvjestaj {

    private Izvjestaj() {
    }

    /** Jedna zabilježena greška instalacije. */
    public static final class Greska {
        public final String paket;
        public final String greska;

        public Greska(String paket, String greska) {
            this.paket = paket;
            this.greska = greska;
        }
    }

    /** Sastavlja JSON tijela na /vault/api/uredjaj/stanje. */
    public static String json(String oznaka, int uskladjeno, List<Greska> greske) {
        try {
            JSONArray g = new JSONArray();
            for (Greska k : greske) {
                g.put(new JSONObject()
                        .put("paket", k.paket)
                        .put("greska", k.greska.length() > 300 ? k.greska.substring(0, 300) : k.greska));
            }
            JSONObject apl = new JSONObject().put("uskladjeno", uskladjeno).put("greske", g);
            // Produces {"oznaka":…, "izvjestaj":{"aplikacije":{"uskladjeno":n, "greske":[…]}}}.
            return new JSONObject()
                    .put("oznaka", oznaka)
                    .put("izvjestaj", new JSONObject().put("aplikacije", apl))
                    .toString();
        } catch (JSONException e) {
            // Rethrown as an unchecked exception so that callers need no catch clause.
            throw new IllegalStateException(e);
        }
    }

    /** Šalje izvještaj poslužitelju. Vraća HTTP status. */
    public static int posalji(String baza, String tijelo) throws IOException {
        URL url = new URL(baza.replaceAll("/+$", "") + "/vault/api/uredjaj/stanje");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        con.setConnectTimeout(8_000);
        con.setReadTimeout(15_000);
        con.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = con.getOutputStream()) {
            out.write(tijelo.getBytes(StandardCharsets.UTF_8));
        }
        // Error statuses are returned rather than thrown, and the response body is never read, so
        // the caller decides what counts as success.
        return con.getResponseCode();
    }
}
