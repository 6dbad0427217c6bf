package kr.bralavel.mydesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ShortcutManager;

import desk.Device;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class BackgroundTest extends DeskTest {

    private NotificationManager nm() {
        return app.getSystemService(NotificationManager.class);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private void check() throws Exception {
        CheckJob.runSoon(app);
        Device.runJobs();
    }

    @Test
    public void pushedMailIsShownOnceWithActionsOnlyForItsOwnLink() throws Exception {
        push("type", "notify", "channel", "mail", "uid", "12", "url", "/mydesk/mail/12", "title", "새 메일");
        Notification first = shadowOf(nm()).getNotification(Notify.ID_MAIL_PUSH + 12);
        assertEquals(Notify.MAIL, first.getChannelId());
        assertEquals(3, first.actions.length);
        push("type", "notify", "channel", "mail", "uid", "12", "title", "다시");
        push("type", "notify", "channel", "mail", "uid", "11", "title", "예전");
        assertEquals(1, shadowOf(nm()).size());
        push("type", "notify", "channel", "mail", "uid", "13", "url", "/mydesk/mail", "title", "목록");
        assertNull(shadowOf(nm()).getNotification(Notify.ID_MAIL_PUSH + 13).actions);

        push("type", "refresh");
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(3));
    }

    @Test
    public void aNewTokenIsPostedToTheDesk() throws Exception {
        Robolectric.buildService(PushService.class).create().get().onNewToken("tok-1");
        Device.settle();
        assertEquals("tok-1", desk.state().getJSONObject("push").getJSONArray("tokens").getJSONObject(0).getString("token"));
        assertEquals("tok-1", prefs().getString("push_token_sent", ""));

        put("push", new JSONObject().put("enabled", false));
        Robolectric.buildService(PushService.class).create().get().onNewToken("tok-2");
        assertEquals("", prefs().getString("push_token_sent", ""));
    }

    @Test
    public void mailActionsChangeTheMailOnTheDesk() throws Exception {
        put("mail", new JSONObject().put("items", new JSONArray().put(mail(21, "a")).put(mail(22, "b")).put(mail(23, "c"))));
        Notification.Builder b = Notify.builder(app, Notify.MAIL, "t", "x");
        MailActionReceiver.addActions(b, app, 21, 7100);
        MailActionReceiver.addActions(Notify.builder(app, Notify.MAIL, "t", "x"), app, 22, 7101);
        Notification n = b.build();
        Device.tap(n.actions[0].actionIntent);
        assertEquals("읽음으로 표시했어요", ShadowToast.getTextOfLatestToast());
        Device.tap(MailActionReceiver.addActions(Notify.builder(app, Notify.MAIL, "t", "x"), app, 22, 7101).build().actions[1].actionIntent);
        Device.tap(MailActionReceiver.addActions(Notify.builder(app, Notify.MAIL, "t", "x"), app, 23, 7102).build().actions[2].actionIntent);
        JSONArray items = desk.state().getJSONObject("mail").getJSONArray("items");
        assertTrue(items.getJSONObject(0).getBoolean("seen"));
        assertEquals("trash", items.getJSONObject(1).getString("folder"));
        assertEquals("spam", items.getJSONObject(2).getString("folder"));

        put("csrf", "");
        Device.tap(n.actions[0].actionIntent);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("메일을 처리하지 못했어요 - "));
    }

    @Test
    public void theCheckJobAlarmsBeforeEventsAndTellsOfNewMailAndBuildsOnce() throws Exception {
        int widget = Device.placeWidget(TodayWidget.class);
        check();
        // tomorrow 10:00 → an alarm at 09:50, Seoul
        long wake = ZonedDateTime.of(LocalDate.now(CheckJob.SEOUL).plusDays(1), java.time.LocalTime.of(9, 50), CheckJob.SEOUL)
                .toInstant().toEpochMilli();
        boolean found = false;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) found |= a.getTriggerAtMs() == wake;
        assertTrue(found);
        boolean summary = ZonedDateTime.now(CheckJob.SEOUL).getHour() >= 7;
        assertEquals(summary, shadowOf(nm()).getNotification(Notify.ID_SUMMARY) != null);
        assertNull(shadowOf(nm()).getNotification(Notify.ID_MAIL));

        JSONObject s = desk.state();
        s.getJSONObject("mail").getJSONArray("items").put(mail(11, "새 소식"));
        s.put("app", new JSONObject().put("build", 1030).put("version", "1.0.1030"));
        s.put("events", new JSONArray().put(event("b", "today", null, "종일 행사")));
        desk.save(s);
        prefs().edit().remove("soon_at").remove("update_at").commit();
        check();
        assertEquals("새 메일 · 보낸이", shadowOf(nm()).getNotification(Notify.ID_MAIL).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(nm()).getNotification(Notify.ID_UPDATE).extras.getString(Notification.EXTRA_TITLE).endsWith(" 새 판 1.0.1030"));
        // tomorrow's event is gone, so is its alarm
        for (ShadowAlarmManager.ScheduledAlarm a : alarms()) assertTrue(a.getTriggerAtMs() != wake);
        assertEquals(1, app.getSystemService(ShortcutManager.class).getDynamicShortcuts().size());
        assertFalse(Device.widgetText(widget).contains("아침 회의"));

        nm().cancelAll();
        prefs().edit().remove("soon_at").remove("update_at").commit();
        check();
        assertNull(shadowOf(nm()).getNotification(Notify.ID_UPDATE));
        assertNull(shadowOf(nm()).getNotification(Notify.ID_SUMMARY));
    }

    @Test
    public void aLostSessionSignsOutAndCleansUp() throws Exception {
        Notify.show(app, 1, Notify.builder(app, Notify.EVENTS, "x", "y").build());
        prefs().edit().putString("clip_live_text", "x").putLong("mail_last_uid", 4).commit();
        put("cookie", "session=other");
        check();
        assertFalse(Account.signedIn(app));
        assertFalse(prefs().contains("clip_live_text"));
        assertFalse(prefs().contains("mail_last_uid"));
        assertEquals(0, shadowOf(nm()).size());
    }

    @Test
    public void anEventAlarmShowsSnoozesAndOpensTheMeeting() throws Exception {
        Intent show = new Intent(AlarmReceiver.ACTION_SHOW).putExtra("slot", "2026-01-02|k").putExtra("time", "10:00")
                .putExtra("title", "10분 뒤 10:00").putExtra("text", "회의").putExtra("link", "https://meet.invalid/m");
        AlarmReceiver.schedule(app, show, System.currentTimeMillis() - 1, AlarmReceiver.code("2026-01-02|k"));
        Device.fireAlarms(System.currentTimeMillis());
        Notification n = shadowOf(nm()).getNotification("2026-01-02|k".hashCode());
        assertEquals("10분 뒤", n.actions[0].title);
        assertEquals("https://meet.invalid/m", shadowOf(n.actions[1].actionIntent).getSavedIntent().getDataString());
        assertTrue(prefs().getStringSet(CheckJob.KEY_ALARM_FIRED, null).contains("2026-01-02|k@10:00"));

        for (int i = 0; i < 2; i++) {
            Device.tap(shadowOf(nm()).getNotification("2026-01-02|k".hashCode()).actions[0].actionIntent);
            assertNull(shadowOf(nm()).getNotification("2026-01-02|k".hashCode()));
            assertEquals(1, alarms().size());
            Device.fireAlarms(Long.MAX_VALUE);
        }
        assertEquals("다시 · 10분 뒤 10:00",
                shadowOf(nm()).getNotification("2026-01-02|k".hashCode()).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void bootAndMidnightRescheduleAndRedraw() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver.class));
        Device.settle();
        JobScheduler js = app.getSystemService(JobScheduler.class);
        assertTrue(js.getPendingJob(1).isPeriodic());
        assertNotNull(js.getPendingJob(2));
        assertEquals(1, alarms().size());

        int widget = Device.placeWidget(TodayWidget.class);
        put("cookie", "session=gone");
        js.cancel(2);
        prefs().edit().remove("soon_at").commit();
        Device.fireAlarms(Long.MAX_VALUE);
        assertTrue(Device.widgetText(widget).contains("종일   종일 행사"));
        assertNotNull(js.getPendingJob(2));
        assertEquals(1, alarms().size());
    }
}
