/*
 * Handles PackageInstaller status broadcasts. A status that needs user action is queued as a
 * confirmation through Potvrde and recorded as waiting under "instalacija" in the "profil"
 * preferences. A final status tells Instalator the install is done. On success the app is granted
 * notifications and local network, and its record is cleared. Other failures, except abandoned
 * sessions, are recorded and reported to the server on a background thread. The session outcome
 * then goes to Potvrde, which closes its batch once Instalator has nothing in progress.
 */
package eu.vellerix.dpc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

public class InstalacijaReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status defaults to -1, which equals STATUS_PENDING_USER_ACTION, so such an
        // intent takes the confirmation branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        Log.i("VelleRixInstalator", "status " + status + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = dohvatiIntent(intent);
            if (confirm != null) {
                // NEW_TASK is needed because the confirmation is launched from a non-activity
                // context later.
                Potvrde.dodaj(context, confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), sessionId);
            }
            String paket = null;
            try {
                // An unknown session or any runtime error leaves paket null, so the record then
                // reads "null: ceka potvrdu clana".
                PackageInstaller.SessionInfo info = context.getPackageManager().getPackageInstaller().getSessionInfo(sessionId);
                if (info != null) paket = info.getAppPackageName();
            } catch (RuntimeException ignored) {}
            // Zabilježi da instalacija čeka potvrdu korisnika.
            context.getSharedPreferences("profil", Context.MODE_PRIVATE).edit()
                    .putString("instalacija", paket + ": ceka potvrdu clana").apply();
            // The session is not finished, so Instalator and Potvrde.ishod are not told yet.
            return;
        }
        String paket = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
        Instalator.zavrseno(paket);
        String poruka = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        SharedPreferences stanje = context.getSharedPreferences("profil", Context.MODE_PRIVATE);
        if (status == PackageInstaller.STATUS_SUCCESS && paket != null) {
            Obavijesti.dopustiAplikaciji(context, paket);
            Instalator.dopustiLokalnuMrezu(context, paket);
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // Uspješna instalacija briše zapis o tom paketu.
            if (paket != null && stanje.getString("instalacija", "").startsWith(paket + ":")) {
                stanje.edit().remove("instalacija").apply();
            }
        } else if (!(status == PackageInstaller.STATUS_FAILURE_ABORTED && poruka != null && poruka.contains("abandoned"))) {
            // Napuštena sesija se ne bilježi kao neuspjeh.
            String zapis = paket + ": status " + status + " " + poruka;
            // The record is capped at 300 characters, so a 350-character message keeps its first
            // 300.
            String zapisSazeto = zapis.length() > 300 ? zapis.substring(0, 300) : zapis;
            stanje.edit().putString("instalacija", zapisSazeto).apply();
            // Neuspjeh se odmah javlja poslužitelju, izvan glavne niti.
            final Context kontekstApp = context.getApplicationContext();
            new Thread(() -> Gubitak.izvijestiOdmah(kontekstApp)).start();
        }
        Potvrde.ishod(sessionId);
        if (!Instalator.imaUTijeku()) {
            Potvrde.nizGotov();
        }
    }

    private static Intent dohvatiIntent(Intent intent) {
        // The typed overload exists only from API 33, and older releases use the untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        }
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
