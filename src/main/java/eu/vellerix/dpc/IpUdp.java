package eu.vellerix.dpc;

import java.util.Arrays;

/**
 * Parsiranje IPv4/UDP paketa i sastavljanje odgovora na njih.
 */
public final class IpUdp {

    /** IP adresa izvora (četiri bajta). */
    public final byte[] src;
    /** IP adresa odredišta. */
    public final byte[] dst;
    /** UDP izvorni port. */
    public final int srcPort;
    /** UDP odredišni port. */
    public final int dstPort;
    /** UDP tovar. */
    public final byte[] podaci;

    private IpUdp(byte[] src, byte[] dst, int srcPort, int dstPort,
                  byte[] podaci) {
        this.src = src;
        this.dst = dst;
        this.srcPort = srcPort;
        this.dstPort = dstPort;
        this.podaci = podaci;
    }

    /**
     * Parsira IPv4/UDP paket; null kad nije IPv4 UDP, kad je fragmentiran
     * ili su duljine neispravne.
     */
    public static IpUdp parse(byte[] p, int len) {
        // 28 is the minimum 20-byte IP header plus the 8-byte UDP header. The high nibble of the
        // first byte is the version.
        if (len < 28 || ((p[0] >> 4) & 0xf) != 4) return null;
        // IHL counts 32-bit words, so 5 gives 20 bytes.
        int ihl = (p[0] & 0xf) * 4;
        int uk = ((p[2] & 0xff) << 8) | (p[3] & 0xff);
        // Bytes in p beyond the IP total length are ignored. Because uk ≤ len, uk ≥ ihl + 8 keeps
        // the UDP header inside p.
        if (ihl < 20 || uk > len || uk < ihl + 8) return null;
        if ((p[9] & 0xff) != 17) return null; // nije UDP
        // fragmenti: MF bit i pomak fragmenta
        if (((p[7] & 0xff) | (p[6] & 0x3f)) != 0) return null;
        int sport = ((p[ihl] & 0xff) << 8) | (p[ihl + 1] & 0xff);
        int dport = ((p[ihl + 2] & 0xff) << 8) | (p[ihl + 3] & 0xff);
        int udpUk = ((p[ihl + 4] & 0xff) << 8) | (p[ihl + 5] & 0xff);
        // The UDP length must cover its own 8-byte header and fit inside the IP total length.
        if (udpUk < 8 || ihl + udpUk > uk) return null;
        return new IpUdp(Arrays.copyOfRange(p, 12, 16),
                Arrays.copyOfRange(p, 16, 20), sport, dport,
                Arrays.copyOfRange(p, ihl + 8, ihl + udpUk));
    }

    /**
     * Sastavlja odgovor: adrese i portovi se zamjenjuju, računa se samo
     * IP kontrolni zbroj.
     */
    public byte[] odgovor(byte[] tovar) {
        // 28 bytes of headers plus the payload, so a 100-byte payload gives 128. Both length
        // fields are 16 bits wide.
        int uk = 28 + tovar.length;
        byte[] p = new byte[uk];
        p[0] = 0x45; // verzija 4, ihl 5
        p[2] = (byte) (uk >> 8);
        p[3] = (byte) uk;
        p[8] = 64;   // ttl
        p[9] = 17;   // udp
        System.arraycopy(dst, 0, p, 12, 4); // izvor odgovora = odredište upita
        System.arraycopy(src, 0, p, 16, 4);
        // The checksum is computed while bytes 10 and 11 are still zero, as the header checksum
        // requires.
        int sumIp = zbroj(p, 20);
        p[10] = (byte) (sumIp >> 8);
        p[11] = (byte) sumIp;
        p[20] = (byte) (dstPort >> 8);
        p[21] = (byte) dstPort;
        p[22] = (byte) (srcPort >> 8);
        p[23] = (byte) srcPort;
        int udpUk = 8 + tovar.length;
        p[24] = (byte) (udpUk >> 8);
        p[25] = (byte) udpUk;
        // UDP kontrolni zbroj ostaje nula, što je nad IPv4 dopušteno
        System.arraycopy(tovar, 0, p, 28, tovar.length);
        return p;
    }

    /**
     * Internetski kontrolni zbroj (komplement zbroja 16-bitnih riječi)
     * prvih {@code len} bajtova.
     */
    public static int zbroj(byte[] p, int len) {
        long sum = 0;
        int i = 0;
        for (; i < len; i += 2) {
            // For an odd length, the last byte is padded with a zero low byte.
            sum += ((p[i] & 0xff) << 8)
                    | (i + 1 < len ? (p[i + 1] & 0xff) : 0);
        }
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (int) (~sum & 0xffff);
    }
}
