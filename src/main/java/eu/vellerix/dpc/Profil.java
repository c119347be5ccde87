/*
 * Manages the managed work profile from both the personal side and inside the profile. On the
 * personal side, mozeNapraviti and smijeNapraviti gate creation, token gets a transfer token from
 * the vault, and namjera builds the provisioning intent. That intent's admin extras carry the
 * vault URL, token, mode "profil", organisation and the id of the device being replaced. otvori
 * launches the launcher inside an existing profile. Inside the profile, postavi names and enables
 * it and opens cross-profile intents, then collects every failure into one string that
 * zapisiGresku stores in the "profil" preferences and reports. Several checks read a replaced
 * marker from the "stanje" preferences.
 */
package eu.vellerix.dpc;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.CrossProfileApps;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Radni profil uređaja: stvaranje, otvaranje i postavljanje. */
final class Profil {

    private Profil() {
    }

    private static final String TAG = "VelleRixProfil";

    /** Akcija kojom PIN prelazi s osobne strane u profil. */
    static final String AKCIJA_PRIMI_PIN = "eu.vellerix.dpc.PRIMI_PIN";

    /** Način uređaja koji se šalje u dodacima namještavanja profila. */
    static final String NACIN_PROFIL = "profil";

    /** Radi li aplikacija unutar upravljanog profila. */
    static boolean uProfilu(Context c) {
        // True only when the app is profile owner and the user it runs in is a managed profile; a
        // SecurityException from the query counts as false.
        var dpm = c.getSystemService(DevicePolicyManager.class);
        if (dpm == null || !dpm.isProfileOwnerApp(c.getPackageName())) return false;
        try {
            return dpm.isManagedProfile(KioskPrimjena.admin(c));
        } catch (SecurityException ne) {
            return false;
        }
    }

    /** Korisnik profila dostupan s osobne strane, ili null. */
    static UserHandle profil(Context c) {
        // Takes the first user the app can reach across profiles. It returns null when there is
        // none or the service is unavailable.
        var cpa = c.getSystemService(CrossProfileApps.class);
        if (cpa == null) return null;
        var cilj = cpa.getTargetUserProfiles();
        return cilj.isEmpty() ? null : cilj.get(0);
    }

    /**
     * Returns "" when nothing is stored, and also after a postavi run with no failures, because
     * postavi stores its empty error string.
     */
    static String greska(Context c) {
        return c.getSharedPreferences(NACIN_PROFIL, Context.MODE_PRIVATE).getString("greska", "");
    }

    static void zapisiGresku(Context ctx, String t) {
        // Errors are capped at 300 characters; null is stored as an empty string, which clears the
        // previous error.
        if (t != null && t.length() > 300) t = t.substring(0, 300);
        ctx.getSharedPreferences(NACIN_PROFIL, Context.MODE_PRIVATE).edit()
                .putString("greska", t == null ? "" : t).apply();
        // Only non-empty errors are logged and reported. The report runs on its own thread with
        // the application context, so the caller does not wait on it.
        if (t != null && !t.isEmpty()) {
            Log.w(TAG, t);
            var cx = ctx.getApplicationContext();
            new Thread(() -> Gubitak.izvijestiOdmah(cx)).start();
        }
    }

    /** Je li stanje s vaulta označilo uređaj kao zamijenjen. */
    static boolean zamijenjen(Context c) {
        // Any non-empty zamijenjen string in the stored vault state means replaced. A missing or
        // unparsable state counts as not replaced.
        try {
            var o = new JSONObject(c.getSharedPreferences("stanje", Context.MODE_PRIVATE)
                    .getString("tijelo", "{}"));
            return !o.optString("zamijenjen", "").isEmpty();
        } catch (JSONException e) {
            return false;
        }
    }

    /** Može li se na ovom upisanom uređaju napraviti profil. */
    static boolean mozeNapraviti(Context c) {
        // Creation is refused if any of these hold: not enrolled, already owner or inside a
        // profile, a profile already exists, or the device is marked replaced. The system must
        // also allow managed-profile provisioning.
        if (!Upis.upisan(c)) return false;
        if (KioskPrimjena.jeVlasnik(c) || uProfilu(c)) return false;
        if (profil(c) != null) return false;
        if (zamijenjen(c)) return false;
        var dpm = c.getSystemService(DevicePolicyManager.class);
        return dpm != null
                && dpm.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
    }

    /**
     * True when the vault marks this device replaced, yet no profile is reachable and the app is
     * neither owner nor inside a profile.
     */
    static boolean bezZamjene(Context c) {
        return zamijenjen(c) && profil(c) == null && !uProfilu(c) && !KioskPrimjena.jeVlasnik(c);
    }

    /** Osobna strana služi samo za pokretanje profila. */
    static boolean samoPokretac(Context c) {
        // True only on the personal side, without device ownership, when the device is marked
        // replaced or a profile already exists.
        if (uProfilu(c) || KioskPrimjena.jeVlasnik(c)) return false;
        return zamijenjen(c) || profil(c) != null;
    }

    /** Token prijenosa s vaulta za upis profila. */
    static String token(Context c) throws IOException, JSONException {
        // Fails with IOException when the reply's token, or "" if it has none, does not pass
        // Upis.pinIspravan.
        var o = Attestacija.post(
                Upis.vaultUrl(c) + "/vault/api/uredjaj/prijenos",
                new JSONObject().put("oznaka", Oznaka.dohvati(c)).toString());
        var t = o.optString("token", "");
        if (!Upis.pinIspravan(t)) throw new IOException("vault nije dao token prijenosa");
        return t;
    }

    static PersistableBundle extras(
            String url, String token, String org, String zamjenjuje) {
        // organizacija is omitted when null or empty, while zamjenjuje is omitted only when null.
        var e = new PersistableBundle();
        e.putString("vault_url", url);
        e.putString("upis_token", token);
        e.putString("nacin_uredjaja", NACIN_PROFIL);
        if (org != null && !org.isEmpty()) e.putString("organizacija", org);
        if (zamjenjuje != null) e.putString("zamjenjuje", zamjenjuje);
        return e;
    }

    /** Namjera namještavanja profila s podacima upisa ovog uređaja. */
    static Intent namjera(Context c, String token) {
        // Fills url and organisation from this device's enrolment data.
        return namjera(c, Upis.vaultUrl(c), token, Upis.organizacija(c));
    }

    /**
     * Same gate as mozeNapraviti but without the enrolment and replaced checks.
     */
    static boolean smijeNapraviti(Context c) {
        var dpm = c.getSystemService(DevicePolicyManager.class);
        return dpm != null
                && !KioskPrimjena.jeVlasnik(c)
                && !uProfilu(c)
                && profil(c) == null
                && dpm.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE);
    }

    /** Namjera namještavanja upravljanog profila. */
    static Intent namjera(Context c, String url, String token, String org) {
        // On the personal side zamjena yields this device's id, so the new profile records which
        // device it replaces. Offline provisioning is allowed.
        var e = extras(url, token, org, zamjena(c));
        return new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME,
                        KioskPrimjena.admin(c))
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, e)
                .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOW_OFFLINE, true);
    }

    /** Otvara pokretač u profilu s osobne strane. */
    static boolean otvori(Activity c) {
        // Returns false when no profile or service exists, or when the system refuses the start
        // with a RuntimeException.
        var profil = profil(c);
        var cpa = c.getSystemService(CrossProfileApps.class);
        if (profil == null || cpa == null) return false;
        try {
            cpa.startMainActivity(
                    new ComponentName(c, LauncherActivity.class), profil);
            return true;
        } catch (RuntimeException ne) {
            Log.w(TAG, "profil se ne otvara", ne);
            return false;
        }
    }

    /** Postavlja profil nakon namještavanja i bilježi što nije uspjelo. */
    static void postavi(Context c) {
        // Does nothing outside a profile. Each step has its own try, so one failure does not stop
        // the later ones, and every failure appends a "step: trace; " fragment. Enabling the
        // profile is the last step.
        if (!uProfilu(c)) return;
        dopustiPin(c);
        var dpm = c.getSystemService(DevicePolicyManager.class);
        var admin = KioskPrimjena.admin(c);
        var greske = new StringBuilder();
        try {
            var org = Upis.organizacija(c);
            // An empty organization names the profile VelleRix.
            dpm.setProfileName(admin, org.isEmpty() ? "VelleRix" : org);
        } catch (RuntimeException ne) {
            Log.w(TAG, "ime profila nije postavljeno", ne);
            greske.append("ime profila: ").append(Mesh.trag(ne)).append("; ");
        }
        try {
            // Clears the restriction on installing from unknown sources inside the profile.
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
        } catch (RuntimeException ne) {
            Log.w(TAG, "instalacija u profilu nije dopustena", ne);
            greske.append("instalacija: ").append(Mesh.trag(ne)).append("; ");
        }
        // dopustiSms returns either "" or its own "sms: …; " fragment, so it is appended
        // unchanged.
        var sms = dopustiSms(c);
        if (!sms.isEmpty()) greske.append(sms);
        TossVpnService.postaviStalni(c);
        try {
            dpm.setProfileEnabled(admin);
        } catch (RuntimeException ne) {
            Log.w(TAG, "profil nije ukljucen", ne);
            greske.append("ukljucivanje: ").append(Mesh.trag(ne));
        }
        // Called even when nothing failed, which stores "" and clears any earlier error.
        zapisiGresku(c, greske.toString());
    }

    /** Dopušta da SMS namjere iz profila otvaraju aplikacije osobne strane. */
    static String dopustiSms(Context c) {
        // A no-op outside the profile. It returns "" on success or an error fragment for postavi
        // to append.
        if (!uProfilu(c)) return "";
        var dpm = c.getSystemService(DevicePolicyManager.class);
        try {
            var filter = new IntentFilter(
                    Intent.ACTION_SENDTO);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("smsto");
            filter.addDataScheme("sms");
            dpm.addCrossProfileIntentFilter(KioskPrimjena.admin(c), filter,
                    DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
            return "";
        } catch (RuntimeException ne) {
            Log.w(TAG, "SMS prema osobnoj strani nije dopusten", ne);
            return "sms: " + Mesh.trag(ne) + "; ";
        }
    }

    /** Oznaka uređaja koji novi profil zamjenjuje, ili null. */
    static String zamjena(Context c) {
        // Returns the device id only on an enrolled personal side; inside a profile, as owner or
        // when unenrolled it gives null.
        if (uProfilu(c) || KioskPrimjena.jeVlasnik(c) || !Upis.upisan(c)) return null;
        return Oznaka.dohvati(c);
    }

    /** Uključuje prijam PIN-a samo u profilu i otvara mu prijelaz s osobne strane. */
    static void dopustiPin(Context c) {
        // The PrimiPin component is disabled outside the profile and left at its default state
        // inside it. DONT_KILL_APP keeps the running process alive across the change.
        var cilj = new ComponentName(c.getPackageName(), "eu.vellerix.dpc.PrimiPin");
        try {
            var profil = uProfilu(c);
            c.getPackageManager().setComponentEnabledSetting(cilj,
                    profil
                            ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            // The cross-profile filter step runs only inside the profile.
            if (!profil) {
                Log.i(TAG, "alias PrimiPin na osobnoj strani iskljucen");
                return;
            }
            var filter = new IntentFilter(AKCIJA_PRIMI_PIN);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            c.getSystemService(DevicePolicyManager.class).addCrossProfileIntentFilter(
                    KioskPrimjena.admin(c), filter,
                    DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
            Log.i(TAG, "prijelaz PIN-a u profil postavljen");
        } catch (RuntimeException ne) {
            Log.w(TAG, "prijelaz PIN-a u profil nije postavljen", ne);
        }
    }

}
