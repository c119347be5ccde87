package eu.vellerix.dpc;

import android.app.Activity;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Widgeti aplikacije DeChaos na drugoj stranici. Id svakog vezanog widgeta
 * pamti se po pružatelju; vezanje koje sustav ne pusti samo traži se od
 * korisnika jednom po pokretaču.
 */
final class DeChaosWidgeti {

    private static final int HOST = 4711;
    /** Zahtjev za vezanje; pokretač sam koristi 4712 i 4713. */
    private static final int ZAHTJEV_VEZI = 4714;
    private static final String PREF = "dechaos_widgeti";

    private AppWidgetHost host;
    private boolean slusa, pitano;
    /** Id i pružatelj koji čekaju odgovor na vezanje, inače -1. */
    private int ceka = -1;
    private String cekaKljuc;
    /** Zadnji vraćeni okvir, u koji ide widget vezan nakon pitanja. */
    private LinearLayout okvir;

    /** Novi okvir s widgetima DeChaosa; prazan kad ih DeChaos nema. */
    View pogled(Activity a) {
        okvir = new LinearLayout(a);
        okvir.setOrientation(LinearLayout.VERTICAL);
        AppWidgetManager awm = AppWidgetManager.getInstance(a);
        if (awm == null) return okvir;
        if (host == null) {
            host = new AppWidgetHost(a.getApplicationContext(), HOST);
            if (slusa) host.startListening();
        }
        SharedPreferences sp = a.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        for (AppWidgetProviderInfo info : awm.getInstalledProviders()) {
            if (!DeChaosPrijava.PAKET.equals(info.provider.getPackageName())) continue;
            String kljuc = info.provider.flattenToString();
            int id = sp.getInt(kljuc, -1);
            if (id != -1 && awm.getAppWidgetInfo(id) != null) {
                dodaj(a, id, info);
                continue;
            }
            if (id != -1) host.deleteAppWidgetId(id);
            if (pitano) continue;
            id = host.allocateAppWidgetId();
            if (awm.bindAppWidgetIdIfAllowed(id, info.provider)) {
                sp.edit().putInt(kljuc, id).apply();
                dodaj(a, id, info);
                continue;
            }
            pitano = true;
            ceka = id;
            cekaKljuc = kljuc;
            try {
                a.startActivityForResult(new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, info.provider),
                        ZAHTJEV_VEZI);
            } catch (RuntimeException e) {
                Log.w("VelleRixDeChaos", "vezanje widgeta nije pokrenuto", e);
            }
        }
        return okvir;
    }

    private void dodaj(Activity a, int id, AppWidgetProviderInfo info) {
        okvir.addView(host.createView(a, id, info), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, info.minHeight > 0 ? info.minHeight : LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    void start() {
        slusa = true;
        if (host != null) host.startListening();
    }

    void stop() {
        slusa = false;
        if (host != null) host.stopListening();
    }

    /** Odgovor na vlastito pitanje za vezanje; ostale zahtjeve preskače. */
    void rezultat(Activity a, int zahtjev, int ishod) {
        if (zahtjev != ZAHTJEV_VEZI || ceka == -1) return;
        int id = ceka;
        ceka = -1;
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(a).getAppWidgetInfo(id);
        if (ishod != Activity.RESULT_OK || info == null) {
            host.deleteAppWidgetId(id);
            return;
        }
        a.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(cekaKljuc, id).apply();
        dodaj(a, id, info);
    }
}
