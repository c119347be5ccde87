/*
 * Acts as the device's home screen: it draws a grid of app, phone and web-link tiles with a second
 * swipeable page, and runs the enrollment, profile and VPN flows reached from it. onCreate and
 * onResume build the screen with gradi and start a 15-second heartbeat; background threads
 * download images and sync apps, then return to the main thread through runOnUiThread. PINs arrive
 * from view links, from the PIN action, from the clipboard on focus and from typed dialogs, and
 * end in Upis calls followed by poslijeUpisa or pinUProfil. Guard fields keep prompts from
 * repeating, and plociceSazetak lets the heartbeat skip needless rebuilds.
 */
package eu.vellerix.dpc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Views are built, and the izgled field is replaced, only on the main thread. The volatile fields
 * are the ones written by worker threads and read on the main thread.
 */
public class LauncherActivity extends Activity {
  /**
   * Request codes for the VPN consent screen and for profile creation, matched in
   * onActivityResult.
   */
  private static final int ZAHTJEV_VPN = 4712;
  private static final int ZAHTJEV_PROFIL = 4713;
  private Izgled izgled;
  private final DeChaosWidgeti widgeti = new DeChaosWidgeti();
  /**
   * Time of the last finished sync in milliseconds, written in the finally of uskladiAplikacije on
   * a worker thread and read by pokreniUskladu on the main thread. It starts at zero, so the first
   * heartbeat is never throttled.
   */
  private volatile long zadnjaUsklada;
  /**
   * True once the unknown-sources settings screen has been opened, so later syncs do not open it
   * again. It is cleared when opening fails, or when onResume sees that installs are now allowed.
   */
  private volatile boolean cekaDopustenje;
  /**
   * taps and prviTap drive the five-tap exit gesture. stranica remembers the visible page so that
   * gradi can restore it after a rebuild.
   */
  private int taps, stranica;
  private long prviTap;
  /**
   * Set when the VPN explanation dialog is first shown and never reset, so the dialog appears at
   * most once per activity instance.
   */
  private boolean vpnTrazen;
  /**
   * Lets only one uskladiAplikacije run at a time across the onCreate thread and the heartbeat
   * threads.
   */
  private final AtomicBoolean uskladaTece = new AtomicBoolean();
  /**
   * Main-looper handler for otkucaj. onResume posts the heartbeat and onPause removes it, so it
   * ticks only while the activity is resumed.
   */
  private final Handler puls = new Handler(Looper.getMainLooper());
  /** Periodično osvježavanje: usklada, pločice i ponude koraka prijave i postavljanja. */
  private final Runnable otkucaj = new Runnable() {
    @Override
    public void run() {
      // Throttled inside pokreniUskladu. With a 15 s tick and a 30 s window, a sync starts at most
      // on every second tick.
      pokreniUskladu(false);
      osvjeziPlocice();
      // Ponude idu jedna po jedna, samo kad ništa drugo nije otvoreno
      if (!Potvrde.zauzeto() && !Instalator.imaUTijeku() && !ElementPrijava.uputaOtvorena()) {
        // The first login check wins outright. The chain below runs only when that login is not
        // pending, and each tick makes at most one of its ponudi offers, in the order written.
        if (ElementPrijava.treba(LauncherActivity.this)) ElementPrijava.pokreni(LauncherActivity.this);
        else if (!ElementPrijava.uTijeku(LauncherActivity.this)) {
          ElementPrijava.ponoviPotvrduX(LauncherActivity.this);
          if (Posta.treba(LauncherActivity.this)) Posta.ponudi(LauncherActivity.this);
          else { Posta.dohvatiLozinku(LauncherActivity.this);
          // Reached only when Posta.treba is false. The final else runs the permission and key
          // steps when no offer is needed.
          if (ElementPrijava.trebaOporavak(LauncherActivity.this)) ElementPrijava.ponudiOporavak(LauncherActivity.this);
          else if (Nextcloud.treba(LauncherActivity.this)) Nextcloud.ponudi(LauncherActivity.this);
          else if (Davx5.treba(LauncherActivity.this)) Davx5.ponudi(LauncherActivity.this);
          else if (Biljeske.treba(LauncherActivity.this)) Biljeske.ponudi(LauncherActivity.this);
          else { Davx5.dozvole(LauncherActivity.this); Posta.ponudiKljuceve(LauncherActivity.this); }}
        }
      }
      // DeChaos podatci osvježavaju se potiho; zaslon se dira samo kad su stvarno stigli novi
      if (DeChaosZadaci.povezan(LauncherActivity.this) && DeChaosZadaci.zastario(LauncherActivity.this))
        new Thread(() -> { if (DeChaosZadaci.osvjezi(LauncherActivity.this)) runOnUiThread(LauncherActivity.this::gradi); }).start();
      // Re-posts itself, so the loop runs until onPause removes it. onResume removes it before
      // posting, which keeps a single loop alive.
      puls.postDelayed(this, 15_000);
    }
  };
  /** Sažetak zadnje nacrtanih pločica. */
  private String plociceSazetak = "";
  /** PIN za koji je pokrenuta izrada profila. */
  private String pinUIzradi = "";
  /** Zadnji PIN iz meduspremnika kojem je već ponuđen unos. */
  private String ponudjeniPin = "";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Texts are set up first because gradi and every dialog read Tekstovi.t.
    Tekstovi.postaviZa(this);
    izgled = IzgledIzvor.ucitaj(this);
    // The first build uses only cached images; downloads happen on the thread below.
    gradi();
    Profil.dopustiPin(this);
    // Handles the launch intent, such as a view link or a PIN handed over by the PIN action.
    poveznica(getIntent());
    // Slike se skidaju u pozadini; na zaslon se dižu tek kad stvarno stignu
    new Thread(() -> {
      // Runs off the main thread. If both results are null, the final rebuild is skipped, but the
      // managed steps in between still run.
      File logo = IzgledIzvor.slika(this, "logo", izgled.logo, izgled.logoSha256);
      File pozadina = IzgledIzvor.slika(this, "pozadina", izgled.pozadina, izgled.pozadinaSha256);
      // The managed steps run only for the device owner or inside the profile. uskladiAplikacije
      // refreshes the tiles itself when it finishes.
      if (KioskPrimjena.jeVlasnik(this) || Profil.uProfilu(this)) { Upis.izvrsi(this);
      if (KioskPrimjena.jeVlasnik(this)) KioskPrimjena.zakljucanaPozadina(this, izgled);
      Obavijesti.dopusti(this);
      uskladiAplikacije(); }
      if (logo == null && pozadina == null) return;
      runOnUiThread(this::gradi);
    }).start();
  }

  /** Pokreće uskladu u pozadini ako je vlasnik ili profil i nije nedavno bila. */
  private void pokreniUskladu(boolean odmah) {
    // Devices that are neither owner-managed nor in the profile never sync.
    if (!KioskPrimjena.jeVlasnik(this) && !Profil.uProfilu(this)) return;
    // odmah bypasses the 30 s window. Example: with the last sync at 100000 ms, a tick at 115000
    // ms gives 15000 < 30000, so it returns.
    if (!odmah && System.currentTimeMillis() - zadnjaUsklada < 30_000) return;
    // Skipped while an install runs or Potvrde is busy; a later tick tries again.
    if (Instalator.imaUTijeku() || Potvrde.zauzeto()) return;
    new Thread(this::uskladiAplikacije).start();
  }

  /** Usklađuje instalirane aplikacije s izgledom; odjednom teče samo jedna usklada. */
  private void uskladiAplikacije() {
    // Only the first caller gets in. A concurrent caller returns at once, without waiting or
    // queuing.
    if (!uskladaTece.compareAndSet(false, true)) return;
    // finally stamps the time and clears the flag even if uskladiSvjeze throws, so one failure
    // cannot block later syncs. The exception still propagates, and the tile refresh below is then
    // skipped.
    try { uskladiSvjeze(); } finally { zadnjaUsklada = System.currentTimeMillis(); uskladaTece.set(false); }
    runOnUiThread(this::osvjeziPlocice);
  }

  private void uskladiSvjeze() {
    // Reloads the descriptor instead of reusing izgled, so the sync works against the latest data.
    Izgled svjez = IzgledIzvor.ucitaj(this);
    File logo = IzgledIzvor.slika(this, "logo", svjez.logo, svjez.logoSha256);
    File pozadina = IzgledIzvor.slika(this, "pozadina", svjez.pozadina, svjez.pozadinaSha256);
    // A rebuild here needs both a returned image file and a changed image source; changes to other
    // fields do not rebuild from this path.
    boolean slikePromijenjene = (logo != null || pozadina != null)
        && (!svjez.pozadina.equals(izgled.pozadina) || !svjez.logo.equals(izgled.logo));
    // izgled is swapped on the main thread, so gradi and the click handlers there always see a
    // whole object.
    runOnUiThread(() -> { izgled = svjez; if (slikePromijenjene) gradi(); });
    Instalator.Ishod ishod = Instalator.uskladi(this, svjez);
    // novi paketi ulaze u kiosk
    if (ishod.pokrenuto > 0) KioskPrimjena.primijeni(this);
    // A report with the synced items and errors is sent on every run, whether or not anything
    // changed.
    Upis.izvijesti(this, Izvjestaj.json(Oznaka.dohvati(this), ishod.uskladjeno, ishod.greske));
    // Instalacija traži dopuštenje za nepoznate izvore; postavke se otvaraju samo jednom
    if (ishod.trebaDopustenje && !cekaDopustenje) {
      // Set on the worker thread before the hop to the main thread, so the next sync already sees
      // it.
      cekaDopustenje = true;
      runOnUiThread(() -> {
        Toast.makeText(this, Tekstovi.t("dopusti_instalaciju"), Toast.LENGTH_LONG).show();
        try {
          // The package URI opens this package's own unknown-sources setting. If no activity
          // handles it, the flag is cleared so a later sync can try again.
          startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + getPackageName())));
        } catch (RuntimeException e) { cekaDopustenje = false; }
      });
    }
  }

  @Override protected void onPause() {
    // Pairs with Potvrde.naPrednjoj in onResume.
    Potvrde.napusta(this);
    puls.removeCallbacks(otkucaj);
    super.onPause();
  }

  /**
   * Osvježava pločice kad se pojavi nova aplikacija. gradi() se zove samo
   * kad se sastav stvarno promijenio.
   */
  private void osvjeziPlocice() {
    // Must build the same string, in the same order and format, as stanje in gradi. Otherwise the
    // strings differ on every tick and force a rebuild every 15 s. Example: a managed device with
    // kiosk apps a and b and no links gives "telefon,a,b,".
    StringBuilder s = new StringBuilder();
    if (Profil.samoPokretac(this)) {
      for (LauncherActivityInfo info : aplikacijeProfila())
        s.append("p:").append(info.getComponentName().getPackageName()).append(',');
    }
    if (Profil.uProfilu(this) || KioskPrimjena.jeVlasnik(this)) s.append("telefon,");
    for (ResolveInfo ri : aplikacije()) s.append(ri.activityInfo.packageName).append(',');
    s.append(sazetakPoveznica());
    // A changed signature rebuilds the screen, and gradi stores the new value in plociceSazetak.
    if (!s.toString().equals(plociceSazetak)) gradi();
  }

  /** Sažetak web-poveznica; prazno kad nema upravljanja ili nema Fennec preglednika. */
  private String sazetakPoveznica() {
    // Empty in launcher-only mode, and when the device is neither owner-managed nor in the
    // profile.
    if (Profil.samoPokretac(this) || (!Profil.uProfilu(this) && !KioskPrimjena.jeVlasnik(this))) return "";
    // Also empty when instaliranOd reports 0 for the browser package named in Pocetna, which hides
    // all link tiles.
    if (Davx5.instaliranOd(this, Pocetna.FENNEC) == 0) return "";
    StringBuilder s = new StringBuilder();
    // Each entry has the form "w:naziv=url,". gradi treats a non-empty result as the switch for
    // drawing link tiles.
    for (Poveznice.Poveznica p : Poveznice.popis(this)) s.append("w:").append(p.naziv).append('=').append(p.url).append(',');
    return s.toString();
  }

  /** Ponovo uzima izgled u pozadini i osvježava zaslon kad je stigao novi. */
  private void osvjeziIzgled() {
    new Thread(() -> {
      Izgled svjez = IzgledIzvor.ucitaj(this);
      File logo = IzgledIzvor.slika(this, "logo", svjez.logo, svjez.logoSha256);
      File pozadina = IzgledIzvor.slika(this, "pozadina", svjez.pozadina, svjez.pozadinaSha256);
      // Returns without touching the screen when the background, logo and name strings all match
      // and, for each image, either no file came back or the current source is non-empty. In every
      // other case izgled is replaced and the screen rebuilt.
      if (svjez.pozadina.equals(izgled.pozadina) && svjez.logo.equals(izgled.logo)
          && svjez.naziv.equals(izgled.naziv) && (logo == null || !izgled.logo.isEmpty())
          && (pozadina == null || !izgled.pozadina.isEmpty())) return;
      runOnUiThread(() -> { izgled = svjez; gradi(); });
    }).start();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent current; poveznica then swaps in a plain intent once the link is consumed.
    setIntent(intent);
    poveznica(intent);
  }

  private void poveznica(Intent intent) {
    // Oporavak upisa stiže vlastitom akcijom
    if (intent != null && ElementPrijava.AKCIJA_OPORAVAK.equals(intent.getAction())) {
      // Replaced with a plain intent so that recreating the activity does not repeat the recovery
      // offer.
      setIntent(new Intent(this, LauncherActivity.class));
      ElementPrijava.ponudiOporavak(this, true);
      return;
    }
    // PIN predan s osobne strane stiže vlastitom akcijom
    boolean pin = intent != null && Profil.AKCIJA_PRIMI_PIN.equals(intent.getAction());
    // Only ACTION_VIEW and the PIN action are handled; any other intent, such as a plain home
    // launch, is ignored.
    if (intent == null || !(Intent.ACTION_VIEW.equals(intent.getAction()) || pin)) return;
    if (!pin && intent.getData() == null) return;
    // The PIN action carries the link in the "poveznica" extra, while a view intent carries it as
    // data. The result is {url, token}, or null when the link is not accepted.
    String[] upisPoveznice = Upis.izPoveznice(pin ? intent.getStringExtra("poveznica") : intent.getDataString());
    // Upis koji ovaj zamjenjuje, ako ga ima
    String zamjenjuje = intent.getStringExtra("zamjenjuje");
    setIntent(new Intent(this, LauncherActivity.class));
    // U profilu se PIN s osobne strane upisuje odmah
    if (pin && upisPoveznice != null && Profil.uProfilu(this)) {
      // Already enrolled: only a notice is shown.
      if (Upis.upisan(this)) { Toast.makeText(this, Tekstovi.t("pin_upisan"), Toast.LENGTH_LONG).show(); return; }
      // The entry being replaced, if any, is stored before enrollment starts.
      Upis.spremiZamjenu(this, zamjenjuje);
      Toast.makeText(this, Tekstovi.t("pin_salje"), Toast.LENGTH_SHORT).show();
      Log.i("VelleRix", "PIN profila primljen s osobne strane");
      new Thread(() -> {
        // Network work runs on a worker thread, and the outcome is shown on the main thread.
        Upis.Ishod ishod = Upis.izvrsiPoveznicu(this, upisPoveznice[0], upisPoveznice[1]);
        runOnUiThread(() -> poslijeUpisa(ishod));
      }).start();
      return;
    }
    // Reached by view links and by a PIN action outside the profile; null means the link was not
    // accepted.
    if (upisPoveznice == null) {
      Toast.makeText(this, Tekstovi.t("pin_krivi"), Toast.LENGTH_LONG).show();
      return;
    }
    // An enrolled device that is owner-managed or in the profile does not take another link.
    if (Upis.upisan(this) && (Profil.uProfilu(this) || KioskPrimjena.jeVlasnik(this))) {
      Toast.makeText(this, Tekstovi.t("pin_upisan"), Toast.LENGTH_LONG).show();
      return;
    }
    // The host is taken now so it can serve as the title when the preview carries no name.
    String host = Uri.parse(upisPoveznice[0]).getHost();
    new Thread(() -> {
      JSONObject pregled = Upis.pregled(upisPoveznice[0], upisPoveznice[1]);
      // krivPin comes from Upis.pregledStatus, read right after the preview call on the same
      // thread.
      boolean krivPin = Upis.ishodZa(Upis.pregledStatus) == Upis.Ishod.KRIVI_PIN;
      // A link with no preview that was already handled is dropped quietly, so reopening it shows
      // no dialog.
      if (pregled == null && Upis.poveznicaObradjena(this, upisPoveznice[1])) {
        Log.i("VelleRix", "poveznica je vec obradjena, ne nudi se ponovno");
        return;
      }
      runOnUiThread(() -> potvrdiPoveznicu(upisPoveznice, host, pregled, krivPin));
    }).start();
  }

  /**
   * Nudi upis iz poveznice na potvrdu. Pregled s poslužitelja je dohvaćen
   * prije dijaloga.
   */
  private void potvrdiPoveznicu(String[] upisPoveznice, String host, JSONObject pregled, boolean krivPin) {
    // Runs after a network round trip, so the activity may be finishing by then; no dialog is
    // shown in that case.
    if (isFinishing()) return;
    String naziv = pregled == null ? "" : pregled.optString("naziv", ""), ime = pregled == null ? "" : pregled.optString("ime", "");
    if (naziv.isEmpty()) naziv = host;
    final String org = naziv;
    // Chooses one of three dialogs: create a profile, hand the PIN to an existing profile, or
    // enroll on this side.
    boolean zaProfil = Upis.zaDruguStranu(this, pregled);
    AlertDialog.Builder gradnja = new AlertDialog.Builder(this)
        .setNegativeButton(Tekstovi.t("odustani"), null);
    // Example: the preview is meant for the profile and creation is allowed, so the title and
    // message use org and the positive button creates the profile through pinUProfil.
    if (zaProfil && Profil.smijeNapraviti(this))
      gradnja.setTitle(String.format(Tekstovi.t("poveznica_profil_naslov"), org))
          .setMessage(String.format(Tekstovi.t("poveznica_profil"), org, ime.isEmpty() ? "" : " (" + ime + ")"))
          .setPositiveButton(Tekstovi.t("poveznica_profil_gumb"), (d, w) -> pinUProfil(upisPoveznice[0], upisPoveznice[1], org));
    else if (zaProfil)
      gradnja.setTitle(String.format(Tekstovi.t("poveznica_profil_naslov"), org))
          .setMessage(Tekstovi.t(Profil.profil(this) != null
              ? "poveznica_profil_postoji" : "pin_za_profil"))
          .setPositiveButton(Tekstovi.t("u_redu"), (d, w) -> pinUProfil(upisPoveznice[0], upisPoveznice[1], org));
    else {
      // No preview while already enrolled gives only an info dialog. A wrong PIN marks the link so
      // poveznica drops it next time; a network error leaves it unmarked so it can be retried.
      if (pregled == null && Upis.upisan(this)) {
        if (krivPin) Upis.oznaciPoveznicu(this, upisPoveznice[1]);
        new AlertDialog.Builder(this).setTitle(String.format(Tekstovi.t("poveznica_naslov"), org))
            .setMessage(Tekstovi.t(krivPin ? "poveznica_ne_vrijedi" : "pin_mreza"))
            .setPositiveButton(Tekstovi.t("u_redu"), null).show();
        return;
      }
      // Without a preview the message names only the host; with one it names the organization and
      // the user.
      gradnja.setTitle(String.format(Tekstovi.t("poveznica_naslov"), org))
        .setMessage(pregled == null ? String.format(Tekstovi.t("poveznica_potvrda"), host)
          : String.format(Tekstovi.t("poveznica_clan"), org, ime.isEmpty() ? "" : " (" + ime + ")"))
        .setPositiveButton(Tekstovi.t("posalji"), (d, w) -> new Thread(() -> {
          Upis.Ishod ishod = Upis.izvrsiPoveznicu(this, upisPoveznice[0], upisPoveznice[1]);
          // OK and KRIVI_PIN mark the link as handled. Other outcomes, such as a network failure,
          // leave it open for another attempt.
          if (ishod == Upis.Ishod.OK || ishod == Upis.Ishod.KRIVI_PIN) Upis.oznaciPoveznicu(this, upisPoveznice[1]);
          runOnUiThread(() -> poslijeUpisa(ishod));
        }).start());
    }
    // Shows the builder for the two profile branches and the enroll branch; the early-return
    // branch shows its own dialog.
    gradnja.show();
  }

  /**
   * Izrađuje profil s PIN-om iz poveznice ili, kad profil već postoji,
   * PIN predaje VelleRix-u u profilu.
   */
  private void pinUProfil(String url, String token, String naziv) {
    if (Profil.smijeNapraviti(this)) {
      try {
        // Launched first, so the saved name and pinUIzradi are set only when the launch did not
        // throw. onActivityResult marks the token only on RESULT_OK.
        startActivityForResult(Profil.namjera(this, url, token, naziv), ZAHTJEV_PROFIL);
        // gradi uses this name as the title when Upis has no organization but a profile exists.
        getSharedPreferences("profil", MODE_PRIVATE).edit().putString("org", naziv).apply();
        pinUIzradi = token;
        Log.i("VelleRix", "PIN profila iz poveznice ide u izradu profila");
      } catch (RuntimeException e) {
        Profil.zapisiGresku(this, "izrada profila iz poveznice: " + Mesh.trag(e));
        Toast.makeText(this, Tekstovi.t("profil_greska", e.getClass().getSimpleName()),
            Toast.LENGTH_LONG).show();
      }
      return;
    }
    // Nema profila kojem bi se PIN predao
    if (Profil.profil(this) == null) {
      Toast.makeText(this, Tekstovi.t("pin_za_profil"), Toast.LENGTH_LONG).show();
      return;
    }
    try {
      // Rebuilds the link in the form poveznica parses from the "poveznica" extra. Uri.encode
      // escapes the url and token, so an & or = inside them cannot break the query.
      Intent profilov = new Intent(Profil.AKCIJA_PRIMI_PIN)
          .addCategory(Intent.CATEGORY_DEFAULT)
          .putExtra("poveznica", "vellerix:upis?url=" + Uri.encode(url)
              + "&token=" + Uri.encode(token))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Sent as "zamjenjuje", the same extra that poveznica reads on the receiving side.
      String zamjenjuje = Profil.zamjena(this);
      if (zamjenjuje != null) profilov.putExtra("zamjenjuje", zamjenjuje);
      startActivity(profilov);
      // Marked as handled once the intent has started, so this side does not offer the link again.
      Upis.oznaciPoveznicu(this, token);
      Log.i("VelleRix", "PIN profila predan VelleRix-u u profilu");
    } catch (ActivityNotFoundException e) {
      // Profil ne prima PIN izravno: PIN ide u međuspremnik, označen kao osjetljiv,
      // i otvara se profil
      Log.w("VelleRix", "prijelaz PIN-a u profil ne postoji", e);
      // The receiving instance picks the PIN up in onWindowFocusChanged when its window gains
      // focus, and clears it there.
      ClipboardManager cm = getSystemService(ClipboardManager.class);
      ClipData clip = ClipData.newPlainText("PIN", token);
      PersistableBundle oznaka = new PersistableBundle();
      oznaka.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
      clip.getDescription().setExtras(oznaka);
      if (cm != null) cm.setPrimaryClip(clip);
      Upis.oznaciPoveznicu(this, token);
      Toast.makeText(this, Tekstovi.t("pin_u_profil"), Toast.LENGTH_LONG).show();
      Profil.otvori(this);
    }
  }

  private void poslijeUpisa(Upis.Ishod ishod) {
    // Maps each outcome to a message; any outcome not listed here, such as a network failure,
    // falls through to pin_mreza.
    Toast.makeText(this, Tekstovi.t(ishod == Upis.Ishod.OK ? "pin_upisan" : ishod == Upis.Ishod.PREVISE ? "pin_previse"
        : ishod == Upis.Ishod.KRIVI_PIN ? "pin_krivi" : ishod == Upis.Ishod.ZA_PROFIL ? "pin_za_profil" : "pin_mreza"), Toast.LENGTH_LONG).show();
    // Only a successful enrollment starts the VPN flow and rebuilds, since the enrolled state
    // decides whether the PIN action is shown.
    if (ishod == Upis.Ishod.OK) {
      pokreniVpn();
      gradi();
    }
  }

  /**
   * Kad VelleRix u profilu dobije fokus, a PIN još treba, nudi PIN iz međuspremnika.
   * Međuspremnik se smije čitati tek kad prozor ima fokus.
   */
  @Override public void onWindowFocusChanged(boolean imaFokus) {
    super.onWindowFocusChanged(imaFokus);
    if (!imaFokus || !Profil.uProfilu(this) || !Upis.trebaPin(this)) return;
    try {
      ClipboardManager cm = getSystemService(ClipboardManager.class);
      ClipData clip = cm == null ? null : cm.getPrimaryClip();
      String odaniPin = clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null
          ? "" : clip.getItemAt(0).getText().toString().trim();
      // Skips text that is not a valid PIN, and a PIN already offered, so focus changes do not
      // reopen the dialog for the same copied PIN.
      if (!Upis.pinIspravan(odaniPin) || odaniPin.equals(ponudjeniPin)) return;
      ponudjeniPin = odaniPin;
      // Cleared before the dialog opens, so the PIN does not stay in the clipboard while the user
      // decides.
      ocistiMeduspremnik(odaniPin);
      // density is cut to an int: 2.75 becomes 2, so every dp size here rounds down.
      pinDijalog((int) getResources().getDisplayMetrics().density, odaniPin);
    }
    catch (RuntimeException e) { Log.w("VelleRix", "meduspremnik nije procitan", e); }
  }

  /**
   * Naslov pokretača: zadani naziv VelleRix zamjenjuje se imenom organizacije
   * kad je poznato.
   */
  static String naslovLaunchera(String vellerixNaziv, String organizacija) {
    // Example: the default name with organization " Org " returns "Org"; a custom name, or a blank
    // or null organization, keeps vellerixNaziv.
    String org = organizacija == null ? "" : organizacija.trim();
    return Izgled.ZADANI_NAZIV.equals(vellerixNaziv) && !org.isEmpty() ? org : vellerixNaziv;
  }

  /**
   * Opens the dialog with an empty field.
   */
  private void pinDijalog(int dp) { pinDijalog(dp, ""); }

  /** Makne PIN iz međuspremnika ako je ondje još isti PIN. */
  private void ocistiMeduspremnik(String pin) {
    try {
      ClipboardManager cm = getSystemService(ClipboardManager.class);
      ClipData clip = cm == null ? null : cm.getPrimaryClip();
      // Compares after trim, the same way the focus handler read the clip. It clears only when the
      // user has not copied something else since.
      if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null
          && pin.equals(clip.getItemAt(0).getText().toString().trim())) {
        cm.clearPrimaryClip();
        Log.i("VelleRix", "PIN maknut iz meduspremnika");
      }
    } catch (RuntimeException e) { Log.w("VelleRix", "meduspremnik nije ociscen", e); }
  }

  private void pinDijalog(int dp, String odaniPin) {
    EditText polje = new EditText(this);
    polje.setText(odaniPin);
    polje.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    // Numeric password input capped at 8 characters; Upis.pinIspravan still decides whether the
    // PIN is valid.
    polje.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
    polje.setGravity(Gravity.CENTER);
    String org = Upis.organizacija(this);
    new AlertDialog.Builder(this)
        .setTitle(Tekstovi.t("upisi_pin"))
        .setMessage((org.isEmpty() ? "" : org + "\n\n")
            + Tekstovi.t(odaniPin.isEmpty() ? "pin_opis" : "pin_iz_osobne"))
        .setView(polje)
        .setPositiveButton(Tekstovi.t("posalji"), (d, w) -> {
          String pin = polje.getText().toString().trim();
          // Clears again in case the same PIN was copied back while the dialog was open.
          if (!odaniPin.isEmpty()) ocistiMeduspremnik(odaniPin);
          if (!Upis.pinIspravan(pin)) {
            Toast.makeText(this, Tekstovi.t("pin_krivi"), Toast.LENGTH_LONG).show();
            return;
          }
          new Thread(() -> {
            String vault = Upis.vaultZaUpis(this);
            // Only devices that are neither owner-managed nor in the profile preview first, using
            // the address from Upis.vaultZaUpis as the link URL.
            if (!Profil.uProfilu(this) && !KioskPrimjena.jeVlasnik(this)) {
              JSONObject pregled = Upis.pregled(vault, pin);
              // PIN namijenjen drugoj strani nudi se na potvrdu kao poveznica
              if (Upis.zaDruguStranu(this, pregled)) {
                String hostOsobne = Uri.parse(vault).getHost();
                runOnUiThread(() -> potvrdiPoveznicu(new String[]{vault, pin}, hostOsobne, pregled, false));
                return;
              }
            }
            // Managed devices, and previews not meant for the other side, enroll directly with the
            // PIN.
            Upis.Ishod ishod = Upis.izvrsiPin(this, pin);
            runOnUiThread(() -> poslijeUpisa(ishod));
          }).start();
        })
        .setNegativeButton(Tekstovi.t("odustani"), null)
        .show();
  }

  /** Adresa SBOM-a iz odgovora, samo ako je https; inače prazno. */
  static String sbomUrl(JSONObject odgovor) {
    String url = odgovor.optString("sbom", "");
    return url.startsWith("https://") ? url : "";
  }

  /** "O aplikaciji": verzija, licenca i SBOM ako ga ima. */
  private void oAplikaciji(int dp) {
    String verzija = "";
    // A failed lookup leaves the version empty, and the dialog still opens.
    try { verzija = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
    catch (Exception e) {
    }
    TextView tekst = new TextView(this);
    String sbom = sbomUrl(Upis.odgovor(this));
    tekst.setText(String.format(Tekstovi.t("licenca"), verzija)
        + "\n\nhttps://www.apache.org/licenses/LICENSE-2.0"
        + (sbom.isEmpty() ? "" : "\n\nSBOM\n" + sbom));
    tekst.setTextSize(14);
    tekst.setPadding(24 * dp, 16 * dp, 24 * dp, 0);
    // Poveznice samo za web adrese
    Linkify.addLinks(tekst, Linkify.WEB_URLS);
    new AlertDialog.Builder(this)
        .setTitle(Tekstovi.t("o_aplikaciji"))
        .setView(tekst)
        .setPositiveButton(Tekstovi.t("u_redu"), null)
        .show();
  }

  private int akcent() {
    // izgled.akcent must be a colour string that Color.parseColor accepts, such as "#RRGGBB";
    // otherwise parseColor throws IllegalArgumentException.
    return Color.parseColor(izgled.akcent);
  }

  private void gradi() {
    // Every call throws away and rebuilds the whole view tree; only stranica and plociceSazetak
    // carry over between builds.
    int dp = (int) getResources().getDisplayMetrics().density;
    FrameLayout root = new FrameLayout(this);
    root.setBackground(new ColorDrawable(Paleta.PODLOGA));

    // Reads only from the cache by hash, with no download here. A missing or undecodable file
    // leaves the plain colour background.
    File p = izgled.pozadina.isEmpty() ? null : IzgledIzvor.izKesa(this, "pozadina", izgled.pozadinaSha256);
    if (p != null) {
      Drawable d = Drawable.createFromPath(p.getPath());
      if (d != null) {
        ImageView img = new ImageView(this);
        img.setImageDrawable(d);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(img, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      }
    }

    LinearLayout sloj = new LinearLayout(this);
    sloj.setOrientation(LinearLayout.VERTICAL);
    sloj.setGravity(Gravity.CENTER_HORIZONTAL);
    sloj.setPadding(24 * dp, 48 * dp, 24 * dp, 24 * dp);

    File logo = izgled.logo.isEmpty() ? null : IzgledIzvor.izKesa(this, "logo", izgled.logoSha256);
    if (logo != null) {
      Drawable d = Drawable.createFromPath(logo.getPath());
      if (d != null) {
        ImageView img = new ImageView(this);
        img.setImageDrawable(d);
        img.setAdjustViewBounds(true);
        img.setMaxHeight(72 * dp);
        sloj.addView(img, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      }
    }

    TextView naslov = new TextView(this);
    // Bez upisane organizacije koristi se ona spremljena pri izradi profila
    String org = Upis.organizacija(this);
    // The "org" value in the "profil" prefs is written by pinUProfil when profile creation starts.
    String voditelj = org.isEmpty() && Profil.profil(this) != null
        ? getSharedPreferences("profil", MODE_PRIVATE).getString("org", "") : org;
    naslov.setText(naslovLaunchera(izgled.launcherNaslov, voditelj));
    naslov.setTextColor(akcent());
    naslov.setTextSize(26);
    naslov.setGravity(Gravity.CENTER);
    naslov.setPadding(0, 12 * dp, 0, 24 * dp);
    // Taps on the title feed the five-tap exit gesture.
    naslov.setOnClickListener(v -> izlazDodir());
    sloj.addView(naslov, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout sadrzaj = new LinearLayout(this);
    sadrzaj.setOrientation(LinearLayout.VERTICAL);

    // Druga stranica: DeChaos zadaci, inače sat, mediji i widgeti
    ViewGroup stranicaDva;
    if (DeChaosZadaci.povezan(this) || Profil.uProfilu(this)) {
      ScrollView sv = new ScrollView(this);
      sv.addView(DeChaosZadaci.pogled(this));
      stranicaDva = sv;
    } else {
      LinearLayout stranica = new LinearLayout(this);
      stranica.setOrientation(LinearLayout.VERTICAL);
      stranica.setPadding(8 * dp, 0, 8 * dp, 0);
      stranica.addView(SatMedia.pogled(this));
      stranica.addView(widgeti.pogled(this), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      stranicaDva = stranica;
    }

    GridLayout grid = new GridLayout(this);
    grid.setColumnCount(izgled.launcherStupaca);
    StringBuilder stanje = new StringBuilder();
    // In launcher-only mode, the work profile apps get their own headed grid above the personal
    // grid.
    boolean samoPokretac = Profil.samoPokretac(this);
    if (samoPokretac) {
      GridLayout poslovne = new GridLayout(this);
      poslovne.setColumnCount(izgled.launcherStupaca);
      for (LauncherActivityInfo info : aplikacijeProfila()) {
        poslovne.addView(plocicaProfila(info, dp));
        // Each append mirrors osvjeziPlocice in the same order, so the signature matches when
        // nothing has changed.
        stanje.append("p:").append(info.getComponentName().getPackageName()).append(',');
      }
      if (poslovne.getChildCount() > 0) {
        sadrzaj.addView(naslovMreze(Tekstovi.t("aplikacije_posao"), dp), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        sadrzaj.addView(poslovne, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      }
    }
    if (Profil.uProfilu(this) || KioskPrimjena.jeVlasnik(this)) {
      grid.addView(plocicaTelefona(dp));
      stanje.append("telefon,");
    }
    for (ResolveInfo ri : aplikacije()) {
      grid.addView(plocica(ri, dp));
      stanje.append(ri.activityInfo.packageName).append(',');
    }
    String poveznice = sazetakPoveznica();
    // Tiles are drawn only when the link part of the signature is non-empty, and that part is
    // appended to the signature.
    if (!poveznice.isEmpty()) {
      for (Poveznice.Poveznica pv : Poveznice.popis(this)) grid.addView(plocicaPoveznice(pv, dp));
      stanje.append(poveznice);
    }
    plociceSazetak = stanje.toString();

    ScrollView scroll = new ScrollView(this);
    // The personal heading appears only in launcher-only mode, and only when the personal grid has
    // tiles.
    if (samoPokretac && grid.getChildCount() > 0) {
      sadrzaj.addView(naslovMreze(Tekstovi.t("aplikacije_osobno"), dp), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    sadrzaj.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    scroll.addView(sadrzaj);

    // Dvije stranice: pločice i druga stranica
    Stranice stranice = new Stranice(this);
    stranice.dodaj(scroll);
    stranice.dodaj(stranicaDva);
    sloj.addView(stranice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    // Točke pokazuju na kojoj smo stranici
    LinearLayout tocke = new LinearLayout(this);
    tocke.setGravity(Gravity.CENTER);
    tocke.setPadding(0, 8 * dp, 0, 0);
    // Two dots for the two pages added above; a new page needs a matching dot.
    for (int i = 0; i < 2; i++) {
      TextView tocka = new TextView(this);
      tocka.setText("\u25cf");
      tocka.setTextSize(10);
      tocka.setPadding(4 * dp, 0, 4 * dp, 0);
      final int kamo = i;
      tocka.setOnClickListener(v -> stranice.idi(kamo, true));
      tocke.addView(tocka);
    }
    // The listener records the current page in stranica and recolours the dots.
    stranice.slusaj(s -> {
      stranica = s;
      for (int j = 0; j < tocke.getChildCount(); j++)
        ((TextView) tocke.getChildAt(j)).setTextColor(j == s ? Paleta.TEKST : Paleta.TEKST_SLABIJI);
    });
    // Returns to the page that was visible before the rebuild.
    stranice.idi(stranica, false);
    sloj.addView(tocke, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout akcije = new LinearLayout(this);
    akcije.setGravity(Gravity.CENTER);
    akcije.setPadding(0, 6 * dp, 0, 0);
    // With bezZamjene, profile creation goes through the PIN dialog. Otherwise the link either
    // creates a profile directly or, in launcher-only mode, opens the existing one.
    if (Profil.bezZamjene(this)) {
      akcije.addView(poveznica(Tekstovi.t("napravi_profil"), akcent(), 15, dp, v -> profilPinDijalog(dp)));
    } else if (Profil.mozeNapraviti(this) || Profil.samoPokretac(this)) {
      boolean otvori = Profil.samoPokretac(this);
      akcije.addView(poveznica(
              Tekstovi.t(otvori ? "otvori_profil" : "napravi_profil"),
              akcent(), 15, dp, v -> { if (otvori) Profil.otvori(this); else napraviProfil(); }));
    }
    // The remaining actions are hidden in launcher-only mode.
    if (!samoPokretac && Upis.trebaPin(this)) {
      akcije.addView(poveznica(Tekstovi.t("upisi_pin"), akcent(), 15, dp, v -> pinDijalog(dp)));
    }
    if (!samoPokretac && !izgled.trgovina(Oznaka.h16(this)).isEmpty()) {
      akcije.addView(poveznica(Tekstovi.t("trgovina_kratko"), akcent(), 14, dp, v -> trgovina()));
    }
    if (!samoPokretac && !Upis.uprava(Upis.odgovor(this)).isEmpty()) {
      akcije.addView(poveznica(Tekstovi.t("uprava"), akcent(), 14, dp,
          v -> startActivity(new Intent(this, UpravaActivity.class))));
    }
    if (!samoPokretac && ZahtjevAplikacije.moguce(this, izgled)) {
      akcije.addView(poveznica(Tekstovi.t("zatrazi"), akcent(), 14, dp, v -> zahtjevDijalog()));
    }
    // The row is added only when it has at least one action.
    if (akcije.getChildCount() > 0)
      sloj.addView(akcije, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LinearLayout podnozje = new LinearLayout(this);
    podnozje.setGravity(Gravity.CENTER);
    podnozje.addView(poveznica(Tekstovi.t("sto_vidi"), Paleta.TEKST_SLABIJI, 12, dp, v -> {
      // Built from the izgled notice and name, the enrollment mode and the "maloljetan" flag in
      // the "stanje" prefs. Without the device owner, a not-managed note is put in front.
      String izvijest = Upravljanje.stoVidi(izgled.obavijest, izgled.naziv,
          Upis.nacin(this), getSharedPreferences("stanje", MODE_PRIVATE).getBoolean("maloljetan", false));
      if (!KioskPrimjena.jeVlasnik(this)) izvijest = Tekstovi.t("nije_upravljan") + "\n\n" + izvijest;
      new AlertDialog.Builder(this)
              .setTitle(Tekstovi.t("sto_vidi"))
              .setMessage(izvijest)
              .setPositiveButton(Tekstovi.t("u_redu"), null)
              .show();
    }));
    podnozje.addView(poveznica(Tekstovi.t("o_aplikaciji"), Paleta.TEKST_SLABIJI, 12, dp, v -> oAplikaciji(dp)));
    sloj.addView(podnozje, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    root.addView(sloj, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
  }

  /**
   * Aplikacije za pločice: najprije one s popisa kioska; bez upravljanja još i sve
   * pokretljive, s telefonom i porukama na početku, ostale po nazivu.
   */
  private List<ResolveInfo> aplikacije() {
    // For managed devices the list holds only packages from KioskPravila.lockTaskPaketi, skipping
    // this app and any package without a launch intent or a resolvable activity.
    PackageManager pm = getPackageManager();
    List<ResolveInfo> out = new ArrayList<>();
    for (String paket : KioskPravila.lockTaskPaketi(getPackageName(), izgled.aplikacije,
        izgled.odobreniPaketi(Oznaka.h16(this)))) {
      if (paket.equals(getPackageName())) continue;
      Intent uvod = pm.getLaunchIntentForPackage(paket);
      if (uvod == null) continue;
      ResolveInfo ri = pm.resolveActivity(uvod, 0);
      if (ri != null) out.add(ri);
    }
    // Devices that are neither owner-managed nor in the profile also get every launcher activity.
    if (!Profil.uProfilu(this) && !KioskPrimjena.jeVlasnik(this)) {
      Set<String> vezano = new HashSet<>();
      for (ResolveInfo ri : out) vezano.add(ri.activityInfo.packageName);
      Intent svi = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
      List<ResolveInfo> popis = pm.queryIntentActivities(svi, 0);
      // Sorted by label, ignoring case, before the phone and SMS split, so ostali stays
      // alphabetical.
      popis.sort((a, b) -> String.valueOf(a.loadLabel(pm)).compareToIgnoreCase(String.valueOf(b.loadLabel(pm))));
      TelecomManager tm = getSystemService(TelecomManager.class);
      // Either default package may be null; comparing a package name to null just fails.
      String telefon = tm == null ? null : tm.getDefaultDialerPackage();
      String poruke = Telephony.Sms.getDefaultSmsPackage(this);
      List<ResolveInfo> prvi = new ArrayList<>(), ostali = new ArrayList<>();
      for (ResolveInfo ri : popis) {
        String paket = ri.activityInfo.packageName;
        if (paket.equals(getPackageName())) continue;
        // vezano holds bare package names from the kiosk list plus package/activity keys added
        // here, so no activity is listed twice.
        if (vezano.contains(paket + "/" + ri.activityInfo.name)) continue;
        // Skips a kiosk-list package unless it is the dialer or the SMS app; those two are removed
        // from out below and re-added through prvi.
        if (vezano.contains(paket) && !paket.equals(telefon) && !paket.equals(poruke)) continue;
        vezano.add(paket + "/" + ri.activityInfo.name);
        // Dialer activities go to index 0 and SMS ones to the end of prvi. Example: if the SMS app
        // comes first and the dialer second, the result is [dialer, sms].
        if (paket.equals(telefon) || paket.equals(poruke)) prvi.add(paket.equals(telefon) ? 0 : prvi.size(), ri);
        else ostali.add(ri);
      }
      // Telefon i poruke s popisa kioska sele se na početak
      out.removeIf(ri -> ri.activityInfo.packageName.equals(telefon)
          || ri.activityInfo.packageName.equals(poruke));
      // Final order: dialer and SMS, then the remaining kiosk packages, then all other apps by
      // name.
      out.addAll(0, prvi);
      out.addAll(ostali);
    }
    return out;
  }

  /** Pokretljive aplikacije radnog profila, bez ove. */
  private List<LauncherActivityInfo> aplikacijeProfila() {
    List<LauncherActivityInfo> out = new ArrayList<>();
    UserHandle radni = Profil.profil(this);
    // Without a work profile the list is empty.
    if (radni == null) return out;
    LauncherApps la = getSystemService(LauncherApps.class);
    // A null package asks for every launcher activity of that user.
    for (LauncherActivityInfo info : la.getActivityList(null, radni))
      if (!info.getComponentName().getPackageName().equals(getPackageName())) out.add(info);
    return out;
  }

  /**
   * Naziv pločice u dvije linije; veličina slova smanjuje se do 70 % dok
   * svaka riječ ne stane u širinu.
   */
  private static void nazivPlocice(final TextView naziv) {
    naziv.setTextColor(Paleta.TEKST);
    naziv.setTextSize(13);
    naziv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    naziv.setLines(2);
    naziv.setEllipsize(TextUtils.TruncateAt.END);
    // Posted so the width is known after layout; a zero width returns and leaves the size
    // unchanged.
    naziv.post(() -> {
      int sirina = naziv.getWidth() - naziv.getPaddingLeft() - naziv.getPaddingRight();
      if (sirina <= 0) return;
      float velicinaTeksta = naziv.getTextSize();
      // Sizes are in pixels. Example: 13sp at density 3 is 39 px and the floor is 27.3 px, so at
      // most twelve 1 px steps run, ending no lower than 27 px.
      float najmanje = velicinaTeksta * 0.7f;
      TextPaint mjera = new TextPaint(naziv.getPaint());
      smanjuj:
      while (velicinaTeksta > najmanje) {
        mjera.setTextSize(velicinaTeksta);
        // Every word separated by whitespace must fit on one line. The first word that is too wide
        // shrinks the size by 1 px and restarts the check over all words.
        for (String r : naziv.getText().toString().split("\\s+")) {
          if (mjera.measureText(r) > sirina) {
            velicinaTeksta -= 1f;
            continue smanjuj;
          }
        }
        break;
      }
      // Applied in px only when the size changed. Words still too wide at the floor are left to
      // wrapping and the end ellipsis.
      if (velicinaTeksta != naziv.getTextSize()) naziv.setTextSize(TypedValue.COMPLEX_UNIT_PX, velicinaTeksta);
    });
  }

  private TextView poveznica(String tekst, int boja, int velicina, int dp, View.OnClickListener akcija) {
    TextView gumb = new TextView(this);
    gumb.setText(tekst);
    gumb.setTextColor(boja);
    gumb.setTextSize(velicina);
    gumb.setGravity(Gravity.CENTER);
    gumb.setPadding(8 * dp, 6 * dp, 8 * dp, 6 * dp);
    gumb.setOnClickListener(akcija);
    return gumb;
  }

  private TextView naslovMreze(String tekst, int dp) {
    TextView naslov = new TextView(this);
    naslov.setText(tekst);
    naslov.setTextColor(Paleta.TEKST);
    naslov.setTextSize(14);
    naslov.setTypeface(Typeface.DEFAULT_BOLD);
    naslov.setPadding(12 * dp, 16 * dp, 12 * dp, 0);
    return naslov;
  }

  private View plocicaProfila(LauncherActivityInfo info, int dp) {
    LinearLayout kucica = new LinearLayout(this);
    kucica.setOrientation(LinearLayout.VERTICAL);
    kucica.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    kucica.setPadding(8 * dp, 12 * dp, 8 * dp, 12 * dp);

    ImageView ikona = new ImageView(this);
    // getBadgedIcon adds the work-profile badge, and 0 asks for the default density.
    ikona.setImageDrawable(info.getBadgedIcon(0));
    kucica.addView(ikona, new LinearLayout.LayoutParams(56 * dp, 56 * dp));

    TextView labela = new TextView(this);
    labela.setText(info.getLabel());
    nazivPlocice(labela);
    kucica.addView(labela, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // Weighted row and column specs with a width of 0 make the cells of a row share the grid width
    // equally; every tile builder uses this layout.
    GridLayout.LayoutParams lp =
        new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f),
            GridLayout.spec(GridLayout.UNDEFINED, 1f));
    lp.width = 0;
    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    kucica.setLayoutParams(lp);

    kucica.setOnClickListener(v -> {
      try {
        // Started through LauncherApps with the tile's user handle, so the app opens in the work
        // profile.
        getSystemService(LauncherApps.class).startMainActivity(
            info.getComponentName(), info.getUser(), null, null);
      } catch (RuntimeException e) {
        Log.w("VelleRix", "aplikacija profila nije otvorena", e);
      }
    });
    return kucica;
  }

  private View plocica(ResolveInfo ri, int dp) {
    PackageManager pm = getPackageManager();
    LinearLayout kucica = new LinearLayout(this);
    kucica.setOrientation(LinearLayout.VERTICAL);
    kucica.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    kucica.setPadding(8 * dp, 12 * dp, 8 * dp, 12 * dp);

    ImageView ikona = new ImageView(this);
    ikona.setImageDrawable(ri.loadIcon(pm));
    kucica.addView(ikona, new LinearLayout.LayoutParams(56 * dp, 56 * dp));

    TextView labela = new TextView(this);
    labela.setText(ri.loadLabel(pm));
    nazivPlocice(labela);
    kucica.addView(labela, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    GridLayout.LayoutParams lp =
        new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f),
            GridLayout.spec(GridLayout.UNDEFINED, 1f));
    lp.width = 0;
    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    kucica.setLayoutParams(lp);

    // Only the package name is kept; the launch intent is looked up again at click time.
    String paket = ri.activityInfo.packageName;
    kucica.setOnClickListener(v -> {
      // DeChaos se otvara kroz vlastitu prijavu
      if (DeChaosPrijava.PAKET.equals(paket)) {
        DeChaosPrijava.otvori(this);
        return;
      }
      // true from Pocetna.otvori means it already handled the launch.
      if (Pocetna.otvori(this, paket)) return;
      Intent uvod = pm.getLaunchIntentForPackage(paket);
      // A package removed since the build has no launch intent, and the tap then does nothing.
      if (uvod != null) startActivity(uvod);
    });
    return kucica;
  }

  /** Pločica web-poveznice: početno slovo u krugu, otvara se u Fennecu. */
  private View plocicaPoveznice(final Poveznice.Poveznica poveznica, int dp) {
    LinearLayout kucica = new LinearLayout(this);
    kucica.setOrientation(LinearLayout.VERTICAL);
    kucica.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    kucica.setPadding(8 * dp, 12 * dp, 8 * dp, 12 * dp);

    TextView slovo = new TextView(this);
    // Needs a non-empty naziv, because substring(0, 1) throws on an empty name.
    slovo.setText(poveznica.naziv.substring(0, 1).toUpperCase(Locale.ROOT));
    slovo.setTextColor(akcent());
    slovo.setTextSize(24);
    slovo.setTypeface(Typeface.DEFAULT_BOLD);
    slovo.setGravity(Gravity.CENTER);
    GradientDrawable drzac = new GradientDrawable();
    drzac.setShape(GradientDrawable.OVAL);
    drzac.setColor(Paleta.PLOHA_DRUGA);
    drzac.setStroke(2 * dp, akcent());
    slovo.setBackground(drzac);
    kucica.addView(slovo, new LinearLayout.LayoutParams(56 * dp, 56 * dp));

    TextView labela = new TextView(this);
    labela.setText(poveznica.naziv);
    nazivPlocice(labela);
    kucica.addView(labela, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    GridLayout.LayoutParams lp =
        new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f),
            GridLayout.spec(GridLayout.UNDEFINED, 1f));
    lp.width = 0;
    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    kucica.setLayoutParams(lp);
    kucica.setContentDescription(poveznica.naziv);

    kucica.setOnClickListener(v -> {
      try {
        // setPackage limits the view intent to the browser package named in Pocetna; if that
        // package is missing, the exception is only logged.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(poveznica.url))
            .setPackage(Pocetna.FENNEC)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (RuntimeException e) {
        Log.w("VelleRix", "poveznica " + poveznica.naziv + " nije otvorena", e);
      }
    });
    return kucica;
  }

  /** Pločica telefona: otvara TelefonActivity. */
  private View plocicaTelefona(int dp) {
    LinearLayout kucica = new LinearLayout(this);
    kucica.setOrientation(LinearLayout.VERTICAL);
    kucica.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    kucica.setPadding(8 * dp, 12 * dp, 8 * dp, 12 * dp);

    ImageView ikona = new ImageView(this);
    ikona.setImageResource(R.drawable.ic_telefon);
    GradientDrawable drzac = new GradientDrawable();
    drzac.setShape(GradientDrawable.OVAL);
    drzac.setColor(akcent());
    ikona.setBackground(drzac);
    ikona.setPadding(14 * dp, 14 * dp, 14 * dp, 14 * dp);
    kucica.addView(ikona, new LinearLayout.LayoutParams(56 * dp, 56 * dp));

    TextView labela = new TextView(this);
    labela.setText(Tekstovi.t("telefon_plocica"));
    nazivPlocice(labela);
    kucica.addView(labela, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    GridLayout.LayoutParams lp =
        new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f),
            GridLayout.spec(GridLayout.UNDEFINED, 1f));
    lp.width = 0;
    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    kucica.setLayoutParams(lp);
    kucica.setContentDescription(Tekstovi.t("telefon_plocica"));
    // This tile opens the in-app phone screen instead of the system dialer.
    kucica.setOnClickListener(v -> startActivity(new Intent(this, TelefonActivity.class)));
    return kucica;
  }

  private Set<String> instalirani() {
    Set<String> paketi = new HashSet<>();
    for (Izgled.Aplikacija app : izgled.efektivne(Oznaka.h16(this)))
      try {
        getPackageManager().getPackageInfo(app.paket, 0);
        paketi.add(app.paket);
      } catch (PackageManager.NameNotFoundException ignored) {
      }
    return paketi;
  }

  /** Unos PIN-a za izradu profila; PIN se najprije provjerava pregledom. */
  private void profilPinDijalog(int dp) {
    EditText polje = new EditText(this);
    polje.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    polje.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
    polje.setGravity(Gravity.CENTER);
    String org = Upis.organizacija(this);
    new AlertDialog.Builder(this)
        .setTitle(Tekstovi.t("napravi_profil"))
        .setMessage((org.isEmpty() ? "" : org + "\n\n") + Tekstovi.t("profil_novi_pin"))
        .setView(polje)
        .setNegativeButton(Tekstovi.t("odustani"), null)
        .setPositiveButton(Tekstovi.t("posalji"), (d, w) -> {
          String pin = polje.getText().toString().trim();
          if (!Upis.pinIspravan(pin)) {
            Toast.makeText(this, Tekstovi.t("pin_krivi"), Toast.LENGTH_LONG).show();
            return;
          }
          // Uses Upis.vaultUrl, whereas pinDijalog uses Upis.vaultZaUpis.
          String vault = Upis.vaultUrl(this);
          new Thread(() -> {
            JSONObject pregled = Upis.pregled(vault, pin);
            boolean krivPin = Upis.ishodZa(Upis.pregledStatus) == Upis.Ishod.KRIVI_PIN;
            runOnUiThread(() -> {
              // Only a preview whose nacin equals Profil.NACIN_PROFIL goes on. Example: a personal
              // preview gives pin_za_osobnu, no preview with a wrong-PIN status gives pin_krivi,
              // and anything else gives pin_mreza.
              if (pregled == null || !Profil.NACIN_PROFIL.equals(pregled.optString("nacin"))) {
                Toast.makeText(this, Tekstovi.t(
                    pregled != null ? "pin_za_osobnu" : krivPin ? "pin_krivi" : "pin_mreza"),
                    Toast.LENGTH_LONG).show();
                return;
              }
              // The name from the preview wins, with the current organization as the fallback.
              pinUProfil(vault, pin, pregled.optString("naziv", org));
            });
          }).start();
        })
        .show();
  }

  private void napraviProfil() {
    // Profil.token runs on a worker thread. If it fails, the error is logged, recorded and shown,
    // and no activity is started.
    new Thread(() -> {
      String kod;
      try { kod = Profil.token(this); }
      catch (Exception e) {
        Log.w("VelleRix", "token prijenosa nije dobiven", e);
        Profil.zapisiGresku(this, "token prijenosa: " + Mesh.trag(e));
        runOnUiThread(() -> Toast.makeText(this,
            Tekstovi.t("profil_greska", e.getMessage()), Toast.LENGTH_LONG).show());
        return;
      }
      runOnUiThread(() -> {
        // The result comes back to onActivityResult with ZAHTJEV_PROFIL; pinUIzradi is empty on
        // this path, so no link is marked.
        try { startActivityForResult(Profil.namjera(this, kod), ZAHTJEV_PROFIL); }
        catch (RuntimeException e) {
          Profil.zapisiGresku(this, "izrada profila: " + Mesh.trag(e));
          Toast.makeText(this, Tekstovi.t("profil_greska", e.getClass().getSimpleName()),
              Toast.LENGTH_LONG).show();
        }
      });
    }).start();
  }

  private void trgovina() {
    startActivity(new Intent(this, TrgovinaActivity.class));
  }

  private void zahtjevDijalog() {
    ZahtjevDijalog.prikazi(this, izgled);
  }

  /** Pet dodira naslova unutar tri sekunde nudi izlaz iz upravljanja uz tajnu. */
  private void izlazDodir() {
    // Example: taps at 0, 0.5, 1, 1.5 and 2 s open the dialog on the fifth tap; a tap 3.1 s after
    // the first restarts the count at 1.
    long sada = System.currentTimeMillis();
    if (sada - prviTap > 3000) {
      taps = 0;
      prviTap = sada;
    }
    if (++taps < 5) return;
    taps = 0;
    // Without a stored hash, the exit is not offered at all.
    if (izgled.izlazSha256.isEmpty()) {
      Toast.makeText(this, Tekstovi.t("izlaz_nema"), Toast.LENGTH_SHORT).show();
      return;
    }
    EditText polje = new EditText(this);
    polje.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    new AlertDialog.Builder(this)
        .setTitle(Tekstovi.t("tajna_izlaza"))
        .setView(polje)
        .setPositiveButton(Tekstovi.t("izadji"), (d, w) -> {
          // The typed text is hashed and compared with izlazSha256; the plain secret is not kept.
          if (Izgled.sha256(polje.getText().toString()).equals(izgled.izlazSha256)) {
            // Any failure from stopLockTask is ignored, so KioskPrimjena.oslobodi still runs.
            try { stopLockTask(); } catch (RuntimeException ignored) { }
            KioskPrimjena.oslobodi(this);
            Toast.makeText(this, Tekstovi.t("upravljanje_skinuto"), Toast.LENGTH_LONG).show();
            gradi();
            return;
          }
          Toast.makeText(this, Tekstovi.t("pogresna_tajna"), Toast.LENGTH_SHORT).show();
        })
        .setNegativeButton(Tekstovi.t("odustani"), null)
        .show();
  }

  /** Pokreće VPN kad treba; pristanak sustava traži se jednom. */
  private void pokreniVpn() {
    // Launcher-only mode never runs the VPN and stops one that is running.
    if (Profil.samoPokretac(this)) {
      stopService(new Intent(this, TossVpnService.class));
      return;
    }
    // TossVpnService.treba decides from the managed and enrolled state.
    if (!TossVpnService.treba(KioskPrimjena.jeVlasnik(this) || Profil.uProfilu(this),
        Upis.upisan(this))) return;
    TossVpnService.postaviStalni(this);
    // VpnService.prepare returns null when consent was already given, so the service starts
    // directly.
    Intent pristanak = VpnService.prepare(this);
    if (pristanak == null) { startService(new Intent(this, TossVpnService.class)); return; }
    // Without consent, the explanation dialog is shown once per activity instance; the service
    // starts in onActivityResult on RESULT_OK.
    if (vpnTrazen) return;
    vpnTrazen = true;
    new AlertDialog.Builder(this)
        .setTitle(Tekstovi.t("vpn_naslov"))
        .setMessage(Tekstovi.t("vpn_opis"))
        .setPositiveButton(Tekstovi.t("vpn_ukljuci"), (d, w) -> {
          try { startActivityForResult(pristanak, ZAHTJEV_VPN); }
          catch (RuntimeException e) { Log.w("VelleRix", "pristanak za VPN nije mogao poceti", e); }
        })
        .setNegativeButton(Tekstovi.t("odustani"), null)
        .show();
  }

  @Override protected void onStart() {
    super.onStart();
    // The widgets are started and stopped with the activity's visible lifetime.
    widgeti.start();
  }

  @Override protected void onStop() {
    widgeti.stop();
    super.onStop();
  }

  @Override protected void onActivityResult(int req, int resultCode, Intent data) {
    super.onActivityResult(req, resultCode, data);
    // The widgets see every result first, including the VPN and profile ones.
    widgeti.rezultat(this, req, resultCode);
    if (req == ZAHTJEV_VPN && resultCode == Activity.RESULT_OK) {
      startService(new Intent(this, TossVpnService.class));
    }
    if (req == ZAHTJEV_PROFIL) {
      // An OK result records an empty error string; a refusal records the result code, SDK level
      // and device model.
      Profil.zapisiGresku(this, resultCode == Activity.RESULT_OK ? "" :
          "izrada profila odbijena, rezultat " + resultCode
              + ", Android " + Build.VERSION.SDK_INT + ", " + Build.MODEL);
      // The token from pinUProfil is marked only on success, and it is cleared either way so a
      // later result cannot mark it.
      if (resultCode == Activity.RESULT_OK && !pinUIzradi.isEmpty()) Upis.oznaciPoveznicu(this, pinUIzradi);
      pinUIzradi = "";
      gradi();
    }
  }

  /** Natrag ne izlazi iz pokretača. */
  @Override public void onBackPressed() { }

  @Override protected void onResume() {
    super.onResume();
    // A true return from postaviZa rebuilds the screen with the new texts.
    if (Tekstovi.postaviZa(this)) gradi();
    Potvrde.naPrednjoj(this);
    // Po povratku iz postavki s danim dopuštenjem usklada kreće odmah
    if (cekaDopustenje && getPackageManager().canRequestPackageInstalls()) {
      cekaDopustenje = false;
      pokreniUskladu(true);
    }
    // Removing the callback before posting keeps a single heartbeat loop, and post runs the first
    // tick right away.
    puls.removeCallbacks(otkucaj);
    puls.post(otkucaj);
    osvjeziIzgled();
    // Runs on every resume; vpnTrazen keeps the explanation dialog from repeating.
    pokreniVpn();
    DevicePolicyManager dpm = getSystemService(DevicePolicyManager.class);
    // Lock task starts only when this package is on the permitted list, and any failure is
    // ignored.
    if (dpm != null && dpm.isLockTaskPermitted(getPackageName())) {
      try { startLockTask(); } catch (RuntimeException ignored) { }
    }
  }
}
