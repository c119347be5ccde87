/*
 * Answers the setup wizard's request for a provisioning mode at once, with no screen: it returns
 * RESULT_OK carrying PROVISIONING_MODE_FULLY_MANAGED_DEVICE and finishes, so the device is set up
 * as fully managed.
 */
package eu.vellerix.dpc;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Odgovara pripremi uredjaja da se uredjaj postavlja kao potpuno upravljani.
 */
public class GetProvisioningModeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        setResult(RESULT_OK, result);
        finish();
    }
}
