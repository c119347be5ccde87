/*
 * Decides whether packets and DNS names belong to the mesh. A MeshRute holds the two default mesh
 * ranges plus extra prefixes; zaMesh reads a raw packet's destination and tests it against each
 * prefix bit by bit. prefiks builds prefixes only from numeric address text, and imeMesha matches
 * names against .internal and the given search domains.
 */
package eu.vellerix.dpc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Rute koje idu kroz mesh: zadani mesh rasponi i rute koje zada tailscale.
 */
public final class MeshRute {

    /**
     * od adds these without a null check, so each entry must stay valid "address/length" text.
     */
    public static final String[] ZADANE = {
            "100.64.0.0/10",
            "fd7a:115c:a1e0::/48",
    };

    public static final class Prefiks {
        public final byte[] adresa;
        public final int duljina;
        public final String tekst;

        Prefiks(byte[] adresa, int duljina, String tekst) {
            this.adresa = adresa;
            this.duljina = duljina;
            this.tekst = tekst;
        }

        /** Je li adresa iste obitelji unutar ovog prefiksa. */
        public boolean sadrzi(byte[] ip) {
            // A 4-byte and a 16-byte address are different families and never match.
            if (ip.length != adresa.length) return false;

            int bajti = duljina / 8;
            int bitovi = duljina % 8;

            for (int i = 0; i < bajti; i++) {
                if (ip[i] != adresa[i]) return false;
            }
            if (bitovi == 0) return true;

            int maska = (0xFF << (8 - bitovi)) & 0xFF;
            return (ip[bajti] & maska) == (adresa[bajti] & maska);
        }
    }

    private final List<Prefiks> rute;

    private MeshRute(List<Prefiks> rute) {
        this.rute = Collections.unmodifiableList(rute);
    }

    public List<Prefiks> rute() {
        return rute;
    }

    /** Prefiks iz brojčane adrese i duljine; {@code null} za ime, neispravnu adresu ili duljinu. */
    public static Prefiks prefiks(String ip, int duljina) {
        if (ip == null || !ip.matches("^[0-9a-fA-F:.]+$")) return null;
        try {
            byte[] adresa = InetAddress.getByName(ip).getAddress();
            if (duljina <= 0 || duljina > adresa.length * 8) return null;
            return new Prefiks(adresa, duljina, ip + '/' + duljina);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * Splits "address/length" at the first slash; text with no slash or a non-numeric length gives
     * null.
     */
    public static Prefiks prefiks(String zapis) {
        int kos = zapis.indexOf('/');
        if (kos < 0) return null;
        try {
            return prefiks(zapis.substring(0, kos), Integer.parseInt(zapis.substring(kos + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Zadane rute plus zadane dodatne, bez {@code null} prefiksa. */
    public static MeshRute od(List<Prefiks> dodatne) {
        List<Prefiks> sve = new ArrayList<>();
        for (String z : ZADANE) sve.add(prefiks(z));
        if (dodatne != null) {
            for (Prefiks p : dodatne) if (p != null) sve.add(p);
        }
        return new MeshRute(sve);
    }

    /** Odredišna adresa iz IPv4 (bajti 16..20) ili IPv6 (bajti 24..40) zaglavlja paketa. */
    public static byte[] odrediste(byte[] paket, int duljina) {
        if (duljina < 1) return null;
        // The IP version is the high nibble of the first byte, e.g. 0x45 gives 4. Only the length
        // is checked before copying the address; the rest of the header is not.
        int verzija = (paket[0] >> 4) & 0xF;

        if (verzija == 4) {
            if (duljina < 20) return null;
            return Arrays.copyOfRange(paket, 16, 20);
        }
        if (verzija == 6) {
            if (duljina < 40) return null;
            return Arrays.copyOfRange(paket, 24, 40);
        }
        return null;
    }

    /** Ide li paket prema nekoj od mesh ruta. */
    public boolean zaMesh(byte[] paket, int duljina) {
        byte[] odrediste = odrediste(paket, duljina);
        if (odrediste == null) return false;

        for (Prefiks p : rute) {
            if (p.sadrzi(odrediste)) return true;
        }
        return false;
    }

    /** Je li ime unutar .internal ili neke od zadanih domena pretraživanja. */
    public static boolean imeMesha(String ime, List<String> domene) {
        if (ime == null) return false;
        // A trailing dot is dropped, so "Vault.Example." is compared as "vault.example".
        String bez = ime.toLowerCase(Locale.ROOT).replaceAll("\\.$", "");

        if (bez.endsWith(".internal")) return true;

        if (domene != null) {
            for (String d : domene) {
                String dom = d.toLowerCase(Locale.ROOT).replaceAll("^\\.|\\.$", "");
                // A leading or trailing dot on the domain is removed, and the name must equal it
                // or end in "." plus it, so "xcorp.example" does not match "corp.example".
                if (!dom.isEmpty() && (bez.equals(dom) || bez.endsWith("." + dom))) return true;
            }
        }
        return false;
    }
}
