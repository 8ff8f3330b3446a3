/*
 * Runs a foreground service that polls a fixed statuses folder under external storage every ten
 * seconds. onCreate starts a Timer whose FileObserver task reads the "notify" and "auto_save"
 * preferences on each tick and runs CheckForFiles, AutoSave or both against the NORMAL folder
 * settings. onStartCommand posts the ongoing notification on Android O and later. onDestroy
 * cancels the Timer and sends a broadcast to BootReceiver, which starts the service again while
 * either preference is on.
 */
package com.dorrivia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.dorrivia.R;
import com.dorrivia.act.stock.core.MainActivity;
import com.dorrivia.modal.FileObserverModal;
import com.dorrivia.services.receivers.BootReceiver;
import com.dorrivia.services.tasks.AutoSave;
import com.dorrivia.services.tasks.CheckForFiles;

import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {
    private NotificationManager mNM;
    private Timer observer;
    private final String NORMAL_PATH = (Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/WhatsApp/Media/" + ".Statuses/");
    /**
     * Id 1 makes CheckForFiles post under ids 1 and 2 and AutoSave under 1; both tasks get this
     * same object, so they read and write one shared timestamp under the "latestFile" file and
     * key.
     */
    public final FileObserverModal NORMAL = new FileObserverModal(NORMAL_PATH,
            "latestFile", 1, "Status Saver",
            R.drawable.notif,
            MainActivity.class);



    @Override
    public void onCreate() {
        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        observer = new Timer();
        // Delay 0 runs the first scan at once, then every 10000 ms; Timer runs its tasks on its
        // own background thread, so file scans stay off the main thread.
        observer.scheduleAtFixedRate(new FileObserver(), 0, 10000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Below O no ongoing notification is posted and the service runs as a plain started
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "4896";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Status Saver Notification", NotificationManager.IMPORTANCE_LOW);

            channel.enableVibration(false);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);

            // Defaults match BootReceiver's; when both are on the "notify" text wins, and when
            // both are off no content text is set.
            boolean notif = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notify", true);
            boolean autoSave = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_save", false);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

            nBuilder.setContentTitle("Status Saver");
            if (notif) {
                nBuilder.setContentText("You will be Notified when a New Status is available!");
            } else if (autoSave) {

                nBuilder.setContentText("New Statuses will be Saved whenever available!");
            }
            nBuilder.setSmallIcon(R.drawable.notif);
            nBuilder.setColor(ContextCompat.getColor(this, R.color.colorAccent));
            nBuilder.setContentIntent(pendingIntent);
            Notification notification = nBuilder.build();
            // FLAG_ONLY_ALERT_ONCE keeps a repost of this notification from sounding again.
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            // On O and later a service started with startForegroundService must call
            // startForeground soon after, which this satisfies.
            startForeground(101, notification);

        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }


    /**
     * Returns the builder CheckForFiles keeps in a static field; it is null until that class has
     * posted a notification in this process.
     */
    public static NotificationCompat.Builder getBuilder() {
        return CheckForFiles.notification;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent intent = new Intent(this, BootReceiver.class)
                .setAction("com.statussaver.notif.onDestroyed");
        sendBroadcast(intent);
        // Cancelling stops future ticks; a tick already running finishes its pass.
        observer.cancel();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            stopForeground(true);


        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    public class ServiceBinder extends Binder {
        NotificationService getService() {
            return NotificationService.this;
        }
    }

    private class FileObserver extends TimerTask {
        @Override
        public void run() {

            // Read on every tick, so toggling either setting takes effect within ten seconds
            // without restarting the service.
            boolean notif = PreferenceManager.getDefaultSharedPreferences(NotificationService.this).getBoolean("notify", true);

            boolean autoSave = PreferenceManager.getDefaultSharedPreferences(NotificationService.this).getBoolean("auto_save", false);

            if (notif) {

                // start() runs the whole scan synchronously on the Timer thread before the
                // auto-save check below.
                new CheckForFiles(NotificationService.this, mNM, NORMAL).start();
            }
            if (autoSave) {
                new AutoSave(NotificationService.this, mNM, NORMAL)
                        .start();
            }


        }
    }

}
