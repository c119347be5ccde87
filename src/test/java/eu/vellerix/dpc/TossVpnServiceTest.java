package eu.vellerix.dpc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The VPN service itself: signed rules refresh, DNS filter and push waking a refresh.
 * Two host calls that Robolectric's android-all lacks are played by shadows: the builder's
 * String forms and establish(), which hands the service a file as its tun, and protect().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TossVpnServiceTest.Tun.class, TossVpnServiceTest.Zastita.class})
public class TossVpnServiceTest {

    /** The file the service gets as its tun: queries are appended to it, answers follow them. */
    static File tun;

    @Implements(VpnService.Builder.class)
    public static class Tun {
        @RealObject VpnService.Builder graditelj;

        @Implementation
        protected VpnService.Builder addAddress(String adresa, int duljina) {
            return graditelj;
        }

        @Implementation
        protected VpnService.Builder addRoute(String adresa, int duljina) {
            return graditelj;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String adresa) {
            return graditelj;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws FileNotFoundException {
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Implements(VpnService.class)
    public static class Zastita extends ShadowVpnService {
        @Implementation
        protected boolean protect(DatagramSocket soket) {
            return true;
        }
    }

    /** Threads that ran before the service started. */
    private static Set<Thread> prije;
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as the system does, on a new tun. */
    static ServiceController<TossVpnService> pokreni(Application c) throws Exception {
        prije = new HashSet<>(Thread.getAllStackTraces().keySet());
        tun = File.createTempFile("tun", null, c.getCacheDir());
        return Robolectric.buildService(TossVpnService.class).create().startCommand(0, 1);
    }

    /**
     * Stops the service and waits for its threads. The push listener is woken to see that: its wait
     * is cut short and a line on the device's topic ends its read. Leaves no mesh.
     */
    static void zaustavi(ServiceController<TossVpnService> servis) throws Exception {
        servis.destroy();
        Push.preslozi();
        Push.Pristup k = Push.pristup(Upis.odgovor(servis.get()));
        PushTest.objavi(k.url + "/" + k.tema, k.token, "{}".getBytes());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!prije.contains(t) && (t.getName().startsWith("toss-") || t.getName().startsWith("pool-"))) t.join(20_000);
        }
        MeshTest.noviProces();
    }

    /** Reports that devices have sent to the vault. */
    private static long izvjestaji() {
        return UpisTest.zapisi("/vault/api/uredjaj/stanje").stream().filter(t -> t.has("izvjestaj")).count();
    }

    /** Appends an IPv4/UDP query to the tun and returns the DNS part of what the service writes back. */
    private static byte[] pitaj(String ime) throws Exception {
        byte[] q = DnsFilterTest.upit(ime, 1);
        int od = (int) tun.length() + q.length;
        try (FileOutputStream o = new FileOutputStream(tun, true)) {
            o.write(q);
        }
        UpisTest.cekaj(() -> tun.length() > od);
        byte[] p = Arrays.copyOfRange(Files.readAllBytes(tun.toPath()), od, (int) tun.length());
        IpUdp u = IpUdp.parse(q, q.length), r = IpUdp.parse(p, p.length);
        assertEquals(0, IpUdp.zbroj(p, 20));
        assertArrayEquals(u.dst, r.src);
        assertArrayEquals(u.src, r.dst);
        assertEquals(53, r.srcPort);
        assertEquals(40000, r.dstPort);
        // Same id and the question as asked; the answer records, if any, follow it.
        assertArrayEquals(Arrays.copyOf(u.podaci, 2), Arrays.copyOf(r.podaci, 2));
        assertArrayEquals(Arrays.copyOfRange(u.podaci, 12, u.podaci.length),
                Arrays.copyOfRange(r.podaci, 12, u.podaci.length));
        return r.podaci;
    }

    @Test
    public void filtriraUpiteIOsvjezavaPravilaRasporedomIPushom() throws Exception {
        Okolina.pokreni();
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setDeviceOwner(new ComponentName(app, AdminReceiver.class));
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPin(app, "11110003"));
        MeshTest.noviProces();
        Mesh.pokreni(app).prijavi(app);
        assertTrue(PravilaKlijent.osvjezi(app));
        ListeKlijent.osvjezi(app, IzgledIzvor.ucitaj(app));
        // The rules' upstream, 127.0.0.1:53: answers each query with one A record.
        List<byte[]> odgovori = new CopyOnWriteArrayList<>();
        try (DatagramSocket dns = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53))) {
            new Thread(() -> {
                byte[] b = new byte[512];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(b, b.length);
                        dns.receive(p);
                        byte[] o = Arrays.copyOf(b, p.getLength() + 16);
                        o[2] = (byte) 0x81;
                        o[3] = (byte) 0x80;
                        o[7] = 1;
                        System.arraycopy(new byte[] {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, (byte) 192, 0, 2, 7},
                                0, o, p.getLength(), 16);
                        odgovori.add(o);
                        dns.send(new DatagramPacket(o, o.length, p.getSocketAddress()));
                    }
                } catch (IOException zatvoren) {
                    // the test is over
                }
            }, "upstream").start();
            SharedPreferences provjera = app.getSharedPreferences("pravila", 0);
            long provjereno = provjera.getLong("provjereno", 0);
            long izvjestaja = izvjestaji();
            ServiceController<TossVpnService> servis = pokreni(app);
            try {
                // The start joins the mesh, which sets up the tun again, then reports to the vault.
                UpisTest.cekaj(() -> izvjestaji() > izvjestaja);
                byte[] d = pitaj("Ads.Example.com");
                assertEquals("QR and RD", 0x81, d[2] & 0x81);
                assertEquals("NXDOMAIN", 3, d[3] & 0x0f);
                assertEquals(0, d[7]);
                assertTrue(odgovori.isEmpty());
                assertArrayEquals(pitaj("example.com"), odgovori.get(0));
                // a service name from the rules is answered with its mesh address, not upstream
                d = pitaj("wiki.primjer.hr");
                assertEquals("authoritative NOERROR", 0x84, d[2] & 0x84);
                assertEquals(0, d[3] & 0x0f);
                assertArrayEquals(new byte[] {100, 64, 1, 2}, DnsPaket.adrese(d, d.length).get(0).adresa);
                assertEquals(1, odgovori.size());

                // the refresh scheduled 5 s after the start checks the rules again
                UpisTest.cekaj(() -> provjera.getLong("provjereno", 0) > provjereno);
                // then a "pravila" message on the device's ntfy topic wakes one, which writes them again
                File pravila = new File(app.getFilesDir(), "pravila.json");
                assertTrue(pravila.delete());
                Push.Pristup k = Push.pristup(Upis.odgovor(app));
                assertEquals("tossos-marko", k.tema);
                PushTest.objavi(k.url + "/" + k.tema, k.token, "{\"vrsta\":\"pravila\"}".getBytes());
                UpisTest.cekaj(pravila::isFile);
            } finally {
                zaustavi(servis);
            }
        }
    }
}
