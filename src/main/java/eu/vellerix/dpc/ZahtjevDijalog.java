/*
 * Shows a dialog with two text fields, one for a package or app name and one for an optional
 * reason, and on confirm checks the first field with ZahtjevAplikacije.ispravanUnos. A valid
 * request is sent by ZahtjevAplikacije.posalji on a new background thread, the HTTP code becomes a
 * message, and that message is shown as a long toast back on the UI thread.
 */
package eu.vellerix.dpc;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;

/** Zahtjev za novom aplikacijom: paket + opcionalan razlog, posao van glavne niti. */
final class ZahtjevDijalog {

    private ZahtjevDijalog() {
    }

    static void prikazi(Activity kontekst, Izgled izgled) {
        LinearLayout sadrzaj = new LinearLayout(kontekst);
        sadrzaj.setOrientation(LinearLayout.VERTICAL);
        EditText paket = new EditText(kontekst);
        paket.setHint(Tekstovi.t("hint_paket"));
        // CAP_WORDS suits typing an app name; ispravanUnos accepts a name only when Upis.upisan
        // holds and a vault URL is set, otherwise only a valid package.
        paket.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText razlog = new EditText(kontekst);
        razlog.setHint(Tekstovi.t("hint_razlog"));
        sadrzaj.addView(paket);
        sadrzaj.addView(razlog);
        new AlertDialog.Builder(kontekst)
                .setTitle(Tekstovi.t("zahtjev_adminu"))
                .setView(sadrzaj)
                .setPositiveButton(Tekstovi.t("posalji"), (a, b) -> {
                    String p = paket.getText().toString();
                    String r = razlog.getText().toString();
                    if (!ZahtjevAplikacije.ispravanUnos(kontekst, izgled, p)) {
                        Toast.makeText(kontekst, Tekstovi.t("neispravan_paket"),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The field values were read into p and r on the UI thread; only the network
                    // call runs here.
                    new Thread(() -> {
                        String poruka;
                        try {
                            int kod = ZahtjevAplikacije.posalji(kontekst, izgled, p, r);
                            // Any 2xx counts as sent, e.g. 201 gives zahtjev_poslan, while 403
                            // gives zahtjev_odbijen with 403 filled in.
                            poruka = (kod >= 200 && kod < 300)
                                    ? Tekstovi.t("zahtjev_poslan")
                                    : Tekstovi.t("zahtjev_odbijen", kod);
                        } catch (IOException | RuntimeException e) {
                            // RuntimeException is caught as well, since building the body throws
                            // IllegalArgumentException for input it rejects, so that case also
                            // reports a message.
                            poruka = Tekstovi.t("zahtjev_nije_poslan");
                        }
                        // The lambda below needs an effectively final copy, and poruka is assigned
                        // in two branches.
                        String konacna = poruka;
                        kontekst.runOnUiThread(() ->
                                Toast.makeText(kontekst, konacna, Toast.LENGTH_LONG).show());
                    }).start();
                })
                .setNegativeButton(Tekstovi.t("odustani"), null)
                .show();
    }
}
