package kr.bralavel.mydesk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Trampoline for launcher shortcuts. Forwards either the test-notify action or
 * a VIEW link to MainActivity and finishes immediately.
 */
public class ShortcutActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent from = getIntent();
        String action = from == null ? null : from.getAction();
        Uri data = from == null ? null : from.getData();

        Intent to = new Intent(this, MainActivity.class);
        // Only the test-notify action is passed on as it is. Any other intent with a link becomes
        // a plain VIEW, and with neither, MainActivity is started with no action or data.
        if (MainActivity.ACTION_TEST_NOTIFY.equals(action)) {
            to.setAction(MainActivity.ACTION_TEST_NOTIFY);
        } else if (data != null) {
            to.setAction(Intent.ACTION_VIEW).setData(data);
        }
        to.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(to);
        finish();
    }
}
