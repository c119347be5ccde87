package eu.vellerix.dpc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/** Otvara Nextcloud Biljeske kad je racun vec predan Nextcloudu. */
final class Biljeske {

    static final String PAKET = "it.niedermann.owncloud.notes";
    private static final String PREF = "biljeske";

    private Biljeske() {
    }

    /**
     * True when Notes is installed, the current Nextcloud install already got the account
     * (Nextcloud's "predano_za"), and this Notes install has not been opened yet.
     */
    static boolean treba(Context context) {
        long instaliranOd = Davx5.instaliranOd(context, PAKET);
        long nextcloud = Davx5.instaliranOd(context, Nextcloud.PAKET);
        return instaliranOd > 0 && nextcloud > 0
                && context.getSharedPreferences("nextcloud", Context.MODE_PRIVATE)
                .getLong("predano_za", 0) == nextcloud
                && context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getLong("otvoreno_za", 0) != instaliranOd;
    }

    /** Otvara Biljeske s uputom za odabir racuna, jednom po instalaciji. */
    static void ponudi(Activity activity) {
        Intent otvori = activity.getPackageManager().getLaunchIntentForPackage(PAKET);
        if (otvori == null) return;
        try {
            activity.startActivity(otvori.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            activity.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putLong("otvoreno_za", Davx5.instaliranOd(activity, PAKET)).apply();
            Toast.makeText(activity, Tekstovi.t("biljeske_prijava"), Toast.LENGTH_LONG).show();
        } catch (RuntimeException e) {
            Log.w("VelleRixBiljeske", "Biljeske nisu otvorene", e);
        }
    }
}
