// Plain stand-in for the Tailscale mesh library (libtailscale), not the library: a request body the app hands in.
package libtailscale;

public interface InputStream {
    /** The next chunk, or null at the end. */
    byte[] read() throws Exception;

    void close() throws Exception;
}
