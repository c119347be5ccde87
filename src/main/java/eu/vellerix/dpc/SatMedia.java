/*
 * Builds the framed clock row for an activity's layout. pogled creates a horizontal row with a
 * rounded, bordered background, a narrow accent strip on the left, and a block holding a large
 * time and a date beside it. dp converts every size to pixels with the screen density.
 */
package eu.vellerix.dpc;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextClock;

// Red sa satom i datumom.
final class SatMedia {
    private SatMedia() {}

    static View pogled(Activity akt) {
        // Density is read once and passed to each dp call so every margin, padding and radius
        // scales the same way.
        final float d = akt.getResources().getDisplayMetrics().density;
        LinearLayout red = new LinearLayout(akt);
        GradientDrawable tijelo = new GradientDrawable();
        tijelo.setColor(Paleta.PLOHA_DRUGA);
        tijelo.setStroke(dp(d, 1), Paleta.RUB);
        tijelo.setCornerRadius(dp(d, 8));
        red.setBackground(tijelo);
        // Clipping to the background outline keeps the square accent strip inside the rounded
        // corners.
        red.setClipToOutline(true);

        LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pr.setMargins(0, dp(d, 6), 0, dp(d, 2));
        red.setLayoutParams(pr);

        View traka = new View(akt);
        traka.setBackgroundColor(Paleta.AKCENT);
        // MATCH_PARENT height makes the strip as tall as the row, and the row's height comes from
        // the clock block.
        red.addView(traka, new LinearLayout.LayoutParams(dp(d, 6), ViewGroup.LayoutParams.MATCH_PARENT));

        // Sat + datum
        LinearLayout kalendar = new LinearLayout(akt);
        kalendar.setGravity(Gravity.CENTER_VERTICAL);
        kalendar.setPadding(dp(d, 10), dp(d, 4), dp(d, 10), dp(d, 6));
        TextClock sat = new TextClock(akt);
        sat.setFormat24Hour("HH:mm");
        // Both formats are set to the same pattern, so the time shows in 24-hour form whatever the
        // system setting is.
        sat.setFormat12Hour("HH:mm");
        sat.setTextColor(Paleta.TEKST);
        sat.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        sat.setTextSize(TypedValue.COMPLEX_UNIT_SP, 44);
        sat.setIncludeFontPadding(false);
        kalendar.addView(sat, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        TextClock datum = new TextClock(akt);
        datum.setFormat24Hour("EEE, d. MMMM");
        datum.setFormat12Hour("EEE, d. MMMM");
        datum.setTextColor(Paleta.TEKST);
        datum.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        datum.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        datum.setPadding(dp(d, 12), 0, 0, 0);
        // Zero width with weight 1 lets the date take the space left after the time.
        kalendar.addView(datum, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // This block takes the row's width left over after the 6 dp strip.
        red.addView(kalendar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        return red;
    }

    /**
     * Rounds rather than truncates; for example, density 2.75 with v = 6 gives 16.5, which becomes
     * 17 pixels.
     */
    private static int dp(float d, int v) {
        return Math.round(v * d);
    }
}
