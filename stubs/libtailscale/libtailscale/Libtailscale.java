// Plain stand-in for the Tailscale mesh library (libtailscale), not the library. Its local API keeps the
// prefs and the login in the app's state store (AppContext.encryptToPref) and answers status, prefs,
// start and login-interactive; BackendState is NeedsLogin until a start with an AuthKey, then Running
// while WantRunning. A VPN request drives the service's builder once the backend runs. It has no mesh
// and never touches a network.
package libtailscale;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public final class Libtailscale {

    /** Key of the login and prefs; the app lists keys with the "statestore-" prefix as the state store. */
    static final String STANJE = "statestore-profil";

    private static Pozadina pozadina;

    private Libtailscale() {}

    /** Starts the backend with the prefs and login the app's state store kept. */
    public static Application start(String dataDir, String directFileRoot, boolean hwAttestation, AppContext ctx) {
        pozadina = new Pozadina(ctx);
        return pozadina;
    }

    /** The underlying network changed; ("", 0, "", "") means there is none. Only logged here. */
    public static void onAndroidNetworkChanged(String ifname, long networkHandle, String gateway, String dnsConfig) {
        Pozadina p = pozadina;
        if (p != null) p.ctx.log("netmon", ifname.isEmpty() ? "no underlying network" : "network " + ifname + " via " + gateway);
    }

    /** The app wants the tun: it is set up now if the backend runs, else when it starts running. */
    public static void requestVPN(IPNService s) {
        Pozadina p = pozadina;
        if (p != null) p.tun(s);
    }

    private static final class Pozadina implements Application {
        final AppContext ctx;
        private JSONObject prefs = new JSONObject();
        private boolean prijavljen;
        /** The service that asked for the tun. */
        private IPNService servis;
        /** The tun end handed over by the service. */
        private android.os.ParcelFileDescriptor drzi;

        Pozadina(AppContext ctx) {
            this.ctx = ctx;
            String s = ctx.decryptFromPref(STANJE);
            if (s == null) return;
            try {
                JSONObject o = new JSONObject(s);
                prefs = o.getJSONObject("Prefs");
                prijavljen = o.getBoolean("Prijavljen");
            } catch (JSONException e) {
                ctx.log("store", "bad state, starting logged out: " + e);
            }
        }

        @Override
        public synchronized LocalAPIResponse callLocalAPI(long timeoutMillis, String method, String endpoint,
                InputStream body) throws Exception {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (byte[] d; (d = body.read()) != null; ) b.write(d);
            body.close();
            String tijelo = b.toString(StandardCharsets.UTF_8);
            switch (method + " " + endpoint) {
                case "GET /localapi/v0/status?peers=false":
                    return odgovor(200, new JSONObject().put("BackendState", stanje()).toString());
                case "PATCH /localapi/v0/prefs": {
                    // Masked prefs: a field is applied only when its "<field>Set" is true.
                    JSONObject m = new JSONObject(tijelo);
                    for (Iterator<String> i = m.keys(); i.hasNext(); ) {
                        String k = i.next();
                        if (m.optBoolean(k + "Set")) prefs.put(k, m.get(k));
                    }
                    spremi();
                    return odgovor(200, prefs.toString());
                }
                case "POST /localapi/v0/start": {
                    boolean radio = "Running".equals(stanje());
                    JSONObject o = new JSONObject(tijelo);
                    JSONObject u = o.optJSONObject("UpdatePrefs");
                    if (u != null) for (Iterator<String> i = u.keys(); i.hasNext(); ) {
                        String k = i.next();
                        prefs.put(k, u.get(k));
                    }
                    if (!o.optString("AuthKey").isEmpty()) prijavljen = true;
                    spremi();
                    if (!radio) tun(servis);
                    return odgovor(204, null);
                }
                case "POST /localapi/v0/login-interactive":
                    // Nothing to browse to: a login here comes only from an AuthKey.
                    return odgovor(204, null);
                default:
                    return odgovor(404, "{\"error\":\"not found\"}");
            }
        }

        private String stanje() {
            if (!prijavljen) return "NeedsLogin";
            return prefs.optBoolean("WantRunning") ? "Running" : "Stopped";
        }

        private void spremi() throws JSONException {
            ctx.encryptToPref(STANJE, new JSONObject().put("Prefs", prefs).put("Prijavljen", prijavljen).toString());
        }

        /** Gives the service its tun settings, as the library does once it runs; the descriptor is kept. */
        synchronized void tun(IPNService s) {
            servis = s;
            if (s == null || !"Running".equals(stanje())) return;
            try {
                VPNServiceBuilder b = s.newBuilder();
                // The node's own mesh address, from the device name (there is no control server here).
                int h = ctx.getDeviceName().hashCode();
                b.addAddress("100." + (64 + (h >>> 16 & 63)) + "." + (h >>> 8 & 255) + "." + (h & 255), 32);
                b.setMTU(1280);
                android.os.ParcelFileDescriptor novi = android.os.ParcelFileDescriptor.adoptFd(b.establish().detach());
                if (drzi != null) drzi.close();
                drzi = novi;
                s.updateVpnStatus(true);
            } catch (Exception e) {
                ctx.log("vpn", "establish failed: " + e);
            }
        }

        private static LocalAPIResponse odgovor(int status, String tekst) {
            return new LocalAPIResponse() {
                @Override public long statusCode() { return status; }
                @Override public byte[] bodyBytes() { return tekst == null ? null : tekst.getBytes(StandardCharsets.UTF_8); }
            };
        }
    }
}
