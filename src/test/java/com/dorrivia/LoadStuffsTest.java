package com.dorrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.dorrivia.adapter.Adapter;
import com.dorrivia.loader.LoadStuffs;
import com.dorrivia.ui.GridRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadStuffsTest {

    private Activity activity;
    private SwipeRefreshLayout srl;
    private GridRecyclerView grid;
    private TextView emptyView;
    private final List<String> added = new ArrayList<>();
    private Adapter adapter;
    private boolean addedOffTheMainThread;

    @Before
    public void setUp() {
        // The background pass runs on a worker thread, which execute waits for.
        ShadowPausedAsyncTask.overrideExecutor(runnable -> {
            Thread worker = new Thread(runnable);
            worker.start();
            try {
                worker.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        activity = Robolectric.setupActivity(Activity.class);
        srl = new SwipeRefreshLayout(activity);
        grid = new GridRecyclerView(activity);
        emptyView = new TextView(activity);
        adapter = new Adapter(activity) {
            @Override
            public void addItem(String path) {
                super.addItem(path);
                added.add(path);
                addedOffTheMainThread |= Looper.myLooper() != Looper.getMainLooper();
            }
        };
    }

    private List<String> load(File dir, boolean isImage) {
        added.clear();
        new LoadStuffs(srl, grid, emptyView, adapter, dir.getAbsolutePath(), isImage).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(adapter, grid.getAdapter());
        assertFalse(srl.isRefreshing());
        assertEquals(added.size(), adapter.getItemCount());
        assertFalse(addedOffTheMainThread);
        return added;
    }

    @Test
    public void listsOnlyImagesOrOnlyVideosNewestFirst() throws Exception {
        File old = Statuses.add("old.jpg", 1_000_000L);
        File newest = Statuses.add("NEWEST.PNG", 5_000_000L);
        File middle = Statuses.add("middle.jpeg", 3_000_000L);
        File clip = Statuses.add("clip.mp4", 2_000_000L);
        File call = Statuses.add("call.3gp", 4_000_000L);
        Statuses.add(".nomedia", 6_000_000L);
        new File(Statuses.dir(), "folder.jpg").mkdir();

        assertEquals(Arrays.asList(newest.getAbsolutePath(), middle.getAbsolutePath(), old.getAbsolutePath()),
                load(Statuses.dir(), true));
        assertEquals(View.GONE, emptyView.getVisibility());
        assertEquals(Arrays.asList(call.getAbsolutePath(), clip.getAbsolutePath()), load(Statuses.dir(), false));
    }

    @Test
    public void emptyOrMissingFolderShowsTheEmptyView() {
        Statuses.dir().mkdirs();
        assertEquals(0, load(Statuses.dir(), true).size());
        assertEquals(View.VISIBLE, emptyView.getVisibility());

        emptyView.setVisibility(View.GONE);
        assertEquals(0, load(new File(Statuses.dir(), "missing"), false).size());
        assertEquals(View.VISIBLE, emptyView.getVisibility());
    }
}
