package eu.vellerix.dpc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Pravila vlasnika uređaja. Čist je dio koda, bez Androida: koja se
 * ograničenja postavljaju, koje aplikacije smiju u vrpcu i koji se
 * launcheri skrivaju.
 */
public final class KioskPravila {

    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private KioskPravila() {}

    /** Načini upisa. */
    public static final String NACIN_KIOSK = "kiosk";
    public static final String NACIN_COPE = "cope";

    /** Aplikacije koje smiju u vrpcu kad izgled ne navodi svoje. */
    public static final List<String> ZADANE_APLIKACIJE = Collections.unmodifiableList(
            Arrays.asList(
                    "app.vanadium.browser",
                    "io.element.android.x",
                    "com.nextcloud.client",
                    "com.android.dialer",
                    "com.android.messaging",
                    "app.grapheneos.camera",
                    "com.dechaos.app"
            ));

    /**
     * Ograničenja koja se uvijek postavljaju: ključ ograničenja i oznaka
     * zabrane.
     */
    public static final List<String[]> OGRANICENJA = Collections.unmodifiableList(
            Arrays.asList(
                    new String[]{"no_safe_boot", "safe_boot"},
                    new String[]{"no_factory_reset", "factory_reset"},
                    new String[]{"no_network_reset", "factory_reset"},
                    new String[]{"no_add_user", "add_user"},
                    new String[]{"no_add_managed_profile", "add_user"},
                    new String[]{"no_debugging_features", "debugging"},
                    new String[]{"no_install_unknown_sources_globally", "unknown_sources"},
                    new String[]{"no_install_apps", "install_apps"},
                    new String[]{"no_uninstall_apps", "zadano"},
                    new String[]{"no_control_apps", "zadano"},
                    new String[]{"no_modify_accounts", "zadano"},
                    new String[]{"no_config_date_time", "zadano"},
                    new String[]{"no_config_credentials", "zadano"},
                    new String[]{"no_config_tethering", "zadano"},
                    new String[]{"no_usb_file_transfer", "zadano"},
                    new String[]{"no_physical_media", "zadano"},
                    new String[]{"no_config_vpn", "zadano"},
                    new String[]{"disallow_config_private_dns", "zadano"}
            ));

    /** Ključevi svih ograničenja iz OGRANICENJA. */
    public static List<String> kljuceviOgranicenja() {
        List<String> kljucevi = new ArrayList<>();
        for (String[] par : OGRANICENJA) kljucevi.add(par[0]);
        return kljucevi;
    }

    /**
     * Paketi koji smiju raditi u vrpci: vlastiti, aplikacije zaslona (ili
     * zadane), odobreni paketi i preglednici s ispravnim imenom paketa.
     */
    public static String[] lockTaskPaketi(String vlastiti, List<String> zaslon) {
        return lockTaskPaketi(vlastiti, zaslon, Collections.emptyList(),
                Collections.emptyList());
    }

    public static String[] lockTaskPaketi(String vlastiti, List<String> zaslon,
                                          List<String> odobreni) {
        return lockTaskPaketi(vlastiti, zaslon, odobreni, Collections.emptyList());
    }

    /**
     * Order is own package, then screen apps, approved packages, then browsers. LinkedHashSet
     * drops duplicates and keeps each package where it first appeared. Both null and an empty
     * screen list fall back to ZADANE_APLIKACIJE. The own package is always included so the kiosk
     * itself can run in lock task.
     */
    public static String[] lockTaskPaketi(String vlastiti, List<String> zaslon,
                                          List<String> odobreni, List<String> preglednici) {
        Set<String> paketi = new LinkedHashSet<>();
        paketi.add(vlastiti);
        paketi.addAll(zaslon == null || zaslon.isEmpty() ? ZADANE_APLIKACIJE : zaslon);
        if (odobreni != null) paketi.addAll(odobreni);
        // Preglednici za web adresu Uprave; dodaju se samo ispravna imena paketa.
        if (preglednici != null) {
            for (String p : preglednici) {
                if (Izgled.ispravanPaket(p)) paketi.add(p);
            }
        }
        return paketi.toArray(new String[0]);
    }

    /**
     * Smije li se početni zaslon zaključati. Izvan načina "cope" uvijek; u
     * načinu "cope" osim kad je početni zaslon "slobodan".
     */
    public static boolean pocetniZakljucan(String pocetniZaslon, String nacinUpisa) {
        // Null or any mode other than "cope" counts as locked.
        if (!NACIN_COPE.equals(nacinUpisa)) return true;
        return !"slobodan".equals(pocetniZaslon);
    }

    /**
     * With the platform LOCK_TASK_FEATURE values this is 1 + 4 + 16 + 32 = 53. Notifications (2)
     * and overview (8) are left out.
     */
    public static int lockTaskFeatures() {
        // SYSTEM_INFO | HOME | GLOBAL_ACTIONS | KEYGUARD
        return 53;
    }

    /**
     * Launcheri koje treba sakriti: svi osim vlastitog i postavki, bez
     * ponavljanja.
     */
    public static List<String> launcheriZaSakriti(Collection<String> svi, String vlastiti) {
        // Output keeps first-seen order with no repeats. A null entry in svi throws at the equals
        // call.
        List<String> za = new ArrayList<>();
        for (String paket : svi) {
            if (paket.equals(vlastiti)) continue;
            if (paket.equals("com.android.settings")) continue; // postavke se nikad ne sakrivaju
            if (!za.contains(paket)) za.add(paket);
        }
        return za;
    }
}
