/*
 * Renders a home-screen widget listing today's calendar events, to-dos and routines for every
 * placed instance. Widget updates, resizes and the refresh broadcast all go through refreshAsync,
 * which runs refresh on a background thread; refresh calls load, which asks for the calendar and
 * to-do feeds, caches each successful JSON half in CheckJob's shared prefs with a save time, and
 * falls back to today's cached half when a feed gives no JSON. build turns the two JSON objects
 * into styled rows, and draw lays them into RemoteViews, capping the rows each instance shows by
 * its own size. redrawFromCache reuses the same prefs, build and draw without any network request.
 */
package kr.bralavel.mydesk;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home-screen today widget. One ordered list: calendar events first (their
 * clock time up front), then to-dos (due time, 할 일 without one, 지남 for
 * overdue), then today's routines.
 *
 * Every successful fetch is cached in shared prefs, and a failed fetch falls
 * back to today's cached body instead of blanking.
 */
public class TodayWidget extends AppWidgetProvider {

    /**
     * Used both by refreshAll's broadcast and by the refresh button's PendingIntent; onReceive
     * matches this action.
     */
    static final String ACTION_REFRESH = "kr.bralavel.mydesk.WIDGET_REFRESH";

    /**
     * Each key also has a companion key + "_at" holding the save time in epoch millis; forgetCache
     * removes all four.
     */
    private static final String CACHE_EVENTS = "w_today_events";
    private static final String CACHE_TODOS = "w_today_todos";

    /** Most body lines an instance shows. */
    private static final int MAX_LINES = 12;

    @Override
    public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) {
        // The job is scheduled before the first refresh.
        CheckJob.schedule(c);
        refreshAsync(c);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context c, AppWidgetManager mgr, int id, Bundle newOptions) {
        refreshAsync(c);    // resizing changes how many lines fit
    }

    @Override
    public void onReceive(Context c, Intent in) {
        // The superclass dispatches the standard widget broadcasts to onUpdate and
        // onAppWidgetOptionsChanged; the custom action is handled after that.
        super.onReceive(c, in);
        if (ACTION_REFRESH.equals(in.getAction())) refreshAsync(c);
    }

    private void refreshAsync(final Context c) {
        // goAsync keeps the broadcast alive while the thread works, and finish sits in a finally
        // block so it is called even if refresh throws.
        final BroadcastReceiver.PendingResult pr = goAsync();
        final Context app = c.getApplicationContext();
        new Thread(() -> {
            try { refresh(app, null); } finally { pr.finish(); }
        }, "mydesk-widget").start();
    }

    private static int[] ids(Context c) {
        return AppWidgetManager.getInstance(c).getAppWidgetIds(new ComponentName(c, TodayWidget.class));
    }

    /** Fetch and redraw every instance. */
    static void refreshAll(Context c) {
        // With no placed instances nothing is broadcast at all.
        if (ids(c).length == 0) return;
        // The explicit component means only this provider receives the action.
        c.sendBroadcast(new Intent(c, TodayWidget.class).setAction(ACTION_REFRESH));
    }

    /** Fetch the calendar unless a reply was supplied; always draw. */
    static void refresh(Context c, Api.Reply calendar) {
        int[] ids = ids(c);
        // With no instances, nothing is fetched.
        if (ids.length == 0) return;
        draw(c, ids, load(c, calendar));
    }

    /** Repaint instances with the cached bodies and no network. */
    static void redrawFromCache(Context c) {
        int[] ids = ids(c);
        if (ids.length == 0) return;
        Content body = new Content();
        // A cached body counts only when its "date" field equals this ISO date string for Seoul.
        String date = LocalDate.now(CheckJob.SEOUL).toString();
        SharedPreferences p = CheckJob.prefs(c);
        JSONObject events = cached(p, CACHE_EVENTS, date);
        JSONObject todos = cached(p, CACHE_TODOS, date);
        // When neither half is cached, a loading message is shown instead of an empty list.
        if (events == null && todos == null) body.message = "불러오는 중…";
        else build(c, body, events, todos);
        draw(c, ids, body);
    }

    static Content load(Context c, Api.Reply calendar) {
        // A caller that already holds the calendar reply can pass it in and skip that request.
        if (calendar == null) calendar = Api.ask("/mydesk/calendar/today.json?next=1");
        Content body = new Content();
        // If the calendar reply is signed out, the to-do feed is not asked for at all.
        if (calendar.signedOut) { body.message = "앱을 열어 로그인해 주세요."; return body; }
        Api.Reply todos = Api.ask("/mydesk/todos/today.json");
        if (todos.signedOut)    { body.message = "앱을 열어 로그인해 주세요."; return body; }

        SharedPreferences p = CheckJob.prefs(c);
        String date = LocalDate.now(CheckJob.SEOUL).toString();
        JSONObject events = calendar.json;
        JSONObject todo = todos.json;
        // cachedAt ends up as the newest save time of the halves drawn from today's cache. It
        // stays 0 when no half was.
        long cachedAt = 0;
        // Each half is handled on its own: fresh JSON is saved and drawn, otherwise today's cached
        // copy is used and its save time is folded into cachedAt. For example, with fresh events
        // and to-dos cached at 08:15, cachedAt holds 08:15 and the status reads "연결 안 됨 · 08:15
        // 기준".
        if (events != null) save(p, CACHE_EVENTS, events); else { events = cached(p, CACHE_EVENTS, date); if (events != null) cachedAt = Math.max(cachedAt, p.getLong(CACHE_EVENTS + "_at", 0)); }
        if (todo != null)   save(p, CACHE_TODOS, todo);    else { todo = cached(p, CACHE_TODOS, date);       if (todo != null)   cachedAt = Math.max(cachedAt, p.getLong(CACHE_TODOS + "_at", 0)); }

        if (events == null && todo == null) {
            // The calendar's error text wins; the to-do error is shown only when the calendar
            // error is empty.
            body.message = "연결할 수 없어요 - ↻ 를 눌러 다시\n(" + (!calendar.error.isEmpty() ? calendar.error : todos.error) + ")";
            return body;
        }
        // Keep the successful half visible, but say plainly that the other half is older.
        if (calendar.json == null || todos.json == null) {
            // The condition tests the raw replies, not the merged values, so the status appears
            // whenever either half is stale or missing. A missing half with no cache leaves
            // cachedAt at 0, which gives the generic message.
            body.status = cachedAt > 0 ? "연결 안 됨 · " + clock(cachedAt) + " 기준"
                    : "일부를 불러오지 못했어요";
        }
        build(c, body, events, todo);
        return body;
    }

    private static void save(SharedPreferences p, String key, JSONObject json) {
        // The JSON and its timestamp go into one edit, so they are written together; apply commits
        // in the background.
        p.edit().putString(key, json.toString()).putLong(key + "_at", System.currentTimeMillis()).apply();
    }

    private static JSONObject cached(SharedPreferences p, String key, String today) {
        String raw = p.getString(key, "");
        if (raw.isEmpty()) return null;
        try {
            JSONObject json = new JSONObject(raw);
            // A body from another day or one that fails to parse counts as absent.
            return today.equals(json.optString("date")) ? json : null;
        } catch (Exception ignored) { return null; }
    }

    /** Drop the cached bodies and their timestamps. */
    static void forgetCache(Context c) {
        CheckJob.prefs(c).edit().remove(CACHE_EVENTS).remove(CACHE_EVENTS + "_at")
                .remove(CACHE_TODOS).remove(CACHE_TODOS + "_at").apply();
    }

    private static String clock(long millis) {
        LocalTime t = Instant.ofEpochMilli(millis).atZone(CheckJob.SEOUL).toLocalTime();
        // Formatted as HH:mm in Seoul time, whatever the device's zone.
        return String.format(Locale.KOREA, "%02d:%02d", t.getHour(), t.getMinute());
    }

    // ── layout ───────────────────────────────────────

    /** Events first — fixed clock times lead — then to-dos, then routines. */
    private static void build(Context c, Content out, JSONObject events, JSONObject todos) {
        WidgetColors.Palette t = WidgetColors.resolve(c);
        if (events != null) {
            JSONArray arr = events.optJSONArray("events");
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject ev = arr.optJSONObject(i);
                // To-dos are listed from their own feed below.
                if (ev == null || "todo".equals(ev.optString("kind"))) continue;
                // A JSON null or an absent time both show as all-day.
                String time = ev.isNull("time") ? "종일" : ev.optString("time", "종일");
                out.lines.add(line(t, t.accent, time, false, ev.optString("title"), false));
            }
        }
        if (todos != null) {
            JSONArray arr = todos.optJSONArray("todos");
            if (arr != null) for (int i = 0; i < arr.length(); i++) {
                JSONObject todo = arr.optJSONObject(i);
                if (todo == null) continue;
                // Overdue takes precedence over due_time: it changes the label to 지남, the dot
                // colour and the label colour.
                boolean late = todo.optBoolean("overdue");
                String when = todo.optString("due_time");
                out.lines.add(line(t, late ? t.late : t.todo,
                        late ? "지남" : (when.isEmpty() ? "할 일" : when), late, todo.optString("title"), false));
            }
            JSONArray routines = todos.optJSONArray("routines");
            if (routines != null) for (int i = 0; i < routines.length(); i++) {
                JSONObject r = routines.optJSONObject(i);
                if (r == null) continue;
                // Done routines stay listed, but their titles are struck through and muted in
                // line.
                boolean done = r.optBoolean("done");
                out.lines.add(line(t, t.routine, "루틴", false, r.optString("title"), done));
            }
        }
        // body only shows this message when there are no rows.
        if (out.lines.isEmpty()) out.message = "오늘 할 일과 일정이 없어요 🎉";
    }

    /** One bulleted row: muted time · title, struck through when done. */
    private static CharSequence line(WidgetColors.Palette t, int dot, String when, boolean late, String title, boolean done) {
        // For example, when "09:30" and title "회의" are given, the row reads "●  09:30   회의", with
        // a small coloured dot, a bold muted label and the plain title.
        SpannableStringBuilder b = new SpannableStringBuilder();
        b.append("●  ");
        // Spans over 0..1 cover only the bullet character, so the spacing after it keeps normal
        // size.
        b.setSpan(new ForegroundColorSpan(dot), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setSpan(new RelativeSizeSpan(0.62f), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int s = b.length();
        b.append(when);
        b.setSpan(new ForegroundColorSpan(late ? t.late : t.sub), s, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setSpan(new StyleSpan(Typeface.BOLD), s, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.setSpan(new RelativeSizeSpan(0.9f), s, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        b.append("   ");
        s = b.length();
        b.append(title);
        if (done) {
            b.setSpan(new StrikethroughSpan(), s, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            b.setSpan(new ForegroundColorSpan(t.sub), s, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return b;
    }

    /** How many body lines fit in this instance's current size. */
    private static int visibleLines(Context c, AppWidgetManager mgr, int id, boolean hasStatus) {
        Bundle opt = mgr.getAppWidgetOptions(id);
        boolean land = c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Landscape reads the minimum height and portrait the maximum height from the widget
        // options.
        int h = opt == null ? 0 : opt.getInt(land ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                                                  : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // When no height is reported, the full MAX_LINES cap is used.
        if (h <= 0) return MAX_LINES;
        float sp = c.getResources().getConfiguration().fontScale;
        // For example, with fontScale 1, a height of 250 and no status, reserved is 44+28+21 = 93
        // and a row is 27, so (250-93)/27 = 5.8 gives 5 rows.
        float reserved = Math.max(40, 44 * sp) + 28 + 21 + (hasStatus ? 18 * sp : 0); // head + body margin + status
        float line = 8 + 19 * sp;                                                     // margin + row
        // The result is clamped to between 1 and MAX_LINES, so a tiny widget still shows one row.
        return Math.max(1, Math.min(MAX_LINES, (int) ((h - reserved) / line)));
    }

    private static CharSequence body(Content r, int cap) {
        if (r.lines.isEmpty()) return r.message;
        SpannableStringBuilder b = new SpannableStringBuilder();
        int n = r.lines.size();
        // For example, 8 rows with a cap of 5 shows 4 rows plus "외 4개"; a cap of 1 shows only the
        // summary line; n ≤ cap shows every row.
        int show = n <= cap ? n : Math.max(0, cap - 1);   // leave room for the 외 N개 line
        for (int i = 0; i < show; i++) {
            // A newline goes only between entries, never before the first.
            if (b.length() > 0) b.append('\n');
            b.append(r.lines.get(i));
        }
        if (show < n) {
            if (b.length() > 0) b.append('\n');
            b.append("외 ").append(String.valueOf(n - show)).append("개 - 눌러서 보기");
        }
        return b;
    }

    private static void draw(Context c, int[] ids, Content body) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        LocalDate today = LocalDate.now(CheckJob.SEOUL);
        // The heading is the Seoul date, written as month, day and full Korean weekday name.
        String date = today.getMonthValue() + "월 " + today.getDayOfMonth() + "일 "
                + today.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.KOREAN);
        WidgetColors.Palette t = WidgetColors.resolve(c);
        // An empty status hides its view and also frees its height in visibleLines.
        boolean status = !body.status.isEmpty();
        for (int id : ids) {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_today);
            v.setTextViewText(R.id.widget_date, date);
            v.setTextViewText(R.id.widget_status, body.status);
            v.setViewVisibility(R.id.widget_status, status ? View.VISIBLE : View.GONE);
            // The cap is computed per instance, because each placed widget can have a different
            // size.
            v.setTextViewText(R.id.widget_body, body(body, visibleLines(c, mgr, id, status)));
            paint(v, t);
            v.setOnClickPendingIntent(R.id.widget_body, Notify.open(c, "/mydesk/", 9001));
            v.setOnClickPendingIntent(R.id.widget_head, Notify.open(c, "/mydesk/todos", 9002));
            v.setOnClickPendingIntent(R.id.widget_add, Notify.open(c, "/mydesk/inbox", 9003));
            Intent in = new Intent(c, TodayWidget.class).setAction(ACTION_REFRESH);
            // The refresh button sends ACTION_REFRESH back to this provider, where onReceive
            // starts refreshAsync.
            v.setOnClickPendingIntent(R.id.widget_refresh,
                    PendingIntent.getBroadcast(c, 9004, in, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // Each call replaces the instance's whole view with this fully built RemoteViews.
            mgr.updateAppWidget(id, v);
        }
    }

    /** Recolour every static element. */
    private static void paint(RemoteViews v, WidgetColors.Palette t) {
        if (!t.apply) return;   // no customisation and following the system: keep the authored look
        WidgetColors.tint(v, R.id.widget_root, t.bg);
        v.setTextColor(R.id.widget_date, t.sub);
        v.setTextColor(R.id.widget_status, t.sub);
        v.setTextColor(R.id.widget_title, t.text);
        v.setTextColor(R.id.widget_body, t.text);
        v.setTextColor(R.id.widget_refresh, t.sub);
        WidgetColors.tint(v, R.id.widget_refresh, t.chip);
        v.setTextColor(R.id.widget_add, t.onAccent);
        WidgetColors.tint(v, R.id.widget_add, t.accent);
        // The divider gets a direct background colour rather than a tint.
        v.setInt(R.id.widget_line, "setBackgroundColor", t.line);
    }

    /**
     * Carries the rows to draw, a message shown only when there are no rows, and an optional
     * status line under the header.
     */
    static final class Content {
        final List<CharSequence> lines = new ArrayList<>();
        String message = "";
        String status = "";
    }
}
