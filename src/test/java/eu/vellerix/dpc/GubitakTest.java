/*
 * Checks loss protection in a fixed order after a PIN enrolment: two normal state queries, then a
 * lost state checked against a swapped-in random key, then the same lost state with the enrolled
 * key restored. Each Gubitak.pitaj call stores the reply body under "tijelo" in the "stanje"
 * preferences and leaves a request at /vault/api/uredjaj/stanje, so the single expected wipe can
 * only come from the last call.
 */
package eu.vellerix.dpc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Loss protection: Gubitak.pitaj against the vault stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GubitakTest {

    @Test
    public void stanjeSePamtiAIzgubljeniSeBrise() throws Exception {
        Okolina.pokreni();
        Context ctx = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = ctx.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(new ComponentName(ctx, AdminReceiver.class));
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPin(ctx, "11110003"));
        String oznaka = Oznaka.dohvati(ctx);
        SharedPreferences stanje = ctx.getSharedPreferences("stanje", 0);

        Gubitak.pitaj(ctx);
        JSONObject t = new JSONObject(stanje.getString("tijelo", "{}"));
        // The stored state names the device only by the SHA-256 of its Oznaka, not the plain
        // value.
        assertEquals(Izgled.sha256(oznaka), t.getString("oznaka_hash"));
        assertFalse(t.getBoolean("izgubljen"));
        Gubitak.pitaj(ctx);
        List<JSONObject> upiti = UpisTest.zapisi("/vault/api/uredjaj/stanje");
        // Only the first recorded request carries an "izvjestaj" report; the repeat call right
        // after it sends the query without one.
        assertTrue(upiti.get(0).has("izvjestaj"));
        assertFalse(upiti.get(1).has("izvjestaj"));
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());

        Okolina.stub("POST", "/stub/izgubljen", new JSONObject().put("oznaka", oznaka).toString());
        // a state that the enrolled vault key does not verify wipes nothing
        SharedPreferences upis = ctx.getSharedPreferences("upis", 0);
        String odgovor = upis.getString("odgovor", "");
        // Replaces just the "kljuc" field of the stored enrolment reply with the public half of a
        // freshly generated Ed25519 key, so the stubbed lost state is checked against a key that
        // does not verify it; commit makes the change visible before pitaj runs.
        upis.edit().putString("odgovor", new JSONObject(odgovor).put("kljuc", Base64.getEncoder().encodeToString(
                new Ed25519PrivateKeyParameters(new SecureRandom()).generatePublicKey().getEncoded()))
                .toString()).commit();
        Gubitak.pitaj(ctx);
        assertEquals(0, shadowOf(dpm).getWipeCalledTimes());
        assertFalse(new JSONObject(stanje.getString("tijelo", "{}")).getBoolean("izgubljen"));

        // Putting back the saved reply restores the enrolled key, so the same stubbed lost state
        // now verifies, is stored with izgubljen true and causes exactly one wipe.
        upis.edit().putString("odgovor", odgovor).commit();
        Gubitak.pitaj(ctx);
        assertTrue(new JSONObject(stanje.getString("tijelo", "{}")).getBoolean("izgubljen"));
        assertEquals(1, shadowOf(dpm).getWipeCalledTimes());
    }
}
