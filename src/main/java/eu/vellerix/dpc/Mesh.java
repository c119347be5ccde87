/*
 * Starts one embedded libtailscale instance per process and acts as the AppContext it calls back
 * into for logging, encrypted state storage, device and OS facts, socket binding and interface
 * listing. pokreni must run first. It starts the Go side, stores the singleton, then registers a
 * network callback so each internet network that appears, changes or is lost makes objaviPodlogu
 * report the chosen non-VPN underlying network again. prijavi drives login over the local API: it
 * reads the backend state, asks the vault for mesh_url and a key, then PATCHes prefs, POSTs start
 * with the key and POSTs login-interactive, in that order. A stored "prijavljen" flag lets later
 * calls start without a key. Failures are kept in the static greska string, which dijagnoza
 * reports; Go log lines can overwrite it unless starting the network watch failed.
 */
package eu.vellerix.dpc;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import libtailscale.AppContext;
import libtailscale.Application;
import libtailscale.InputStream;
import libtailscale.Libtailscale;
import libtailscale.LocalAPIResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ugrađeni tailscale (libtailscale) koji uređaj spaja u mesh. Ujedno je i AppContext koji Go strana
 * zove za zapise, spremište stanja i podatke o uređaju i mreži.
 */
final class Mesh implements AppContext {

    private static final String TAG = "VelleRixMesh";
    /**
     * Name of the private prefs file holding the sealed state, and also the AndroidKeyStore alias
     * of the state key in kljuc.
     */
    private static final String PREF = "mesh-stanje";
    /**
     * getStateStoreKeysJSON reports only pref keys with this prefix, with the prefix removed; for
     * example "statestore-abc" is listed as "abc", while "kljuc" and "prijavljen" are never
     * listed.
     */
    private static final String PREFIKS = "statestore-";

    /** Jedna instanca po procesu. */
    private static Mesh jedini;

    /** Zadnja zabilježena greška, skraćena na 300 znakova. */
    private static volatile String greska = "";

    /**
     * Application context, so the long-lived singleton holds no shorter-lived Activity or Service
     * context.
     */
    private final Context ctx;
    private final SharedPreferences sp;
    /**
     * Set by pokreni right after construction; every local API call (stanje, poziv,
     * pokreniBezKljuca) goes through it.
     */
    private Application app;
    /** Greška je došla iz Jave; Go zapisi je tada ne prepisuju. */
    private volatile boolean javaGreska;

    /**
     * Private: instances come only from pokreni, which keeps the one-per-process rule.
     */
    private Mesh(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.sp = this.ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two concurrent first calls cannot start libtailscale twice; later calls
     * return the existing instance and ignore their ctx.
     */
    static synchronized Mesh pokreni(Context ctx) {
        if (jedini != null) return jedini;
        Mesh m = new Mesh(ctx);
        File datoteke = m.ctx.getFilesDir();
        // Go state lives in files/mesh; mkdirs just returns false when the directory already
        // exists, and start runs either way.
        File statedir = new File(datoteke, "mesh");
        statedir.mkdirs();

        // jedini is assigned only after start returns, so Go log callbacks made during start see
        // no instance and log() treats them as having no Java error yet.
        m.app = Libtailscale.start(m.ctx.getFilesDir().getAbsolutePath(), statedir.getAbsolutePath(), false, m);
        jedini = m;
        try {
            // The callback is registered before the first objaviPodlogu call. If either step
            // throws, the error is recorded, javaGreska keeps later Go logs from replacing it, and
            // the instance is still returned with libtailscale running.
            m.pratiMrezu();
            m.objaviPodlogu();
        } catch (RuntimeException e) {
            greska("pracenje mreze: " + trag(e));
            m.javaGreska = true;
        }
        return m;
    }

    /** Tijelo za /localapi/v0/start; {@code AuthKey} ide samo ako je zadan. */
    static String startTijelo(String meshUrl, String hostname, String nonce) {
        try {
            JSONObject prefs = new JSONObject()
                    .put("ControlURL", meshUrl)
                    .put("WantRunning", true)
                    .put("Hostname", hostname)
                    .put("RouteAll", true)
                    .put("CorpDNS", true);
            JSONObject start = new JSONObject().put("UpdatePrefs", prefs);
            // A null or empty nonce leaves AuthKey out, giving {"UpdatePrefs":{...}} only; all
            // keys are constants, so the JSONException is rethrown unchecked.
            if (nonce != null && !nonce.isEmpty()) start.put("AuthKey", nonce);
            return start.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Iznimka s najviše tri gornja okvira stoga, u jednom retku. */
    static String trag(Throwable t) {
        StringBuilder sb = new StringBuilder(String.valueOf(t));
        StackTraceElement[] st = t.getStackTrace();
        for (int i = 0; st != null && i < Math.min(3, st.length); i++) {
            String klasa = st[i].getClassName();
            // The package is cut at the last dot; for a class without a package lastIndexOf gives
            // -1, so the whole name is kept.
            sb.append(i == 0 ? " @ " : " < ").append(klasa.substring(klasa.lastIndexOf('.') + 1))
                    .append('.').append(st[i].getMethodName()).append(':').append(st[i].getLineNumber());
        }
        return sb.toString();
    }

    /**
     * A null message leaves the previous error in place. An empty string clears it without
     * logging, which is how a successful prijavi resets it. Longer text is cut to its first 300
     * characters.
     */
    static void greska(String poruka) {
        if (poruka == null) return;
        greska = poruka.length() > 300 ? poruka.substring(0, 300) : poruka;
        if (!greska.isEmpty()) Log.w(TAG, greska);
    }

    /** BackendState iz statusa bez peerova; prazno ako poziv ne uspije. */
    String stanje() {
        try {
            LocalAPIResponse r = app.callLocalAPI(5000,
                    "GET", "/localapi/v0/status?peers=false", new Tijelo(""));
            return new JSONObject(tekst(r)).optString("BackendState", "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * True only when pokreni has run and the backend reports exactly "Running"; "Starting" counts
     * as not up.
     */
    static boolean gore() {
        Mesh m = jedini;
        return m != null && "Running".equals(m.stanje());
    }

    /** Dijagnostički podaci: način rada, stanje mesha i zadnje greške pojedinih dijelova. */
    static void dijagnoza(Context ctx, JSONObject meta) throws JSONException {
        DevicePolicyManager dpm = ctx.getSystemService(DevicePolicyManager.class);
        String pkg = ctx.getPackageName();
        // Codes: "do" when the app is device owner, "po" when it is profile owner, "bez" otherwise
        // or when there is no DevicePolicyManager.
        String nacin = dpm != null && dpm.isDeviceOwnerApp(pkg) ? "do"
                : dpm != null && dpm.isProfileOwnerApp(pkg) ? "po" : "bez";
        meta.put("vpn_nacin", nacin);

        Mesh m = jedini;
        String stanje = m == null ? "nije pokrenut" : m.stanje();
        meta.put("mesh_stanje", stanje);

        // While the mesh is Running a stale stored error is hidden and reported as empty.
        meta.put("mesh_greska", "Running".equals(stanje) ? "" : greska);
        meta.put("pravila_greska", PravilaKlijent.greska);
        meta.put("profil_greska", Profil.greska(ctx));
        meta.put("chat_stanje", ElementPrijava.stanje(ctx));

        SharedPreferences profil = ctx.getSharedPreferences("profil", Context.MODE_PRIVATE);
        meta.put("instalacija_greska", profil.getString("instalacija", ""));
    }

    /**
     * Prijava u mesh. Ako je uređaj već prijavljen, samo se pokreće bez ključa; inače se od vaulta
     * traže mesh_url i ključ, pa se postave prefs, pokrene start s ključem i login-interactive.
     */
    void prijavi(Context ctx) {
        String stanje = stanje();
        // An already running or starting backend is left alone, so repeated calls cost one status
        // request.
        if ("Running".equals(stanje) || "Starting".equals(stanje)) {
            return;
        }

        String vault = Upis.vaultUrl(ctx);
        String pub = Upis.odgovor(ctx).optString("kljuc", "");
        // Login needs a finished enrollment, a vault URL and the vault's key (used to check the
        // signed reply below); missing any of them records an error and stops.
        if (!Upis.upisan(ctx) || vault.isEmpty() || pub.isEmpty()) {
            greska("prijava: telefon nije upisan ili nema kljuc vaulta");
            return;
        }

        // The flag from an earlier full login allows a keyless start. A NeedsLogin state overrides
        // it and the full login with a fresh key runs again.
        if (sp.getBoolean("prijavljen", false) && !"NeedsLogin".equals(stanje)) {
            pokreniBezKljuca();
            return;
        }

        try {
            String oznaka = Oznaka.dohvati(ctx);
            JSONObject req = new JSONObject().put("oznaka", oznaka).put("mesh_kljuc", true);
            JSONObject odgovor = Attestacija.post(vault + "/vault/api/uredjaj/stanje", req.toString());
            // The reply is checked by Stanje.provjeri with the vault key, the device label and the
            // current time in Unix seconds; a device reported lost never gets the mesh key.
            if (Stanje.provjeri(odgovor.toString(), pub, oznaka,
                    System.currentTimeMillis() / 1000).izgubljen) {
                greska("prijava: uredjaj je izgubljen");
                return;
            }
            // mesh_url is read from the nested "tijelo" JSON text, while mesh_kljuc is read from
            // the outer reply.
            JSONObject tijelo = new JSONObject(odgovor.getString("tijelo"));

            String meshUrl = tijelo.optString("mesh_url", "");
            String kljucMesha = odgovor.optString("mesh_kljuc", "");
            // Only an https control URL is accepted; an empty key also stops here, before any
            // local API call.
            if (!meshUrl.startsWith("https://") || kljucMesha.isEmpty()) {
                greska("prijava: vault nije dao mesh_url ili mesh_kljuc");
                return;
            }

            // Same "toss-" plus six characters as getDeviceName, so the hostname sent in prefs
            // matches the name reported to Go.
            String hostname = "toss-" + Oznaka.h16(ctx).substring(0, 6);

            // The PATCH reply is the resulting full prefs, which are reused with WantRunning set
            // as UpdatePrefs for start. A null result means a non-2xx status that poziv has
            // already recorded.
            String prefsJson = poziv("PATCH", "/localapi/v0/prefs", prefsTijelo(meshUrl, hostname));
            if (prefsJson == null) return;

            JSONObject prefs = new JSONObject(prefsJson).put("WantRunning", true);
            String startJson = poziv("POST", "/localapi/v0/start",
                    new JSONObject().put("UpdatePrefs", prefs).put("AuthKey", kljucMesha).toString());
            if (startJson == null) return;

            // Empty body; only its success matters, the returned JSON is not read further.
            String urlJson = poziv("POST", "/localapi/v0/login-interactive", "");
            if (urlJson == null) return;

            // The flag is set only after all three calls succeed, so a partial failure repeats the
            // full login next time; apply writes it in the background.
            sp.edit().putBoolean("prijavljen", true).apply();
            greska("");
            Log.i(TAG, "mesh prijava poslana");
        } catch (Exception e) {
            greska("prijava: " + trag(e));
        }
    }

    /** Tijelo za PATCH prefs: uz svako polje ide i pripadni *Set. */
    static String prefsTijelo(String meshUrl, String hostname) {
        try {
            return new JSONObject()
                    .put("ControlURL", meshUrl).put("ControlURLSet", true)
                    .put("LoggedOut", false).put("LoggedOutSet", true)
                    .put("Hostname", hostname).put("HostnameSet", true)
                    .put("RouteAll", true).put("RouteAllSet", true)
                    .put("CorpDNS", true).put("CorpDNSSet", true)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Poziv localapija; vraća tijelo odgovora ili {@code null} ako status nije 2xx. */
    private String poziv(String metoda, String put, String tijelo) throws Exception {
        LocalAPIResponse r = app.callLocalAPI(30000, metoda, put, new Tijelo(tijelo));
        String tekst = tekst(r);
        if (r.statusCode() < 200 || r.statusCode() >= 300) {
            greska(put + " " + r.statusCode() + ": " + tekst);
            return null;
        }
        return tekst;
    }

    /** Pokretanje već prijavljenog uređaja, bez ključa. */
    private void pokreniBezKljuca() {
        try {
            LocalAPIResponse r = app.callLocalAPI(30000, "POST", "/localapi/v0/start",
                    new Tijelo(new JSONObject()
                            .put("UpdatePrefs", new JSONObject().put("WantRunning", true))
                            .toString()));
            if (r.statusCode() >= 300) greska("start " + r.statusCode() + ": " + tekst(r));
        } catch (Exception e) {
            greska("start: " + trag(e));
        }
    }

    /**
     * Each event ignores the network it is given and recomputes the choice through objaviPodlogu,
     * because the preferred underlying network may differ from the one that changed. Without a
     * ConnectivityManager nothing is watched.
     */
    private void pratiMrezu() {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        if (cm == null) return;
        NetworkRequest zahtjev = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        cm.registerNetworkCallback(zahtjev, new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) { objaviPodlogu(); }
            @Override public void onLinkPropertiesChanged(Network n, LinkProperties lp) { objaviPodlogu(); }
            @Override public void onLost(Network n) { objaviPodlogu(); }
        });
    }

    /** Javlja libtailscaleu trenutnu podlogu, ili prazne podatke ako je nema. */
    private void objaviPodlogu() {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        Network n = cm == null ? null : podloga(cm);
        LinkProperties lp = n == null ? null : cm.getLinkProperties(n);

        if (n == null || lp == null) {
            Libtailscale.onAndroidNetworkChanged("", 0, "", "");
            return;
        }
        objavi(n, lp);
    }

    /** Mreža s internetom koja nije VPN; WiFi i ethernet imaju prednost. */
    static Network podloga(ConnectivityManager cm) {
        Network najbolji = null;
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps == null) continue;
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;

            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return n;
            if (najbolji == null) najbolji = n;
        }
        return najbolji;
    }

    /** DNS poslužitelji, domene i zadani prolaz podloge; IPv4 prolaz ima prednost. */
    private static void objavi(Network n, LinkProperties lp) {
        StringBuilder dns = new StringBuilder();
        for (InetAddress a : lp.getDnsServers()) dns.append(a.getHostAddress()).append(' ');
        if (lp.getDomains() != null) dns.append('\n').append(lp.getDomains());

        String zadani = "";
        for (RouteInfo r : lp.getRoutes()) {
            if (r.isDefaultRoute() && r.getGateway() != null) {
                zadani = r.getGateway().getHostAddress();
                if (r.getGateway() instanceof Inet4Address) break;
            }
        }
        Libtailscale.onAndroidNetworkChanged(
                lp.getInterfaceName() != null ? lp.getInterfaceName() : "",
                n.getNetworkHandle(), zadani, dns.toString());
    }

    /**
     * Every line goes to logcat at debug level. It also becomes the stored error when jeGreska
     * matches the lowercased text, unless a Java-side error has been flagged; a null msg is
     * matched as "".
     */
    @Override public void log(String id, String msg) {
        Log.d(TAG, id + ": " + msg);
        String malo = msg == null ? "" : msg.toLowerCase(Locale.ROOT);
        Mesh mesh = jedini;
        if ((mesh == null || !mesh.javaGreska) && jeGreska(malo)) greska(id + ": " + msg);
    }

    /** Je li zapis greška; upozorenja i neuspjelo otvaranje TPM-a se ne broje. */
    static boolean jeGreska(String m) {
        if (m.contains("[warning]") || m.contains("health(warnable=")) return false;
        if (m.contains("tpm: error opening")) return false;
        return m.contains("error") || m.contains("fail")
                || m.contains("refused") || m.contains("unreachable");
    }

    @Override public void encryptToPref(String key, String val) {
        // The value is kept sealed with AES-GCM (Base64 of the 12-byte IV, then the ciphertext).
        // commit writes synchronously, so the value is stored before this call returns.
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, kljuc());
            // The cipher picks a fresh random IV on each init, so the same value seals differently
            // each time.
            byte[] iv = c.getIV(), sifra = c.doFinal(val.getBytes(StandardCharsets.UTF_8));
            // Layout is IV then ciphertext with the 16-byte GCM tag. For example, a 5-byte value
            // gives 12 + 5 + 16 = 33 bytes, stored as 44 Base64 characters.
            byte[] b = Arrays.copyOf(iv, iv.length + sifra.length);
            System.arraycopy(sifra, 0, b, iv.length, sifra.length);
            sp.edit().putString(key, Base64.getEncoder().encodeToString(b)).commit();
        } catch (GeneralSecurityException e) {
            // Security failures are rethrown unchecked, so a value that cannot be sealed is never
            // stored in plain form.
            throw new IllegalStateException("stanje mesha nije sifrirano", e);
        }
    }

    @Override public String decryptFromPref(String key) {
        // Returns null for a key never written, or for a value that does not open with this key.
        String s = sp.getString(key, null);
        if (s == null) return null;
        try {
            byte[] b = Base64.getDecoder().decode(s);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Relies on the layout written by encryptToPref: the first 12 bytes are the IV, with a
            // 128-bit tag. Bad Base64 or a value shorter than 12 bytes ends in the
            // IllegalArgumentException branch.
            c.init(Cipher.DECRYPT_MODE, kljuc(), new GCMParameterSpec(128, b, 0, 12));
            return new String(c.doFinal(b, 12, b.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "stanje mesha " + key + " nije otvoreno", e);
            return null;
        }
    }

    /**
     * The state store's AES key, made once. AndroidKeyStore holds it; where that store is missing,
     * it is kept in these private prefs, as Posta keeps its pair.
     */
    private synchronized SecretKey kljuc() throws GeneralSecurityException {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            // The alias is PREF, so the key is generated once and found on later calls.
            if (ks.containsAlias(PREF)) return (SecretKey) ks.getKey(PREF, null);
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            g.init(new KeyGenParameterSpec.Builder(PREF,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return g.generateKey();
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Log.i(TAG, "AndroidKeyStore nije dostupan, kljuc ide u postavke: " + e);
        }
        String s = sp.getString("kljuc", null);
        // The fallback key is stored as raw 256-bit bytes in Base64 under "kljuc"; it is written
        // with commit so it is saved before any value is sealed with it.
        if (s != null) return new SecretKeySpec(Base64.getDecoder().decode(s), "AES");
        KeyGenerator g = KeyGenerator.getInstance("AES");
        g.init(256);
        SecretKey novi = g.generateKey();
        sp.edit().putString("kljuc", Base64.getEncoder().encodeToString(novi.getEncoded())).commit();
        return novi;
    }

    /**
     * Example: prefs holding "statestore-profiles" and "kljuc" give ["profiles"].
     */
    @Override public String getStateStoreKeysJSON() {
        JSONArray a = new JSONArray();
        for (String k : sp.getAll().keySet()) {
            if (k.startsWith(PREFIKS)) a.put(k.substring(PREFIKS.length()));
        }
        return a.toString();
    }

    @Override public String getDeviceName() {
        return "toss-" + Oznaka.h16(ctx).substring(0, 6);
    }

    @Override public String getOSVersion() { return Build.VERSION.RELEASE; }
    @Override public long getSDKInt() { return Build.VERSION.SDK_INT; }
    @Override public String getInstallSource() { return "vellerix"; }
    /**
     * Every system policy key is reported as missing by throwing, so no policy values are supplied
     * to the Go side.
     */
    @Override public boolean getSyspolicyBooleanValue(String key) throws Exception { throw new Exception("no such key " + key); }
    @Override public String getSyspolicyStringValue(String key) throws Exception { throw new Exception("no such key " + key); }
    @Override public String getSyspolicyStringArrayJSONValue(String key) throws Exception { throw new Exception("no such key " + key); }

    /* Hardverska atestacija nije podržana. */
    @Override public boolean hardwareAttestationKeySupported() { return false; }
    @Override public String hardwareAttestationKeyCreate() throws Exception { throw new Exception("nema"); }
    @Override public byte[] hardwareAttestationKeyPublic(String k) throws Exception { throw new Exception("nema"); }
    @Override public byte[] hardwareAttestationKeySign(String k, byte[] c) throws Exception { throw new Exception("nema"); }
    @Override public void hardwareAttestationKeyLoad(String k) throws Exception { throw new Exception("nema"); }
    @Override public void hardwareAttestationKeyRelease(String k) {}

    /**
     * An empty array means no user CA certificates are passed to the Go side.
     */
    @Override public byte[] getUserCACertsPEM() { return new byte[0]; }
    @Override public boolean isChromeOS() { return false; }
    @Override public boolean isClientLoggingEnabled() { return false; }

    @Override public boolean shouldUseGoogleDNSFallback() { return false; }

    /**
     * Binds a Go-owned socket to the chosen underlying network so its traffic does not go back
     * into the VPN; returns false when there is no such network or the bind fails.
     */
    @Override public boolean bindSocketToNetwork(int fd) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        Network n = cm == null ? null : podloga(cm);
        if (n == null) return false;

        // adoptFd wraps the fd without duplicating it; detachFd in finally gives ownership back so
        // the descriptor stays open for the Go caller and is not closed when pfd is discarded.
        ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
        try {
            n.bindSocket(pfd.getFileDescriptor());
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            pfd.detachFd();
        }
    }

    /**
     * Lists each interface with its addresses and prefix lengths as JSON; addresses without a host
     * form are skipped. An interface whose details throw is left out entirely rather than failing
     * the whole list.
     */
    @Override public String getInterfacesAsJson() throws Exception {
        JSONArray out = new JSONArray();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            try {
                JSONArray addrs = new JSONArray();
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (ia.getAddress() == null || ia.getAddress().getHostAddress() == null) continue;
                    addrs.put(new JSONObject()
                            .put("ip", ia.getAddress().getHostAddress())
                            .put("prefixLen", ia.getNetworkPrefixLength()));
                }

                out.put(new JSONObject()
                        .put("name", ni.getName())
                        .put("index", ni.getIndex())
                        .put("mtu", ni.getMTU())
                        .put("up", ni.isUp())
                        .put("broadcast", ni.supportsMulticast())
                        .put("loopback", ni.isLoopback())
                        .put("pointToPoint", ni.isPointToPoint())
                        .put("multicast", ni.supportsMulticast())
                        .put("addrs", addrs));
            } catch (Exception ignored) {
            }
        }
        return out.toString();
    }

    /* Tijelo zahtjeva za localapi: cijeli sadržaj se vraća pri prvom čitanju, zatim null. */
    private static final class Tijelo implements InputStream {
        private byte[] body;
        Tijelo(String t) { this.body = t.getBytes(StandardCharsets.UTF_8); }
        /**
         * Hands over the bytes once and drops them, so a second read signals the end of the body;
         * a Tijelo serves one request only.
         */
        @Override public byte[] read() { byte[] b = body; body = null; return b; }
        @Override public void close() { body = null; }
    }

    /**
     * A null body becomes "" so callers can always parse or log the text.
     */
    static String tekst(LocalAPIResponse r) throws Exception {
        byte[] b = r.bodyBytes();
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }
}
