/*
 * Tests MainActivity's WebView: which address each launch intent loads and how the WebViewClient
 * splits clicked links between the WebView and other apps. It also covers how finished pages set
 * or clear the sign-in state, how downloads and shared text are handed on, and what the
 * notification-test action starts. start builds the activity and keeps its controller for
 * newIntent and back presses. loaded reads the last URL, and click asks the client whether it
 * takes over a navigation.
 */
package kr.bralavel.mydesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import desk.Device;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends DeskTest {

    /**
     * Kept so that later intents can be delivered to the same activity through newIntent.
     */
    private ActivityController<MainActivity> main;

    private WebView start(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
        return main.get().findViewById(R.id.web);
    }

    private static String loaded(WebView web) {
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Builds a GET request for the main frame that carries a user gesture, then asks
     * shouldOverrideUrlLoading about it. false means the WebView loads the page itself; true means
     * the app handled it somewhere else.
     */
    private static boolean click(WebView web, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request);
    }

    @Test
    public void opensHomeTrustedUrlsAndLinksAndStepsBack() {
        WebView web = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(Api.HOME, loaded(web));
        // an extra that this app did not make is ignored
        main.newIntent(new Intent().putExtra("url", "/mydesk/mail"));
        assertEquals(Api.HOME, loaded(web));
        // Only an intent passed through Notify.trust has its url extra honoured, and the /mydesk
        // prefix is mapped onto the base URL.
        main.newIntent(Notify.trust(app, new Intent().putExtra("url", "/mydesk/mail")));
        assertEquals(BuildConfig.BASE_URL + "/mail", loaded(web));
        // A view intent for an outside host falls back to HOME, while a relative /mydesk path is
        // mapped like the trusted extra.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://evil.invalid/x")));
        assertEquals(Api.HOME, loaded(web));
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("/mydesk/todos")));
        assertEquals(BuildConfig.BASE_URL + "/todos", loaded(web));

        shadowOf(web).setCanGoBack(true);
        // With history, back calls goBack once and keeps the activity. Without history, back
        // finishes it.
        main.get().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(main.get().isFinishing());
        shadowOf(web).setCanGoBack(false);
        main.get().onBackPressed();
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void keepsDeskAndLoginLinksAndSendsTheRestOut() {
        WebView web = start(new Intent(Intent.ACTION_MAIN));
        // Desk pages and the in-app login page stay in the WebView.
        assertFalse(click(web, BuildConfig.BASE_URL + "/mail"));
        assertFalse(click(web, "https://nid.naver.com/oauth"));
        // Google sign-in leaves the WebView: an activity is started with the same address.
        assertTrue(click(web, BuildConfig.BASE_URL + "/auth/google?next=/home"));
        assertEquals(BuildConfig.BASE_URL + "/auth/google?next=/home", shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(click(web, "https://example.invalid/page"));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.invalid/page", out.getDataString());

        // checkActivities(true) makes starting an activity that nothing can resolve fail, so the
        // click ends in the no_app toast instead.
        shadowOf(app).checkActivities(true);
        assertTrue(click(web, "https://example.invalid/none"));
        assertEquals(app.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());

        // The colours link is handled in the app, and %23 arrives decoded as # in the saved
        // values.
        assertTrue(click(web, WidgetColors.LINK + "?mode=dark&dark=%23112233"));
        assertEquals("dark", prefs().getString("widget_mode", ""));
        assertEquals("#112233", prefs().getString("widget_dark", ""));
    }

    @Test
    public void followsTheSignInStateOfFinishedPages() throws Exception {
        prefs().edit().putBoolean("web_signed_in", false).commit();
        WebView web = start(new Intent(Intent.ACTION_MAIN));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // the app opened a moment ago and its own check already ran: signing in still queues one
        app.getSystemService(JobScheduler.class).cancelAll();
        client.onPageFinished(web, Api.HOME);
        assertTrue(Account.signedIn(app));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(2));

        prefs().edit().putString("push_token_sent", "t").putLong("mail_last_uid", 5).commit();
        // A login page marks the app signed out and drops push_token_sent and mail_last_uid along
        // with it.
        client.onPageFinished(web, BuildConfig.BASE_URL + "/login?next=/home");
        assertFalse(Account.signedIn(app));
        assertFalse(prefs().contains("push_token_sent"));
        assertFalse(prefs().contains("mail_last_uid"));
    }

    @Test
    public void queuesDownloadsWithTheSession() {
        WebView web = start(new Intent(Intent.ACTION_MAIN));
        // The file name comes from the Content-Disposition value and becomes the download title;
        // the session cookie is attached as for the clip download.
        shadowOf(web).getDownloadListener().onDownloadStart(BuildConfig.BASE_URL + "/files/3",
                "UA", "attachment; filename=\"보고서.pdf\"", "application/pdf", 10);
        ShadowDownloadManager dm = shadowOf(app.getSystemService(DownloadManager.class));
        DownloadManager.Request request = dm.getRequest(0);
        assertEquals("보고서.pdf", shadowOf(request).getTitle());
        assertEquals("session=test", header(request, "Cookie"));
        assertEquals(app.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hands_sharedTextToTheInboxOnce() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "제목").putExtra(Intent.EXTRA_TEXT, "본문");
        Robolectric.buildActivity(ShareActivity.class, send.setClass(app, ShareActivity.class)).setup();
        // ShareActivity hands the text on by starting MainActivity, and the test builds
        // MainActivity from that intent.
        Intent open = shadowOf(app).getNextStartedActivity();
        WebView web = start(open);
        assertEquals(BuildConfig.BASE_URL + "/inbox?shared=1", loaded(web));
        Object bridge = shadowOf(web).getJavascriptInterface("MyDeskApp");
        // Subject and body are joined by a newline. The second call returns an empty string, so
        // the text is handed over only once.
        assertEquals("제목\n본문", bridge.getClass().getMethod("sharedText").invoke(bridge));
        assertEquals("", bridge.getClass().getMethod("sharedText").invoke(bridge));
    }

    @Test
    public void testNotifyActionRunsTheNotificationTest() throws Exception {
        // The custom action runs the notification test straight away and shows the test_started
        // toast.
        start(new Intent("kr.bralavel.mydesk.TEST_NOTIFY"));
        assertEquals(app.getString(R.string.test_started), ShadowToast.getTextOfLatestToast());
        Device.settle();
        String all = String.join("\n", Device.notifications());
        assertTrue(all, all.contains("시험 · 10분 뒤 14:00 · 회의"));
        assertTrue(all, all.contains("알림 시험 결과"));
        assertTrue(all, all.contains("✓ 서버 연결 · 로그인 정상 - 오늘 일정 2개 · 할 일 1개"));
        // The notification test leaves exactly one alarm scheduled.
        assertEquals(1, shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());
    }
}
