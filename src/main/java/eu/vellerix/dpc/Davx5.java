package eu.vellerix.dpc;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Predaje clanov racun za kalendar i zadatke DAVx5-u. */
final class Davx5 {

    static final String PAKET = "at.bitfire.davdroid";
    private static final String PREF = "davx5";
    private static final String TAG = "VelleRixDavx5";

    /** vrijeme zadnjeg upita; najvise jedan upit u minuti */
    private static volatile long zadnjiUpit;
    private static final AtomicBoolean TECE = new AtomicBoolean();

    private Davx5() {
    }

    /** Vrijeme prve instalacije paketa, ili 0 kad nije instaliran. */
    static long instaliranOd(Context context, String paket) {
        try {
            return context.getPackageManager().getPackageInfo(paket, 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** True while this DAVx5 install has not yet received the account ("predano_za"). */
    static boolean treba(Context context) {
        long instaliranOd = instaliranOd(context, PAKET);
        return instaliranOd > 0
                && context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getLong("predano_za", 0) != instaliranOd
                && Profil.uProfilu(context) && Upis.upisan(context) && Mesh.gore();
    }

    /**
     * Fetches the calendar account and opens DAVx5's login screen with url, username and
     * password filled in, at most once per install. Throttled and off the UI thread like
     * Nextcloud.ponudi.
     */
    static void ponudi(Activity activity) {
        long sada = System.currentTimeMillis();
        if (!treba(activity) || (sada - zadnjiUpit) < 60_000 || !TECE.compareAndSet(false, true)) {
            return;
        }
        zadnjiUpit = sada;
        long instaliranOd = instaliranOd(activity, PAKET);
        new Thread(() -> {
            try {
                JSONObject zahtjev = new JSONObject();
                Posta.uUpis(activity, zahtjev);
                JSONObject odgovor = ElementPrijava.posalji(
                        activity, "/vault/api/kalendar/racun", zahtjev);
                String sifrirano = odgovor.optString("sifrirano", "");
                String url = odgovor.optString("url", "");
                String korisnik = odgovor.optString("korisnik", "");
                if (sifrirano.isEmpty() || !url.startsWith("https://") || korisnik.isEmpty()) {
                    Log.i(TAG, "racun kalendara jos nije izdan, ceka " + odgovor.optBoolean("ceka"));
                    return;
                }
                Intent prijava = new Intent()
                        .setClassName(PAKET, PAKET + ".ui.setup.LoginActivity")
                        .putExtra("url", url)
                        .putExtra("username", korisnik)
                        .putExtra("password", Posta.desifriraj(sifrirano))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.runOnUiThread(() -> {
                    try {
                        activity.startActivity(prijava);
                        activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                                .putLong("predano_za", instaliranOd).apply();
                        Toast.makeText(activity, Tekstovi.t("davx5_prijava"),
                                Toast.LENGTH_LONG).show();
                        Log.i(TAG, "racun predan DAVx5 kao " + korisnik);
                    } catch (RuntimeException e) {
                        Log.w(TAG, "DAVx5 nije primio racun", e);
                    }
                });
            } catch (Exception e) {
                Log.w(TAG, "racun kalendara nije dohvacen", e);
            } finally {
                TECE.set(false);
            }
        }, "toss-davx5").start();
    }

    /**
     * As profile or device owner, grants DAVx5 the calendar and tasks permissions it asks for and
     * does not hold yet. One package lookup when all are granted.
     */
    static void dozvole(Activity activity) {
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        String ja = activity.getPackageName();
        if (dpm == null || !(dpm.isProfileOwnerApp(ja) || dpm.isDeviceOwnerApp(ja))) return;
        PackageInfo info;
        try {
            info = activity.getPackageManager().getPackageInfo(PAKET, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (info.requestedPermissions == null) return;
        for (int i = 0; i < info.requestedPermissions.length; i++) {
            String dozvola = info.requestedPermissions[i];
            // READ/WRITE_CALENDAR, OpenTasks and tasks.org (..._TASKS), jtx Board.
            boolean kalendarIliZadaci = dozvola.endsWith("_CALENDAR") || dozvola.endsWith("_TASKS")
                    || dozvola.startsWith("at.techbee.jtx.permission.");
            boolean dana = info.requestedPermissionsFlags != null
                    && (info.requestedPermissionsFlags[i]
                    & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
            if (!kalendarIliZadaci || dana) continue;
            try {
                dpm.setPermissionGrantState(KioskPrimjena.admin(activity), PAKET, dozvola,
                        DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            } catch (RuntimeException e) {
                Log.w(TAG, dozvola + " nije dodijeljena DAVx5", e);
            }
        }
    }
}
