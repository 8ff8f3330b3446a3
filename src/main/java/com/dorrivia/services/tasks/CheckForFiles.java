/*
 * Posts "new image" and "new video" notifications when the watched folder gains media files newer
 * than a stored timestamp, without copying anything. start runs one synchronous pass: with read
 * and write permission, it lists the folder and calls showImageStatusNotification or
 * showVideoStatusNotification for each file modified after the timestamp kept in the modal's
 * preferences. Each of those posts under its own id and channel, then raises the stored timestamp
 * to the newest file in the folder, so the next pass only reports later files. The key is the one
 * AutoSave uses for the same modal, so whichever task raises it first hides those files from the
 * other.
 */
package com.dorrivia.services.tasks;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.dorrivia.R;
import com.dorrivia.modal.FileObserverModal;
import com.dorrivia.utils.HelperMethods;

import java.io.File;
import java.util.Date;

public class CheckForFiles {
    private Notification notif;
    /**
     * Public and static so NotificationService.getBuilder can reach it; each notification replaces
     * it, and it is null before the first.
     */
    public static NotificationCompat.Builder notification;
    private Context classContext;
    private FileObserverModal modal;
    private HelperMethods helperMethods;
    private NotificationManager mNM;
    private static int count;

    public CheckForFiles(Context classContext, NotificationManager nm, FileObserverModal modal) {
        this.classContext = classContext;
        this.modal = modal;
        helperMethods = new HelperMethods(classContext);
        this.mNM = nm;

    }

    public CheckForFiles start() {
        CheckForNewFiles();
        return this;
    }

    public NotificationCompat.Builder getBuilder() {
        return CheckForFiles.notification;
    }

    private void CheckForNewFiles() {

        int WriteCheckResult = ContextCompat.checkSelfPermission(classContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int ReadCheckResult = ContextCompat.checkSelfPermission(classContext, Manifest.permission.READ_EXTERNAL_STORAGE);

        // Without both permissions the pass does nothing and the stored timestamp is left alone.
        if (ReadCheckResult == PackageManager.PERMISSION_GRANTED && WriteCheckResult == PackageManager.PERMISSION_GRANTED) {

            File[] currentFiles;
            File baseDir = new File(modal.getPath());

            // A plain file at the folder path is removed so the directory can be created; if
            // creation fails, nothing is listed.
            if (baseDir.isFile()) {
                baseDir.delete();
            }
            if (!baseDir.isDirectory()) {
                baseDir.mkdirs();
            }
            if (!baseDir.exists()) {
                baseDir.mkdirs();
            }

            if (baseDir.isDirectory()) {
                try {
                    currentFiles = new File(modal.getPath()).listFiles();
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                    currentFiles = null;
                }
            } else {
                currentFiles = null;
            }

            // Defaulting to now means files already present at the first pass are never reported.
            // That time is stored, so later passes report the files added after it.
            Date latestFileAddedDate =
                    new Date(classContext.getSharedPreferences(modal.getSharedPrefName(), Context.MODE_PRIVATE)
                            .getLong(modal.getSharedPrefName(), System.currentTimeMillis()));
            // Written only when absent, so an existing timestamp from an earlier pass or from
            // AutoSave is never reset.
            if (!classContext.getSharedPreferences(modal.getSharedPrefName(), Context.MODE_PRIVATE).contains(modal.getSharedPrefName()))
                classContext.getSharedPreferences(modal.getSharedPrefName(), Context.MODE_PRIVATE).edit().putLong(modal.getSharedPrefName(), latestFileAddedDate.getTime()).apply();
            if (currentFiles != null) {
                count = currentFiles.length;
            }

            if (currentFiles != null && count > 0) {
                for (File currentFile : currentFiles) {
                    Date currentFileDate = new Date(currentFile.lastModified());

                    // Strictly newer only: with a stored time of 1000, a file modified at 1000 is
                    // skipped and one at 1500 is reported.
                    if (currentFileDate.compareTo(latestFileAddedDate) > 0) {

                        // Two separate checks, so a file both tests accept posts both
                        // notifications.
                        if (HelperMethods.isImage(currentFile)) {

                            // The loop keeps the value read at the start of the pass, so each
                            // newer file reposts; the same id replaces the notification and
                            // FLAG_ONLY_ALERT_ONCE keeps the repost quiet.
                            showImageStatusNotification(modal);
                        }
                        if (HelperMethods.isVideo(currentFile)) {

                            showVideoStatusNotification(modal);
                        }
                    }
                }
            }
        }
    }



    private void showImageStatusNotification(FileObserverModal modal) {
        // The builder names channel "1111", which is created below on O and later before notify is
        // called.
        notification = new NotificationCompat.Builder(classContext, "1111");
        Intent notifyIntent;

        notifyIntent = new Intent(classContext, modal.getIntentClass());
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the activity, delivering the
        // intent to it instead of stacking a new one.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code is the modal's number and flags are 0, so a matching PendingIntent already
        // in the system is reused.
        PendingIntent pi = PendingIntent.getActivity(classContext, modal.getNumber(), notifyIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "1111";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "New Image Status", NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            NotificationManager manager = (NotificationManager) classContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        notification.setContentTitle(modal.getNotifTitle())
                .setContentText("New Image Status, Refresh Now!")
                .setContentIntent(pi)
                .setSmallIcon(modal.getIcon()).setShowWhen(true)
                .setVibrate(new long[]{0, 100, 100, 100})
                .setColor(ContextCompat.getColor(classContext, R.color.colorAccent));


        notif = notification.build();
        notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;


        // The image notification uses the modal's number and the video one number + 1, so for
        // NORMAL ids 1 and 2 can be shown together.
        mNM.notify(modal.getNumber(), notif);
        File latestFile = HelperMethods.getLatestFileFromDir(modal.getPath());
        final long latestFileAddedMillis;
        if (latestFile != null) {
            latestFileAddedMillis = latestFile.lastModified();
        } else {
            latestFileAddedMillis = 0;
        }
        final SharedPreferences latestFilePrefs = classContext.getSharedPreferences(modal.getSharedPrefName(), Context.MODE_PRIVATE);
        // Unlike AutoSave, 0 is never stored, so an empty folder keeps the previous timestamp
        // instead of marking every file as new.
        if (latestFileAddedMillis != 0) {
            latestFilePrefs.edit().putLong(modal.getSharedPrefName(), latestFileAddedMillis).apply();
        }
    }
    private void showVideoStatusNotification(FileObserverModal modal) {
        notification = new NotificationCompat.Builder(classContext, "2222");
        Intent notifyIntent;

        notifyIntent = new Intent(classContext, modal.getIntentClass());
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Number + 1 keeps this PendingIntent apart from the image one, which has the same intent
        // but request code number.
        PendingIntent pi = PendingIntent.getActivity(classContext, modal.getNumber() + 1, notifyIntent, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "2222";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "New Video Status", NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            NotificationManager manager = (NotificationManager) classContext.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }

        notification.setContentTitle(modal.getNotifTitle())
                .setContentText("New Video Status, Refresh Now!")
                .setContentIntent(pi)
                .setSmallIcon(modal.getIcon()).setShowWhen(true)
                .setVibrate(new long[]{0, 100, 100, 100})
                .setColor(ContextCompat.getColor(classContext, R.color.colorAccent));


        notif = notification.build();
        notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;


        // Posted before the timestamp is raised, so the notification appears even if the listing
        // below finds no file.
        mNM.notify(modal.getNumber() + 1, notif);
        File latestFile = HelperMethods.getLatestFileFromDir(modal.getPath());
        final long latestFileAddedMillis;
        if (latestFile != null) {
            latestFileAddedMillis = latestFile.lastModified();
        } else {
            latestFileAddedMillis = 0;
        }
        final SharedPreferences latestFilePrefs = classContext.getSharedPreferences(modal.getSharedPrefName(), Context.MODE_PRIVATE);
        // Skipping 0 keeps the earlier timestamp when getLatestFileFromDir finds no file.
        if (latestFileAddedMillis != 0) {
            latestFilePrefs.edit().putLong(modal.getSharedPrefName(), latestFileAddedMillis).apply();
        }
    }
}
