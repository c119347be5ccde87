/*
 * Grants the POST_NOTIFICATIONS permission through DevicePolicyManager, to this app or to a given
 * package, when this app is profile or device owner. It also shows and removes notifications that
 * open LauncherActivity. Both grant methods do nothing below Android 13, where this runtime
 * permission does not exist, and they log instead of throwing when the grant fails. The ID
 * constants serve as both the notification id and the PendingIntent request code, so ukloni with
 * the same id removes the matching notification.
 */
package eu.vellerix.dpc;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/** Dopustenja za obavijesti i prikaz obavijesti VelleRix-a. */
final class Obavijesti {

    private static final String KANAL = "vellerix_radnje";

    private Obavijesti() {
    }

    /** Kao vlasnik profila ili uredjaja dodjeljuje ovoj aplikaciji dopustenje za obavijesti. */
    static void dopusti(Context context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        if (dpm == null) {
            return;
        }
        String paket = context.getPackageName();
        // setPermissionGrantState is allowed only for a profile or device owner, so other callers
        // return here without trying.
        if (!(dpm.isProfileOwnerApp(paket) || dpm.isDeviceOwnerApp(paket))) {
            return;
        }
        try {
            // Uses the admin component returned by KioskPrimjena.admin as the owner identity for
            // the grant.
            dpm.setPermissionGrantState(KioskPrimjena.admin(context), paket,
                    Manifest.permission.POST_NOTIFICATIONS,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        } catch (RuntimeException e) {
            Log.w("VelleRix", "dopustenje za obavijesti nije dodijeljeno", e);
        }
    }

    /** Kao vlasnik profila ili uredjaja dodjeljuje danoj aplikaciji dopustenje za obavijesti. */
    static void dopustiAplikaciji(Context context, String paket) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        String ja = context.getPackageName();
        // Ownership is checked for this app's own package, while the grant targets paket.
        if (dpm == null || !(dpm.isProfileOwnerApp(ja) || dpm.isDeviceOwnerApp(ja))) {
            return;
        }
        try {
            dpm.setPermissionGrantState(KioskPrimjena.admin(context), paket,
                    Manifest.permission.POST_NOTIFICATIONS,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        } catch (RuntimeException e) {
            Log.w("VelleRix", "obavijesti za " + paket + " nisu dopustene", e);
        }
    }

    /**
     * These three ids must stay distinct, because each one keys both a notification and its
     * PendingIntent.
     */
    static final int ID_POTVRDA = 31;
    static final int ID_OPORAVAK = 33;
    static final int ID_ELEMENT = 32;

    static void pokazi(Context context, int id, String naslov) {
        pokazi(context, id, naslov, null);
    }

    /** Prikazuje obavijest koja otvara launcher, po zelji s danom akcijom. */
    static void pokazi(Context context, int id, String naslov, String akcija) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // Recreating an existing channel does not change its importance, so calling this before
        // every notify keeps the channel present at no cost.
        manager.createNotificationChannel(new NotificationChannel(
                KANAL, "VelleRix", NotificationManager.IMPORTANCE_HIGH));
        Intent otvor = new Intent(context, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (akcija != null) {
            otvor.setAction(akcija);
        }
        // The request code id gives each notification its own PendingIntent. FLAG_UPDATE_CURRENT
        // swaps in the new action when the same id is posted again, and FLAG_IMMUTABLE is required
        // from API 31.
        PendingIntent otvorenje = PendingIntent.getActivity(
                context, id, otvor,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, KANAL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(naslov)
                .setContentIntent(otvorenje)
                .setAutoCancel(true)
                .build();
        try {
            manager.notify(id, notification);
        } catch (RuntimeException e) {
            Log.w("VelleRix", "obavijest nije prikazana", e);
        }
    }

    /** Makne obavijest s danim id-om. */
    static void ukloni(Context context, int id) {
        // Cancelling an id that is not showing has no effect.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.cancel(id);
        }
    }
}
