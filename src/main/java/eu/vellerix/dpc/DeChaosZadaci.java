/*
 * Builds the home-screen block that shows DeChaos calendar slots and tasks, and keeps their last
 * server responses in a private SharedPreferences file. osvjezi fetches two JSON bodies through
 * dohvati using the token and base URL that token and url read from the stored Upis.odgovor
 * object, then saves them together with a timestamp and an error text. pogled never touches the
 * network: it only reads that cache, renders calendar cards first and then task cards, and through
 * a shared key set hides a task that already appears as a calendar slot. zastario tells callers
 * when the cache is older than five minutes.
 */
package eu.vellerix.dpc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// DeChaos zadaci i kalendar na pocetnom zaslonu; podaci se dohvacaju s
/// DeChaos API-ja bearer tokenom i cuvaju u SharedPreferences.
final class DeChaosZadaci {

    /**
     * SharedPreferences file shared by osvjezi and pogled; it holds the keys today, calendar,
     * vrijeme (time of the last attempt) and greska (last error text, empty after a success).
     */
    private static final String PREF = "dechaos";
    private static final String TAG = "VelleRixDeChaos";
    /**
     * Five minutes, 5 × 60000 = 300000 ms.
     */
    private static final long OSVJEZI_MS = 5 * 60_000;

    // Redoslijed kanti u prikazu zadataka.
    private static final String[] KANTE = {"overdue", "today", "tomorrow",
            "this_week", "later", "no_date", "waiting"};

    private DeChaosZadaci() {}

    /**
     * Returns an empty string when no token is stored, which povezan treats as not connected.
     */
    static String token(Context kontekst) {
        return Upis.odgovor(kontekst).optString("dechaos_token", "");
    }

    /**
     * Trailing slashes are stripped so that appending a path such as /api/v1/today gives a single
     * slash; a value ending in two slashes loses both.
     */
    static String url(Context kontekst) {
        return Upis.odgovor(kontekst).optString("dechaos_url", "")
                .replaceAll("/+$", "");
    }

    /**
     * Both conditions must hold; otherwise osvjezi returns false at once and pogled shows only the
     * not-connected message.
     */
    static boolean povezan(Context kontekst) {
        return !token(kontekst).isEmpty()
                && url(kontekst).startsWith("https://");
    }

    /**
     * A missing vrijeme defaults to 0, so a cache that was never fetched counts as stale. Failed
     * attempts also write vrijeme, so after an error this stays false for five minutes too.
     */
    static boolean zastario(Context kontekst) {
        return System.currentTimeMillis()
                - kontekst.getSharedPreferences(PREF, Context.MODE_PRIVATE).getLong("vrijeme", 0)
                > OSVJEZI_MS;
    }

    /// Blokirajuce; vraca je li se dohvaceni sadrzaj promijenio.
    static boolean osvjezi(Context kontekst) {
        if (!povezan(kontekst)) return false;
        SharedPreferences sp =
                kontekst.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        try {
            // Both requests finish before anything is written, so if either throws, the cached
            // today and calendar values keep their previous contents.
            var danas = dohvati(kontekst, "/api/v1/today");
            var format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            Calendar kal = Calendar.getInstance();
            var od = format.format(kal.getTime());
            // The range runs from today to today plus 6 days, which is seven calendar days
            // including both ends.
            kal.add(Calendar.DAY_OF_MONTH, 6);
            var kalendar = dohvati(kontekst, "/api/v1/calendar?from=" + od
                    + "&to=" + format.format(kal.getTime()));
            String staroDanas = sp.getString("today", "");
            String staroKalendar = sp.getString("calendar", "");
            // Change detection compares the raw response strings, so any textual difference counts
            // as a change, even one that does not alter the parsed data.
            boolean promjena = !danas.equals(staroDanas)
                    || !kalendar.equals(staroKalendar);
            // A success clears greska, which lets pogled show the loading text again instead of
            // the error text when the today cache is empty.
            sp.edit().putString("today", danas)
                    .putString("calendar", kalendar)
                    .putLong("vrijeme", System.currentTimeMillis())
                    .putString("greska", "")
                    .apply();
            Log.i(TAG, "dohvaceno, promjena " + promjena);
            return promjena;
        } catch (IOException | RuntimeException e) {
            // Posljednji uspjesni cache ostaje; pamti se samo greska.
            Log.w(TAG, "dohvat nije uspio", e);
            // Only the error text and the attempt time are stored; today and calendar are left as
            // they were.
            sp.edit().putString("greska", Mesh.trag(e))
                    .putLong("vrijeme", System.currentTimeMillis())
                    .apply();
            return false;
        }
    }

    private static String dohvati(Context kontekst, String put)
            throws IOException {
        var veza = (HttpURLConnection) new URL(url(kontekst) + put)
                .openConnection();
        veza.setConnectTimeout(10_000);
        veza.setReadTimeout(20_000);
        veza.setRequestProperty("Accept", "application/json");
        veza.setRequestProperty("Authorization",
                "Bearer " + token(kontekst));
        // getResponseCode sends the request; any code other than 200 becomes an IOException
        // carrying the path and the code, which osvjezi catches.
        int kod = veza.getResponseCode();
        if (kod != HttpURLConnection.HTTP_OK) {
            veza.disconnect();
            throw new IOException(put + " HTTP " + kod);
        }
        // The stream is closed by try-with-resources; its bytes, as returned by
        // PravilaKlijent.dohvatiSve, are decoded as UTF-8.
        try (var tok = veza.getInputStream()) {
            return new String(
                    PravilaKlijent.dohvatiSve(tok), StandardCharsets.UTF_8);
        }
    }

    static View pogled(Activity kontekst) {
        float gus = kontekst.getResources().getDisplayMetrics().density;
        var korijen = new LinearLayout(kontekst);
        korijen.setOrientation(LinearLayout.VERTICAL);
        korijen.setPadding(dp(gus, 8), 0, dp(gus, 8), dp(gus, 6));
        korijen.addView(SatMedia.pogled(kontekst));
        // A tap anywhere on the block opens DeChaosPrijava, in the connected and in the
        // not-connected state alike.
        korijen.setOnClickListener(pogled -> DeChaosPrijava.otvori(kontekst));

        if (!povezan(kontekst)) {
            korijen.addView(sivi(kontekst, gus,
                    Tekstovi.t("dechaos_nije_povezan")));
            return korijen;
        }
        var sp = kontekst.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String staroDanas = sp.getString("today", "");
        String staroKalendar = sp.getString("calendar", "");
        // With no today cache, the greska key decides the message: empty means still loading,
        // non-empty means the last fetch failed.
        if (staroDanas.isEmpty()) {
            korijen.addView(sivi(kontekst, gus,
                    sp.getString("greska", "").isEmpty()
                            ? Tekstovi.t("dechaos_ucitava")
                            : Tekstovi.t("dechaos_greska")));
            return korijen;
        }
        try {
            // Zadatak koji je vec u kalendaru ne prikazuje se u obje liste.
            Set<String> zauzeto = new HashSet<>();
            // The calendar is rendered first because it fills zauzeto, which zadaci then reads to
            // skip duplicates.
            kalendar(kontekst, gus, korijen, staroKalendar, zauzeto);
            zadaci(kontekst, gus, korijen, new JSONObject(staroDanas),
                    zauzeto);
        } catch (JSONException e) {
            // Neparsabilni cache: poruka o gresci.
            korijen.addView(sivi(kontekst, gus,
                    Tekstovi.t("dechaos_greska")));
        }
        return korijen;
    }

    /// Kljuc za usporedbu stavki: naslov malim slovima, dan i vrijeme (HH:mm).
    static String kljuc(String naslov, String dan, String vrijeme) {
        // Only the first five characters of the time are kept, so a slot start of "09:30:00" and a
        // due time of "09:30" give the same key; the title " Sastanak " becomes "sastanak", giving
        // "sastanak|<day> 09:30".
        String t = vrijeme == null ? "" : (vrijeme.length() >= 5
                ? vrijeme.substring(0, 5) : vrijeme);
        return naslov.trim().toLowerCase(Locale.ROOT) + "|" + dan + " " + t;
    }

    /// Isti kljuc iz roka zadatka u minutnoj preciznosti.
    static String kljucZadatka(String naslov, String rok) {
        // The due value must hold at least yyyy-MM-ddTHH:mm; the date is read from characters 0–9
        // and the time from 11–15. For a shorter value it returns null, and contains(null) on the
        // set stays false because kljuc never returns null.
        if (rok == null || rok.length() < 16 || "null".equals(rok)) {
            return null;
        }
        return kljuc(naslov, rok.substring(0, 10), rok.substring(11, 16));
    }

    // Do cetiri nadolazeca termina iz kalendara.
    private static void kalendar(Activity kontekst, float gus,
            LinearLayout korijen, String cache, Set<String> zauzeto)
            throws JSONException {
        // With an empty calendar cache not even the heading is added.
        if (cache.isEmpty()) return;
        JSONArray dani = new JSONObject(cache).optJSONArray("days");
        var redovi = new LinearLayout(kontekst);
        redovi.setOrientation(LinearLayout.VERTICAL);
        int n = 0;
        // n counts cards across all days, so at most four are shown in total, starting from the
        // first day in the array.
        for (int i = 0; dani != null && i < dani.length() && n < 4; i++) {
            JSONObject dan = dani.getJSONObject(i);
            JSONArray stavke = dan.optJSONArray("slots");
            for (int j = 0; stavke != null && j < stavke.length()
                    && n < 4; j++) {
                JSONObject s = stavke.getJSONObject(j);
                // Gotovi i prosli termini se preskacu.
                if (s.optBoolean("done") || s.optBoolean("is_past")) continue;
                redovi.addView(kartica(kontekst, gus,
                        boja(s.optString("color"), "#F97316"),
                        danKratko(dan.optString("date")),
                        s.optString("start", ""), s.optString("title"),
                        s.optString("calendar")));
                // Each shown slot is recorded under the same key format that kljucZadatka builds
                // for a task, so a task with the same title and minute is hidden from the task
                // list.
                zauzeto.add(kljuc(s.optString("title"),
                        dan.optString("date"), s.optString("start", "")));
                n++;
            }
        }
        korijen.addView(naslov(kontekst, gus,
                Tekstovi.t("dechaos_kalendar"), ""));
        // When no slot qualifies, the heading stays and a gray empty-calendar note replaces the
        // cards.
        if (n == 0) {
            korijen.addView(sivi(kontekst, gus,
                    Tekstovi.t("dechaos_kalendar_prazan")));
            return;
        }
        korijen.addView(redovi);
    }

    private static void zadaci(Activity kontekst, float gus,
            LinearLayout korijen, JSONObject kante, Set<String> zauzeto)
            throws JSONException {
        var redovi = new LinearLayout(kontekst);
        redovi.setOrientation(LinearLayout.VERTICAL);
        // ukupno counts every task in every bucket, including skipped ones and those past the cap,
        // and it is the number shown next to the heading; n counts only shown cards, capped at 6.
        int ukupno = 0, n = 0;
        for (String kanta : KANTE) {
            JSONArray stavke = kante.optJSONArray(kanta);
            if (stavke == null) continue;
            ukupno += stavke.length();
            for (int i = 0; i < stavke.length() && n < 6; i++) {
                JSONObject z = stavke.getJSONObject(i);
                if (zauzeto.contains(kljucZadatka(z.optString("title"),
                        z.optString("due_at", "")))) continue;
                // Tasks from the overdue bucket get a red column and a due text wrapped by the
                // dechaos_kasni string; all other buckets use blue.
                boolean kaska = "overdue".equals(kanta);
                String rok = rok(z.optString("due_at", ""), kaska);
                redovi.addView(kartica(kontekst, gus,
                        Color.parseColor(kaska ? "#DC2626" : "#2563EB"),
                        "P" + z.optInt("priority", 2), "", z.optString("title"),
                        rok));
                n++;
            }
        }
        korijen.addView(naslov(kontekst, gus,
                Tekstovi.t("dechaos_zadaci"), String.valueOf(ukupno)));
        // Nema zadataka ili su svi vec prikazani u kalendaru.
        if (ukupno == 0 || n == 0) {
            korijen.addView(sivi(kontekst, gus,
                    Tekstovi.t(ukupno == 0
                            ? "dechaos_zadaci_prazno"
                            : "dechaos_zadaci_u_kalendaru")));
            return;
        }
        korijen.addView(redovi);
    }

    private static String danKratko(String iso) {
        try {
            var format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            Date dan = format.parse(iso);
            if (dan != null) {
                String[] kratica = {"Ne", "Po", "Ut", "Sr", "\u010ce", "Pe", "Su"};
                var kal = Calendar.getInstance();
                kal.setTime(dan);
                // Calendar.DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes the array
                // starting with "Ne". The "d.M." pattern writes day 5 of month 3 as 5.3.
                return kratica[kal.get(Calendar.DAY_OF_WEEK) - 1] + " "
                        + new SimpleDateFormat("d.M.", Locale.ROOT).format(dan);
            }
        } catch (ParseException ignored) {}
        // An unparsable or null date is shown as the raw input string.
        return iso;
    }

    private static String rok(String raw, boolean kasni) {
        if (raw.isEmpty() || "null".equals(raw)) return "";
        // For at least 16 characters, characters 8–9 (day), 5–6 (month) and 11–15 (time) are
        // rearranged into "dd.MM. HH:mm"; shorter values are shown as they are, with T replaced by
        // a space.
        String s = raw.replace('T', ' ');
        if (s.length() >= 16) {
            s = s.substring(8, 10) + "." + s.substring(5, 7) + ". "
                    + s.substring(11, 16);
        }
        return kasni ? Tekstovi.t("dechaos_kasni", s) : s;
    }

    private static int boja(String hex, String inace) {
        // An empty or malformed color string falls back to the given default color.
        try { return Color.parseColor(hex); }
        catch (IllegalArgumentException | IndexOutOfBoundsException e) { return Color.parseColor(inace); }
    }

    private static int dp(float gus, int vrijednost) {
        return Math.round(vrijednost * gus);
    }

    private static void velicina(TextView polje, float sp) {
        // Sizes use DIP units, so the text does not follow the user's font-scale setting.
        polje.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
    }

    /**
     * Gray, centered, 12-unit text used for the empty, loading, error and not-connected notes.
     */
    private static TextView sivi(Activity kontekst, float gus, String tekst) {
        var polje = new TextView(kontekst);
        polje.setText(tekst);
        polje.setTextColor(Paleta.TEKST_SLABIJI);
        velicina(polje, 12);
        polje.setGravity(Gravity.CENTER);
        polje.setPadding(0, dp(gus, 6), 0, dp(gus, 6));
        return polje;
    }

    private static View naslov(Activity kontekst, float gus, String tekst,
            String desno) {
        var red = new LinearLayout(kontekst);
        red.setPadding(dp(gus, 2), dp(gus, 6), dp(gus, 2), dp(gus, 2));
        var polje = new TextView(kontekst);
        polje.setText(tekst);
        polje.setTextColor(Paleta.TEKST);
        polje.setTypeface(Typeface.DEFAULT_BOLD);
        velicina(polje, 12);
        // The title takes all remaining width with weight 1, which pushes the count text to the
        // right edge.
        red.addView(polje, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        var broj = new TextView(kontekst);
        broj.setText(desno);
        broj.setTextColor(Paleta.TEKST);
        velicina(broj, 12);
        red.addView(broj, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return red;
    }

    /// Bijela kartica: obojani stupac lijevo, naslov i detalj desno.
    private static View kartica(Activity kontekst, float gus, int boja,
            String kolona, String pod, String naslov, String detalj) {
        var kartica = new LinearLayout(kontekst);
        var pozadina = new GradientDrawable();
        pozadina.setColor(Color.WHITE);
        pozadina.setCornerRadius(dp(gus, 6));
        kartica.setBackground(pozadina);
        // Clipping to the rounded background keeps the colored column inside the card's corners.
        kartica.setClipToOutline(true);
        var rm = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rm.setMargins(0, dp(gus, 2), 0, dp(gus, 2));
        kartica.setLayoutParams(rm);

        var stupac = new LinearLayout(kontekst);
        stupac.setOrientation(LinearLayout.VERTICAL);
        stupac.setGravity(Gravity.CENTER);
        var podloga = new GradientDrawable();
        podloga.setColor(boja);
        float zaobljenje = dp(gus, 6);
        // The radii come in pairs for the top-left, top-right, bottom-right and bottom-left
        // corners, so only the left corners of the column are rounded to match the card.
        podloga.setCornerRadii(new float[] {
                zaobljenje, zaobljenje, 0, 0, 0, 0, zaobljenje, zaobljenje});
        stupac.setBackground(podloga);
        stupac.setPadding(dp(gus, 3), dp(gus, 3), dp(gus, 3), dp(gus, 3));
        var polje = new TextView(kontekst);
        polje.setText(kolona);
        polje.setTextColor(Color.WHITE);
        velicina(polje, 10);
        polje.setGravity(Gravity.CENTER);
        stupac.addView(polje);
        if (!pod.isEmpty()) {
            var vrijeme = new TextView(kontekst);
            vrijeme.setText(pod);
            vrijeme.setTextColor(Color.WHITE);
            velicina(vrijeme, 10);
            vrijeme.setGravity(Gravity.CENTER);
            stupac.addView(vrijeme);
        }
        // The column has a fixed width of 52 dp and matches the card height, so columns line up
        // across cards.
        kartica.addView(stupac, new LinearLayout.LayoutParams(
                dp(gus, 52), ViewGroup.LayoutParams.MATCH_PARENT));

        var tijelo = new LinearLayout(kontekst);
        tijelo.setOrientation(LinearLayout.VERTICAL);
        tijelo.setPadding(dp(gus, 8), dp(gus, 3), dp(gus, 8), dp(gus, 3));
        var naslovno = new TextView(kontekst);
        naslovno.setText(naslov);
        naslovno.setTextColor(Color.parseColor("#111111"));
        naslovno.setTypeface(Typeface.DEFAULT_BOLD);
        velicina(naslovno, 13);
        // Long titles stop at two lines and end in an ellipsis.
        naslovno.setMaxLines(2);
        naslovno.setEllipsize(TextUtils.TruncateAt.END);
        tijelo.addView(naslovno);
        if (!detalj.isEmpty()) {
            var dno = new TextView(kontekst);
            dno.setText(detalj);
            dno.setTextColor(Color.parseColor("#6B7280"));
            velicina(dno, 11);
            tijelo.addView(dno);
        }
        kartica.addView(tijelo, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return kartica;
    }
}
