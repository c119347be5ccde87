package eu.vellerix.dpc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Predaje korisnikov VelleRix racun Nextcloudu. */
final class Nextcloud {

    /**
     * Used both to read the client's install time and to restrict the login intent to that
     * package.
     */
    static final String PAKET = "com.nextcloud.client";
    private static final String PREF = "nextcloud";
    private static final String TAG = "VelleRixNextcloud";

    /** vrijeme zadnjeg upita; najvise jedan upit u minuti */
    private static volatile long zadnjiUpit;
    /**
     * True while a fetch thread runs; compareAndSet in ponudi keeps a second thread from starting
     * until the finally block resets it.
     */
    private static final AtomicBoolean TECE =
            new AtomicBoolean();

    private Nextcloud() {
    }

    /**
     * Returns the client's firstInstallTime, or 0 when it is not installed, which treba reads as
     * "not installed".
     */
    private static long instaliranOd(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(PAKET, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Returns true the first time, because "predano_za" defaults to 0 and never equals a positive
     * install time. A reinstall of the client gives a new firstInstallTime, so the account is
     * handed over again.
     */
    static boolean treba(Context context) {
        long instaliranOd = instaliranOd(context);
        return instaliranOd > 0
                && Profil.uProfilu(context) && Upis.upisan(context) && Mesh.gore()
                && context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getLong("predano_za", 0) != instaliranOd;
    }

    static String poveznica(String server, String korisnik, String lozinka) {
        return "nc://login/server:" + kod(server) + "&user:" + kod(korisnik)
                + "&password:" + kod(lozinka);
    }

    private static String kod(String vrijednost) {
        try {
            return URLEncoder.encode(vrijednost, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available, so this path is not expected; it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** Dohvaca lozinku Nextclouda i predaje racun aplikaciji, najvise jednom po instalaciji. */
    static void ponudi(Activity activity) {
        long sada = System.currentTimeMillis();
        // zadnjiUpit starts at 0, so the first call passes the 60-second throttle. The time is
        // checked before the compareAndSet, so a call within the minute never claims TECE.
        if (!treba(activity) || (sada - zadnjiUpit) < 60_000 || !TECE.compareAndSet(false, true)) {
            return;
        }
        zadnjiUpit = sada;
        // Read here, before the thread starts, so the value stored later matches the install that
        // treba just checked.
        long instaliranOd = instaliranOd(activity);
        new Thread(() -> {
            try {
                JSONObject zahtjev = new JSONObject();
                Posta.uUpis(activity, zahtjev);
                JSONObject odgovor = ElementPrijava.posalji(
                        activity, "/vault/api/datoteke/lozinka", zahtjev);
                String sifrirano = odgovor.optString("sifrirano", "");
                String server = odgovor.optString("url", "");
                String korisnik = odgovor.optString("korisnik", "");
                if (sifrirano.isEmpty() || !server.startsWith("https://") || korisnik.isEmpty()) {
                    Log.i(TAG, "lozinka Nextclouda jos nije izdana, ceka "
                            + odgovor.optBoolean("ceka"));
                    return;
                }
                Uri prijava = Uri.parse(
                        poveznica(server, korisnik, Posta.desifriraj(sifrirano)));
                // startActivity and the Toast must run on the UI thread.
                activity.runOnUiThread(() -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, prijava)
                                .setPackage(PAKET)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        // Written only after startActivity returns without throwing, so a failed
                        // handover is retried later.
                        activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                                .putLong("predano_za", instaliranOd).apply();
                        Toast.makeText(activity, Tekstovi.t("nextcloud_prijava"),
                                Toast.LENGTH_LONG).show();
                        Log.i(TAG, "racun predan Nextcloudu kao " + korisnik);
                    } catch (RuntimeException e) {
                        Log.w(TAG, "Nextcloud nije primio racun", e);
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "lozinka Nextclouda nije dohvacena", e);
            } finally {
                // Runs on every path, including the early return above, so TECE is always
                // released.
                TECE.set(false);
            }
        }, "toss-nextcloud").start();
    }
}
