/*
 * Downloads filter lists and known-domain lists over HTTPS from the base address in the enrolment
 * response. Each file is checked against a detached Base64 signature using the public key from
 * that response, then saved in the app's files directory. osvjezi does all network work. For each
 * category it first tries a delta against the stored list and falls back to the full list.
 * Known-domain files are refetched at most every 20 hours. filtar reads only the stored files and
 * combines them with the layout into a DnsFilter, so it keeps working with the last good lists
 * when offline.
 */
package eu.vellerix.dpc;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mrežna strana lista iz Zajednica.java: preuzima liste i popise poznatih,
 * provjerava njihov potpis i sprema ih lokalno.
 */
public final class ListeKlijent {

    private static final String TAG = "VelleRixListe";

    private ListeKlijent() {}

    private static File datoteka(Context c, String ime) {
        return new File(c.getFilesDir(), ime);
    }

    /** Zadnja lokalna lista kategorije, ili null. */
    static Zajednica.Lista lokalna(Context c, String kategorija) {
        // A missing or unreadable file and a list that parseLista rejects both give null. osvjezi
        // treats null as "no local list", and filtar skips it.
        try {
            return Zajednica.parseLista(new String(
                    Files.readAllBytes(datoteka(c, "lista-" + kategorija + ".json").toPath()),
                    StandardCharsets.UTF_8));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Osvježava liste kategorija (delta ako postoji lokalna, inače puna) i
     * popise poznatih. Sve mora biti potpisano ključem iz odgovora Uprave.
     */
    public static void osvjezi(Context c, Izgled izgled) {
        JSONObject odg = Upis.odgovor(c);
        if (odg == null) return;
        String osnova = odg.optString("url", "");
        String kljucB64 = odg.optString("kljuc", "");
        // Nothing is fetched without an https base, a non-empty key and Mesh.gore() returning
        // true. A key that is not valid Base64 also ends the call.
        if (!osnova.startsWith("https://") || kljucB64.isEmpty() || !Mesh.gore()) return;
        byte[] javni;
        try {
            javni = Base64.getDecoder().decode(kljucB64);
        } catch (IllegalArgumentException e) {
            return;
        }
        // Trailing slashes are stripped first, so a base ending in "//" still yields a single "/"
        // before "vellerix/liste/".
        String osnovaListi = osnova.replaceAll("/+$", "") + "/vellerix/liste/";

        for (String kategorija : izgled.filtarKategorije) {
            try {
                Zajednica.Lista stara = lokalna(c, kategorija);
                String tijelo = null;
                if (stara != null) {
                    try {
                        // Delta path. The delta and its signature are fetched separately. A bad
                        // signature, or primijeniDelta returning null, leaves tijelo null, so the
                        // full list is downloaded below.
                        byte[] podaci = PravilaKlijent.dohvati(osnovaListi + kategorija + "-delta.json");
                        if (potpisan(javni, podaci,
                                PravilaKlijent.dohvati(osnovaListi + kategorija + "-delta.json.sig"))) {
                            Zajednica.Lista nova = Zajednica.primijeniDelta(stara,
                                    PravilaKlijent.tekst(podaci));
                            if (nova == stara) continue; // nema promjene
                            if (nova != null) tijelo = Zajednica.serijaliziraj(nova);
                        }
                    } catch (IOException ex) {
                        // nema delte: preuzima se puna lista
                    }
                }
                if (tijelo == null) {
                    // Full path. A bad signature throws, so the catch below logs it and the stored
                    // list stays in force.
                    byte[] puno = PravilaKlijent.dohvati(osnovaListi + kategorija + ".json");
                    if (!potpisan(javni, puno,
                            PravilaKlijent.dohvati(osnovaListi + kategorija + ".json.sig"))) {
                        throw new IOException("potpis liste nije ispravan");
                    }
                    tijelo = PravilaKlijent.tekst(puno);
                    Zajednica.parseLista(tijelo); // provjera da se lista da pročitati
                }
                // The list is written to a .novo file first and then moved over the real file, so
                // a failed write leaves the previous list intact.
                Files.write(datoteka(c, "lista-" + kategorija + ".json.novo").toPath(),
                        tijelo.getBytes(StandardCharsets.UTF_8));
                Files.move(datoteka(c, "lista-" + kategorija + ".json.novo").toPath(),
                        datoteka(c, "lista-" + kategorija + ".json").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "lista " + kategorija + " nije osvjezena, vrijedi zadnja", e);
            }
        }
        // Popis poznatih osvježava se najviše jednom u 20 sati.
        for (String narod : izgled.filtarPoznate) {
            File lok = datoteka(c, "poznate-" + narod + ".json");
            // 20 hours is 72,000,000 ms, and a file younger than that is kept. The file's
            // timestamp changes only after a successful download, so after a failure the next call
            // tries again.
            if (lok.isFile() && System.currentTimeMillis() - lok.lastModified() < 20L * 3600_000) {
                continue;
            }
            try {
                byte[] podaci = PravilaKlijent.dohvati(osnovaListi + "poznate-" + narod + ".json");
                if (!potpisan(javni, podaci, PravilaKlijent.dohvati(
                        osnovaListi + "poznate-" + narod + ".json.sig"))) {
                    throw new IOException("potpis popisa nije ispravan");
                }
                // Known-domain data is stored exactly as received once the signature checks out.
                // Its JSON is parsed only later, in filtar.
                Files.write(lok.toPath(), podaci);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "popis poznatih " + narod + " nije osvjezen", e);
            }
        }
    }

    /**
     * The .sig file holds Base64 text. trim removes surrounding whitespace such as a trailing
     * newline, and text that is not valid Base64 counts as unsigned.
     */
    private static boolean potpisan(byte[] javni, byte[] podaci, byte[] sigB64) {
        try {
            return Zajednica.potpisIspravan(javni, podaci,
                    Base64.getDecoder().decode(PravilaKlijent.tekst(sigB64).trim()));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Gradi DNS filtar iz izgleda i lokalnih lista: blokirane domene iz lista
     * kategorija, iznimke uz popise poznatih, i dopuštene domene.
     */
    public static DnsFilter filtar(Context c, Izgled izgled) {
        // Computed in every mode but used only in whitelist mode, where it becomes the domain
        // list.
        List<String> dopustene = TossVpnService.dopustene(izgled);
        Set<String> blokirane = new HashSet<>();
        Set<String> poznate = new HashSet<>(izgled.filtarIznimke);
        // In "whitelist" mode no list files are read. blokirane stays empty, and poznate holds only
        // filtarIznimke.
        if (!DnsFilter.WHITELIST.equals(izgled.filtarNacin)) {
            List<Zajednica.Lista> liste = new ArrayList<>();
            for (String kategorija : izgled.filtarKategorije) {
                Zajednica.Lista l = lokalna(c, kategorija);
                if (l != null) liste.add(l);
            }
            // Categories with no usable local file are left out. filtarPrag and the exceptions go
            // to Zajednica.blokirane, which builds the blocked set from the lists present.
            blokirane = Zajednica.blokirane(liste, izgled.filtarPrag,
                    new Zajednica.Izuzeci(izgled.filtarIznimke));
            for (String narod : izgled.filtarPoznate) {
                try {
                    JSONArray niz = new JSONObject(new String(Files.readAllBytes(
                            datoteka(c, "poznate-" + narod + ".json").toPath()),
                            StandardCharsets.UTF_8)).optJSONArray("domene");
                    if (niz != null) {
                        for (int i = 0; i < niz.length(); i++) {
                            // Each domain is passed through DnsFilter.normaliziraj before it joins
                            // the exceptions. A missing file or invalid JSON skips that list only.
                            poznate.add(DnsFilter.normaliziraj(niz.optString(i, "")));
                        }
                    }
                } catch (IOException | JSONException e) {
                    // nema popisa: preskače se
                }
            }
        }
        // U načinu "whitelist" vrijede dopuštene domene, inače domene iz izgleda.
        List<String> domene = new ArrayList<>(
                DnsFilter.WHITELIST.equals(izgled.filtarNacin) ? dopustene : izgled.filtarDomene);
        return new DnsFilter(izgled.filtarNacin, domene,
                blokirane, izgled.filtarNeocijenjene, poznate);
    }
}
