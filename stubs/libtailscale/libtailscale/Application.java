// Plain stand-in for the Tailscale mesh library (libtailscale), not the library: the running backend.
package libtailscale;

public interface Application {
    /** Calls the local API, e.g. ("GET", "/localapi/v0/status?peers=false", body). */
    LocalAPIResponse callLocalAPI(long timeoutMillis, String method, String endpoint, InputStream body) throws Exception;
}
