/*
 * Tests sending text and files to the PC clipboard, and receiving PC text, links, files and
 * images, against the stub desk that DeskTest sets up. Sends go through SendToPcActivity, or
 * through ClipTileService with ClipGrabActivity. Received items arrive as PushService messages and
 * end up as notifications, ClipCopyActivity or ClipImageProvider. Each test acts on the device
 * side first. It then calls Device.settle or Device.runJobs so the queued work finishes before it
 * reads the stub's clip.sent list, the notification manager, the clipboard or the latest toast.
 */
package kr.bralavel.mydesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import desk.Device;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ClipTest extends DeskTest {

    /**
     * Reads what the stub received under clip.sent. optJSONArray gives null instead of throwing
     * when nothing was sent, so callers index it only after a send has settled.
     */
    private JSONArray sent() throws Exception {
        return desk.state().getJSONObject("clip").optJSONArray("sent");
    }

    /**
     * Makes a content URI that looks like another app's file and backs it with the given bytes
     * through the shadowed resolver, so SendToPcActivity can open it as a shared stream.
     */
    private Uri file(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://other.app/files/" + name);
        InputStream in = new ByteArrayInputStream(bytes);
        shadowOf(app.getContentResolver()).registerInputStream(uri, in);
        return uri;
    }

    /**
     * Clicks a button on whichever dialog opened last, so it must follow the step that shows that
     * dialog.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void processTextIsConfirmedAndSentToThePc() throws Exception {
        Intent in = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "PC로 갈 글")
                .setClass(app, SendToPcActivity.class);
        Robolectric.buildActivity(SendToPcActivity.class, in).setup();
        // The positive button confirms the send, and Device.settle lets the upload reach the stub
        // before clip.sent is read.
        press(DialogInterface.BUTTON_POSITIVE);
        Device.settle();
        assertEquals("PC로 갈 글", sent().getJSONObject(0).getString("text"));
        assertEquals("PC 클립보드로 보냈어요", ShadowToast.getTextOfLatestToast());
        // A successful send leaves availability at 1. Compare the account without clip below,
        // where a refused send drops it to 0.
        assertEquals(1, Clip.availability(app));
    }

    @Test
    public void sharedFilesAreCopiedUploadedAndCleanedUp() throws Exception {
        // Sizes of three and five bytes let the recorded sizes show that each file arrived whole
        // and in the order given.
        ArrayList<Uri> files = new ArrayList<>(Arrays.asList(file("a.txt", new byte[]{1, 2, 3}), file("b.txt", new byte[5])));
        Intent in = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
                .setType("*/*").setClass(app, SendToPcActivity.class);
        Robolectric.buildActivity(SendToPcActivity.class, in).setup();
        // With two streams, the confirm title opens with the file count.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith("파일 2개를"));
        press(DialogInterface.BUTTON_POSITIVE);
        Device.settle();
        assertEquals("a.txt", sent().getJSONObject(0).getString("name"));
        assertEquals(3, sent().getJSONObject(0).getInt("size"));
        assertEquals(5, sent().getJSONObject(1).getInt("size"));
        assertEquals("파일 2개를 PC로 보냈어요", ShadowToast.getTextOfLatestToast());
        // Copies staged under the cache folder send are removed once the upload is done, and an
        // empty listing proves it.
        assertEquals(0, new java.io.File(app.getCacheDir(), "send").list().length);

        // A single stream through ACTION_SEND gets its own title. Its upload lands at index 2
        // because the stub keeps the two earlier sends.
        Intent one = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("c.txt", new byte[7]))
                .setType("*/*").setClass(app, SendToPcActivity.class);
        Robolectric.buildActivity(SendToPcActivity.class, one).setup();
        assertEquals("PC 다운로드 폴더로 보낼까요?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        Device.settle();
        assertEquals(7, sent().getJSONObject(2).getInt("size"));
    }

    @Test
    public void aRefusedNameStopsEveryFile() throws Exception {
        // One allowed name and one refused name: the dialog title shows the refusal, not a confirm
        // prompt for the batch.
        ArrayList<Uri> files = new ArrayList<>(Arrays.asList(file("a.txt", new byte[1]), file("setup.EXE", new byte[1])));
        Intent in = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
                .setType("*/*").setClass(app, SendToPcActivity.class);
        Robolectric.buildActivity(SendToPcActivity.class, in).setup();
        assertEquals("보낼 수 없는 파일이에요", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // refusedName returns null for a name it allows and a non-null value for a blank one.
        assertNull(Clip.refusedName("노트.pdf"));
        assertNotNull(Clip.refusedName(" "));
    }

    @Test
    public void anAccountWithoutClipIsToldSoAndNotAskedAgain() throws Exception {
        // The stub reports clip as turned off for this account.
        put("clip", new JSONObject().put("enabled", false));
        Clip.sendText(app, "글", false);
        Device.settle();
        assertEquals("PC로 보내지 못했어요 - 이 계정에서는 PC로 보내기를 쓸 수 없어요", ShadowToast.getTextOfLatestToast());
        // After the refused send, availability reads 0. A later PROCESS_TEXT then finishes at once
        // without showing any dialog.
        assertEquals(0, Clip.availability(app));
        Intent in = new Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "또")
                .setClass(app, SendToPcActivity.class);
        assertTrue(Robolectric.buildActivity(SendToPcActivity.class, in).setup().get().isFinishing());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void theTileGrabsTheClipboardOnFocus() throws Exception {
        // Clicking the tile only starts ClipGrabActivity; the clipboard is read later, once that
        // activity has focus.
        ClipTileService tile = Device.bindTile(ClipTileService.class);
        tile.onClick();
        Intent grab = shadowOf(app).getNextStartedActivity();
        assertEquals(ClipGrabActivity.class.getName(), grab.getComponent().getClassName());
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("x", "폰에서 복사"));
        ClipGrabActivity activity = Robolectric.buildActivity(ClipGrabActivity.class, grab).setup().get();
        // Focus is reported twice, yet only one entry reaches the stub, so the grab runs at most
        // once per activity before it finishes.
        activity.onWindowFocusChanged(true);
        activity.onWindowFocusChanged(true);
        Device.settle();
        assertEquals(1, sent().length());
        assertEquals("폰에서 복사", sent().getJSONObject(0).getString("text"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pcTextAndClipboardArriveAsNotificationsThatCopy() throws Exception {
        push("type", "clip", "kind", "live", "text", "PC 클립보드 글");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A live PC clipboard text gets its own notification id and its own channel.
        Notification live = shadowOf(nm).getNotification(Notify.ID_CLIP_LIVE);
        assertEquals(Notify.CLIP_LIVE, live.getChannelId());
        // Tapping starts ClipCopyActivity, and nothing reaches the clipboard until that activity
        // is built.
        Device.tap(live.contentIntent);
        Intent copy = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(ClipCopyActivity.class, copy).setup();
        assertEquals("PC 클립보드 글", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());

        push("type", "clip", "kind", "link", "text", "https://example.invalid/a");
        Notification link = shadowOf(nm).getNotification(Notify.ID_CLIP_TEXT);
        assertEquals(Notify.CLIP, link.getChannelId());
        // A link notification opens the address itself rather than copying it.
        assertEquals("https://example.invalid/a", shadowOf(link.contentIntent).getSavedIntent().getDataString());

        // one slot holds the text to copy: a new text takes down the other kind's copy notification, not a link
        push("type", "clip", "kind", "live", "text", "PC 클립 B");
        // A new live text leaves the link in the text slot untouched.
        assertEquals(link, shadowOf(nm).getNotification(Notify.ID_CLIP_TEXT));
        push("type", "clip", "kind", "text", "text", "글 A");
        // A plain text takes the place of the live copy, so the live notification is cancelled.
        assertNull(shadowOf(nm).getNotification(Notify.ID_CLIP_LIVE));
        push("type", "clip", "kind", "live", "text", "PC 클립 C");
        // A live text removes the plain text's notification in turn.
        assertNull(shadowOf(nm).getNotification(Notify.ID_CLIP_TEXT));

        // a stale copy is dropped, with its notification
        push("type", "clip", "kind", "text", "text", "오래된 글");
        // 700 000 ms is about 11.7 minutes back, old enough that Clip.expire treats the stored
        // copy as stale.
        prefs().edit().putLong("clip_live_text_at", System.currentTimeMillis() - 700_000L).commit();
        Clip.expire(app);
        assertFalse(prefs().contains(ClipCopyActivity.KEY_TEXT));
        assertNull(shadowOf(nm).getNotification(Notify.ID_CLIP_TEXT));
        // ... but a link that came after the text stays
        push("type", "clip", "kind", "text", "text", "또 오래된 글");
        push("type", "clip", "kind", "link", "text", "https://example.invalid/b");
        prefs().edit().putLong("clip_live_text_at", System.currentTimeMillis() - 700_000L).commit();
        Clip.expire(app);
        assertFalse(prefs().contains(ClipCopyActivity.KEY_TEXT));
        // The text slot now holds the later link, which expire leaves in place even though the
        // stored text is gone.
        link = shadowOf(nm).getNotification(Notify.ID_CLIP_TEXT);
        assertEquals("https://example.invalid/b", shadowOf(link.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void anOfferedFileIsDownloadedWithTheSession() throws Exception {
        // A file offer carries only an id, a name and a mime type; the bytes are fetched when the
        // user accepts.
        push("type", "clip", "kind", "file", "id", "7", "name", "회의록.txt", "mime", "text/plain");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification offer = shadowOf(nm).getNotification(Notify.ID_CLIP_FILE);
        // The first action of the offer starts the download.
        Device.tap(offer.actions[0].actionIntent);
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        // The download address is built from the offer's id, here 7.
        assertEquals(BuildConfig.BASE_URL + "/clip/7/file", shadowOf(request).getUri().toString());
        assertEquals("회의록.txt", shadowOf(request).getTitle());
        // The session cookie goes on the request, so the download is made as the signed-in user.
        assertEquals("session=test", header(request, "Cookie"));
        // Accepting the offer cancels its notification.
        assertNull(shadowOf(nm).getNotification(Notify.ID_CLIP_FILE));
    }

    @Test
    public void aPhotoIsFetchedKeptAndPutOnTheClipboard() throws Exception {
        // The stub holds image id 8 with its bytes as base64.
        put("clip", new JSONObject().put("images", new JSONObject().put("8",
                new JSONObject().put("mime", "image/png").put("base64", "iVBORw0KGgo="))));
        push("type", "clip", "kind", "image", "id", "8", "mime", "image/png");
        // The image is fetched by a scheduled job, so runJobs is needed rather than settle.
        Device.runJobs();
        Uri uri = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getUri();
        // The clipboard gets a content URI served by ClipImageProvider, not the raw bytes.
        assertEquals(ClipImageProvider.AUTHORITY, uri.getAuthority());
        ClipImageProvider provider = Robolectric.setupContentProvider(ClipImageProvider.class, ClipImageProvider.AUTHORITY);
        assertEquals("image/png", provider.getType(uri));
        try (android.os.ParcelFileDescriptor fd = provider.openFile(uri, "r")) {
            // 8 is the decoded length of the stub's base64 string, so the provider serves exactly
            // the fetched bytes.
            assertEquals(8, fd.getStatSize());
        }
        assertEquals("PC 사진을 클립보드에 넣었어요 - 붙여넣기 하세요", ShadowToast.getTextOfLatestToast());
    }
}
