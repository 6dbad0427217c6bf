/*
 * Works out a file name for a download and builds a DownloadManager request that saves it.
 * fileName tries the Content-Disposition header first, preferring filename* over plain filename,
 * then falls back to URLUtil.guessFileName, and always passes the result through safeName. request
 * adds the WebView cookies only for URLs that Api.deskPath accepts, then saves either to the
 * public Downloads folder or to the app's own one.
 */
package kr.bralavel.mydesk;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Downloads {
    /**
     * Group 1 is the charset and group 2 the percent-encoded value; the language tag between the
     * quotes is skipped, so filename*=UTF-8''a%20b.txt yields "UTF-8" and "a%20b.txt".
     */
    private static final Pattern NAME_STAR = Pattern.compile(
            "(?i)filename\\*\\s*=\\s*([^']*)'[^']*'([^;\\s]+)");
    /**
     * Takes either the quoted value (group 1) or a bare token (group 2), and only where filename
     * starts the header or follows a semicolon.
     */
    private static final Pattern NAME_PLAIN = Pattern.compile(
            "(?i)(?:^|;)\\s*filename\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]+))");

    private Downloads() {
    }

    static String fileName(String url, String disposition, String mime) {
        String name = fromDisposition(disposition);
        if (name == null || name.trim().isEmpty()) {
            name = URLUtil.guessFileName(url, disposition, mime);
        }
        return safeName(name);
    }

    static String fromDisposition(String disposition) {
        if (disposition == null) return null;
        Matcher star = NAME_STAR.matcher(disposition);
        if (star.find()) {
            String charset = star.group(1).trim();
            if (charset.isEmpty()) charset = "UTF-8";
            String decoded = percentDecode(star.group(2), charset);
            // A blank result or a failed decode falls through to the plain filename parameter.
            if (decoded != null && !decoded.trim().isEmpty()) return decoded;
        }
        Matcher plain = NAME_PLAIN.matcher(disposition);
        if (plain.find()) {
            return plain.group(1) != null ? plain.group(1) : plain.group(2);
        }
        return null;
    }

    static String percentDecode(String text, String charset) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                // A '%' without two following characters is copied as is. Non-hex digits or an
                // unknown charset throw a RuntimeException, which makes this method return null.
                if (ch == '%' && i + 2 < text.length()) {
                    out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    // Unescaped characters are added as UTF-8 bytes, and the whole buffer is then
                    // decoded with the given charset.
                    byte[] bytes = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
                    out.write(bytes, 0, bytes.length);
                }
            }
            return new String(out.toByteArray(), Charset.forName(charset));
        } catch (RuntimeException error) {
            return null;
        }
    }

    static String safeName(String value) {
        String name = value == null ? "" : value;
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (slash >= 0) name = name.substring(slash + 1);
        name = name.replaceAll("[\\x00-\\x1f\\x7f:*?\"<>|]", "_");
        // Leading dots and spaces are dropped, so ".." becomes empty and ends up as "download".
        name = name.replaceAll("^[.\\s]+", "").trim();
        if (name.length() > 120) {
            int dot = name.lastIndexOf('.');
            // The extension is kept when the dot is not first and the extension is at most 10
            // characters. A 130-character name ending in ".pdf" keeps its first 116 characters
            // plus ".pdf", which makes 120.
            String extension = dot > 0 && name.length() - dot <= 10 ? name.substring(dot) : "";
            name = name.substring(0, 120 - extension.length()) + extension;
        }
        return name.isEmpty() ? "download" : name;
    }

    static DownloadManager.Request request(Context context, String url, String userAgent,
                                           String mimeType, String fileName,
                                           boolean publicDownloads, String subdirectory) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        if (Api.deskPath(url) != null) {
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) request.addRequestHeader("Cookie", cookie);
        }
        if (userAgent != null) request.addRequestHeader("User-Agent", userAgent);
        if (mimeType != null && !mimeType.isEmpty()) request.setMimeType(mimeType);
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The subdirectory is joined directly to the name, so it must end with its own separator.
        String path = (subdirectory == null ? "" : subdirectory) + fileName;
        if (publicDownloads) {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, path);
        } else {
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, path);
        }
        return request;
    }
}
