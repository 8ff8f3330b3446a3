package com.dorrivia.act.stock.core;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.dorrivia.R;
import com.dorrivia.adapter.Adapter;
import com.dorrivia.loader.LoadStuffs;
import com.dorrivia.services.receivers.BootReceiver;
import com.dorrivia.ui.GridRecyclerView;
import com.dorrivia.utils.dialogs.AppSuggestionDialog;
import com.dorrivia.utils.dialogs.RateAppDialog;

/**
 * The status grid: images or videos from WhatsApp's statuses folder, newest first. Pull to refresh
 * reloads; the menu switches between images and videos and opens the settings.
 */
public class MainActivity extends AppCompatActivity {

    private static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final String statusesPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/.Statuses/";
    private SwipeRefreshLayout srl;
    private GridRecyclerView grid;
    private TextView emptyView;
    private Adapter adapter;
    private boolean isImage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        srl = findViewById(R.id.srl);
        grid = findViewById(R.id.grid);
        emptyView = findViewById(R.id.empty);
        grid.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new Adapter(this);
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
            }
        });

        if (hasPermissions()) {
            load();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }

        // BootReceiver starts the service when "notify" or "auto_save" is on.
        sendBroadcast(new Intent(this, BootReceiver.class));

        RateAppDialog rateAppDialog = new RateAppDialog(this);
        rateAppDialog.setLaunchCount(5);
        rateAppDialog.setDays(2);
        rateAppDialog.start();
        AppSuggestionDialog appSuggestionDialog = new AppSuggestionDialog(this);
        appSuggestionDialog.setLaunchCount(3);
        appSuggestionDialog.setDays(4);
        appSuggestionDialog.start();
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void load() {
        new LoadStuffs(srl, grid, emptyView, adapter, statusesPath, isImage).execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (hasPermissions()) {
            load();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A viewer returns RESULT_OK after a deletion.
        if (requestCode == Adapter.VIEWER_REQUEST && resultCode == RESULT_OK) {
            load();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "Images");
        menu.add(0, 2, 0, "Videos");
        menu.add(0, 3, 0, "Settings");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 3) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            isImage = item.getItemId() == 1;
            setTitle(isImage ? "Images" : "Videos");
            load();
        }
        return true;
    }
}
