package eu.vellerix.dpc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Čitanje i gradnja DNS poruka: zaglavlje, pitanje i zapisi odgovora.
 */
public final class DnsPaket {

    private DnsPaket() {}

    /** Vraća QNAME pitanja (oznake spojene točkama), ili {@code null} za neispravan paket ili ne-upit. */
    public static String ime(byte[] d, int n) {
        // 17 bytes is the smallest query with a question: 12-byte header, the root label, then 4
        // bytes of QTYPE and QCLASS. A set QR bit marks a response, which is rejected.
        if (n < 12 + 5 || (d[2] & 0x80) != 0) return null;       // prekratko ili nije upit
        if (((d[4] & 0xff) << 8 | d[5] & 0xff) < 1) return null; // nema pitanja
        var ime = new StringBuilder();
        int p = 12;
        while (p < n) {
            int len = d[p] & 0xff;
            if (len == 0) return ime.toString();
            // Either of the top two length bits set means a pointer or a reserved label type, and
            // the name is then not read.
            if ((d[p] & 0xc0) != 0) return null;                 // kompresija nije dozvoljena
            if (p + 1 + len > n) return null;                    // oštećeni paket
            if (!ime.isEmpty()) ime.append('.');
            // ISO-8859-1 maps every byte to one char, so any label bytes are kept without decoding
            // errors.
            ime.append(new String(d, p + 1, len, StandardCharsets.ISO_8859_1));
            p += 1 + len;
        }
        return null;
    }

    /** Indeks prvog bajta iza QCLASS-a u upitnom zaglavlju, ili {@code -1} za neispravan paket. */
    static int krajPitanja(byte[] d, int n) {
        int p = 12;
        // The loop stops at n, so a label running past the end leaves p beyond n, and the final
        // check then returns -1.
        while (p < n && d[p] != 0) {
            int len = d[p] & 0xff;
            if ((d[p] & 0xc0) != 0) return -1;
            p += 1 + len;
        }
        // Example: with the root byte at index 28, the result is 33.
        p += 5; // preskoči praznu oznaku i tip + klasu
        return p <= n ? p : -1;
    }

    /** Odgovor NXDOMAIN sa zaglavljem i pitanjem iz upita. {@code null} ako je upit neispravan. */
    public static byte[] nxdomain(byte[] d, int n) {
        int kraj = krajPitanja(d, n);
        if (kraj < 0) return null;
        // Only the header and question are kept, so any later records are dropped and their counts
        // are zeroed below.
        byte[] r = Arrays.copyOf(d, kraj);
        // QR is set and RD is carried over; opcode, AA and TC are cleared.
        r[2] = (byte) ((d[2] & 0x01) | 0x80); // odgovor, RD jednak kao u upitu
        // 0x80 is RA, and the low value 3 is NXDOMAIN.
        r[3] = (byte) 0x83;                   // RA, rcode NXDOMAIN
        r[4] = 0; r[5] = 1;                   // QDCOUNT
        r[6] = r[7] = r[8] = r[9] = r[10] = r[11] = 0;
        return r;
    }

    /**
     * Odgovor na upit s lokalno poznatim adresama: autoritativan, rekurzija dostupna,
     * svaki zapis s TTL-om 0. Upisuju se samo adrese čija duljina odgovara QTYPE-u
     * (4 za A, 16 za AAAA). Bez odgovarajućih adresa odgovor je bez podataka.
     * {@code null} ako je upit neispravan.
     */
    public static byte[] lokalno(byte[] d, int n, List<byte[]> skup) {
        int kraj = krajPitanja(d, n);
        if (kraj < 0) return null;
        // QTYPE sits 4 and 3 bytes before the end of the question, just ahead of QCLASS.
        int tip = (d[kraj - 4] & 0xff) << 8 | d[kraj - 3] & 0xff; // QTYPE
        // Any other QTYPE gets -1, which no address length matches, so the answer has no records.
        int duljina = tip == 1 ? 4 : tip == 28 ? 16 : -1;
        var izlaz = new ByteArrayOutputStream();
        izlaz.write(d, 0, kraj);
        int broj = 0;
        for (byte[] adresa : skup) {
            if (adresa.length != duljina) continue;
            // 0xc00c is a pointer to offset 12, where QNAME starts in the copied question.
            izlaz.write(0xc0); izlaz.write(0x0c);       // NAME = indeks 12, tj. QNAME
            // Writing only the low byte of the type suffices because only 1 or 28 reach this
            // point.
            izlaz.write(0);                         izlaz.write(tip);
            izlaz.write(0); izlaz.write(1);             // CLASS IN
            izlaz.write(0); izlaz.write(0);             // TTL 0
            izlaz.write(0); izlaz.write(0);
            izlaz.write(0); izlaz.write(adresa.length); // RDLENGTH
            izlaz.write(adresa, 0, adresa.length);
            broj++;
        }
        byte[] r = izlaz.toByteArray();
        // 0x84 sets QR and AA; the query's opcode is cleared.
        r[2] = (byte) ((d[2] & 0x01) | 0x84);       // odgovor, autoritativan, RD jednak kao u upitu
        r[3] = (byte) 0x80;                         // RA, rcode NOERROR
        r[4] = 0; r[5] = 1;                                 // QDCOUNT
        r[6] = (byte) (broj >> 8); r[7] = (byte) broj;      // ANCOUNT
        r[8] = r[9] = r[10] = r[11] = 0;                    // NSCOUNT, ARCOUNT
        return r;
    }

    /**
     * Jedan odgovorni zapis iz dohvaćenog DNS odgovora.
     *
     * @param adresa mrežni poredak bajtova: 4 A ili 16 AAAA
     * @param ttl    u sekundama
     */
    public static final class Zapis {
        public final byte[] adresa;
        public final long ttl;

        Zapis(byte[] adresa, long ttl) {
            this.adresa = adresa;
            this.ttl = ttl;
        }
    }

    /**
     * A i AAAA zapisi iz odgovornog dijela DNS odgovora, svaki sa svojim TTL-om.
     *
     * Vraća prazno za neispravan paket, paket koji nije odgovor te paket kojemu je
     * postavljen kôd greške. Kod oštećenog paketa vraća ono što je dotad pročitano.
     *
     * @param d izvor
     * @param n broj stvarnih bajtova u {@code d}
     */
    public static List<Zapis> adrese(byte[] d, int n) {
        var rez = new ArrayList<Zapis>();
        if (n < 12 || (d[2] & 0x80) == 0) return rez;
        if ((d[3] & 0x0f) != 0) return rez;      // RCODE != NOERROR
        int qd = (d[4] & 0xff) << 8 | d[5] & 0xff;
        int an = (d[6] & 0xff) << 8 | d[7] & 0xff;
        int p = 12;
        for (int i = 0; i < qd; i++) {
            p = preskociIme(d, p, n);
            if (p < 0) return rez;
            p += 4;                              // QTYPE + QCLASS
        }
        // p + 10 <= n checks that the fixed fields fit. The check is repeated after the name
        // because the name's length varies.
        for (int i = 0; i < an && p >= 0 && p + 10 <= n; i++) {
            p = preskociIme(d, p, n);
            if (p < 0 || p + 10 > n) return rez;
            int tip = (d[p] & 0xff) << 8 | d[p + 1] & 0xff;
            // TTL je 32-bitni broj bez predznaka, zato long
            long ttl = (d[p + 4] & 0xffL) << 24 | (d[p + 5] & 0xff) << 16
                    | (d[p + 6] & 0xff) << 8 | d[p + 7] & 0xff;
            int rdl = (d[p + 8] & 0xff) << 8 | d[p + 9] & 0xff;
            p += 10;
            if (p + rdl > n) return rez;         // oštećeni paket, stani tiho
            // A record of another type, or with an unexpected RDLENGTH, is not returned, but its
            // data is still stepped over.
            if ((tip == 1 && rdl == 4) || (tip == 28 && rdl == 16))
                rez.add(new Zapis(Arrays.copyOfRange(d, p, p + rdl), ttl));
            p += rdl;
        }
        return rez;
    }

    /**
     * Skraćuje na {@code ttl} sekundi svaki TTL u odgovoru (odgovorni, autoritativni i dodatni
     * zapisi) koji je veći od {@code ttl}, bez diranja ičega drugog. TTL se nikad ne povećava,
     * a OPT (tip 41) se preskače. Oštećen paket: prekida se tiho.
     */
    public static void skratiTtl(byte[] d, int n, long ttl) {
        if (n < 12 || (d[2] & 0x80) == 0) return; // ni zaglavlje ni odgovor
        int qd = (d[4] & 0xff) << 8 | d[5] & 0xff;
        int zapisi = ((d[6] & 0xff) << 8 | d[7] & 0xff)     // ANCOUNT
                + ((d[8] & 0xff) << 8 | d[9] & 0xff)        // NSCOUNT
                + ((d[10] & 0xff) << 8 | d[11] & 0xff);     // ARCOUNT
        int p = 12;
        for (int i = 0; i < qd; i++) {
            p = preskociIme(d, p, n);
            if (p < 0) return;
            p += 4;
        }
        for (int i = 0; i < zapisi && p >= 0 && p + 10 <= n; i++) {
            p = preskociIme(d, p, n);
            if (p < 0 || p + 10 > n) return;
            int tip = (d[p] & 0xff) << 8 | d[p + 1] & 0xff;
            long staro = (d[p + 4] & 0xffL) << 24 | (d[p + 5] & 0xff) << 16
                    | (d[p + 6] & 0xff) << 8 | d[p + 7] & 0xff;
            // The TTL field of OPT carries the extended RCODE and flags, not a time, so changing
            // it would alter EDNS.
            if (tip != 41 && staro > ttl) { // OPT se ne dira
                d[p + 4] = (byte) (ttl >>> 24);
                d[p + 5] = (byte) (ttl >>> 16);
                d[p + 6] = (byte) (ttl >>> 8);
                d[p + 7] = (byte) ttl;
            }
            int rdl = (d[p + 8] & 0xff) << 8 | d[p + 9] & 0xff;
            p += 10 + rdl; // granica se provjerava na početku sljedećeg zapisa
        }
    }

    /**
     * Preskače ime (niz oznaka ili pokazivač kompresije). Rezultat je indeks
     * iza imena, ili {@code -1} za neispravno ime.
     */
    private static int preskociIme(byte[] d, int p, int n) {
        while (p < n) {
            int len = d[p] & 0xff;
            if (len == 0) return p + 1;
            // A pointer is two bytes and ends the name. Its target is only skipped, never
            // followed.
            if ((d[p] & 0xc0) == 0xc0) {
                if (p + 2 > n) return -1;        // pokazivač izlazi iz paketa
                return p + 2;
            }
            // Prefixes 0x40 and 0x80 are reserved label types.
            if ((d[p] & 0xc0) != 0) return -1;   // rezervirane oznake duljine
            p += 1 + len;
        }
        return -1;
    }
}
