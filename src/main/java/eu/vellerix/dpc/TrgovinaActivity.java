/*
 * Shows a store screen that lists the apps returned by izgled.trgovina, with an icon, a name, a
 * description and one action button per row. Every onResume reloads the configuration into izgled
 * and rebuilds the whole view tree through gradi, so the button states always match what is
 * installed at that moment. Installs run on a background thread. The set uTijeku marks packages
 * whose install has started, and it is only read and changed on the UI thread. If the
 * unknown-sources permission is missing, the field ceka holds one package across a trip to system
 * settings, and the next onResume resumes that install.
 */
package eu.vellerix.dpc;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Trgovina aplikacija: popis aplikacija koje korisnik može instalirati ili otvoriti. */
public class TrgovinaActivity extends Activity {

    /**
     * Replaced on every onResume. gradi, redak and instaliraj all read it, and so does the
     * background install thread.
     */
    private Izgled izgled;
    /**
     * Read once in onCreate and used by dp(). At density 2.75, for example, dp(16) = round(44.0) =
     * 44 pixels.
     */
    private float gustoca;
    /** paketi čija je instalacija u tijeku — za gumb "Instaliram…" */
    private final Set<String> uTijeku = new HashSet<>();
    /** paket koji čeka dopuštenje za instalaciju iz nepoznatih izvora —
     *  instalacija se nastavlja u onResume() nakon povratka iz postavki. */
    private String ceka;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, so it comes before every Tekstovi.t call that gradi makes from
        // onResume.
        Tekstovi.postaviZa(this);
        gustoca = getResources().getDisplayMetrics().density;
    }

    @Override protected void onResume() {
        super.onResume();
        // Paired with Potvrde.napusta in onPause, so the two calls bracket the time this screen is
        // in the foreground.
        Potvrde.naPrednjoj(this);
        // Reloading and rebuilding here means that coming back from settings, the installer or a
        // launched app shows fresh Open/Install states.
        izgled = IzgledIzvor.ucitaj(this);
        gradi();
        // ceka is cleared before the check. A pending install is therefore tried at most once: if
        // the user comes back without granting the permission, the request is dropped and they
        // must tap Install again.
        String cekana = ceka;
        ceka = null;
        // When the permission is now granted, instaliraj's own check passes and the install
        // starts. If the waiting package is no longer in izgled.efektivne, nothing happens.
        if (cekana != null && getPackageManager().canRequestPackageInstalls()) {
            // dopuštenje je upravo uključeno — nastavi instalaciju
            for (Izgled.Aplikacija a : izgled.efektivne(Oznaka.h16(this))) {
                if (a.paket.equals(cekana)) { instaliraj(a); break; }
            }
        }
    }

    @Override protected void onPause() {
        Potvrde.napusta(this);
        super.onPause();
    }

    /**
     * Scales a dp value by the screen density and rounds it to whole pixels.
     */
    private int dp(int v) { return Math.round(v * gustoca); }

    private int akcent() {
        try {
            // Color.parseColor throws IllegalArgumentException for a malformed colour string, and
            // that case falls back to Paleta.AKCENT.
            return Color.parseColor(izgled.akcent);
        } catch (IllegalArgumentException e) {
            return Paleta.AKCENT; // neispravna boja → zadani akcent
        }
    }

    // ---------- zaslon ----------

    private void gradi() {
        // A fresh root is built on each call and installed with setContentView. That is why gradi
        // can be called again after any change to uTijeku or to install state.
        LinearLayout korijen = new LinearLayout(this);
        korijen.setOrientation(LinearLayout.VERTICAL);
        korijen.setBackgroundColor(Paleta.PODLOGA);
        korijen.setPadding(dp(16), dp(32), dp(16), dp(16));

        // zaglavlje: strelica + naziv (korisnik se uvijek može vratiti)
        LinearLayout zaglavlje = new LinearLayout(this);
        zaglavlje.setGravity(Gravity.CENTER_VERTICAL);
        TextView nazad = new TextView(this);
        nazad.setText("←");
        nazad.setTextSize(24);
        nazad.setTextColor(Paleta.TEKST);
        nazad.setPadding(0, 0, dp(16), 0);
        // The arrow closes the activity, so the user can always leave the store.
        nazad.setOnClickListener(v -> finish());
        zaglavlje.addView(nazad);
        LinearLayout naslov = new LinearLayout(this);
        naslov.setOrientation(LinearLayout.VERTICAL);
        TextView velik = new TextView(this);
        velik.setText(Tekstovi.t("trgovina"));
        velik.setTextSize(22);
        velik.setTypeface(Typeface.DEFAULT_BOLD);
        velik.setTextColor(Paleta.TEKST);
        naslov.addView(velik);
        TextView pod = new TextView(this);
        pod.setText(Tekstovi.t("trgovina_pod", izgled.naziv));
        pod.setTextSize(13);
        pod.setTextColor(Paleta.TEKST_SLABIJI);
        naslov.addView(pod);
        // Zero width with weight 1 lets the title column take all the width the arrow leaves.
        zaglavlje.addView(naslov,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        korijen.addView(zaglavlje, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView sv = new ScrollView(this);
        LinearLayout redovi = new LinearLayout(this);
        redovi.setOrientation(LinearLayout.VERTICAL);
        redovi.setPadding(0, dp(16), 0, dp(8));

        // When the list is empty, only a centred placeholder text is shown instead of rows.
        List<Izgled.Aplikacija> lista = izgled.trgovina(Oznaka.h16(this));
        if (lista.isEmpty()) {
            TextView prazno = new TextView(this);
            prazno.setText(Tekstovi.t("trgovina_prazna"));
            prazno.setTextColor(Paleta.TEKST_SLABIJI);
            prazno.setTextSize(15);
            prazno.setGravity(Gravity.CENTER);
            prazno.setPadding(0, dp(48), 0, dp(48));
            redovi.addView(prazno);
        }
        for (Izgled.Aplikacija a : lista) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(10);
            redovi.addView(redak(a), lp);
        }
        sv.addView(redovi);
        // Zero height with weight 1 makes the scroll area fill the space between the header and
        // the optional bottom button, so the button stays on screen however long the list is.
        korijen.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // The request button is added only when ZahtjevAplikacije.moguce allows it, and tapping it
        // opens ZahtjevDijalog.
        if (ZahtjevAplikacije.moguce(this, izgled)) {
            Button gumb = new Button(this);
            gumb.setText(Tekstovi.t("zatrazi"));
            gumb.setAllCaps(false);
            gumb.setTextColor(Paleta.TEKST_NA_AKCENTU);
            gumb.setBackground(oblik(akcent(), 24));
            gumb.setOnClickListener(v ->
                    ZahtjevDijalog.prikazi(this, izgled));
            korijen.addView(gumb, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        }
        setContentView(korijen);
    }

    /**
     * Builds a filled rounded rectangle. The corner radius is given in dp and converted here.
     */
    private GradientDrawable oblik(int boja, int zaobljenost) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(boja);
        d.setCornerRadius(dp(zaobljenost));
        return d;
    }

    private View redak(Izgled.Aplikacija a) {
        LinearLayout red = new LinearLayout(this);
        red.setGravity(Gravity.CENTER_VERTICAL);
        red.setPadding(dp(12), dp(12), dp(12), dp(12));
        red.setBackground(oblik(Paleta.PLOHA, 16));

        ImageView ikona = new ImageView(this);
        ikona.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ikona(a, ikona);
        red.addView(ikona, new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout tekst = new LinearLayout(this);
        tekst.setOrientation(LinearLayout.VERTICAL);
        tekst.setPadding(dp(12), 0, dp(12), 0);
        TextView ime = new TextView(this);
        ime.setText(a.naziv);
        ime.setTextSize(16);
        ime.setTypeface(Typeface.DEFAULT_BOLD);
        ime.setTextColor(Paleta.TEKST);
        ime.setSingleLine(true);
        ime.setEllipsize(TextUtils.TruncateAt.END);
        tekst.addView(ime);
        TextView opis = new TextView(this);
        // When the description is empty, the package name is shown in its place.
        opis.setText(a.opis.isEmpty() ? a.paket : a.opis);
        opis.setTextSize(13);
        opis.setTextColor(Paleta.TEKST_SLABIJI);
        opis.setMaxLines(2);
        opis.setEllipsize(TextUtils.TruncateAt.END);
        tekst.addView(opis);
        red.addView(tekst, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button gumb = new Button(this);
        gumb.setAllCaps(false);
        gumb.setTextSize(14);
        // TextView keeps its own minimum width apart from View's minimum width, so both are set to
        // make the button at least 96 dp wide.
        gumb.setMinWidth(dp(96));
        gumb.setMinimumWidth(dp(96));
        // The installed check runs first. A package that is already installed shows Open even
        // while it is still listed in uTijeku. An in-progress package gets a disabled button, so a
        // second install cannot be started from this row.
        if (instalirano(a.paket)) {
            gumb.setText(Tekstovi.t("otvori"));
            gumb.setTextColor(akcent());
            gumb.setBackground(okvir());
            gumb.setOnClickListener(v -> otvori(a.paket));
        } else if (uTijeku.contains(a.paket)) {
            gumb.setText(Tekstovi.t("instaliram"));
            gumb.setTextColor(Paleta.TEKST_SLABIJI);
            gumb.setBackground(okvir());
            gumb.setEnabled(false);
        } else {
            gumb.setText(Tekstovi.t("instaliraj"));
            gumb.setTextColor(Paleta.TEKST_NA_AKCENTU);
            gumb.setBackground(oblik(akcent(), 20));
            gumb.setOnClickListener(v -> instaliraj(a));
        }
        red.addView(gumb, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
        return red;
    }

    private GradientDrawable okvir() {
        // An outlined button with a transparent fill and a 1 dp border in Paleta.RUB.
        GradientDrawable d = oblik(Color.TRANSPARENT, 20);
        d.setStroke(dp(1), Paleta.RUB);
        return d;
    }

    // ---------- ikona ----------

    /** Ikona instalirane aplikacije ili slovo naziva; ako trgovina daje
     *  sliku, ona se preuzima u pozadini i zamjenjuje privremenu ikonu. */
    private void ikona(Izgled.Aplikacija a, ImageView iv) {
        // The installed app's own icon wins. Otherwise a letter tile is shown at once, before any
        // download.
        Drawable d = ikonaInstalirane(a.paket);
        iv.setImageDrawable(d != null ? d : slovo(a.naziv));
        // With no icon address there is nothing to fetch, and the placeholder stays.
        if (a.ikona.isEmpty()) return;
        new Thread(() -> {
            // The fetch runs off the UI thread. It is given a file key built from the package
            // name, the icon address and the a.ikonaSha256 value. A null result leaves the
            // placeholder in place.
            File f = IzgledIzvor.slika(this, "ikona-" + a.paket,
                    a.ikona, a.ikonaSha256);
            if (f == null) return;
            Drawable nova = Drawable.createFromPath(f.getPath());
            // createFromPath returns null for a file it cannot decode. A decoded icon is handed to
            // the UI thread, because views may only be changed there.
            if (nova != null) runOnUiThread(() -> iv.setImageDrawable(nova));
        }).start();
    }

    private Drawable ikonaInstalirane(String paket) {
        try {
            // getApplicationIcon throws NameNotFoundException when the package is not installed,
            // which is turned into null.
            return getPackageManager().getApplicationIcon(paket);
        } catch (PackageManager.NameNotFoundException e) {
            return null; // nije instalirana
        }
    }

    /** Zaobljeni kvadrat s prvim slovom naziva — zamjena kad ikone nema. */
    private Drawable slovo(String naziv) {
        // Locale.ROOT keeps the uppercasing the same on every device locale, so "mapa" gives "M".
        // An empty name gives "?".
        String s = naziv.isEmpty() ? "?" : naziv.substring(0, 1).toUpperCase(Locale.ROOT);
        int vel = dp(48);
        Bitmap bmp = Bitmap.createBitmap(vel, vel, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Paleta.PLOHA_DRUGA);
        // Draws a 48 dp square with 12 dp corners in Paleta.PLOHA_DRUGA as the tile background.
        c.drawRoundRect(0, 0, vel, vel, dp(12), dp(12), p);
        p.setColor(Paleta.TEKST);
        p.setTextSize(dp(22));
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextAlign(Paint.Align.CENTER);
        // Centres the text vertically. ascent is negative, so the baseline sits half the glyph
        // height below the middle. With vel=132, ascent=-20 and descent=5, y = 66 - (-15/2) =
        // 73.5.
        c.drawText(s, vel / 2f, vel / 2f - (p.descent() + p.ascent()) / 2f, p);
        return new BitmapDrawable(getResources(), bmp);
    }

    // ---------- instalacija ----------

    private boolean instalirano(String paket) {
        try {
            // Only the exception matters here: getPackageInfo throws NameNotFoundException for a
            // package that is not installed.
            getPackageManager().getPackageInfo(paket, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void otvori(String paket) {
        Intent i = getPackageManager().getLaunchIntentForPackage(paket);
        // A package with no launch intent is silently ignored.
        if (i == null) return;
        try {
            startActivity(i);
        } catch (RuntimeException e) {
            // A failed start is reported in a toast that names the exception's simple class name.
            Toast.makeText(this, Tekstovi.t("nije_instalirano",
                    nazivIznimke(e)), Toast.LENGTH_LONG).show();
        }
    }

    /** kratko ime iznimke za poruku korisniku */
    private static String nazivIznimke(Exception e) {
        return e.getClass().getSimpleName();
    }

    /** Bez vlasničkih prava i bez dopuštenja za nepoznate izvore najprije se
     *  otvaraju postavke; inače se instalacija pokreće u pozadini. */
    private void instaliraj(Izgled.Aplikacija a) {
        // Only when both checks fail does the code remember the package and open this app's
        // unknown-sources settings page. The install then continues in onResume.
        if (!KioskPrimjena.jeVlasnik(this)
                && !getPackageManager().canRequestPackageInstalls()) {
            ceka = a.paket;
            Toast.makeText(this, Tekstovi.t("dopusti_instalaciju"), Toast.LENGTH_LONG).show();
            try {
                startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
            } catch (RuntimeException e) {
                // If the settings page cannot be opened, the pending package is forgotten so that
                // onResume does not retry it.
                ceka = null;
                Toast.makeText(this, Tekstovi.t("nije_instalirano", nazivIznimke(e)),
                        Toast.LENGTH_LONG).show();
            }
            return;
        }
        // The package is marked and the screen rebuilt before the thread starts, so the row
        // already shows a disabled "installing" button and a second tap cannot start a second
        // install.
        uTijeku.add(a.paket);
        gradi();
        new Thread(() -> {
            // Runs on the background thread. A null result means success; any other value is error
            // text that is shown in the toast.
            String greska = Instalator.instalirajIzbornu(this, izgled, a.paket);
            // nakon uspjele instalacije vlasnik ponovno primjenjuje kiosk
            if (greska == null && KioskPrimjena.jeVlasnik(this)) {
                KioskPrimjena.primijeni(this);
            }
            runOnUiThread(() -> {
                // Removal happens on the UI thread, the same thread that adds to uTijeku and reads
                // it in redak.
                uTijeku.remove(a.paket);
                Toast.makeText(this, greska == null
                                ? Tekstovi.t("instalacija_pokrenuta")
                                : Tekstovi.t("nije_instalirano", greska),
                        Toast.LENGTH_LONG).show();
                // The rebuild shows Open if the package is now installed, or the Install button
                // again if it is not.
                gradi();
            });
        }).start();
    }
}
