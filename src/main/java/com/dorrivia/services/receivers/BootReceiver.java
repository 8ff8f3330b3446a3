/*
 * Starts NotificationService on any broadcast it receives, including the one the service sends
 * from onDestroy, as long as "notify" (default true) or "auto_save" (default false) is on.
 */
package com.dorrivia.services.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.dorrivia.services.NotificationService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean notif = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notify", true);
        boolean autoSave = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_save", false);

        if (notif || autoSave) {
            Intent serviceIntent = new Intent(context, NotificationService.class);
            // On O and later this requires the service to call startForeground, which
            // NotificationService does in onStartCommand.
            ContextCompat.startForegroundService(context, serviceIntent);
        }
    }
}
