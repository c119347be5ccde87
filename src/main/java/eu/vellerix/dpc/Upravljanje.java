package eu.vellerix.dpc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tekstovi o upravljanju: što organizacija vidi i poruka vlasnika na
 * zaključanom zaslonu. Obavijest iz izgleda smije imati "upravlja" (tko),
 * "vidi" i "ne_vidi" (popis ili tekst) i "kontakt" (adresa).
 */
final class Upravljanje {

    private Upravljanje() {}

    /** Tekst dijaloga "Što organizacija vidi" za način upisa. */
    static String stoVidi(JSONObject obavijest, String naziv, String nacin, boolean maloljetan) {
        JSONObject o = obavijest == null ? new JSONObject() : obavijest;
        String tko = tko(o.optString("upravlja", "").trim(), naziv);
        String tkoVelikim = tko.isEmpty() ? Tekstovi.t("Organizacija") : tko;
        List<String> dijelovi = new ArrayList<>();
        dijelovi.add(Tekstovi.t("upravlja", tko.isEmpty() ? Tekstovi.t("organizacija") : tko));
        dijelovi.add(Tekstovi.t("vidi_zadano", tkoVelikim));
        if (Profil.NACIN_PROFIL.equals(nacin)) dijelovi.add(Tekstovi.t("vidi_profil"));
        else if (KioskPravila.NACIN_COPE.equals(nacin)) dijelovi.add(Tekstovi.t("vidi_cope"));
        else if (KioskPravila.NACIN_KIOSK.equals(nacin)) dijelovi.add(Tekstovi.t("vidi_kiosk"));
        if (maloljetan) dijelovi.add(Tekstovi.t("vidi_maloljetni"));
        String vidi = popis(o, "vidi"), neVidi = popis(o, "ne_vidi"), kontakt = o.optString("kontakt", "").trim();
        if (!vidi.isEmpty()) dijelovi.add(Tekstovi.t("vidi", tkoVelikim, vidi));
        if (!neVidi.isEmpty()) dijelovi.add(Tekstovi.t("ne_vidi", neVidi));
        if (!kontakt.isEmpty()) dijelovi.add(Tekstovi.t("kontakt", kontakt));
        return String.join("\n\n", dijelovi);
    }

    /** Poruka vlasnika na zaključanom zaslonu: poruka iz izgleda, inače tko upravlja. */
    static String zakljucan(String naziv, String poruka) {
        if (poruka != null && !poruka.trim().isEmpty()) return poruka.trim();
        String tko = tko("", naziv);
        return Tekstovi.t("upravlja", tko.isEmpty() ? Tekstovi.t("organizacija") : tko);
    }

    /** Ime iz obavijesti, inače naziv iz izgleda osim zadanog; prazno kad nije poznato. */
    private static String tko(String izObavijesti, String naziv) {
        if (!izObavijesti.isEmpty()) return izObavijesti;
        String n = naziv == null ? "" : naziv.trim();
        return Izgled.ZADANI_NAZIV.equals(n) ? "" : n;
    }

    /** Stavke popisa (ili tekst) spojene s "i". */
    private static String popis(JSONObject o, String kljuc) {
        JSONArray a = o.optJSONArray(kljuc);
        if (a == null) return o.optString(kljuc, "").trim();
        List<String> stavke = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            String s = a.optString(i, "").trim();
            if (!s.isEmpty()) stavke.add(s);
        }
        return String.join(Tekstovi.t("i"), stavke);
    }
}
