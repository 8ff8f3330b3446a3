package com.dorrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dorrivia.act.stock.core.MainActivity;
import com.dorrivia.services.NotificationService;
import com.dorrivia.services.receivers.NotifActionReceiver;
import com.dorrivia.services.tasks.AutoSave;
import com.dorrivia.services.tasks.CheckForFiles;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private static final long STORED = 5_000_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void storeLatestTime() {
        app.getSharedPreferences("latestFile", 0).edit().putLong("latestFile", STORED).commit();
    }

    private void grantStorage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Waits for the service's first check, which runs on its timer's thread, to post id. */
    private Notification awaitNotification(int id) throws InterruptedException {
        for (int i = 0; i < 100 && notifications.getNotification(id) == null; i++) {
            Thread.sleep(50);
        }
        return notifications.getNotification(id);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private String startedService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void serviceNotifiesOfNewStatusesAndItsDestroyReachesBootReceiver() throws Exception {
        grantStorage();
        storeLatestTime();
        Statuses.add("old.jpg", STORED - 1000);
        Statuses.add("new.jpg", STORED + 1000);
        Statuses.add("new.mp4", STORED + 2000);
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        assertEquals(101, shadowOf(service.get()).getLastForegroundNotificationId());

        assertEquals("New Video Status, Refresh Now!", text(awaitNotification(2)));
        assertEquals("New Image Status, Refresh Now!", text(awaitNotification(1)));
        assertEquals(STORED + 2000, app.getSharedPreferences("latestFile", 0).getLong("latestFile", 0));
        Intent tap = shadowOf(awaitNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        service.destroy();
        assertEquals(NotificationService.class.getName(), startedService());
    }

    @Test
    public void aFreshInstallIsNotifiedOfStatusesAddedAfterItsFirstCheck() throws Exception {
        grantStorage();
        Statuses.add("old.jpg", System.currentTimeMillis() - 1000);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        CheckForFiles check = new CheckForFiles(app, manager, new NotificationService().NORMAL);
        check.start();
        assertEquals(0, notifications.size());

        Thread.sleep(20);
        Statuses.add("new.jpg", System.currentTimeMillis());
        Thread.sleep(20);
        check.start();
        assertEquals("New Image Status, Refresh Now!", text(notifications.getNotification(1)));
    }

    @Test
    public void withoutStoragePermissionNothingIsPosted() throws Exception {
        storeLatestTime();
        Statuses.add("new.jpg", STORED + 1000);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new CheckForFiles(app, manager, new NotificationService().NORMAL).start();
        assertEquals(0, notifications.size());
        assertEquals(STORED, app.getSharedPreferences("latestFile", 0).getLong("latestFile", 0));
    }

    @Test
    public void autoSaveCopiesNewStatuses() throws Exception {
        grantStorage();
        storeLatestTime();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify", false).putBoolean("auto_save", true).commit();
        Statuses.add("new.jpg", STORED + 1000);
        Statuses.add("new.mp4", STORED + 2000);
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();

        assertEquals("New Status Saved (Auto Save)", text(awaitNotification(1)));
        for (int i = 0; i < 100 && !Statuses.saved("new.mp4").exists(); i++) {
            Thread.sleep(50);
        }
        service.destroy();
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        new AutoSave(app, (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE), service.get().NORMAL).start();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        assertEquals("new.jpg", FileUtils.readFileToString(Statuses.saved("new.jpg"), StandardCharsets.UTF_8));
        assertEquals("new.mp4", FileUtils.readFileToString(Statuses.saved("new.mp4"), StandardCharsets.UTF_8));
    }

    @Test
    public void bootStartsTheServiceWhileAFeatureIsOn() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("notify", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(startedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_save", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(NotificationService.class.getName(), startedService());
    }

    @Test
    public void notificationActionCancelsItAndOpensTheStorePage() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(7, new Notification());
        app.sendBroadcast(new Intent(app, NotifActionReceiver.class).putExtra("notifID", 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(7));
        assertEquals(Uri.parse("market://details?id=com.dorrivia"), shadowOf(app).getNextStartedActivity().getData());
    }
}
