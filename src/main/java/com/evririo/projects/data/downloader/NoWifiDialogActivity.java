/*
 * Shows the download size and file count from the launching intent, then sends one local broadcast
 * with the user's yes or no. Both buttons and onDestroy go through answer, and the hasAnswered
 * flag lets only the first call broadcast.
 */
package com.evririo.projects.data.downloader;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import mobile.nl.appstudio.bamsafety.R;

/**
 * Asks before DownloadService fetches a large update over mobile data. DownloadService waits for
 * exactly one answer, so closing the dialog in any other way answers false.
 */
public class NoWifiDialogActivity extends AppCompatActivity {

    /**
     * A button press finishes the activity and onDestroy then calls answer again, so this flag
     * stops a second broadcast.
     */
    private boolean hasAnswered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_no_wifi);

        long bytes = getIntent().getLongExtra("bytes_total", 0);
        int files = getIntent().getIntExtra("files_total", 0);
        ((TextView) findViewById(R.id.dialog_no_wifi_body)).setText(
                getString(R.string.no_wifi_body, Formatter.formatShortFileSize(this, bytes), files));

        findViewById(R.id.dialog_no_wifi_cancel).setOnClickListener(v -> answer(false));
        findViewById(R.id.dialog_no_wifi_continue).setOnClickListener(v -> answer(true));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation recreates the activity, so it must not count as declining; any other
        // destruction without a button press answers false.
        if (!isChangingConfigurations()) {
            answer(false);
        }
    }

    private void answer(boolean result) {
        if (!hasAnswered) {
            hasAnswered = true;
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent("mobile.nl.appstudio.bamsafety.wifi_dialog_result").putExtra("result", result));
        }
        // Finishing also follows a repeated call, which then only closes the dialog.
        finish();
    }
}
