package desk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.bralavel.mydesk.BuildConfig;

/**
 * Stand-in for the web desk at BuildConfig.BASE_URL, which can't be had here: an HTTPS server on
 * 127.0.0.1:443 answering the paths the app calls, computed from a JSON state file that is read on
 * every request and written back when the app changes something. Sign-in is a stand-in too: the
 * state's "cookie" is the session; without it a request is redirected to /login, and a POST whose
 * csrf is not the state's "csrf" is refused with 403.
 *
 * <p>The setting that points the app here: the JVM resolves the desk's host through the hosts file
 * written by {@link #start} (-Djdk.net.hosts.file) and trusts the build's self-signed certificate
 * (-Djavax.net.ssl.trustStore); both live in the folder named by the test.tls.dir property.
 *
 * <p>Dates in the state are ISO days or "today", "today+N", "today-N", in the app's zone (Seoul).
 */
public final class DeskStub {

    static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
    private static final Pattern QUICK = Pattern.compile("/mail/(\\d+)/quick");
    private static final Pattern CLIP_GET = Pattern.compile("/clip/(\\d+)/(file|image)");

    private final Path state;
    private final HttpsServer server;

    private DeskStub(Path state, HttpsServer server) {
        this.state = state;
        this.server = server;
    }

    /** Writes the hosts file, then serves {@code state} until {@link #stop}. */
    public static DeskStub start(Path state) throws Exception {
        Path tls = Paths.get(System.getProperty("test.tls.dir", "target/tls"));
        String host = URI.create(BuildConfig.BASE_URL).getHost();
        Files.write(tls.resolve("hosts"), ("127.0.0.1 " + host + "\n127.0.0.1 localhost\n").getBytes(StandardCharsets.UTF_8));
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(tls.resolve("server.jks").toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        DeskStub stub = new DeskStub(state, server);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    /** The current state, as the app left it. */
    public synchronized JSONObject state() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(state), StandardCharsets.UTF_8));
    }

    public synchronized void save(JSONObject s) throws IOException, JSONException {
        Files.write(state, s.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    // ── requests ──────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (this) {
                route(ex, state());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, JSONObject s) throws Exception {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        if (!cookie.contains(s.optString("cookie", "\u0000"))) {
            ex.getResponseHeaders().add("Location", BuildConfig.BASE_URL + "/login?next=" + URLEncoder.encode(path, "UTF-8"));
            send(ex, 302, "text/plain", new byte[0], null);
            return;
        }
        boolean post = "POST".equals(ex.getRequestMethod());
        byte[] body = post ? ex.getRequestBody().readAllBytes() : new byte[0];
        JSONObject json = null;
        String csrf = ex.getRequestHeaders().getFirst("X-CSRF-Token");
        if (post && String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json")) {
            json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            csrf = json.optString("csrf", null);
        }
        if (post && !s.optString("csrf").equals(csrf)) {
            json(ex, 403, new JSONObject().put("error", "csrf"));
            return;
        }
        LocalDate today = LocalDate.now(SEOUL);
        Matcher quick = QUICK.matcher(path);
        Matcher clip = CLIP_GET.matcher(path);
        if (path.equals("/calendar/today.json")) {
            JSONObject out = new JSONObject().put("date", today.toString()).put("events", dayEvents(s, today));
            if ("next=1".equals(query)) {
                out.put("next_day", new JSONObject().put("date", today.plusDays(1).toString())
                        .put("events", dayEvents(s, today.plusDays(1))));
            }
            json(ex, 200, out);
        } else if (path.equals("/todos/today.json")) {
            json(ex, 200, todos(s, today));
        } else if (path.equals("/calendar/month.json")) {
            json(ex, 200, month(s, YearMonth.parse(query.substring(query.indexOf('=') + 1))));
        } else if (path.equals("/mail/latest.json")) {
            JSONObject mail = s.optJSONObject("mail");
            if (mail == null) { json(ex, 404, new JSONObject().put("error", "no mail")); return; }
            JSONArray items = new JSONArray();
            for (JSONObject m : sorted(mail.optJSONArray("items"), "uid", true)) {
                if ("inbox".equals(m.optString("folder", "inbox"))) items.put(m);
            }
            json(ex, 200, new JSONObject().put("configured", mail.optBoolean("configured", true)).put("items", items));
        } else if (post && quick.matches()) {
            JSONObject m = find(s.optJSONObject("mail") == null ? null : s.getJSONObject("mail").optJSONArray("items"),
                    "uid", quick.group(1));
            String action = json.optString("action");
            if (m == null) { json(ex, 404, new JSONObject().put("error", "no such mail")); return; }
            if (action.equals("read")) m.put("seen", true);
            else if (action.equals("trash") || action.equals("spam")) m.put("folder", action);
            else { json(ex, 400, new JSONObject().put("error", "action")); return; }
            save(s);
            json(ex, 200, new JSONObject().put("ok", true));
        } else if (path.equals("/account/android-app.json")) {
            JSONObject app = s.optJSONObject("app");
            json(ex, 200, app == null ? new JSONObject().put("available", false)
                    : new JSONObject().put("available", true).put("build", app.optInt("build"))
                    .put("version", app.optString("version")).put("can_download", true));
        } else if (path.equals("/account/push-token")) {
            JSONObject push = s.optJSONObject("push") == null ? new JSONObject() : s.getJSONObject("push");
            if (post) {
                JSONArray tokens = push.optJSONArray("tokens") == null ? new JSONArray() : push.getJSONArray("tokens");
                tokens.put(new JSONObject().put("token", json.optString("token")).put("device", json.optString("device")));
                s.put("push", push.put("tokens", tokens));
                save(s);
                json(ex, 200, new JSONObject().put("ok", true));
            } else {
                json(ex, 200, new JSONObject().put("enabled", push.optBoolean("enabled")).put("csrf", s.optString("csrf")));
            }
        } else if (path.startsWith("/clip/") && !clipEnabled(s)) {
            json(ex, 404, new JSONObject().put("error", "clip is off for this account"));
        } else if (post && (path.equals("/clip/text") || path.equals("/clip/file"))) {
            JSONObject clipState = s.getJSONObject("clip");
            JSONArray sent = clipState.optJSONArray("sent") == null ? new JSONArray() : clipState.getJSONArray("sent");
            sent.put(path.equals("/clip/text") ? new JSONObject().put("text", json.optString("text"))
                    : new JSONObject().put("name", URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8"))
                    .put("size", body.length).put("mime", ex.getRequestHeaders().getFirst("Content-Type")));
            clipState.put("sent", sent);
            save(s);
            json(ex, 200, new JSONObject().put("ok", true));
        } else if (clip.matches()) {
            JSONObject item = s.getJSONObject("clip").optJSONObject(clip.group(2) + "s");
            item = item == null ? null : item.optJSONObject(clip.group(1));
            if (item == null) { json(ex, 404, new JSONObject().put("error", "gone")); return; }
            byte[] bytes = item.has("base64") ? Base64.getDecoder().decode(item.getString("base64"))
                    : item.optString("text").getBytes(StandardCharsets.UTF_8);
            String disposition = item.has("name")
                    ? "attachment; filename*=UTF-8''" + URLEncoder.encode(item.getString("name"), "UTF-8").replace("+", "%20") : null;
            send(ex, 200, item.optString("mime", "application/octet-stream"), bytes, disposition);
        } else {
            json(ex, 404, new JSONObject().put("error", "not found"));
        }
    }

    // ── answers from the state ─────────────────────────

    private static boolean clipEnabled(JSONObject s) {
        JSONObject clip = s.optJSONObject("clip");
        return clip != null && clip.optBoolean("enabled", true);
    }

    /** "today", "today+N", "today-N" or an ISO day. */
    static LocalDate day(String value) {
        if (value == null || value.isEmpty()) return null;
        if (!value.startsWith("today")) return LocalDate.parse(value);
        String rest = value.substring(5);
        return LocalDate.now(SEOUL).plusDays(rest.isEmpty() ? 0 : Integer.parseInt(rest.replace("+", "")));
    }

    private static boolean covers(JSONObject e, LocalDate d) {
        LocalDate start = day(e.optString("date"));
        LocalDate end = e.has("end") ? day(e.optString("end")) : start;
        return start != null && !d.isBefore(start) && !d.isAfter(end);
    }

    /** One day's events, all-day ones first, then by time. */
    private static JSONArray dayEvents(JSONObject s, LocalDate d) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject e : sorted(s.optJSONArray("events"), "time", false)) {
            if (!covers(e, d)) continue;
            JSONObject o = new JSONObject().put("key", e.optString("key")).put("title", e.optString("title"))
                    .put("time", e.has("time") ? e.get("time") : JSONObject.NULL)
                    .put("kind", e.optString("kind", "event")).put("kind_label", e.optString("kind_label"))
                    .put("url", "/mydesk/?day=" + d);
            if (e.has("link")) o.put("link", e.getString("link"));
            out.put(o);
        }
        return out;
    }

    private static JSONObject todos(JSONObject s, LocalDate today) throws JSONException {
        String now = LocalTime.now(SEOUL).toString().substring(0, 5);
        JSONArray todos = new JSONArray();
        for (JSONObject t : sorted(s.optJSONArray("todos"), "due_time", false)) {
            LocalDate due = day(t.optString("date", "today"));
            if (t.optBoolean("done") || due.isAfter(today)) continue;
            String time = t.optString("due_time");
            boolean overdue = due.isBefore(today) || (!time.isEmpty() && time.compareTo(now) < 0);
            todos.put(new JSONObject().put("title", t.optString("title")).put("due_time", time).put("overdue", overdue));
        }
        JSONArray routines = new JSONArray();
        JSONArray all = s.optJSONArray("routines");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject r = all.getJSONObject(i);
            routines.put(new JSONObject().put("title", r.optString("title")).put("done", r.optBoolean("done")));
        }
        return new JSONObject().put("date", today.toString()).put("todos", todos).put("routines", routines);
    }

    private static JSONObject month(JSONObject s, YearMonth ym) throws JSONException {
        JSONObject days = new JSONObject();
        List<JSONObject> events = sorted(s.optJSONArray("events"), "time", false);
        for (int d = 1; d <= ym.lengthOfMonth(); d++) {
            LocalDate day = ym.atDay(d);
            JSONArray items = new JSONArray();
            boolean highlight = false;
            for (JSONObject e : events) {
                if (!covers(e, day)) continue;
                items.put(new JSONObject().put("title", e.optString("title"))
                        .put("start", day(e.optString("date")).toString()).put("color", e.optString("color", "#2563eb")));
                highlight |= e.optBoolean("important");
            }
            if (items.length() > 0) {
                days.put(day.toString(), new JSONObject().put("count", items.length()).put("items", items).put("highlight", highlight));
            }
        }
        JSONObject holidays = new JSONObject();
        JSONObject all = s.optJSONObject("holidays");
        if (all != null) for (String key : iterable(all)) {
            LocalDate d = day(key);
            if (YearMonth.from(d).equals(ym)) holidays.put(d.toString(), all.getString(key));
        }
        return new JSONObject().put("month", ym.toString()).put("days", days).put("holidays", holidays);
    }

    // ── helpers ───────────────────────────────────────

    private static Iterable<String> iterable(JSONObject o) {
        List<String> keys = new ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }

    private static List<JSONObject> sorted(JSONArray array, String key, boolean descending) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optJSONObject(i));
        Comparator<JSONObject> by = key.equals("uid") ? Comparator.comparingLong(o -> o.optLong(key))
                : Comparator.comparing(o -> o.optString(key));
        list.sort(descending ? by.reversed() : by);
        return list;
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (value.equals(array.optJSONObject(i).optString(key))) return array.optJSONObject(i);
        }
        return null;
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, String disposition) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        if (disposition != null) ex.getResponseHeaders().add("Content-Disposition", disposition);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
