package kr.bralavel.mydesk;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 앱이 없어도 도는 백그라운드 검사 작업.
 *
 *  이 작업이 하는 일:
 *   ① 위젯을 새 일정으로 갱신합니다.
 *   ② 일정 시작 10분 전에 알림을 예약합니다.
 *   ③ 새 메일을 확인해 알립니다.
 *   ④ 새 판 앱이 있으면 알립니다.
 */
public class CheckJob extends JobService {

    /**
     * Id of the 15-minute periodic check. schedule() looks for a pending job under this id, so
     * calling it again keeps the running period instead of restarting it.
     */
    private static final int PERIODIC_ID = 1;
    /** 바로 한 번 도는 검사 id. */
    private static final int SOON_ID = 2;
    private static final long STALE_MS = 10 * 60 * 1000; // 이보다 오래된 검사면 다시 돈다.
    /** 조금 기다렸다가 한 번 도는 검사 id. */
    private static final int LATER_ID = 3;

    /** 클립보드 사진을 받아 두는 작업. id 1000 대는 다른 예약과 부딪히지 않게 비워 둔다. */
    private static final int CLIP_IMAGE_ID = 1000;
    /**
     * Key in the job extras. "clip_image" sends the job to Clip.receiveImage; any other value, or
     * no extras, runs the full check.
     */
    private static final String EXTRA_TASK = "task";
    /** 일정 시작 몇 분 전에 알릴지. */
    private static final int BEFORE_MINUTES = 10;

    @Override
    public boolean onStartJob(JobParameters params) {
        final Context ctx = getApplicationContext();
        final PersistableBundle extras = params.getExtras();
        final String task = extras == null ? null : extras.getString(EXTRA_TASK);
        // onStartJob runs on the main thread, so the work goes to its own thread. Returning true
        // tells the scheduler the job stays active until jobFinished.
        new Thread(() -> {
            try {
                if ("clip_image".equals(task)) {
                    Clip.receiveImage(ctx, extras.getLong("id"), extras.getString("mime"));
                } else {
                    runChecks(ctx);
                }
            } finally {
                // This runs in finally so the scheduler is told the job ended even when the work
                // throws. With reschedule false, a failed run is not retried; the next periodic or
                // on-demand run covers it.
                jobFinished(params, /* reschedule */ false);
            }
        }, "mydesk-check").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A stopped job is not rescheduled. The worker thread is not interrupted and runs to its
        // end.
        return false;
    }

    /**
     * 15분 주기 검사를 한 번 예약한다. 이미 예약돼 있으면 건드리지 않는다.
     */
    static void schedule(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        if (js == null) return;
        if (js.getPendingJob(PERIODIC_ID) != null) return;
        js.schedule(new JobInfo.Builder(PERIODIC_ID, new ComponentName(ctx, CheckJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(15 * 60 * 1000)
            .setPersisted(true) // 재부팅 후에도 유지 (부팅 권한 필요)
            .build());
    }

    /**
     * 클립보드 사진을 받아 오는 작업을 예약한다. 사진 id 마다 따로 작업 id 를 쓴다.
     */
    static void fetchClipImage(Context ctx, long id, String mime) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        if (js == null) return;
        PersistableBundle extras = new PersistableBundle();
        extras.putString(EXTRA_TASK, "clip_image");
        extras.putLong("id", id);
        extras.putString("mime", mime == null ? "" : mime);
        // The job id is 1000 + |id| % 1000, so it stays within 1000–1999. For example, id 123456
        // gives 1456. Photo ids with the same last three digits share a job id, so a later call
        // replaces the pending one.
        js.schedule(new JobInfo.Builder(CLIP_IMAGE_ID + (int) (Math.abs(id) % 1000),
                new ComponentName(ctx, CheckJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setOverrideDeadline(30_000)
            .setExtras(extras)
            .build());
    }

    /**
     * 곧바로 한 번 검사한다. 1분 안에 이미 불렀으면 다시 예약하지 않는다.
     */
    static void runSoon(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        long now = System.currentTimeMillis();
        // This allows at most one schedule per 60 s. The stamp is written before the scheduler
        // lookup, so a missing scheduler still starts the 60-second window.
        if (now - prefs.getLong("soon_at", 0) < 60_000) return;
        prefs.edit().putLong("soon_at", now).apply();
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        if (js == null) return;
        js.schedule(new JobInfo.Builder(SOON_ID, new ComponentName(ctx, CheckJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setOverrideDeadline(5_000)
            .build());
    }

    /**
     * 마지막 검사가 STALE_MS 보다 오래됐으면 곧바로 검사를 예약한다.
     */
    static void runIfStale(Context ctx) {
        long last = prefs(ctx).getLong("check_at", 0);
        // check_at is stamped by runChecks. When it is absent it reads as 0, so the first call
        // always schedules.
        if (System.currentTimeMillis() - last <= STALE_MS) return;
        runSoon(ctx);
    }

    /**
     * 15초~2분 뒤에 한 번 검사한다. 이미 예약돼 있으면 건드리지 않는다.
     */
    static void runLater(Context ctx) {
        JobScheduler js = ctx.getSystemService(JobScheduler.class);
        // Unlike runSoon, a pending LATER_ID job is kept, so repeated calls do not push it back.
        if (js == null || js.getPendingJob(LATER_ID) != null) return;
        js.schedule(new JobInfo.Builder(LATER_ID, new ComponentName(ctx, CheckJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(15_000)
            .setOverrideDeadline(120_000)
            .build());
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("mydesk", Context.MODE_PRIVATE);
    }

    /** 한 순간에 검사 하나만 돈다. 주기 작업과 즉석 예약이 겹칠 수 있다. */
    private static final Object RUN_LOCK = new Object();

    /** 예약 알림의 예약과 취소를 한순간에는 하나만 수행한다. */
    static final Object ALARM_LOCK = new Object();

    /** 일정 시각을 해석하는 시각대. */
    static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");

    /** 지금 예약돼 있는 알림의 slot(날짜|일정 키) 목록. */
    static final String KEY_ALARM_SET = "alarm_set";
    /** 이미 울린 알림의 slot@시각 목록. 같은 알림을 다시 예약하지 않게 한다. */
    static final String KEY_ALARM_FIRED = "alarm_fired";
    /** 오늘 일정 요약을 이미 띄운 날짜. */
    static final String KEY_SUMMARY_DAY = "summary_day";
    /**
     * Stored values are 1 for available and 0 for unavailable; no value means not yet known.
     */
    static final String KEY_MAIL_OK = "mail_ok";
    private static final String KEY_MAIL_OK_AT = "mail_ok_at";

    /** 위젯 갱신 → 자정 예약 → 일정 알림 예약 → 메일 → 업데이트. 한 순간에 하나만. */
    static void runChecks(Context ctx) {
        // The lock is held across the network calls, so an overlapping job waits instead of
        // running in parallel.
        synchronized (RUN_LOCK) {
            // The stamp is written at the start, so runIfStale treats a run in progress, or one
            // that later fails, as fresh.
            prefs(ctx).edit().putLong("check_at", System.currentTimeMillis()).apply();
            AlarmReceiver.scheduleMidnight(ctx);
            Clip.expire(ctx);

            // ① + ② 일정. next=1 은 다음 날 일정도 함께 받아온다.
            Api.Reply todayReply = Api.ask("/mydesk/calendar/today.json?next=1");
            JSONObject today = todayReply.json;
            TodayWidget.refresh(ctx, todayReply);
            CalendarWidget.refresh(ctx);
            // The widgets are refreshed before this check so they show the signed-out state. After
            // sign-out, no alarms, mail or update checks run.
            if (todayReply.signedOut) {
                Account.markSignedOut(ctx);
                return;
            }

            try {
            // checkMail and checkUpdate throw SignedOut. Catching it here skips the remaining
            // steps.
            if (today != null) checkEvents(ctx, today);
            // ③ 메일.
            checkMail(ctx);
            // ④ 업데이트.
            checkUpdate(ctx);
            } catch (Api.SignedOut e) {
                Account.markSignedOut(ctx);
            }
        }
    }

    /** 날짜 문자열을 안전하게 LocalDate 로 바꾼다. */
    private static LocalDate day(String s) {
        // Any parse failure, including null or empty input, gives null. Callers treat null as
        // "skip".
        try { return LocalDate.parse(s); } catch (Exception e) { return null; }
    }

    /**
     * 오늘(과 다음 날) 일정으로 시작 BEFORE_MINUTES 분 전 알림을 예약하고,
     * 더는 필요 없는 예약은 취소한다.
     */
    static void checkEvents(Context ctx, JSONObject today) {
        LocalDate day = day(today.optString("date"));
        ZonedDateTime now = ZonedDateTime.now(SEOUL);
        // This acts only when the reply's date is today in Seoul time. A reply dated another day
        // changes no alarms.
        if (day == null || !day.equals(now.toLocalDate())) return;
        JSONArray events = today.optJSONArray("events");
        // A missing list counts as empty, so every stored alarm for today is cancelled as gone.
        if (events == null) events = new JSONArray();

        synchronized (ALARM_LOCK) {
            SharedPreferences prefs = prefs(ctx);
            // Old-style alarms are cleared before the new slots are planned.
            forgetLegacyAlarms(ctx, prefs);
            summary(ctx, prefs, day, now, events);

            Set<String> done = new HashSet<>(prefs.getStringSet(KEY_ALARM_SET, new HashSet<>()));
            Set<String> fired = new HashSet<>(prefs.getStringSet(KEY_ALARM_FIRED, new HashSet<>()));
            Set<String> seen = new HashSet<>();
            Set<String> wanted = new HashSet<>();

            // seen gets every timed event's slot. wanted gets only the slots whose alarm was
            // scheduled in this run.
            plan(ctx, day, events, now, fired, seen, wanted);
            // 서버가 다음 날 일정을 함께 주면 그 알림도 같이 예약한다.
            JSONObject nextDay = today.optJSONObject("next_day");
            LocalDate nextDate = nextDay == null ? null : day(nextDay.optString("date"));
            // The next day is used only if it is exactly day + 1.
            if (nextDate != null && nextDate.equals(day.plusDays(1))
                    && nextDay.optJSONArray("events") != null) {
                plan(ctx, nextDate, nextDay.optJSONArray("events"), now, fired, seen, wanted);
            }

            // 아직 일정에 있는 예약은 남기고, 사라진 일정의 예약은 취소한다(어제 것은 그대로 둔다).
            Set<String> next = new HashSet<>(wanted);
            // Slots look like "date|key". A slot still in the reply stays recorded even if nothing
            // was scheduled for it, for example because it already fired. Yesterday's slots are
            // neither cancelled nor carried over, so they drop from the record.
            for (String slot : done) {
                if (seen.contains(slot)) next.add(slot);
                else if (!slot.startsWith(day.minusDays(1).toString())) AlarmReceiver.cancel(ctx, slot);
            }
            Set<String> firedNext = new HashSet<>();
            // Fired keys look like "date|key@HH:mm". ISO dates sort as strings, so this keeps
            // today's and later keys and drops older ones.
            for (String key : fired) if (key.compareTo(day.toString()) >= 0) firedNext.add(key);
            prefs.edit()
                .putStringSet(KEY_ALARM_SET, next)
                .putStringSet(KEY_ALARM_FIRED, firedNext)
                .apply();
        }
    }

    /** 하루 한 번, 7시 이후에 오늘 일정 요약 알림을 띄운다. */
    private static void summary(Context ctx, SharedPreferences prefs, LocalDate day, ZonedDateTime now, JSONArray events) {
        String key = day.toString();
        if (key.equals(prefs.getString(KEY_SUMMARY_DAY, ""))) return;
        // The day is recorded only when the summary is shown. Before 7:00, or with no events,
        // later runs try again.
        if (now.getHour() < 7 || events.length() == 0) return;
        // commit writes the day before the notification is built, so an overlapping read sees it.
        prefs.edit().putString(KEY_SUMMARY_DAY, key).commit(); // 같은 날 요약이 두 번 뜨지 않게 바로 기록한다.
        StringBuilder text = new StringBuilder();
        // At most five events are listed. Events without a time are shown as "종일".
        for (int i = 0; i < Math.min(events.length(), 5); i++) {
            JSONObject e = events.optJSONObject(i); if (e == null) continue;
            text.append(text.length() > 0 ? "\n" : "")
                .append(e.isNull("time") ? "종일" : e.optString("time", "종일"))
                .append(" ").append(e.optString("title"));
        }
        // For example, 8 events give five lines and then "외 3개".
        if (events.length() > 5) text.append("\n외 ").append(events.length() - 5).append("개");
        Notify.show(ctx, Notify.ID_SUMMARY, Notify.hidden(Notify.builder(ctx, Notify.EVENTS, "오늘 일정 " + events.length() + "개", text.toString())
            .setContentIntent(Notify.open(ctx, "/mydesk/", Notify.ID_SUMMARY)), ctx, Notify.EVENTS, "오늘 일정 " + events.length() + "개").build());
    }

    /**
     * 시각이 있는 일정마다 slot 을 seen 에 넣고, 아직 울리지 않은 앞으로의 일정은
     * 시작 BEFORE_MINUTES 분 전(이미 지났으면 곧)에 알림을 예약해 scheduled 에 넣는다.
     */
    private static void plan(Context ctx, LocalDate day, JSONArray events, ZonedDateTime now, Set<String> fired, Set<String> seen, Set<String> scheduled) {
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.optJSONObject(i);
            // Untimed or keyless events never reach seen, so any stored slot for them is
            // cancelled.
            if (e == null || e.isNull("time") || e.optString("key").isEmpty()) continue;
            String slot = day + "|" + e.optString("key"); seen.add(slot);
            ZonedDateTime start;
            String hm = e.optString("time");
            // The time is cut to HH:mm, so "09:30:00" parses as 09:30. Unparsable times are
            // skipped, but the slot is already in seen, so its old alarm is kept.
            try { start = ZonedDateTime.of(day, LocalTime.parse(hm.length() > 5 ? hm.substring(0, 5) : hm), SEOUL); }
            catch (Exception ignore) { continue; }
            // The fired key includes the time, so an event moved to a new time gets a new alarm.
            if (start.isBefore(now) || fired.contains(slot + "@" + hm)) continue;
            ZonedDateTime wake = start.minusMinutes(BEFORE_MINUTES);
            // If the 10-minutes-before point has passed, the title says "곧" instead of "10분 뒤".
            boolean soon = wake.isBefore(now);
            String kind = e.optString("kind_label");
            Intent alarm = new Intent(AlarmReceiver.ACTION_SHOW);
            alarm.putExtra("slot", slot).putExtra("time", hm)
                .putExtra("title", (soon ? "곧 " : BEFORE_MINUTES + "분 뒤 ") + hm
                    + (kind.isEmpty() ? "" : " · " + kind))
                .putExtra("text", e.optString("title"))
                .putExtra("url", e.optString("url", "/mydesk/"))
                .putExtra("link", e.optString("link", ""));
            // The trigger is always at least 1 s ahead. For example, a 09:05 start checked at
            // 09:00 gives a wake time of 08:55, so the alarm fires at now + 1 s. The request code
            // comes from the slot, so re-planning a slot replaces its alarm.
            AlarmReceiver.schedule(ctx, alarm, Math.max(wake.toInstant().toEpochMilli(), System.currentTimeMillis() + 1000), AlarmReceiver.code(slot));
            scheduled.add(slot);
        }
    }

    /** 예전 방식(alarm_keys)으로 걸어 둔 알림을 걷고 기록을 지운다. */
    private static void forgetLegacyAlarms(Context ctx, SharedPreferences prefs) {
        Set<String> keys = prefs.getStringSet("alarm_keys", null); if (keys == null) return;
        // Legacy alarms used key.hashCode() as their code. The "summary" entry was not an alarm.
        for (String key : keys) if (!"summary".equals(key)) AlarmReceiver.cancelCode(ctx, key.hashCode());
        // The old summary day carries over, so the summary is not shown twice on the day of
        // migration.
        if (keys.contains("summary") && !prefs.getString("alarm_day", "").isEmpty()) prefs.edit().putString(KEY_SUMMARY_DAY, prefs.getString("alarm_day", "")).apply();
        prefs.edit().remove("alarm_keys").remove("alarm_day").apply();
    }

    /** 모든 예약 알림을 걷고 기록을 지운다. */
    static void cancelAlarms(Context ctx) {
        synchronized (ALARM_LOCK) {
            SharedPreferences prefs = prefs(ctx);
            forgetLegacyAlarms(ctx, prefs);
            for (String slot : prefs.getStringSet(KEY_ALARM_SET, new HashSet<>())) AlarmReceiver.cancel(ctx, slot);
            // KEY_SUMMARY_DAY is cleared as well, so the day's summary can show again.
            prefs.edit().remove(KEY_ALARM_SET).remove(KEY_ALARM_FIRED).remove(KEY_SUMMARY_DAY).apply();
        }
    }

    /** 울린 알림을 기록해 두어 다시 예약하지 않게 한다. */
    static void markFired(Context ctx, String slot, String hm) {
        // The key must match the slot + "@" + hm form that plan() checks.
        if (slot == null || hm == null) return;
        synchronized (ALARM_LOCK) {
            SharedPreferences prefs = prefs(ctx);
            Set<String> fired = new HashSet<>(prefs.getStringSet(KEY_ALARM_FIRED, new HashSet<>()));
            fired.add(slot + "@" + hm);
            prefs.edit().putStringSet(KEY_ALARM_FIRED, fired).apply();
        }
    }

    /** 이 계정에서 메일을 쓸 수 있는지. 아직 모르면 쓸 수 있다고 본다. */
    static boolean mailAvailable(Context ctx) {
        return prefs(ctx).getInt(KEY_MAIL_OK, 1) != 0;
    }

    /** 메일 사용 가능 여부를 기록하고, 바뀌었으면 바로가기를 맞춘다. */
    private static void setMailAvailable(Context ctx, boolean ok) {
        SharedPreferences p = prefs(ctx);
        // -1 means no record yet, so the first call always updates the shortcut.
        int before = p.getInt(KEY_MAIL_OK, -1);
        p.edit().putInt(KEY_MAIL_OK, ok ? 1 : 0).putLong(KEY_MAIL_OK_AT, System.currentTimeMillis()).apply();
        if (before != (ok ? 1 : 0)) Shortcuts.mail(ctx, ok);
    }

    /** 메일을 쓸 수 없다고 나온 뒤 다시 확인하기까지 기다리는 시간. */
    private static final long MAIL_RECHECK_MS = 24L * 60 * 60 * 1000;

    static void checkMail(Context ctx) throws Api.SignedOut {
        SharedPreferences prefs = prefs(ctx);
        // After a "not available" result, the server is asked again only after 24 hours.
        if (prefs.getInt(KEY_MAIL_OK, -1) == 0
                && System.currentTimeMillis() - prefs.getLong(KEY_MAIL_OK_AT, 0) < MAIL_RECHECK_MS) return;
        Api.Reply reply = Api.ask("/mydesk/mail/latest.json");
        if (reply.signedOut) throw new Api.SignedOut();
        // Only 404 or 403 mark mail as unavailable. A reply with no JSON leaves the stored state
        // unchanged.
        if (reply.status == 404 || reply.status == 403) { setMailAvailable(ctx, false); return; }
        JSONObject j = reply.json;
        if (j == null) return;
        setMailAvailable(ctx, true);
        if (!j.optBoolean("configured") || j.has("error")) return;
        JSONArray items = j.optJSONArray("items");
        if (items == null) return;

        // 첫 검사면 가장 큰 UID 만 기억하고 알리지 않는다. 그 뒤로는 그보다 큰 UID 중
        // 읽지 않았고 내가 보낸 것이 아닌 메일만 새 메일로 친다.
        long lastUid = prefs.getLong("mail_last_uid", -1);
        // max starts at lastUid, so the stored UID never goes down.
        long newestUid = 0L, max = lastUid; String link = "/mydesk/mail", countTitle = "";
        StringBuilder digest = new StringBuilder();
        int news = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            long uid = it.optLong("uid");
            max = Math.max(max, uid); // 최대치엔 내 메일/읽은 메일도 포함한다.
            if (lastUid < 0 || uid <= lastUid || it.optBoolean("seen") || it.optBoolean("mine")) continue;
            news++; String f = it.optString("from", "보낸 사람 없음"), sbj = it.optString("subject", "(제목 없음)");
            // The first counted item gives the uid, link and title. The digest holds its subject
            // plus up to three "from - subject" lines.
            if (news == 1) { newestUid = uid; countTitle = (it.optBoolean("important") ? "★ " : "") + "새 메일 · " + f; link = "/mydesk/mail/" + uid; digest.append(sbj); }
            else if (news <= 4) digest.append("\n").append(f).append(" - ").append(sbj);
        }
        // The UID is stored before notifying, so these mails are never announced again.
        prefs.edit().putLong("mail_last_uid", max).apply();
        if (lastUid < 0 || news == 0) return;

        String title = news == 1 ? countTitle : "새 메일 " + news + "통";
        Notification.Builder builder = Notify.builder(ctx, Notify.MAIL, title, digest.toString())
            .setContentIntent(Notify.open(ctx, news == 1 ? link : "/mydesk/mail", Notify.ID_MAIL));
        // Actions target one uid, so they are added only for a single mail.
        if (news == 1) MailActionReceiver.addActions(builder, ctx, newestUid, Notify.ID_MAIL);
        Notify.show(ctx, Notify.ID_MAIL, Notify.hidden(builder, ctx, Notify.MAIL, "새 메일 " + news + "통").build());
    }

    /** 업데이트 확인 간격. */
    private static final long UPDATE_EVERY_MS = 6L * 60 * 60 * 1000;

    /**
     * 서버가 알려 주는 최신 빌드가 지금 판(1018)보다 새것이면, 빌드마다 한 번만 알린다.
     */
    static void checkUpdate(Context ctx) throws Api.SignedOut {
        SharedPreferences prefs = prefs(ctx);
        long now = System.currentTimeMillis();
        // The stamp is written before the request, so a failed request also waits 6 hours.
        if (now - prefs.getLong("update_at", 0) < UPDATE_EVERY_MS) return;
        prefs.edit().putLong("update_at", now).apply();
        JSONObject meta = Api.get("/mydesk/account/android-app.json");
        if (meta == null || !meta.optBoolean("available") || !meta.optBoolean("can_download", true)) return;
        int available = meta.optInt("build", 0);
        // update_told holds the last build announced, so each build is announced only once.
        if (available <= BuildConfig.VERSION_CODE || available == prefs.getInt("update_told", 0)) return;
        prefs.edit().putInt("update_told", available).apply();
        Notify.show(ctx, Notify.ID_UPDATE, Notify.builder(ctx, Notify.UPDATE, "All Dock 새 판 " + meta.optString("version", "1.0." + available),
            "눌러서 받은 뒤 설치하세요. 지금 판은 1.0.1018 이에요.")
            .setContentIntent(Notify.open(ctx, "/mydesk/account#android-app", Notify.ID_UPDATE)).build());
    }
}
