package kr.bralavel.mydesk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.SecureRandom;

/** 모든 알림 공통 — 채널 정의와 PendingIntent 만들기를 한곳에 모음. */
final class Notify {
  static final String EVENTS = "events";
  static final String MAIL = "mail";
  static final String UPDATE = "update";
  /** PC가 보낸 텍스트·링크 알림. 잠금화면에선 본문을 숨긴다. */
  static final String CLIP = "clip_private";
  /** PC 클립보드를 조용히 보여주는 채널. 잠금화면에선 본문을 숨긴다. */
  static final String CLIP_LIVE = "clip_live_private";

  /** 예전 버전이 쓰던 채널 id — 남아 있으면 지운다. */
  private static final String[] OLD_CHANNELS = {"clip", "clip_live"};

  // 알림마다 고유 id — 덮어써서 사라지는 일을 막는다.
  static final int ID_SUMMARY = 7000;
  static final int ID_MAIL = 7100;
  /** 모바일 푸시로 온 새 메일. 폴러 알림(7100)과 구분해 서로 덮어쓰지 않게. */
  static final int ID_MAIL_PUSH = 7150;
  /**
   * ID_MAIL_PUSH uses 7150–7199, so it stays just below this block. ID_SERVER adds 0–999, giving
   * 8000–8999.
   */
  static final int ID_UPDATE = 7200;
  static final int ID_TEST = 7300;
  /** PC에서 온 클립보드 텍스트 알림. */
  static final int ID_CLIP_TEXT = 7600;
  static final int ID_CLIP_FILE = 7700;
  static final int ID_CLIP_LIVE = 7800;
  /** 서버 푸시 알림 id의 기준값. */
  static final int ID_SERVER = 8000;

  /** 이 기기의 비밀 인텐트 키를 담는 preference 키. */
  private static final String KEY_INTENT = "intent_key";

  private Notify() {}

  /** 채널은 이미 있으면 그대로 두니 매번 불러도 된다. */
  static void ensureChannels(Context context) {
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    if (nm == null) return;
    // HIGH: 소리+헤드업.
    nm.createNotificationChannel(new NotificationChannel(EVENTS, "일정 알림", NotificationManager.IMPORTANCE_HIGH));
    nm.createNotificationChannel(new NotificationChannel(MAIL, "새 메일", NotificationManager.IMPORTANCE_DEFAULT));
    // 새 판은 조용히.
    nm.createNotificationChannel(new NotificationChannel(UPDATE, "새 판", NotificationManager.IMPORTANCE_LOW));
    // PC에서 보낸 내용이니 잠금화면에서 숨긴다.
    NotificationChannel clip = new NotificationChannel(CLIP, "PC에서 보낸 것", NotificationManager.IMPORTANCE_DEFAULT);
    clip.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    nm.createNotificationChannel(clip);
    // 소리도 헤드업도 없이 조용히.
    NotificationChannel live = new NotificationChannel(CLIP_LIVE, "PC 클립보드(조용히)", NotificationManager.IMPORTANCE_LOW);
    live.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    nm.createNotificationChannel(live);
    // 예전 채널이 남아 있으면 지운다(보이는 알림까지 같이 사라진다).
    for (String old : OLD_CHANNELS) {
      if (nm.getNotificationChannel(old) != null) nm.deleteNotificationChannel(old);
    }
  }

  /** 이 기기의 비밀 인텐트 키 — 없으면 만들어 preference 에 저장하고, 이후 그대로 쓴다. */
  static String key(Context context) {
    SharedPreferences sp = CheckJob.prefs(context);
    String key = sp.getString(KEY_INTENT, "");
    // A stored key shorter than 32 characters, including a missing one, is replaced with a new
    // one, so a key that is set keeps being returned.
    if (key.length() < 32) {
      byte[] bytes = new byte[16];
      new SecureRandom().nextBytes(bytes);
      StringBuilder sb = new StringBuilder();
      // %02x prints a byte as two unsigned hex digits, so -1 becomes "ff". Sixteen bytes give
      // exactly the 32 characters the length check above expects.
      for (byte b : bytes) sb.append(String.format("%02x", b));
      key = sb.toString();
      // 커밋으로 동기 저장한다.
      sp.edit().putString(KEY_INTENT, key).commit();
    }
    return key;
  }

  /** 이 앱이 만든 인텐트라는 표시를 심는다. 외부 앱은 이 키를 몰라
   *  이 extra를 못 붙이니, 우리가 보낸 인텐트와 스푸핑을 갈라낸다. */
  static Intent trust(Context context, Intent intent) {
    return intent.putExtra("kr.bralavel.mydesk.KEY", key(context));
  }

  /** 인텐트에 이 기기의 키가 붙어 있는지(우리 앱이 만든 인텐트인지) 확인. */
  static boolean trusted(Context context, Intent intent) {
    String key;
    try {
      // Reading extras can throw when the bundle cannot be unparcelled. Such an intent counts as
      // not ours instead of crashing the caller.
      key = intent.getStringExtra("kr.bralavel.mydesk.KEY");
    } catch (RuntimeException ex) {
      return false;
    }
    // isEqual takes the same time wherever the bytes differ. The key is hex, so the default
    // charset encodes it byte for byte.
    return key != null && MessageDigest.isEqual(
        key.getBytes(), key(context).getBytes());
  }

  /** 알림을 눌렀을 때 열릴 화면 — 요청 코드를 따로 줘서 여러 알림이 서로 덮이지 않게. */
  static PendingIntent open(Context context, String url, int requestCode) {
    Intent intent = new Intent(context, MainActivity.class);
    intent.putExtra("url", url);
    // 우리 앱이 만든 인텐트라는 표시.
    trust(context, intent);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_UPDATE_CURRENT overwrites the extras of an existing PendingIntent with the same request
    // code. FLAG_IMMUTABLE stops the receiver from altering the url or key.
    return PendingIntent.getActivity(context, requestCode, intent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** 알림 만들기의 공통 뼈대. 본문이 길 수 있으니 긴 글 스타일을 기본으로 깔아둔다. */
  static Notification.Builder builder(Context context, String channel, String title, String text) {
    // Called on every build so the channel exists before posting. From Android 8, a notification
    // on a missing channel is not shown.
    ensureChannels(context);
    return new Notification.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_notify)
        .setContentTitle(title)
        .setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setAutoCancel(true);
  }

  /** 잠금화면용 공개 버전을 붙인다 — 잠금 상태에선 본문 대신 제목 하나만 보인다. */
  static Notification.Builder hidden(Notification.Builder b, Context context, String channel, String publicTitle) {
    Notification pub = new Notification.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_notify)
        .setContentTitle(publicTitle)
        .build();
    // The public version is what the lock screen shows while this notification is private.
    return b.setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(pub);
  }

  static void show(Context context, int id, Notification notification) {
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    if (nm == null) return;
    try {
      // Posting with an id that is already shown replaces that notification.
      nm.notify(id, notification);
    } catch (SecurityException ignore) {
      // 알림 권한이 없으면 여기서 막힐 수 있다.
    }
  }
}
