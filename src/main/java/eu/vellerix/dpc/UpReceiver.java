/*
 * Handles incoming UnifiedPush REGISTER and UNREGISTER broadcasts. For registration it needs a
 * known sender package and server access from Push.pristup; it then answers with NEW_ENDPOINT, or
 * with REGISTRATION_FAILED when that access is missing. For unregistration it removes the entry
 * and confirms with UNREGISTERED. Push.preslozi is called after each change to the registration
 * map.
 */
package eu.vellerix.dpc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** UnifiedPush primatelj REGISTER / UNREGISTER: za registraciju vraća
 *  endpoint, za odjavu potvrđuje UNREGISTERED. */
public class UpReceiver extends BroadcastReceiver {

    private static final String TAG = "VelleRixUp";

    @Override public void onReceive(Context kontekst, Intent i) {
        String token = i.getStringExtra("token");
        // Tokens that are missing, empty or longer than 500 characters are ignored without any
        // reply.
        if (token == null || token.isEmpty() || token.length() > 500) return;
        String paket = Up.posiljatelj(i);
        switch (i.getAction() == null ? "" : i.getAction()) {
            case Up.REGISTER -> {
                // Registration is refused silently when the sender package cannot be identified.
                if (paket == null) return;
                Push.Pristup p = Push.pristup(Upis.odgovor(kontekst));
                if (p == null) { // nema pristupa poslužitelju — registracija ne uspijeva
                    kontekst.sendBroadcast(Up.prema(paket, Up.REGISTRATION_FAILED, token)
                            .putExtra("reason", "INTERNAL_ERROR"));
                    return;
                }
                String tema = Up.registriraj(kontekst, token, paket);
                Log.i(TAG, "REGISTER " + paket + " -> " + tema);
                kontekst.sendBroadcast(Up.prema(paket, Up.NEW_ENDPOINT, token)
                        .putExtra("endpoint", Up.endpoint(p, tema)));
                Push.preslozi();
            }
            case Up.UNREGISTER -> {
                // Here the sender may be null, and in that case Up.odjavi removes the entry by
                // token alone.
                String odjavljeni = Up.odjavi(kontekst, token, paket);
                if (odjavljeni != null) {
                    Log.i(TAG, "UNREGISTER " + odjavljeni);
                    kontekst.sendBroadcast(Up.prema(odjavljeni, Up.UNREGISTERED, token));
                    Push.preslozi();
                }
            }
            default -> {}
        }
    }
}
