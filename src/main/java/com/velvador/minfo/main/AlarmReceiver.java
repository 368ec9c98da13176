/*
 * Handles two broadcasts. On the custom alarm action it rebuilds a CHECK intent from the alarm's
 * extras, posts a reminder notification and re-arms alarms through AppHelper. On boot completion
 * it only schedules the next alarm. Scheduling failures are printed and swallowed, so the receiver
 * always returns normally.
 */
package com.velvador.minfo.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velvador.minfo.R;

import notification.Notifier;
import app.support.AppHelper;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than this one or boot completion falls through and does nothing.
        if ("receiver.START_ALARM_RECEIVER".equals(intent.getAction())) {
            handleStartAlarm(context, intent);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            try {
                // System alarms do not survive a reboot, so the next one has to be set again here.
                AppHelper.scheduleNextAlarm();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handleStartAlarm(Context context, Intent intent) {
        // The action2 extra supplies the action of the intent the notification will carry. KEY_ID
        // and the table name are copied unchanged, and the operation is always CHECK.
        String intentAction = intent.getStringExtra("action2");
        Intent i = new Intent(intentAction);
        String infoUid = intent.getStringExtra("KEY_ID");
        String table = intent.getStringExtra("activity.record_table");
        i.putExtra("KEY_ID", infoUid);
        i.putExtra("activity.record_table", table);
        i.putExtra("AppInfoOperation", OperationMode.CHECK.name());
        Log.i("AlarmTrace", "infoUid2=" + infoUid + "\ntable=" + table);
        Notifier.getInstance().send(i, context.getString(R.string.remind), context.getString(R.string.remind), 1023);
        try {
            // The repeating reschedule runs before next-alarm scheduling, each in its own try, so
            // a failure in the first does not stop the second.
            AppHelper.rescheduleRepeatingAlarm(infoUid, table);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            AppHelper.scheduleNextAlarm();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
