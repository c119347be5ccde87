package eu.vellerix.dpc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web-poveznice za pločice iz važećih pravila, telefon.poveznice:
 * [{"naziv", "url"}]. Samo https adrese i neprazni nazivi, redom iz paketa.
 */
final class Poveznice {

    private Poveznice() {}

    /** Jedna web-poveznica. */
    static final class Poveznica {
        final String naziv;
        final String url;

        Poveznica(String naziv, String url) {
            this.naziv = naziv;
            this.url = url;
        }
    }

    /** Poveznice iz paketa s diska, bez mreže; prazno bez pravila. */
    static List<Poveznica> popis(Context c) {
        List<Poveznica> out = new ArrayList<>();
        JSONObject pravila = PravilaKlijent.vrijedeca(c);
        JSONObject telefon = pravila == null ? null : pravila.optJSONObject("telefon");
        JSONArray niz = telefon == null ? null : telefon.optJSONArray("poveznice");
        for (int i = 0; niz != null && i < niz.length(); i++) {
            JSONObject o = niz.optJSONObject(i);
            if (o == null) continue;
            String naziv = o.optString("naziv", "").replaceAll("[\\x00-\\x1f]", "").trim();
            String url = o.optString("url", "").trim();
            if (!naziv.isEmpty() && Pocetna.ispravna(url)) out.add(new Poveznica(naziv, url));
        }
        return out;
    }
}
