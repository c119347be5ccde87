/*
 * Asks a server whether this device has been reported lost, and wipes it if so. pitaj posts the
 * device id and, at most once per IZVJESTAJ_SEKUNDE, a system report built by izvjestajSustava.
 * The time of the last report is kept under "izvjestaj" in the "stanje" preferences, and
 * izvijestiOdmah resets it to force a report. The reply is checked by Stanje.provjeri against the
 * key from Upis and then stored. A lost device goes to izbrisi; any other device goes on to
 * Attestacija.mozdaPosalji. The network call is synchronous, so callers must run pitaj off the
 * main thread.
 */
package eu.vellerix.dpc;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zaštita od gubitka: pita poslužitelj za stanje uređaja (uz izvještaj sustava najviše jednom u
 * IZVJESTAJ_SEKUNDE) i briše uređaj koji je prijavljen kao izgubljen.
 */
public final class Gubitak {

    private static final String TAG = "VelleRixGubitak";
    private static final String PREF = "stanje";
    /**
     * Compared against epoch seconds: with the last report at 1000, a call at 4599 gives 3599 and
     * sends none, while a call at 4600 sends one.
     */
    private static final long IZVJESTAJ_SEKUNDE = 3600;

    private Gubitak() {}

    /** Izvještaj o sustavu uređaja: zakrpa, verzije, model, dijagnoza i serijski broj ako je dostupan. */
    public static JSONObject izvjestajSustava(Context context) {
        try {
            // The "grapheneos" field holds the incremental build only when the fingerprint or
            // display contains "grapheneos" in any case, and is empty otherwise. pravila_verzija
            // is 0 when never stored.
            JSONObject o = new JSONObject()
                    .put("sigurnosna_zakrpa", String.valueOf(Build.VERSION.SECURITY_PATCH))
                    .put("android", Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")")
                    .put("grapheneos", Build.FINGERPRINT.toLowerCase(Locale.ROOT).contains("grapheneos")
                            || Build.DISPLAY.toLowerCase(Locale.ROOT).contains("grapheneos")
                            ? Build.VERSION.INCREMENTAL : "")
                    .put("model", Build.MODEL)
                    .put("vellerix_dpc", verzija(context))
                    .put("pravila_verzija", context.getSharedPreferences("pravila", Context.MODE_PRIVATE)
                            .getLong("verzija", 0));
            Mesh.dijagnoza(context, o);
            String sn = serijski();
            // The key is left out entirely rather than sent blank when no serial is available.
            if (!sn.isEmpty()) o.put("serijski", sn);
            return o;
        } catch (JSONException e) {
            // Rethrown unchecked, so it is not caught by pitaj's catch clause.
            throw new IllegalStateException(e);
        }
    }

    private static String verzija(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Serijski broj ako je dostupan, prazno inače. */
    private static String serijski() {
        try {
            String s = Build.getSerial();
            // Both a missing permission (SecurityException) and the UNKNOWN placeholder end in the
            // empty string.
            if (s != null && !Build.UNKNOWN.equalsIgnoreCase(s)) return s;
        } catch (SecurityException ignored) {
        }
        return "";
    }

    /** Poništi rok izvještaja pa odmah pitaj poslužitelj, tako da se pošalje i puni izvještaj. */
    public static void izvijestiOdmah(Context context) {
        // With 0 stored, sada minus 0 is at least 3600 for any real clock, so the following pitaj
        // includes the report unless the profile is replaced. apply updates the in-memory value at
        // once, so pitaj already reads the 0.
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putLong("izvjestaj", 0).apply();
        pitaj(context);
    }

    /** Sinkrono pita poslužitelj za stanje uređaja; izgubljeni uređaj se briše. */
    public static void pitaj(Context context) {
        JSONObject odgovor = Upis.odgovor(context);
        String vaultUrl = Upis.vaultUrl(context);
        String kljuc = odgovor.optString("kljuc", "");
        // Without enrolment, a vault URL or a key to verify the reply, no request is made.
        if (!Upis.upisan(context) || vaultUrl.isEmpty() || kljuc.isEmpty()) return;

        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Seconds, the same unit as the stored "izvjestaj" value and the time passed to provjeri.
        long sada = System.currentTimeMillis() / 1000;
        // Izvještaj se ne šalje dok je profil zamijenjen.
        boolean saljiIzvjestaj = sada - prefs.getLong("izvjestaj", 0) >= IZVJESTAJ_SEKUNDE
                && !Profil.zamijenjen(context);
        String uid = Oznaka.dohvati(context);
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(vaultUrl + "/vault/api/uredjaj/stanje").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                // When no report is due, null goes to Stanje.zahtjev in its place.
                os.write(Stanje.zahtjev(uid, saljiIzvjestaj ? izvjestajSustava(context) : null)
                        .getBytes(StandardCharsets.UTF_8));
            }
            // A non-200 reply changes no state, so a due report is sent again on the next call.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                return;
            }
            String tijelo;
            try (InputStream is = conn.getInputStream()) {
                tijelo = new String(PravilaKlijent.dohvatiSve(is), StandardCharsets.UTF_8);
            }
            // If the body fails verification, PaketPravila.Greska skips every write below.
            Stanje.Odgovor s = Stanje.provjeri(tijelo, kljuc, uid, sada);
            // The report time moves forward only after a verified reply, so a failed round resends
            // the report.
            if (saljiIzvjestaj) prefs.edit().putLong("izvjestaj", sada).apply();
            // The raw body is parsed again to keep only its inner "tijelo" field, with "{}" when
            // it is absent.
            prefs.edit().putBoolean("maloljetan", s.maloljetan)
                    .putString("tijelo", new JSONObject(tijelo).optString("tijelo", "{}"))
                    .apply();
            // A lost device is wiped and attestation is skipped.
            if (s.izgubljen) {
                izbrisi(context);
                return;
            }
            Attestacija.mozdaPosalji(context);
        } catch (IOException | PaketPravila.Greska | JSONException e) {
            // Failures are only logged, and the caller gets no signal.
            Log.w(TAG, "stanje nije provjereno", e);
        }
    }

    /**
     * Briše izgubljeni uređaj: vlasnik uređaja ga zaključa, ukloni zabranu tvorničkog resetiranja i
     * briše i vanjsku pohranu; aktivni admin samo briše podatke.
     */
    static void izbrisi(Context context) {
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        if (dpm == null) return;
        try {
            // As device owner, the device is locked first, then the factory-reset restriction is
            // cleared before the wipe.
            if (KioskPrimjena.jeVlasnik(context)) {
                dpm.lockNow();
                dpm.clearUserRestriction(KioskPrimjena.admin(context), UserManager.DISALLOW_FACTORY_RESET);
                // External storage is wiped too, as the class comment says.
                dpm.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
            } else if (dpm.isAdminActive(KioskPrimjena.admin(context))) {
                dpm.wipeData(0);
            }
        } catch (SecurityException e) {
            // On SecurityException the device stays unwiped.
            Log.e(TAG, "brisanje izgubljenog uredjaja nije uspjelo", e);
        }
    }

}
