// Plain stand-in for the Tailscale mesh library (libtailscale), not the library: what the library asks
// of the app (logs, the state store, device and network facts).
package libtailscale;

public interface AppContext {
    void log(String tag, String msg);

    void encryptToPref(String key, String value);

    /** Null when the key was never written. */
    String decryptFromPref(String key);

    String getStateStoreKeysJSON();

    String getDeviceName();

    String getOSVersion();

    long getSDKInt();

    String getInstallSource();

    boolean getSyspolicyBooleanValue(String key) throws Exception;

    String getSyspolicyStringValue(String key) throws Exception;

    String getSyspolicyStringArrayJSONValue(String key) throws Exception;

    boolean hardwareAttestationKeySupported();

    String hardwareAttestationKeyCreate() throws Exception;

    byte[] hardwareAttestationKeyPublic(String id) throws Exception;

    byte[] hardwareAttestationKeySign(String id, byte[] data) throws Exception;

    void hardwareAttestationKeyLoad(String id) throws Exception;

    void hardwareAttestationKeyRelease(String id);

    byte[] getUserCACertsPEM();

    boolean isChromeOS();

    boolean isClientLoggingEnabled();

    boolean shouldUseGoogleDNSFallback();

    boolean bindSocketToNetwork(int fd);

    String getInterfacesAsJson() throws Exception;
}
