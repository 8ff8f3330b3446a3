/*
 * Shows a suggestion dialog on every Nth call to start, once enough days have passed since first
 * install. Call setLaunchCount and setDays before start. Start reads and updates a launch counter
 * and an install timestamp in the "suggestionsThreshold" preferences, then decides whether to
 * build the dialog. Choosing "Show Now" stores a flag that suppresses the dialog from then on and
 * opens a market search.
 */
package com.dorrivia.utils.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.dorrivia.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class AppSuggestionDialog {

    /**
     * Target value for the stored counter, held as launch count minus one, so 0 makes every start
     * eligible.
     */
    private int mCount = 0;
    private int mDays = 0;
    private Context mActivity;
    private SharedPreferences sp;

    public AppSuggestionDialog(Context activity) {
        mActivity = activity;
    }

    public void setLaunchCount(int count) {
        // Example: setLaunchCount(3) gives 2; successive starts read 0, 1 and 2, and the third
        // start matches and resets the counter to 0.
        mCount = count - 1;
    }

    public void setDays(int days) {
        mDays = days;
    }

    public void start() {
        handleCounts();
    }


    private void handleCounts() {

        sp = mActivity.getSharedPreferences("suggestionsThreshold", Context.MODE_PRIVATE);

        int count = sp.getInt("count", 0);
        boolean neverSuggest = sp.getBoolean("neverSuggest", false);

        // A stored date of 0 means none has been saved yet, so the install time is written once
        // and kept afterwards.
        if (sp.getLong("date", 0) == 0) {

            // Current time is the fallback if the package lookup throws.
            Date installDate = new Date();
            try {
                installDate = new Date(mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).firstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            sp.edit().putLong("date", installDate.getTime()).apply();

            Log.d("First install: ", "" + installDate.toString());
        }

        // The decision below uses the counter value read before this update.
        if (count == mCount) {
            sp.edit().putInt("count", 0).apply();
        } else {
            sp.edit().putInt("count", count + 1).apply();
        }

        Date firstInstallDate = new Date(sp.getLong("date", 0));

        // With mDays at 0 the elapsed-time test always passes, so only the counter and the flag
        // decide.
        if (count == mCount && !neverSuggest && (new Date().getTime() - firstInstallDate.getTime()) >= TimeUnit.DAYS.toMillis(mDays)) {
            checkAndShowDialog();
        }

    }

    private void checkAndShowDialog() {

        final LayoutInflater inflater = LayoutInflater.from(mActivity);

        AlertDialog.Builder suggest = new AlertDialog.Builder(mActivity);

        // Back press or an outside touch won't close it, so a button must be chosen.
        suggest.setCancelable(false);

        suggest.setView(inflater.inflate(R.layout.suggestion_dialog, null));

        suggest.setPositiveButton("Show Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Toast.makeText(mActivity, "Thank You", Toast.LENGTH_SHORT).show();
                    sp = mActivity.getSharedPreferences("suggestionsThreshold", Context.MODE_PRIVATE);
                    // The flag is written before the market is launched, so it stays set even if
                    // no activity handles the URI.
                    sp.edit().putBoolean("neverSuggest", true).apply();
                    mActivity.startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://search?q=pub:Sample+Studio")
                            )
                    );
                    dialog.dismiss();
                } catch (ActivityNotFoundException activityNotFoundException) {
                    Toast.makeText(mActivity, "Ehh!, Seems like PlayStore is Disabled or is not Found", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            }
        });

        suggest.setNegativeButton("Later", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Leaves the flag unset, so the dialog can return after the next full counter
                // cycle.
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = suggest.create();
        alertDialog.show();
    }

}
