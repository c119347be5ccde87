/*
 * Applies device-owner settings through DevicePolicyManager, always acting as the admin component
 * from admin(). primijeni is the main entry point. It checks device ownership, then adds the fixed
 * restrictions from KioskPravila. Next come the device-policy restrictions and capture/camera
 * flags (curenje), the system update policy (nadogradnje), lock task packages and features, and
 * the home-screen setup (pocetniZaslon). It returns how many restrictions were added. Where a call
 * sits in try/catch, a failure is only logged under TAG and the remaining steps still run.
 * pocetniZaslon keeps the launchers it hid in the "pocetni" shared preferences, so a later call
 * can show them again.
 */
package eu.vellerix.dpc;

import android.app.WallpaperManager;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdateInfo;
import android.app.admin.SystemUpdatePolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Primjenjuje ograničenja, vrpcu i ostale postavke koje smije postaviti samo
 * vlasnik uređaja.
 */
public final class KioskPrimjena {

    private static final String TAG = "VelleRixKiosk";

    private KioskPrimjena() {}

    /**
     * Every DevicePolicyManager call in this class passes this component as the admin. It names
     * AdminReceiver in this app's package.
     */
    public static ComponentName admin(Context c) {
        return new ComponentName(c, AdminReceiver.class);
    }

    /**
     * Gives false both when the DevicePolicyManager service is unavailable and when this package
     * is not the device owner.
     */
    public static boolean jeVlasnik(Context c) {
        DevicePolicyManager dpm = c.getSystemService(DevicePolicyManager.class);
        return dpm != null && dpm.isDeviceOwnerApp(c.getPackageName());
    }

    /**
     * Primjenjuje sve zaključavanje kao vlasnik uređaja. Vraća koliko je
     * ograničenja primijenjeno, ili -1 ako aplikacija nije vlasnik uređaja.
     */
    public static int primijeni(Context c) {
        DevicePolicyManager dpm = c.getSystemService(DevicePolicyManager.class);
        // A non-owner gets -1 before anything is changed. This lets callers tell "not owner" apart
        // from "owner, but zero restrictions applied".
        if (dpm == null || !dpm.isDeviceOwnerApp(c.getPackageName())) return -1;
        ComponentName admin = admin(c);
        Tekstovi.postaviZa(c);
        Izgled izgled = IzgledIzvor.ucitaj(c);
        int primijenjeno = 0;
        // Each successful addUserRestriction counts once. If all 18 fixed entries are accepted and
        // the policy adds two more, the method returns 20. A key that throws is logged and the
        // loop moves on.
        for (String[] par : KioskPravila.OGRANICENJA) {
            try {
                dpm.addUserRestriction(admin, par[0]);
                primijenjeno++;
            } catch (RuntimeException ex) {
                Log.w(TAG, "ogranicenje " + par[0] + " nije primijenjeno", ex);
            }
        }
        // READ_PHONE_STATE se odobrava unaprijed, bez dijaloga.
        try {
            // A permission granted through device-owner policy is never shown to the user as a
            // prompt. A failure here is logged and does not stop the later steps.
            dpm.setPermissionGrantState(admin, c.getPackageName(),
                    android.Manifest.permission.READ_PHONE_STATE,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
        } catch (RuntimeException ex) {
            Log.w(TAG, "dozvola za serijski broj", ex);
        }
        // Ograničenja iz važećih pravila uređaja.
        primijenjeno += curenje(c, dpm, admin);
        nadogradnje(c);
        // The allowed set is built in this order: this app, then the layout's apps (or the
        // defaults when that list is null or empty), then approved packages, then browsers able to
        // open the management address.
        dpm.setLockTaskPackages(admin,
                KioskPravila.lockTaskPaketi(c.getPackageName(), izgled.aplikacije,
                        izgled.odobreniPaketi(Oznaka.h16(c)), preglednici(c)));
        dpm.setLockTaskFeatures(admin, KioskPravila.lockTaskFeatures());

        dpm.setStatusBarDisabled(admin, true);

        try {
            dpm.setGlobalPrivateDnsModeOpportunistic(admin);
        } catch (RuntimeException ex) {
            Log.w(TAG, "Private DNS nije prebacen", ex);
        }

        // Vlastiti VPN kao stalni, bez lockdowna.
        try {
            // With lockdown set to false, apps can still reach the network while the VPN is not
            // connected.
            dpm.setAlwaysOnVpnPackage(admin, c.getPackageName(), false);
        } catch (Exception ex) {
            Log.w(TAG, "stalni VPN nije postavljen", ex);
        }

        // Automatsko vrijeme: novi API od 30, stari ispod.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dpm.setAutoTimeEnabled(admin, true);
        } else {
            autoVrijemeStaro(dpm, admin);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // USB podaci se isključuju samo ako uređaj to podržava.
                if (dpm.canUsbDataSignalingBeDisabled()) {
                    dpm.setUsbDataSignalingEnabled(false);
                }
            } catch (RuntimeException ex) {
                Log.w(TAG, "USB signalizacija nije iskljucena", ex);
            }
        }
        // The enrolment mode and the layout's home-screen setting decide which branch of
        // pocetniZaslon runs.
        pocetniZaslon(c, dpm, admin, izgled);
        dpm.setShortSupportMessage(admin, izgled.tekstZabrane("zadano"));
        // Example: zabrane {zadano: A, debugging: B, add_user: C} becomes "C\nB" through
        // duljiTekst. An empty map uses the "zadano" text directly.
        dpm.setLongSupportMessage(admin, izgled.zabrane.isEmpty()
                ? izgled.tekstZabrane("zadano") : duljiTekst(izgled));
        dpm.setDeviceOwnerLockScreenInfo(admin,
                Upravljanje.zakljucan(izgled.naziv, izgled.zakljucanPoruka));
        try {
            // Tko upravlja, prema obavijesti; inače naziv iz izgleda.
            String imeOrganizacije = izgled.obavijest != null
                    && !izgled.obavijest.optString("upravlja", "").isEmpty()
                    ? izgled.obavijest.optString("upravlja") : izgled.naziv;
            dpm.setOrganizationName(admin, imeOrganizacije);
        } catch (RuntimeException ex) {
            Log.w(TAG, "ime organizacije", ex);
        }
        return primijenjeno;
    }

    /**
     * Preglednici za web adresu Uprave, osim ove aplikacije. Nema upisa ni
     * adrese, ili adresa nije https: prazan popis.
     */
    static List<String> preglednici(Context c) {
        JSONObject odg = Upis.odgovor(c);
        String uprava = odg == null ? "" : odg.optString("uprava", "");
        if (!uprava.startsWith("https://")) return Collections.emptyList();
        List<String> paketi = new ArrayList<>();
        try {
            // The BROWSABLE category limits the query to activities that accept links, so only
            // apps able to open the https address are found.
            Intent poveznica = new Intent(Intent.ACTION_VIEW, Uri.parse(uprava))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            for (ResolveInfo ri : c.getPackageManager()
                    .queryIntentActivities(poveznica, 0)) {
                String paket = ri.activityInfo.packageName;
                // One package can expose several matching activities, so duplicates are dropped.
                // This app is skipped because lockTaskPaketi already adds it as its own package.
                if (!paket.equals(c.getPackageName()) && !paketi.contains(paket)) {
                    paketi.add(paket);
                }
            }
        } catch (RuntimeException ex) {
            Log.w(TAG, "preglednici za Upravu", ex);
        }
        return paketi;
    }

    /**
     * Primjenjuje ograničenja, snimke zaslona i kameru iz važećih pravila
     * uređaja. Vraća broj dodanih ograničenja.
     */
    static int curenje(Context c, DevicePolicyManager dpm, ComponentName admin) {
        // The policy is read fresh on every call and reduced to an Ishod. It holds keys to add,
        // keys to clear, and the capture and camera flags.
        UredjajPravila.Ishod i = UredjajPravila.iz(PravilaKlijent.vrijedeca(c));
        int n = 0;
        for (String r : i.ukljuci) {
            try {
                dpm.addUserRestriction(admin, r);
                n++;
            } catch (RuntimeException ex) {
                Log.w(TAG, "ogranicenje " + r + " nije primijenjeno", ex);
            }
        }
        // Cleared keys are not counted in the returned number.
        for (String r : i.iskljuci) {
            try {
                dpm.clearUserRestriction(admin, r);
            } catch (RuntimeException ex) {
                Log.w(TAG, "ogranicenje " + r + " nije skinuto", ex);
            }
        }
        try {
            // Both flags are written on every call. A policy that no longer forbids capture or
            // camera therefore turns them back on.
            dpm.setScreenCaptureDisabled(admin, i.snimkeZabranjene);
        } catch (RuntimeException ex) {
            Log.w(TAG, "snimke zaslona", ex);
        }
        try {
            dpm.setCameraDisabled(admin, i.kameraZabranjena);
        } catch (RuntimeException ex) {
            Log.w(TAG, "kamera", ex);
        }
        return n;
    }

    /**
     * Postavlja politiku nadogradnji sustava prema pravilima (prsten i prozor)
     * i nadogradnji koja čeka.
     */
    public static void nadogradnje(Context c) {
        DevicePolicyManager dpm = c.getSystemService(DevicePolicyManager.class);
        if (dpm == null || !dpm.isDeviceOwnerApp(c.getPackageName())) return;
        ComponentName admin = admin(c);
        try {
            UredjajPravila.Ishod i = UredjajPravila.iz(PravilaKlijent.vrijedeca(c));
            SystemUpdateInfo cekajuca = dpm.getPendingSystemUpdate(admin);
            // -1 means no pending update. Otherwise the time the update was received goes, with
            // the current time and the ring, to pustiNadogradnju, whose answer feeds politika.
            long ponuda = cekajuca == null ? -1L : cekajuca.getReceivedTime();
            String p = UredjajPravila.politika(i,
                    UredjajPravila.pustiNadogradnju(i.prsten, ponuda, System.currentTimeMillis()));
            SystemUpdatePolicy pravila;
            // Any answer other than "prozor" or "automatski" postpones installation.
            // createWindowedInstallPolicy takes minutes after midnight and throws for values
            // outside 0..1439. That exception is caught and logged below.
            if ("prozor".equals(p)) {
                pravila = SystemUpdatePolicy.createWindowedInstallPolicy(
                        i.prozorOd, i.prozorDo);
            } else if ("automatski".equals(p)) {
                pravila = SystemUpdatePolicy.createAutomaticInstallPolicy();
            } else {
                pravila = SystemUpdatePolicy.createPostponeInstallPolicy();
            }
            dpm.setSystemUpdatePolicy(admin, pravila);
        } catch (RuntimeException ex) {
            Log.w(TAG, "politika nadogradnji nije postavljena", ex);
        }
    }

    // setAutoTimeRequired je zastario od API 30; poziva se samo ispod toga.
    private static void autoVrijemeStaro(DevicePolicyManager dpm, ComponentName admin) {
        dpm.setAutoTimeRequired(admin, true);
    }

    /**
     * Zaključan početni zaslon: ova aplikacija postaje stalni launcher, a ostali
     * se launcheri sakrivaju i pamte. Inače se postavka briše, a zapamćeni
     * launcheri ponovo prikazuju.
     */
    static void pocetniZaslon(Context c, DevicePolicyManager dpm, ComponentName admin,
                              Izgled izgled) {
        String vlastiti = c.getPackageName();
        // The set returned by getStringSet must not be modified. It is copied before entries are
        // added or cleared.
        SharedPreferences mem = c.getSharedPreferences("pocetni", Context.MODE_PRIVATE);
        Set<String> sakriveni = new HashSet<>(
                mem.getStringSet("sakriveni", Collections.emptySet()));

        // Outside "cope" mode this branch is always taken. In "cope" mode it is taken unless the
        // layout's home screen is "slobodan".
        if (KioskPravila.pocetniZakljucan(izgled.pocetniZaslon, Upis.nacin(c))) {
            IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addCategory(Intent.CATEGORY_DEFAULT);
            // This makes LauncherActivity the persistent handler for HOME intents, so pressing
            // home always returns to this app.
            dpm.addPersistentPreferredActivity(admin, home,
                    new ComponentName(c, LauncherActivity.class));

            Intent pocetna = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            Set<String> svi = new HashSet<>();
            for (ResolveInfo ri : c.getPackageManager()
                    .queryIntentActivities(pocetna, PackageManager.MATCH_DISABLED_COMPONENTS)) {
                svi.add(ri.activityInfo.packageName);
            }
            // In this branch the remembered set only grows, so launchers hidden on earlier calls
            // stay recorded.
            for (String paket : KioskPravila.launcheriZaSakriti(svi, vlastiti)) {
                try {
                    // pamte se samo paketi koji su doista sakriveni
                    if (dpm.setApplicationHidden(admin, paket, true)) {
                        sakriveni.add(paket);
                    }
                } catch (RuntimeException ex) {
                    Log.w(TAG, "launcher " + paket + " nije sakriven", ex);
                }
            }
        } else {
            // Removes the HOME preference the locked branch added. The remembered launchers are
            // then shown again and the set is emptied.
            dpm.clearPackagePersistentPreferredActivities(admin, vlastiti);
            for (String paket : sakriveni) {
                try {
                    dpm.setApplicationHidden(admin, paket, false);
                } catch (RuntimeException ex) {
                    Log.w(TAG, "launcher " + paket + " nije otkriven", ex);
                }
            }
            sakriveni.clear();
        }
        // Saved in both branches: the grown set after locking, an empty set after unlocking.
        mem.edit().putStringSet("sakriveni", sakriveni).apply();
    }

    /**
     * Postavlja pozadinu zaključanog zaslona iz izgleda. Nema slike: pozadina
     * ostaje kakva jest.
     */
    public static void zakljucanaPozadina(Context c, Izgled izgled) {
        // A null file means the layout gives no lock-screen image. The layout's SHA-256 field is
        // passed along with the image reference.
        File slika = IzgledIzvor.slika(c, "zakljucan",
                izgled.zakljucanPozadina, izgled.zakljucanPozadinaSha256);
        if (slika == null) return;
        try (FileInputStream in = new FileInputStream(slika)) {
            // FLAG_LOCK changes only the lock-screen wallpaper and leaves the home wallpaper
            // alone. The true argument allows backup.
            WallpaperManager.getInstance(c).setStream(in, null, true,
                    WallpaperManager.FLAG_LOCK);
        } catch (IOException | RuntimeException ex) {
            Log.w(TAG, "pozadina zakljucanog zaslona nije postavljena", ex);
        }
    }

    /** Pušta uređaj: aplikacija prestaje biti vlasnik uređaja. */
    public static void oslobodi(Context c) {
        DevicePolicyManager dpm = c.getSystemService(DevicePolicyManager.class);
        if (dpm == null || !dpm.isDeviceOwnerApp(c.getPackageName())) return;
        // After this, primijeni and nadogradnje return early, because both check ownership first.
        dpm.clearDeviceOwnerApp(c.getPackageName());
    }

    /**
     * Joins every banner text except "zadano", one per line, in sorted key order, so the same map
     * always gives the same message. Falls back to the "zadano" text when no other key exists.
     */
    private static String duljiTekst(Izgled izgled) {
        StringBuilder sb = new StringBuilder();
        List<String> kljucevi = new ArrayList<>(izgled.zabrane.keySet());
        Collections.sort(kljucevi);
        for (String k : kljucevi) {
            if (k.equals("zadano")) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(izgled.zabrane.get(k));
        }
        return sb.length() == 0 ? izgled.tekstZabrane("zadano") : sb.toString();
    }
}
