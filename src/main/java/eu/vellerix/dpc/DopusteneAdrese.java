package eu.vellerix.dpc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Skup adresa dopuštenih na ograničeno vrijeme, s trenutkom isteka u milisekundama.
 */
public final class DopusteneAdrese {

    /** Najkraće zadržavanje adrese u milisekundama. */
    public static final long MIN_MS  = 60_000;

    /** Najdulje zadržavanje adrese u milisekundama. */
    public static final long MAKS_MS = 3_600_000;

    /** Najveći broj adresa u skupu. */
    private static final int MAKS_ADRESA = 2000;

    /** Adresa -> trenutak isteka u milisekundama */
    private final Map<InetAddress, Long> istek = new LinkedHashMap<>();

    /**
     * Zabilježi zadržavanje {@code ttl} sekundi, ograničeno na {@link #MIN_MS}..{@link #MAKS_MS}.
     * Vraća {@code true} ako je adresa upravo postala dopuštena; {@code false} i za novu adresu
     * kad je skup pun.
     */
    public synchronized boolean dodaj(InetAddress adresa, long ttl, long sada) {
        // Example: a ttl of 30 s gives 60000 ms, and a ttl of 7200 s is cut to 3600000 ms.
        long zadrzavanje = Math.max(MIN_MS, Math.min(MAKS_MS, ttl * 1000));
        Long staro = istek.get(adresa);
        // A full set still refreshes addresses already present. Only new ones are refused.
        if (staro == null && istek.size() >= MAKS_ADRESA) return false;
        istek.put(adresa, sada + zadrzavanje);
        // An entry that had lapsed but was not yet removed counts as newly allowed. An expiry
        // equal to sada still counts as allowed, matching sadrzi.
        return staro == null || staro < sada;
    }

    /** Uklanja istekle adrese. Vraća {@code true} ako je nešto iz skupa nestalo. */
    public synchronized boolean ocisti(long sada) {
        boolean uklonjeno = false;
        for (var it = istek.entrySet().iterator(); it.hasNext(); ) {
            // The comparison is strict, so an entry expiring exactly at sada stays, consistent
            // with popis and sadrzi.
            if (it.next().getValue() < sada) {
                it.remove();
                uklonjeno = true;
            }
        }
        return uklonjeno;
    }

    /** Adrese koje u trenutku {@code sada} još nisu istekle. */
    public synchronized List<InetAddress> popis(long sada) {
        var rez = new ArrayList<InetAddress>();
        for (var e : istek.entrySet()) if (e.getValue() >= sada) rez.add(e.getKey());
        return rez;
    }

    /** Je li adresa u trenutku {@code sada} dopuštena. */
    public synchronized boolean sadrzi(InetAddress adresa, long sada) {
        Long i = istek.get(adresa);
        return i != null && i >= sada;
    }

    /** {@link InetAddress} iz bajtova adrese (4 ili 16), ili {@code null} za neispravnu duljinu. */
    public static InetAddress adresa(byte[] b) {
        try {
            return InetAddress.getByAddress(b); // bez DNS upita
        } catch (UnknownHostException e) {
            return null; // neispravna duljina
        }
    }
}
