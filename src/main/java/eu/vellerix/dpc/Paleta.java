/*
 * Fixed UI colours, parsed once from hex strings when the class loads. AKCENT_HEX repeats the
 * accent as text for code that needs a string, and TEKST_NA_AKCENTU is the text colour for use on
 * the accent.
 */
package eu.vellerix.dpc;

import android.graphics.Color;

/** Boje sucelja. */
final class Paleta {

    static final int PODLOGA = Color.parseColor("#141414");
    static final int PLOHA = Color.parseColor("#2E2E30");
    static final int PLOHA_DRUGA = Color.parseColor("#3A3A3D");
    static final int RUB = Color.parseColor("#404043");
    static final int TEKST = Color.parseColor("#F2F2F0");
    static final int TEKST_SLABIJI = Color.parseColor("#A8A8A6");

    static final int AKCENT = Color.parseColor("#F6BE00");
    static final String AKCENT_HEX = "#F6BE00";
    static final int TEKST_NA_AKCENTU = Color.parseColor("#1C1C1C");

    private Paleta() {
    }
}
