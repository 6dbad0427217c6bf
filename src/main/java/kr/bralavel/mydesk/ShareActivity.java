package kr.bralavel.mydesk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Share target. Captures the shared text/link, hands it to MainActivity and
 * opens the Inbox, then finishes.
 */
public class ShareActivity extends Activity {

    /** Longest capture handed on; anything beyond is cut off. */
    static final int BODY_MAX = 5000;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent in = getIntent();
        CharSequence text = null;
        CharSequence subject = null;
        try {
            if (in != null) text = in.getCharSequenceExtra(Intent.EXTRA_TEXT);
            // Keep the subject too; it is prepended below unless the text already contains it.
            if (in != null) subject = in.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
        } catch (RuntimeException ignored) {}

        String body = text == null ? "" : text.toString().trim();
        String sub = subject == null ? "" : subject.toString().trim();
        // Prepend the subject only when the text does not already hold it. The trim drops the
        // joining newline when the text is empty, so a subject alone stays as it is.
        if (!sub.isEmpty() && !body.contains(sub)) body = (sub + "\n" + body).trim();
        // The cut comes after the subject is added, so the subject counts toward BODY_MAX.
        if (body.length() > BODY_MAX) body = body.substring(0, BODY_MAX);

        MainActivity.share(body);

        Intent open = new Intent(this, MainActivity.class);
        open.putExtra("url", "/mydesk/inbox?shared=1");
        Notify.trust(this, open);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(open);
        finish();
    }
}
