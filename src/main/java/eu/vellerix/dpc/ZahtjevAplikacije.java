package eu.vellerix.dpc;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zahtjev za novu aplikaciju s uređaja. Dva načina (kanal zavisi o upisu
 * u vault):
 *  - neupisan: POST {"paket","razlog"} na zahtjev_url, uz spremljeni token
 *    u Authorization headeru, ako postoji;
 *  - upisan: POST na /vault/api/uredjaj/zahtjev s oznakom uređaja.
 */
public final class ZahtjevAplikacije {

    public static final String EXTRA_TOKEN = "zahtjev_token";

    private ZahtjevAplikacije() {
    }

    /** Tijelo zahtjeva; razlog je opcionalan i skraćuje se na 500 znakova. */
    public static String json(String paket, String razlog) {
        // The package is trimmed before validation, so surrounding spaces do not make it invalid.
        String p = paket == null ? null : paket.trim();
        if (!Izgled.ispravanPaket(p)) {
            throw new IllegalArgumentException("neispravno ime paketa");
        }
        String r = razlog == null ? "" : razlog.trim();
        // A null reason becomes "". A longer reason keeps only its first 500 characters.
        if (r.length() > 500) r = r.substring(0, 500);
        try {
            return new JSONObject().put("paket", p).put("razlog", r).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Vault oblik s oznakom uređaja; umjesto paketa prihvaća i naziv aplikacije. */
    public static String jsonVault(String oznaka, String paket, String razlog) {
        try {
            String p = paket == null ? "" : paket.trim();
            if (Izgled.ispravanPaket(p)) {
                // A valid package reuses json() and then adds oznaka, so both forms trim and cut
                // the reason the same way.
                return new JSONObject(json(p, razlog)).put("oznaka", oznaka).toString();
            }
            // Anything that is not a valid package is sent as an app name. If the cleaned name is
            // empty, this throws IllegalArgumentException.
            String naziv = naziv(p);
            if (naziv.isEmpty()) throw new IllegalArgumentException("naziv aplikacije");
            String r = razlog == null ? "" : razlog.trim();
            if (r.length() > 500) r = r.substring(0, 500);
            return new JSONObject()
                    .put("naziv", naziv)
                    .put("razlog", r)
                    .put("oznaka", oznaka)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Očišćen naziv aplikacije (2–80 znakova) ili prazan niz. */
    static String naziv(String unos) {
        // Angle brackets and control characters are removed before the trim and the length check.
        // For example, "<a>" becomes "a", which has length 1, so "" is returned.
        String u = unos == null ? "" : unos.replaceAll("[<>\\p{Cntrl}]", "").trim();
        return u.length() < 2 || u.length() > 80 ? "" : u;
    }

    /** Ono što korisnik može poslati: paket ili naziv u upisanom režimu. */
    public static boolean ispravanUnos(Context kontekst, Izgled izgled, String unos) {
        String u = unos == null ? "" : unos.trim();
        if (Izgled.ispravanPaket(u)) return true;
        // A name on its own is accepted only when the vault channel is usable, which is the same
        // channel posalji will pick.
        return Upis.upisan(kontekst) && !Upis.vaultUrl(kontekst).isEmpty() && !naziv(u).isEmpty();
    }

    public static boolean moguce(Context kontekst, Izgled izgled) {
        // Because && binds tighter than ||, this is true when enrolled with a vault URL, or when a
        // request URL is set.
        return Upis.upisan(kontekst) && !Upis.vaultUrl(kontekst).isEmpty()
                || !izgled.zahtjevUrl.isEmpty();
    }

    /** Sprema token za zahtjeve; prazan se zanemaruje. */
    public static void spremiToken(Context kontekst, String token) {
        if (token == null || token.trim().isEmpty()) return;
        kontekst.getSharedPreferences("zahtjev", Context.MODE_PRIVATE)
                .edit().putString("token", token.trim()).apply();
    }

    /**
     * Mrežni poziv; vraća HTTP kôd. Poziv se vrši izvan glavne niti.
     * @throws IOException pri mrežnoj pogrešci
     */
    public static int posalji(Context kontekst, Izgled izgled, String paket, String razlog)
            throws IOException {
        // This is the same condition as in moguce and ispravanUnos. Vault mode ignores zahtjevUrl
        // and the saved token.
        boolean vault = Upis.upisan(kontekst) && !Upis.vaultUrl(kontekst).isEmpty();
        if (!vault && izgled.zahtjevUrl.isEmpty()) {
            throw new IOException("Adresa za zahtjeve nije postavljena.");
        }
        // In non-vault mode, an invalid package makes json() throw IllegalArgumentException before
        // any connection is opened.
        String tijelo = vault
                ? jsonVault(Oznaka.dohvati(kontekst), paket, razlog)
                : json(paket, razlog);
        byte[] bajti = tijelo.getBytes(StandardCharsets.UTF_8);
        // The saved token is sent only on the non-vault channel. A missing token gives "", so no
        // Authorization header is set.
        String token = vault ? ""
                : kontekst.getSharedPreferences("zahtjev", Context.MODE_PRIVATE)
                        .getString("token", "");
        URL url = new URL(vault
                ? Upis.vaultUrl(kontekst) + "/vault/api/uredjaj/zahtjev"
                : izgled.zahtjevUrl);
        HttpURLConnection veza = (HttpURLConnection) url.openConnection();
        veza.setRequestMethod("POST");
        veza.setDoOutput(true);
        veza.setConnectTimeout(8000);
        veza.setReadTimeout(15000);
        veza.setRequestProperty("Content-Type", "application/json");
        if (!token.isEmpty()) veza.setRequestProperty("Authorization", "Bearer " + token);
        // The body is written and the stream closed before getResponseCode, which then waits for
        // the reply within the 15 s read timeout.
        try (OutputStream izlaz = veza.getOutputStream()) {
            izlaz.write(bajti);
        }
        try {
            return veza.getResponseCode();
        } finally {
            veza.disconnect();
        }
    }
}
