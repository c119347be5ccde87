// Plain stand-in for the DeChaos API (tasks and calendar), not the product. It serves
// GET /api/v1/today and GET /api/v1/calendar?from=&to= on https://127.0.0.1:8445 with a Bearer
// token, computed on each request from its data file <stubs.dir>/dechaos/dechaos.json:
// "token", "zadaci" [{title, priority, datum (yyyy-MM-dd) or za_dana (days from today), u (HH:mm),
// ceka, gotovo}] and "termini" [{title, datum or za_dana, start, end, calendar, color, done}].
package dechaos;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

public final class DeChaosApi {

    public static final int PORT = 8445;
    private static final String[] KANTE = {"overdue", "today", "tomorrow", "this_week", "later",
            "no_date", "waiting"};
    private static HttpsServer posluzitelj;

    private DeChaosApi() {}

    /** Starts the stand-in once per JVM; a bound port means it is already running. */
    public static synchronized void pokreni() {
        if (posluzitelj != null) return;
        try {
            HttpsServer s = vault.Loopback.posluzitelj(PORT);
            s.createContext("/api/v1/", DeChaosApi::obradi);
            s.start();
            posluzitelj = s;
        } catch (BindException vecRadi) {
            // another class loader or process already serves the port
        } catch (Exception e) {
            throw new IllegalStateException("DeChaos stand-in did not start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        pokreni();
        System.out.println("DeChaos API stand-in on https://127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    private static void obradi(HttpExchange x) throws IOException {
        try {
            JSONObject d = new JSONObject(Files.readString(
                    Path.of(System.getProperty("stubs.dir", "stubs"), "dechaos", "dechaos.json")));
            if (!("Bearer " + d.getString("token")).equals(
                    x.getRequestHeaders().getFirst("Authorization"))) {
                odgovori(x, 401, new JSONObject().put("error", "unauthorized"));
            } else if (!"GET".equals(x.getRequestMethod())) {
                odgovori(x, 405, new JSONObject().put("error", "method not allowed"));
            } else if ("/api/v1/today".equals(x.getRequestURI().getPath())) {
                odgovori(x, 200, danas(d, LocalDateTime.now()));
            } else if ("/api/v1/calendar".equals(x.getRequestURI().getPath())) {
                Map<String, String> q = upit(x.getRequestURI().getRawQuery());
                odgovori(x, 200, kalendar(d, LocalDate.parse(q.get("from")),
                        LocalDate.parse(q.get("to")), LocalDateTime.now()));
            } else {
                odgovori(x, 404, new JSONObject().put("error", "not found"));
            }
        } catch (JSONException | RuntimeException e) {
            odgovori(x, 400, JSONObject.quote(String.valueOf(e)));
        }
    }

    /** Open tasks sorted into the buckets, relative to now. */
    static JSONObject danas(JSONObject d, LocalDateTime sada) throws JSONException {
        LocalDate dan = sada.toLocalDate();
        JSONObject out = new JSONObject();
        for (String k : KANTE) out.put(k, new JSONArray());
        JSONArray zadaci = d.optJSONArray("zadaci");
        for (int i = 0; zadaci != null && i < zadaci.length(); i++) {
            JSONObject z = zadaci.getJSONObject(i);
            if (z.optBoolean("gotovo")) continue;
            LocalDateTime rok = z.has("datum") || z.has("za_dana")
                    ? LocalDateTime.of(datum(z, dan), LocalTime.parse(z.optString("u", "00:00"))) : null;
            String kanta = z.optBoolean("ceka") ? "waiting"
                    : rok == null ? "no_date"
                    : rok.isBefore(sada) ? "overdue"
                    : rok.toLocalDate().equals(dan) ? "today"
                    : rok.toLocalDate().equals(dan.plusDays(1)) ? "tomorrow"
                    : rok.toLocalDate().isBefore(dan.with(TemporalAdjusters.next(DayOfWeek.MONDAY)))
                    ? "this_week" : "later";
            out.getJSONArray(kanta).put(new JSONObject()
                    .put("id", i + 1)
                    .put("title", z.getString("title"))
                    .put("priority", z.optInt("priority", 2))
                    .put("due_at", rok == null ? JSONObject.NULL : rok.toString()));
        }
        return out;
    }

    /** Every day from od to doKraja (inclusive) with its slots in start order. */
    static JSONObject kalendar(JSONObject d, LocalDate od, LocalDate doKraja, LocalDateTime sada)
            throws JSONException {
        JSONArray termini = d.optJSONArray("termini");
        List<JSONObject> svi = new ArrayList<>();
        for (int i = 0; termini != null && i < termini.length(); i++) svi.add(termini.getJSONObject(i));
        svi.sort(Comparator.comparing(t -> t.optString("start", "")));
        JSONArray dani = new JSONArray();
        for (LocalDate dan = od; !dan.isAfter(doKraja); dan = dan.plusDays(1)) {
            JSONArray slots = new JSONArray();
            for (JSONObject t : svi) {
                if (!datum(t, sada.toLocalDate()).equals(dan)) continue;
                String kraj = t.optString("end", t.optString("start", "00:00"));
                slots.put(new JSONObject()
                        .put("title", t.getString("title"))
                        .put("start", t.optString("start", ""))
                        .put("end", kraj)
                        .put("calendar", t.optString("calendar", ""))
                        .put("color", t.optString("color", ""))
                        .put("done", t.optBoolean("done"))
                        .put("is_past", LocalDateTime.of(dan, LocalTime.parse(kraj)).isBefore(sada)));
            }
            dani.put(new JSONObject().put("date", dan.toString()).put("slots", slots));
        }
        return new JSONObject().put("from", od.toString()).put("to", doKraja.toString()).put("days", dani);
    }

    private static LocalDate datum(JSONObject o, LocalDate danas) throws JSONException {
        return o.has("datum") ? LocalDate.parse(o.getString("datum")) : danas.plusDays(o.optInt("za_dana"));
    }

    private static Map<String, String> upit(String q) {
        Map<String, String> m = new HashMap<>();
        for (String par : q == null ? new String[0] : q.split("&")) {
            int j = par.indexOf('=');
            if (j > 0) m.put(URLDecoder.decode(par.substring(0, j), StandardCharsets.UTF_8),
                    URLDecoder.decode(par.substring(j + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void odgovori(HttpExchange x, int kod, Object tijelo) throws IOException {
        byte[] b = tijelo.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(kod, b.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(b);
        }
    }
}
