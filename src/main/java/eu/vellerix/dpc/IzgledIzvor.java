package eu.vellerix.dpc;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Učitavanje izgleda: kopija u filesDir, pa ugradjeni izgled.json, pa zadani. Uz vrijedeći paket
 * pravila izgled se spaja s njim. Slike iz izgleda preuzimaju se i provjeravaju po sažetku.
 */
public final class IzgledIzvor {

    private static final String TAG = "VelleRixIzgled";

    /** Ime datoteke izgleda u filesDir i u assets. */
    public static final String DATOTEKA = "izgled.json";

    /**
     * The 5 MiB cap applies to every readAll call (assets and downloads), and to local image files
     * through their length.
     */
    private static final int MAKS_SLIKA = 5 * 1024 * 1024;

    private IzgledIzvor() {
    }

    /** Lokalni izgled, ili lokalni spojen s vrijedećim paketom pravila kad ga ima. */
    public static Izgled ucitaj(Context context) {
        // The local layout is loaded first so that it stays the result whenever the merge fails.
        Izgled lokalni = ucitajLokalni(context);
        JSONObject paket = PravilaKlijent.vrijedeca(context);
        if (paket == null) return lokalni;
        try {
            // The merge works on the raw local JSON text, not on the parsed Izgled.
            return Izgled.parse(PaketPravila.spoji(lokalniJson(context), paket));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "spajanje paketa i izgleda nije uspjelo", e);
            return lokalni;
        }
    }

    /** JSON lokalne kopije ako je ispravan, inače ugradjenog; "{}" ako ni njega nema. */
    private static String lokalniJson(Context context) {
        File file = new File(context.getFilesDir(), DATOTEKA);
        if (file.isFile()) {
            try {
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // Parsed only to validate. An invalid copy falls through to the bundled asset, in
                // the same order as ucitajLokalni.
                Izgled.parse(json);
                return json;
            } catch (IOException | IllegalArgumentException ignorirano) {
                // Neispravna kopija: koristi se ugradjeni izgled.
            }
        }
        try (InputStream in = context.getAssets().open(DATOTEKA)) {
            // The asset text is returned without validation. If it is invalid, the parse after the
            // merge throws and ucitaj returns lokalni.
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "{}";
        }
    }

    /** Učitava izgled: datoteka iz filesDir, pa ugradjena, pa zadana. Nikad ne baca. */
    private static Izgled ucitajLokalni(Context context) {
        File file = new File(context.getFilesDir(), DATOTEKA);
        if (file.isFile()) {
            try {
                String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                return Izgled.parse(json);
            } catch (IOException | IllegalArgumentException e) {
                Log.w(TAG, "izgled.json u filesDir nije ispravan, koristim ugradjeni", e);
            }
        }
        try (InputStream in = context.getAssets().open(DATOTEKA)) {
            return Izgled.parse(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "ugradjeni izgled.json nije ispravan, koristim zadani", e);
            return Izgled.zadani();
        }
    }

    /** Sprema preuzeti izgled na disk. Ispravnost se provjerava prije zapisivanja. */
    public static boolean spremi(Context context, String json) {
        try {
            Izgled.parse(json); // neispravan izgled se ne sprema
            File cilj = new File(context.getFilesDir(), DATOTEKA);
            Files.write(cilj.toPath(), json.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "izgled nije spremljen", e);
            return false;
        }
    }

    /**
     * Slika iz izgleda (https ili apsolutna putanja), provjerena sažetkom i spremljena u filesDir.
     * Vraća null ako nije dostupna ili se sažetak ne podudara.
     */
    public static File slika(Context context, String oznaka, String url, String sha256) {
        if (url == null || url.isEmpty() || sha256 == null || sha256.isEmpty()) return null;
        // The file name uses the first 16 digest characters, so a new digest never picks up an old
        // file. Cached bytes are hashed again before use.
        File kesirana = izKesa(context, oznaka, sha256);
        if (kesirana != null) return kesirana;
        File odrediste = new File(context.getFilesDir(),
                "izgled-" + oznaka + "-" + sha256.substring(0, 16));
        try {
            byte[] sadrzaj;
            if (url.startsWith("https://")) {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(8_000);
                con.setReadTimeout(15_000);
                try (InputStream in = con.getInputStream()) {
                    sadrzaj = readAll(in);
                }
            } else if (url.startsWith("/")) {
                File izvor = new File(url);
                // A missing file reports length 0 and then fails in readAllBytes.
                if (izvor.length() > MAKS_SLIKA) return null;
                sadrzaj = Files.readAllBytes(izvor.toPath());
            } else {
                return null;
            }
            // Checked before writing, so a file is stored only when its content matches the
            // digest.
            if (!Izgled.sha256Podudara(sadrzaj, sha256)) {
                Log.w(TAG, "sazetak slike " + oznaka + " se ne podudara, slika se ne koristi");
                return null;
            }
            try (FileOutputStream out = new FileOutputStream(odrediste)) {
                out.write(sadrzaj);
            }
            return odrediste;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "slika " + oznaka + " nije dostupna", e);
            return null;
        }
    }

    /** Spremljena slika bez mreže: null ako je nema ili se sažetak ne podudara. */
    public static File izKesa(Context context, String oznaka, String sha256) {
        if (sha256 == null || sha256.isEmpty()) return null;
        File cache = new File(context.getFilesDir(), "izgled-" + oznaka + "-" + sha256.substring(0, 16));
        try {
            if (cache.isFile() && Izgled.sha256Podudara(Files.readAllBytes(cache.toPath()), sha256)) {
                return cache;
            }
        } catch (IOException | RuntimeException e) {
            // Nečitljiva kopija: kao da je nema.
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // The size is checked after each write, so at most one buffer beyond MAKS_SLIKA is held
        // before failing.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (out.size() > MAKS_SLIKA) throw new IOException("preveliko");
        }
        return out.toByteArray();
    }
}
