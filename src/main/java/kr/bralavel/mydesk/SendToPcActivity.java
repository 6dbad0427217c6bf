/*
 * Takes text or files that another app hands over through share or process-text, asks the user to
 * confirm, and passes them to Clip for sending to the PC. onCreate picks one payload: acceptable
 * content URIs first, and text only when none are found. It stops early if Clip.availability
 * returns 0. For files, the send button runs prepareAndSend on a background thread, which copies
 * every file before any is sent. The dialog field is shared by the confirm methods, prepareAndSend
 * and onDestroy.
 */
package kr.bralavel.mydesk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * 다른 앱의 공유나 텍스트 처리로 받은 글 또는 파일을 확인한 뒤 PC로 보낸다.
 * 거절된 이름이 있으면 전체를 중단하고, 읽지 못한 파일이 있으면 보내지 않는다.
 */
public class SendToPcActivity extends Activity {

    /**
     * Holds whichever confirmation dialog is on screen, so onDestroy can dismiss it and
     * prepareAndSend can rewrite the file dialog in place.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        Intent in = getIntent();
        String action = in == null ? null : in.getAction();
        List<Uri> files = new ArrayList<>();
        CharSequence text = null;
        // Extras from another app may fail to unparcel; any RuntimeException while reading them
        // ends the activity with no message.
        try {
            if (Intent.ACTION_PROCESS_TEXT.equals(action)) {
                text = in.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            } else if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                files = streams(in, getPackageName());
                // Text is read only when no acceptable stream remains, so a share carrying both
                // files and text sends just the files.
                if (files.isEmpty()) text = in.getCharSequenceExtra(Intent.EXTRA_TEXT);
            }
        } catch (RuntimeException ignore) {
            finish();
            return;
        }

        // A result of 0 ends the activity with a toast before any dialog is built.
        if (Clip.availability(this) == 0) {
            Clip.toast(this, "이 계정에서는 PC로 보내기를 쓸 수 없어요");
            finish();
            return;
        }
        if (!files.isEmpty()) {
            confirmFiles(files);
        } else if (text != null && text.toString().trim().length() > 0) {
            confirmText(text.toString());
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        super.onDestroy();
    }

    /** 시스템 야간 모드에 맞춘 다이얼로그 테마. */
    static int dialogTheme(Context c) {
        // The night bits of uiMode are masked out, so only an explicit night-yes setting selects
        // the dark alert theme.
        return (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Light_Dialog_Alert;
    }

    /** 글을 보내기 전 확인. 미리보기는 300자로 자른다. */
    private void confirmText(String text) {
        // For example, 1000 characters of text show as the first 300 plus an ellipsis, but the
        // full text is still sent.
        String preview = text.length() > 300 ? text.substring(0, 300) + "…" : text;
        dialog = new AlertDialog.Builder(this, dialogTheme(this))
                .setTitle("이 글을 PC 클립보드로 보낼까요?")
                .setMessage(preview)
                .setPositiveButton("보내기", (d, w) -> {
                    Clip.sendText(this, text, false);
                    finish();
                })
                .setNegativeButton("취소", (d, w) -> finish())
                .setOnCancelListener(d -> finish())
                .show();
    }

    /**
     * 파일을 보내기 전 확인. 거절된 이름이 있으면 전체를 중단하고 알린다.
     * 보내기 버튼은 다이얼로그를 닫지 않고 prepareAndSend로 넘긴다.
     */
    private void confirmFiles(List<Uri> files) {
        List<String> names = new ArrayList<>();
        // The first refused name replaces the whole flow with an error dialog, so none of the
        // files are sent.
        for (Uri uri : files) {
            String name = Clip.displayName(this, uri);
            String refused = Clip.refusedName(name);
            if (refused != null) {
                dialog = new AlertDialog.Builder(this, dialogTheme(this))
                        .setTitle("보낼 수 없는 파일이에요")
                        .setMessage(name + "\n" + refused)
                        .setPositiveButton("닫기", (d, w) -> finish())
                        .setOnCancelListener(d -> finish())
                        .show();
                return;
            }
            names.add(name);
        }

        StringBuilder list = new StringBuilder();
        for (int i = 0; i < names.size() && i < 5; i++) {
            list.append(i > 0 ? "\n" : "").append("· ").append(names.get(i));
        }
        // For example, 7 names give five bullet lines followed by "외 2개".
        if (names.size() > 5) list.append("\n외 ").append(names.size() - 5).append("개");

        AlertDialog d = new AlertDialog.Builder(this, dialogTheme(this))
                .setTitle(names.size() > 1
                        ? "파일 " + names.size() + "개를 PC 다운로드 폴더로 보낼까요?"
                        : "PC 다운로드 폴더로 보낼까요?")
                .setMessage(list.toString())
                .setPositiveButton("보내기", null)
                .setNegativeButton("취소", (dl, w) -> finish())
                .setOnCancelListener(dl -> finish())
                .show();
        dialog = d;
        // The positive button was created with a null listener and gets its real one only after
        // show(), so a click runs prepareAndSend and leaves the dialog open instead of closing it.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> prepareAndSend(files));
    }

    /** 파일을 전부 복사한 뒤 보낸다. 하나라도 못 읽으면 보내지 않고 복사본을 버린다. */
    private void prepareAndSend(List<Uri> uris) {
        // Disabling cancel and both buttons keeps a second click from starting another copy thread
        // and stops the user from finishing mid-copy.
        dialog.setMessage("보낼 준비를 하는 중…");
        dialog.setCancelable(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        // The application context is used because the thread keeps working after the activity
        // finishes.
        Context app = getApplicationContext();
        new Thread(() -> {
            String error = null;
            List<Clip.Outgoing> prepared = new ArrayList<>();
            for (Uri uri : uris) {
                try {
                    prepared.add(Clip.copyForSending(app, uri));
                } catch (Exception e) {
                    // Only SendError messages reach the user; other exceptions get a generic text.
                    // The break leaves earlier copies in prepared, and those are discarded below.
                    error = (e instanceof Clip.SendError)
                            ? e.getMessage() : "파일을 읽지 못했어요";
                    break;
                }
            }
            String failure = error;
            // finish is posted before sendPrepared or discard runs, so the activity may already be
            // gone while this thread sends.
            runOnUiThread(() -> {
                if (failure != null) Clip.toast(app, "보내지 못했어요 - " + failure);
                finish();
            });
            if (failure == null) Clip.sendPrepared(app, prepared);
            else Clip.discard(prepared);
        }, "mydesk-send-prepare").start();
    }

    /** content:// URI 중 이 앱이 제공하지 않은 것만 받는다. */
    static boolean acceptable(Uri uri, String ownPkg) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return false;
        String auth = uri.getAuthority();
        return auth != null && !auth.startsWith(ownPkg);
    }

    /** 받을 수 있는 content URI를 모두 모은다. {@code ownPkg}가 제공한 URI는 제외. */
    private static List<Uri> streams(Intent in, String ownPkg) {
        List<Uri> all = new ArrayList<>();
        // SEND_MULTIPLE reads a list of streams, and any other action reads a single one;
        // acceptable drops null or non-content entries in both cases.
        if (Intent.ACTION_SEND_MULTIPLE.equals(in.getAction())) {
            ArrayList<Uri> list = in.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) for (Uri uri : list) if (acceptable(uri, ownPkg)) all.add(uri);
        } else {
            Uri uri = in.getParcelableExtra(Intent.EXTRA_STREAM);
            if (acceptable(uri, ownPkg)) all.add(uri);
        }
        return all;
    }
}
