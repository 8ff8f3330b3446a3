/*
 * Copies new images and videos from the watched folder into a StorySaver folder on external
 * storage and posts a notification for each copy. start runs one synchronous pass: with read and
 * write permission granted, it lists the folder and compares each file's modified time with the
 * timestamp kept in the modal's preferences. Newer media files go to doAutoDownload, which builds
 * the notification, raises the stored timestamp to the newest file in the folder and calls
 * transfer to copy the bytes, request a media scan and post the notification. The nested receiver
 * dismisses that notification when tapped.
 */
package com.dorrivia.services.tasks;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.dorrivia.R;
import com.dorrivia.modal.FileObserverModal;
import com.dorrivia.utils.HelperMethods;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;

public class AutoSave {
    private Notification notif;
    /**
     * Static, so every instance shares it; each copy replaces it, and getBuilder returns the most
     * recent one or null before the first copy.
     */
    private static NotificationCompat.Builder notification;
    private Context classContext;
    private FileObserverModal modal;
    private HelperMethods helperMethods;
    private NotificationManager mNM;
    private static int count;


    public AutoSave(Context classContext, NotificationManager nm, FileObserverModal modal) {
        this.classContext = classContext;
        this.modal = modal;
        helperMethods = new HelperMethods(classContext);
        this.mNM = nm;


    }

    public AutoSave start() {
        CheckForNewFiles();
        return this;
    }

    public NotificationCompat.Builder getBuilder() {
        return AutoSave.notification;
    }

    private void CheckForNewFiles() {

        int WriteCheckResult = ContextCompat.checkSelfPermission(classContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        int ReadCheckResult = ContextCompat.checkSelfPermission(classContext, Manifest.permission.READ_EXTERNAL_STORAGE);

        // Without both permissions the pass does nothing and the stored timestamp stays as it was.
        if (ReadCheckResult == PackageManager.PERMISSION_GRANTED && WriteCheckResult == PackageManager.PERMISSION_GRANTED) {

            File[] currentFiles;
            File baseDir = new File(modal.getPath());

            // A plain file at the folder path is removed so the directory can be created; if
            // creation fails, isDirectory below is false and nothing is listed.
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
                    // listFiles can still return null, for instance on an I/O error; null skips
                    // the copy loop.
                    currentFiles = new File(modal.getPath()).listFiles();
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                    currentFiles = null;
                }
            } else {
                currentFiles = null;
            }


            // With no stored timestamp the default is now, and it is stored, so on a first run
            // only files modified after this moment are saved.
            Date latestFileAddedDate =
                    new Date(classContext.getSharedPreferences(modal.getSharedPrefName(), Context.MODE_PRIVATE)
                            .getLong(modal.getSharedPrefName(), System.currentTimeMillis()));
            // Writes only when the key is absent, so a timestamp saved by an earlier pass or by
            // CheckForFiles is never reset here.
            if (!classContext.getSharedPreferences(modal.getSharedPrefName(), Context.MODE_PRIVATE).contains(modal.getSharedPrefName()))
                classContext.getSharedPreferences(modal.getSharedPrefName(), Context.MODE_PRIVATE).edit().putLong(modal.getSharedPrefName(), latestFileAddedDate.getTime()).apply();

            if (currentFiles != null) {
                count = currentFiles.length;
            }

            if (currentFiles != null && count > 0) {
                for (File currentFile : currentFiles) {
                    Date currentFileDate = new Date(currentFile.lastModified());

                    // Strictly newer only: with a stored time of 1000, files modified at 1000 and
                    // 1500 give just the 1500 one; it must also be an image or video.
                    if (currentFileDate.compareTo(latestFileAddedDate) > 0
                            && (HelperMethods.isImage(currentFile) || HelperMethods.isVideo(currentFile))) {
                        // The loop compares against the value read at the start of the pass, so
                        // every file newer than it is copied in this pass even though
                        // doAutoDownload raises the stored value.
                        doAutoDownload(currentFile, modal);
                    }
                }
            }
        }
    }

    private void doAutoDownload(File currentFile, FileObserverModal modal) {
        try {
            // Tapping the notification sends this explicit broadcast to AutoSaveDismissalReceiver,
            // carrying the id to cancel.
            Intent clickIntent = new Intent(classContext, AutoSaveDismissalReceiver.class);
            clickIntent.putExtra("notifId", modal.getNumber());

            // The current time cast to int serves as request code, so PendingIntents from
            // different copies are kept apart instead of matched to an earlier one.
            PendingIntent pushInent = PendingIntent.getBroadcast(classContext, (int) System.currentTimeMillis(), clickIntent, 0);

            // Creating a channel that already exists does nothing, so repeating this on every copy
            // keeps the first settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "3333";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Auto Save Status", NotificationManager.IMPORTANCE_LOW);

                channel.enableVibration(false);

                NotificationManager manager = (NotificationManager) classContext.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
            }

            notification = new NotificationCompat.Builder(classContext, "3333");
            notification.setContentTitle(modal.getNotifTitle())
                    .setContentText("New Status Saved (Auto Save)")
                    .setContentIntent(pushInent)
                    .setSmallIcon(modal.getIcon()).setShowWhen(true)
                    .setVibrate(new long[]{0, 100, 100, 100})
                    .setColor(ContextCompat.getColor(classContext, R.color.colorAccent));


            notif = notification.build();
            notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            // The stored timestamp becomes the newest file's time before the copy; when the folder
            // yields no file, 0 is stored and the next pass treats every media file as new.
            File latestFile = HelperMethods.getLatestFileFromDir(modal.getPath());
            final long latestFileAddedMillis;
            if (latestFile != null) {
                latestFileAddedMillis = latestFile.lastModified();
            } else {
                latestFileAddedMillis = 0;
            }
            final SharedPreferences latestFilePrefs = classContext.getSharedPreferences(modal.getSharedPrefName(), Context.MODE_PRIVATE);
            latestFilePrefs.edit().putLong(modal.getSharedPrefName(), latestFileAddedMillis).apply();
            // An IOException from the copy is caught here, so one failed file does not stop the
            // loop in CheckForNewFiles.
            transfer(currentFile, notif, modal.getNumber());

        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    private void transfer(File file, Notification notif, int Number) throws IOException {
        // Copies land in one flat folder named by file name alone; a file with the same name is
        // overwritten, since FileOutputStream truncates it.
        final String Root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/StorySaver/";
        String targetFilePath = file.getName();
        File destinationFile = new File(Root + targetFilePath);
        if (!destinationFile.getParentFile().exists())
            destinationFile.getParentFile().mkdirs();

        if (!destinationFile.exists())
            destinationFile.createNewFile();

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(file).getChannel();
            outChannel = new FileOutputStream(destinationFile).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The scan makes the copy visible to gallery apps; before KitKat the older scan
                // broadcast is sent instead.
                MediaScannerConnection.scanFile(classContext, new String[]{Root + file.getName()}, null, null);
            } else {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(Root + file.getName())));
                classContext.sendBroadcast(intent);
            }
            // Every copy posts under the modal's number, so each new copy replaces the previous
            // notification rather than stacking.
            mNM.notify(Number, notif);
        } finally {
            // The finally block closes both channels even when the copy or the scan request
            // throws.
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Cancels the notification whose id is in the "notifId" extra and collapses the notification
     * shade. The manifest registers it, so the notification's explicit broadcast reaches it.
     */
    public static class AutoSaveDismissalReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int notifyId = intent.getExtras().getInt("notifId");
            manager.cancel(notifyId);
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }
}
