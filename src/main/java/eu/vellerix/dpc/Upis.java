package eu.vellerix.dpc;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upis uređaja u vault: PIN, poveznica ili predaja pri namještavanju. Odgovor vaulta i predani
 * podaci čuvaju se u vlastitoj datoteci postavki "upis".
 */
final class Upis {

    private static final String TAG = "VelleRixUpis";
    private static final String PREF = "upis";

    /** Ishod upisa ili pregleda. MREZA je sve što nije odgovor vaulta na PIN. */
    enum Ishod { OK, KRIVI_PIN, PREVISE, ZA_PROFIL, MREZA }

    /** HTTP status zadnjeg pregleda; 0 kad vault nije odgovorio. */
    static volatile int pregledStatus;

    private Upis() {
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Spremljeni odgovor upisa; prazan objekt prije upisa. */
    static JSONObject odgovor(Context c) {
        try {
            return new JSONObject(prefs(c).getString("odgovor", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** Kada je spremljen zadnji odgovor upisa (ms). */
    static long odgovorVrijeme(Context c) {
        return prefs(c).getLong("vrijeme", 0);
    }

    static boolean upisan(Context c) {
        return prefs(c).contains("odgovor");
    }

    /** Adresa vaulta u koji je uređaj upisan, bez kosih crta na kraju; prazno kad nije upisan. */
    static String vaultUrl(Context c) {
        return prefs(c).getString("vault", "");
    }

    /** Vault za upisani PIN: poznati, pa predani pri namještavanju, pa zadani iz assets/upis.json. */
    static String vaultZaUpis(Context c) {
        var v = vaultUrl(c);
        if (v.isEmpty()) v = prefs(c).getString("predan_vault", "");
        if (!v.isEmpty()) return v;
        try (InputStream in = c.getAssets().open("upis.json")) {
            return bezKose(new JSONObject(PravilaKlijent.tekst(PravilaKlijent.dohvatiSve(in)))
                    .optString("vault", ""));
        } catch (IOException | JSONException e) {
            Log.w(TAG, "zadani vault nije procitan", e);
            return "";
        }
    }

    /** Organizacija iz odgovora upisa, inače predana pri namještavanju; nikad null. */
    static String organizacija(Context c) {
        var o = odgovor(c).optString("naziv", "");
        return o.isEmpty() ? prefs(c).getString("predan_org", "") : o;
    }

    /** Način upisa ("kiosk", "cope", "profil") iz odgovora, inače predan pri namještavanju. */
    static String nacin(Context c) {
        var n = odgovor(c).optString("nacin", "");
        return n.isEmpty() ? prefs(c).getString("predan_nacin", "") : n;
    }

    /** Adresa Uprave iz odgovora, samo https; inače prazno. */
    static String uprava(JSONObject odgovor) {
        var u = odgovor.optString("uprava", "");
        return u.startsWith("https://") ? u : "";
    }

    /** PIN (i token prijenosa) je 8 znamenaka. */
    static boolean pinIspravan(String pin) {
        return pin != null && pin.matches("[0-9]{8}");
    }

    /** {url, token} iz poveznice vellerix:upis?url=…&token=…, ili null kad ne vrijedi. */
    static String[] izPoveznice(String poveznica) {
        if (poveznica == null) return null;
        var u = Uri.parse(poveznica);
        var dio = u.getEncodedSchemeSpecificPart();
        if (!"vellerix".equals(u.getScheme()) || dio == null || !dio.startsWith("upis?")) return null;
        var upit = new Uri.Builder().encodedQuery(dio.substring(5)).build();
        var url = upit.getQueryParameter("url");
        var token = upit.getQueryParameter("token");
        if (url == null || !pinIspravan(token)) return null;
        var v = Uri.parse(url);
        if (!"https".equals(v.getScheme()) || v.getHost() == null || v.getHost().isEmpty()) return null;
        return new String[]{bezKose(url), token};
    }

    /** Pregled onoga u što PIN upisuje (naziv, ime, nacin); null uz status u pregledStatus. */
    static JSONObject pregled(String url, String pin) {
        try {
            var v = Attestacija.veza(url + "/vault/api/upis/pregled",
                    new JSONObject().put("pin", pin).toString());
            pregledStatus = v.getResponseCode();
            return pregledStatus == HttpURLConnection.HTTP_OK ? citaj(v.getInputStream()) : null;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "pregled nije uspio", e);
            pregledStatus = 0;
            return null;
        }
    }

    static Ishod ishodZa(int status) {
        switch (status) {
            case HttpURLConnection.HTTP_OK: return Ishod.OK;
            case HttpURLConnection.HTTP_NOT_FOUND: return Ishod.KRIVI_PIN;
            case 429: return Ishod.PREVISE;
            case HttpURLConnection.HTTP_CONFLICT: return Ishod.ZA_PROFIL;
            default: return Ishod.MREZA;
        }
    }

    static Ishod izvrsiPin(Context c, String pin) {
        return upisi(c, vaultZaUpis(c), pin);
    }

    static Ishod izvrsiPoveznicu(Context c, String url, String token) {
        return upisi(c, url, token);
    }

    /**
     * Šalje PIN, oznaku, zamijenjeni uređaj i stranu; uz 200 sprema odgovor i vault, a predani
     * upis više ne čeka.
     */
    private static Ishod upisi(Context c, String url, String pin) {
        try {
            var p = prefs(c);
            var tijelo = new JSONObject().put("pin", pin).put("oznaka", Oznaka.dohvati(c))
                    .put("strana", Profil.uProfilu(c) ? Profil.NACIN_PROFIL : "uredjaj");
            var z = p.getString("zamjenjuje", "");
            if (!z.isEmpty()) tijelo.put("zamjenjuje", z);
            var v = Attestacija.veza(url + "/vault/api/upis", tijelo.toString());
            var ishod = ishodZa(v.getResponseCode());
            if (ishod != Ishod.OK) return ishod;
            var odgovor = citaj(v.getInputStream());
            p.edit().putString("odgovor", odgovor.toString())
                    .putLong("vrijeme", System.currentTimeMillis())
                    .putString("vault", bezKose(url))
                    .remove("predan_token").apply();
            Log.i(TAG, "upisan u " + odgovor.optString("naziv"));
            return Ishod.OK;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "upis nije uspio", e);
            return Ishod.MREZA;
        }
    }

    /** Podaci upisa predani pri namještavanju (AdminReceiver); null se ne sprema. */
    static void predaj(Context c, String vault, String token, String nacin, String organizacija) {
        var e = prefs(c).edit();
        if (vault != null) e.putString("predan_vault", bezKose(vault));
        if (token != null) e.putString("predan_token", token);
        if (nacin != null) e.putString("predan_nacin", nacin);
        if (organizacija != null) e.putString("predan_org", organizacija);
        e.apply();
    }

    /** Dovršava predani upis; nakon mrežne greške pokušava opet pri sljedećem pozivu. */
    static void izvrsi(Context c) {
        try {
            var p = prefs(c);
            var token = p.getString("predan_token", "");
            if (token.isEmpty()) return;
            var ishod = upisi(c, p.getString("predan_vault", ""), token);
            Log.i(TAG, "predani upis: " + ishod);
            if (ishod != Ishod.MREZA) p.edit().remove("predan_token").apply();
        } catch (RuntimeException e) {
            Log.w(TAG, "predani upis nije izvrsen", e);
        }
    }

    /** Oznaka uređaja koji ovaj upis zamjenjuje; null je briše. */
    static void spremiZamjenu(Context c, String zamjenjuje) {
        var e = prefs(c).edit();
        if (zamjenjuje == null) e.remove("zamjenjuje");
        else e.putString("zamjenjuje", zamjenjuje);
        e.apply();
    }

    /** PIN je za poslovni profil, a ova instalacija nije u profilu. */
    static boolean zaDruguStranu(Context c, JSONObject pregled) {
        return pregled != null && Profil.NACIN_PROFIL.equals(pregled.optString("nacin"))
                && !Profil.uProfilu(c);
    }

    /** Treba li PIN: nije upisan i ne čeka predani upis. */
    static boolean trebaPin(Context c) {
        return !upisan(c) && prefs(c).getString("predan_token", "").isEmpty();
    }

    /** Pamti obrađeni token kao SHA-256 sažetak. */
    static void oznaciPoveznicu(Context c, String token) {
        var p = prefs(c);
        Set<String> obradjene = new HashSet<>(p.getStringSet("obradjene", new HashSet<>()));
        obradjene.add(Izgled.sha256(token));
        p.edit().putStringSet("obradjene", obradjene).apply();
    }

    static boolean poveznicaObradjena(Context c, String token) {
        return prefs(c).getStringSet("obradjene", new HashSet<>()).contains(Izgled.sha256(token));
    }

    /** Šalje izvještaj o usklađenosti na vault kad je uređaj upisan. */
    static void izvijesti(Context c, String tijelo) {
        if (!upisan(c) || vaultUrl(c).isEmpty()) return;
        try {
            int s = Izvjestaj.posalji(vaultUrl(c), tijelo);
            if (s != HttpURLConnection.HTTP_OK) Log.w(TAG, "izvjestaj: HTTP " + s);
        } catch (IOException e) {
            Log.w(TAG, "izvjestaj nije poslan", e);
        }
    }

    private static JSONObject citaj(InputStream in) throws IOException, JSONException {
        try (in) {
            return new JSONObject(PravilaKlijent.tekst(PravilaKlijent.dohvatiSve(in)));
        }
    }

    private static String bezKose(String url) {
        return url.replaceAll("/+$", "");
    }
}
