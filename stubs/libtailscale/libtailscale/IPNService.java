// Plain stand-in for the Tailscale mesh library (libtailscale), not the library: the app's VpnService
// as the library sees it.
package libtailscale;

public interface IPNService {
    String id();

    VPNServiceBuilder newBuilder();

    void close();

    void disconnectVPN();

    void updateVpnStatus(boolean up);
}
