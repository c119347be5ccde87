package eu.vellerix.dpc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Imena usluga u meshu i njihove adrese.
 */
public final class MeshImena {

    static final Pattern MESH4 = Pattern.compile("^100\\.(6[4-9]|[7-9]\\d|1[01]\\d|12[0-7])\\.\\d{1,3}\\.\\d{1,3}$");
    static final Pattern MESH6 = Pattern.compile("^fd7a:115c:a1e0:[0-9a-f:]+$");
    /**
     * Needs at least one dot and lower case only, so names are lower-cased before matching.
     */
    static final Pattern DOMENA = Pattern.compile("^([a-z0-9-]+\\.)+[a-z0-9-]{2,63}$");

    private MeshImena() {}

    /** Domaćin iz https adrese, bez puta i porta, malim slovima; prazno za sve ostalo. */
    static String domacin(String url) {
        if (url == null || !url.startsWith("https://")) return "";
        String h = url.substring("https://".length());
        int kos = h.indexOf('/');
        if (kos >= 0) h = h.substring(0, kos);
        int dve = h.indexOf(':');
        if (dve >= 0) h = h.substring(0, dve);
        return h.toLowerCase(Locale.ROOT);
    }

    private static byte[] ip(String zapis) {
        try {
            return InetAddress.getByName(zapis).getAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Slaže mapu ime -> adrese iz usluga s mesh IPv4 adresama i, uz zastavicu, dodaje vaultov
     * domaćin s njegovim mesh adresama kad se razlikuje od domaćina mesh_urla.
     */
    public static Map<String, List<byte[]>> slozi(
            JSONObject usluge, String vaultUrl, JSONObject stanje, boolean meshSpojen) {
        Map<String, List<byte[]>> mapa = new HashMap<>();

        JSONObject cat = usluge == null ? null : usluge.optJSONObject("usluge");
        if (cat != null) {
            Iterator<String> ki = cat.keys();
            while (ki.hasNext()) {
                JSONObject u = cat.optJSONObject(ki.next());
                if (u == null) continue;
                String ime = u.optString("ime", "").toLowerCase(Locale.ROOT);
                String ip = u.optString("ip", "");
                // A name given by several services collects all their addresses in one list.
                if (DOMENA.matcher(ime).matches() && MESH4.matcher(ip).matches()) {
                    mapa.computeIfAbsent(ime, k -> new ArrayList<>()).add(ip(ip));
                }
            }
        }

        if (meshSpojen && stanje != null) {
            String vlastiti = domacin(vaultUrl);
            String meshDomacin = domacin(stanje.optString("mesh_url", ""));
            String ip4 = stanje.optString("vault_mesh_ip", "");
            String ip6 = stanje.optString("vault_mesh_ip6", "");
            // Applies only while the mesh is connected, when the vault's host differs from our own
            // and its IPv4 matches MESH4. It is stored under our own host, replacing any service
            // entry of that name. IPv6 is added only if it matches MESH6.
            if (!vlastiti.isEmpty() && !meshDomacin.isEmpty() && !meshDomacin.equals(vlastiti)
                    && MESH4.matcher(ip4).matches()) {
                List<byte[]> adrese = new ArrayList<>();
                adrese.add(ip(ip4));
                if (MESH6.matcher(ip6).matches() && ip(ip6) != null) adrese.add(ip(ip6));
                mapa.put(vlastiti, adrese);
            }
        }
        return mapa;
    }
}
