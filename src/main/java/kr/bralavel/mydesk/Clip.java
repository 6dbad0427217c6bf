package kr.bralavel.mydesk;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 폰과 PC 사이의 클립보드·파일 주고받기.
 * 보내기: 글은 /mydesk/clip/text 에 JSON 으로, 파일은 /mydesk/clip/file?name= 에 본문 그대로 올린다.
 * 받기: 푸시(type=clip)의 kind 가 text·link·live·file·image 중 하나다.
 * 파일과 사진은 /mydesk/clip/{id}/file, /mydesk/clip/{id}/image 에서 받는다.
 */
final class Clip {

    /** 이 계정이 보내기를 쓸 수 있는지: 1 쓸 수 있음, 0 못 씀(보내기에 404), -1 아직 모름. */
    private static final String KEY_OK = "clip_ok";
    /** 알림으로 제안된 PC 파일의 id·이름·형식. 받기 단추는 id 만 들고 온다. */
    private static final String KEY_OFFER_ID = "clip_offer_id";
    private static final String KEY_OFFER_NAME = "clip_offer_name";
    private static final String KEY_OFFER_MIME = "clip_offer_mime";
    /** PC 클립보드 글은 10분 뒤 지운다(ClipCopyActivity 와 같은 기준). */
    private static final long LIVE_MS = 600_000L;
    /** 한 파일의 최대 크기. */
    private static final long MAX_FILE = 100L * 1024 * 1024;
    /** PC 다운로드 폴더에 들어가면 위험한 확장자. */
    private static final String[] REFUSED = {
        "exe", "msi", "bat", "cmd", "com", "scr", "pif", "vbs", "js", "jse", "wsf", "ps1", "lnk", "reg", "hta", "jar",
    };

    private Clip() {}

    /** 보내기 전 미리 복사해 둔 파일. */
    static final class Outgoing {
        final String name;
        final String mime;
        final File file;

        Outgoing(String name, String mime, File file) {
            this.name = name;
            this.mime = mime;
            this.file = file;
        }
    }

    /** 사용자에게 그대로 보여 줄 까닭을 담은 실패. */
    static final class SendError extends Exception {
        SendError(String message) { super(message); }
    }

    // ── 보내기 ───────────────

    static int availability(Context c) {
        return CheckJob.prefs(c).getInt(KEY_OK, -1);
    }

    /** 어느 스레드에서나 부를 수 있다. */
    static void toast(Context c, String message) {
        Context app = c.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, message, Toast.LENGTH_SHORT).show());
    }

    /** 클립보드의 글. 없거나 비었으면 null. */
    static String readClipboard(Context c) {
        ClipboardManager cm = c.getSystemService(ClipboardManager.class);
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) return null;
        CharSequence text = clip.getItemAt(0).coerceToText(c);
        return text == null || text.toString().trim().isEmpty() ? null : text.toString();
    }

    /** 글을 PC 클립보드로 보낸다. 네트워크는 따로 스레드에서 돌고 결과는 토스트로 알린다. */
    static void sendText(Context c, String text, boolean quiet) {
        Context app = c.getApplicationContext();
        new Thread(() -> {
            String failure;
            try {
                String csrf = csrf();
                byte[] body = new JSONObject().put("csrf", csrf).put("text", text).toString().getBytes(StandardCharsets.UTF_8);
                failure = upload(app, "/mydesk/clip/text", "application/json; charset=utf-8", csrf, body, null);
            } catch (Exception e) {
                failure = reason(e);
            }
            if (failure != null) toast(app, "PC로 보내지 못했어요 - " + failure);
            else if (!quiet) toast(app, "PC 클립보드로 보냈어요");
        }, "mydesk-clip-text").start();
    }

    static String displayName(Context c, Uri uri) {
        try (Cursor cur = c.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) return cur.getString(0);
        } catch (RuntimeException ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null || last.isEmpty() ? "파일" : last;
    }

    /** 보낼 수 없는 이름이면 그 까닭, 괜찮으면 null. */
    static String refusedName(String name) {
        if (name == null || name.trim().isEmpty()) return "이름이 없는 파일이에요";
        String lower = name.trim().toLowerCase(Locale.ROOT);
        for (String ext : REFUSED) {
            if (lower.endsWith("." + ext)) return "실행할 수 있는 파일(." + ext + ")은 보낼 수 없어요";
        }
        return null;
    }

    /** 보낼 파일을 앱 캐시에 복사한다. 너무 크면 SendError. */
    static Outgoing copyForSending(Context c, Uri uri) throws IOException, SendError {
        String name = Downloads.safeName(displayName(c, uri));
        String mime = c.getContentResolver().getType(uri);
        File out = File.createTempFile("send-", ".part", folder(c, "send"));
        try (InputStream in = c.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) throw new IOException("no stream");
            byte[] buf = new byte[65536];
            long total = 0;
            int r;
            while ((r = in.read(buf)) != -1) {
                total += r;
                if (total > MAX_FILE) throw new SendError(name + " 은(는) 100MB 보다 커서 보낼 수 없어요");
                os.write(buf, 0, r);
            }
        } catch (IOException | SendError | RuntimeException e) {
            out.delete();
            throw e;
        }
        return new Outgoing(name, mime == null ? "application/octet-stream" : mime, out);
    }

    /** 복사해 둔 파일을 차례로 올리고 결과를 알린 뒤 복사본을 지운다. 부른 스레드에서 돈다. */
    static void sendPrepared(Context c, List<Outgoing> files) {
        Context app = c.getApplicationContext();
        String failure = null;
        try {
            String csrf = csrf();
            for (Outgoing f : files) {
                failure = upload(app, "/mydesk/clip/file?name=" + URLEncoder.encode(f.name, "UTF-8"), f.mime, csrf, null, f.file);
                if (failure != null) break;
            }
        } catch (Exception e) {
            failure = reason(e);
        } finally {
            discard(files);
        }
        if (failure != null) toast(app, "PC로 보내지 못했어요 - " + failure);
        else toast(app, files.size() > 1 ? "파일 " + files.size() + "개를 PC로 보냈어요" : "PC로 보냈어요");
    }

    static void discard(List<Outgoing> files) {
        for (Outgoing f : files) f.file.delete();
    }

    // ── 받기 ───────────────

    /** PushService 가 넘긴 type=clip 메시지. */
    static void received(Context c, Map<String, String> d) {
        Context app = c.getApplicationContext();
        String kind = String.valueOf(d.get("kind"));
        String text = d.get("text") == null ? "" : d.get("text");
        long id = parseId(d.get("id"));
        if ("image".equals(kind) && id > 0) {
            CheckJob.fetchClipImage(app, id, d.get("mime"));
        } else if ("file".equals(kind) && id > 0) {
            String name = Downloads.safeName(d.get("name"));
            CheckJob.prefs(app).edit().putLong(KEY_OFFER_ID, id).putString(KEY_OFFER_NAME, name)
                    .putString(KEY_OFFER_MIME, d.get("mime")).apply();
            Intent get = new Intent(app, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_CLIP_DOWNLOAD)
                    .putExtra("id", id).putExtra("notify", Notify.ID_CLIP_FILE);
            Notification.Builder b = Notify.builder(app, Notify.CLIP, "PC에서 보낸 파일", name)
                    .addAction(new Notification.Action.Builder(null, "받기", PendingIntent.getBroadcast(app,
                            Notify.ID_CLIP_FILE, get, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
            Notify.show(app, Notify.ID_CLIP_FILE, Notify.hidden(b, app, Notify.CLIP, "PC에서 파일이 왔어요").build());
        } else if ("link".equals(kind) && (text.startsWith("https://") || text.startsWith("http://"))) {
            Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(text)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Notification.Builder b = Notify.builder(app, Notify.CLIP, "PC에서 보낸 링크", text)
                    .setContentIntent(PendingIntent.getActivity(app, Notify.ID_CLIP_TEXT, browse, PendingIntent.FLAG_IMMUTABLE));
            Notify.show(app, Notify.ID_CLIP_TEXT, Notify.hidden(b, app, Notify.CLIP, "PC에서 링크가 왔어요").build());
        } else if (!text.isEmpty()) {
            // 글과 PC 클립보드는 눌러서 복사한다. 복사할 글은 ClipCopyActivity 가 10분 안에만 쓴다.
            boolean live = "live".equals(kind);
            CheckJob.prefs(app).edit().putString(ClipCopyActivity.KEY_TEXT, text)
                    .putLong("clip_live_text_at", System.currentTimeMillis()).apply();
            int nid = live ? Notify.ID_CLIP_LIVE : Notify.ID_CLIP_TEXT;
            // 복사할 글은 한 칸뿐이라 다른 글을 복사하게 될 반대쪽 복사 알림은 내린다(링크 알림은 둔다).
            int other = live ? Notify.ID_CLIP_TEXT : Notify.ID_CLIP_LIVE;
            cancelCopy(app, other);
            String channel = live ? Notify.CLIP_LIVE : Notify.CLIP;
            Intent copy = new Intent(app, ClipCopyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Notification.Builder b = Notify.builder(app, channel, live ? "PC 클립보드 · 눌러서 복사" : "PC에서 보낸 글 · 눌러서 복사", text)
                    .setContentIntent(PendingIntent.getActivity(app, nid, copy,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            if (live) b.setOnlyAlertOnce(true).setShowWhen(false);
            Notify.show(app, nid, Notify.hidden(b, app, channel, "PC에서 글이 왔어요").build());
        }
    }

    /** 제안된 파일을 다운로드 관리자로 받는다. 알림의 받기 단추에서 온다. */
    static void downloadOffered(Context c, long id, int notify) {
        if (id <= 0) return;
        SharedPreferences p = CheckJob.prefs(c);
        boolean known = p.getLong(KEY_OFFER_ID, -1) == id;
        String name = known ? p.getString(KEY_OFFER_NAME, "download") : "download";
        String mime = known ? p.getString(KEY_OFFER_MIME, null) : null;
        DownloadManager dm = c.getSystemService(DownloadManager.class);
        if (dm != null) {
            dm.enqueue(Downloads.request(c, Api.url("/mydesk/clip/" + id + "/file"), Api.userAgent(), mime, name,
                    Build.VERSION.SDK_INT >= 29, null));
        }
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null && notify != 0) nm.cancel(notify);
    }

    /** PC 가 보낸 사진을 받아 캐시에 두고, 그 content URI 를 클립보드에 넣는다. */
    static void receiveImage(Context c, long id, String mime) {
        HttpURLConnection conn = null;
        try {
            conn = open(Api.url("/mydesk/clip/" + id + "/image"));
            int status = conn.getResponseCode();
            if (status != 200) {
                toast(c, "PC 사진을 받지 못했어요 - HTTP " + status);
                return;
            }
            String type = mime == null || mime.isEmpty() ? String.valueOf(conn.getContentType()) : mime;
            File file = ClipImageProvider.save(c, conn.getInputStream(), type);
            if (file == null) {
                toast(c, "PC 사진이 너무 커서 받지 않았어요");
                return;
            }
            putOnClipboard(c, ClipData.newUri(c.getContentResolver(), "PC 사진", ClipImageProvider.uriFor(file)));
            toast(c, "PC 사진을 클립보드에 넣었어요 - 붙여넣기 하세요");
        } catch (Exception e) {
            toast(c, "PC 사진을 받지 못했어요 - " + reason(e));
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static void putOnClipboard(Context c, ClipData clip) {
        ClipboardManager cm = c.getSystemService(ClipboardManager.class);
        if (cm == null) throw new IllegalStateException("no clipboard");
        cm.setPrimaryClip(clip);
    }

    /** id 의 알림이 복사 알림("… 눌러서 복사")일 때만 내린다. 같은 id 의 링크 알림은 둔다. */
    static void cancelCopy(Context c, int id) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) for (StatusBarNotification n : nm.getActiveNotifications()) {
            CharSequence title = n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
            if (n.getId() == id && title != null && title.toString().endsWith("눌러서 복사")) nm.cancel(id);
        }
    }

    /** 10분 지난 PC 클립보드 글과 그 복사 알림을 지운다(링크 알림은 둔다). */
    static void expire(Context c) {
        SharedPreferences p = CheckJob.prefs(c);
        if (!p.contains(ClipCopyActivity.KEY_TEXT)
                || System.currentTimeMillis() - p.getLong("clip_live_text_at", 0) <= LIVE_MS) return;
        p.edit().remove(ClipCopyActivity.KEY_TEXT).remove("clip_live_text_at").apply();
        cancelCopy(c, Notify.ID_CLIP_LIVE);
        cancelCopy(c, Notify.ID_CLIP_TEXT);
    }

    /** 로그아웃: 클립 관련 값과 캐시 파일을 모두 지운다. */
    static void forget(Context c) {
        SharedPreferences p = CheckJob.prefs(c);
        SharedPreferences.Editor e = p.edit();
        for (String key : p.getAll().keySet()) if (key.startsWith("clip_")) e.remove(key);
        e.apply();
        for (File dir : new File[]{ClipImageProvider.folder(c), folder(c, "send")}) {
            File[] files = dir.listFiles();
            if (files != null) for (File f : files) f.delete();
        }
    }

    // ── 서버 ───────────────

    private static File folder(Context c, String name) {
        File f = new File(c.getCacheDir(), name);
        if (!f.isDirectory()) f.mkdirs();
        return f;
    }

    private static long parseId(String value) {
        try { return Long.parseLong(value); } catch (RuntimeException e) { return -1; }
    }

    /** MailActionReceiver 처럼 push-token 응답에서 csrf 를 받는다. */
    private static String csrf() throws Api.SignedOut, SendError {
        JSONObject account = Api.get("/mydesk/account/push-token");
        String csrf = account == null ? "" : account.optString("csrf", "");
        if (csrf.isEmpty()) throw new SendError(Api.lastError.isEmpty() ? "서버에 연결하지 못했어요" : Api.lastError);
        return csrf;
    }

    /** 세션 쿠키를 붙인 연결. 리디렉션은 따르지 않는다(로그인 페이지로 가면 로그인이 풀린 것). */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("User-Agent", Api.userAgent());
        String cookie = CookieManager.getInstance().getCookie(Api.HOME);
        if (cookie != null) conn.setRequestProperty("Cookie", cookie);
        return conn;
    }

    /** 본문(bytes 또는 file)을 POST 한다. 성공이면 null, 아니면 보여 줄 까닭. 답에 따라 사용 가능 여부를 적는다. */
    private static String upload(Context c, String path, String type, String csrf, byte[] bytes, File file) throws IOException {
        HttpURLConnection conn = open(Api.url(path));
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", type);
            conn.setRequestProperty("X-CSRF-Token", csrf);
            if (file != null) conn.setFixedLengthStreamingMode(file.length());
            try (OutputStream os = conn.getOutputStream()) {
                if (bytes != null) os.write(bytes);
                else try (InputStream in = new FileInputStream(file)) {
                    byte[] buf = new byte[65536];
                    int r;
                    while ((r = in.read(buf)) != -1) os.write(buf, 0, r);
                }
            }
            int status = conn.getResponseCode();
            if (status == 404) {
                CheckJob.prefs(c).edit().putInt(KEY_OK, 0).apply();
                return "이 계정에서는 PC로 보내기를 쓸 수 없어요";
            }
            if (status == 401 || (status / 100 == 3 && String.valueOf(conn.getHeaderField("Location")).contains("/login"))) {
                return "앱에서 다시 로그인해 주세요";
            }
            if (status != 200) return "HTTP " + status;
            CheckJob.prefs(c).edit().putInt(KEY_OK, 1).apply();
            return null;
        } finally {
            conn.disconnect();
        }
    }

    private static String reason(Exception e) {
        if (e instanceof Api.SignedOut) return "앱에서 다시 로그인해 주세요";
        if (e instanceof SendError) return e.getMessage();
        return Api.friendly(e);
    }
}
