package eu.vellerix.dpc;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

/** Admin komponenta uređaja i profila; preuzima dodatke namještavanja. */
public class AdminReceiver extends DeviceAdminReceiver {

    /** Dodaci namještavanja iz namjere; prazni kad ih nema. */
    static PersistableBundle extras(Intent intent) {
        PersistableBundle b = intent == null ? null
                : intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);
        return b == null ? new PersistableBundle() : b;
    }

    /**
     * Sprema izgled i token zahtjeva iz dodataka, a podatke upisa (ključevi iz Profil.extras)
     * predaje Upisu za Upis.izvrsi.
     */
    static void spremiIzgled(Context c, PersistableBundle e) {
        var izgled = e.getString("izgled");
        if (izgled != null) IzgledIzvor.spremi(c, izgled);
        ZahtjevAplikacije.spremiToken(c, e.getString(ZahtjevAplikacije.EXTRA_TOKEN));
        Upis.predaj(c, e.getString("vault_url"), e.getString("upis_token"),
                e.getString("nacin_uredjaja"), e.getString("organizacija"));
        if (e.getString("zamjenjuje") != null) Upis.spremiZamjenu(c, e.getString("zamjenjuje"));
    }
}
