/*
 * Runs Element chat sign-in for an enrolled device, in one of two ways picked by the "prijava"
 * policy value. pokreni checks treba and the TECE flag, then either asks the vault for a server
 * and login token and hands them to the old Element in two runs, or takes the OIDC path through
 * pokreniX. pokreniX may first show the organisation password dialog, then opens Element X with
 * the server host. After a hand-over, potvrdi polls the vault on a background thread until it
 * reports a signed device or a member-held identity. Progress is kept in the "element"
 * preferences, keyed by Element's firstInstallTime, so a reinstall starts over. A recovery-key
 * hint is offered once per install when the member holds the identity.
 */
package eu.vellerix.dpc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Vodi clana u Element chat: predaje posluzitelj ili token za prijavu, nudi lozinku
 * organizacije za Element X i ceka da vault potvrdi uredjaj.
 */
final class ElementPrijava {

    static final String PAKET = "im.vector.app";

    static final String PAKET_X = "io.element.android.x";

    private static final String PREF = "element";

    /**
     * 900 000 ms is 15 minutes; during this time after the password dialog is shown, pokreni does
     * nothing.
     */
    private static final long LOZINKA_CEKA_MS = 900_000;

    /** čekanje prije prve potvrde. */
    static final long PRIJE_POTVRDE_MS = 15_000;

    /** pokušaja u jednom ciklusu potvrde. */
    static final int POKUSAJA = 4;

    /** pokušaja potvrde nakon otvaranja Elementa X. */
    static final int POKUSAJA_X = 90;

    /** odmak između pokušaja potvrde. */
    static final long IZMEDJU_POTVRDA_MS = 10_000;

    /**
     * 600 000 ms is 10 minutes, the window between the server hand-over and the token hand-over.
     */
    static final long PROZOR_MS = 600_000;

    /** koliko dugo vrijedi poveznica za postavljanje lozinke. */
    static final long RESET_VRIJEDI_MS = 3_300_000;

    static final String AKCIJA_OPORAVAK = "eu.vellerix.dpc.OPORAVAK";

    /**
     * Set while a sign-in run is under way. Every exit path of pokreni and pokreniX clears it, and
     * trebaOporavak holds back the recovery hint while it is set.
     */
    private static final AtomicBoolean TECE = new AtomicBoolean();

    /**
     * Set only inside potvrdi and cleared in its finally block, so at most one confirmation loop
     * polls the vault at a time.
     */
    private static final AtomicBoolean POTVRDA_TECE = new AtomicBoolean();

    /** kada je zadnji put ponovljena potvrda za Element X. */
    private static volatile long zadnjaPotvrdaX;

    /** kada je pokazan dijalog za lozinku organizacije. */
    private static volatile long lozinkaOtvorenaOd;

    /** je li uputa za kljuc za oporavak na ekranu. */
    private static volatile boolean uputaOtvorena;

    private static final String TAG = "VelleRixElement";

    private ElementPrijava() {}

    /** Postavke chata iz vrijedećih pravila, prazan objekt ako ih nema. */
    static JSONObject usluga(Context context) {
        // Any missing level of telefon.usluge.chat falls through to an empty object, so callers'
        // optString calls get their defaults instead of a null.
        JSONObject pravila = PravilaKlijent.vrijedeca(context);
        JSONObject telefon = pravila == null ? null : pravila.optJSONObject("telefon");
        JSONObject usluge = telefon == null ? null : telefon.optJSONObject("usluge");
        JSONObject chat = usluge == null ? null : usluge.optJSONObject("chat");
        return chat == null ? new JSONObject() : chat;
    }

    static boolean oidc(Context context) {
        // Only the exact value "oidc" selects the Element X path; a missing or different value
        // keeps the old Element flow.
        return "oidc".equals(usluga(context).optString("prijava", ""));
    }

    /**
     * Koji se Element program koristi za chat: stari Element, a za OIDC prijavu
     * paket iz pravila ili Element X.
     */
    static String paket(Context context) {
        if (!oidc(context)) return PAKET;
        // An empty or blank "aplikacija" value falls back to PAKET_X.
        String naznacen = usluga(context).optString("aplikacija", "").trim();
        return naznacen.isEmpty() ? PAKET_X : naznacen;
    }

    /** Poveznica koja Elementu X predaje posluzitelj. */
    static Uri poveznicaX(String hs_url) {
        // Only the host of hs_url is passed as account_provider, so any scheme, port and path in
        // the policy URL are dropped.
        return Uri.parse("https://mobile.element.io/element/").buildUpon().appendQueryParameter("account_provider", Uri.parse(hs_url).getHost()).build();
    }

    static boolean instaliran(Context context) {
        try {
            context.getPackageManager().getPackageInfo(paket(context), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Treba li Elementu predati prijavu za ovu instalaciju. */
    static boolean treba(Context context) {
        // Without the chosen Element package there is nothing to hand over, and no state is
        // written.
        if (!instaliran(context)) return false;
        if (!Upis.upisan(context) || !Mesh.gore()) {
            // Enrolment is checked first, so a device that is neither enrolled nor on the mesh
            // reports "ceka upis".
            stanje(context, !Upis.upisan(context) ? "ceka upis" : "ceka mesh");
            return false;
        }
        String ranije = stanje(context);
        // Once both preconditions hold, a leftover waiting message is cleared so uTijeku and the
        // UI do not show a stale state.
        if (ranije.startsWith("ceka")) stanje(context, "");
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        long instaliran = instaliranOd(context);
        // A new firstInstallTime means Element was installed again, or this install was never
        // handled, so the hand-over runs again.
        if (prefs.getLong("instaliran", 0) != instaliran) return true;
        // For OIDC, an unconfirmed install is also retried after Element X has been updated since
        // it was last opened.
        if (oidc(context)
                && prefs.getLong("potvrdjen_za", 0) != instaliran
                && prefs.getLong("otvoren_azuriran", 0) != azuriranOd(context)) return true;
        return false;
    }

    private static long azuriranOd(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(paket(context), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 when the package is missing; treba has already returned false in that case.
            return -1;
        }
    }

    private static long instaliranOd(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(paket(context), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** Poveznica koja starom Elementu predaje posluzitelj. */
    static Uri konfiguracija(String hs_url) {
        return Uri.parse("https://mobile.element.io/").buildUpon().appendQueryParameter("hs_url", hs_url).build();
    }

    /** Poveznica koja starom Elementu predaje token za prijavu. */
    static Uri povratak(String loginToken) {
        return Uri.parse("element://connect").buildUpon()
                .appendQueryParameter("loginToken", loginToken).build();
    }

    static void stanje(Context context, String poruka) {
        // The message is capped at 300 characters before it is stored.
        if (poruka.length() > 300) poruka = poruka.substring(0, 300);
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // Writing and logging are skipped when the state is unchanged, so repeated checks do not
        // flood the log.
        if (poruka.equals(prefs.getString("stanje", ""))) return;
        prefs.edit().putString("stanje", poruka).apply();
        Log.i(TAG, "chat_stanje " + poruka);
    }

    static String stanje(Context context) {
        return context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("stanje", "");
    }

    static void pokreni(Activity activity) {
        // Dok je dijalog za lozinku nedavno pokazan, prijava se ne pokrece.
        if (System.currentTimeMillis() - lozinkaOtvorenaOd < LOZINKA_CEKA_MS) return;
        if (!treba(activity)) return;
        // compareAndSet lets only one run through; a second call returns while the first is still
        // working.
        if (!TECE.compareAndSet(false, true)) return;

        if (oidc(activity)) {
            pokreniX(activity);
            return;
        }

        SharedPreferences prefs = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        long instaliran = instaliranOd(activity);
        long sada = System.currentTimeMillis();
        // Token se predaje tek kad je posluzitelj nedavno predan ovoj instalaciji.
        boolean predajToken = prefs.getLong("konfig_za", 0) == instaliran
                && sada - prefs.getLong("konfig_vrijeme", 0) < PROZOR_MS;

        // The vault request runs off the UI thread; startActivity and the Toast are posted back
        // with runOnUiThread.
        new Thread(() -> {
            String hs;
            String loginToken;
            try {
                JSONObject o = posalji(activity, "/vault/api/chat/prijava");
                hs = o.optString("hs", "");
                loginToken = o.optString("token", "");
            } catch (IOException | JSONException | RuntimeException | InterruptedException e) {
                Log.w(TAG, "token za chat nije dobiven", e);
                stanje(activity, "greska: token za chat, " + Mesh.trag(e));
                TECE.set(false);
                return;
            }
            // Both an https server and a non-empty token are required, even when only the server
            // link will be sent.
            if (!hs.startsWith("https://") || loginToken.isEmpty()) {
                stanje(activity, "greska: vault nije dao hs ili token");
                TECE.set(false);
                return;
            }
            Uri uri = predajToken ? povratak(loginToken) : konfiguracija(hs);
            activity.runOnUiThread(() -> {
                try {
                    // The old flow always targets PAKET, which is also what paket returns when
                    // OIDC is off.
                    activity.startActivity(
                            new Intent(Intent.ACTION_VIEW, uri)
                                    .setPackage(PAKET).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (RuntimeException e) {
                    Log.w(TAG, "Element nije primio " + (predajToken ? "token" : "posluzitelj"), e);
                    stanje(activity, "greska: Element nije primio "
                            + (predajToken ? "token, " : "posluzitelj, ") + Mesh.trag(e));
                    TECE.set(false);
                    return;
                }
                if (predajToken) {
                    // "instaliran" is stored only after the token is handed over, so treba keeps
                    // returning true through the server-only step.
                    prefs.edit().putLong("instaliran", instaliran).apply();
                    Log.i(TAG, "Element dobio token za prijavu");
                    stanje(activity, "token predan");
                    Obavijesti.ukloni(activity, Obavijesti.ID_ELEMENT);
                    Context app = activity.getApplicationContext();
                    // The application context is passed so the confirmation thread does not keep
                    // the activity alive.
                    new Thread(() -> potvrdi(app)).start();
                } else {
                    // These two values let the next run within 10 minutes (PROZOR_MS) hand over
                    // the token instead of the server.
                    prefs.edit().putLong("konfig_za", instaliran)
                            .putLong("konfig_vrijeme", System.currentTimeMillis()).apply();
                    Log.i(TAG, "Element dobio posluzitelj " + hs);
                    stanje(activity, "posluzitelj poslan, ceka Sign in");
                    Toast.makeText(activity, Tekstovi.t("element_sign_in"),
                            Toast.LENGTH_LONG).show();
                    Obavijesti.pokazi(activity.getApplicationContext(), Obavijesti.ID_ELEMENT,
                            Tekstovi.t("element_nastavi"));
                }
                TECE.set(false);
            });
        }).start();
    }

    /**
     * Nudi clanu postavljanje lozinke organizacije prije Elementa X.
     * Vraca true ako je dijalog pokazan.
     */
    private static boolean ponudiLozinku(Activity activity) {
        // Reads the stored enrolment response, which carries the reset token, account name and
        // identity server URL.
        JSONObject o = Upis.odgovor(activity);
        String reset = o.optString("reset", "");
        String ime = o.optString("kanidm_ime", "");
        String url = o.optString("url", "");
        SharedPreferences prefs = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // No dialog when the reset token or name is missing, or when this token was already
        // accepted; pokreniX then goes straight on.
        if (reset.isEmpty() || ime.isEmpty()
                || reset.equals(prefs.getString("lozinka_ponudjena", ""))) return false;
        // The link counts as valid only for an https URL and for 3 300 000 ms (55 minutes) after
        // the enrolment response was received.
        boolean vazi = url.startsWith("https://")
                && System.currentTimeMillis() - Upis.odgovorVrijeme(activity) < RESET_VRIJEDI_MS;
        // True once the reset link for this same token has been opened, which switches the message
        // and the button labels.
        boolean otvorena = reset.equals(prefs.getString("lozinka_otvorena", ""));

        AlertDialog.Builder dijalog = new AlertDialog.Builder(activity)
                .setTitle(Tekstovi.t("lozinka_naslov"))
                .setMessage(Tekstovi.t(!vazi ? "lozinka_istekla"
                        : otvorena ? "lozinka_povratak" : "lozinka_postavi", ime))
                .setCancelable(false);
        if (vazi) {
            // Trailing slashes are stripped, so "…/" and "…" both become "…/ui/reset?token=…".
            Uri uri = Uri.parse(url.replaceAll("/+$", "") + "/ui/reset").buildUpon()
                    .appendQueryParameter("token", reset).build();
            dijalog.setPositiveButton(Tekstovi.t(otvorena ? "lozinka_ponovo" : "lozinka_gumb"),
                    (d, w) -> {
                        // Clearing the timestamp lets the next pokreni offer the dialog again, now
                        // in its "opened" form, because this button does not mark the token as
                        // offered.
                        lozinkaOtvorenaOd = 0;
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            prefs.edit().putString("lozinka_otvorena", reset).apply();
                            stanje(activity, "lozinka organizacije otvorena");
                        } catch (RuntimeException e) {
                            Log.w(TAG, "poveznica za lozinku nije otvorena", e);
                            stanje(activity, "greska: poveznica za lozinku, " + Mesh.trag(e));
                        }
                    });
            dijalog.setNegativeButton(
                    Tekstovi.t(otvorena ? "lozinka_spremljena" : "lozinka_imam"),
                    (d, w) -> {
                        lozinkaOtvorenaOd = 0;
                        // Marking the token makes ponudiLozinku return false for it, so the
                        // pokreniX call below opens Element X.
                        prefs.edit().putString("lozinka_ponudjena", reset).apply();
                        pokreniX(activity);
                    });
        } else {
            dijalog.setPositiveButton(android.R.string.ok, (d, w) -> {
                lozinkaOtvorenaOd = 0;
                prefs.edit().putString("lozinka_ponudjena", reset).apply();
                pokreniX(activity);
            });
        }
        // Recorded before showing, so pokreni stays quiet for LOZINKA_CEKA_MS while the
        // non-cancelable dialog waits for a button.
        lozinkaOtvorenaOd = System.currentTimeMillis();
        dijalog.show();
        Log.i(TAG, "lozinka organizacije ponudjena, poveznica " + (vazi ? "vrijedi" : "istekla"));
        return true;
    }

    private static void pokreniX(Activity activity) {
        if (ponudiLozinku(activity)) {
            // The dialog buttons carry the flow on, so the run flag is released here rather than
            // held for the dialog's lifetime.
            TECE.set(false);
            return;
        }
        // On this path the server comes from policy, not from the vault.
        String hs_url = usluga(activity).optString("hs", "");
        if (!hs_url.startsWith("https://")) {
            stanje(activity, "greska: pravila nemaju hs za chat");
            TECE.set(false);
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        long instaliran = instaliranOd(activity);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, poveznicaX(hs_url))
                    .setPackage(paket(activity)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            Log.w(TAG, "Element X nije primio posluzitelj", e);
            stanje(activity, "greska: Element X nije primio posluzitelj, " + Mesh.trag(e));
            TECE.set(false);
            return;
        }
        // Storing the install time and the update time makes treba return false until Element X is
        // updated or reinstalled.
        prefs.edit().putLong("instaliran", instaliran)
                .putLong("otvoren_azuriran", azuriranOd(activity)).apply();
        Log.i(TAG, "Element X otvoren s posluziteljem " + hs_url);
        stanje(activity, "Element X otvoren, ceka prijavu");
        Toast.makeText(activity, Tekstovi.t("element_x_prijava"), Toast.LENGTH_LONG).show();
        Obavijesti.ukloni(activity, Obavijesti.ID_ELEMENT);
        Context app = activity.getApplicationContext();
        // 90 attempts at 10 s each, after a 15 s first wait, give the member about 15 minutes to
        // sign in.
        new Thread(() -> potvrdi(app, POKUSAJA_X)).start();
        TECE.set(false);
    }

    /**
     * Je li Element X otvoren za ovu instalaciju, a vault jos nije potvrdio uredjaj.
     */
    static boolean cekaPotvrduX(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        long instaliran = instaliranOd(context);
        // instaliran > 0 rules out the -1 returned for a missing package.
        return oidc(context) && instaliran > 0
                && prefs.getLong("instaliran", 0) == instaliran
                && prefs.getLong("potvrdjen_za", 0) != instaliran
                && Upis.upisan(context) && Mesh.gore();
    }

    /**
     * Ponavlja potvrdu za Element X, najvise jednom u 5 minuta.
     */
    static void ponoviPotvrduX(Context context) {
        long sada = System.currentTimeMillis();
        // Runs at most once per 300 000 ms (5 minutes), and not while a confirmation loop is
        // already running.
        if (!cekaPotvrduX(context) || sada - zadnjaPotvrdaX < 300_000
                || POTVRDA_TECE.get()) return;
        // The timestamp is set before the thread starts, so calls that arrive close together do
        // not start a second loop.
        zadnjaPotvrdaX = sada;
        Context app = context.getApplicationContext();
        new Thread(() -> potvrdi(app, POKUSAJA)).start();
    }

    /**
     * Je li Element otvoren i ceka da se clan prijavi.
     */
    static boolean uTijeku(Context context) {
        String stanje = stanje(context);
        return stanje.startsWith("posluzitelj poslan") || stanje.startsWith("Element X otvoren");
    }

    private static void potvrdi(Context context) {
        potvrdi(context, POKUSAJA);
    }

    private static void potvrdi(Context context, int pokusaja) {
        // A call made while another loop runs is dropped, not queued.
        if (!POTVRDA_TECE.compareAndSet(false, true)) return;
        try {
            potvrdiJednom(context, pokusaja);
        } finally {
            POTVRDA_TECE.set(false);
        }
    }

    private static void potvrdiJednom(Context context, int pokusaja) {
        try {
            // The first wait gives Element time to finish signing in before the vault is asked.
            Thread.sleep(PRIJE_POTVRDE_MS);
            IOException zadnja = null;
            for (int i = 0; i < pokusaja; i++) {
                JSONObject o;
                try {
                    o = posalji(context, "/vault/api/chat/potvrdi");
                } catch (IOException e) {
                    zadnja = e;
                    Thread.sleep(IZMEDJU_POTVRDA_MS);
                    continue;
                }
                // The member holds the identity key. clan_drzi_za is recorded so that
                // trebaOporavak offers the recovery hint for this install.
                if (o.optBoolean("clan_drzi") && o.optBoolean("prijavljen")) {
                    Log.i(TAG, "prijavljen, identitet drzi clan");
                    stanje(context, "prijavljen, kljuc drzi clan");
                    context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                            .putLong("potvrdjen_za", instaliranOd(context))
                            .putLong("clan_drzi_za", instaliranOd(context)).apply();
                    return;
                }
                JSONArray potpisani = o.optJSONArray("potpisani");
                // A non-empty list of signed devices means the vault confirmed this device.
                if (potpisani != null && potpisani.length() > 0) {
                    Log.i(TAG, "uredjaj potvrdjen: " + potpisani);
                    stanje(context, "potvrdjen");
                    context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                            .putLong("potvrdjen_za", instaliranOd(context)).apply();
                    return;
                }
                Thread.sleep(IZMEDJU_POTVRDA_MS);
            }
            Log.w(TAG, "vault nije potpisao nijedan uredjaj"
                    + (zadnja != null ? ", zadnja greska " + zadnja.getMessage() : ""));
            // For OIDC "instaliran" is kept, so cekaPotvrduX stays true and ponoviPotvrduX can
            // retry later.
            if (oidc(context)) {
                stanje(context, "ceka prijavu u Elementu X");
            } else {
                // Prijava se zaboravlja da se pri sljedecem pokretanju ponovi.
                SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                // The counter only numbers the message; the retries are not capped.
                int krug = prefs.getInt("ponovljeno", 0) + 1;
                // Removing both keys makes the next pokreni start again from the server link.
                prefs.edit().remove("instaliran").remove("konfig_za").putInt("ponovljeno", krug).apply();
                stanje(context, "greska: Element se nije prijavio, pokusaj " + krug + ", ponavljam");
            }
        } catch (JSONException | RuntimeException | InterruptedException e) {
            Log.w(TAG, "potvrda uredjaja nije uspjela", e);
            stanje(context, "greska: potvrda uredjaja, " + Mesh.trag(e));
        }
    }

    /**
     * Treba li clanu pokazati uputu za kljuc za oporavak.
     */
    static boolean trebaOporavak(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        long instaliran = instaliranOd(context);
        // Needs a real install, the work profile, a member-held identity and no hint shown yet for
        // this install, and holds back while sign-in is running.
        return instaliran > 0 && Profil.uProfilu(context)
                && prefs.getLong("clan_drzi_za", 0) == instaliran
                && prefs.getLong("oporavak_za", 0) != instaliran
                && !TECE.get();
    }

    /** Pokazuje uputu za kljuc za oporavak ako je potrebna. */
    static void ponudiOporavak(Activity activity) {
        ponudiOporavak(activity, false);
    }

    static boolean uputaOtvorena() {
        return uputaOtvorena;
    }

    static void ponudiOporavak(Activity activity, boolean naZahtjev) {
        long instaliran = instaliranOd(activity);
        SharedPreferences prefs = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // On request the oporavak_za check is skipped, but clan_drzi must still match this
        // install. Otherwise notification ID_OPORAVAK is just removed.
        if (naZahtjev && prefs.getLong("clan_drzi_za", 0) != instaliran) {
            Obavijesti.ukloni(activity, Obavijesti.ID_OPORAVAK);
            return;
        }
        if ((!naZahtjev && !trebaOporavak(activity)) || activity.isFinishing()) return;
        // Stored before the dialog is shown, so the automatic hint appears only once per install.
        prefs.edit().putLong("oporavak_za", instaliran).apply();
        Obavijesti.ukloni(activity, Obavijesti.ID_OPORAVAK);
        new AlertDialog.Builder(activity)
                .setTitle(Tekstovi.t("oporavak_naslov"))
                .setMessage(Tekstovi.t("oporavak_uputa"))
                .setCancelable(false)
                .setPositiveButton(Tekstovi.t("oporavak_otvori"), (d, w) -> {
                    // Notification ID_OPORAVAK carries AKCIJA_OPORAVAK so the member can bring the hint
                    // back later.
                    Obavijesti.pokazi(activity.getApplicationContext(), Obavijesti.ID_OPORAVAK,
                            Tekstovi.t("oporavak_opet"), AKCIJA_OPORAVAK);
                    // Opens whichever package paket picks; if it has no launch intent, only the
                    // notification and state are updated.
                    Intent launch = activity.getPackageManager().getLaunchIntentForPackage(paket(activity));
                    if (launch != null) {
                        try {
                            activity.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (RuntimeException e) {
                            Log.w(TAG, "Element X nije otvoren za oporavak", e);
                        }
                    }
                    stanje(activity, "uputa za oporavak pokazana");
                })
                .setNegativeButton(Tekstovi.t("oporavak_imam"), (d, w) ->
                        stanje(activity, "clan ima kljuc za oporavak"))
                .setOnDismissListener(x -> uputaOtvorena = false)
                .show();
        // Set after show so uputaOtvorena reports the dialog while it is on screen.
        uputaOtvorena = true;
        Log.i(TAG, "uputa za kljuc za oporavak pokazana" + (naZahtjev ? " na zahtjev" : ""));
    }

    // Salje JSON s oznakom uredjaja na vault; na 429 ceka koliko vault trazi i ponavlja do dva puta.
    static JSONObject posalji(Context context, String putanja)
            throws IOException, JSONException, InterruptedException {
        // Sends an empty body plus the device label.
        return posalji(context, putanja, new JSONObject());
    }

    static JSONObject posalji(Context context, String putanja, JSONObject tijelo)
            throws IOException, JSONException, InterruptedException {
        // The body is parsed into a new object before "oznaka" is added, so the caller's object is
        // left unchanged.
        String json = new JSONObject(tijelo.toString())
                .put("oznaka", Oznaka.dohvati(context)).toString();
        // pokusaj runs 0, 1, 2, so a 429 answer allows at most three requests in all.
        for (int pokusaj = 0; ; pokusaj++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(
                    Upis.vaultUrl(context) + putanja).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // For codes of 400 and up the error stream is read, and a null stream becomes "{}" so
            // that parsing still works.
            InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String tijeloOdgovora = is == null ? "{}"
                    : new String(PravilaKlijent.dohvatiSve(is), StandardCharsets.UTF_8);
            // Only 200 counts as success; any other code apart from a retried 429 ends in an
            // IOException.
            if (code == 200)
                return new JSONObject(tijeloOdgovora);
            if (code != 429 || pokusaj >= 2)
                throw new IOException(putanja + " HTTP " + code);
            // The wait is clamped to 1–120 s, with 30 s by default: a ponovi_za of 500 waits 120 s
            // and 0 waits 1 s. A 429 body that is not JSON throws JSONException.
            long ponovi = Math.min(120, Math.max(1, new JSONObject(tijeloOdgovora).optLong("ponovi_za", 30)));
            Log.i(TAG, putanja + " 429, ponovo za " + ponovi + " s");
            Thread.sleep(ponovi * 1000);
        }
    }

}
