/*
 * Collects the tun settings libtailscale sends through VPNServiceBuilder calls into one Konfig and
 * hands it to the Uspostava service when establish runs. DNS servers and excluded routes are
 * ignored. Routes are parsed with MeshRute.prefiks and kept only when valid, and empty search
 * domains are dropped.
 */
package eu.vellerix.dpc;

import java.util.ArrayList;
import java.util.List;

import libtailscale.ParcelFileDescriptor;
import libtailscale.VPNServiceBuilder;

/**
 * Skuplja adrese, rute, domene i MTU koje tailscale zada za tun, a samo sučelje uspostavlja servis.
 */
final class MeshGraditelj implements VPNServiceBuilder {

    interface Uspostava {
        ParcelFileDescriptor uspostaviMesh(Konfig konfig) throws Exception;
    }

    static final class Konfig {
        /** Parovi: ip, duljina prefiksa. */
        final List<String[]> adrese = new ArrayList<>();
        final List<MeshRute.Prefiks> rute = new ArrayList<>();
        final List<String> domene = new ArrayList<>();
        /**
         * Default used when setMTU is never called or only gets out-of-range values; setMTU(576),
         * for example, leaves 1280.
         */
        int mtu = 1280;
    }

    private final Konfig konfig = new Konfig();
    private final Uspostava servis;

    MeshGraditelj(Uspostava servis) {
        this.servis = servis;
    }

    @Override public void addDNSServer(String dns) {}

    @Override public void addAddress(String ip, int prefiksLen) {
        // The prefix length is kept as text beside the address, unvalidated.
        konfig.adrese.add(new String[] { ip, String.valueOf(prefiksLen) });
    }

    @Override public void addRoute(String ip, int prefiksLen) {
        MeshRute.Prefiks p = MeshRute.prefiks(ip, prefiksLen);
        if (p != null) konfig.rute.add(p);
    }

    @Override public void excludeRoute(String ip, int prefiksLen) {}

    @Override public void addSearchDomain(String domena) {
        if (domena != null && !domena.isEmpty()) konfig.domene.add(domena);
    }

    @Override public void setMTU(int mtu) {
        // Vrijednosti izvan 1280..9000 se zanemaruju.
        if (mtu >= 1280 && mtu <= 9000) konfig.mtu = mtu;
    }

    /**
     * The same Konfig is passed on every call and never reset, so a second establish sees
     * everything added before it.
     */
    @Override public ParcelFileDescriptor establish() throws Exception {
        return servis.uspostaviMesh(konfig);
    }
}
