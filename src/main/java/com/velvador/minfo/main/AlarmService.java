/*
 * Service form of the alarm path. Each start request turns the delivered intent's extras into a
 * CHECK intent and posts a reminder notification, without rescheduling any alarm. The service
 * cannot be bound.
 */
package com.velvador.minfo.main;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.velvador.minfo.R;

import notification.Notifier;

public class AlarmService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind, so the service is reached only through start requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers no intent
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // The notification is sent before logging, and the superclass's return value decides how
        // the system restarts the service.
        sendCheckNotification(intent);
        Log.i("AlarmTrace", "infoUid2=" + intent.getStringExtra("KEY_ID") + "\ntable=" + intent.getStringExtra("activity.record_table"));
        stopSelf(startId);

        return super.onStartCommand(intent, flags, startId);
    }

    public void sendCheckNotification(Intent intent) {
        // The target action comes from the action2 extra. If that extra is absent, the new intent
        // has a null action.
        Intent i = new Intent(intent.getStringExtra("action2"));
        i.putExtra("KEY_ID", intent.getStringExtra("KEY_ID"));
        i.putExtra("activity.record_table", intent.getStringExtra("activity.record_table"));
        i.putExtra("AppInfoOperation", OperationMode.CHECK.name());
        Log.i("AlarmTrace", "infoUid2=" + intent.getStringExtra("KEY_ID") + "\ntable=" + intent.getStringExtra("activity.record_table"));
        // Uses the same remind title, text and value 1023 as AlarmReceiver.
        Notifier.getInstance().send(i, getString(R.string.remind), getString(R.string.remind), 1023);
    }
}
