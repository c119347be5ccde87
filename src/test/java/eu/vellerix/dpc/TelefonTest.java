/*
 * Robolectric tests drive the dialer activity the way a user would: they find views by visible
 * text or content description, click them, and read the number display beside the delete key. One
 * test makes the app device owner and registers three phone accounts, one without SIM capability.
 * It then picks a SIM from the chooser, edits digits, places a call through the shadow
 * TelecomManager and hands an SMS to another activity. It also checks empty-number handling and
 * that the SIM choice is remembered. The other test answers a contacts pick through the Imenik
 * provider and expects a visible error when the call is refused.
 */
package eu.vellerix.dpc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telecom.*;
import android.view.*;
import android.widget.TextView;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** Pozivnik: tipkovnica, poziv odabranim SIM-om, SMS osobnoj aplikaciji, broj iz imenika. */
@RunWith(RobolectricTestRunner.class)
public class TelefonTest {

    /**
     * Application context shared by both tests; every system service and its shadow is taken from
     * it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Imenik s brojem kontakta 7. */
    public static final class Imenik extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Only a URI whose last segment is "7" gets a row, padded with spaces so the test can see
         * the number is shown untrimmed. The row has one value, so MatrixCursor.addRow throws
         * unless the caller asks for exactly one column.
         */
        public Cursor query(Uri u, String[] stupci, String s, String[] a, String r) {
            MatrixCursor c = new MatrixCursor(stupci);
            if ("7".equals(u.getLastPathSegment())) c.addRow(new Object[]{" +385 91 234 5678 "});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The id doubles as the account label, which the remembered-SIM check formats into the
     * subtitle. The returned handle is what the placed call's account is compared against.
     */
    private PhoneAccountHandle racun(String id, boolean sim) {
        PhoneAccountHandle h = new PhoneAccountHandle(new ComponentName("com.android.phone", "Usluga"), id);
        ctx.getSystemService(TelecomManager.class).registerPhoneAccount(PhoneAccount.builder(h, id)
                .setIsEnabled(true).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER
                        | (sim ? PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION : 0)).build());
        return h;
    }

    /** Prvi pogled s tim tekstom ili opisom. */
    static View nadji(Activity a, String tekst) {
        // Breadth-first search from the decor view. String.valueOf turns a missing content
        // description into the text "null", so a blank description never matches.
        ArrayDeque<View> red = new ArrayDeque<>(List.of(a.getWindow().getDecorView()));
        for (View v; (v = red.poll()) != null; ) {
            if (tekst.equals(String.valueOf(v.getContentDescription()))
                    || v instanceof TextView t && tekst.contentEquals(t.getText())) return v;
            // The pattern in the loop condition makes non-group views add no children.
            for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) red.add(g.getChildAt(i));
        }
        return null;
    }

    private static void klik(Activity a, String... tekstovi) {
        // nadji returns null for unknown text, so a missing button fails with NullPointerException
        // rather than the assertion message.
        for (String t : tekstovi) assertTrue(t, nadji(a, t).performClick());
    }

    /** Tekst i-tog pogleda uz dani (broj je uz tipku za brisanje, SIM ispod naslova). */
    private static String susjed(Activity a, String tekst, int i) {
        // Casts assume the parent is a ViewGroup and child i is a TextView; another layout fails
        // with ClassCastException.
        return ((TextView) ((ViewGroup) nadji(a, tekst).getParent()).getChildAt(i)).getText().toString();
    }

    private static String broj(Activity a) {
        return susjed(a, Tekstovi.t("telefon_brisi"), 1);
    }

    @Test
    public void vlasnikZoveOdabranimSimomISmsPredajeOsobnojAplikaciji() {
        shadowOf(ctx.getSystemService(DevicePolicyManager.class)).setDeviceOwner(KioskPrimjena.admin(ctx));
        racun("sip", false);
        racun("Osobni", true);
        PhoneAccountHandle poslovni = racun("Poslovni", true);

        Activity a = Robolectric.buildActivity(TelefonActivity.class,
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:091"))).setup().get();
        // vlasnik sam sebi daje dozvole i odmah nudi izbor izmedju dva SIM-a (SIP nije SIM)
        assertNull(shadowOf(a).getLastRequestedPermission());
        ShadowAlertDialog izbor = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Two items because the SIP account lacks CAPABILITY_SIM_SUBSCRIPTION; choosing index 1
        // must map to the account later expected on the call.
        assertEquals(2, izbor.getItems().length);
        izbor.clickOnItem(1);

        assertEquals("091", broj(a));
        // Trace: 091, then 2, 3, 4 gives 091234, delete gives 09123, 5 gives 091235; long-pressing
        // 0 then appends "+".
        klik(a, "2", "3", "4", Tekstovi.t("telefon_brisi"), "5");
        assertTrue(nadji(a, "0").performLongClick());
        assertEquals("091235+", broj(a));
        // Delete drops the "+", so the call goes to 091235.
        klik(a, Tekstovi.t("telefon_brisi"), Tekstovi.t("telefon_nazovi"));
        ShadowTelecomManager tcm = shadowOf(ctx.getSystemService(TelecomManager.class));
        // getOnlyOutgoingCall fails if more than one call was placed.
        assertEquals(Uri.parse("tel:091235"), tcm.getOnlyOutgoingCall().address);
        assertEquals(poslovni, tcm.getOnlyOutgoingCall().phoneAccount);

        klik(a, Tekstovi.t("telefon_sms"));
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " smsto:091235", sms.getAction() + " " + sms.getData());

        // prazan broj: ni poziva ni SMS-a, samo uputa
        assertTrue(nadji(a, Tekstovi.t("telefon_brisi")).performLongClick());
        klik(a, Tekstovi.t("telefon_nazovi"), Tekstovi.t("telefon_sms"));
        // Still only the earlier call: the empty number placed none.
        assertEquals(1, tcm.getAllOutgoingCalls().size());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(Tekstovi.t("telefon_upisi_broj"), ShadowToast.getTextOfLatestToast());

        // izbor je zapamcen: novi pozivnik ne pita ponovo
        ShadowAlertDialog.reset();
        Activity b = Robolectric.buildActivity(TelefonActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The subtitle is the second child under the title and starts with the chosen account's
        // label.
        assertTrue(susjed(b, Tekstovi.t("telefon_naslov"), 1)
                .startsWith(String.format(Tekstovi.t("telefon_sim"), "Poslovni")));
    }

    @Test
    public void brojIzImenikaABezDozvolePozivNijePokrenut() {
        // Registered under the contacts authority so queries on Phone.CONTENT_URI reach Imenik.
        Robolectric.setupContentProvider(Imenik.class, "com.android.contacts");
        Activity a = Robolectric.buildActivity(TelefonActivity.class).setup().get();
        // bez upravljanja dozvole trazi korisnika
        assertEquals("android.permission.CALL_PHONE",
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        klik(a, Tekstovi.t("telefon_imenik"));
        Intent odabir = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK + " " + Phone.CONTENT_URI, odabir.getAction() + " " + odabir.getData());
        // A cancelled pick leaves the number empty.
        shadowOf(a).receiveResult(odabir, Activity.RESULT_CANCELED, null);
        assertEquals("", broj(a));
        shadowOf(a).receiveResult(odabir, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")));
        assertEquals(" +385 91 234 5678 ", broj(a));

        // korisnik je odbio CALL_PHONE: sustav odbija poziv, a korisnik vidi zasto
        ShadowTelecomManager tcm = shadowOf(ctx.getSystemService(TelecomManager.class));
        // With the permission off, the call is rejected and no outgoing call is recorded.
        tcm.setCallPhonePermission(false);
        klik(a, Tekstovi.t("telefon_nazovi"));
        assertTrue(tcm.getAllOutgoingCalls().isEmpty());
        // The expected toast fills the error template with the exception's simple class name.
        assertEquals(Tekstovi.t("telefon_greska", "SecurityException"), ShadowToast.getTextOfLatestToast());
    }
}
