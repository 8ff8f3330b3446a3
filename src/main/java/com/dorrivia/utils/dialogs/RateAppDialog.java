/*
 * Asks the user to rate the app on every Nth call to start, once enough days have passed since
 * first install. A counter, an install timestamp and an opt-out flag are kept in the
 * "rateThreshold" preferences. setLaunchCount and setDays must be called before start for their
 * values to apply. "Rate" and "Never" both set the opt-out flag, which blocks the dialog from then
 * on. "Later" leaves the flag unset, so the dialog returns after the next counter cycle, and
 * "Rate" also opens the app's market details page.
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

public class RateAppDialog {

    private int mCount;
    private int mDays;
    /**
     * Builder held as a field and rebuilt each time the dialog is shown.
     */
    private AlertDialog.Builder rateDialog;
    private Context mActivity;
    private SharedPreferences sp;

    public RateAppDialog(Context activity) {
        mCount = 0;
        mDays = 0;
        mActivity = activity;
    }

    public void setLaunchCount(int count) {
        // Stored as count minus one, so setLaunchCount(1), or never calling it, makes every start
        // eligible.
        mCount = (count - 1);
    }

    public void setDays(int days) {
        mDays = days;
    }

    public void start() {
        handleCounts();
    }

    private void handleCounts() {

        sp = mActivity.getSharedPreferences("rateThreshold", Context.MODE_PRIVATE);

        int count = sp.getInt("count", 0);
        boolean neverRate = sp.getBoolean("neverRate", false);

        // The install date is recorded only on the first run, and the current time is used if the
        // package lookup throws.
        if (sp.getLong("date", 0) == 0) {

            Date installDate = new Date();
            try {
                installDate = new Date(mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).firstInstallTime);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            sp.edit().putLong("date", installDate.getTime()).apply();

            Log.d("First install: ", "" + installDate.toString());
        }

        // The counter cycles from 0 to mCount; e.g. mCount 4 shows on the fifth start, then the
        // count restarts at 0.
        if (count == mCount) {
            sp.edit().putInt("count", 0).apply();
        } else {
            sp.edit().putInt("count", (count + 1)).apply();
        }

        Date firstInstallDate = new Date(sp.getLong("date", 0));

        // Milliseconds since the stored install date are compared against mDays whole days; e.g.
        // mDays 3 needs at least 259200000 ms.
        if (count == mCount && !neverRate && (new Date().getTime() - firstInstallDate.getTime()) >= TimeUnit.DAYS.toMillis(mDays)) {
            checkAndShowDialog();
        }

    }

    private void checkAndShowDialog() {

        final LayoutInflater inflater = LayoutInflater.from(mActivity);

        rateDialog = new AlertDialog.Builder(mActivity);

        // Not cancelable, so one of the three buttons must be chosen to close it.
        rateDialog.setCancelable(false);

        rateDialog.setView(inflater.inflate(R.layout.rate_dialog, null));

        rateDialog.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Toast.makeText(mActivity, "Thank You", Toast.LENGTH_SHORT).show();
                    sp = mActivity.getSharedPreferences("rateThreshold", Context.MODE_PRIVATE);
                    // The opt-out is saved before startActivity, so a missing market app still
                    // suppresses future prompts.
                    sp.edit().putBoolean("neverRate", true).apply();
                    mActivity.startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(
                                            "market://details?id=" + mActivity.getPackageName()
                                    )
                            )
                    );
                    dialog.dismiss();
                } catch (ActivityNotFoundException activityNotFoundException) {
                    Toast.makeText(mActivity, "Ehh!, Seems like PlayStore is Disabled or is not Found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        rateDialog.setNegativeButton("Later", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No flag is written, so the dialog shows again when the counter next matches.
                dialog.dismiss();
            }
        });

        rateDialog.setNeutralButton("Never", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sets the same flag as "Rate" without leaving the app.
                sp = mActivity.getSharedPreferences("rateThreshold", Context.MODE_PRIVATE);
                sp.edit().putBoolean("neverRate", true).apply();
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = rateDialog.create();
        alertDialog.show();
    }
}
