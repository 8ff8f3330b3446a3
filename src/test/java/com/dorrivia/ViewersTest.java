/*
 * Robolectric tests drive ImageViewer and VideoPlayer the way the grid starts them. Each test
 * writes status files through Statuses, starts a viewer with a "list" extra of absolute paths and
 * a "position" extra, then clicks its buttons and idles the main looper before checking saved
 * files, toasts, started intents and result codes. The @Before step empties FileProvider's static
 * root cache, so content URIs are built against each test's fresh external storage. Deletion
 * always goes through the dialog the delete button opens, which the test answers with a
 * DialogInterface button constant.
 */
package com.dorrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import com.dorrivia.act.viewers.ImageViewer;
import com.dorrivia.act.viewers.VideoPlayer;
import com.dorrivia.ui.HackyViewPager;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.PlayerView;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {

    /** FileProvider keeps the roots it first met, and external storage is new in each test. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Starts the viewer as the grid does, on the named status files, at position. */
    private static <T extends Activity> ActivityController<T> start(Class<T> viewer, int position, String... names) throws Exception {
        // Each name becomes a file in the statuses folder holding its own name, all with the same
        // modification time, and the paths keep the order the names were passed in.
        ArrayList<String> list = new ArrayList<>();
        for (String name : names) {
            list.add(Statuses.add(name, 1_000_000L).getAbsolutePath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), viewer)
                .putStringArrayListExtra("list", list).putExtra("position", position);
        // setup() moves the activity through create, start and resume, so it is visible and its
        // views exist; the controller is returned so rotation tests can call recreate().
        return Robolectric.buildActivity(viewer, intent).setup();
    }

    private static <T extends Activity> T open(Class<T> viewer, int position, String... names) throws Exception {
        return start(viewer, position, names).get();
    }

    /**
     * Clicks can post work such as dialogs or toasts, so the main looper is idled before any
     * assertion reads the result.
     */
    private static void click(Activity viewer, int button) {
        viewer.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the delete button and answers the dialog with which. */
    private static void delete(Activity viewer, int which) {
        // The dialog is taken as the latest one shown, so this relies on the delete click having
        // opened it.
        click(viewer, R.id.dlt);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Uri sentStream(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void imageViewerPagesAllAndSavesTheCurrentImage() throws Exception {
        // Starting on page 1 of 3 and then moving to page 2 shows that save follows the current
        // page, not the start position: c.jpg is copied and b.jpg is not. Its content "c.jpg"
        // comes from Statuses.add writing each file's name into it.
        ImageViewer viewer = open(ImageViewer.class, 1, "a.jpg", "b.jpg", "c.jpg");
        HackyViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        pager.setCurrentItem(2);
        click(viewer, R.id.save);
        assertEquals("c.jpg", FileUtils.readFileToString(Statuses.saved("c.jpg"), StandardCharsets.UTF_8));
        assertFalse(Statuses.saved("b.jpg").exists());
        // The media scanner shadow records every path it was asked to scan, which shows the saved
        // copy was offered to the gallery.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(Statuses.saved("c.jpg").getAbsolutePath()));
        assertEquals("Image Saved to Gallery :)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoPlayerQueuesAllAndSavesTheCurrentVideo() throws Exception {
        // With three videos and position 2, the player must start at window 2, and window 1 must
        // be the file URI of b.mp4, which shows the queue keeps list order.
        VideoPlayer viewer = open(VideoPlayer.class, 2, "a.mp4", "b.mp4", "c.mp4");
        Player player = ((PlayerView) viewer.findViewById(R.id.player)).getPlayer();
        Timeline timeline = player.getCurrentTimeline();
        assertEquals(3, timeline.getWindowCount());
        assertEquals(Uri.fromFile(new File(Statuses.dir(), "b.mp4")),
                timeline.getWindow(1, new Timeline.Window()).mediaItem.playbackProperties.uri);
        assertEquals(2, player.getCurrentWindowIndex());

        click(viewer, R.id.save);
        assertEquals("c.mp4", FileUtils.readFileToString(Statuses.saved("c.mp4"), StandardCharsets.UTF_8));
        assertEquals("Video Saved to Gallery :)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendsToWhatsAppOrSaysItIsMissing() throws Exception {
        // checkActivities(true) makes starting an intent that no activity resolves fail, so the
        // first reply click, made before any WhatsApp activity exists, must end in the not-found
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ImageViewer viewer = open(ImageViewer.class, 0, "a.jpg", "b.jpg");
        click(viewer, R.id.rep);
        assertEquals("WhatsApp Not Found on this Phone :(", ShadowToast.getTextOfLatestToast());

        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(whatsApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(whatsApp, filter);
        ((HackyViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(1);
        click(viewer, R.id.rep);
        Intent sent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        // The expected URI is the provider authority, then the "external" root, then the path
        // under external storage; it names b.jpg because the pager was moved to page 1.
        assertEquals("content://com.dorrivia.provider/external/WhatsApp/Media/.Statuses/b.jpg", sentStream(sent).toString());
        // The read grant is needed because the receiving app opens the content URI, not the file
        // path.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void deleteAsksThenRemovesTheImageAndItsPage() throws Exception {
        // Trace: cancel keeps b.jpg and 2 pages; confirming on page 1 deletes b.jpg and leaves 1
        // page with the viewer still open; confirming again deletes a.jpg, the last one, so the
        // viewer finishes with RESULT_OK.
        ImageViewer viewer = open(ImageViewer.class, 1, "a.jpg", "b.jpg");
        HackyViewPager pager = viewer.findViewById(R.id.pager);
        delete(viewer, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(Statuses.dir(), "b.jpg").exists());
        assertEquals(2, pager.getAdapter().getCount());

        delete(viewer, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(Statuses.dir(), "b.jpg").exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertFalse(viewer.isFinishing());

        delete(viewer, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(Statuses.dir(), "a.jpg").exists());
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    @Test
    public void aDeletionOutlivesRotation() throws Exception {
        ActivityController<ImageViewer> images = start(ImageViewer.class, 1, "a.jpg", "b.jpg");
        delete(images.get(), DialogInterface.BUTTON_POSITIVE);
        // recreate() stands for a rotation; a page count of 1 afterwards, and RESULT_OK on back,
        // show the deletion survived the new instance.
        ImageViewer imageViewer = images.recreate().get();
        assertEquals(1, ((HackyViewPager) imageViewer.findViewById(R.id.pager)).getAdapter().getCount());
        imageViewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(imageViewer).getResultCode());

        ActivityController<VideoPlayer> videos = start(VideoPlayer.class, 1, "a.mp4", "b.mp4");
        delete(videos.get(), DialogInterface.BUTTON_POSITIVE);
        VideoPlayer videoPlayer = videos.recreate().get();
        // For the player the same check reads the timeline's window count instead of a pager.
        assertEquals(1, ((PlayerView) videoPlayer.findViewById(R.id.player)).getPlayer().getCurrentTimeline().getWindowCount());
        videoPlayer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(videoPlayer).getResultCode());
    }

    @Test
    public void deletingTheOnlyVideoClosesThePlayer() throws Exception {
        // With one video, one confirmed delete empties the queue, so the player must close and
        // report RESULT_OK.
        VideoPlayer viewer = open(VideoPlayer.class, 0, "a.mp4");
        delete(viewer, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(Statuses.dir(), "a.mp4").exists());
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    @Test
    public void shareOpensAChooserWithTheVideo() throws Exception {
        VideoPlayer viewer = open(VideoPlayer.class, 1, "a.mp4", "b.mp4");
        click(viewer, R.id.share);
        // Share wraps an ACTION_SEND intent in a chooser, so the video's URI is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.dorrivia.provider/external/WhatsApp/Media/.Statuses/b.mp4", sentStream(send).toString());
    }
}
