package kr.bralavel.mydesk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Handles the quick actions on a mail-alert notification ("읽음" / "삭제" / "스팸").
 *
 * <p>The CSRF token is read from the {@code /mydesk/account/push-token} response, then
 * {@code /mydesk/mail/{id}/quick} is POSTed with it.
 */
public class MailActionReceiver extends BroadcastReceiver {

    static final String ACTION_READ = "kr.bralavel.mydesk.MAIL_READ";
    static final String ACTION_TRASH = "kr.bralavel.mydesk.MAIL_TRASH";
    static final String ACTION_SPAM = "kr.bralavel.mydesk.MAIL_SPAM";

    private static final String EXTRA_UID = "uid";
    private static final String EXTRA_NOTIFICATION = "notification";

    /**
     * Adds the read / trash / spam actions to a mail-alert notification. When there is
     * no concrete uid to act on, the builder is returned untouched.
     *
     * @param notificationId the id the notification is posted under, so the receiver can
     *                       dismiss it after acting.
     */
    static Notification.Builder addActions(Notification.Builder builder, Context context,
                                           long uid, int notificationId) {
        // A non-positive uid gets no actions, matching the guard in onReceive.
        if (uid <= 0) return builder;
        builder.addAction(action(context, ACTION_READ, "읽음", uid, notificationId, 1));
        builder.addAction(action(context, ACTION_TRASH, "삭제", uid, notificationId, 2));
        builder.addAction(action(context, ACTION_SPAM, "스팸", uid, notificationId, 3));
        return builder;
    }

    private static Notification.Action action(Context context, String actionName, String label,
                                              long uid, int notificationId, int salt) {
        // Each notification and action pair gets its own request code, so FLAG_UPDATE_CURRENT
        // never rewrites another button's uid. For notification 7 the codes are 29, 30 and 31.
        PendingIntent intent = PendingIntent.getBroadcast(context,
                notificationId * 4 + salt,
                new Intent(context, MailActionReceiver.class)
                        .setAction(actionName)
                        .putExtra(EXTRA_UID, uid)
                        .putExtra(EXTRA_NOTIFICATION, notificationId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Action.Builder(null, label, intent).build();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionName = intent.getAction();
        long uid = intent.getLongExtra(EXTRA_UID, 0);
        int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION, 0);
        // Broadcasts without a uid or with an unknown action are dropped before anything is
        // cancelled or sent.
        if (uid <= 0) return;
        if (!ACTION_READ.equals(actionName)
                && !ACTION_TRASH.equals(actionName)
                && !ACTION_SPAM.equals(actionName)) return;
        Context app = context.getApplicationContext();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A notification id of 0 means there is nothing known to dismiss.
        if (manager != null && notificationId != 0) {
            // Collapse the alert immediately so the tap visibly registers, then confirm
            // the outcome once the server responds.
            manager.cancel(notificationId);
        }
        // goAsync keeps the broadcast alive while the network calls run off the main thread.
        // finish() sits in finally, so it runs even if run throws.
        final PendingResult result = goAsync();
        new Thread(() -> {
            String reason = null;
            try {
                // The action was validated above, so the fallback to "trash" is reached only for
                // ACTION_TRASH.
                String kind = ACTION_READ.equals(actionName) ? "read"
                        : (ACTION_SPAM.equals(actionName) ? "spam" : "trash");
                reason = run(uid, kind);
            } finally {
                final String message = reason == null
                        ? (ACTION_READ.equals(actionName) ? "읽음으로 표시했어요"
                        : (ACTION_SPAM.equals(actionName) ? "스팸함으로 옮겼어요" : "휴지통으로 옮겼어요"))
                        : "메일을 처리하지 못했어요 - " + reason;
                // Toasts must be shown from a looper thread, so the message is posted to the main
                // looper using the application context.
                new Handler(Looper.getMainLooper()).post(
                        () -> Toast.makeText(app, message, Toast.LENGTH_SHORT).show());
                result.finish();
            }
        }, "mydesk-mail-action").start();
    }

    /**
     * @return null on success, otherwise a short, user-presentable reason.
     */
    private static String run(long uid, String kind) {
        try {
            JSONObject account = Api.get("/mydesk/account/push-token");
            // A fresh CSRF token is fetched on every action. A missing or empty token is reported
            // as a failure and the mail request is never sent.
            String csrf = account == null ? "" : account.optString("csrf", "");
            if (csrf.isEmpty()) {
                return Api.lastError.isEmpty() ? "서버에 연결하지 못했어요" : Api.lastError;
            }
            JSONObject body = new JSONObject().put("csrf", csrf).put("action", kind);
            return Api.postJson("/mydesk/mail/" + uid + "/quick", body) ? null : Api.lastError;
        } catch (Api.SignedOut expired) {
            return "앱에서 다시 로그인해 주세요";
        } catch (Exception error) {
            return error.getClass().getSimpleName();
        }
    }
}
