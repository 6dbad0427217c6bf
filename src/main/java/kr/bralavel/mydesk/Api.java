/*
 * Wraps HTTP calls to the backend and holds the URL rules that decide which addresses belong to
 * the desk service. Requests attach the WebView cookie for HOME and a fixed User-Agent. ask and
 * get follow up to two redirects themselves and report a lost session through Reply.signedOut or
 * the SignedOut exception, while postJson makes a single POST. parse, deskPath and afterMount
 * reduce an address to a path on the current host, accepting old hosts only under /mydesk, and the
 * classifiers and rewriters build on that path. Requests record their failure reason in the shared
 * lastError.
 */
package kr.bralavel.mydesk;

import android.net.Uri;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** /mydesk 백엔드를 세션 쿠키와 함께 호출하는 공용 도우미. */
final class Api {

    static final String BASE = BuildConfig.BASE_URL;
    static final String HOME = "https://www.alldock.kr/home";

    /** 마지막 요청의 실패 사유. */
    static volatile String lastError = "";

    private Api() {}

    /** 요청에 붙이는 앱 전용 User-Agent. */
    static String userAgent() {
        // With the shown BuildConfig this gives MyDeskAndroid/1.0.1018.
        return "MyDeskAndroid/" + BuildConfig.VERSION_NAME;
    }

    /** 세션 쿠키를 붙여 JSON을 POST한다. 한 번만 시도하고 200이면 true를 돌려준다. */
    static boolean postJson(String path, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url(path)).openConnection();
            // Redirects are not followed here, so any 3xx reply, including one to a login page,
            // counts as failure with lastError such as HTTP 302.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", userAgent());
            // The session cookie comes from the WebView CookieManager for HOME, so these requests
            // share the login made in the web view. Without a cookie the request goes out without
            // a session.
            String cookie = CookieManager.getInstance().getCookie(HOME);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            conn.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            // getResponseCode sends the written body and waits for the reply; the 15-second
            // connect and 20-second read limits bound that wait.
            int status = conn.getResponseCode();
            if (status != 200) lastError = "HTTP " + status;
            return status == 200;
        } catch (Exception e) {
            lastError = e.getClass().getSimpleName();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** 로그인이 풀린 경우 전용 예외로 알려, 호출부가 로그아웃 전환을 하게 합니다. */
    static JSONObject get(String pathWithQuery) throws SignedOut {
        Reply reply = ask(pathWithQuery);
        // Only session loss becomes the exception. Every other failure returns a null json, so
        // callers must still check for null.
        if (reply.signedOut) throw new SignedOut();
        return reply.json;
    }

    /** 로그인 상태까지 구분해서 알려 주는 요청. 실패 이유는 status와 error 값으로 구분합니다. */
    static Reply ask(String pathWithQuery) {
        return fetch(url(pathWithQuery), 0);
    }

    /**
     * depth counts the redirects already followed. Because the check is depth < 2, at most three
     * requests are made: the original and two hops.
     */
    private static Reply fetch(String absoluteUrl, int depth) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(absoluteUrl).openConnection();
            // 리디렉션을 손수 따라갑니다.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", userAgent());
            String cookie = CookieManager.getInstance().getCookie(HOME);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            int status = conn.getResponseCode();
            if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308 || status == 401) {
                String location = conn.getHeaderField("Location");
                // A 401, or a redirect whose Location contains /login, means the session is gone.
                // This is reported through signedOut rather than as a plain error.
                if (status == 401 || (location != null && location.contains("/login"))) {
                    lastError = "로그인 필요";
                    return new Reply(null, true, status, lastError);
                }
                // Only redirects to non-public desk addresses are followed, rewritten onto the
                // current host by toHome. A redirect elsewhere, a missing Location or a third hop
                // ends with the HTTP status as the error.
                if (location != null && depth < 2 && isDeskUrl(location)) {
                    return fetch(toHome(location), depth + 1);
                }
                lastError = "HTTP " + status;
                return new Reply(null, false, status, lastError);
            }
            if (status != 200) { lastError = "HTTP " + status; return new Reply(null, false, status, lastError); }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                    // The size check runs after each 8192-byte chunk, so reading stops once the
                    // body passes 2,000,000 bytes, overshooting by at most one chunk.
                    if (buffer.size() > 2_000_000) {
                        lastError = "응답이 너무 커요";
                        return new Reply(null, false, status, lastError);
                    }
                }
                // Success clears lastError. A body that is not a JSON object throws JSONException,
                // which the catch maps through friendly with status 0.
                lastError = "";
                return new Reply(new JSONObject(buffer.toString(StandardCharsets.UTF_8.name())), false, status, "");
            }
        } catch (Exception e) { lastError = friendly(e); return new Reply(null, false, 0, lastError); }
        finally { if (conn != null) conn.disconnect(); }
    }

    /** 네트워크 실패를 사용자용 한국어 설명으로 바꿉니다. */
    static String friendly(Exception e) {
        // Order matters: UnknownHostException and SocketTimeoutException are IOException
        // subclasses, so they must be tested before the generic IOException case.
        if (e instanceof UnknownHostException) return "인터넷 연결 없음";
        if (e instanceof SocketTimeoutException) return "서버 응답이 늦어요";
        if (e instanceof IOException) return "연결이 끊겼어요";
        if (e instanceof JSONException) return "서버 응답을 읽지 못했어요";
        return "연결 오류";
    }

    /** https이고 사용자 정보·포트·점 경로 조각이 없는 주소만 Uri로 돌려줍니다. */
    static Uri parse(String value) {
        if (value == null || value.indexOf('\\') >= 0) return null;
        Uri uri;
        try { uri = Uri.parse(value); } catch (RuntimeException ignored) { return null; }
        if (!"https".equalsIgnoreCase(uri.getScheme())) return null;

        String authority = uri.getEncodedAuthority();
        // An @ would carry user info and a : an explicit port, so any authority containing either
        // is rejected.
        if (authority == null || authority.contains("@") || authority.contains(":")) return null;

        String path = uri.getEncodedPath();
        if (path != null) {
            for (String segment : path.split("/", -1)) {
                // Percent-encoded dots are folded case-insensitively before the check, so a
                // segment such as %2E%2e counts as .. and rejects the address.
                String clean = segment.toLowerCase(Locale.ROOT).replace("%2e", ".");
                if (clean.equals(".") || clean.equals("..")) return null;
            }
        }
        return uri;
    }

    private static boolean hostIn(Uri uri, String[] hosts) {
        String raw = uri.getHost();
        if (raw == null) return false;
        // Hosts match case-insensitively but exactly, so a subdomain of a listed host does not
        // match.
        String host = raw.toLowerCase(Locale.ROOT);
        for (String allowed : hosts) if (allowed.equals(host)) return true;
        return false;
    }

    private static boolean under(String value, String scope) {
        // For example, scope /mail accepts /mail and /mail/3 but not /mailbox.
        return value.equals(scope) || value.startsWith(scope + "/");
    }

    private static boolean underAny(String value, String[] scopes) {
        for (String scope : scopes) if (under(value, scope)) return true;
        return false;
    }

    private static final String MOUNT = "/mydesk";
    private static final String[] OLD_HOSTS = {"www.bralavel.kr", "bralavel.kr"};
    private static final String[] NEW_HOSTS = {"www.alldock.kr", "alldock.kr"};
    private static final String[] PUBLIC_PATHS = {
            "/intro", "/download", "/guide", "/about", "/licenses", "/sitemap", "/privacy", "/terms",
            "/board", "/updates", "/bugs", "/static", "/mydesk/static", "/robots.txt", "/favicon", "/.well-known"};
    private static final String[] SIGNED_OUT_PATHS = {"/login", "/signup"};
    private static final String[] IN_APP_LOGIN_HOSTS = {"nid.naver.com", "kauth.kakao.com", "accounts.kakao.com"};

    /** 상대 경로를 현재 호스트 기준 절대 URL로 변환합니다. 그 밖의 값은 홈 주소가 됩니다. */
    static String url(String path) {
        // Only a single leading slash is accepted. Empty, relative or protocol-relative input such
        // as //host falls back to HOME.
        if (path == null || path.isEmpty() || !path.startsWith("/") || path.startsWith("//")) return HOME;
        String after = afterMount(path);
        // Examples: /mydesk/mail becomes BASE + /mail, and /mydesk/ becomes HOME. /mydesk?x=1
        // becomes HOME + ?x=1. /mydeskx is not under the mount, so it becomes BASE + /mydeskx.
        if (after != null) path = after;
        if (path.isEmpty() || path.equals("/")) return HOME;
        if (path.charAt(0) == '?' || path.charAt(0) == '#') return HOME + path;
        if (path.startsWith("/?") || path.startsWith("/#")) return HOME + path.substring(1);
        return BASE + path;
    }

    /** 새 호스트 주소는 경로를, 옛 호스트 주소는 /mydesk 아래 경로만 현재 기준 경로로 돌려줍니다. */
    static String deskPath(String target) {
        Uri url = parse(target);
        if (url == null) return null;
        String path = url.getEncodedPath() == null ? "" : url.getEncodedPath();
        // New hosts return their full path, with an empty path mapped to /. Old hosts count only
        // under /mydesk, with the bare mount mapped to /home, and any other host gives null.
        if (hostIn(url, NEW_HOSTS)) return path.isEmpty() ? "/" : path;
        if (!hostIn(url, OLD_HOSTS)) return null;
        String after = afterMount(path);
        return after == null ? null : (after.isEmpty() || after.equals("/") ? "/home" : after);
    }

    static boolean isDeskUrl(String target) {
        String path = deskPath(target);
        // Public paths are excluded, so an intro page or static asset is not treated as a desk
        // page even on the new host.
        return path != null && !underAny(path, PUBLIC_PATHS);
    }

    /** 옛 호스트와 현재 호스트의 주소를 현재 호스트 주소로 정규화합니다. */
    static String toHome(String target) {
        Uri url = parse(target);
        String path = deskPath(target);
        // Addresses that fail parse, or are not on a known host, come back unchanged.
        if (url == null || path == null) return target;
        // A root path becomes /home, and the encoded query and fragment are copied as they were.
        // For example, a new-host address with path / and query tab=1 becomes BASE + /home?tab=1.
        StringBuilder out = new StringBuilder(BASE).append(path.equals("/") ? "/home" : path);
        if (url.getEncodedQuery() != null) out.append('?').append(url.getEncodedQuery());
        if (url.getEncodedFragment() != null) out.append('#').append(url.getEncodedFragment());
        return out.toString();
    }

    static boolean isSignedOutPage(String target) {
        String path = deskPath(target);
        return path != null && underAny(path, SIGNED_OUT_PATHS);
    }

    static boolean isPublicPage(String target) {
        String path = deskPath(target);
        return path != null && underAny(path, PUBLIC_PATHS);
    }

    /** 주소의 경로가 주어진 경로 아래에 있는지 검사합니다. */
    static boolean deskPathUnder(String target, String scope) {
        String path = deskPath(target);
        return path != null && under(path, scope);
    }

    /** 네이버·카카오 로그인 호스트의 주소인지 검사합니다. */
    static boolean isInAppLogin(String target) {
        // Matches only the exact listed login hosts over https; subdomains and other schemes are
        // rejected.
        Uri url = parse(target);
        return url != null && hostIn(url, IN_APP_LOGIN_HOSTS);
    }

    static boolean isGoogleSignIn(String target) {
        return deskPathUnder(target, "/auth/google");
    }

    /** 상대 경로나 주소를 보호 영역의 절대 주소로 바꿉니다. 그렇지 않으면 홈 주소를 돌려줍니다. */
    static String absolute(String target) {
        if (target == null || target.isEmpty()) return HOME;
        // A relative path goes through url and is kept only if the result is a non-public desk
        // address. For example, /intro resolves to BASE + /intro, which is public, so HOME is
        // returned.
        if (target.startsWith("/") && !target.startsWith("//") && !target.contains("://")) {
            String value = url(target);
            return isDeskUrl(value) ? value : HOME;
        }
        return isDeskUrl(target) ? toHome(target) : HOME;
    }

    /** 외부 기본 브라우저로 넘길 호스트 값을 먼저 검사합니다. */
    static String forOutsideLink(String target) {
        if (!isDeskUrl(target)) return HOME;
        String home = toHome(target);
        String path = deskPath(home);
        if (path == null) return HOME;
        // 메일 상세 경로는 메일 목록으로 돌린다.
        if (path.startsWith("/mail/")) return BASE + "/mail";
        return home;
    }

    /** 로그인 상태가 사라진 응답을 호출부에 알리기 위한 신호 예외. */
    static final class SignedOut extends Exception {}

    /** /mydesk 뒤의 나머지 경로를 돌려줍니다. mount 아래가 아니면 null입니다. */
    private static String afterMount(String path) {
        if (path == null || !path.startsWith(MOUNT)) return null;
        String rest = path.substring(MOUNT.length());
        // The character after the mount must end the path or be /, ? or #, so /mydesk2 is not
        // treated as under the mount.
        return rest.isEmpty() || rest.charAt(0) == '/' || rest.charAt(0) == '?' || rest.charAt(0) == '#'
                ? rest : null;
    }

    /**
     * 네트워크 결과를 HTTP 상태, 로그인 상태, 본문 JSON으로 구분합니다.
     * 세션 만료는 예외 대신 signedOut으로 알려 호출부가 직접 로그아웃 전환을 하게 합니다.
     */
    static final class Reply {
        final JSONObject json;
        final boolean signedOut;
        final int status;
        final String error;

        Reply(JSONObject json, boolean signedOut, int status, String error) {
            this.json = json;
            this.signedOut = signedOut;
            this.status = status;
            // error is normalized to empty so callers need no null check. json is non-null only
            // for a 200 reply whose body parsed.
            this.error = error == null ? "" : error;
        }
    }
}
