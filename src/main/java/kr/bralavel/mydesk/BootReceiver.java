package kr.bralavel.mydesk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 기기를 켠 뒤의 일깨움. 주기 확인과 자정 알람을 다시 겁니다.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        CheckJob.schedule(app);
        // AlarmManager alarms are cleared by a reboot, so the midnight alarm must be set again
        // here.
        AlarmReceiver.scheduleMidnight(app);
        // 남아 있는 지연 예약 표시를 지우고 곧바로 다시 확인한다.
        CheckJob.prefs(app).edit().remove("soon_at").apply();
        CheckJob.runSoon(app);
    }
}
