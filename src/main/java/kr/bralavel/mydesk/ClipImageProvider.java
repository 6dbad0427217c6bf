/*
 * Saves clipboard images as numbered files in a "clip" folder under the app cache and serves them
 * back by file name through read-only content URIs. save writes the stream, caps its size and
 * trims the folder to the newest few files. uriFor builds the URI that openFile, getType and query
 * later resolve through fileFor.
 */
package kr.bralavel.mydesk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 클립보드 사진을 캐시 폴더에 받아 두고, 읽기 전용 content URI 로 내어 주는 provider.
 */
public class ClipImageProvider extends ContentProvider {

    static final String AUTHORITY = "kr.bralavel.mydesk.clipimage";
    private static final long MAX_BYTES = 20L * 1024 * 1024; // 저장할 사진의 최대 크기
    private static final int KEEP = 5; // 캐시에 남겨 둘 사진 수

    static File folder(Context ctx) {
        File f = new File(ctx.getCacheDir(), "clip");
        if (!f.isDirectory()) f.mkdirs();
        return f;
    }

    /**
     * 받은 바이트를 캐시에 쓰고 파일을 돌려준다. MAX_BYTES 를 넘으면 지우고 null 을 돌려준다.
     */
    static File save(Context ctx, InputStream in, String mime) throws IOException {
        // mime must be non-null because endsWith is called on it. The extension comes from its
        // suffix: "image/jpeg" gives .jpg, and any unmatched type such as "image/bmp" falls back
        // to .png.
        String ext = mime.endsWith("jpeg") || mime.endsWith("jpg") ? ".jpg"
            : mime.endsWith("gif") ? ".gif" : mime.endsWith("webp") ? ".webp" : ".png";
        File dir = folder(ctx);
        File out = new File(dir, "clip-" + System.currentTimeMillis() + ext);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            byte[] buf = new byte[65536]; long total = 0; int r;
            while ((r = in.read(buf)) != -1) {
                total += r;
                // total is checked before each write, so at most MAX_BYTES reach the file. The
                // stream is closed early so the partial file can be deleted.
                if (total > MAX_BYTES) { fos.close(); out.delete(); return null; }
                fos.write(buf, 0, r);
            }
        } finally { if (in != null) in.close(); }
        // 가장 최근 KEEP 장만 남기고 오래된 것부터 지운다.
        File[] list = dir.listFiles();
        if (list != null && list.length > KEEP) {
            // Sorts oldest first by modification time, with the new file included. With 7 files
            // and KEEP 5, the two oldest are deleted.
            Arrays.sort(list, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (int i = 0; i < list.length - KEEP; i++) list[i].delete();
        }
        return out;
    }

    /** 캐시 파일을 가리키는 content URI. */
    static Uri uriFor(File file) { return Uri.parse("content://" + AUTHORITY + "/" + file.getName()); }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only names of the shape save produces are accepted, so a segment containing a path
        // separator is refused.
        if (name == null || !name.matches("clip-\\d+\\.(png|jpg|gif|webp)")) throw new FileNotFoundException(String.valueOf(uri));
        File f = new File(folder(getContext()), name);
        if (!f.isFile()) throw new FileNotFoundException(String.valueOf(uri));
        return f;
    }

    @Override public boolean onCreate() { return true; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("읽기만 됩니다");
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri uri) {
        String n = String.valueOf(uri.getLastPathSegment());
        // The type is worked out from the extension alone, matching the one save chose.
        return n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".gif") ? "image/gif" : n.endsWith(".webp") ? "image/webp" : "image/png";
    }
    @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
        try {
            File f = fileFor(uri);
            // These are the display-name and size columns that callers reading an opened document
            // expect.
            MatrixCursor c = new MatrixCursor(new String[]{"_display_name", "_size"});
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException missing) { return null; }
    }
    /**
     * Writes through the provider are not supported: insert returns null, and delete and update
     * report zero rows.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String sel, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
}
