package eu.vellerix.dpc;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;

import android.content.Context;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Ispis: pisači iz pravila i PDF pravom IPP pisaču (ippeveprinter) na loopbacku. */
@RunWith(RobolectricTestRunner.class)
public class PisacTest {

    private static final byte[] PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
            .getBytes(ISO_8859_1);

    private static String posalji(String uri, long duljina) {
        return PisacIpp.posalji(new PisacIpp.Pisac("t", "t", uri), "racun", new ByteArrayInputStream(PDF), duljina);
    }

    @Test
    public void servisNudiSamoIppPisaceUMeshuIzPravila() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Okolina.pokreni();
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPin(ctx, "11110001"));
        JSONArray p = new JSONArray("[7,{\"id\":\"j\"},{\"id\":\"\",\"ipp\":\"ipp://100.64.0.2/\"},"
                + "{\"id\":\"ured\",\"naziv\":\"Pisač u uredu\",\"ipp\":\"ipp://100.64.0.1/ipp/print\"}]");
        String[] u = {" ipp://100.127.255.254:8631/x ", "ipps://100.64.0.3/", "http://100.64.0.4/", "ipp://100.128.0.1/",
                "ipp://100.63.255.255/", "ipp://10.64.0.1/", "ipp://pisac.lan/", "ipp://100.64.0.256/", "ipp://127.0.0.1/"};
        for (int i = 0; i < u.length; i++) p.put(new JSONObject().put("id", "p" + i).put("ipp", u[i]));
        // paket kakav PravilaKlijent sprema nakon provjere; pisači se samo navode, ne zovu
        Files.writeString(new File(ctx.getFilesDir(), "pravila.json").toPath(), new JSONObject().put("nacin", "blacklist")
                .put("izdano", System.currentTimeMillis() / 1000).put("telefon", new JSONObject().put("pisaci", p)).toString());
        PrinterDiscoverySession sesija = Robolectric.setupService(PisacServis.class).onCreatePrinterDiscoverySession();
        sesija.onStartPrinterDiscovery(new ArrayList<>());
        List<String> nadjeni = new ArrayList<>();
        for (PrinterInfo i : sesija.getPrinters()) nadjeni.add(i.getId().getLocalId() + " " + i.getName() + " " + i.getDescription());
        Collections.sort(nadjeni);
        assertEquals(List.of("p0 p0 " + Tekstovi.t("pisac_opis"), "ured Pisač u uredu " + Tekstovi.t("pisac_opis")), nadjeni);
        assertEquals("ipp://100.127.255.254:8631/x", PisacIpp.izPaketa(PravilaKlijent.vrijedeca(ctx)).get(1).uri);
        assertTrue(PisacIpp.izPaketa(null).isEmpty());
    }

    /** Atributi operacije: ime -> "tag:vrijednost". */
    private static Map<String, String> atributi(byte[] z) {
        Map<String, String> a = new LinkedHashMap<>();
        for (int i = 9, n, m; z[i] != 3; i += 5 + n + m) {
            n = (z[i + 1] & 0xff) << 8 | z[i + 2] & 0xff;
            m = (z[i + 3 + n] & 0xff) << 8 | z[i + 4 + n] & 0xff;
            a.put(new String(z, i + 3, n, ISO_8859_1), z[i] + ":" + new String(z, i + 5 + n, m, ISO_8859_1));
        }
        return a;
    }

    private static String tijelo(String odgovor) throws IOException {
        return new String(PisacIpp.httpTijelo(new ByteArrayInputStream(odgovor.getBytes(ISO_8859_1))), ISO_8859_1);
    }

    @Test
    public void zahtjevPrintJobIOdgovorPisaca() throws Exception {
        byte[] z = PisacIpp.printJob("ipp://100.64.0.1/ipp/print", "x".repeat(250), 0x01020304);
        // verzija 2.0, Print-Job, broj zahtjeva, grupa operacije ... kraj
        assertArrayEquals(new byte[]{2, 0, 0, 2, 1, 2, 3, 4, 1}, Arrays.copyOf(z, 9));
        assertEquals(3, z[z.length - 1]);
        assertEquals("{attributes-charset=71:utf-8, attributes-natural-language=72:hr, "
                + "printer-uri=69:ipp://100.64.0.1/ipp/print, requesting-user-name=66:vellerix, job-name=66:"
                + "x".repeat(200) + ", document-format=73:application/pdf}", atributi(z).toString());
        assertEquals("66:VelleRix", atributi(PisacIpp.printJob("u", "  ", 1)).get("job-name"));
        assertEquals(-1, PisacIpp.status(new byte[]{2, 0, 0, 0}));

        // HTTP tijelo: chunked, Content-Length, do zatvaranja; sve osim 200 i cijelog tijela je greška
        assertEquals("ABCDEF", tijelo("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4;x=y\r\nABCD\r\n2\r\nEF\r\n0\r\n\r\n"));
        assertEquals("ABC", tijelo("HTTP/1.1 200 OK\r\nCONTENT-LENGTH: 3\r\n\r\nABCDEF"));
        assertEquals("ABCDEF", tijelo("HTTP/1.0 200 OK\r\nServer: x\r\n\r\nABCDEF"));
        for (String los : new String[]{"HTTP/1.1 404 Not Found\r\n\r\n", "SSH-2.0-OpenSSH\r\n",
                "HTTP/1.1 200 OK\r\nContent-Length: 2000000\r\n\r\nA", "HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nABC"}) {
            assertThrows(los, IOException.class, () -> tijelo(los));
        }
    }

    @Test
    public void praviIppPisacPrimaPdfIOdbijaSaStatusom() throws Exception {
        Path dir = Files.createTempDirectory("ipp"), bus = dir.resolve("bus"), spool = Files.createDirectory(dir.resolve("spool"));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String uri = "ipp://127.0.0.1:" + port + "/ipp/print";
        // ippeveprinter traži D-Bus i kad ne oglašava (-r off): dobiva vlastiti
        Process dbus = new ProcessBuilder("dbus-daemon", "--session", "--nofork", "--address=unix:path=" + bus)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Process pisac = null;
        try {
            for (int i = 0; i < 200 && !Files.exists(bus); i++) Thread.sleep(50);
            ProcessBuilder pb = new ProcessBuilder("ippeveprinter", "-r", "off", "-k", "-n", "localhost", "-p", "" + port,
                    "-f", "application/pdf", "-d", spool.toString(), "VelleRix test")
                    .redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile());
            pb.environment().put("DBUS_SYSTEM_BUS_ADDRESS", "unix:path=" + bus);
            pisac = pb.start();
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException jos) {
                    if (i > 200 || !pisac.isAlive()) fail("ippeveprinter ne sluša: " + Files.readString(dir.resolve("log")));
                    Thread.sleep(50);
                }
            }
            assertNull(posalji(uri, PDF.length));
            try (var d = Files.list(spool)) {
                assertArrayEquals(PDF, Files.readAllBytes(d.filter(f -> f.toString().endsWith(".pdf")).findFirst().get()));
            }
            // nepostojeći red: pisač odbija posao svojim IPP statusom (client-error-not-found)
            assertEquals("pisac je odbio posao (0x0406)", posalji(uri.replace("print", "nema"), PDF.length));
            assertEquals("dokument se promijenio tijekom slanja", posalji(uri, PDF.length + 1));
        } finally {
            if (pisac != null) pisac.destroy();
            dbus.destroy();
            if (pisac != null) pisac.waitFor();
            try (var w = Files.walk(dir)) {
                w.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        assertEquals("pisac nije dostupan (ConnectException)", posalji(uri, PDF.length));
    }
}
