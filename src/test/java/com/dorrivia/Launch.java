package com.dorrivia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.dorrivia.act.stock.core.MainActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/**
 * Starts the app under Robolectric, its host, on the files of the folder given as -Dstatuses, and
 * prints what the grid shows. Not a test: mvn -B -q test -Dtest=Launch -Dstatuses=/some/folder
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws Exception {
        File[] files = new File(System.getProperty("statuses", "")).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    FileUtils.copyFileToDirectory(file, Statuses.dir());
                }
            }
        }
        // As the user's "Allow" would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = activity.findViewById(R.id.grid);
        if (grid.getAdapter().getItemCount() == 0) {
            System.out.println("The grid is empty: the empty view shows.");
            return;
        }
        // A tap hands the viewer every path that the grid shows.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        System.out.println("The grid shows, newest first:");
        for (String path : viewer.getStringArrayListExtra("list")) {
            System.out.println("  " + path);
        }
    }
}
