/*
 * Fills a grid with the image or video files of one folder, newest first, without blocking the UI
 * thread. onPreExecute clears the adapter and shows the refresh spinner. doInBackground lists and
 * sorts the folder and publishes each matching path, and onProgressUpdate adds it to the adapter
 * on the UI thread. onPostExecute then attaches the adapter, plays the layout animation, passes
 * the empty view to the adapter and stops the spinner.
 */
package com.dorrivia.loader;

import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import com.dorrivia.adapter.Adapter;
import com.dorrivia.ui.GridRecyclerView;
import com.dorrivia.utils.HelperMethods;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class LoadStuffs extends AsyncTask<Void, String, Void> {

    private String directoryPath;
    private SwipeRefreshLayout srl;
    private GridRecyclerView recyclerView;
    private Adapter myTaskAdapter;
    /**
     * Chooses the filter: true keeps files HelperMethods.isImage accepts, false keeps those
     * HelperMethods.isVideo accepts.
     */
    private boolean isImage;
    private TextView emptyView;

    public LoadStuffs(SwipeRefreshLayout srl, GridRecyclerView recyclerView, TextView emptyView, Adapter myTaskAdapter, String dirPath, boolean isImage) {
        this.srl = srl;
        this.recyclerView = recyclerView;
        this.emptyView = emptyView;
        this.myTaskAdapter = myTaskAdapter;
        this.directoryPath = dirPath;
        this.isImage = isImage;

    }


    @Override
    protected void onPreExecute() {
        // Clearing before the scan makes a refresh replace the previous listing instead of
        // appending to it.
        myTaskAdapter.clear();
        srl.setRefreshing(true);
        super.onPreExecute();

    }

    @Override
    protected Void doInBackground(Void... voids) {
        File dir = new File(directoryPath);
        // listFiles returns null when the path is not a readable directory; both blocks below
        // check for that, so a missing folder leaves the adapter empty.
        File[] files = dir.listFiles();
        if (files != null && files.length >= 1) {
            try {
                // LASTMODIFIED_REVERSE puts the most recently modified file first, e.g. modified
                // times 300, 100, 200 become 300, 200, 100, so paths are published newest first.
                Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (files != null) {
            for (File file : files) {
                if (isImage) {
                    if (HelperMethods.isImage(file)) {
                        publishProgress(file.getAbsolutePath());
                    }
                } else {
                    if (HelperMethods.isVideo(file)) {
                            publishProgress(file.getAbsolutePath());
                    }
                }
                // Checked after each file so cancel() stops the scan early; AsyncTask then calls
                // onCancelled instead of onPostExecute.
                if (isCancelled()) {
                    return null;
                }

            }
        }

        return null;
    }

    /**
     * Adds on the UI thread, since a refresh runs while the grid still shows this adapter.
     */
    @Override
    protected void onProgressUpdate(String... paths) {
        // Each publishProgress call passes one path, so only paths[0] is read.
        myTaskAdapter.addItem(paths[0]);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        recyclerView.setAdapter(myTaskAdapter);
        recyclerView.scheduleLayoutAnimation();
        myTaskAdapter.toogleEmptyView(emptyView);

        if (srl != null) {
            if (srl.isRefreshing()) {
                srl.setRefreshing(false);
            }

        }

    }
}
