// Stand-in support, not the product: TLS for the stand-ins that listen on loopback (vault, ntfy,
// DeChaos API). They share one self-signed certificate for 127.0.0.1 and localhost, made by the
// build with keytool (target/loopback.p12); runs and tests trust it through javax.net.ssl.trustStore.
package vault;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class Loopback {

    static final char[] LOZINKA = "vellerix".toCharArray();

    private Loopback() {}

    /** An HTTPS server on 127.0.0.1:port with the loopback certificate, not yet started. */
    public static HttpsServer posluzitelj(int port) throws Exception {
        String put = System.getProperty("loopback.keystore", "target/loopback.p12");
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", put);
            System.setProperty("javax.net.ssl.trustStorePassword", new String(LOZINKA));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(put)) {
            ks.load(in, LOZINKA);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, LOZINKA);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return s;
    }
}
