package eu.vellerix.dpc;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/** Nasumicna oznaka uredjaja; nastaje pri prvom dohvatu i pamti se. */
public final class Oznaka {

    /** Base64URL abeceda (A-Za-z0-9_-) */
    private static final String ABECEDA =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";

    private Oznaka() {
    }

    /** Nova oznaka od 48 nasumicnih znakova iz ABECEDA. */
    public static String nova() {
        SecureRandom slucaj = new SecureRandom();
        StringBuilder oznaka = new StringBuilder();
        // 48 symbols from a 64-symbol alphabet give 6 bits each, 288 random bits in all. The
        // length sits inside the 32..64 range that ispravna accepts.
        for (int i = 0; i < 48; i++) {
            oznaka.append(ABECEDA.charAt(slucaj.nextInt(ABECEDA.length())));
        }
        return oznaka.toString();
    }

    /** Ispravna je oznaka od 32 do 64 znaka iz ABECEDA. */
    public static boolean ispravna(String oznaka) {
        return oznaka != null && oznaka.matches("^[A-Za-z0-9_-]{32,64}$");
    }

    /** Oznaka se generira na prvom dohvatu i pamti se. */
    public static synchronized String dohvati(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("uredjaj", Context.MODE_PRIVATE);
        String oznaka = prefs.getString("oznaka", "");
        // A missing or malformed stored value is replaced. synchronized keeps two concurrent first
        // calls from producing different ids.
        if (!ispravna(oznaka)) {
            oznaka = nova();
            prefs.edit().putString("oznaka", oznaka).apply();
        }
        return oznaka;
    }

    /** Prvih 16 znakova SHA-256 sazetka oznake. */
    public static String hash16(String oznaka) {
        return Izgled.sha256(oznaka).substring(0, 16);
    }

    /** Sazetak vlastite oznake */
    public static String h16(Context context) {
        return hash16(dohvati(context));
    }
}
