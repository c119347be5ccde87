// Plain stand-in for the Tailscale mesh library (libtailscale), not the library: a local API reply.
package libtailscale;

public interface LocalAPIResponse {
    long statusCode();

    /** The whole reply body; null when there is none. */
    byte[] bodyBytes() throws Exception;
}
