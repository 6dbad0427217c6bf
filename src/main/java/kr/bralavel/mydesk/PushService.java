package kr.bralavel.mydesk;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * 서버가 구글 푸시(FCM)로 보내는 것을 받는다.
 * {@code type=notify} 는 알림으로 보여주고,
 * {@code type=refresh} 는 확인 작업을 다시 돌리고,
 * {@code type=clip} 은 {@link Clip} 에 넘긴다.
 */
public class PushService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    // 새 토큰은 아직 서버에 안 넘어갔다 — 보낸 기록을 지우고 바로 넘긴다.
    CheckJob.prefs(this).edit().remove(KEY_TOKEN).apply();
    register(getApplicationContext(), token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> d = message.getData();
    Context context = getApplicationContext();
    if ("notify".equals(d.get("type"))) {
      // A missing or unknown channel falls back to EVENTS.
      String channel = Notify.MAIL.equals(d.get("channel")) ? Notify.MAIL
          : (Notify.UPDATE.equals(d.get("channel")) ? Notify.UPDATE : Notify.EVENTS);
      boolean mail = Notify.MAIL.equals(channel);
      // Ids fall in 8000–8999 from the clock's milliseconds, for example a time ending in 437
      // gives 8437. Two messages whose times share those last three digits replace each other.
      int id = Notify.ID_SERVER + (int) (System.currentTimeMillis() % 1000);
      String url = d.get("url");
      long uid = 0;
      // 이미 알린 메일(uid 가 마지막 기록 이하)이면 다시 띄우지 않는다.
      if (mail && d.get("uid") != null) {
        try {
          long parsed = Long.parseLong(d.get("uid"));
          SharedPreferences sp = CheckJob.prefs(context);
          long last = sp.getLong("mail_last_uid", -1);
          // -1 means nothing is recorded yet. Any uid at or below the last one is dropped,
          // including one that arrives out of order.
          if (last >= 0 && parsed <= last) return;
          // The uid is recorded before the notification is posted.
          sp.edit().putLong("mail_last_uid", parsed).apply();
          // For a non-negative uid this is 7150–7199, for example uid 1234 gives 7184. A repeat of
          // the same uid lands on the same slot, and uids 50 apart share a slot.
          id = Notify.ID_MAIL_PUSH + (int) (parsed % 50);
          // 알림이 그 메일을 여는 경우에만 메일 버튼에 uid 를 넘긴다.
          if (("/mydesk/mail/" + parsed).equals(url)) uid = parsed;
        } catch (NumberFormatException ignore) {
        }
      }
      Notification.Builder b = Notify.builder(context, channel, value(d, "title", "All Dock"),
              value(d, "body", ""))
          .setContentIntent(Notify.open(context,
              url != null && url.startsWith("/") && !url.startsWith("//") ? url : "/mydesk/", id));
      if (mail) {
        MailActionReceiver.addActions(b, context, uid, id);
        b = Notify.hidden(b, context, channel, "새 메일이 왔어요");
      } else {
        b = Notify.hidden(b, context, channel, "All Dock 알림이 왔어요");
      }
      Notify.show(context, id, b.build());
    } else if ("refresh".equals(d.get("type"))) {
      CheckJob.runLater(context);
    } else if ("clip".equals(d.get("type"))) {
      // PC에서 보낸 클립보드 — 처리는 Clip.received 가 맡는다.
      Clip.received(context, d);
    }
  }

  private static String value(Map<String, String> d, String key, String fallback) {
    String v = d.get(key);
    // An empty value is treated the same as a missing one.
    return v != null && !v.isEmpty() ? v : fallback;
  }

  // ── 토큰 등록 ───────────────

  private static final String KEY_TOKEN = "push_token_sent";

  /** 이 기기의 현재 토큰이 아직 서버에 안 넘어갔으면 보낸다.
   *  FCM 이 준비돼 있지 않으면 아무것도 안 한다. */
  static void ensureRegistered(Context context) {
    if (FirebaseApp.getApps(context).isEmpty()) return; // FCM 연결되기 전엔 할 게 없음
    Context app = context.getApplicationContext();
    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
      // Skips the server call when this exact token was already sent. The call runs on a new
      // thread because it uses the network.
      if (token.equals(CheckJob.prefs(app).getString(KEY_TOKEN, ""))) return;
      new Thread(() -> register(app, token), "mydesk-push-register").start();
    });
  }

  /** 이 기기를 푸시에서 뺀다 — 토큰을 서버에 넘긴 적이 없으면 아무 일도 안 한다. */
  static void forget(Context context) {
    Context app = context.getApplicationContext();
    if (CheckJob.prefs(app).getString(KEY_TOKEN, "").isEmpty()) return;
    // 보낸 기록을 먼저 지운다.
    CheckJob.prefs(app).edit().remove(KEY_TOKEN).apply();
    if (FirebaseApp.getApps(app).isEmpty()) return;
    FirebaseMessaging.getInstance().deleteToken();
  }

  /** 발급받은 토큰을 서버에 넘겨 둔다 — 성공했을 때만 보낸 기록을 남긴다. */
  static void register(Context context, String token) {
    try {
      final JSONObject status = Api.get("/mydesk/account/push-token");
      // 서버에서 푸시를 꺼 둔 경우엔 넘기지 않고 기록도 남기지 않는다.
      if (status == null || !status.optBoolean("enabled")) return;
      JSONObject body = new JSONObject();
      // The csrf value from the GET goes back with the POST.
      body.put("csrf", status.optString("csrf"));
      body.put("token", token);
      body.put("device", Build.MANUFACTURER + " " + Build.MODEL);
      if (Api.postJson("/mydesk/account/push-token", body)) {
        CheckJob.prefs(context).edit().putString(KEY_TOKEN, token).apply();
      }
    } catch (Exception ignore) {
      // 실패 — 저장을 안 했으니 다음에 다시 시도된다.
    }
  }
}
