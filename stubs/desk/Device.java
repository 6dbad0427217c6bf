package desk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.service.quicksettings.IQSService;
import android.service.quicksettings.TileService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import kr.bralavel.mydesk.CheckJob;

/**
 * Stand-in for the parts of the device that Robolectric leaves to the caller: the job scheduler
 * running a due job, the alarm manager firing, the launcher placing a widget. It starts the app's
 * own components the way Android does and reads back what they showed; it does nothing of the app's.
 */
public final class Device {

    private Device() {}

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits until the app's worker threads (named mydesk-*) are done and the main looper is idle. */
    public static void settle() throws InterruptedException {
        long until = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) busy |= t.isAlive() && t.getName().startsWith("mydesk-");
            // Done only when the idle above started no app thread and the threads left nothing queued.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("the app's threads did not finish");
    }

    /** Runs each pending job once, as the scheduler would; one-off jobs are then gone. */
    public static void runJobs() throws InterruptedException {
        JobScheduler js = app().getSystemService(JobScheduler.class);
        for (JobInfo info : new ArrayList<>(js.getAllPendingJobs())) {
            CheckJob job = Robolectric.buildService(CheckJob.class).create().get();
            job.onStartJob(new JobParameters(null, null, info.getId(), info.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
            settle();
            if (!info.isPeriodic()) js.cancel(info.getId());
        }
    }

    /** Fires every alarm due by {@code millis}, as the alarm manager would. */
    public static void fireAlarms(long millis) throws Exception {
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            if (alarm.getTriggerAtMs() > millis) continue;
            alarms.fireAlarm(alarm);
            settle();
        }
    }

    private static int nextWidget = 1;

    /** The launcher places a widget and the system asks its provider to draw it: returns its id. */
    public static int placeWidget(Class<? extends AppWidgetProvider> provider) throws InterruptedException {
        int id = nextWidget++;
        shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(id, new ComponentName(app(), provider));
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app(), provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        settle();
        return id;
    }

    /** Every visible text of a placed widget, one per line. */
    public static String widgetText(int id) {
        StringBuilder out = new StringBuilder();
        texts(shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id), out);
        return out.toString();
    }

    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** The notifications on show, as "title | text". */
    public static List<String> notifications() {
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return out;
    }

    /**
     * Binds a Quick Settings tile as the system's tile host does; the host starts what the tile asks
     * it to start.
     */
    public static <T extends TileService> T bindTile(Class<T> tile) {
        T service = Robolectric.buildService(tile).create().get();
        IQSService host = (IQSService) Proxy.newProxyInstance(IQSService.class.getClassLoader(),
                new Class<?>[]{IQSService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("startActivity")) ((PendingIntent) args[1]).send();
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        Binder binder = new Binder();
        binder.attachInterface(host, IQSService.class.getName());
        service.onBind(new Intent(TileService.ACTION_QS_TILE).putExtra(TileService.EXTRA_SERVICE, binder)
                .putExtra(TileService.EXTRA_TOKEN, new Binder()));
        return service;
    }

    /** Taps a notification's action or content, as the system would. */
    public static void tap(PendingIntent intent) throws Exception {
        intent.send();
        settle();
    }
}
