package eu.vellerix.dpc;

import android.os.UserManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Ograničenja uređaja i nadogradnje sustava iz važećeg paketa pravila.
 * Ključevi paketa: "usb", "bluetooth_slanje", "kamera" i "dlp.snimke" s
 * vrijednošću "zabranjeno" ili "dopusteno" (bez ključa ništa se ne mijenja),
 * te "nadogradnje": {"prsten": 0.., "prozor_od", "prozor_do"} u minutama od
 * ponoći. Prsten n pušta nadogradnju n tjedana nakon što je stigla; bez
 * prozora puštena se instalira automatski.
 */
final class UredjajPravila {

    static final String ZABRANJENO = "zabranjeno";
    static final String DOPUSTENO = "dopusteno";
    /** Koliko dulje čeka svaki sljedeći prsten. */
    static final long PRSTEN_MS = 7 * 24 * 3600_000L;

    private UredjajPravila() {}

    /** Što pravila traže od uređaja. */
    static final class Ishod {
        final List<String> ukljuci = new ArrayList<>();
        final List<String> iskljuci = new ArrayList<>();
        boolean snimkeZabranjene;
        boolean kameraZabranjena;
        int prsten;
        /** -1 kad pravila ne daju prozor. */
        int prozorOd = -1;
        int prozorDo = -1;
    }

    /** Čita pravila; null daje ishod bez ograničenja. */
    static Ishod iz(JSONObject pravila) {
        Ishod i = new Ishod();
        if (pravila == null) return i;
        ogranicenje(i, pravila.optString("usb"), UserManager.DISALLOW_USB_FILE_TRANSFER);
        ogranicenje(i, pravila.optString("bluetooth_slanje"), UserManager.DISALLOW_BLUETOOTH_SHARING);
        JSONObject dlp = pravila.optJSONObject("dlp");
        i.snimkeZabranjene = dlp != null && ZABRANJENO.equals(dlp.optString("snimke"));
        i.kameraZabranjena = ZABRANJENO.equals(pravila.optString("kamera"));
        JSONObject n = pravila.optJSONObject("nadogradnje");
        if (n != null) {
            i.prsten = Math.max(0, n.optInt("prsten", 0));
            i.prozorOd = n.optInt("prozor_od", -1);
            i.prozorDo = n.optInt("prozor_do", -1);
        }
        return i;
    }

    private static void ogranicenje(Ishod i, String vrijednost, String kljuc) {
        if (ZABRANJENO.equals(vrijednost)) i.ukljuci.add(kljuc);
        else if (DOPUSTENO.equals(vrijednost)) i.iskljuci.add(kljuc);
    }

    /** Smije li nadogradnja primljena u ponuda (ms, -1 nema je) već na ovaj prsten. */
    static boolean pustiNadogradnju(int prsten, long ponuda, long sada) {
        return ponuda >= 0 && sada - ponuda >= prsten * PRSTEN_MS;
    }

    /** "prozor", "automatski" ili "odgodi" dok nadogradnja nije puštena. */
    static String politika(Ishod i, boolean pusti) {
        if (!pusti) return "odgodi";
        return i.prozorOd >= 0 && i.prozorDo >= 0 ? "prozor" : "automatski";
    }
}
