package eu.vellerix.dpc;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Čisti plan usklađivanja prema popisu izgleda — bez Android API-ja;
 * instalirani skup paketa je ulaz.
 *
 * Pravila: obavezno → instaliraj, ako fali; izborno → ne diraj;
 * zabranjeno → ukloni, osim zaštićenih paketa i vlastitog paketa.
 */
public final class UskladaPlan {

    public final List<Izgled.Aplikacija> instaliraj = new ArrayList<>();
    public final List<String> ukloni = new ArrayList<>();
    public final List<String> vecUskladjeno = new ArrayList<>();
    /** Zabranjene na popisu, ali zaštićene prefiksom ili kao vlastiti paket. */
    public final List<String> zasticeno = new ArrayList<>();

    /** Vlastiti paket i paketi s prefiksom eu.vellerix. ne diraju se nikad. */
    public static boolean zasticen(String paket, String vlastiti) {
        // The trailing dot limits the match to packages under eu.vellerix, so a name like eu.tossosx
        // does not match.
        return paket.equals(vlastiti) || paket.startsWith("eu.vellerix.");
    }

    public static UskladaPlan napravi(List<Izgled.Aplikacija> aplikacije,
                                      Set<String> instalirani, String vlastiti) {
        UskladaPlan plan = new UskladaPlan();
        // Every app lands in at most one list. An optional app that is not installed lands in
        // none.
        for (Izgled.Aplikacija a : aplikacije) {
            boolean jeInstaliran = instalirani.contains(a.paket);
            if (a.obavezno()) {
                if (jeInstaliran) plan.vecUskladjeno.add(a.paket);
                else plan.instaliraj.add(a);
            } else if (a.izborno()) {
                if (jeInstaliran) plan.vecUskladjeno.add(a.paket);
            } else { // zabranjeno
                // The protection check comes before the installed check, so a protected forbidden
                // package never reaches ukloni, even when it is installed.
                if (zasticen(a.paket, vlastiti)) plan.zasticeno.add(a.paket);
                else if (jeInstaliran) plan.ukloni.add(a.paket);
                else plan.vecUskladjeno.add(a.paket);
            }
        }
        return plan;
    }
}
