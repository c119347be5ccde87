package eu.vellerix.dpc;

import static eu.vellerix.dpc.PravilaTest.j;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The layout's defaults and checks, its app lists, and the kiosk rules. */
@RunWith(RobolectricTestRunner.class)
public class IzgledTest {

    private static final String H = "ab".repeat(32);

    static List<Object> polja(Izgled i) {
        return Arrays.asList(i.naziv, i.launcherNaslov, i.akcent, i.logoSha256, i.launcherStupaca, i.aplikacije,
                i.tekstZabrane("usb"), i.izlazSha256, i.pocetniZaslon, i.zahtjevUrl, i.filtarNacin, i.filtarDomene,
                i.filtarIznimke, i.filtarKategorije, i.filtarPrag, i.filtarNeocijenjene, i.filtarUpstream);
    }

    @Test
    public void zadaneVrijednostiIProvjere() {
        String z = Tekstovi.t("zabrana");
        List<Object> zadano = Arrays.asList("VelleRix", "VelleRix", "#f6be00", "", 3, List.of(), z, "", "zakljucan",
                "", "blacklist", List.of(), List.of(), List.of(), 0.5, "dopusteno", "9.9.9.9");
        assertEquals(zadano, polja(Izgled.zadani()));
        assertEquals(zadano, polja(Izgled.parse(j("{'brend':'x','launcher':{'stupaca':'p'},'filtar':[],'zabrane':1}"))));
        assertThrows(IllegalArgumentException.class, () -> Izgled.parse(null));
        assertThrows(IllegalArgumentException.class, () -> Izgled.parse("[1]"));

        Izgled los = Izgled.parse(j("{'brend':{'naziv':'  ','akcent':'#abcdeg','logo_sha256':' " + H + "'},"
                + "'launcher':{'stupaca':9,'aplikacije':['a.b','a.b','ab','1a.b',' c.d ']},"
                + "'zabrane':{'usb':'  '},'izlaz_sha256':'xyz','pocetni_zaslon':'Slobodan',"
                + "'zahtjev':{'url':'http://x'},'filtar':{'nacin':'Whitelist','domene':[' A.hr. ','a.hr','-x.hr',"
                + "'lokalno'],'iznimke':['lokalno','B.hr'],'kategorije':['ok-1','Velika','ok-1'],'prag':0.1,"
                + "'neocijenjene':'nesto','upstream':'1.2.3'}}"));
        assertEquals(Arrays.asList("VelleRix", "VelleRix", "#f6be00", "", 5, List.of("a.b", "c.d"), z, "", "zakljucan",
                "", "blacklist", List.of("a.hr", "lokalno"), List.of("b.hr"), List.of("ok-1"), 0.3, "dopusteno",
                "9.9.9.9"), polja(los));

        Izgled dobar = Izgled.parse(j("{'brend':{'naziv':' Org ','akcent':'#ABCDEF','logo_sha256':'"
                + H.toUpperCase() + "'},'launcher':{'stupaca':0},'zabrane':{'zadano':'Z'},'izlaz_sha256':'" + H
                + "','pocetni_zaslon':'slobodan','zahtjev':{'url':' https://z/ '},'filtar':{'nacin':'whitelist',"
                + "'prag':0.7,'neocijenjene':'odobrenje','upstream':' 127.0.0.1 '}}"));
        assertEquals(Arrays.asList("Org", "Org", "#abcdef", H, 1, List.of(), "Z", H, "slobodan", "https://z/",
                "whitelist", List.of(), List.of(), List.of(), 0.7, "odobrenje", "127.0.0.1"), polja(dobar));
        assertEquals("Ne", Izgled.parse(j("{'zabrane':{'usb':' Ne ','zadano':'Z'}}")).tekstZabrane("usb"));
    }

    static String apl(String paket, String stanje, String ostalo) {
        return "{'vrsta':'android','paket':'" + paket + "','stanje':'" + stanje + "'" + ostalo + "}";
    }

    static List<String> paketi(List<Izgled.Aplikacija> a) {
        return a.stream().map(x -> x.paket).toList();
    }

    @Test
    public void aplikacijeGrupeIUredjaja() {
        String s = ",'url':'https://x/a.apk','sha256':'" + H + "','potpis':'" + H + "'";
        String abi = Izgled.glavniAbi();
        assertFalse(abi.isEmpty());
        Izgled iz = Izgled.parse(j("{'aplikacije':{'grupa':[" + String.join(",",
                apl("a.a", "obavezno", s), apl("b.b", "izborno", s + ",'naziv':'zeta'"),
                apl("c.c", "izborno", s + ",'naziv':'Alfa\\u0001'"),
                apl("d.d", "izborno", s.replace("https", "http")),
                apl("e.e", "obavezno", s.replace("'potpis'", "'x'")),
                apl("f.f", "nepoznato", s), "{'vrsta':'ios','paket':'g.g','stanje':'zabranjeno'}",
                apl("i.i", "obavezno", ",'potpis':'" + H + "','inacice':[{'abi':'drugi','url':'https://x/d',"
                        + "'sha256':'" + H + "'},{'abi':'" + abi + "','url':'https://x/abi','sha256':'" + H + "'}]"))
                + "],'uredjaji':{'ABCDEF0123456789':[" + apl("a.a", "zabranjeno", "") + ","
                + apl("h.h", "zabranjeno", "") + "],'kratko':[" + apl("k.k", "obavezno", s) + "]}}}"));
        assertEquals(List.of("a.a", "b.b", "c.c", "i.i"), paketi(iz.efektivne(null)));
        assertEquals("https://x/abi", iz.efektivne(null).get(3).url);
        assertEquals(List.of("a.a", "b.b", "c.c", "i.i", "h.h"), paketi(iz.efektivne("abcdef0123456789")));
        assertEquals(List.of("b.b", "c.c", "i.i"), iz.odobreniPaketi("abcdef0123456789"));
        assertEquals(List.of("a.a", "b.b", "c.c", "i.i"), iz.odobreniPaketi("0000000000000000"));
        assertEquals(List.of("a.a", "b.b", "c.c", "i.i"), paketi(iz.efektivne("kratko")));
        assertEquals(List.of("Alfa", "zeta"), iz.trgovina(null).stream().map(x -> x.naziv).toList());
        assertEquals(List.of("b.b"), paketi(iz.ponuda(null, Set.of("c.c"))));

        String sha = "BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD";
        assertTrue(Izgled.sha256Podudara(PravilaTest.u("abc"), sha));
        assertFalse(Izgled.sha256Podudara(PravilaTest.u("abd"), sha));
        assertFalse(Izgled.sha256Podudara(PravilaTest.u("abc"), sha.substring(1)));
    }

    @Test
    public void kioskPravila() {
        assertArrayEquals(new String[]{"eu.vellerix.dpc", "x.y", "z.z", "dobar.preglednik"},
                KioskPravila.lockTaskPaketi("eu.vellerix.dpc", List.of("x.y", "eu.vellerix.dpc"),
                        List.of("x.y", "z.z"), List.of("dobar.preglednik", "los")));
        String[] zadane = KioskPravila.lockTaskPaketi("eu.vellerix.dpc", null);
        assertEquals("eu.vellerix.dpc", zadane[0]);
        assertEquals(KioskPravila.ZADANE_APLIKACIJE, Arrays.asList(zadane).subList(1, zadane.length));
        assertArrayEquals(zadane, KioskPravila.lockTaskPaketi("eu.vellerix.dpc", List.of()));
        assertFalse(KioskPravila.pocetniZakljucan("slobodan", "cope"));
        assertTrue(KioskPravila.pocetniZakljucan("zakljucan", "cope"));
        assertTrue(KioskPravila.pocetniZakljucan("slobodan", "kiosk"));
        assertTrue(KioskPravila.pocetniZakljucan("slobodan", null));
        assertEquals(List.of("a.l", "b.l"), KioskPravila.launcheriZaSakriti(
                List.of("a.l", "eu.vellerix.dpc", "com.android.settings", "a.l", "b.l"), "eu.vellerix.dpc"));
    }
}
