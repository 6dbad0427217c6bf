/*
 * Base class for the Robolectric tests. Before each test it writes a fixed desk state to a
 * temporary JSON file and starts DeskStub on that file. It then signs the app in by putting the
 * same session cookie into CookieManager and setting web_signed_in. The stub is stopped after each
 * test. Subclasses change the stub through put or desk.save, and deliver push messages through
 * push.
 */
package kr.bralavel.mydesk;

import android.app.Application;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.nio.file.Files;
import java.nio.file.Path;

import desk.DeskStub;
import desk.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test gets the stub desk with its own state, signed in. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeskTest {

    protected Application app;
    protected DeskStub desk;
    /**
     * Holds the starting state only; later changes are made through desk.state and desk.save, so
     * this object goes stale once a test edits the stub.
     */
    protected JSONObject state;

    @Before
    public void startDesk() throws Exception {
        app = Device.app();
        // This session cookie matches the one given to CookieManager below. A test that changes it
        // in the stub gets signed-out replies from then on.
        state = new JSONObject()
                .put("cookie", "session=test").put("csrf", "c1")
                .put("push", new JSONObject().put("enabled", true))
                .put("events", new JSONArray()
                        .put(event("a", "today", "09:00", "아침 회의"))
                        .put(event("b", "today", null, "종일 행사"))
                        .put(event("c", "today+1", "10:00", "내일 통화").put("kind_label", "회의").put("link", "https://meet.invalid/x")))
                .put("todos", new JSONArray().put(new JSONObject().put("title", "어제 할 일").put("date", "today-1")))
                .put("routines", new JSONArray().put(new JSONObject().put("title", "산책").put("done", true)))
                .put("mail", new JSONObject().put("items", new JSONArray().put(mail(10, "첫 메일"))))
                .put("app", new JSONObject().put("build", 1018))
                .put("clip", new JSONObject().put("enabled", true));
        // The stub reads its state from a file, so the JSON is written to a fresh temp file for
        // each test.
        Path file = Files.createTempFile("desk", ".json");
        Files.write(file, state.toString().getBytes("UTF-8"));
        desk = DeskStub.start(file);
        // Without this cookie in the WebView's store, requests would reach the stub without a
        // session.
        CookieManager.getInstance().setCookie(BuildConfig.BASE_URL, "session=test");
        CheckJob.prefs(app).edit().putBoolean("web_signed_in", true).commit();
    }

    @After
    public void stopDesk() {
        desk.stop();
    }

    /** Changes the desk's state. */
    protected void put(String key, Object value) throws Exception {
        // Replaces one key in the stub's current state and saves it. Under org.json rules, a null
        // value removes the key instead.
        desk.save(desk.state().put(key, value));
    }

    protected SharedPreferences prefs() {
        return CheckJob.prefs(app);
    }

    /** A push message, as the messaging service hands it to PushService. */
    static void push(String... keyValues) {
        android.os.Bundle b = new android.os.Bundle();
        // Arguments alternate between key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
        // Each message is handled by a freshly created PushService, the same way a real delivery
        // would call onMessageReceived.
        org.robolectric.Robolectric.buildService(PushService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(b));
    }

    static String header(android.app.DownloadManager.Request request, String name) {
        // Returns the value of the first header with this name, or null when the request has none.
        for (android.util.Pair<String, String> h : org.robolectric.Shadows.shadowOf(request).getRequestHeaders()) {
            if (h.first.equals(name)) return h.second;
        }
        return null;
    }

    static JSONObject event(String key, String date, String time, String title) throws Exception {
        JSONObject e = new JSONObject().put("key", key).put("date", date).put("title", title);
        // A null time leaves the key out entirely, which the widgets show as an all-day item.
        return time == null ? e : e.put("time", time);
    }

    static JSONObject mail(long uid, String subject) throws Exception {
        return new JSONObject().put("uid", uid).put("from", "보낸이").put("subject", subject);
    }
}
