/*
 * Shows a phone dialer built entirely in code. The typed number can come from the keypad, from a
 * tel: or smsto: link that opened the activity, or from a contact picked in the address book.
 * Calls go through TelecomManager on a chosen SIM account, and SMS is handed to the messaging app
 * through ACTION_SENDTO. The chosen SIM is stored by phone account id under key "sim" in the
 * "telefon" preferences, and poslovni() turns that id back into a handle. The status line, the SIM
 * chooser and nazovi() all resolve the SIM through poslovni().
 */
package eu.vellerix.dpc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Pozivnik: biranje broja, poziv preko odabrane SIM kartice i predaja SMS-a
 * korisnikovoj aplikaciji za poruke.
 */
public class TelefonActivity extends Activity {

    private static final String TAG = "VelleRixTelefon";

    /**
     * These are the runtime permissions that dodijeliDozvole grants through device policy and that
     * onCreate requests from the user; imaDozvole reports true only when all three are granted.
     */
    private static final String[] DOZVOLE = {
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS};

    /**
     * The two request codes separate the permission callback from the result of the contacts
     * picker.
     */
    private static final int ZAHTJEV_DOZVOLE = 4801;
    private static final int ZAHTJEV_IMENIK = 4802;

    private static final String PREF = "telefon";
    /**
     * The density is truncated to an int, so 2.75 becomes 2 and every size written as N * dp is N
     * * 2 pixels.
     */
    private int dp;
    /**
     * The accent colour comes from the loaded look settings and is parsed once in onCreate before
     * gradi() uses it for the title and buttons.
     */
    private int akcent;

    /**
     * broj holds the number being dialled; sim is the status line that opens the SIM chooser when
     * tapped.
     */
    private TextView broj;
    private TextView sim;

    @Override
    protected void onCreate(Bundle spremljeno) {
        super.onCreate(spremljeno);
        // This runs before gradi(), which reads every label through Tekstovi.t.
        Tekstovi.postaviZa(this);
        dp = (int) getResources().getDisplayMetrics().density;
        Izgled izgled = IzgledIzvor.ucitaj(this);
        try {
            // parseColor throws for a string it cannot read, and the catch then falls back to the
            // palette accent.
            akcent = Color.parseColor(izgled.akcent);
        } catch (RuntimeException ne) {
            akcent = Paleta.AKCENT;
        }

        // Permissions are granted before gradi() because osvjeziSim inside it calls simovi(),
        // which lists nothing without READ_PHONE_STATE.
        dodijeliDozvole(this);
        gradi();
        // If anything is still missing the user is asked, and the SIM offer moves to
        // onRequestPermissionsResult. Otherwise it is offered now with mijenjaj false, so a dialog
        // appears only with several SIMs and no valid remembered choice.
        if (!imaDozvole()) {
            requestPermissions(DOZVOLE, ZAHTJEV_DOZVOLE);
        } else {
            ponudiIzborSima(false);
        }

        // tel: ili smsto: link popunjava upisani broj
        Uri link = getIntent() == null ? null : getIntent().getData();
        if (link != null && ("tel".equals(link.getScheme())
                || "smsto".equals(link.getScheme()))) {
            // getSchemeSpecificPart gives the part after the scheme, so "tel:123" puts "123" in
            // the number field.
            broj.setText(link.getSchemeSpecificPart());
        }
    }

    /** Kao vlasnik uredaja ili profila aplikacija sama sebi dodjeljuje dozvole za telefon. */
    static void dodijeliDozvole(Context context) {
        // The method does nothing unless this package is profile owner or device owner of the
        // context's user.
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        String paket = context.getPackageName();
        if (dpm == null || (!dpm.isProfileOwnerApp(paket)
                && !dpm.isDeviceOwnerApp(paket))) {
            return;
        }
        // Each permission is set separately, so a failure is logged and the remaining permissions
        // are still tried.
        for (String perm : DOZVOLE) {
            try {
                dpm.setPermissionGrantState(KioskPrimjena.admin(context), paket,
                        perm, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
            } catch (RuntimeException e) {
                Log.w(TAG, "dozvola " + perm + " nije dodijeljena", e);
            }
        }
    }

    /**
     * Returns false at the first permission not granted, and true only when every entry in DOZVOLE
     * is granted.
     */
    private boolean imaDozvole() {
        for (String perm : DOZVOLE) {
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int rq, String[] perms, int[] rez) {
        super.onRequestPermissionsResult(rq, perms, rez);
        // The chooser is offered whatever the user answered; if READ_PHONE_STATE was refused,
        // simovi() is empty and no dialog opens.
        if (rq == ZAHTJEV_DOZVOLE) {
            ponudiIzborSima(false);
        }
    }

    // zaslon

    private void gradi() {
        // The tree is built from top to bottom: title, SIM status, number row, keypad, action
        // buttons and note. It all goes in a FrameLayout that becomes the content view.
        LinearLayout korijen = new LinearLayout(this);
        korijen.setOrientation(LinearLayout.VERTICAL);
        korijen.setBackgroundColor(Paleta.PODLOGA);
        korijen.setPadding(24 * dp, 16 * dp, 24 * dp, 20 * dp);

        TextView naslov = new TextView(this);
        naslov.setText(Tekstovi.t("telefon_naslov"));
        naslov.setTextColor(akcent);
        naslov.setTextSize(14);
        naslov.setLetterSpacing(0.12f);
        naslov.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        korijen.addView(naslov);

        sim = new TextView(this);
        sim.setTextColor(Paleta.TEKST_SLABIJI);
        sim.setTextSize(13);
        sim.setPadding(0, 4 * dp, 0, 0);
        sim.setOnClickListener(v -> ponudiIzborSima(true));
        korijen.addView(sim);
        // This fills the status line as soon as the view exists, before any SIM dialog can open.
        osvjeziSim();

        LinearLayout redBroja = new LinearLayout(this);
        redBroja.setGravity(Gravity.CENTER_VERTICAL);
        redBroja.setPadding(0, 24 * dp, 0, 12 * dp);
        // prazno mjesto sirine tipke za brisanje drzi broj u sredini
        redBroja.addView(new View(this), new LinearLayout.LayoutParams(48 * dp, 48 * dp));
        broj = new TextView(this);
        broj.setTextColor(Paleta.TEKST);
        broj.setTextSize(34);
        broj.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        broj.setGravity(Gravity.CENTER);
        broj.setSingleLine(true);
        // Starting the ellipsis at the front keeps the last typed digits visible when a number is
        // too long.
        broj.setEllipsize(TextUtils.TruncateAt.START);
        redBroja.addView(broj, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView brisi = new TextView(this);
        brisi.setText("\u232B");
        brisi.setTextColor(Paleta.TEKST_SLABIJI);
        brisi.setTextSize(24);
        brisi.setGravity(Gravity.CENTER);
        brisi.setContentDescription(Tekstovi.t("telefon_brisi"));
        brisi.setOnClickListener(v -> {
            CharSequence t = broj.getText();
            if (t.length() > 0) {
                // A tap removes one character from the end; a long press below clears the whole
                // number.
                broj.setText(t.subSequence(0, t.length() - 1));
            }
        });
        brisi.setOnLongClickListener(v -> {
            broj.setText("");
            return true;
        });
        redBroja.addView(brisi,
                new LinearLayout.LayoutParams(48 * dp, 48 * dp));
        korijen.addView(redBroja, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 3x4 tastatura
        android.widget.GridLayout tipke = new android.widget.GridLayout(this);
        tipke.setColumnCount(3);
        // Each entry holds a key's character and its letters; an empty letters string gives a key
        // with no second line.
        String[][] tipka = {
                {"1", ""}, {"2", "ABC"}, {"3", "DEF"},
                {"4", "GHI"}, {"5", "JKL"}, {"6", "MNO"},
                {"7", "PQRS"}, {"8", "TUV"}, {"9", "WXYZ"},
                {"*", ""}, {"0", "+"}, {"#", ""}
        };
        // tipka je najvise 84dp, a uza kad tri tipke s marginama ne stanu u sirinu zaslona
        int sirinaTipke = Math.min(84 * dp,
                (getResources().getDisplayMetrics().widthPixels - 48 * dp) / 3
                        - 24 * dp);
        // Every key is a square of sirinaTipke. At dp 2 on a 720 px screen: (720 - 96) / 3 - 48 =
        // 160, and min(168, 160) = 160 px. The 96 is the root's 24dp side padding on both sides,
        // and 48 is a key's 12dp left and right margins.
        for (String[] t : tipka) {
            tipke.addView(tipka(t[0], t[1], sirinaTipke));
        }
        // tastatura centrirana u preostalom prostoru
        LinearLayout sredina = new LinearLayout(this);
        sredina.setGravity(Gravity.CENTER);
        sredina.addView(tipke);
        // Height 0 with weight 1 gives the keypad all the vertical space the other rows leave.
        korijen.addView(sredina, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout radnje = new LinearLayout(this);
        radnje.setGravity(Gravity.CENTER_VERTICAL);
        radnje.setPadding(0, 12 * dp, 0, 0);
        radnje.addView(gumb(Tekstovi.t("telefon_imenik"), false, v -> imenik()),
                new LinearLayout.LayoutParams(0, 52 * dp, 1));
        radnje.addView(razmak());
        // The call button has weight 1.4 against 1 for each side button, so it takes 1.4 / 3.4 of
        // the row after the spacers.
        radnje.addView(gumb(Tekstovi.t("telefon_nazovi"), true,
                v -> nazovi()),
                new LinearLayout.LayoutParams(0, 52 * dp, 1.4f));
        radnje.addView(razmak());
        radnje.addView(gumb(Tekstovi.t("telefon_sms"), false, v -> sms()),
                new LinearLayout.LayoutParams(0, 52 * dp, 1));
        korijen.addView(radnje, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView napomena = new TextView(this);
        napomena.setText(Tekstovi.t(
                Profil.uProfilu(this) ? "telefon_napomena_profil" : "telefon_napomena"));
        napomena.setTextColor(Paleta.TEKST_SLABIJI);
        napomena.setTextSize(12);
        napomena.setPadding(0, 16 * dp, 0, 0);
        korijen.addView(napomena);

        FrameLayout okvir = new FrameLayout(this);
        // Fitting system windows pads the content so it does not sit under the status or
        // navigation bar.
        okvir.setFitsSystemWindows(true);
        okvir.setBackgroundColor(Paleta.PODLOGA);
        okvir.addView(korijen, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(okvir);
    }

    private View razmak() {
        View v = new View(this);
        // This is a 10dp gap between action buttons; the height of 1 px carries no layout meaning
        // in a CENTER_VERTICAL row.
        v.setLayoutParams(new LinearLayout.LayoutParams(10 * dp, 1));
        return v;
    }

    private View tipka(String znak, String slova, int velicina) {
        // The same velicina is used for width and height, so the OVAL background draws a circle.
        LinearLayout tipka = new LinearLayout(this);
        tipka.setOrientation(LinearLayout.VERTICAL);
        tipka.setGravity(Gravity.CENTER);
        GradientDrawable tijelo = new GradientDrawable();
        tijelo.setShape(GradientDrawable.OVAL);
        tijelo.setColor(Paleta.PLOHA);
        tipka.setBackground(tijelo);

        TextView glavni = new TextView(this);
        glavni.setText(znak);
        glavni.setTextColor(Paleta.TEKST);
        glavni.setTextSize(28);
        glavni.setGravity(Gravity.CENTER);
        tipka.addView(glavni);
        if (!slova.isEmpty()) {
            TextView sporedni = new TextView(this);
            sporedni.setText(slova);
            sporedni.setTextColor(Paleta.TEKST_SLABIJI);
            sporedni.setTextSize(10);
            sporedni.setLetterSpacing(0.15f);
            sporedni.setGravity(Gravity.CENTER);
            tipka.addView(sporedni);
        }

        android.widget.GridLayout.LayoutParams lp =
                new android.widget.GridLayout.LayoutParams();
        lp.width = velicina;
        lp.height = velicina;
        lp.setMargins(12 * dp, 8 * dp, 12 * dp, 8 * dp);
        tipka.setLayoutParams(lp);
        // A tap appends the key's character to the number.
        tipka.setOnClickListener(v -> broj.append(znak));
        if ("0".equals(znak)) {
            // dugi pritisak 0 daje + (medunarodni pozivi)
            tipka.setOnLongClickListener(v -> {
                broj.append("+");
                return true;
            });
        }
        tipka.setContentDescription(znak);
        return tipka;
    }

    /**
     * The main button is filled with the accent colour and uses the matching text colour. Other
     * buttons get an accent outline dp pixels wide and accent-coloured text.
     */
    private TextView gumb(String tekst, boolean glavni, View.OnClickListener klik) {
        TextView v = new TextView(this);
        v.setText(tekst);
        v.setGravity(Gravity.CENTER);
        v.setTextSize(15);
        v.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        GradientDrawable oblik = new GradientDrawable();
        oblik.setCornerRadius(26 * dp);
        if (glavni) {
            oblik.setColor(akcent);
            v.setTextColor(Paleta.TEKST_NA_AKCENTU);
        } else {
            oblik.setStroke(dp, akcent);
            v.setTextColor(akcent);
        }
        v.setBackground(oblik);
        v.setOnClickListener(klik);
        return v;
    }

    // sims
    // racuni za pozive koji pripadaju SIM karticama
    private List<PhoneAccountHandle> simovi() {
        // Returns an empty list when TelecomManager is missing or READ_PHONE_STATE is not granted.
        // Only accounts with the SIM subscription capability are kept, so non-SIM calling accounts
        // are left out.
        List<PhoneAccountHandle> racuni = new ArrayList<>();
        TelecomManager tcm = getSystemService(TelecomManager.class);
        if (tcm == null || checkSelfPermission(
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return racuni;
        }
        try {
            for (PhoneAccountHandle rucka : tcm.getCallCapablePhoneAccounts()) {
                PhoneAccount racun = tcm.getPhoneAccount(rucka);
                if (racun != null && racun.hasCapabilities(
                        PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) {
                    racuni.add(rucka);
                }
            }
        } catch (SecurityException permisijaPovucena) {
            Log.w(TAG, "racuni za pozive nisu dostupni", permisijaPovucena);
        }
        return racuni;
    }

    private String opis(PhoneAccountHandle rucka) {
        TelecomManager tcm = getSystemService(TelecomManager.class);
        PhoneAccount racun = tcm == null ? null : tcm.getPhoneAccount(rucka);
        // The account label is used when present, and otherwise the raw handle id.
        String naziv = racun != null && racun.getLabel() != null
                ? racun.getLabel().toString() : rucka.getId();
        int sub = subId(rucka);
        // INVALID_SUBSCRIPTION_ID is negative, so an unknown subscription shows only the name. A
        // slot index of 1 shows "(SIM 2)".
        return sub >= 0 ? naziv + " (SIM " + (slot(sub) + 1) + ")" : naziv;
    }

    private int subId(PhoneAccountHandle rucka) {
        TelephonyManager tm = getSystemService(TelephonyManager.class);
        // The handle-to-subscription lookup on TelephonyManager exists only from Android 11 (API
        // R); older devices get the invalid id.
        if (tm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
        try {
            return tm.getSubscriptionId(rucka);
        } catch (RuntimeException e) {
            return SubscriptionManager.INVALID_SUBSCRIPTION_ID;
        }
    }

    private int slot(int subId) {
        // A negative slot index for an unknown subscription is clamped to 0, which shows as SIM 1.
        return Math.max(0, SubscriptionManager.getSlotIndex(subId));
    }

    /**
     * With no SIM this returns null, and with exactly one SIM it returns that SIM without looking
     * at preferences. With several SIMs it returns only the one whose id matches the stored
     * choice, so a removed or never-chosen SIM gives null.
     */
    private PhoneAccountHandle poslovni() {
        List<PhoneAccountHandle> simovi = simovi();
        if (simovi.isEmpty()) {
            return null;
        }
        if (simovi.size() == 1) {
            return simovi.get(0);
        }
        // vise SIM kartica: vrijedi samo zapamceni izbor
        String zapamcen = getSharedPreferences(PREF, MODE_PRIVATE).getString("sim", "");
        for (PhoneAccountHandle r : simovi) {
            if (r.getId().equals(zapamcen)) {
                return r;
            }
        }
        return null;
    }

    private void ponudiIzborSima(boolean mijenjaj) {
        List<PhoneAccountHandle> simovi = simovi();
        osvjeziSim();
        // With one SIM or none there is nothing to choose. Without mijenjaj, a still-valid stored
        // choice also skips the dialog; a tap on the status line passes true to force it.
        if (simovi.size() < 2 || (!mijenjaj && poslovni() != null)) {
            return;
        }
        String[] opisi = new String[simovi.size()];
        for (int i = 0; i < opisi.length; i++) {
            opisi[i] = opis(simovi.get(i));
        }
        new AlertDialog.Builder(this)
                .setTitle(Tekstovi.t("telefon_izbor_sima"))
                .setItems(opisi, (dlg, i) -> {
                    // apply() writes the preference asynchronously, but the in-memory value is
                    // visible at once, so osvjeziSim right after it already sees the new choice.
                    getSharedPreferences(PREF, MODE_PRIVATE).edit()
                            .putString("sim", simovi.get(i).getId()).apply();
                    osvjeziSim();
                })
                .show();
    }

    private void osvjeziSim() {
        // This returns early if called before gradi() has created the status view.
        if (sim == null) {
            return;
        }
        List<PhoneAccountHandle> simovi = simovi();
        PhoneAccountHandle odabrani = poslovni();
        if (simovi.isEmpty()) {
            sim.setText(Tekstovi.t("telefon_bez_sima"));
        } else if (odabrani == null) {
            sim.setText(Tekstovi.t("telefon_izbor_sima"));
        } else {
            // The "change" hint is appended only when there is more than one SIM to switch
            // between.
            sim.setText(String.format(Tekstovi.t("telefon_sim"), opis(odabrani))
                    + (simovi.size() > 1
                    ? "  \u00b7  " + Tekstovi.t("telefon_promijeni") : ""));
        }
    }

    private String upisani() {
        // Trimming makes a number of only spaces count as empty in nazovi() and sms().
        return broj.getText().toString().trim();
    }

    private void nazovi() {
        String b = upisani();
        if (b.isEmpty()) {
            return;
        }
        PhoneAccountHandle odabrani = poslovni();
        // With several SIMs and no valid choice, the chooser opens instead of calling; the user
        // must press call again after choosing. With no SIM, odabrani is null and the call
        // proceeds.
        if (odabrani == null && simovi().size() > 1) {
            ponudiIzborSima(true);
            return;
        }
        TelecomManager tcm = getSystemService(TelecomManager.class);
        try {
            // bez odabranog racuna poziv ide preko zadanog racuna
            Bundle extras = new Bundle();
            if (odabrani != null) {
                // Without this extra, Telecom places the call on its default outgoing account.
                extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, odabrani);
            }
            // placeCall needs CALL_PHONE and throws SecurityException without it. A missing
            // TelecomManager leaves tcm null and fails here with NullPointerException; both are
            // caught and shown in a toast.
            tcm.placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, b, null), extras);
            Log.i(TAG, "poziv s " + (odabrani == null ? "zadanog racuna" : odabrani.getId()));
        } catch (SecurityException | NullPointerException greska) {
            Log.w(TAG, "poziv nije pokrenut", greska);
            Toast.makeText(this, Tekstovi.t(
                    "telefon_greska", greska.getClass().getSimpleName()),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void sms() {
        String b = upisani();
        if (b.isEmpty()) {
            Toast.makeText(this, Tekstovi.t("telefon_upisi_broj"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        smsOsobno(b);
    }

    /** SMS se predaje korisnikovoj osobnoj aplikaciji za poruke. */
    private void smsOsobno(String broj) {
        if (Profil.uProfilu(this)) {
            Profil.dopustiSms(this);
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK opens the messaging app in its own task. If no app handles
            // smsto, the resulting RuntimeException is caught and shown as a toast.
            startActivity(new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("smsto", broj, null))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            Log.i(TAG, "SMS ide u osobnu aplikaciju za poruke");
        } catch (RuntimeException greska) {
            Log.w(TAG, "osobna aplikacija za poruke nije otvorena", greska);
            Toast.makeText(this, Tekstovi.t(
                    "telefon_greska", greska.getClass().getSimpleName()),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Imenik: otvara odabir telefonskog broja iz kontakata. */
    private void imenik() {
        try {
            // Picking from Phone.CONTENT_URI returns the URI of a single phone-number row, which
            // onActivityResult then reads.
            startActivityForResult(new Intent(Intent.ACTION_PICK,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI), ZAHTJEV_IMENIK);
        } catch (RuntimeException greska) {
            Toast.makeText(this, Tekstovi.t(
                    "telefon_greska", greska.getClass().getSimpleName()),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int rq, int rez, Intent data) {
        super.onActivityResult(rq, rez, data);
        // Other request codes, cancelled picks and results without a URI leave the typed number
        // unchanged.
        if (rq != ZAHTJEV_IMENIK || rez != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        // The projection asks only for NUMBER, so column 0 is the number. Try-with-resources
        // closes the cursor and skips a null one.
        try (Cursor c = getContentResolver().query(data.getData(),
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, null)) {
            if (c != null && c.moveToFirst()) {
                // The stored number replaces whatever was typed, including any spaces or dashes
                // saved in the contact.
                broj.setText(c.getString(0));
            }
        } catch (RuntimeException greska) {
            Log.w(TAG, "broj iz imenika nije procitan", greska);
        }
    }
}
