/*
 * Opens the Uprava address from the stored enrolment response in an app that accepts a browsable
 * view, shows a toast when no app can be started, and finishes within onCreate.
 */
package eu.vellerix.dpc;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/** Otvara Upravu (web sučelje organizacije) u pregledniku i odmah se zatvara. */
public class UpravaActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tekstovi.postaviZa(this);
        // Upis.uprava passes only https addresses and otherwise gives an empty string.
        String url = Upis.uprava(Upis.odgovor(this));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException e) {
            // No installed app accepts a browsable view of this address.
            Toast.makeText(this, Tekstovi.t("uprava_nema"), Toast.LENGTH_LONG).show();
        } catch (RuntimeException e) {
            Log.w("VelleRix", "Uprava nije otvorena", e);
            Toast.makeText(this, Tekstovi.t("uprava_greska", e.getClass().getSimpleName()),
                    Toast.LENGTH_LONG).show();
        }
        // Reached on success and after both failures, so the activity never stays open.
        finish();
    }
}
