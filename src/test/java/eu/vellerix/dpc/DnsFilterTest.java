/*
 * Builds DnsFilter instances in two ways and checks which names they block: from rules and lists
 * fetched from the locally started environment, or from list files written into the app's files
 * directory plus inline layouts. It then checks the local DNS answers for mesh names, the
 * TTL-bound store of allowed addresses, and the routes and search domains MeshGraditelj collects.
 * Raw IPv4/UDP queries come from upit, and lokalno passes their DNS payload to DnsPaket.lokalno.
 */
package eu.vellerix.dpc;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * DNS filter VPN: the rules of the filter TossVpnService builds from the rules and
 * community lists, and of the local names, allowed addresses and mesh routes beside it. The service
 * itself answering queries is in TossVpnServiceTest.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsFilterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pripremi() throws Exception {
        // Runs before and after every test, so each one starts and ends in the process state
        // MeshTest.noviProces sets.
        MeshTest.noviProces();
    }

    @After
    public void pocisti() throws Exception {
        MeshTest.noviProces();
    }

    /** An IPv4/UDP DNS query (RD set) from 10.99.0.1:40000 to the tun's resolver 10.99.0.2:53. */
    static byte[] upit(String ime, int tip) {
        // The DNS message is built first, so its length is known before the 28 bytes of IPv4 and
        // UDP header are sized.
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        d.writeBytes(new byte[] {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each dot-separated label is written as its length byte, then its ASCII bytes; for "a.b"
        // the message is 12 + 2 + 2 + 5 = 21 bytes and the packet 49.
        for (String l : ime.split("\\.")) {
            d.write(l.length());
            d.writeBytes(l.getBytes(StandardCharsets.US_ASCII));
        }
        d.writeBytes(new byte[] {0, 0, (byte) tip, 0, 1});
        byte[] dns = d.toByteArray(), p = new byte[28 + dns.length];
        // The packet's total length goes big-endian into bytes 2 and 3.
        p[0] = 0x45; p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length; p[8] = 64; p[9] = 17;
        // Source and destination addresses fill bytes 12 to 19 and the two ports bytes 20 to 23;
        // zaMesh below reads the destination at 16.
        System.arraycopy(new byte[] {10, 99, 0, 1, 10, 99, 0, 2, (byte) 0x9c, 0x40, 0, 53}, 0, p, 12, 12);
        // UDP length is the 8-byte UDP header plus the message, so 29 for the 21-byte message
        // above.
        p[24] = (byte) ((8 + dns.length) >> 8); p[25] = (byte) (8 + dns.length);
        System.arraycopy(dns, 0, p, 28, dns.length);
        return p;
    }

    static boolean blokiran(DnsFilter f, String ime) {
        // Inverts dopusteno so the assertions read as checks that a name is blocked.
        return !f.dopusteno(ime);
    }

    /** The local answer to a query for ime, from the names in imena. */
    static byte[] lokalno(Map<String, List<byte[]>> imena, String ime, int tip) {
        byte[] q = upit(ime, tip);
        IpUdp u = IpUdp.parse(q, q.length);
        // The DNS payload of the parsed query goes to DnsPaket.lokalno with the name's addresses,
        // which is null for a name not in the map.
        return DnsPaket.lokalno(u.podaci, u.podaci.length, imena.get(ime));
    }

    @Test
    public void filtarIzPravilaIListaVaultaOdbijaUpite() throws Exception {
        // Enrolment, mesh registration and the rule and list refreshes run in this order before
        // ListeKlijent.filtar builds the filter from the refreshed layout.
        Okolina.pokreni();
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPin(app, "11110001"));
        Mesh.pokreni(app).prijavi(app);
        assertTrue(PravilaKlijent.osvjezi(app));
        Izgled izgled = IzgledIzvor.ucitaj(app);
        ListeKlijent.osvjezi(app, izgled);
        DnsFilter f = ListeKlijent.filtar(app, izgled);

        // List "oglasi": unscored domains at the list's seed, scored ones by their score, against prag 0.5.
        assertTrue(blokiran(f, "Ads.Example.com"));
        assertTrue(blokiran(f, "cdn.ads.example.com"));
        assertTrue(blokiran(f, "pop.example.org"));
        assertFalse(blokiran(f, "tracker.example.net"));
        assertFalse(blokiran(f, "example.com"));
        assertFalse(blokiran(f, "primjer.hr"));
    }

    private DnsFilter filtar(String izgled) throws Exception {
        // Inline layouts use single quotes, which are swapped for double quotes before
        // Izgled.parse.
        return ListeKlijent.filtar(app, Izgled.parse(izgled.replace('\'', '"')));
    }

    @Test
    public void iznimkeVlastiteDomeneOdobrenjeIWhitelist() throws Exception {
        File dir = app.getFilesDir();
        // The list gives seed 0.6 to its unscored domain, scores nisko.example at 0.4, and scores
        // pop.example.org at 0.9 without listing it; poznate-hr.json serves the approval layout
        // below.
        Files.writeString(new File(dir, "lista-oglasi.json").toPath(), "{\"sjeme\":0.6,"
                + "\"domene\":[\"ads.example.com\",\"nisko.example\"],\"ocjene\":{\"nisko.example\":0.4,\"pop.example.org\":0.9}}");
        Files.writeString(new File(dir, "poznate-hr.json").toPath(), "{\"domene\":[\"vijesti.novine.hr\"]}");

        // With prag 0.3, both scored domains (0.4 and 0.9) reach the threshold and are blocked;
        // 'nema' names a category with no list file, and the filter is still built.
        DnsFilter f = filtar("{'filtar':{'kategorije':['oglasi','nema'],'iznimke':['ads.example.com'],"
                + "'domene':['kocka.example'],'prag':0.3}}");
        assertFalse(blokiran(f, "ads.example.com"));
        assertTrue(blokiran(f, "nisko.example"));
        assertTrue(blokiran(f, "pop.example.org"));
        // Own domains block themselves and their subdomains, but not a name that only ends in the
        // same letters, such as mojakocka.example.
        assertTrue(blokiran(f, "kocka.example"));
        assertTrue(blokiran(f, "www.kocka.example"));
        assertFalse(blokiran(f, "mojakocka.example"));

        // Approval mode: only rated (known lists, exceptions) and system names pass; listed ones stay blocked.
        f = filtar("{'filtar':{'kategorije':['oglasi'],'poznate':['hr'],'iznimke':['primjer.hr'],"
                + "'neocijenjene':'odobrenje'}}");
        assertFalse(blokiran(f, "www.novine.hr"));
        assertFalse(blokiran(f, "primjer.hr"));
        assertFalse(blokiran(f, "apk.sustav.example"));
        assertTrue(blokiran(f, "example.com"));
        assertTrue(blokiran(f, "ads.example.com"));

        // Whitelist: its domains, the mesh names and the layout's hosts; lists and approval do not apply.
        f = filtar("{'filtar':{'nacin':'whitelist','domene':['primjer.hr'],'kategorije':['oglasi'],"
                + "'neocijenjene':'odobrenje'},'brend':{'logo':'https://slike.example/logo.png'}}");
        assertFalse(blokiran(f, "www.primjer.hr"));
        // mesh.primjer.example and slike.example pass without being in 'domene'; slike.example is
        // the host of the brand logo URL.
        assertFalse(blokiran(f, "mesh.primjer.example"));
        assertFalse(blokiran(f, "slike.example"));
        assertTrue(blokiran(f, "novine.hr"));
        // neprimjer.hr stays blocked although primjer.hr is whitelisted, because matching stops at
        // label boundaries.
        assertTrue(blokiran(f, "neprimjer.hr"));
        assertTrue(blokiran(f, "example.com"));
    }

    @Test
    public void lokalnaImenaDopusteneAdreseIMeshRute() throws Exception {
        Map<String, List<byte[]>> imena = MeshImena.slozi(new JSONObject("{\"usluge\":{"
                + "\"wiki\":{\"ime\":\"Wiki.Primjer.hr\",\"ip\":\"100.64.1.2\"},"
                + "\"los\":{\"ime\":\"los.primjer.hr\",\"ip\":\"10.0.0.1\"}}}"), "", null, false);
        byte[] a = lokalno(imena, "wiki.primjer.hr", 1);
        // Bits 0x84 of flags byte 2 must be set, and the response code in the low four bits of
        // byte 3 must be zero.
        assertEquals("authoritative NOERROR", 0x84, a[2] & 0x84);
        assertEquals(0, a[3] & 0x0f);
        assertArrayEquals(new byte[] {100, 64, 1, 2}, DnsPaket.adrese(a, a.length).get(0).adresa);
        // Byte 7 is the low byte of the answer count, so a type-28 query for a name with only IPv4
        // addresses gets no answers.
        assertEquals(0, lokalno(imena, "wiki.primjer.hr", 28)[7]);
        assertNull("not a mesh address", imena.get("los.primjer.hr"));

        // Upstream TTLs decide how long an address stays outside the tun: 60 s to 1 h.
        imena = Map.of("dva.primjer.hr", List.of(new byte[] {1, 2, 3, 4}, new byte[] {5, 6, 7, 8}));
        byte[] d = lokalno(imena, "dva.primjer.hr", 1);
        // Each answer ends with a 4-byte TTL, a 2-byte length and a 4-byte address, so ttl2 is the
        // second answer's TTL offset and ttl2 - 16 the first's, one 16-byte answer earlier.
        int ttl2 = d.length - 4 - 2 - 4;
        // The first TTL becomes 30, below the 60 s floor, and the second gets 0x1c20 in its low
        // bytes, above the 1 h cap.
        d[ttl2 - 16 + 3] = 30;
        d[ttl2 + 2] = 0x1c; d[ttl2 + 3] = 0x20;
        long sada = 1_000_000;
        DopusteneAdrese dop = new DopusteneAdrese();
        // Both addresses are new to the store, so dodaj reports true for each.
        for (DnsPaket.Zapis z : DnsPaket.adrese(d, d.length)) assertTrue(dop.dodaj(DopusteneAdrese.adresa(z.adresa), z.ttl, sada));
        InetAddress prva = InetAddress.getByAddress(new byte[] {1, 2, 3, 4}), druga = InetAddress.getByAddress(new byte[] {5, 6, 7, 8});
        // Adding an address the store already holds returns false.
        assertFalse(dop.dodaj(prva, 30, sada));
        // The 30 s TTL was raised to 60 s: the address still counts at exactly sada + 60000 ms,
        // and ocisti removes it 1 ms later and returns true.
        assertTrue(dop.sadrzi(prva, sada + 60_000));
        assertTrue(dop.ocisti(sada + 60_001));
        // The second address, capped at one hour, lasts until sada + 3600000 and is gone 1 ms
        // later.
        assertEquals(List.of(druga), dop.popis(sada + 3_600_000));
        assertTrue(dop.popis(sada + 3_600_001).isEmpty());
        // skratiTtl brings every answer TTL in the packet down to 5 s.
        DnsPaket.skratiTtl(d, d.length, 5);
        assertEquals(List.of(5L, 5L), DnsPaket.adrese(d, d.length).stream().map(z -> z.ttl).toList());

        // Mesh routes: the default mesh ranges plus what the library adds, never a default route.
        MeshGraditelj.Konfig[] k = new MeshGraditelj.Konfig[1];
        // The factory receives the collected config, kept in k[0], and returns a handle whose
        // detach gives 7.
        MeshGraditelj g = new MeshGraditelj(konfig -> {
            k[0] = konfig;
            return () -> 7;
        });
        g.addRoute("192.168.50.0", 24);
        g.addRoute("0.0.0.0", 0);
        g.addRoute("nas.lan", 32);
        // Case and the outer dots do not matter, as the x.mesh.example match below shows.
        g.addSearchDomain(".Mesh.Example.");
        // An MTU of 70000 ends up as 1280 in the config.
        g.setMTU(70000);
        assertEquals(7, g.establish().detach());
        assertEquals(1280, k[0].mtu);
        MeshRute r = MeshRute.od(k[0].rute);
        assertEquals(3, r.rute().size());
        byte[] p = upit("x.primjer.hr", 1);
        assertFalse(r.zaMesh(p, p.length));
        for (byte[] cilj : new byte[][] {{100, 64, 0, 5}, {100, 127, (byte) 255, 1}, {(byte) 192, (byte) 168, 50, 9}}) {
            // The IPv4 destination occupies bytes 16 to 19, so only the target changes between
            // checks.
            System.arraycopy(cilj, 0, p, 16, 4);
            assertTrue(r.zaMesh(p, p.length));
        }
        System.arraycopy(new byte[] {100, (byte) 128, 0, 1}, 0, p, 16, 4);
        assertFalse(r.zaMesh(p, p.length));
        byte[] v6 = new byte[40];
        v6[0] = 0x60;
        // The IPv6 destination starts at byte 24 of the 40-byte header; a 39-byte packet is too
        // short to hold it and is rejected.
        System.arraycopy(InetAddress.getByName("fd7a:115c:a1e0::1").getAddress(), 0, v6, 24, 16);
        assertTrue(r.zaMesh(v6, 40));
        assertFalse(r.zaMesh(v6, 39));
        assertTrue(MeshRute.imeMesha("nas.internal", k[0].domene));
        assertTrue(MeshRute.imeMesha("x.mesh.example", k[0].domene));
        // Domain matching needs a label boundary, so xmesh.example does not match mesh.example.
        assertFalse(MeshRute.imeMesha("xmesh.example", k[0].domene));
    }
}
