/*
 * Tests the today widget and the month widget as Device.placeWidget renders them from the stub
 * desk: their text, row layout by widget height, fallback to cached data when the stub is down,
 * and repainting when the colours link is saved. view, id and text find rendered views, and id
 * resolves the numbered cell names at run time. Refreshes come from broadcasts followed by
 * Device.settle, or from direct refresh calls.
 */
package kr.bralavel.mydesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import desk.Device;

import java.time.YearMonth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class WidgetTest extends DeskTest {

    /**
     * Returns the view tree Robolectric last rendered for this widget id.
     */
    private View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    /**
     * Grid cells are named by number, such as ev_<cell>_<row>, day_<cell> and dot_<cell>, so their
     * ids are looked up by name.
     */
    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private TextView text(int widget, int id) {
        return view(widget).findViewById(id);
    }

    @Test
    public void todayListsEventsTodosAndRoutinesAndFallsBackToItsCache() throws Exception {
        int w = Device.placeWidget(TodayWidget.class);
        CharSequence body = text(w, R.id.widget_body).getText();
        // All-day items come before timed ones, then the past-due to-do, then the routine.
        assertEquals("●  종일   종일 행사\n●  09:00   아침 회의\n●  지남   어제 할 일\n●  루틴   산책", body.toString());
        // The one span is the done routine, drawn struck through.
        assertEquals(1, ((Spanned) body).getSpans(0, body.length(), StrikethroughSpan.class).length);
        assertEquals(View.GONE, text(w, R.id.widget_status).getVisibility());

        // the to-do feed fails: the events stay and the cached to-dos are shown with their time
        desk.stop();
        app.sendBroadcast(new Intent(TodayWidget.ACTION_REFRESH).setClass(app, TodayWidget.class));
        Device.settle();
        // The status line reads as not connected, followed by the time of the cached data in
        // HH:MM.
        assertTrue(text(w, R.id.widget_status).getText().toString().matches("연결 안 됨 · \\d\\d:\\d\\d 기준"));
        assertTrue(text(w, R.id.widget_body).getText().toString().contains("어제 할 일"));
        // The stub is restarted before the next part refreshes again.
        startDesk();

        // a short widget shows the 외 N개 line
        Bundle small = new Bundle();
        // At 150 high only the first line fits, and the last line counts the other three of the
        // four items.
        small.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 150);
        small.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 150);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(w, small);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, TodayWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, w).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, small));
        Device.settle();
        assertEquals("●  종일   종일 행사\n외 3개 - 눌러서 보기", text(w, R.id.widget_body).getText().toString());

        // Once the stub expects another cookie, the body asks the user to open the app and sign
        // in.
        put("cookie", "session=gone");
        TodayWidget.refresh(app, null);
        assertEquals("앱을 열어 로그인해 주세요.", text(w, R.id.widget_body).getText().toString());
    }

    @Test
    public void theMonthGridMovesAndMarksEventsAndHolidays() throws Exception {
        YearMonth now = YearMonth.now(CheckJob.SEOUL);
        int day = java.time.LocalDate.now(CheckJob.SEOUL).getDayOfMonth();
        // Starts at day 8 and skips Saturdays, Sundays and today, so the holiday colour can only
        // come from the holiday entry.
        int off = 8;
        while (now.atDay(off).getDayOfWeek().getValue() > 5 || off == day) off++;
        JSONObject s = desk.state();
        s.put("holidays", new JSONObject().put(now.atDay(off).toString(), "쉬는 날"));
        s.getJSONArray("events").put(event("m", now.plusMonths(1).atDay(1).toString(), "08:00", "다음 달 일").put("color", ""));
        desk.save(s);
        int w = Device.placeWidget(CalendarWidget.class);
        assertEquals(now.getMonthValue() + "월", text(w, R.id.cal_title).getText().toString());
        // getValue runs from Monday 1 to Sunday 7, so % 7 puts Sunday in the first column. A month
        // starting on Wednesday has lead 3, and day 10 falls in cell 3 + 10 - 1 = 12.
        int lead = now.atDay(1).getDayOfWeek().getValue() % 7;
        int todayCell = lead + day - 1;
        assertEquals("아침 회의", text(w, id("ev_" + todayCell + "_1")).getText().toString());
        int holiday = id("day_" + (lead + off - 1));
        assertEquals(app.getColor(R.color.w_sun), text(w, holiday).getCurrentTextColor());
        // Cell 41 is the last of six rows of seven, and is blank in the current month.
        int blank = id("day_" + 41);
        // The sixth row shows only when the month spills past 35 cells: with lead 6 and 31 days,
        // 37 > 35.
        assertEquals(lead + now.lengthOfMonth() > 35 ? View.VISIBLE : View.GONE, view(w).findViewById(R.id.week_5).getVisibility());

        // too short for bars: dots instead
        Bundle small = new Bundle();
        // At 200 high the bars give way to dots, one per item: two for today's two timed and
        // all-day events.
        small.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(w, small);
        CalendarWidget.refresh(app);
        assertEquals("••", text(w, id("dot_" + todayCell)).getText().toString());
        assertEquals(View.GONE, view(w).findViewById(id("ev_" + todayCell + "_0")).getVisibility());
        // The height is cleared before moving, so the next month is drawn with bars again.
        small.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(w, small);

        // Same request code, action and extras as the widget's move button, so tapping it moves
        // one month ahead.
        Device.tap(android.app.PendingIntent.getBroadcast(app, 9102,
                new Intent(app, CalendarWidget.class).setAction(CalendarWidget.ACTION_MOVE).putExtra("step", 1),
                android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        assertEquals(now.plusMonths(1).getMonthValue() + "월", text(w, R.id.cal_title).getText().toString());
        int first = now.plusMonths(1).atDay(1).getDayOfWeek().getValue() % 7;
        // an item with an empty colour is still drawn
        assertEquals("다음 달 일", text(w, id("ev_" + first + "_0")).getText().toString());
        // the cells that held the holiday and today (on a weekday) get the weekday colour back
        assertEquals(app.getColor(R.color.w_text), text(w, holiday).getCurrentTextColor());
        // Today's cell is checked only when today is a weekday and the cell falls inside next
        // month's days.
        if (now.atDay(day).getDayOfWeek().getValue() <= 5 && todayCell >= first && todayCell - first < now.plusMonths(1).lengthOfMonth()) {
            assertEquals(app.getColor(R.color.w_text), text(w, id("day_" + todayCell)).getCurrentTextColor());
        }

        // the desk can't be reached: the cached month stays, with its time
        desk.stop();
        // With the stub stopped, the status shows it is not connected and the cached next month
        // stays in place.
        CalendarWidget.refresh(app);
        assertTrue(text(w, R.id.cal_status).getText().toString().startsWith("연결 안 됨 · "));
        assertEquals("다음 달 일", text(w, id("ev_" + first + "_0")).getText().toString());
        startDesk();
        // A step of 0 brings the view back to the current month, where cell 41 is empty.
        app.sendBroadcast(new Intent(CalendarWidget.ACTION_MOVE).setClass(app, CalendarWidget.class).putExtra("step", 0));
        Device.settle();
        assertEquals(now.getMonthValue() + "월", text(w, R.id.cal_title).getText().toString());
        assertEquals("", text(w, blank).getText().toString());
    }

    @Test
    public void theColorsLinkRepaintsBothWidgets() throws Exception {
        int today = Device.placeWidget(TodayWidget.class);
        int month = Device.placeWidget(CalendarWidget.class);
        WidgetColors.save(app, android.net.Uri.parse(WidgetColors.LINK + "?mode=light&light=%23FFEEDD"));
        Device.settle();
        // A light seed gets dark ink on both widgets, and the chosen seed becomes the background.
        assertEquals(0xFF18181B, text(today, R.id.widget_title).getCurrentTextColor());
        assertEquals(0xFF18181B, text(month, R.id.cal_title).getCurrentTextColor());
        assertEquals(0xFFFFEEDD, WidgetColors.resolve(app).bg);

        WidgetColors.save(app, android.net.Uri.parse(WidgetColors.LINK + "?mode=dark"));
        Device.settle();
        // Dark mode switches both widgets to light ink.
        assertEquals(0xFFF4F4F5, text(today, R.id.widget_title).getCurrentTextColor());
        assertEquals(0xFFF4F4F5, text(month, R.id.cal_title).getCurrentTextColor());
    }
}
