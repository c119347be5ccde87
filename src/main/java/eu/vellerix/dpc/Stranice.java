package eu.vellerix.dpc;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

// Stranice uz horizontalno listanje.
final class Stranice extends HorizontalScrollView {
    interface Slusac {
        void stranica(int indeks);
    }

    private final LinearLayout red;
    private Slusac slusac;
    private int trenutna;
    private float pocetakX;
    private int pocetnaStr;

    Stranice(Context ctx) {
        super(ctx);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setFillViewport(true);
        red = new LinearLayout(ctx);
        red.setOrientation(LinearLayout.HORIZONTAL);
        addView(red, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    void dodaj(View v) {
        // Svaka stranica zauzima cijelu širinu pogleda. MATCH_PARENT ovdje ne radi:
        // element HorizontalScrollView se mjeri neograničeno, pa bi MATCH_PARENT
        // značio "beskonačno". Širina se upisuje u trenutku mjerenja (vidi onMeasure).
        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(Math.max(1, getWidth()), LinearLayout.LayoutParams.MATCH_PARENT);
        red.addView(v, p);
    }

    void slusaj(Slusac s) {
        slusac = s;
    }

    int trenutna() {
        return trenutna;
    }

    void idi(int i, boolean animiraj) {
        // Clamped to the valid page range; with no pages the index becomes 0.
        trenutna = Math.max(0, Math.min(red.getChildCount() - 1, i));
        // Every page is exactly one view width wide, so page i starts at i times the width.
        int x = trenutna * getWidth();
        if (animiraj) smoothScrollTo(x, 0);
        else scrollTo(x, 0);
        // The listener fires on every call, even when the page has not changed, including after a
        // resize.
        if (slusac != null) slusac.stranica(trenutna);
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int sirina = MeasureSpec.getSize(wSpec);
        if (sirina > 0) {
            for (int i = 0; i < red.getChildCount(); i++) {
                // The width is set directly, without requestLayout, because the super.onMeasure
                // below measures with it.
                red.getChildAt(i).getLayoutParams().width = sirina;
            }
        }
        super.onMeasure(wSpec, hSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Posted so the jump runs after layout uses the new page widths, keeping the same page
        // after a resize.
        post(() -> idi(trenutna, false));
    }

    @Override
    public void fling(int velocityX) {
        // Strana se mijenja samo povlačenjem; brzi potez se zanemaruje.
    }

    // Početak poteza bilježi se i kad dodir presretne ovaj pogled.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A child may consume ACTION_DOWN, so onTouchEvent may never see it; the start is
            // recorded here as well.
            pocetakX = ev.getX();
            pocetnaStr = trenutna;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int akcija = ev.getActionMasked();
        if (akcija == MotionEvent.ACTION_DOWN) {
            pocetakX = ev.getX();
            pocetnaStr = trenutna;
        }
        boolean obradjen = super.onTouchEvent(ev);
        if ((akcija == MotionEvent.ACTION_UP || akcija == MotionEvent.ACTION_CANCEL)
                && getWidth() > 0) {
            // A positive pomak means a drag to the left, which goes to the next page.
            float pomak = pocetakX - ev.getX();
            int nova = pocetnaStr;
            // The threshold is one fifth of the width: at 1080 px a drag must pass 216 px. A
            // shorter drag snaps back.
            if (pomak > getWidth() / 5f) nova++;
            else if (pomak < -getWidth() / 5f) nova--;
            idi(nova, true);
        }
        return obradjen;
    }
}
