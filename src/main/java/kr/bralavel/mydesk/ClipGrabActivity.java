package kr.bralavel.mydesk;

import android.app.Activity;
import android.os.Bundle;

/**
 * 안드로이드 10+ 는 앱이 백그라운드일 때 클립보드를 읽지 못한다. 그래서 이 화면이
 * 잠깐 떠서 창 포커스를 얻은 순간 클립보드를 읽어 PC로 보내고 바로 닫힌다.
 */
public class ClipGrabActivity extends Activity {

    private boolean done;

    @Override protected void onCreate(Bundle state) { super.onCreate(state); }

    @Override public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        // Focus can return later, but only the first gain reads the clipboard. Reading waits for
        // focus because a background app cannot read the clipboard.
        if (!has || done) return; // 포커스를 처음 얻었을 때 한 번만 읽는다.
        done = true;
        if (Clip.availability(this) == 0) {
            Clip.toast(this, "이 계정에서는 PC로 보내기를 쓸 수 없어요");
            finish(); return;
        }
        String text = Clip.readClipboard(this);
        if (text == null) Clip.toast(this, "클립보드에 보낼 글이 없어요");
        else Clip.sendText(this, text, false);
        finish();
    }
}
