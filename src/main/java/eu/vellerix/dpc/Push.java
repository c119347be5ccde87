package eu.vellerix.dpc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

/**
   Slušanje ntfy toka obavijesti. Poruke vrste "pravila" bude
   osvježavanje pravila, a poruke na UnifiedPush temama idu u Up.
 */
final class Push {

    private Push() {
    }

    private static final String TAG = "VelleRixPush";
    private static final String PREF = "push";

    /** Adresa, token i tema ntfy poslužitelja iz odgovora upisa. */
    static final class Pristup {

        final String url;
        final String token;
        final String tema;

        Pristup(String url, String token, String tema) {
            this.url = url;
            this.token = token;
            this.tema = tema;
        }
    }

    /** Pristup iz odgovora upisa, ili null ako podaci nisu ispravni. */
    static Pristup pristup(JSONObject odgovor) {
        // Accepts only an https URL, a token starting with tk_, and a topic of vellerix- followed by
        // 1 to 60 of a-z, 0-9, _ or -. Anything else gives null.
        var n = odgovor == null
                ? null
                : odgovor.optJSONObject("ntfy");
        if (n == null) return null;
        var url = n.optString("url", "").replaceAll("/+$", "");
        var token = n.optString("token", "");
        var tema = n.optString("tema", "");
        if (!url.startsWith("https://")
                || !token.startsWith("tk_")
                || !tema.matches("^tossos-[a-z0-9_-]{1,60}$")) {
            return null;
        }
        return new Pristup(url, token, tema);
    }

    /** Adresa toka obavijesti samo za vlastitu temu. */
    static String adresa(Pristup p, String since) {
        return adresa(p, java.util.Collections.emptyList(), since);
    }

    /** Adresa toka za vlastitu temu i ispravne dodatne teme. */
    static String adresa(Pristup p, List<String> teme, String since) {
        // neispravan "since" zamjenjuje se s deset minuta unatrag
        var kad = (since != null && since.matches("^[A-Za-z0-9]{1,32}$"))
                ? since : "10m";
        // Own topic always comes first, and extra topics failing Up.ispravnaTema are dropped. For
        // example, own topic vellerix-a, one valid extra x and no valid since give
        // /vellerix-a,x/json?since=10m.
        var popisTema = new StringBuilder(p.tema);
        for (var tema : teme) {
            if (Up.ispravnaTema(tema)) popisTema.append(',').append(tema);
        }
        return p.url + "/" + popisTema + "/json?since=" + kad;
    }

    private static volatile HttpURLConnection veza;
    private static volatile boolean preslozi;

    /** Prekida trenutni tok da se ponovno spoji, npr. s novim temama. */
    static void preslozi() {
        // The flag is set before disconnecting, so the listener sees it when its read fails and
        // reconnects without backoff. Disconnect runs on its own thread so the caller does not
        // wait on the socket.
        preslozi = true;
        var v = veza;
        if (v != null) new Thread(v::disconnect, "toss-push-prekid").start();
    }

    /** Jedan pročitani redak toka. */
    static final class Redak {

        final String id;
        final boolean budi;
        final String upTema;
        final byte[] upTijelo;

        Redak(String id, boolean budi) {
            this(id, budi, null, null);
        }

        Redak(String id, boolean budi, String upTema, byte[] upTijelo) {
            this.id = id;
            this.budi = budi;
            this.upTema = upTema;
            this.upTijelo = upTijelo;
        }
    }

    /** Tumači redak toka; null ako redak nije JSON. */
    static Redak redak(String linija) {
        try {
            var o = new JSONObject(linija);
            // Events other than message give a Redak with no id, so the resume point does not
            // move.
            if (!"message".equals(o.optString("event", ""))) return new Redak(null, false);
            var tema = o.optString("topic", "");
            // UnifiedPush messages pass on as bytes: Base64-decoded when encoding is base64,
            // otherwise UTF-8 text.
            if (Up.ispravnaTema(tema)) {
                var tijelo = o.optString("message", "");
                byte[] sadrzaj;
                // An undecodable message keeps its id, so it is marked as read and not fetched
                // again.
                try {
                    sadrzaj = "base64".equals(o.optString("encoding", ""))
                            ? java.util.Base64.getDecoder().decode(tijelo)
                            : tijelo.getBytes(StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    // neispravan Base64: poruka se preskače
                    return new Redak(o.optString("id", null), false);
                }
                return new Redak(
                        o.optString("id", null), false, tema, sadrzaj);
            }
            var budi = false;
            try {
                // Other topics wake the rules refresh only when the message is JSON with vrsta
                // "pravila".
                budi = "pravila".equals(
                        new JSONObject(o.optString("message", "{}")).optString("vrsta", ""));
            } catch (org.json.JSONException nijeJson) {
                // poruka nije JSON, ne budi
            }
            return new Redak(o.optString("id", null), budi);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    interface Budilica {

        void probudi();
    }

    /**
       Sluša tok dok aktivno vraća true. Nakon prekida čeka, s udvostručavanjem
       do pet minuta; preslaganje spaja odmah.
     */
    static void slusaj(Context c, java.util.function.BooleanSupplier aktivno, Budilica budilica) {
        var p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Backoff starts at 30 s and doubles per round up to 300 s: 30, 60, 120, 240, 300.
        var cekanjeMs = 30_000L;
        while (aktivno.getAsBoolean()) {
            // Without valid ntfy access the loop only waits and retries.
            var ntfy = pristup(Upis.odgovor(c));
            if (ntfy != null) {
                try {
                    // Cleared before connecting, so a request made during this connection still
                    // forces a reconnect.
                    preslozi = false;
                    var conn = (HttpURLConnection)
                            new URL(adresa(ntfy, Up.teme(c), p.getString("zadnji", null)))
                                    .openConnection();
                    veza = conn;
                    conn.setConnectTimeout(10_000);
                    // A stream silent for 120 s times out and is reopened.
                    conn.setReadTimeout(120_000);
                    conn.setRequestProperty("Authorization", "Bearer " + ntfy.token);
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // A 200 response resets the backoff.
                        cekanjeMs = 30_000L;
                        try (var r = new BufferedReader(new InputStreamReader(
                                conn.getInputStream(), StandardCharsets.UTF_8))) {
                            String linija;
                            while (aktivno.getAsBoolean()
                                    && (linija = r.readLine()) != null) {
                                var red = redak(linija);
                                if (red == null) continue;
                                if (red.id != null) {
                                    // Each id is stored as the next since, so a reconnect resumes
                                    // after the last line seen.
                                    p.edit().putString("zadnji", red.id).apply();
                                }
                                if (red.budi) budilica.probudi();
                                if (red.upTema != null) {
                                    Up.dostavi(c, red.upTema, red.id, red.upTijelo);
                                }
                            }
                        }
                    } else {
                        Log.w(TAG, "ntfy status " + conn.getResponseCode());
                        conn.disconnect();
                    }
                } catch (IOException e) {
                    Log.d(TAG, "ntfy stream prekinut", e);
                    var v = veza;
                    if (v != null) v.disconnect();
                } finally {
                    veza = null;
                }
                if (preslozi) {
                    // ponovno spajanje odmah, s početnim čekanjem
                    cekanjeMs = 30_000L;
                    continue;
                }
            }
            // Sleeps in 1 s steps so preslozi ends the wait within a second. An interrupt ends
            // listening.
            for (long odmor = 0; odmor < cekanjeMs && !preslozi; odmor += 1000) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException prekinut) {
                    return;
                }
            }
            cekanjeMs = Math.min(cekanjeMs * 2, 300_000L);
        }
    }
}
