/*
 * Launched with an intent, it passes the intent's extras to AdminReceiver.spremiIzgled, runs
 * KioskPrimjena.primijeni and Profil.postavi, then finishes at once with RESULT_OK.
 */
package eu.vellerix.dpc;

import android.app.Activity;
import android.os.Bundle;

public class PolicyComplianceActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdminReceiver.spremiIzgled(this, AdminReceiver.extras(getIntent()));
		KioskPrimjena.primijeni(this);
		Profil.postavi(this);
		setResult(RESULT_OK);
		finish();
	}
}
