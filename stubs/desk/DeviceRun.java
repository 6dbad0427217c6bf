package desk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.bralavel.mydesk.BuildConfig;
import kr.bralavel.mydesk.CalendarWidget;
import kr.bralavel.mydesk.MainActivity;
import kr.bralavel.mydesk.R;
import kr.bralavel.mydesk.TodayWidget;

/**
 * The start (README): plays the device, and no more. It starts the desk stand-in with a copy of
 * stubs/sample-state.json, signs in with the state's session cookie as the web page would, opens
 * MainActivity from the launcher, places both widgets, runs the check job once, prints what shows,
 * and stops. Not a test: surefire runs it only when named (-Dtest=DeviceRun).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun {

    @Test
    public void start() throws Exception {
        Path state = Paths.get("target", "device-state.json");
        Files.copy(Paths.get("stubs", "sample-state.json"), state, StandardCopyOption.REPLACE_EXISTING);
        DeskStub desk = DeskStub.start(state);
        try {
            CookieManager.getInstance().setCookie(BuildConfig.BASE_URL, desk.state().getString("cookie"));
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(Device.app(), MainActivity.class);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
            WebView web = main.get().findViewById(R.id.web);
            String page = shadowOf(web).getLastLoadedUrl();
            // The WebView's part: the page loads and finishes.
            shadowOf(web).getWebViewClient().onPageFinished(web, page);
            int today = Device.placeWidget(TodayWidget.class);
            int month = Device.placeWidget(CalendarWidget.class);
            Device.runJobs();
            System.out.println("== page the WebView opened\n" + page);
            System.out.println("== today widget\n" + Device.widgetText(today));
            System.out.println("== calendar widget\n" + Device.widgetText(month).replace('\n', ' '));
            System.out.println("== notifications");
            for (String n : Device.notifications()) System.out.println(n);
        } finally {
            desk.stop();
        }
    }
}
