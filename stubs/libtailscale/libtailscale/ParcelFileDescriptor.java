// Plain stand-in for the Tailscale mesh library (libtailscale), not the library: the tun descriptor
// the service hands over.
package libtailscale;

public interface ParcelFileDescriptor {
    /** Gives up the descriptor; the library owns it from then on. */
    int detach() throws Exception;
}
