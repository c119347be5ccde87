package eu.vellerix.dpc;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * Otvara DeChaos kroz njegovu prijavu: uz početnu namjeru idu adresa i
 * token DeChaos API-ja iz upisa ("dechaos_url", "dechaos_token"), samo
 * kad je adresa https.
 */
final class DeChaosPrijava {

    static final String PAKET = "com.dechaos.app";

    private DeChaosPrijava() {}

    /** Otvara DeChaos; nije instaliran: poruka. Nikad ne baca. */
    static void otvori(Activity a) {
        try {
            Intent uvod = a.getPackageManager().getLaunchIntentForPackage(PAKET);
            if (uvod == null) {
                Toast.makeText(a, Tekstovi.t("dechaos_nema"), Toast.LENGTH_LONG).show();
                return;
            }
            if (DeChaosZadaci.povezan(a)) {
                uvod.putExtra("dechaos_url", DeChaosZadaci.url(a))
                        .putExtra("dechaos_token", DeChaosZadaci.token(a));
            }
            a.startActivity(uvod);
        } catch (RuntimeException e) {
            Log.w("VelleRixDeChaos", "DeChaos nije otvoren", e);
        }
    }
}
