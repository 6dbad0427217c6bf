package kr.bralavel.mydesk;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotifyTest {
  private NotifyTest() {}

  /** 알림 시험 버튼 — 이 폰에서 알림이 실제로 뜨는지 알림/알람을 직접 띄워 확인한다.
   *  결과는 화면 대신 알림으로 온다. */
  static void run(Context context) {
    Context app = context.getApplicationContext();
    // The same number serves as notification id and request code, so each test notification keeps
    // its own PendingIntent.
    Notify.show(app, Notify.ID_TEST + 1,
        Notify.builder(app, Notify.EVENTS,
            "시험 · 10분 뒤 14:00 · 회의",
            "All Dock 일정 알림은 이렇게 와요. 눌러 보세요.")
            .setContentIntent(Notify.open(app, "/mydesk/", Notify.ID_TEST + 1))
            .setCategory(Notification.CATEGORY_EVENT)
            .build());
    // 메일을 쓸 수 있을 때만 메일 알림도 시험한다.
    if (CheckJob.mailAvailable(app)) {
      Notify.show(app, Notify.ID_TEST + 2,
          Notify.builder(app, Notify.MAIL,
              "시험 · 새 메일 · All Dock",
              "새 메일 알림은 이렇게 와요.")
              .setContentIntent(Notify.open(app, "/mydesk/mail", Notify.ID_TEST + 2))
              .build());
    }
    // 알람 경로(스케줄 → AlarmReceiver)를 실제로 한 번 태운다 — 1분 뒤에 알람이 하나 더 온다.
    Intent alarm = new Intent(AlarmReceiver.ACTION_SHOW);
    alarm.putExtra("key", "test-alarm");
    alarm.putExtra("title", "시험 · 1분 뒤 알람");
    alarm.putExtra("text", "이 알림이 오면 일정 10분 전 알람도 제때 와요. '10분 뒤' 단추도 눌러 보세요.");
    alarm.putExtra("url", "/mydesk/");
    // The request code comes from a fixed string, so every run passes the same value.
    AlarmReceiver.schedule(app, alarm, System.currentTimeMillis() + 60_000L, "test-alarm".hashCode());
    // report makes server calls, so it runs on its own thread and run returns straight away.
    new Thread(() -> report(app), "mydesk-notify-test").start();
  }

  private static void report(Context app) {
    StringBuilder body = new StringBuilder();
    boolean ok = true;
    // 서버에 닿는지 — 오늘 일정과 할 일을 가볍게 불러 본다.
    try {
      JSONObject cal = Api.get("/mydesk/calendar/today.json");
      JSONObject todos = Api.get("/mydesk/todos/today.json");
      // A null from either call counts as unreachable, and Api.lastError says why.
      if (cal != null && todos != null) {
        JSONArray ev = cal.optJSONArray("events");
        JSONArray tasks = todos.optJSONArray("todos");
        body.append("✓ 서버 연결 · 로그인 정상 - 오늘 일정 ")
            .append(ev == null ? 0 : ev.length()).append("개 · 할 일 ")
            .append(tasks == null ? 0 : tasks.length()).append("개");
      } else {
        ok = false;
        body.append("✗ 서버에 닿지 않아요 (").append(Api.lastError).append(")");
      }
    } catch (Api.SignedOut ex) {
      ok = false;
      body.append("✗ 로그인이 풀렸어요 - 앱에서 다시 로그인해 주세요");
    }
    // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions skip this check.
    if (Build.VERSION.SDK_INT >= 33
        && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) {
      ok = false;
      body.append("\n✗ 알림 권한이 꺼져 있어요 - 설정 › 애플리케이션 › All Dock › 알림");
    }
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    // This also catches notifications the user switched off for the whole app, whatever the
    // permission says.
    if (nm != null && !nm.areNotificationsEnabled()) {
      ok = false;
      body.append("\n✗ 이 앱 알림이 꺼져 있어요");
    }
    AlarmManager am = app.getSystemService(AlarmManager.class);
    // canScheduleExactAlarms exists from API 31, and below that exact alarms count as available.
    // Losing them only delays alarms, so ok stays unchanged.
    if (Build.VERSION.SDK_INT >= 31 && am != null && !am.canScheduleExactAlarms()) {
      body.append("\n△ 정확한 알람을 못 써서 일정 알림이 몇 분 늦을 수 있어요");
    } else {
      body.append("\n✓ 정확한 알람 사용");
    }
    // 배터리 제한은 새 메일 알림이 늦어질 뿐이라 경고만 띄우고 ok 는 건드리지 않는다.
    PowerManager pm = app.getSystemService(PowerManager.class);
    if (pm != null && !pm.isIgnoringBatteryOptimizations(app.getPackageName())) {
      body.append("\n△ 배터리 제한 중 - 새 메일 알림이 늦을 수 있어요. "
          + "설정 › 애플리케이션 › All Dock › 배터리 › 제한 없음");
    } else {
      body.append("\n✓ 배터리 제한 없음");
    }
    // 결과는 알림으로 띄운다.
    Notify.show(app, Notify.ID_TEST + 3,
        Notify.builder(app, Notify.UPDATE,
            ok ? "알림 시험 결과 - 정상"
                : "알림 시험 결과 - 확인할 것이 있어요", body.append("\n1분 뒤 시험 알람이 하나 더 와요.").toString())
            .setContentIntent(Notify.open(app, "/mydesk/account", Notify.ID_TEST + 3))
            .build());
    // 시험 직후 홈 두 위젯도 바로 돌린다 — 방금 한 토글·로그인 변화가 여기서 바로 보이게.
    TodayWidget.refresh(app, null);
    CalendarWidget.refresh(app);
  }
}
