/*
 * Plays a list of video files as one ExoPlayer playlist, starting at the video whose index was
 * passed in, and offers save, send, share and delete actions on the video now playing. onCreate
 * builds a ConcatenatingMediaSource with one window per path in list order, so the player's
 * current window index also indexes listPaths through getFilePos. A confirmed delete removes the
 * file, then the matching playlist window and list entry, and sets the static sendResult flag that
 * setDeletionResult turns into RESULT_OK. onPause only pauses playback, while onDestroy releases
 * the player.
 */
package com.dorrivia.act.viewers;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.dorrivia.R;
import com.dorrivia.utils.HelperMethods;

import java.io.File;
import java.util.ArrayList;

public class VideoPlayer extends AppCompatActivity {
    private SimpleExoPlayer player;
    private FloatingActionMenu menu;
    /**
     * Video paths in playlist order; each entry must stay at the same index as its window in
     * mediaSource, or actions would act on the wrong file.
     */
    private ArrayList<String> listPaths;
    private HelperMethods helperMethods;
    private ConcatenatingMediaSource mediaSource;
    /**
     * Static, so shared by all instances; it holds the starting window index read in onCreate and
     * is not updated as playback moves on.
     */
    static int currentPosition;
    /**
     * Static, so all instances share it; onCreate clears it so a new player starts with no
     * deletion recorded, or restores it when the player is recreated.
     */
    private static boolean sendResult;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vimo_act);
        sendResult = savedInstanceState != null && savedInstanceState.getBoolean("sendResult");
        helperMethods = new HelperMethods(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().hide();

        Intent intent = getIntent();
        // A recreated player, e.g. after rotation, takes the list and video it saved instead.
        listPaths = (savedInstanceState != null ? savedInstanceState : intent.getExtras()).getStringArrayList("list");
        currentPosition = (savedInstanceState != null ? savedInstanceState : intent.getExtras()).getInt("position");
        menu = findViewById(R.id.menu);
        // The menu button starts hidden without animation; the controller visibility listener
        // below brings it back when the controls hide.
        menu.hideMenuButton(false);

        FloatingActionButton save = findViewById(R.id.save);
        FloatingActionButton rep = findViewById(R.id.rep);
        FloatingActionButton dlt = findViewById(R.id.dlt);
        FloatingActionButton share = findViewById(R.id.share);

        DefaultTrackSelector defaultTrackSelector = new DefaultTrackSelector();
        DefaultLoadControl defaultLoadControl = new DefaultLoadControl();
        DefaultRenderersFactory defaultRenderersFactory = new DefaultRenderersFactory(this);
        mediaSource = new ConcatenatingMediaSource();

        for (int i = 0; i < listPaths.size(); i++)
            mediaSource.addMediaSource(buildMediaSource(Uri.fromFile(new File(listPaths.get(i)))));

        player = ExoPlayerFactory.newSimpleInstance(this, defaultRenderersFactory, defaultTrackSelector, defaultLoadControl);
        // Playback stays off while the seek and prepare are set up, then is switched on so it
        // starts once the media is ready.
        player.setPlayWhenReady(false);
        // C.TIME_UNSET seeks to the default start of the chosen window, so even after recreation
        // the video starts over; only the window index is saved, not the time within it.
        player.seekTo(currentPosition, C.TIME_UNSET);
        // resetPosition is false so the seek above is kept, whereas resetting would start at the
        // first window; resetState true clears any earlier playlist and state.
        player.prepare(mediaSource, false, true);
        player.setPlayWhenReady(true);
        System.err.println("ss: " + player.getCurrentWindowIndex());

        final PlayerView playerView = findViewById(R.id.player);
        playerView.setPlayer(player);
        // Keeps the display awake while the player view is shown.
        playerView.setKeepScreenOn(true);
        playerView.requestFocus();

        // Show the FAB menu only while the playback controls are hidden
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (visibility == View.GONE) {
                    menu.showMenuButton(true);
                } else {
                    menu.hideMenuButton(false);
                }
            }
        });

        // Both preferences default to true when unset, so the delete button shows and each action
        // closes the menu when done.
        boolean showInAppDlt = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("deleteFab", true);
        final boolean show_hide_fab_menu = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_hide_fab_menu", true);
        if (showInAppDlt)
            dlt.setVisibility(View.VISIBLE);
        else
            dlt.setVisibility(View.GONE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCurrentWindowIndex follows the video now showing, including after the player
                // moves on to the next window, so the action applies to what is on screen.
                helperMethods.transfer(getFilePos(player.getCurrentWindowIndex()));
                Toast.makeText(VideoPlayer.this, "Video Saved to Gallery :)", Toast.LENGTH_SHORT).show();
                if (show_hide_fab_menu)
                    menu.close(true);
            }
        });
        rep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority is the package name plus ".provider", which has to match the
                    // app's declared FileProvider; a file outside its configured paths makes
                    // getUriForFile throw IllegalArgumentException.
                    Uri uri1 = FileProvider.getUriForFile(VideoPlayer.this, getApplicationContext().getPackageName() + ".provider", getFilePos(player.getCurrentWindowIndex()));
                    try {
                        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                        whatsappIntent.setType("video/*");
                        // Naming one package makes startActivity throw ActivityNotFoundException
                        // when that app is absent; the catch shows a toast and keeps the menu
                        // open.
                        whatsappIntent.setPackage("com.whatsapp");
                        whatsappIntent.putExtra(Intent.EXTRA_STREAM, uri1);
                        whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(whatsappIntent);
                        if (show_hide_fab_menu)
                            menu.close(true);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(VideoPlayer.this, "WhatsApp Not Found on this Phone :(", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Uri uri = Uri.parse("file://" + getFilePos(player.getCurrentWindowIndex()).getAbsolutePath());
                    try {
                        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                        whatsappIntent.setType("video/*");
                        whatsappIntent.setPackage("com.whatsapp");
                        whatsappIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(whatsappIntent);
                        if (show_hide_fab_menu)
                            menu.close(true);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(VideoPlayer.this, "WhatsApp Not Found on this Phone :(", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        dlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayer.this);
                builder.setMessage("Sure to Delete this Video?")
                        .setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (show_hide_fab_menu)
                                    menu.close(true);
                            }
                        })
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The index is read once so the delete and the branch test below
                                // refer to the same video.
                                int currentIndex = player.getCurrentWindowIndex();
                                // A file that cannot be deleted stays in the playlist and list.
                                if (listPaths.size() > 0 && !getFilePos(currentIndex).delete()) {
                                    Toast.makeText(VideoPlayer.this, "Video Not Deleted", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Set before branching, so the result is RESULT_OK even when the
                                // list is empty and no file is removed.
                                sendResult = true;
                                // E.g. with two videos playing window 1, the file, window 1 and
                                // entry 1 are removed and the player stays open with one video;
                                // with a single video at window 0 the same removal is done and the
                                // player finishes.
                                if (listPaths.size() == 0) {
                                    setDeletionResult();
                                    finish();

                                } else if (listPaths.size() == 1 && currentIndex == listPaths.size() - 1) {
                                    // The playlist window goes first, then the list entry, both at
                                    // the current window index, which keeps playlist and list
                                    // aligned for later getFilePos calls.
                                    mediaSource.removeMediaSource(player.getCurrentWindowIndex());
                                    listPaths.remove(player.getCurrentWindowIndex());
                                    Toast.makeText(VideoPlayer.this, "Video Deleted", Toast.LENGTH_SHORT).show();
                                    setDeletionResult();
                                    finish();
                                } else {
                                    mediaSource.removeMediaSource(player.getCurrentWindowIndex());
                                    listPaths.remove(player.getCurrentWindowIndex());
                                    Toast.makeText(VideoPlayer.this, "Video Deleted", Toast.LENGTH_SHORT).show();
                                }
                                if (show_hide_fab_menu)
                                    menu.close(true);
                            }
                        });
                builder.create().show();

            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri uri = FileProvider.getUriForFile(VideoPlayer.this, getApplicationContext().getPackageName() + ".provider", getFilePos(player.getCurrentWindowIndex()));
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("video/*");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(sendIntent, "Share Video Via"));
                    if (show_hide_fab_menu)
                        menu.close(true);
                } else {
                    Uri uri = Uri.parse("file://" + getFilePos(player.getCurrentWindowIndex()).getAbsolutePath());
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("video/*");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(sendIntent, "Share Video Via"));
                    if (show_hide_fab_menu)
                        menu.close(true);
                }
            }
        });


    }


    /**
     * Each call creates its own data source factory, with a user agent built from the app name;
     * ExtractorMediaSource then picks an extractor for the file's container format.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)));
        return new ExtractorMediaSource.Factory(defaultDataSourceFactory).createMediaSource(uri);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("list", listPaths);
        // Saves only the window index; onCreate reads it back as currentPosition and seeks to that
        // window.
        outState.putInt("position", player.getCurrentWindowIndex());
        outState.putBoolean("sendResult", sendResult);
    }

    /**
     * Maps a window index to its file; an index outside the list throws IndexOutOfBoundsException.
     */
    public File getFilePos(int currentItem) {
        return new File(listPaths.get(currentItem));
    }

    /**
     * With no deletion recorded no result is set, so the caller gets the default RESULT_CANCELED;
     * only the result code counts.
     */
    public void setDeletionResult() {
        if (sendResult) {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
        }
    }


    @Override
    protected void onPause() {
        // Pausing keeps the player and its buffered media; this class sets playWhenReady back to
        // true only in onCreate.
        if (player != null)
            player.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releasing frees the player's codecs and threads; the null check covers an onCreate that
        // stopped before the player was created.
        if (player != null)
            player.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, because a result set
        // after finishing is not delivered.
        setDeletionResult();
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

    }
}
