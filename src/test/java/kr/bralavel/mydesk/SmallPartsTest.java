/*
 * Covers smaller pieces end to end. The static launcher shortcuts are followed into MainActivity,
 * ShareActivity trims shared text and avoids repeating the subject, ClipCopyActivity drops a stale
 * copy, and ClipImageProvider serves only its own image files for reading. Shared text is read
 * back through the page's MyDeskApp bridge with reflection, and provider refusals are checked with
 * expectMissing.
 */
package kr.bralavel.mydesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.webkit.WebView;

import desk.Device;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

public class SmallPartsTest extends DeskTest {

    private static final String NS = "http://schemas.android.com/apk/res/android";

    /** Starts each static shortcut as the launcher would and follows it into MainActivity. */
    @Test
    public void staticShortcutsOpenTheirPagesOrTheNotificationTest() throws Exception {
        // Walks the shortcuts resource and acts on each intent tag, in the order the XML gives
        // them.
        XmlResourceParser xml = app.getResources().getXml(R.xml.shortcuts);
        StringBuilder opened = new StringBuilder();
        for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
            if (e != XmlPullParser.START_TAG || !xml.getName().equals("intent")) continue;
            String data = xml.getAttributeValue(NS, "data");
            // Builds the launcher's intent from the android: attributes; the data attribute is
            // optional and becomes a null URI when absent.
            Intent launch = new Intent(xml.getAttributeValue(NS, "action"), data == null ? null : Uri.parse(data))
                    .setClassName(xml.getAttributeValue(NS, "targetPackage"), xml.getAttributeValue(NS, "targetClass"));
            Robolectric.buildActivity(ShortcutActivity.class, launch).setup();
            // ShortcutActivity forwards to MainActivity, which is built from that intent to read
            // the URL it loaded, with the base URL stripped off.
            Intent to = shadowOf(app).getNextStartedActivity();
            WebView web = Robolectric.buildActivity(MainActivity.class, to).setup().get().findViewById(R.id.web);
            opened.append(shadowOf(web).getLastLoadedUrl().replace(BuildConfig.BASE_URL, "")).append(' ');
        }
        // The fourth shortcut opens home and also starts the notification test, which is what
        // produces the test_started toast.
        assertEquals("/todos /inbox /docs /home ", opened.toString());
        assertEquals(app.getString(R.string.test_started), ShadowToast.getTextOfLatestToast());
        // Drains the work the notification-test shortcut started before the test ends.
        Device.settle();
    }

    @Test
    public void shareCutsTheBodyAndKeepsASubjectOnce() {
        // Ten characters over the limit, so a cut can be seen.
        String longText = "가".repeat(ShareActivity.BODY_MAX + 10);
        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND).setClass(app, ShareActivity.class)
                .putExtra(Intent.EXTRA_SUBJECT, "제목").putExtra(Intent.EXTRA_TEXT, longText)).setup();
        Intent open = shadowOf(app).getNextStartedActivity();
        WebView web = Robolectric.buildActivity(MainActivity.class, open).setup().get().findViewById(R.id.web);
        String taken = takeShared(web);
        assertEquals(ShareActivity.BODY_MAX, taken.length());
        // The subject leads, followed by a newline, and the whole result still fits within
        // BODY_MAX.
        assertTrue(taken.startsWith("제목\n가"));

        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND).setClass(app, ShareActivity.class)
                .putExtra(Intent.EXTRA_SUBJECT, "링크").putExtra(Intent.EXTRA_TEXT, "링크 https://a.invalid")).setup();
        // A subject that already opens the text is not added again. The same bridge returns the
        // newer share, because it reads the shared text when called.
        assertEquals("링크 https://a.invalid", takeShared(web));
    }

    private static String takeShared(WebView web) {
        Object bridge = shadowOf(web).getJavascriptInterface("MyDeskApp");
        try {
            return (String) bridge.getClass().getMethod("sharedText").invoke(bridge);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aStaleClipboardCopyIsDroppedNotPasted() {
        prefs().edit().putString(ClipCopyActivity.KEY_TEXT, "낡은 글")
                .putLong("clip_live_text_at", System.currentTimeMillis() - 601_000L).commit();
        Robolectric.buildActivity(ClipCopyActivity.class, new Intent(app, ClipCopyActivity.class)).setup();
        // Runs the work posted on the main looper so the copy, or the refusal, has happened before
        // the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(app.getSystemService(ClipboardManager.class).getPrimaryClip());
        assertEquals("오래된 복사라 지웠어요 - PC 에서 다시 복사해 주세요", ShadowToast.getTextOfLatestToast());
        assertTrue(!prefs().contains(ClipCopyActivity.KEY_TEXT));
    }

    @Test
    public void clipImagesAreReadOnlyAndOnlyTheirOwnNames() throws Exception {
        File saved = ClipImageProvider.save(app, new ByteArrayInputStream(new byte[]{1, 2}), "image/jpeg");
        ClipImageProvider provider = Robolectric.setupContentProvider(ClipImageProvider.class, ClipImageProvider.AUTHORITY);
        Uri uri = ClipImageProvider.uriFor(saved);
        // Saved images are named clip-<digits> with an extension taken from the mime type, here
        // .jpg for image/jpeg.
        assertTrue(uri.toString().matches("content://kr\\.bralavel\\.mydesk\\.clipimage/clip-\\d+\\.jpg"));
        try (android.os.ParcelFileDescriptor fd = provider.openFile(uri, "r")) {
            assertEquals(2, fd.getStatSize());
        }
        assertEquals("image/jpeg", provider.getType(uri));
        // Write mode is refused even for a file the provider saved itself.
        expectMissing(provider, uri, "w");
        new File(ClipImageProvider.folder(app), "notes.txt").createNewFile();
        // A file with another name in the same folder is refused, and so is an encoded path that
        // climbs out of the folder.
        expectMissing(provider, Uri.parse("content://" + ClipImageProvider.AUTHORITY + "/notes.txt"), "r");
        expectMissing(provider, Uri.parse("content://" + ClipImageProvider.AUTHORITY + "/..%2Fshared_prefs%2Fmydesk.xml"), "r");
    }

    /**
     * Passes only when openFile throws FileNotFoundException. Opening the file at all fails the
     * test.
     */
    private static void expectMissing(ClipImageProvider provider, Uri uri, String mode) {
        try {
            provider.openFile(uri, mode);
            throw new AssertionError("opened " + uri);
        } catch (FileNotFoundException expected) {
        }
    }
}
