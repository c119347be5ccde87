package eu.vellerix.dpc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Odluka DNS filtra. U whitelist modu prolaze samo navedene domene i njihove
 * poddomene; u blacklist modu blokiraju se navedene i zajednicke domene, a u
 * modu odobrenja prolaze jos samo ocijenjene i sistemske domene.
 */
public final class DnsFilter {

    public static final String BLACKLIST = "blacklist";
    public static final String WHITELIST = "whitelist";

    // Sistemske domene koje u modu odobrenja uvijek prolaze.
    private final Set<String> ocijenjeneSustav = new HashSet<>(Arrays.asList(
            "flare.sustav.example", "mesh.sustav.example",
            "dechaos.sustav.example", "apk.sustav.example"));

    private final boolean whitelist;

    // Zajednicki popis blokiranih domena.
    private final Set<String> zajednicke;
    // Registrabilne domene koje je korisnik ocijenio (mod odobrenja).
    private final Set<String> ocijenjene;
    // Propusta li se samo ocijenjeno; nikad u whitelist modu.
    private final boolean odobrenje;
    private final List<String> domene;

    public DnsFilter(String rezim, List<String> domene) {
        // With no shared list, no ratings and "dopusteno", approval mode is off and only the
        // configured domains matter.
        this(rezim, domene, Collections.emptySet(), "dopusteno",
                Collections.emptySet());
    }

    public DnsFilter(String rezim, List<String> domene,
                     Set<String> zajednicke, String nerazvrstano,
                     Set<String> ocijenjene) {
        this.whitelist = WHITELIST.equals(rezim);
        this.zajednicke = zajednicke;
        // Approval mode never applies to a whitelist profile.
        this.odobrenje = !whitelist && "odobrenje".equals(nerazvrstano);
        Set<String> roditelji = new HashSet<>();
        // Ratings are stored as Zajednica.registrabilna of each entry, and queries are reduced the
        // same way, so one rating covers every host that reduces to it.
        for (String d : ocijenjene) {
            roditelji.add(Zajednica.registrabilna(d));
        }
        this.ocijenjene = roditelji;
        // Entries are normalized, and empty entries and duplicates are dropped, keeping first-seen
        // order.
        List<String> dedupl = new ArrayList<>();
        for (String d : domene) {
            String n = normaliziraj(d);
            if (!n.isEmpty() && !dedupl.contains(n)) dedupl.add(n);
        }
        this.domene = Collections.unmodifiableList(dedupl);
    }

    /** Je li ovo whitelist profil. */
    public boolean jeWhitelist() {
        return whitelist;
    }

    /** Prolazi li upit (domena i njene poddomene). */
    public boolean dopusteno(String upit) {
        String q = normaliziraj(upit);
        // An empty query is blocked in every mode.
        if (q.isEmpty()) return false;
        boolean navedena = false;
        for (String d : domene) {
            // Matching on "." + d stops "badexample.com" from matching "example.com".
            if (q.equals(d) || q.endsWith("." + d)) {
                navedena = true;
                break;
            }
        }
        // A whitelist ignores both the shared list and approval mode.
        if (whitelist) return navedena;
        // Navedene i zajednicke domene se blokiraju.
        if (navedena || uSkupu(zajednicke, q)) return false;
        // U modu odobrenja prolazi samo ocijenjeno ili sistemsko.
        return !odobrenje || ocijenjene.contains(Zajednica.registrabilna(q))
                || uSkupu(ocijenjeneSustav, q);
    }

    /** Pogodak po desnoj labeli: s upita se skida lijeva labela dok se ne nade u skupu. */
    static boolean uSkupu(Set<String> skup, String q) {
        if (skup.isEmpty()) return false;
        String ostatak = q;
        // For "a.b.c" this checks "a.b.c", then "b.c", then "c".
        while (true) {
            if (skup.contains(ostatak)) return true;
            int tocka = ostatak.indexOf('.');
            if (tocka < 0) return false;
            ostatak = ostatak.substring(tocka + 1);
        }
    }

    public static String normaliziraj(String domena) {
        if (domena == null) return "";
        // " Example.COM." becomes "example.com"; leading dots are removed too.
        String n = domena.trim().toLowerCase(Locale.ROOT);
        while (n.endsWith(".")) n = n.substring(0, n.length() - 1);
        while (n.startsWith(".")) n = n.substring(1);
        return n;
    }
}
