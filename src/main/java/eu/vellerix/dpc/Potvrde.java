package eu.vellerix.dpc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Red potvrda instalacije. Sljedeća se otvara dok je neka aktivnost ove
 * aplikacije sprijeda; inače čeka uz obavijest. Sve teče na glavnoj niti.
 */
final class Potvrde {

    private static final int NEMA = Integer.MIN_VALUE;
    /** Potvrde koje čekaju, po sesiji, redom dolaska. */
    private static final Map<Integer, Intent> RED = new LinkedHashMap<>();
    private static Activity sprijeda;
    private static Context aplikacija;
    /** Sesija čija je potvrda otvorena, dok njen ishod ne stigne. */
    private static int otvorena = NEMA;
    private static boolean niz;

    private Potvrde() {}

    /** Dodaje potvrdu sesije u red (sesija može biti -1). */
    static void dodaj(Context c, Intent potvrda, int sesija) {
        aplikacija = c.getApplicationContext();
        RED.put(sesija, potvrda);
        niz = true;
        sljedeca(c);
    }

    /** Ishod sesije je stigao: njena potvrda više ne čeka. */
    static void ishod(int sesija) {
        RED.remove(sesija);
        if (otvorena == sesija) otvorena = NEMA;
        if (sprijeda != null) sljedeca(sprijeda);
    }

    /** Niz potvrda je gotov. */
    static void nizGotov() {
        RED.clear();
        otvorena = NEMA;
        niz = false;
        if (aplikacija != null) Obavijesti.ukloni(aplikacija, Obavijesti.ID_POTVRDA);
    }

    /** Teče li niz potvrda. */
    static boolean zauzeto() {
        return niz;
    }

    static void naPrednjoj(Activity a) {
        sprijeda = a;
        sljedeca(a);
    }

    static void napusta(Activity a) {
        if (sprijeda == a) sprijeda = null;
    }

    /** Otvara prvu potvrdu iz reda kad je aktivnost sprijeda, inače javlja obaviješću. */
    private static void sljedeca(Context c) {
        if (RED.isEmpty()) return;
        if (sprijeda == null) {
            Obavijesti.pokazi(c, Obavijesti.ID_POTVRDA, Tekstovi.t("potvrda_ceka"));
            return;
        }
        if (otvorena != NEMA) return;
        Map.Entry<Integer, Intent> prva = RED.entrySet().iterator().next();
        try {
            sprijeda.startActivity(prva.getValue());
            otvorena = prva.getKey();
            Obavijesti.ukloni(c, Obavijesti.ID_POTVRDA);
        } catch (RuntimeException e) {
            Log.w("VelleRixInstalator", "potvrda sesije " + prva.getKey() + " nije otvorena", e);
            RED.remove(prva.getKey());
        }
    }
}
