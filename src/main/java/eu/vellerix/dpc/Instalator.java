package eu.vellerix.dpc;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Usklađuje instalirane aplikacije s izgledom: preuzima, provjerava i
 * instalira apk datoteke preko {@link PackageInstaller} te uklanja pakete
 * koji ne pripadaju izgledu.
 *
 * Instalirani obavezni paket ponovno se instalira kad se SHA-256 njegove
 * datoteke razlikuje od onog u izgledu ({@link #trebaNadogradnju}).
 */
public final class Instalator {

    private static final String TAG = "VelleRixInstalator";

    /** Najveća dozvoljena apk datoteka. */
    private static final int MAKS_APK_BAJTOVA = 300 * 1024 * 1024;

    /** Dozvola lokalne mreže; dodjeljuje se samo aplikacijama koje je
     *  deklariraju. */
    static final String LOKALNA_MREZA = "android.permission.ACCESS_LOCAL_NETWORK";

    /** Paketi čiji instalacijski ishod još nije stigao. Isti apk se ne šalje
     *  ponovno dok čeka. */
    private static final Set<String> U_TIJEKU =
            new HashSet<>();

    /** Jesu li zaostale sesije prošlog procesa već očišćene. */
    private static boolean ocisceno;

    /** Označava da je instalacijski ishod za paket stigao. */
    static void zavrseno(String paket) {
        // A null package is ignored, so callers may pass the package taken from a broadcast
        // without checking it.
        if (paket == null) return;
        synchronized (U_TIJEKU) { U_TIJEKU.remove(paket); }
    }

    /**
     * Čeka li koji paket još instalacijski ishod.
     */
    static boolean imaUTijeku() {
        synchronized (U_TIJEKU) { return !U_TIJEKU.isEmpty(); }
    }

    /** Jednokratno čišćenje sesija koje je ostavio prošli proces. */
    private static void ocistiStare(PackageInstaller instalator) {
        // The flag is tested and set under the U_TIJEKU lock, so only the first caller in the
        // process abandons sessions. Later calls return at once.
        synchronized (U_TIJEKU) {
            if (ocisceno) return;
            ocisceno = true;
        }
        for (PackageInstaller.SessionInfo si : instalator.getMySessions()) {
            try { instalator.abandonSession(si.getSessionId()); }
            catch (RuntimeException ignorirano) { }
        }
    }

    /** Ishod jednog prolaza usklađivanja. */
    public static final class Ishod {
        /** Instalacije i uklanjanja koje je sustav preuzeo. */
        public int pokrenuto;
        /** Koliko je paketa već usklađeno. */
        public int uskladjeno;
        /** Treba li dopuštenje za instalaciju nepoznatih aplikacija. */
        public boolean trebaDopustenje;
        /** Što nije prošlo i zašto. */
        public final List<Izvjestaj.Greska> greske = new ArrayList<>();
    }

    /** Nema instanci. */
    private Instalator() { }

    /**
     * Usklađuje instalirane aplikacije s prijavljenim polugama.
     */
    public static Ishod uskladi(Context ctx, Izgled izgled) {
        // If neither condition holds, the result has zero counts and no errors.
        Ishod ishod = new Ishod();
        // instalira se samo kao vlasnik uređaja ili u upravljanom profilu
        if (!KioskPrimjena.jeVlasnik(ctx) && !Profil.uProfilu(ctx)) return ishod;

        PackageManager pm = ctx.getPackageManager();
        Set<String> instalirani = new HashSet<>();
        List<Izgled.Aplikacija> efektivne =
                izgled.efektivne(Oznaka.h16(ctx));
        // Instalirani obavezni paketi čiji se sažetak razlikuje od izgleda
        // ne računaju se kao instalirani pa ih plan ponovno instalira.
        Set<String> zaNadogradnju = new HashSet<>();
        for (Izgled.Aplikacija a : efektivne) {
            try {
                PackageInfo pi = pm.getPackageInfo(a.paket, 0);
                // Only required packages are checked against their hash. An installed optional
                // package always counts as installed, whatever its file holds.
                if (a.obavezno() && trebaNadogradnju(ctx, a, pi)) {
                    zaNadogradnju.add(a.paket);
                } else {
                    instalirani.add(a.paket);
                }
            } catch (PackageManager.NameNotFoundException ignorirano) {
                // nije instaliran
            }
        }
        UskladaPlan plan = UskladaPlan.napravi(efektivne, instalirani,
                ctx.getPackageName());

        // instaliranim aplikacijama iz izgleda dodjeljuje se lokalna mreža
        for (Izgled.Aplikacija a : efektivne) {
            // Packages queued for upgrade are not in instalirani, so they get no local network
            // grant in this pass.
            if (instalirani.contains(a.paket)
                    && (a.obavezno() || a.izborno())) {
                dopustiLokalnuMrezu(ctx, a.paket);
            }
        }

        ishod.uskladjeno += plan.vecUskladjeno.size();
        // zaštićeni paketi se ne uklanjaju; bilježi se greška
        for (String zasticen : plan.zasticeno) {
            ishod.greske.add(new Izvjestaj.Greska(zasticen,
                    "zasticeno, ne uklanja se"));
        }

        PackageInstaller instalator = pm.getPackageInstaller();
        // jednokratno čišćenje sesija koje je ostavio prošli proces
        ocistiStare(instalator);
        // In a profile without the install-unknown-apps permission, every planned install is only
        // reported as waiting and none is started. Uninstalls still run.
        boolean cekaDopustenje = !KioskPrimjena.jeVlasnik(ctx)
                && !pm.canRequestPackageInstalls();
        for (Izgled.Aplikacija a : plan.instaliraj) {
            if (cekaDopustenje) {
                ishod.trebaDopustenje = true;
                ishod.greske.add(new Izvjestaj.Greska(a.paket,
                        "ceka dopustenje za instalaciju"));
                continue;
            }
            // isti apk se ne šalje ponovno dok ishod prošle instalacije nije stigao
            synchronized (U_TIJEKU) {
                // add returns false when the package is already present, so its install is
                // skipped. The entry stays until zavrseno is called for the package.
                if (!U_TIJEKU.add(a.paket)) {
                    ishod.greske.add(new Izvjestaj.Greska(a.paket,
                            "ceka potvrdu"));
                    continue;
                }
            }
            try {
                String pogreska = instaliraj(ctx, a);
                if (pogreska == null) {
                    ishod.pokrenuto++;
                    // Pamti se pokušana nadogradnja na ovaj sažetak kako se
                    // ne bi ponavljala u svakom prolazu.
                    if (zaNadogradnju.contains(a.paket)) {
                        // This is written once the session is committed, not once the install
                        // succeeds. trebaNadogradnju then returns false for this hash, so a failed
                        // upgrade is retried only after the layout's hash changes.
                        prefs(ctx)
                                .edit().putString("pokusano_" + a.paket,
                                        a.sha256).apply();
                        Log.i(TAG, "nadogradnja " + a.paket + " pokrenuta");
                    }
                } else {
                    // No outcome broadcast will come for this attempt, so the in-progress mark is
                    // released here. Otherwise the package would be skipped in every later pass.
                    zavrseno(a.paket);
                    ishod.greske.add(new Izvjestaj.Greska(a.paket, pogreska));
                }
            } catch (IOException | RuntimeException e) {
                zavrseno(a.paket);
                Log.w(TAG, "instalacija " + a.paket + " nije uspjela", e);
                ishod.greske.add(new Izvjestaj.Greska(a.paket,
                        "instalacija nije uspjela: " + Mesh.trag(e)));
            }
        }
        // ishod uklanjanja stiže u InstalacijaReceiver
        for (String paket : plan.ukloni) {
            try {
                Intent ishodUklanjanja = new Intent(ctx, InstalacijaReceiver.class)
                        .setPackage(ctx.getPackageName());
                // The request code is the package's hashCode, so each uninstall gets its own
                // PendingIntent unless two packages share a hashCode.
                PendingIntent pi = PendingIntent.getBroadcast(ctx,
                        paket.hashCode(), ishodUklanjanja, zastavice());
                instalator.uninstall(paket, pi.getIntentSender());
                // This counts uninstalls handed to the system, not finished ones. Their result
                // arrives later in InstalacijaReceiver.
                ishod.pokrenuto++;
            } catch (RuntimeException e) {
                ishod.greske.add(new Izvjestaj.Greska(paket,
                        "uklanjanje nije uspjelo"));
            }
        }
        return ishod;
    }

    /**
     * Dodjeljuje paketu dozvolu lokalne mreže (SDK 37+) ako ju je
     * deklarirao i još nije dodijeljena.
     */
    static void dopustiLokalnuMrezu(Context ctx, String paket) {
        if (Build.VERSION.SDK_INT < 37) return;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(paket,
                    PackageManager.GET_PERMISSIONS);
            boolean deklarirala = false;
            if (pi.requestedPermissions != null) {
                for (String p : pi.requestedPermissions) {
                    if (LOKALNA_MREZA.equals(p)) deklarirala = true;
                }
            }
            if (!deklarirala) return;
            DevicePolicyManager dpm = ctx.getSystemService(
                    DevicePolicyManager.class);
            ComponentName admin = KioskPrimjena.admin(ctx);
            // If the permission is already granted, the call is skipped, so the log only records
            // actual grant attempts.
            if (dpm.getPermissionGrantState(admin, paket, LOKALNA_MREZA)
                    == DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED) {
                return;
            }
            boolean uspjeh = dpm.setPermissionGrantState(admin, paket,
                    LOKALNA_MREZA,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            Log.i(TAG, "lokalna mreza za " + paket
                    + (uspjeh ? " dopustena" : " nije dopustena"));
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            Log.w(TAG, "lokalna mreza za " + paket + " nije dopustena", e);
        }
    }

    /** Spremište sažetaka instaliranih datoteka i pokušanih nadogradnji. */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("instalator", Context.MODE_PRIVATE);
    }

    /**
     * Treba li postojeću instalaciju uskladiti s polugom. Sažetak
     * instalirane datoteke pamti se uz {@code lastUpdateTime}; dok se ono
     * ne promijeni, datoteka se ne čita ponovno. Pogreška čitanja ili već
     * pokušana nadogradnja na isti sažetak ne traže nadogradnju.
     */
    static boolean trebaNadogradnju(Context ctx, Izgled.Aplikacija a,
                                     PackageInfo pi) {
        // With no expected hash or no application info there is nothing to compare, so the package
        // counts as up to date.
        if (a.sha256 == null || a.sha256.isEmpty()
                || pi.applicationInfo == null) return false;
        SharedPreferences p = prefs(ctx);
        // nadogradnja na ovaj sažetak već je pokušana
        if (a.sha256.equals(
                p.getString("pokusano_" + a.paket, ""))) return false;
        String kljuc = "sha_" + a.paket;
        String zapis = p.getString(kljuc, "");
        // The cache entry is keyed by lastUpdateTime. For example, the entry "12345:ab…" is reused
        // while lastUpdateTime is 12345, and any reinstall changes that value and forces a fresh
        // read.
        String prefiks = pi.lastUpdateTime + ":";
        String sazetak;
        if (zapis.startsWith(prefiks)) {
            sazetak = zapis.substring(prefiks.length());
        } else {
            sazetak = sazetakDatoteke(pi.applicationInfo.sourceDir);
            // A read failure is not cached, so the next pass reads the file again.
            if (sazetak == null) return false;
            p.edit().putString(kljuc, prefiks + sazetak).apply();
        }
        // The file hash is lowercase hex, and the layout's hash may use either case.
        return !sazetak.equalsIgnoreCase(a.sha256);
    }

    /** Digest instalirane apk datoteke; null na pogrešku čitanja. */
    private static String sazetakDatoteke(String put) {
        try (InputStream in =
                     Files.newInputStream(new File(put).toPath())) {
            MessageDigest md =
                    MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[64 * 1024];
            // read blocks until at least one byte is read or the stream ends, so the loop stops
            // only at end of stream.
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            StringBuilder h = new StringBuilder();
            for (byte b : md.digest()) {
                // Two lowercase hex digits per byte give 64 characters for SHA-256. Locale.ROOT
                // keeps the digits ASCII.
                h.append(String.format(Locale.ROOT, "%02x", b));
            }
            return h.toString();
        } catch (IOException | NoSuchAlgorithmException
                 | RuntimeException e) {
            Log.w(TAG, "sazetak instalirane datoteke nije procitan", e);
            return null;
        }
    }

    /**
     * Instalira jednu izbornu aplikaciju na zahtjev korisnika. Vraća null
     * ili razlog neuspjeha.
     */
    public static String instalirajIzbornu(Context ctx, Izgled izgled,
                                            String paket) {
        for (Izgled.Aplikacija a : izgled.efektivne(Oznaka.h16(ctx))) {
            // Only an entry marked optional can be installed on request. A required package falls
            // through to "not offered".
            if (a.paket.equals(paket) && a.izborno()) {
                try {
                    return instaliraj(ctx, a);
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "instalacija " + paket + " nije uspjela", e);
                    return "instalacija nije uspjela";
                }
            }
        }
        return "aplikacija nije u ponudi";
    }

    private static int zastavice() {
        // FLAG_MUTABLE jer sustav u intent upisuje status ishoda
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Preuzima, provjerava i instalira aplikaciju. Vraća null kad je
     * instalacija predana sustavu (ishod dolazi u broadcastu) ili razlog
     * neuspjeha.
     */
    private static String instaliraj(Context ctx, Izgled.Aplikacija a)
            throws IOException {
        File datoteka = new File(ctx.getCacheDir(), "inst-" + a.paket + ".apk");
        try {
            MessageDigest sazetak;
            boolean prevelika = false;
            try {
                HttpURLConnection veza =
                        (HttpURLConnection) new URL(a.url).openConnection();
                veza.setConnectTimeout(10_000);
                veza.setReadTimeout(30_000);
                sazetak = MessageDigest.getInstance("SHA-256");
                long bajtova = 0;
                try (InputStream in = veza.getInputStream();
                     OutputStream out = new FileOutputStream(datoteka)) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        bajtova += n;
                        // The limit is checked before the chunk is written, so the file never
                        // holds more than 300 MiB (314,572,800 bytes).
                        if (bajtova > MAKS_APK_BAJTOVA) {
                            prevelika = true;
                            break;
                        }
                        sazetak.update(buf, 0, n);
                        out.write(buf, 0, n);
                    }
                }
            } catch (NoSuchAlgorithmException e) {
                // SHA-256 je uvijek dostupan
                throw new IllegalStateException(e);
            }
            if (prevelika) {
                datoteka.delete();
                return "datoteka je prevelika";
            }
            // The hash covers the bytes exactly as downloaded. It is checked before the archive is
            // parsed, so a mismatched file never reaches the package manager.
            if (!Izgled.sazetakPodudara(sazetak.digest(), a.sha256)) {
                datoteka.delete();
                return "sazetak datoteke se ne podudara";
            }
            // provjera imena paketa i potpisa u datoteci
            PackageInfo info = ctx.getPackageManager()
                    .getPackageArchiveInfo(datoteka.getPath(),
                            PackageManager.GET_SIGNING_CERTIFICATES);
            // The package name must match the layout entry, so an apk correctly signed for another
            // package is rejected.
            if (info == null || info.signingInfo == null
                    || !a.paket.equals(info.packageName)) {
                datoteka.delete();
                return "paket u datoteci se ne podudara";
            }
            // Only the apk contents signers are compared, and any one match is enough.
            if (!potpisPodudara(info.signingInfo.getApkContentsSigners(),
                    a.potpis)) {
                datoteka.delete();
                return "potpis se ne podudara";
            }
            PackageInstaller instalator = ctx.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(
                            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(a.paket);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // bez potvrde korisnika kad sustav to dopušta
                params.setRequireUserAction(
                        PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            int id = instalator.createSession(params);
            try (PackageInstaller.Session sesija = instalator.openSession(id)) {
                try (InputStream in =
                             Files.newInputStream(datoteka.toPath());
                     OutputStream out =
                             sesija.openWrite("apk", 0, datoteka.length())) {
                    byte[] buf = new byte[64 * 1024];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    // fsync runs while the stream is still open, so the data is persisted before
                    // commit.
                    sesija.fsync(out);
                }
                // The request code is the session id, so each install has its own PendingIntent.
                PendingIntent ishod = PendingIntent.getBroadcast(ctx, id,
                        new Intent(ctx, InstalacijaReceiver.class)
                                .setPackage(ctx.getPackageName()),
                        zastavice());
                sesija.commit(ishod.getIntentSender());
            } catch (IOException | RuntimeException e) {
                // A session that was not committed is abandoned, so its staged data goes too.
                instalator.abandonSession(id);
                throw e;
            }
            // The session already holds its own copy of the data, so the cached file is no longer
            // needed after commit.
            datoteka.delete();
            return null;
        } catch (Throwable t) {
            datoteka.delete();
            throw t;
        }
    }

    /**
     * Sadrži li potpisni dio potpis koji se očekuje (heksadecimalni SHA-256).
     */
    static boolean potpisPodudara(Signature[] potpisi, String heksOcekivan) {
        // Null signers never match.
        if (potpisi == null) return false;
        for (Signature s : potpisi) {
            if (Izgled.sha256Podudara(s.toByteArray(), heksOcekivan)) return true;
        }
        return false;
    }
}
