package com.dorrivia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorrivia.act.stock.core.MainActivity;
import com.dorrivia.act.stock.core.SettingsActivity;
import com.dorrivia.act.viewers.ImageViewer;
import com.dorrivia.act.viewers.VideoPlayer;
import com.dorrivia.services.NotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private File older;
    private File newer;
    private File video;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        older = Statuses.add("older.jpg", 1_000_000L);
        newer = Statuses.add("newer.png", 2_000_000L);
        video = Statuses.add("clip.mp4", 3_000_000L);
    }

    private static MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the grid's item at position and returns the viewer intent that the tap started. */
    private static Intent tap(MainActivity activity, int position) {
        RecyclerView grid = activity.findViewById(R.id.grid);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void asksForStorageThenShowsImagesAndTheMenuSwitchesToVideos() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        RecyclerView grid = activity.findViewById(R.id.grid);
        assertEquals(null, grid.getAdapter());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(NotificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, grid.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void tapOpensTheViewerAndADeletionReloads() {
        MainActivity activity = start();
        Intent viewer = tap(activity, 1);
        assertEquals(ImageViewer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Arrays.asList(newer.getAbsolutePath(), older.getAbsolutePath()), viewer.getStringArrayListExtra("list"));
        assertEquals(1, viewer.getIntExtra("position", -1));

        older.delete();
        shadowOf(activity).receiveResult(viewer, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.grid);
        assertEquals(1, grid.getAdapter().getItemCount());

        shadowOf(activity).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        viewer = tap(activity, 0);
        assertEquals(VideoPlayer.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Arrays.asList(video.getAbsolutePath()), viewer.getStringArrayListExtra("list"));
    }

    @Test
    public void settingsSwitchHidesTheViewersDeleteButton() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(3);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settingsActivity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        fragment.findPreference("deleteFab").performClick();
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("deleteFab", true));

        ImageViewer imageViewer = Robolectric.buildActivity(ImageViewer.class, tap(activity, 0)).setup().get();
        assertEquals(View.GONE, imageViewer.findViewById(R.id.dlt).getVisibility());
    }
}
