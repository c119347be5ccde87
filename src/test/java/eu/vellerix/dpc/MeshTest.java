package eu.vellerix.dpc;

import static org.junit.Assert.*;

import android.app.Application;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Mesh join: Mesh with the libtailscale stand-in and the vault's mesh key. */
@RunWith(RobolectricTestRunner.class)
public class MeshTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Mesh keeps one instance per process, and Robolectric keeps statics across tests, so each
     * test starts (and leaves) a fresh "process".
     */
    static void noviProces() throws Exception {
        var f = Mesh.class.getDeclaredField("jedini");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Before
    public void pripremi() throws Exception {
        noviProces();
        Okolina.pokreni();
    }

    @After
    public void pocisti() throws Exception {
        noviProces();
    }

    /** Requests the device sent to the vault's state path asking for a mesh key. */
    private long zahtjeviKljuca() {
        return UpisTest.zapisi("/vault/api/uredjaj/stanje").stream()
                .filter(t -> t.optBoolean("mesh_kljuc") && t.optString("oznaka").equals(Oznaka.dohvati(app))).count();
    }

    private JSONObject dijagnoza() throws Exception {
        JSONObject meta = new JSONObject();
        Mesh.dijagnoza(app, meta);
        return meta;
    }

    @Test
    public void prijavaKljucemIzVaultaOstajeNakonPonovnogPokretanja() throws Exception {
        assertEquals(Upis.Ishod.OK, Upis.izvrsiPin(app, "11110001"));
        Mesh.pokreni(app).prijavi(app);
        assertTrue(Mesh.gore());
        assertEquals(1, zahtjeviKljuca());
        assertEquals("", dijagnoza().getString("mesh_greska"));
        assertTrue(app.getSharedPreferences("mesh-stanje", 0).getBoolean("prijavljen", false));
        // the state store keeps its prefs sealed, not in plain text
        String spremljeno = app.getSharedPreferences("mesh-stanje", 0).getAll().toString();
        assertFalse(spremljeno, spremljeno.contains("ControlURL"));

        // A new process finds the login in the state store: running again, no new key asked for.
        noviProces();
        Mesh.pokreni(app).prijavi(app);
        assertTrue(Mesh.gore());
        assertEquals(1, zahtjeviKljuca());
    }

    @Test
    public void bezUpisaIIzgubljenUredjajNeUlazeUMesh() throws Exception {
        Mesh.pokreni(app).prijavi(app);
        assertFalse(Mesh.gore());
        assertTrue(dijagnoza().getString("mesh_greska"), dijagnoza().getString("mesh_greska").contains("nije upisan"));
        assertEquals(0, zahtjeviKljuca());

        assertEquals(Upis.Ishod.OK, Upis.izvrsiPin(app, "11110002"));
        Okolina.stub("POST", "/stub/izgubljen", new JSONObject().put("oznaka", Oznaka.dohvati(app)).toString());
        Mesh.pokreni(app).prijavi(app);
        assertFalse(Mesh.gore());
        JSONObject d = dijagnoza();
        assertEquals("NeedsLogin", d.getString("mesh_stanje"));
        assertTrue(d.getString("mesh_greska"), d.getString("mesh_greska").contains("izgubljen"));
        assertFalse(app.getSharedPreferences("mesh-stanje", 0).getBoolean("prijavljen", false));
    }
}
