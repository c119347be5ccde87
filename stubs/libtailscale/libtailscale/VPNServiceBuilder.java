// Plain stand-in for the Tailscale mesh library (libtailscale), not the library: the tun settings the
// library gives the Android VpnService.
package libtailscale;

public interface VPNServiceBuilder {
    void addDNSServer(String dns);

    void addAddress(String ip, int prefixLen);

    void addRoute(String ip, int prefixLen);

    void excludeRoute(String ip, int prefixLen);

    void addSearchDomain(String domain);

    void setMTU(int mtu);

    ParcelFileDescriptor establish() throws Exception;
}
