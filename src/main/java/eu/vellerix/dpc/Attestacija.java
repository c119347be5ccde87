package eu.vellerix.dpc;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zahtjevi vaultu uz atestaciju ključa kad je platforma daje: lanac certifikata (Base64 DER) ide
 * u tijelo kao "lanac", a izazov ključa je SHA-256 tijela bez lanca.
 */
final class Attestacija {

    private static final String TAG = "VelleRixAtestacija";
    private static final String ALIAS = "vellerix-atestacija";

    private Attestacija() {
    }

    /** POST JSON-a uz atestaciju; status izvan 2xx ili nečitljiv odgovor je IOException. */
    static JSONObject post(String url, String tijelo) throws IOException {
        return post(url, tijelo, lanac(tijelo));
    }

    /**
     * Šalje atestaciju jednom po upisu, nakon provjerenog stanja. Bez atestacije na platformi
     * upis se samo označi kao obrađen.
     */
    static void mozdaPosalji(Context c) throws IOException, JSONException {
        var p = c.getSharedPreferences("atestacija", Context.MODE_PRIVATE);
        long vrijemeUpisa = Upis.odgovorVrijeme(c);
        if (!Upis.upisan(c) || p.getLong("poslano_za", -1) == vrijemeUpisa) return;
        var tijelo = new JSONObject().put("oznaka", Oznaka.dohvati(c)).toString();
        var lanac = lanac(tijelo);
        if (lanac != null) post(Upis.vaultUrl(c) + "/vault/api/uredjaj/atestacija", tijelo, lanac);
        p.edit().putLong("poslano_za", vrijemeUpisa).apply();
    }

    private static JSONObject post(String url, String tijelo, JSONArray lanac) throws IOException {
        try {
            if (lanac != null) tijelo = new JSONObject(tijelo).put("lanac", lanac).toString();
            var v = veza(url, tijelo);
            int s = v.getResponseCode();
            if (s / 100 != 2) throw new IOException(url + " HTTP " + s);
            try (InputStream in = v.getInputStream()) {
                return new JSONObject(PravilaKlijent.tekst(PravilaKlijent.dohvatiSve(in)));
            }
        } catch (JSONException e) {
            throw new IOException("odgovor nije JSON: " + url, e);
        }
    }

    /** Otvara https vezu, šalje JSON i čeka status; čitanje odgovora ostaje pozivatelju. */
    static HttpsURLConnection veza(String url, String tijelo) throws IOException {
        if (!(new URL(url).openConnection() instanceof HttpsURLConnection v)) {
            throw new IOException("vault nije https: " + url);
        }
        v.setRequestMethod("POST");
        v.setDoOutput(true);
        v.setConnectTimeout(8000);
        v.setReadTimeout(15000);
        v.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = v.getOutputStream()) {
            out.write(tijelo.getBytes(StandardCharsets.UTF_8));
        }
        v.getResponseCode();
        return v;
    }

    /** Lanac atestacije novog ključa u AndroidKeyStore, ili null kad ga platforma ne daje. */
    private static JSONArray lanac(String tijelo) {
        try {
            var g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            g.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(MessageDigest.getInstance("SHA-256")
                            .digest(tijelo.getBytes(StandardCharsets.UTF_8)))
                    .build());
            g.generateKeyPair();
            var ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Certificate[] lanac = ks.getCertificateChain(ALIAS);
            if (lanac == null) return null;
            var a = new JSONArray();
            for (var cert : lanac) a.put(Base64.getEncoder().encodeToString(cert.getEncoded()));
            return a;
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Log.i(TAG, "atestacija nije dostupna: " + e);
            return null;
        }
    }
}
