package com.dorrivia.services.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class NotifActionReceiver extends BroadcastReceiver {


    private final String ExternalStorageDirectoryPath = Environment
            .getExternalStorageDirectory()
            .getAbsolutePath();

    private final String targetPath = ExternalStorageDirectoryPath + "/WhatsApp/Media/.Statuses/";
    /**
     * Listed once, when the system creates the receiver instance for a broadcast.
     */
    private File[] allFiles = new File(targetPath).listFiles();

    @Override
    public void onReceive(Context context, Intent intent) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(intent.getExtras().getInt("notifID"));

        final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // A receiver's context is not an activity, so the store page needs a task of its own.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(goToMarket);

    }
}
