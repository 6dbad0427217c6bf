/*
 * Copies text saved in the shared preferences onto the clipboard when this screen opens, shows a
 * toast with the outcome and then finishes at once. The text and its timestamp are removed before
 * any copy is tried.
 */
package kr.bralavel.mydesk;

import android.app.Activity;
import android.content.ClipData;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * 저장해 둔 글을 클립보드에 넣고 바로 닫히는 화면. 10분이 지난 글은 넣지 않고 버린다.
 */
public class ClipCopyActivity extends Activity {

    static final String KEY_TEXT = "clip_live_text";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        SharedPreferences p = CheckJob.prefs(this);
        String text = p.getString(KEY_TEXT, "");
        // Fresh means saved at most 600000 ms (ten minutes) ago. A missing timestamp reads as 0,
        // so a text without one counts as stale.
        boolean fresh = System.currentTimeMillis() - p.getLong("clip_live_text_at", 0) <= 600_000L;
        p.edit().remove(KEY_TEXT).remove("clip_live_text_at").apply(); // 실패한 복사도 남기지 않는다.

        if (!fresh || text.isEmpty()) {
            Clip.toast(this, "오래된 복사라 지웠어요 - PC 에서 다시 복사해 주세요");
        } else try {
            Clip.putOnClipboard(this, ClipData.newPlainText("All Dock", text));
            Clip.toast(this, "클립보드에 넣었어요 - 붙여넣기 하세요");
        } catch (RuntimeException unavailable) {
            Clip.toast(this, "클립보드에 넣지 못했어요");
        }
        finish();
    }
}
