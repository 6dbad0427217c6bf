/*
 * Turns scheduled alarm broadcasts into event notifications, and also dispatches midnight rollover
 * and attachment-download requests. onReceive branches on the intent action. Midnight and clip
 * download run on a background thread kept alive by goAsync. Snooze cancels the shown notification
 * and re-arms a show alarm ten minutes later. Any other action builds the event notification.
 * schedule arms every alarm and always targets this receiver, so every alarm comes back here, and
 * cancelCode removes alarms by request code. Request codes come from the slot string's hashCode,
 * so rescheduling the same slot replaces its earlier alarm.
 */
package kr.bralavel.mydesk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.time.LocalDate;
import java.time.ZonedDateTime;

/**
 * 예정된 시각에 주의를 보내는 수신기.
 *
 * 사용자에게 보이는 작업은 이 수신기가 직접 보내는 알림 하나로 맡깁니다.
 * '다시 알림'은 10분 뒤 이 수신기를 다시 거치도록 예약한다.
 */
public class AlarmReceiver extends BroadcastReceiver {

    static final String ACTION_SHOW = "kr.bralavel.mydesk.ALARM_SHOW";
    static final String ACTION_SNOOZE = "kr.bralavel.mydesk.ALARM_SNOOZE";
    static final String ACTION_MIDNIGHT = "kr.bralavel.mydesk.MIDNIGHT";

    /** 첨부 파일 받기 요청. */
    static final String ACTION_CLIP_DOWNLOAD = "kr.bralavel.mydesk.CLIP_DOWNLOAD";

    /** 자정 전환 전용 요청 번호. */
    private static final int MIDNIGHT_CODE = 9500;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_MIDNIGHT.equals(action)) { midnight(context); return; }
        if (ACTION_CLIP_DOWNLOAD.equals(action)) {
            // goAsync keeps the broadcast alive after onReceive returns, and finish runs in
            // finally so the broadcast is released even when the download throws. Missing extras
            // fall back to id -1 and notify 0.
            final BroadcastReceiver.PendingResult pending = goAsync();
            final Context app = context.getApplicationContext();
            final long id = intent.getLongExtra("id", -1L);
            final int notify = intent.getIntExtra("notify", 0);
            new Thread(() -> {
                try { Clip.downloadOffered(app, id, notify); }
                finally { pending.finish(); }
            }, "mydesk-clip-download").start();
            return;
        }
        // The slot extra wins and key is the fallback. With neither, the request and notification
        // code is 0. For example, a slot of "a" gives code 97.
        String slot = intent.getStringExtra("slot");
        if (slot == null) slot = intent.getStringExtra("key");
        int code = slot == null ? 0 : slot.hashCode();
        if (ACTION_SNOOZE.equals(action)) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Removes the notification that carried the snooze button, which was shown under this
            // same code.
            if (manager != null) manager.cancel(code);
            Intent retry = new Intent(intent).setAction(ACTION_SHOW);
            String title = intent.getStringExtra("title");
            // The prefix is added only when it is missing, so snoozing twice keeps a single prefix
            // instead of stacking it.
            if (title != null && !title.startsWith("다시 · ")) retry.putExtra("title", "다시 · " + title);
            // 10 * 60 * 1000 = 600000 ms. Scheduling under code(slot) replaces any pending alarm
            // for this slot with the retry, which carries every original extra.
            schedule(context, retry, System.currentTimeMillis() + 10 * 60 * 1000L, code(slot));
            return;
        }
        CheckJob.markFired(context, intent.getStringExtra("slot"), intent.getStringExtra("time"));
        String title = intent.getStringExtra("title");
        String text = intent.getStringExtra("text");
        String url = intent.getStringExtra("url");
        String call = intent.getStringExtra("link");

        // Without a url extra, the notification opens the default /mydesk/ path.
        String open = url == null ? "/mydesk/" : url;
        Notification.Builder content = Notify.builder(context, Notify.EVENTS, title, text)
                .setContentIntent(Notify.open(context, open, code))
                .setCategory(Notification.CATEGORY_EVENT);
        Notify.hidden(content, context, Notify.EVENTS, "곧 일정이 있어요");

        // 다시 알림은 원래 인텐트의 값을 그대로 넘긴다.
        Intent snooze = new Intent(intent).setClass(context, AlarmReceiver.class).setAction(ACTION_SNOOZE);
        // The snooze and meeting-link actions take their own request codes, code + 1 and code + 2;
        // with code 97 they get 98 and 99. FLAG_UPDATE_CURRENT refreshes the extras of an existing
        // snooze intent.
        content.addAction(new Notification.Action.Builder(null, "10분 뒤",
            PendingIntent.getBroadcast(context, code + 1, snooze, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        // 회의 링크는 앱으로 들이지 않고 시스템에 맡겨, 사용자가 고른 앱에서 열게 합니다.
        if (call != null && (call.startsWith("https://") || call.startsWith("http://"))) {
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(call)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            content.addAction(new Notification.Action.Builder(null, "회의 링크",
                    PendingIntent.getActivity(context, code + 2, browse,
                        PendingIntent.FLAG_IMMUTABLE)).build());
        }
        // Shown under code, which is exactly what the snooze branch cancels.
        Notify.show(context, code, content.build());
    }

    static int code(String slot) { return slot == null ? 0 : slot.hashCode(); }

    /**
     * 알람을 예약합니다. 같은 요청 번호로 다시 예약하면 이전 것을 대체합니다.
     * 설정에서 '정확한 알람' 권한을 끈 경우에도 어떻게든 울려야 하므로,
     * 폴백은 정확성 대신 '울린다'를 선택합니다.
     */
    static void schedule(Context context, Intent intent, long triggerMillis, int code) {
        AlarmManager am = context.getSystemService(AlarmManager.class);
        if (am == null) return;
        // Setting the component makes the PendingIntent explicit and routes every alarm to this
        // receiver, whatever intent the caller built.
        intent.setClass(context, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, code, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // On API 31 and later without exact-alarm permission, setExactAndAllowWhileIdle is not
        // permitted. The inexact idle-allowed call is used instead, so the alarm may fire later
        // than triggerMillis.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMillis, pi);
        }
    }

    /** 예약을 지웁니다. 없던 일정은 그대로 둡니다. */
    static void cancel(Context context, String slot) {
        cancelCode(context, code(slot));
    }

    /** 요청 번호로 지웁니다. 예약이 없으면 FLAG_NO_CREATE가 null을 돌려주어 그대로 끝냅니다. */
    static void cancelCode(Context context, int code) {
        // PendingIntent matching ignores extras, so this probe finds an alarm armed with
        // ACTION_SHOW to this receiver under the same code, regardless of its slot or title
        // extras.
        Intent probe = new Intent(ACTION_SHOW).setClass(context, AlarmReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, code, probe,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_NO_CREATE);
        if (pi == null) return;
        AlarmManager am = context.getSystemService(AlarmManager.class);
        if (am != null) am.cancel(pi);
        // Also cancelling the PendingIntent itself makes a later FLAG_NO_CREATE lookup for this
        // code return null.
        pi.cancel();
    }

    /** 서울 시각으로 다음 자정 20초 뒤에 자정 전환을 예약합니다. */
    static void scheduleMidnight(Context context) {
        // Computed in CheckJob.SEOUL rather than the device zone. For example, at 23:59 Seoul time
        // this yields 00:00:20 of the next Seoul day.
        ZonedDateTime next = LocalDate.now(CheckJob.SEOUL).plusDays(1)
                .atStartOfDay(CheckJob.SEOUL).plusSeconds(20);
        schedule(context, new Intent(ACTION_MIDNIGHT), next.toInstant().toEpochMilli(), MIDNIGHT_CODE);
    }

    private void midnight(Context context) {
        // Rescheduling runs first, so the nightly chain continues even if a redraw or the check
        // throws. finish in finally ends the async broadcast either way.
        final BroadcastReceiver.PendingResult pending = goAsync();
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                scheduleMidnight(app);
                TodayWidget.redrawFromCache(app);
                CalendarWidget.redrawFromCache(app);
                CheckJob.runSoon(app);
            } finally { pending.finish(); }
        }, "mydesk-midnight").start();
    }
}
