/*
 * Posts reminder notifications that open a given activity intent and play a sound, and cancels
 * them by id. A single instance is built on the application context. On Android O and later, a
 * high-importance channel is created before each post; older versions use the support builder
 * without a channel. send replaces any player left from an earlier send, and cancelNotify stops
 * and releases it.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velvador.minfo.InfoApplication;
import com.velvador.minfo.R;

public class Notifier {
    private static final String CHANEL_ID = "com.velvador.minfo";
    private NotificationManager mNotificationManager;
    private static Notifier instance;
    private Context mContext;

    private MediaPlayer mediaPlayer;

    private Notifier(Context context){
        this.mContext = context;
        mNotificationManager=(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public synchronized static Notifier getInstance(){
        if(instance==null){
            instance = new Notifier(InfoApplication.getInstance());
        }

        return instance;
    }

    public void send(Intent notifiIntent,String title,String body,int NOTIFICATION_ID){
        // setFlags replaces any flags the caller set on the intent with NEW_TASK only.
        notifiIntent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
        );
        // The current time in milliseconds, cut to int, serves as the request code, so each send
        // gets its own PendingIntent instead of matching an earlier one.
        PendingIntent resultPendingIntent =
            PendingIntent.getActivity(
                    mContext,
                    (int) System.currentTimeMillis(),
                    notifiIntent,
                    0
    );


        Notification mNotification;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "com.velvador.minfo";
            String CHANNEL_ONE_NAME = "com.velvador.minfo";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
            // Creating a channel whose id already exists leaves its settings as they are, so
            // repeating this on every send is harmless.
            mNotificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder mBuilder=new Notification.Builder(mContext,CHANNEL_ONE_ID);
            mBuilder.setSmallIcon(R.drawable.baidu_fb_customer_service_avatar)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(resultPendingIntent)
                    .setTicker(title)
                    .setNumber(12)
                    .setAutoCancel(true);
            mNotification= mBuilder.build();
        }else{
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(mContext);
            mBuilder.setSmallIcon(R.drawable.baidu_fb_customer_service_avatar)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(resultPendingIntent)
                    .setTicker(title)
                    .setNumber(12)
                    .setAutoCancel(true);
            mNotification= mBuilder.build();
        }

        // These extras are read only for the log line below.
        String recoardTableStr = notifiIntent.getStringExtra("activity.record_table");
        String infoUid = notifiIntent.getStringExtra("KEY_ID");

        Log.i("devtester", "infoUid3="+infoUid+"\n"+"table="+recoardTableStr);
        // the id allows the notification to be cancelled later
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);

        // Releases the earlier player before replacing it, so only one reminder sound is held.
        if(mediaPlayer!=null){
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(mContext,R.raw.remind);
        mediaPlayer.start();

    }

    /**
     * 取消通知栏的显示
     * @param NOTIFICATION_ID
     */
    public void cancelNotify(int NOTIFICATION_ID){
        if(mNotificationManager != null){
            mNotificationManager.cancel(NOTIFICATION_ID);
            // Stopping happens only while playing; the player is released below whether or not the
            // manager exists.
            if(mediaPlayer!=null && mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
        }
        if(mediaPlayer!=null){
            mediaPlayer.release();
        }
        // Cleared so a later send or cancel does not touch a released player.
        mediaPlayer = null;
    }


}
