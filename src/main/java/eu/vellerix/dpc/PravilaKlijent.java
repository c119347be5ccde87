/*
 * Fetches a group's signed rules package, checks it, and stores it as pravila.json in the app
 * files directory, keeping its version and check time in the "pravila" preferences. osvjezi reads
 * the enrolment response and tries the mesh first (izMesha over dohvati), falling back to a JSON
 * POST to the vault (javno, then izOdgovora). It may then refresh the remembered admin-key list
 * before handing everything to PaketPravila.provjeri. The body is written only after provjeri
 * returns; any exception keeps the previous file and stores a trimmed reason in greska. vrijedeca
 * later reads that file back and falls back through bezPaketa when it is missing, unreadable or
 * expired.
 */
package eu.vellerix.dpc;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
   Donosi potpisani paket pravila za upisani uređaj i piše ga na disk
   tek nakon što ga PaketPravila.provjeri prihvati. Kad je mesh gore,
   paket se dohvaća s mesha; inače se traži POST-om na javnom vaultu.
 */
public final class PravilaKlijent {

    private PravilaKlijent() {
    }

    private static final String TAG = "VelleRixPravila";
    private static final String PREF = "pravila";

    /** Razlog zadnjeg neuspjelog osvježavanja; uspjeh ga briše. */
    static volatile String greska = "";

    // Paket pravila kako je dohvaćen, prije provjere.
    static final class Izvor {

        /**
         * Null means no admin-key list was obtained, and osvjezi then skips the admin-list refresh
         * entirely.
         */
        byte[] adminKljucevi;
        String adminKljuceviPotpis;
        String grupa;
        byte[] tijelo;
        String potpis;
        /**
         * Stays empty when the mesh has no .json.admin file, or when the vault response has no
         * admin key.
         */
        String admin = "";
    }

    /**
     * Plain GET with 8 s connect and 20 s read timeouts; any status other than 200 becomes an
     * IOException carrying the status and URL.
     */
    static byte[] dohvati(String link) throws IOException {
        HttpURLConnection o = (HttpURLConnection) new java.net.URL(link).openConnection();
        o.setConnectTimeout(8000);
        o.setReadTimeout(20000);
        if (o.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + o.getResponseCode() + " " + link);
        }
        try (var d = o.getInputStream()) {
            var b = new ByteArrayOutputStream();
            for (var m = new byte[8192]; ; ) {
                var n = d.read(m);
                if (n <= 0) {
                    break;
                }
                b.write(m, 0, n);
                // Checked after each chunk, so reading stops once more than 16,777,216 bytes are
                // buffered; memory stays bounded by that plus one 8192-byte chunk.
                if (b.size() > 16 * 1024 * 1024) throw new IOException("preveliko");
            }
            return b.toByteArray();
        }
    }

    /**
     * Resolves every file against osnova, so osnova must end with a slash. Failures fetching the
     * body or its signature propagate, which osvjezi treats as the mesh path failing.
     */
    private static Izvor izMesha(String osnova, String grupa) throws IOException {
        Izvor i = new Izvor();
        i.grupa = grupa;
        try {
            i.adminKljucevi = dohvati(osnova + "admin-kljucevi.json");
            // Trimmed because osvjezi Base64-decodes this value, and the basic decoder rejects a
            // trailing newline from the file.
            i.adminKljuceviPotpis = tekst(dohvati(osnova + "admin-kljucevi.json.sig")).trim();
        } catch (IOException e) {
            // popis admin ključeva nije obavezan
            i.adminKljucevi = null;
        }
        i.tijelo = dohvati(osnova + grupa + ".json");
        i.potpis = tekst(dohvati(osnova + grupa + ".json.sig"));
        try {
            i.admin = tekst(dohvati(osnova + grupa + ".json.admin"));
        } catch (IOException e) {
            // bez admin potpisa ostaje prazno
        }
        return i;
    }

    /** Čita odgovor javnog vaulta: tijelo i popis admin ključeva dolaze u Base64. */
    static Izvor izOdgovora(String u, String grupa) throws JSONException {
        // A grupa in the response overrides the requested one. A missing tijelo or potpis throws
        // JSONException, while bad Base64 throws IllegalArgumentException; osvjezi catches both.
        JSONObject o = new JSONObject(u);
        Izvor i = new Izvor();
        i.grupa = o.optString("grupa", grupa);
        i.tijelo = Base64.getDecoder().decode(o.getString("tijelo"));
        i.potpis = o.getString("potpis");
        Object a = o.opt("admin");
        // A missing key gives an empty string, matching the mesh path when no .json.admin file
        // exists.
        i.admin = a == null ? "" : a.toString();
        // The list is taken only when the key is present; otherwise adminKljucevi stays null and
        // no refresh happens.
        if (o.has("admin_kljucevi")) {
            i.adminKljucevi =
                    Base64.getDecoder().decode(o.getString("admin_kljucevi"));
            i.adminKljuceviPotpis =
                    o.optString("admin_kljucevi_potpis", "").trim();
        }
        return i;
    }

    /** Dohvat paketa s javnog vaulta kad mesh nije dostupan. */
    private static Izvor javno(Context c, String grupa) throws IOException, JSONException {
        // Trailing slashes are stripped so the appended path does not produce a double slash.
        var osnova = Upis.vaultUrl(c).replaceAll("/+$", "");
        var o = (HttpURLConnection) new java.net.URL(
                osnova + "/vault/api/uredjaj/pravila").openConnection();
        o.setRequestMethod("POST");
        o.setDoOutput(true);
        o.setConnectTimeout(8000);
        o.setReadTimeout(20000);
        o.setRequestProperty("Content-Type", "application/json");
        // The body must be written and closed before getResponseCode, which sends the request.
        try (var tk = o.getOutputStream()) {
            tk.write(new JSONObject().put("oznaka", Oznaka.dohvati(c)).toString()
                    .getBytes(StandardCharsets.UTF_8));
        }
        if (o.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("pravila izvan mesha, status " + o.getResponseCode());
        }
        try (var d = o.getInputStream()) {
            // The reply goes through the same 16 MiB cap as dohvati and is decoded as UTF-8 before
            // JSON parsing.
            return izOdgovora(tekst(dohvatiSve(d)), grupa);
        }
    }

    /**
     * The caller owns and closes the stream; the loop and size limit are the same as in dohvati.
     */
    static byte[] dohvatiSve(InputStream d) throws IOException {
        var b = new ByteArrayOutputStream();
        for (var m = new byte[8192]; ; ) {
            var n = d.read(m);
            if (n <= 0) {
                break;
            }
            b.write(m, 0, n);
            if (b.size() > 16 * 1024 * 1024) throw new IOException("preveliko");
        }
        return b.toByteArray();
    }

    static String tekst(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Parses the stored JSON object into a key-to-string map; the default "{}" yields an empty
     * map. Unparsable text also gives an empty map, and entries copied before a failure are kept.
     */
    private static Map<String, String> adminKljucevi(SharedPreferences p) {
        Map<String, String> m = new LinkedHashMap<>();
        try {
            var o = new JSONObject(p.getString("admin_kljucevi", "{}"));
            Iterator<String> kljucevi = o.keys();
            while (kljucevi.hasNext()) {
                var k = kljucevi.next();
                m.put(k, o.getString(k));
            }
        } catch (JSONException ignored) {
            // loše zapamćeno, vrijedi ono što je dotad pročitano
        }
        return m;
    }

    /**
       Donosi paket, provjerava ga i zapisuje na disk. Vraća je li se
       promijenila verzija ili paketa na disku dotad nije bilo.
     */
    public static boolean osvjezi(Context c) {
        // Without an https url and non-empty org, grupa and kljuc, this returns false before any
        // network access and leaves greska unchanged.
        var o = Upis.odgovor(c);
        var url = o.optString("url", "");
        var org = o.optString("org", "");
        var grupa = o.optString("grupa", "");
        var kljuc = o.optString("kljuc", "");
        if (!url.startsWith("https://") || org.isEmpty() || grupa.isEmpty() || kljuc.isEmpty()) {
            return false;
        }
        var p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // For org "a" the group files sit under <url>/vellerix/pravila/a/.
        var osnova = url.replaceAll("/+$", "") + "/vellerix/pravila/" + org + "/";
        try {
            Izvor iz;
            try {
                // A down mesh is turned into an IOException so the same catch falls back to the
                // vault. A vault failure propagates to the outer catch.
                if (!Mesh.gore()) throw new IOException("mesh nije gore");
                iz = izMesha(osnova, grupa);
            } catch (IOException e) {
                iz = javno(c, grupa);
            }
            var admin = adminKljucevi(p);
            if (iz.adminKljucevi != null) {
                try {
                    // The new list must be signed by the enrolment key kljuc. A bad signature or
                    // bad Base64 is only logged: the remembered keys stay in force and the package
                    // is still checked against them.
                    if (!Zajednica.potpisIspravan(
                            Base64.getDecoder().decode(kljuc),
                            iz.adminKljucevi,
                            Base64.getDecoder().decode(iz.adminKljuceviPotpis)))
                        throw new PaketPravila.Greska(
                                "potpis popisa admin kljuceva nije ispravan");
                    // Prefs are rewritten only when the merged map actually differs from the
                    // stored one.
                    var novi = PaketPravila.spojiAdminKljuceve(admin, tekst(iz.adminKljucevi), org);
                    if (!novi.equals(admin)) {
                        p.edit().putString("admin_kljucevi", new JSONObject(novi).toString())
                                .apply();
                        admin = novi;
                    }
                } catch (PaketPravila.Greska | IllegalArgumentException nevalja) {
                    Log.w(TAG, "popis admin kljuceva nije osvjezen, vrijedi zapamceni", nevalja);
                }
            }
            // The stored version is passed in as the last argument. Because the file write comes
            // after this call, a throw from provjeri leaves the previous file untouched.
            var paket = PaketPravila.provjeri(
                    iz.tijelo,
                    iz.potpis,
                    kljuc,
                    admin,
                    iz.admin,
                    org,
                    iz.grupa,
                    p.getLong("verzija", 0));
            var datoteka = new File(c.getFilesDir(), "pravila.json");
            // Computed before the write because the write creates the file. For example, stored 4
            // and package 5 gives true; both 5 with the file present gives false; both 5 with the
            // file deleted gives true.
            var novo = paket.optLong("verzija", 0) != p.getLong("verzija", 0) || !datoteka.isFile();
            // The raw verified bytes are written, not a re-serialised object, so vrijedeca reads
            // exactly what was checked.
            Files.write(datoteka.toPath(), iz.tijelo);
            p.edit()
                    .putLong("verzija", paket.optLong("verzija", 0))
                    .putLong("provjereno", System.currentTimeMillis() / 1000)
                    .apply();
            greska = "";
            return novo;
        } catch (Exception e) {
            // na disku ostaje zadnji provjereni paket
            Log.w(TAG, "paket pravila nije prihvacen, vrijedi zadnji provjereni", e);
            var t = Mesh.trag(e);
            // Trimmed to 300 characters, for example a 450-character trace keeps its first 300.
            greska = t.length() > 300 ? t.substring(0, 300) : t;
            return false;
        }
    }

    /**
       Pravila koja sada vrijede: paket s diska dok nije istekao, inače
       najstroža pravila ako je aplikacija vlasnik uređaja ili profila.
     */
    public static JSONObject vrijedeca(Context c) {
        // An unenrolled device gets null without the file being read.
        if (!Upis.upisan(c)) return null;
        var f = new File(c.getFilesDir(), "pravila.json");
        try {
            var o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            // Expiry is judged against the current time in Unix seconds.
            if (PaketPravila.istekao(o, System.currentTimeMillis() / 1000)) {
                Log.w(TAG, "paket pravila je istekao");
                return bezPaketa(c);
            }
            return o;
        } catch (IOException | JSONException nemaIspravnog) {
            return bezPaketa(c);
        }
    }

    // Bez valjanog paketa vlasnik uređaja ili profila dobiva najstroža pravila.
    private static JSONObject bezPaketa(Context c) {
        // Non-owners get null, meaning no rules at all; device or profile owners get the strictest
        // set.
        var dpm = c.getSystemService(android.app.admin.DevicePolicyManager.class);
        var me = c.getPackageName();
        if (dpm != null && (dpm.isDeviceOwnerApp(me) || dpm.isProfileOwnerApp(me))) {
            return PaketPravila.najstrozi();
        }
        return null;
    }
}
