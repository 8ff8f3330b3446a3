/*
 * Shows a list of image file paths as a swipeable, zoomable pager and lets the user save, send,
 * share or delete the image on the current page. onCreate reads the paths and the starting page
 * from the launch intent or, after recreation, from what onSaveInstanceState wrote, then builds an
 * ImagePagerAdapter that holds the same ArrayList object as the activity. Every action resolves
 * its file through getFilePos with the pager's current item, so list order must match page order.
 * A confirmed delete removes the file and its list entry and sets the static sendResult flag,
 * which setDeletionResult turns into RESULT_OK when the viewer finishes or back is pressed.
 */
package com.dorrivia.act.viewers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.dorrivia.R;
import com.dorrivia.ui.HackyViewPager;
import com.dorrivia.utils.HelperMethods;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageViewer extends AppCompatActivity {
    /**
     * Index of the page to open; it is used only to place the pager in onCreate, after which the
     * pager's current item decides which file each action uses.
     */
    public int position;
    private FloatingActionMenu floatingMenu;
    private HackyViewPager pager;
    private ImagePagerAdapter ipa;
    /**
     * File paths, one per page. The adapter keeps this same object, so ipa.remove also shrinks
     * this list, and onSaveInstanceState saves the reduced list.
     */
    private ArrayList<String> list;
    private HelperMethods helperMethods;
    /**
     * Static, so every instance of this activity shares it; onCreate clears it so each viewer
     * starts with no deletion recorded, or restores it when the viewer is recreated.
     */
    private static boolean sendResult;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.img);
        sendResult = savedInstanceState != null && savedInstanceState.getBoolean("sendResult");
        helperMethods = new HelperMethods(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().hide();
        final Intent intent = getIntent();
        // getInt returns 0 when the extra is absent, so the pager then opens at the first image.
        // A recreated viewer, e.g. after rotation, takes the list and page it saved instead.
        position = (savedInstanceState != null ? savedInstanceState : intent.getExtras()).getInt("position");
        // The caller must pass a "list" extra, since the adapter, getFilePos and every button
        // handler index into it.
        list = (savedInstanceState != null ? savedInstanceState : intent.getExtras()).getStringArrayList("list");
        floatingMenu = findViewById(R.id.menu);
        FloatingActionButton save = findViewById(R.id.save);
        FloatingActionButton rep = findViewById(R.id.rep);
        FloatingActionButton dlt = findViewById(R.id.dlt);
        FloatingActionButton share = findViewById(R.id.share);
        pager = findViewById(R.id.pager);
        ipa = new ImagePagerAdapter(this, list);
        pager.setAdapter(ipa);
        // The adapter must be set before the page is chosen; ViewPager clamps an index past the
        // end to the last page.
        pager.setCurrentItem(position);
        // Both preferences default to true when unset, so the delete button shows and each action
        // closes the FAB menu when done.
        boolean showInAppDlt = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("deleteFab", true);
        final boolean show_hide_fab_menu = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("show_hide_fab_menu", true);
        if (showInAppDlt)
            dlt.setVisibility(View.VISIBLE);
        else
            dlt.setVisibility(View.GONE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the file of the page now on screen through the helper; the toast is shown
                // once transfer returns.
                helperMethods.transfer(getFilePos(pager.getCurrentItem()));
                Toast.makeText(ImageViewer.this, "Image Saved to Gallery :)", Toast.LENGTH_SHORT).show();
                if (show_hide_fab_menu)
                    floatingMenu.close(true);
            }
        });
        rep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The authority is the package name plus ".provider", which has to match a
                    // FileProvider declared for this app; getUriForFile throws
                    // IllegalArgumentException for a file outside that provider's configured
                    // paths.
                    Uri uri1 = FileProvider.getUriForFile(ImageViewer.this, getPackageName() + ".provider", getFilePos(pager.getCurrentItem()));
                    try {
                        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                        whatsappIntent.setType("image/*");
                        // Naming one package makes startActivity throw ActivityNotFoundException
                        // when that app is absent; the catch shows a toast and leaves the menu
                        // open.
                        whatsappIntent.setPackage("com.whatsapp");
                        whatsappIntent.putExtra(Intent.EXTRA_STREAM, uri1);
                        whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(whatsappIntent);
                        if (show_hide_fab_menu)
                            floatingMenu.close(true);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(ImageViewer.this, "WhatsApp Not Found on this Phone :(", Toast.LENGTH_SHORT).show();

                    }
                } else {
                    Uri uri = Uri.parse("file://" + getFilePos(pager.getCurrentItem()).getAbsolutePath());
                    try {
                        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                        whatsappIntent.setType("image/*");
                        whatsappIntent.setPackage("com.whatsapp");
                        whatsappIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(whatsappIntent);
                        if (show_hide_fab_menu)
                            floatingMenu.close(true);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(ImageViewer.this, "WhatsApp Not Found on this Phone :(", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });
        dlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(ImageViewer.this);
                // The dialog only asks for confirmation; the deletion itself happens in the
                // positive button's handler.
                builder.setMessage("Sure to Delete this Image?")
                        .setNegativeButton("Nope", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (show_hide_fab_menu)
                                    floatingMenu.close(true);
                            }
                        })
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The file is resolved from the list before the entry is removed;
                                // removing first would point at the next image's path. A file
                                // that cannot be deleted stays listed.
                                if (ipa.getCount() > 0 && !getFilePos(pager.getCurrentItem()).delete()) {
                                    Toast.makeText(ImageViewer.this, "Image Not Deleted", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // Reached after a successful delete, or with an empty list where
                                // nothing was deleted; either way the viewer later reports
                                // RESULT_OK.
                                sendResult = true;
                                // E.g. with 3 images on page 1, entry 1 is removed, 2 remain and
                                // the pager stays open; with 1 image on page 0, the entry is
                                // removed and the viewer finishes because no page is left.
                                if (ipa.getCount() == 0) {
                                    setDeletionResult();
                                    finish();
                                    // The slide animation replaces the default exit transition and
                                    // is applied right after finish so it takes effect.
                                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                } else if (ipa.getCount() == 1 && pager.getCurrentItem() == (ipa.getCount() - 1)) {
                                    ipa.remove(pager.getCurrentItem());
                                    // notifyDataSetChanged makes the pager ask getItemPosition
                                    // again, which answers POSITION_NONE, so every page is rebuilt
                                    // from the shortened list.
                                    ipa.update();
                                    Toast.makeText(ImageViewer.this, "Image Deleted", Toast.LENGTH_SHORT).show();
                                    setDeletionResult();
                                    finish();
                                    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                                } else {
                                    ipa.remove(pager.getCurrentItem());
                                    ipa.update();
                                    Toast.makeText(ImageViewer.this, "Image Deleted", Toast.LENGTH_SHORT).show();
                                }
                                if (show_hide_fab_menu)
                                    floatingMenu.close(true);
                            }
                        });
                builder.create().show();
            }
        });
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri uri = FileProvider.getUriForFile(ImageViewer.this, getPackageName() + ".provider", getFilePos(pager.getCurrentItem()));
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("image/*");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(sendIntent, "Share Image Via"));
                    if (show_hide_fab_menu)
                        floatingMenu.close(true);
                } else {
                    Uri uri = Uri.parse("file://" + getFilePos(pager.getCurrentItem()).getAbsolutePath());
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("image/*");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(sendIntent, "Share Image Via"));
                    if (show_hide_fab_menu)
                        floatingMenu.close(true);
                }
            }
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("list", list);
        // Stores the page actually shown rather than the starting position field, so recreation
        // reopens the page the user swiped to.
        outState.putInt("position", pager.getCurrentItem());
        outState.putBoolean("sendResult", sendResult);
    }

    /**
     * Maps a pager index to its file; an index outside the list, as with an empty list, throws
     * IndexOutOfBoundsException.
     */
    public File getFilePos(int currentItem) {
        return new File(list.get(currentItem));
    }

    /**
     * With no deletion recorded no result is set, so the caller gets the default RESULT_CANCELED;
     * the intent carries no extras and only the result code counts.
     */
    public void setDeletionResult() {
        if (sendResult) {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
        }
    }


    /**
     * Builds one zoomable PhotoView per path. Since it shares the activity's list, its count and
     * indices line up with getFilePos.
     */
    class ImagePagerAdapter extends PagerAdapter {
        private List<String> images;
        private Context context;

        ImagePagerAdapter(Context context, List<String> images) {
            this.images = images;
            this.context = context;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Answering POSITION_NONE for every page makes the pager destroy and recreate all
            // pages on each data change, so no page keeps showing a removed or shifted path.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(context);
            photoView.setZoomable(true);
            // Glide decodes the file asynchronously and fills the view when ready, so the page is
            // added to the container before its image appears.
            Glide.with(context).load(new File(images.get(position))).into(photoView);
            container.addView(photoView);
            return photoView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        void remove(int currentItem) {
            // Only changes the data; update must follow so the pager redraws, as the delete
            // handler does.
            images.remove(currentItem);
        }

        void update() {
            notifyDataSetChanged();
        }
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
