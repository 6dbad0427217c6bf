package kr.bralavel.mydesk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * 웹 로그인 상태를 한곳에서 관리합니다. 이미 같은 상태이면 아무것도 하지 않으므로 여러 번 불러도 결과가 같습니다.
 */
final class Account {

    private static final String KEY_SIGNED_IN = "web_signed_in";

    private Account() {}

    /** 마지막으로 저장한 로그인 표시를 돌려준다. */
    static boolean signedIn(Context context) {
        return CheckJob.prefs(context).getBoolean(KEY_SIGNED_IN, false);
    }

    /** 표시를 켠다. 한 번 켠 뒤에는 다시 저장하지 않는다. */
    static boolean markSignedIn(Context context) {
        // Returns true only when the flag changes, so a caller can react exactly once.
        if (signedIn(context)) return false;
        CheckJob.prefs(context).edit().putBoolean(KEY_SIGNED_IN, true).apply();
        return true;
    }

    /**
     * Returns true only on the call that actually turns the flag off. A repeat call returns false
     * and skips every cleanup step below.
     */
    static boolean markSignedOut(Context context) {
        if (!signedIn(context)) return false;
        Context app = context.getApplicationContext();
        // 커밋까지 마친 뒤 이어간다.
        CheckJob.prefs(app).edit().putBoolean(KEY_SIGNED_IN, false).commit();
        // 로그인에 딸린 예약값은 로그아웃과 함께 지운다. 나머지 설정은 그대로 둔다.
        CheckJob.cancelAlarms(app);
        SharedPreferences.Editor editor = CheckJob.prefs(app).edit();
        for (String key : KEYS) {
            editor.remove(key);
        }
        editor.apply();
        Clip.forget(app);
        TodayWidget.forgetCache(app);
        CalendarWidget.forgetCache(app);
        NotificationManager notifier = app.getSystemService(NotificationManager.class);
        // cancelAll removes every notification this app has posted, not only the sign-in related
        // ones.
        if (notifier != null) notifier.cancelAll();
        TodayWidget.refreshAll(app);
        CalendarWidget.refreshAll(app);
        return true;
    }

    /** 로그아웃 시 폐기하는 예약값. */
    private static final String[] KEYS = {
        "mail_last_uid", "mail_ok", "mail_ok_at",
        "update_told", "check_at", "soon_at",
    };
}
