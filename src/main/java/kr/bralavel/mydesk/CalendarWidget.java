/*
 * Draws a month-grid home-screen calendar widget from a per-month JSON summary that the server
 * returns and that is cached in CheckJob's shared preferences. Updates, option changes and
 * ACTION_MOVE broadcasts all reach refreshAsync, which runs refresh on a background thread.
 * refresh draws from the cache first, then asks the server, then redraws with fresh data or a
 * status note. The shown month is the current Seoul month plus a stored offset, which the prev,
 * next and header taps change through move intents. draw fills a 42-cell grid, and barsPerCell
 * decides whether cells show event bars or fall back to dots.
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
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 홈 캘린더 위젯.
 * 서버의 월 요약(JSON)을 받아 달력 칸마다 일정 막대나 점을 그린다.
 */
public class CalendarWidget extends AppWidgetProvider {

    /**
     * Action shared by the navigation PendingIntents from move and by refreshAll; onReceive acts
     * only on broadcasts carrying it.
     */
    static final String ACTION_MOVE = "kr.bralavel.mydesk.CALENDAR_MOVE";
    /**
     * Month offset from the current Seoul month, kept in the range -120 to 120 by onReceive.
     */
    private static final String KEY_SHIFT = "calendar_shift";
    /**
     * Holds the last successful server JSON as text; "w_month_at" stores when it was saved, and
     * cached rejects it unless its "month" matches the shown month.
     */
    private static final String CACHE_MONTH = "w_month";

    /** 칸 안 막대 수(ev_0~2). */
    private static final int BARS = 3;

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        CheckJob.schedule(ctx);
        refreshAsync(ctx);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle newOptions) {
        refreshAsync(ctx);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The super call keeps the standard widget broadcasts routed to onUpdate and
        // onAppWidgetOptionsChanged before the ACTION_MOVE check.
        super.onReceive(ctx, intent);
        if (!ACTION_MOVE.equals(intent.getAction())) return;

        SharedPreferences p = CheckJob.prefs(ctx);
        int step = intent.getIntExtra("step", 0);
        // A step of 0 resets to the current month instead of adding nothing, e.g. a stored 2 with
        // step -1 gives 1 but with step 0 gives 0.
        int next = step == 0 ? 0 : p.getInt(KEY_SHIFT, 0) + step;
        // Clamps to ten years either way, so 120 plus step 1 stays 120.
        p.edit().putInt(KEY_SHIFT, Math.max(-120, Math.min(120, next))).apply();
        refreshAsync(ctx);
    }

    /** 서버 왕복은 메인 스레드 밖에서 한다 — goAsync 로 브로드캐스트를 붙잡아 둔다. */
    private void refreshAsync(Context ctx) {
        // goAsync keeps the broadcast alive after onReceive returns, and finish in the finally
        // releases it even if refresh throws.
        final BroadcastReceiver.PendingResult pr = goAsync();
        // The application context outlives this receiver, so the thread can keep using it.
        final Context app = ctx.getApplicationContext();
        new Thread(() -> {
            try {
                refresh(app);
            } finally {
                pr.finish();
            }
        }, "mydesk-calendar").start();
    }

    /**
     * Every placed instance of this widget gets the same views, so refresh and draw treat these
     * ids as one group.
     */
    private static int[] ids(Context ctx) {
        return AppWidgetManager.getInstance(ctx)
                .getAppWidgetIds(new ComponentName(ctx, CalendarWidget.class));
    }

    /** 위젯이 있으면 이번 달로 되돌려(step 0) 다시 불러온다. */
    static void refreshAll(Context ctx) {
        // With no widget placed nothing is sent; otherwise step 0 makes onReceive reset the offset
        // and refresh.
        if (ids(ctx).length == 0) return;
        ctx.sendBroadcast(new Intent(ctx, CalendarWidget.class).setAction(ACTION_MOVE).putExtra("step", 0));
    }

    private static YearMonth shownMonth(Context ctx) {
        // Read from preferences on every call, so refresh can compare the month before and after
        // its server round trip.
        int shift = CheckJob.prefs(ctx).getInt(KEY_SHIFT, 0);
        return YearMonth.now(CheckJob.SEOUL).plusMonths(shift);
    }

    /**
     * Returns null for no cache, unparsable text, or a summary whose "month" differs from
     * ym.toString(), so one month's events never appear on another.
     */
    private static JSONObject cached(Context ctx, YearMonth ym) {
        String raw = CheckJob.prefs(ctx).getString(CACHE_MONTH, "");
        if (raw.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(raw);
            return ym.toString().equals(o.optString("month")) ? o : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 캐시된 월 요약과 그 시각을 지운다. */
    static void forgetCache(Context ctx) {
        CheckJob.prefs(ctx).edit().remove(CACHE_MONTH).remove("w_month_at").apply();
    }

    /** 서버를 건드리지 않고 캐시로만 다시 그린다. */
    static void redrawFromCache(Context ctx) {
        // Passes an empty note, so any earlier status line is hidden, and with no matching cache
        // the grid is drawn without events.
        int[] ids = ids(ctx);
        if (ids.length == 0) return;
        YearMonth ym = shownMonth(ctx);
        JSONObject cache = cached(ctx, ym);
        AppWidgetManager.getInstance(ctx).updateAppWidget(ids, draw(ctx, ym, cache, ""));
    }

    static void refresh(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = ids(ctx);
        if (ids.length == 0) return;

        YearMonth ym = shownMonth(ctx);
        JSONObject data = cached(ctx, ym);
        String note = "";
        // Draws the cached month, or an empty grid, before the network call, so the widget updates
        // without waiting on the server.
        mgr.updateAppWidget(ids, draw(ctx, ym, data, note));

        Api.Reply r = Api.ask("/mydesk/calendar/month.json?month=" + ym);
        // A later move asked for another month; its own refresh draws and caches that one.
        if (!ym.equals(shownMonth(ctx))) return;
        // A signed-out reply drops the cached data, so no events stay on screen, and asks the user
        // to log in.
        if (r.signedOut) {
            data = null;
            note = "앱을 열어 로그인해 주세요";
        } else if (r.json != null) {
            data = r.json;
            // Only a successful reply replaces the cache and its time, which clock later shows in
            // the offline note.
            CheckJob.prefs(ctx).edit()
                    .putString(CACHE_MONTH, data.toString()).putLong("w_month_at", System.currentTimeMillis()).apply();
        } else {
            // On failure, cached data stays on screen with a "not connected, as of HH:mm" note;
            // without a cache the note carries the reply's error.
            note = data != null ? "연결 안 됨 · " + clock(CheckJob.prefs(ctx).getLong("w_month_at", 0)) + " 기준"
                    : "연결할 수 없어요 (" + r.error + ")";
        }
        mgr.updateAppWidget(ids, draw(ctx, ym, data, note));
    }

    /**
     * Formats epoch milliseconds as HH:mm in Seoul time; an at of 0 gives 09:00.
     */
    private static String clock(long at) {
        LocalTime t = Instant.ofEpochMilli(at)
                .atZone(CheckJob.SEOUL).toLocalTime();
        return String.format(Locale.KOREA, "%02d:%02d", t.getHour(), t.getMinute());
    }

    /**
     * Builds a fresh RemoteViews and sets every cell's text, colors, visibility and click target,
     * so nothing from an earlier draw leaks through.
     */
    private static RemoteViews draw(Context ctx, YearMonth ym, JSONObject data, String note) {
        JSONObject days = data == null ? null : data.optJSONObject("days");
        JSONObject holidays = data == null ? null : data.optJSONObject("holidays");
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_calendar);

        rv.setTextViewText(R.id.cal_year, String.valueOf(ym.getYear()));
        rv.setTextViewText(R.id.cal_title, ym.getMonthValue() + "월");
        // The request codes 9101 to 9103 keep the three move intents distinct, because intents
        // differing only in the step extra would otherwise share one PendingIntent.
        rv.setOnClickPendingIntent(R.id.cal_prev, move(ctx, -1, 9101));
        rv.setOnClickPendingIntent(R.id.cal_next, move(ctx, 1, 9102));
        rv.setOnClickPendingIntent(R.id.cal_head, move(ctx, 0, 9103));
        rv.setTextViewText(R.id.cal_status, note);
        rv.setViewVisibility(R.id.cal_status, note.isEmpty() ? View.GONE : View.VISIBLE);

        LocalDate today = LocalDate.now(CheckJob.SEOUL);
        LocalDate first = ym.atDay(1);
        // The grid starts on Sunday, and DayOfWeek numbers Monday 1 through Sunday 7, so a month
        // starting Wednesday gets 3 leading blank cells and one starting Sunday gets 0.
        int lead = first.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : first.getDayOfWeek().getValue();
        // A 31-day month starting Saturday gives 31 + 6 = 37 > 35, so six rows; a 30-day month
        // starting Friday gives 35, so five.
        int weeks = ym.lengthOfMonth() + lead > 35 ? 6 : 5;

        // 여섯째 주 줄은 6주가 필요한 달에만 보인다.
        rv.setViewVisibility(R.id.week_5, weeks > 5 ? View.VISIBLE : View.GONE);

        // 칸마다 보일 막대 수를 주 수와 지금 위젯 높이로 정한다.
        int bars = barsPerCell(ctx, weeks, !note.isEmpty());

        String pkg = ctx.getPackageName();
        Resources res = ctx.getResources();
        WidgetColors.Palette pal = WidgetColors.resolve(ctx);
        paint(rv, pal);
        // Always walks all 42 cells of six rows, looking up cell_i, day_i, dot_i and ev_i_j ids by
        // name.
        for (int i = 0; i < 42; i++) {
            int cell = res.getIdentifier("cell_" + i, "id", pkg);
            int num = res.getIdentifier("day_" + i, "id", pkg);
            int dots = res.getIdentifier("dot_" + i, "id", pkg);
            int[] evs = new int[BARS];
            for (int j = 0; j < BARS; j++) {
                evs[j] = res.getIdentifier("ev_" + i + "_" + j, "id", pkg);
                // Every bar starts hidden, so slots left unused this time are not left showing.
                rv.setViewVisibility(evs[j], View.GONE);
            }

            // Cell i shows first + (i - lead) days; cells before the first or after the last day
            // fall into another month and are blanked and made unclickable.
            LocalDate day = first.plusDays(i - lead);
            if (day.getMonthValue() != ym.getMonthValue()) {
                rv.setTextViewText(num, "");
                rv.setTextViewText(dots, "");
                rv.setInt(num, "setBackgroundResource", 0);
                rv.setOnClickPendingIntent(cell, null);
                continue;
            }

            // The "days" object is keyed by ISO dates such as yyyy-MM-dd, matching
            // LocalDate.toString().
            JSONObject dayData = days == null ? null : days.optJSONObject(day.toString());
            int count = dayData == null ? 0 : dayData.optInt("count");
            JSONArray items = dayData == null ? null : dayData.optJSONArray("items");

            boolean isToday = day.equals(today);
            SpannableStringBuilder label = new SpannableStringBuilder(String.valueOf(day.getDayOfMonth()));
            if (isToday) label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            rv.setTextViewText(num, label);
            // 서버가 준 holidays 에 있는 날은 일요일처럼 칠한다.
            DayOfWeek dow = holidays != null && !holidays.optString(day.toString()).isEmpty()
                    ? DayOfWeek.SUNDAY : day.getDayOfWeek();
            dayColor(rv, num, pal, isToday, dow);
            // Non-today cells clear the background, so the today circle does not remain on a
            // previous day.
            rv.setInt(num, "setBackgroundResource", isToday ? R.drawable.cal_today : 0);
            // 팔레트를 쓸 때는 오늘 동그라미를 강조색으로 칠한다.
            if (isToday && pal.apply) WidgetColors.tint(rv, num, pal.accent);

            int shown = 0;
            if (items != null) {
                // Fills at most bars slots, in item order, into evs[shown].
                for (int j = 0; j < items.length() && shown < bars; j++, shown++) {
                    JSONObject it = items.optJSONObject(j);
                    if (it == null) continue;
                    String s = it.optString("start");
                    // 시작일(또는 시작일 모름)·주 첫 칸·월 첫 칸에만 제목을 쓴다.
                    // 같은 일정이 가로로 이어져 보이게 하는 장치.
                    boolean title = s.isEmpty() || s.equals(day.toString())
                            || day.getDayOfWeek() == DayOfWeek.SUNDAY
                            || day.getDayOfMonth() == 1;
                    rv.setViewVisibility(evs[shown], View.VISIBLE);
                    // A single space instead of the title keeps the bar's height while it reads as
                    // a continuation of the same event from the previous cell.
                    rv.setTextViewText(evs[shown], title ? it.optString("title") : " ");
                    // Missing or invalid item colors fall back through parseColor.
                    paint(rv, evs[shown], parseColor(it.optString("color")));
                }
            }

            // count is the server's total for the day, so items that were not drawn become "+n",
            // e.g. count 5 with two bars shown gives "+3".
            int hidden = count - shown;
            // In dot mode a highlighted day uses the Sunday color for its dots.
            if (bars == 0) {
                // 막대가 들어가지 않으면 점(최대 3개)으로 표시한다.
                rv.setTextViewText(dots, count > 0 ? "•".repeat(Math.min(count, 3)) : "");
                rv.setTextColor(dots, dayData != null && dayData.optBoolean("highlight")
                        ? pal.sun : pal.accent);
            } else {
                rv.setTextViewText(dots, hidden > 0 ? "+" + hidden : "");
                rv.setTextColor(dots, pal.sub);
            }

            // Request codes 9200 to 9241 give each cell its own PendingIntent, so every cell opens
            // its own day.
            rv.setOnClickPendingIntent(cell, Notify.open(ctx, "/mydesk/?day=" + day, 9200 + i));
        }
        return rv;
    }

    /** 날짜 글자색: 오늘·일요일(공휴일 포함)·토요일·평일. 런처가 이전 색을 남기지 않게 평일도 늘 칠한다. */
    private static void dayColor(RemoteViews rv, int id, WidgetColors.Palette pal, boolean today, DayOfWeek dow) {
        // Today's number sits on the circle, so it uses the on-accent color whatever the weekday.
        if (today) {
            rv.setTextColor(id, pal.onAccent);
            return;
        }
        boolean sun = dow == DayOfWeek.SUNDAY;
        boolean sat = dow == DayOfWeek.SATURDAY;

        if (pal.apply) {
            rv.setTextColor(id, sun ? pal.sun : sat ? pal.sat : pal.text);
            return;
        }
        // Without a palette, Android S and later get color-resource state lists; older versions
        // get the palette's plain colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rv.setColorStateList(id, "setTextColor", sun ? R.color.w_sun : sat ? R.color.w_sat : R.color.w_text);
        } else {
            rv.setTextColor(id, sun ? pal.sun : sat ? pal.sat : pal.text);
        }
    }

    /**
     * Recolors the frame, header, weekday labels and week divider lines only when the palette is
     * applied; otherwise the layout's own colors stay.
     */
    private static void paint(RemoteViews rv, WidgetColors.Palette pal) {
        if (!pal.apply) return;
        WidgetColors.tint(rv, R.id.cal_root, pal.bg);
        rv.setTextColor(R.id.cal_year, pal.sub);
        rv.setTextColor(R.id.cal_title, pal.text);
        rv.setTextColor(R.id.cal_status, pal.sub);
        for (int id : new int[]{R.id.cal_prev, R.id.cal_next}) {
            rv.setTextColor(id, pal.text);
            WidgetColors.tint(rv, id, pal.chip);
        }
        int[] wd = {R.id.wd_0, R.id.wd_1, R.id.wd_2, R.id.wd_3, R.id.wd_4, R.id.wd_5, R.id.wd_6};
        for (int i = 0; i < wd.length; i++) {
            // Index 0 is the Sunday header and index 6 is Saturday, matching the Sunday-first
            // grid.
            rv.setTextColor(wd[i], i == 0 ? pal.sun : i == 6 ? pal.sat : pal.sub);
        }
        int[] weeks = {R.id.week_0, R.id.week_1, R.id.week_2, R.id.week_3, R.id.week_4, R.id.week_5};
        for (int id : weeks) WidgetColors.tintLine(rv, id, pal.line);
    }

    /**
     * 이 달이 그려지는 높이에서 칸 하나에 일정 막대가 몇 개까지 들어가는가.
     * 달의 주 수(5/6)로 나누므로 6주 달과 5주 달의 차이를 같이 반영한다.
     * 막대가 하나도 안 들어가면 0(점 표시로 내려감).
     */
    private static int barsPerCell(Context ctx, int weeks, boolean hasStatus) {
        // The first widget's options size the bars for every instance.
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = ids(ctx);
        Configuration cfg = ctx.getResources().getConfiguration();
        boolean land = cfg.orientation == Configuration.ORIENTATION_LANDSCAPE;
        int heightDp = 0;
        if (ids.length > 0) {
            Bundle o = mgr.getAppWidgetOptions(ids[0]);
            // Landscape reads the minimum height option and portrait the maximum.
            if (o != null) heightDp = o.getInt(land ? "appWidgetMinHeight" : "appWidgetMaxHeight");
        }
        // Without a height from the launcher, two bars are shown.
        if (heightDp <= 0) return BARS - 1; // 옵션을 못 받은 런처
        float s = cfg.fontScale;
        // Example with height 400, font scale 1, five weeks and no status: (400 - 105) / 5 gives
        // 59 per week; need is 26 and evHeight 20, so fit is (59 - 26 - 12) / 20, which is 1 bar,
        // while six weeks gives about 49 per week and 0 bars.
        float perWeek = (heightDp - (71f * s + 34 + (hasStatus ? 16 * s : 0))) / weeks;
        float need = Math.max(22, 15 * s) + 4;
        float evHeight = 14 * s + 6;
        int fit = (int) ((perWeek - need - 12 * s) / evHeight);
        return Math.max(0, Math.min(BARS, fit));
    }

    /**
     * An invalid or empty color string gives the fixed opaque fallback instead of throwing.
     */
    private static int parseColor(String hex) {
        try {
            return Color.parseColor(hex);
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            // Unparseable or empty colors fall back to a fixed opaque color.
            return 0xFF0033FF;
        }
    }

    /**
     * On Android S and later the bar's background is tinted; older versions set a solid background
     * color.
     */
    private static void paint(RemoteViews rv, int id, int bg) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            rv.setColorStateList(id, "setBackgroundTintList", ColorStateList.valueOf(bg));
        } else {
            rv.setInt(id, "setBackgroundColor", bg);
        }
        // Uses whichever of white or near-black contrasts more with the bar color; a tie gives
        // white.
        boolean dark = WidgetColors.contrast(Color.WHITE, bg) >= WidgetColors.contrast(0xFF18181B, bg);
        rv.setTextColor(id, dark ? Color.WHITE : 0xFF18181B);
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes the step extra on an existing PendingIntent with the same
     * request code.
     */
    private static PendingIntent move(Context ctx, int step, int req) {
        Intent i = new Intent(ctx, CalendarWidget.class).setAction(ACTION_MOVE).putExtra("step", step);
        return PendingIntent.getBroadcast(ctx, req, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
