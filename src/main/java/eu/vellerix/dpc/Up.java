/*
 * Implements the distributor side of UnifiedPush. It keeps a map from each client token to the
 * package and topic it registered, generates random topic names and builds endpoint URLs from
 * them, and works out which package sent a request. Every map operation is synchronized on the
 * class and follows the same pattern: read the whole JSON string from the "up" preferences, change
 * it, and write it back with commit. Delivery finds the token and package for a topic, binds to
 * that app's raise-to-foreground service on the main thread, and broadcasts the message once the
 * service connects or 2 s have passed.
 */
package eu.vellerix.dpc;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** UnifiedPush distributor: registracije (token → paket, tema) i dostava
 *  poruka aplikaciji koja je temu registrirala. */
final class Up {

    private static final String TAG = "VelleRixUp";
    /**
     * Names the preferences file, and is also the prefix of every topic name.
     */
    private static final String PREF = "up";

    // UnifiedPush akcije (distributor / connector)
    static final String REGISTER = "org.unifiedpush.android.distributor.REGISTER";
    static final String UNREGISTER = "org.unifiedpush.android.distributor.UNREGISTER";
    static final String MESSAGE_ACK = "org.unifiedpush.android.distributor.MESSAGE_ACK";
    static final String MESSAGE = "org.unifiedpush.android.connector.MESSAGE";
    static final String NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT";
    static final String REGISTRATION_FAILED = "org.unifiedpush.android.connector.REGISTRATION_FAILED";
    static final String UNREGISTERED = "org.unifiedpush.android.connector.UNREGISTERED";
    static final String RAISE = "org.unifiedpush.android.connector.RAISE_TO_FOREGROUND";

    /** znakovi za nasumični dio teme */
    private static final String ZNAKOVI = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private Up() {}

    static boolean ispravnaTema(String s) {
        // A valid topic is "up" followed by 12 to 40 ASCII letters or digits. novaTema's 20
        // characters fall inside that range.
        return s != null && s.matches("^" + PREF + "[A-Za-z0-9]{12,40}$");
    }

    static String novaTema(SecureRandom r) {
        StringBuilder sb = new StringBuilder(PREF);
        // Draws 20 characters from the 62-character alphabet, so every topic is 22 characters
        // long.
        for (int i = 0; i < 20; i++) sb.append(ZNAKOVI.charAt(r.nextInt(ZNAKOVI.length())));
        return sb.toString();
    }

    static String endpoint(Push.Pristup p, String tema) {
        // A base URL B and a topic T give "B/T?up=1".
        return p.url + "/" + tema + "?up=1";
    }

    // ====================================================================
    // MAPA  token → {paket, tema}
    // ====================================================================

    private static JSONObject upisi(Context kontekst) {
        try {
            // The whole map is one JSON string under the key "upisi". A missing value reads as
            // "{}", which is an empty map.
            return new JSONObject(kontekst.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("upisi", "{}"));
        } catch (JSONException e) { // pokvarena spremnica → prazno
            return new JSONObject();
        }
    }

    private static void spremi(Context kontekst, JSONObject u) {
        // commit writes synchronously, so the change is stored before the synchronized caller
        // returns.
        kontekst.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("upisi", u.toString()).commit();
    }

    /** aktivne teme */
    static synchronized List<String> teme(Context kontekst) {
        List<String> lista = new ArrayList<>();
        JSONObject u = upisi(kontekst);
        for (Iterator<String> it = u.keys(); it.hasNext(); ) {
            JSONObject o = u.optJSONObject(it.next());
            // Entries whose topic does not match ispravnaTema are left out of the list.
            if (o != null && ispravnaTema(o.optString("tema"))) lista.add(o.optString("tema"));
        }
        return lista;
    }

    /** REGISTER → tema za (token, paket). Ponovan token vraća istu temu. */
    static synchronized String registriraj(Context kontekst, String token, String paket) {
        JSONObject u = upisi(kontekst);
        JSONObject stari = u.optJSONObject(token);
        // The same token from the same package returns the topic it already has. The same token
        // from a different package gets a new topic and overwrites the entry, so each token maps
        // to only one package.
        if (stari != null && paket.equals(stari.optString("paket"))
                && ispravnaTema(stari.optString("tema"))) return stari.optString("tema");
        String tema = novaTema(new SecureRandom());
        try {
            u.put(token, new JSONObject().put("paket", paket).put("tema", tema));
        } catch (JSONException e) {
            // Wraps the checked JSONException in an unchecked exception.
            throw new IllegalStateException(e);
        }
        spremi(kontekst, u);
        return tema;
    }

    /** UNREGISTER → paket kojemu je tema pripadala (ili null).
     *  Ako je pošiljatelj poznat, mora biti paket iz upisa. */
    static synchronized String odjavi(Context kontekst, String token, String paket) {
        JSONObject u = upisi(kontekst);
        JSONObject stari = u.optJSONObject(token);
        if (stari == null) return null;
        // A null sender removes the entry by token alone. A known sender must match the stored
        // package, or nothing is removed.
        if (paket != null && !paket.equals(stari.optString("paket"))) return null;
        u.remove(token);
        spremi(kontekst, u);
        return stari.optString("paket");
    }

    /** tema → {token, paket} (poruka treba i token koji adresat očekuje natrag) */
    static synchronized String[] poTemi(Context kontekst, String tema) {
        JSONObject u = upisi(kontekst);
        for (Iterator<String> it = u.keys(); it.hasNext(); ) {
            String token = it.next();
            JSONObject o = u.optJSONObject(token);
            // A linear scan over all tokens that returns the first entry whose topic matches.
            if (o != null && tema.equals(o.optString("tema"))) {
                return new String[]{token, o.optString("paket")};
            }
        }
        return null;
    }

    // ====================================================================
    // POŠILJATELJ
    // ====================================================================

    static String posiljatelj(Intent i) {
        // API 33 and later use the typed getParcelableExtra; older releases use the untyped form.
        PendingIntent pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? i.getParcelableExtra("pi", PendingIntent.class)
                : i.getParcelableExtra("pi");
        // The creator package of the PendingIntent comes from the system, and it takes priority
        // over the free-text "application" extra.
        if (pi != null && pi.getCreatorPackage() != null) return pi.getCreatorPackage();
        // bez pi-ja: ime paketa iz dodatka "application"
        String pkg = i.getStringExtra("application");
        // The fallback name is accepted only if it is 1 to 200 characters of letters, digits, '_'
        // or '.'. Anything else gives null.
        return pkg != null && pkg.matches("^[A-Za-z0-9_.]{1,200}$") ? pkg : null;
    }

    /** eksplicitna meta — broadcast ide samo zadanom paketu */
    static Intent prema(String paket, String akcija, String token) {
        return new Intent(akcija)
                .setPackage(paket)
                .putExtra("token", token)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
    }

    // ====================================================================
    // DOSTAVA  — MESSAGE klijentu, uz RAISE_TO_FOREGROUND prije slanja
    // ====================================================================

    static void dostavi(Context kontekst, String tema, String id, byte[] bytes) {
        String[] kome = poTemi(kontekst, tema);
        if (kome == null) return; // nitko nije registriran za temu
        Intent poruka = prema(kome[1], MESSAGE, kome[0])
                .putExtra("bytesMessage", bytes)
                .putExtra("message", new String(bytes, StandardCharsets.UTF_8)); // UTF-8, ne default charset
        if (id != null) poruka.putExtra("id", id);

        // The application context is used because the binding and the delayed tasks outlive the
        // caller's context.
        Context app = kontekst.getApplicationContext();
        Handler glavni = new Handler(Looper.getMainLooper());
        // Binding, the ServiceConnection callbacks and the delayed tasks all run on the main
        // looper, so Veza.poslano is only touched from one thread.
        glavni.post(() -> {
            Veza veza = new Veza(app, poruka);
            boolean raise = false;
            try {
                raise = app.bindService(new Intent(RAISE).setPackage(kome[1]), veza,
                        Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                Log.w(TAG, "RAISE_TO_FOREGROUND " + kome[1], e);
            }
            // When bindService returns false or throws, the connection is released and the message
            // is sent right away.
            if (!raise) { // nema raise servisa → veza se ipak oslobađa, a poruka šalje odmah
                try { app.unbindService(veza); } catch (IllegalArgumentException ignorirano) {}
                veza.posalji();
                return;
            }
            // The message goes out by 2 s at the latest, even if the service never connects. The
            // unbind happens at 10 s, after any send.
            glavni.postDelayed(veza::posalji, 2000); // najkasnije nakon 2 s, i bez spojenog servisa
            glavni.postDelayed(() -> {               // oslobodi vezu prema aplikaciji
                try { app.unbindService(veza); } catch (IllegalArgumentException ignorirano) {}
            }, 10000);
        });
    }

    /** Jednokratna veza: poruka se šalje točno jednom — spajanjem servisa,
     *  null binderom ili istekom vremena, što god dođe prvo. */
    private static final class Veza implements ServiceConnection {
        private final Context app;
        private final Intent poruka;
        /**
         * Set by the first send. It is read and written only on the main thread.
         */
        private boolean poslano;

        Veza(Context app, Intent poruka) { this.app = app; this.poruka = poruka; }

        void posalji() {
            if (poslano) return;
            poslano = true;
            app.sendBroadcast(poruka);
        }

        @Override public void onServiceConnected(ComponentName n, IBinder b) { posalji(); }
        @Override public void onNullBinding(ComponentName n) { posalji(); } // servis vraća null binder
        @Override public void onServiceDisconnected(ComponentName n) {}
    }
}
