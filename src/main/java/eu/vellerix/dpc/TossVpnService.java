/*
 * Runs a VPN service that captures DNS queries through a tun interface and answers each one
 * locally, with NXDOMAIN, or by forwarding it upstream, and moves mesh packets between the tun and
 * a socket pair handed to the libtailscale layer. pokreni builds the first tun and starts the read
 * loop, a push listener and the scheduled refreshes. Every other tun rebuild goes through
 * preslozi, which acts only when the zatrazeno counter has moved past primijenjeno. Mesh setup and
 * teardown arrive through the IPNService callbacks and uspostaviMesh, which swap the shared mesh,
 * meshRute and socket-pair fields before requesting a rebuild.
 */
package eu.vellerix.dpc;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import libtailscale.IPNService;
import libtailscale.Libtailscale;
import libtailscale.VPNServiceBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DNS filtar uređaja: hvata DNS promet kroz tun, filtrira upite i
 * prosljeđuje pakete mesh mreže prema mrežnom sloju.
 */
public class TossVpnService extends VpnService implements IPNService, MeshGraditelj.Uspostava {
    static final String TAG = "VelleRixVpn";
    static final String RESOLVER = "10.99.0.2"; // adresa lokalnog resolvera u tunu

    /**
     * Replaced as a whole on refresh, so each query copies it into a local and filters against one
     * consistent instance.
     */
    private volatile DnsFilter filtar;
    private volatile boolean whitelist;
    private final DopusteneAdrese dop = new DopusteneAdrese();
    /**
     * Counts requested tun rebuilds. Callers increment it and then call preslozi(false), which
     * rebuilds only while it differs from primijenjeno.
     */
    private final AtomicInteger zatrazeno = new AtomicInteger();
    /**
     * Handles DNS queries concurrently and runs the blocking mesh startup off the calling thread.
     */
    private final ExecutorService radnici = Executors.newFixedThreadPool(4);
    /**
     * A single thread, so rule refreshes, address cleanup and delayed reports never run in
     * parallel with one another.
     */
    private final ScheduledExecutorService cistac = Executors.newSingleThreadScheduledExecutor();

    /**
     * Keys are lowercase names without a trailing dot, matching the normalisation in obradi.
     */
    private volatile Map<String, List<byte[]>> imena = new HashMap<>(); // lokalno razriješena imena

    private volatile boolean radi;
    private volatile ParcelFileDescriptor tun;
    private volatile FileOutputStream out;
    private Thread nit;
    private Izgled izgled; // izgled iz kojeg su složeni filtar i domene

    private int primijenjeno;

    // Veza prema mrežnom sloju za mesh
    private volatile MeshGraditelj.Konfig mesh; // trenutačni mesh, null kad nema meša
    private volatile MeshRute meshRute; // mrežni segmenti
    private volatile FileDescriptor goNas; // naš kraj socket para prema mrežnom sloju
    private volatile FileOutputStream uGo; // slanje paketa prema mrežnom sloju

    /**
     * Acts only when the app is device or profile owner. It skips the call when this package is
     * already the always-on VPN, sets it with lockdown off, and only logs any failure.
     */
    static void postaviStalni(Context context) {
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        if (dpm == null) return;
        String paket = context.getPackageName();
        if (!dpm.isDeviceOwnerApp(paket) && !dpm.isProfileOwnerApp(paket)) return;
        try {
            if (!paket.equals(dpm.getAlwaysOnVpnPackage(KioskPrimjena.admin(context)))) {
                dpm.setAlwaysOnVpnPackage(KioskPrimjena.admin(context), paket, false);
            }
        } catch (Exception e) {
            Log.w(TAG, "stalni VPN nije postavljen", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int zastavice, int idPokretanja) {
        pokreni();
        return START_STICKY;
    }

    /**
     * The live-thread check makes repeated start commands harmless. The layout is loaded first
     * because preslozi needs izgled.naziv and petlja needs filtarUpstream.
     */
    private synchronized void pokreni() {
        if (nit != null && nit.isAlive()) return;
        izgled = IzgledIzvor.ucitaj(this);
        whitelist = DnsFilter.WHITELIST.equals(izgled.filtarNacin);
        filtar = ListeKlijent.filtar(this, izgled);
        osvjeziImena();
        // When establish fails, for example without VPN consent, radi stays false and nothing else
        // starts, so a later start command tries again.
        if (!preslozi(true)) return;
        radi = true;
        nit = new Thread(this::petlja, "toss-dns");
        nit.start();
        // The listener runs while radi is true, and each push queues one rule refresh on cistac.
        Thread push = new Thread(() -> Push.slusaj(this, () -> radi,
            () -> cistac.execute(this::osvjeziPravila)), "toss-push");
        push.setDaemon(true);
        push.start();
        radnici.execute(() -> {
            try {
                Mesh.pokreni(this).prijavi(this);
                Libtailscale.requestVPN(this);
            } catch (RuntimeException | UnsatisfiedLinkError e) {
                Mesh.greska("mesh nije pokrenut: " + e);
            }
            // The loss report is sent once the mesh attempt has finished, and again 45 seconds
            // later.
            Gubitak.izvijestiOdmah(this);
            cistac.schedule(() -> Gubitak.izvijestiOdmah(this), 45, TimeUnit.SECONDS);
        });
        // The first refresh comes after 5 seconds, then 120 seconds after each previous run ends.
        cistac.scheduleWithFixedDelay(this::osvjeziPravila, 5, 120, TimeUnit.SECONDS);
        // istekle dopuštene adrese izbacuju se iz izuzetih ruta
        if (whitelist) cistac.scheduleWithFixedDelay(() -> {
            if (dop.ocisti(System.currentTimeMillis())) {
                zatrazeno.incrementAndGet();
                preslozi(false);
            }
        }, 60, 60, TimeUnit.SECONDS);
    }

    // filtriranje po IP adresama: whitelist, Android 13+ i vlasnik uređaja
    private boolean ipFiltar() {
        // Evaluated on every call, so a mode change from osvjeziPravila takes effect at the next
        // rebuild.
        return whitelist && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && KioskPrimjena.jeVlasnik(this);
    }

    private static void izuzmi(VpnService.Builder b, InetAddress host) {
        // The prefix covers the whole address: 4 bytes give /32 and 16 bytes give /128, so exactly
        // one host is excluded.
        b.excludeRoute(new IpPrefix(host, host.getAddress().length * 8));
    }

    /**
     * The counter is read before building. A request that arrives during establish leaves
     * zatrazeno ahead of primijenjeno, so the next call rebuilds again.
     */
    private synchronized boolean preslozi(boolean prisilno) {
        int trazeno = zatrazeno.get();
        if (!prisilno && trazeno == primijenjeno) return true;
        Builder b = new Builder().setSession(izgled.naziv);
        // Read once into locals so that a concurrent mesh swap cannot mix the old and new
        // configuration in one tun.
        MeshGraditelj.Konfig m = mesh;
        MeshRute r = meshRute;
        try {
            if (m != null) {
                for (String[] a : m.adrese) {
                    // Each entry is an address and a prefix-length string. A malformed length
                    // throws NumberFormatException, which is caught below as a RuntimeException.
                    b.addAddress(a[0], Integer.parseInt(a[1]));
                }
                b.setMtu(m.mtu);
                for (String d:m.domene) {
                    b.addSearchDomain(d);
                }
            }
            b.addAddress("10.99.0.1", 32)
                    .addDnsServer(RESOLVER)
                    .setBlocking(true);
            // Mesh routes are added only outside IP filtering, because the default routes there
            // already cover them.
            if (m != null && r != null && !ipFiltar()) {
                for (MeshRute.Prefiks p : r.rute()) {
                    b.addRoute(InetAddress.getByAddress(p.adresa), p.duljina);
            }}
            if (ipFiltar()) {
                        // sav promet kroz tun, osim dopuštenih adresa
                        b.addAddress("fd99:99::1", 128);
                        b.addRoute("0.0.0.0", 0);
                        b.addRoute("::", 0);
                        // The exclusion list is read at build time, so addresses learned later
                        // take effect only after the next rebuild.
                        for (InetAddress host : dop.popis(System.currentTimeMillis())) izuzmi(b, host);
            } else b.addRoute(RESOLVER, 32);   // kroz tun ide samo DNS
            ParcelFileDescriptor novi = b.establish();
            if (novi == null) return false; // nema dozvole za VPN
            // The new tun and out are installed before the old one is closed. petlja sees tun
            // change, leaves its inner loop and reopens on the new descriptor.
            ParcelFileDescriptor stari = tun;
            out = new FileOutputStream(novi.getFileDescriptor());
            tun = novi;
            // Updated only on success, so a failed rebuild leaves the request pending.
            primijenjeno = trazeno;
            if (stari != null) {
                try {
                    stari.close();
                } catch (IOException ignored) {
                }
            }
            return true;
        } catch (RuntimeException | UnknownHostException e) {
            Log.w(TAG, "tun nije uspostavljen", e);
            return false;
        }
    }

    @Override
    public String id() {
        return "vellerix-vpn";
    }

    @Override
    public boolean protect(int fd) {
        // Lets the mesh layer keep its own sockets out of the tun.
        return super.protect(fd);
    }

    @Override
    public VPNServiceBuilder newBuilder() {
        // Handed this service as its MeshGraditelj.Uspostava, so the built configuration comes
        // back through uspostaviMesh.
        return new MeshGraditelj(this);
    }

    @Override
    public void close() {
        odspojiMesh();
    }

    @Override
    public void disconnectVPN() {
        odspojiMesh();
    }

    @Override
    public void updateVpnStatus(boolean status) {
    }

    /**
     * Clears the mesh state and rebuilds the names without mesh, then closes the pair and requests
     * a tun without mesh addresses or routes.
     */
    private void odspojiMesh() {
        mesh = null;
        meshRute = null;
        osvjeziImena();
        zatvoriGo();
        zatrazeno.incrementAndGet();
        preslozi(false);
    }

    /**
     * The fields are cleared before the close, so the izGo loop for that pair fails its goNas
     * check and does not log the resulting read error.
     */
    private synchronized void zatvoriGo() {
        FileDescriptor stari = goNas;
        goNas = null;
        uGo = null;
        if (stari != null) {
            try {
                Os.close(stari);
            } catch (ErrnoException ignored) {
            }
        }
    }

    @Override
    public libtailscale.ParcelFileDescriptor uspostaviMesh(MeshGraditelj.Konfig k) throws Exception {
        FileDescriptor nas = new FileDescriptor(), zaGo = new FileDescriptor();
        // SOCK_SEQPACKET keeps message boundaries, so each read or write carries exactly one IP
        // packet.
        Os.socketpair(OsConstants.AF_UNIX, OsConstants.SOCK_SEQPACKET, 0, nas, zaGo);
        zatvoriGo();
        mesh = k;
        meshRute = MeshRute.od(k.rute);
        osvjeziImena();
        goNas = nas;
        uGo = new FileOutputStream(nas);
        zatrazeno.incrementAndGet();
        // The tun must carry the mesh addresses before the pair is handed out.
        if (!preslozi(false)) {
            // Neither end of the pair stays open when the tun is not set up.
            zatvoriGo();
            Os.close(zaGo);
            throw new IOException("tun s meshom nije uspostavljen");
        }
        // One reader thread per pair. It ends when goNas no longer points to this pair.
        new Thread(() -> izGo(nas), "toss-mesh").start();
        // drugi kraj socket para predaje se mrežnom sloju
        ParcelFileDescriptor pfd = ParcelFileDescriptor.dup(zaGo);
        Os.close(zaGo);
        Objects.requireNonNull(pfd);
        return () -> pfd.detachFd();
    }

    private void izGo(FileDescriptor nas) {
        // Large enough for the largest IP packet.
        byte[] buf = new byte[65536];
        try (FileInputStream in = new FileInputStream(nas)) {
            while (radi && goNas == nas) {
                int len = in.read(buf);
                if (len <= 0) break;
                FileOutputStream o = out;
                if (o == null) continue;
                // Writes to the tun are serialized on the service with DNS replies from the
                // workers, so packets are not interleaved.
                synchronized (this) {
                    try {
                        o.write(buf, 0, len);
                    } catch (IOException e) {
                        Log.w(TAG, "mesh u tun", e);
                    }
                }
            }
        } catch (IOException e) {
            // Read errors after a pair is replaced are expected, so only errors on the current
            // pair are logged.
            if (goNas == nas) Log.w(TAG, "mesh petlja", e);
        }
    }

    /**
     * Runs on cistac. If the profile check finds that the service should go, it stops everything
     * and returns before any mesh or rule work.
     */
    private void osvjeziPravila() {
        try {
            Upis.izvrsi(this);
            Gubitak.pitaj(this);

            if (Profil.samoPokretac(this)) {
                Log.i(TAG, "oznaka zamijenjena profilom, VPN se gasi");
                zaustavi();
                stopSelf();
                return;
            }
            try {
                Mesh.pokreni(this).prijavi(this);
            } catch (RuntimeException | UnsatisfiedLinkError e) {
                Mesh.greska("mesh: " + e);
            }
            KioskPrimjena.nadogradnje(this);
            boolean pravilaPromijenjena = PravilaKlijent.osvjezi(this);
            osvjeziImena();
            Izgled n = IzgledIzvor.ucitaj(this);
            ListeKlijent.osvjezi(this, n);
            // Compared before whitelist is updated, because the flag still holds the old mode.
            boolean promijenjenNacin = DnsFilter.WHITELIST.equals(n.filtarNacin) != whitelist;
            izgled = n;
            filtar = ListeKlijent.filtar(this, n);
            // Kiosk policy is reapplied only when the rules actually changed and the app is device
            // owner.
            if (pravilaPromijenjena && KioskPrimjena.jeVlasnik(this)) KioskPrimjena.primijeni(this);
            // promjena načina filtriranja traži novi tun
            if (promijenjenNacin) {
                // Toggled rather than assigned because the check above proved that the two modes
                // differ.
                whitelist = !whitelist;
                zatrazeno.incrementAndGet();
                preslozi(false);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "osvjezavanje pravila nije uspjelo", e);
        }
    }

    private void petlja() {
        // Resolved once when the loop starts, so a changed filtarUpstream applies only after the
        // loop restarts.
        final InetAddress upstream;
        try {
            upstream = InetAddress.getByName(izgled.filtarUpstream);
        } catch (IOException e) {
            Log.w(TAG, "upstream", e);
            return;
        }
        byte[] buf = new byte[32767];
        while (radi) {
            ParcelFileDescriptor t = tun;
            if (t == null) break;
            try (FileInputStream in = new FileInputStream(t.getFileDescriptor())) {
                // Leaves when preslozi installs a new tun, and the outer loop then opens a stream
                // on the replacement.
                while (radi && t == tun) {
                    int len = in.read(buf);
                    if (len <= 0) continue;
                    MeshRute r = meshRute;
                    FileOutputStream o = uGo;
                    // Packets matching mesh routes go to the mesh layer. Otherwise only UDP
                    // packets to port 53 are handed to a worker, and all other packets are not
                    // forwarded.
                    if (r != null && o != null && r.zaMesh(buf, len)) {
                        try {
                            o.write(buf, 0, len);
                        } catch (IOException e) {
                            Log.w(TAG, "tun u mesh", e);
                        }
                        continue;
                    }
                    IpUdp u = IpUdp.parse(buf, len);
                    if (u != null && u.dstPort == 53)
                        radnici.execute(() -> obradi(u, upstream));
                }
            } catch (IOException e) {
                // An error caused by stopping or by a tun swap is expected, and the outer loop
                // either exits or picks up the current tun.
                if (!radi || t != tun) continue;
                Log.w(TAG, "tun petlja", e);
                break;
            }
        }
    }

    /**
     * Returns the layout domains plus two fixed hosts. Whitelist mode also adds the hosts of the
     * layout images and app URLs, and empty hosts are skipped.
     */
    static List<String> dopustene(Izgled n) {
        List<String> d = new ArrayList<>(n.filtarDomene);
        d.add("flare.primjer.example");
        d.add("mesh.primjer.example");
        if (DnsFilter.WHITELIST.equals(n.filtarNacin)) {
            // u whitelist načinu dopušteni su i hostovi slika i aplikacija iz izgleda
            for (String u : new String[]{n.logo, n.pozadina, n.zakljucanPozadina}) {
                String h = host(u);
                if (!h.isEmpty()) d.add(h);
            }
            for (Izgled.Aplikacija a : n.aplikacijeGrupe) {
                String h = host(a.url);
                if (!h.isEmpty()) d.add(h);
            }
        }
        return d;
    }

    static String host(String url) {
        if (url == null || !url.startsWith("https://")) return "";
        String h = url.substring(8);
        int kosa = h.indexOf('/');
        return kosa < 0 ? h : h.substring(0, kosa);
    }

    private void osvjeziImena() {
        JSONObject stanje = null;
        try {
            // A stored body that fails to parse leaves stanje null, and it is passed on as null.
            stanje = new JSONObject(getSharedPreferences("stanje", MODE_PRIVATE).getString("tijelo", "{}"));
        } catch (JSONException ignored) {
        }
        // The mesh flag tells the builder whether a mesh is currently active.
        imena = MeshImena.slozi(PravilaKlijent.vrijedeca(this), Upis.vaultUrl(this), stanje, mesh != null);
    }

    /**
     * Local names win over the filter. An allowed name is forwarded and its reply relayed, while a
     * blocked name gets NXDOMAIN.
     */
    private void obradi(IpUdp u, InetAddress upstream) {
        String ime = DnsPaket.ime(u.podaci, u.podaci.length);
        if (ime == null) return;
        DnsFilter f = filtar;
        byte[] odgovor;
        // Normalised the same way as the imena keys, so "Host.Example." looks up "host.example".
        List<byte[]> lokalno = imena.get(ime.toLowerCase(Locale.ROOT).replaceAll("\\.$", ""));
        if (lokalno != null) {
            odgovor = DnsPaket.lokalno(u.podaci, u.podaci.length, lokalno);
        } else if (f.dopusteno(ime)) {
            MeshGraditelj.Konfig m = mesh;
            final boolean meshIme = m != null && MeshRute.imeMesha(ime, m.domene);
            // A fresh socket per query, so replies cannot be confused between concurrent workers.
            try (DatagramSocket soket = new DatagramSocket()) {
                InetAddress cilj;if (meshIme) {
                    // imena mesha razrješava resolver mesh mreže
                    cilj = InetAddress.getByName("100.100.100.100");
                } else {
                    // vanjski upit ne smije ući natrag u tun
                    protect(soket);
                    cilj = upstream;
                }
                // After 4 seconds without a reply, the timeout exception is an IOException, and
                // the query goes unanswered.
                soket.setSoTimeout(4000);
                soket.send(new DatagramPacket(u.podaci, u.podaci.length, cilj, 53));
                byte[] buf = new byte[4096];
                DatagramPacket dp = new DatagramPacket(buf, buf.length);
                soket.receive(dp);
                odgovor = Arrays.copyOf(buf, dp.getLength());
            } catch (IOException e) {
                return;
            }
            // A reply for the vault host gets a 5-second TTL.
            if (ime.toLowerCase(Locale.ROOT).replaceAll("\\.$", "")
                    .equals(MeshImena.domacin(Upis.vaultUrl(this)))) {
                DnsPaket.skratiTtl(odgovor, odgovor.length, 5);
            }
            if (ipFiltar()) {
                long sada = System.currentTimeMillis();
                boolean nove = false;
                // Each A or AAAA address is remembered for its TTL. Only addresses that dodaj
                // reports as new request a rebuild.
                for (DnsPaket.Zapis z : DnsPaket.adrese(odgovor, odgovor.length)) {
                    InetAddress a = DopusteneAdrese.adresa(z.adresa);
                    if (a != null && dop.dodaj(a, z.ttl, sada)) nove = true;
                }
                if (nove) {
                    // nove dopuštene adrese traže nove izuzete rute
                    zatrazeno.incrementAndGet();
                    preslozi(false);
                }
            }
        } else {
            odgovor = DnsPaket.nxdomain(u.podaci, u.podaci.length);
        }
        if (odgovor == null) return;
        // Wraps the DNS reply in IP and UDP headers addressed back to the asker.
        byte[] paket = u.odgovor(odgovor);
        if (out == null) return;
        synchronized (this) {
            try {
                out.write(paket);
            } catch (IOException e) {
                Log.w(TAG, "upis u tun", e);
            }
        }
    }

    @Override
    public void onRevoke() {
        // When the user revokes the VPN, the tun and mesh pair are closed, but the executors keep
        // running.
        zaustavi();
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        // The executors are shut down only here, since the service is being destroyed.
        zaustavi();
        radnici.shutdownNow();
        cistac.shutdownNow();
        super.onDestroy();
    }

    private synchronized void zaustavi() {
        // Clearing radi ends both read loops. Setting tun to null makes petlja break out of its
        // outer loop.
        radi = false;
        zatvoriGo();
        try {
            if (tun != null) tun.close();
        } catch (IOException ignored) {
        }
        tun = null;
    }

    /**
     * True when either flag is set.
     */
    static boolean treba(boolean upravlja, boolean upisan) {
        return upravlja || upisan;
    }
}
