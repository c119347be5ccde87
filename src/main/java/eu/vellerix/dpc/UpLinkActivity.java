/*
 * Returns to its caller an immutable PendingIntent broadcast aimed at UpReceiver, placed in the
 * result extra "pi", and then closes itself.
 */
package eu.vellerix.dpc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

/** UnifiedPush povezivanje: pozivatelju vraća PendingIntent prema UpReceiveru
 *  u dodatku "pi". */
public class UpLinkActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PendingIntent pi = PendingIntent.getBroadcast(this, 0,
                new Intent(this, UpReceiver.class).setAction("eu.vellerix.dpc.UP_LINK"),
                PendingIntent.FLAG_IMMUTABLE);
        setResult(RESULT_OK, new Intent().putExtra("pi", pi));
        finish();
    }
}
