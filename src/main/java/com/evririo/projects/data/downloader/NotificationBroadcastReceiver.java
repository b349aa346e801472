/*
 * Turns DownloadService's progress broadcasts into one notification per division. Start and
 * downloading broadcasts update an ongoing progress bar, and the completion broadcast replaces
 * that bar with a success or error notice or removes it. Every notification is posted and
 * cancelled under the same tag with the service's current division as id, so each new one replaces
 * the last for that division. isShowingProgress records whether a bar is up, so that onDestroy
 * removes one left by a run that never sent its completion broadcast.
 */
package com.evririo.projects.data.downloader;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.evririo.projects.DivisionActivity;
import com.evririo.projects.data.ContentItem;

import mobile.nl.appstudio.bamsafety.R;

/**
 * Shows the progress and the result of DownloadService's run as a notification with tag
 * "Auto update" and the division as id. A run without changes shows nothing.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "Auto update";
    private static final String CHANNEL = "downloads";

    private final DownloadService service;
    private final NotificationManager notificationManager;
    private boolean isShowingProgress;

    public NotificationBroadcastReceiver(DownloadService service) {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, and low importance keeps the
        // frequent progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    service.getString(R.string.download_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than the three handled ones match no case and are ignored.
        switch (intent.getAction()) {
            case "mobile.nl.appstudio.bamsafety.action.DOWNLOAD_START":
            case "mobile.nl.appstudio.bamsafety.action.DOWNLOADING":
                // The start and progress actions share this branch, and missing extras default to
                // 0, so a first broadcast without sizes shows an empty bar.
                long total = intent.getLongExtra("bytes_total", 0);
                long done = intent.getLongExtra("bytes_done", 0);
                String text = service.getString(R.string.download_progress_text,
                        intent.getIntExtra("files_done", 0), intent.getIntExtra("files_total", 0));
                // The percentage is done*100/total in longs, e.g. 30 MB of 120 MB gives 25; a
                // total of 0 shows 0 instead of dividing by zero, and setOnlyAlertOnce keeps each
                // update from alerting again.
                show(build(R.string.download_progress_title, text, android.R.drawable.stat_sys_download)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setProgress(100, total > 0 ? (int) (done * 100 / total) : 0, false));
                isShowingProgress = true;
                break;
            case "mobile.nl.appstudio.bamsafety.action.UPDATE_COMPLETE":
                isShowingProgress = false;
                // A run that changed nothing removes the progress notification and reports no
                // success.
                if (!intent.getBooleanExtra("has_updated", false)) {
                    notificationManager.cancel(TAG, service.getCurrentDivision());
                } else if (intent.getBooleanExtra(DownloadService.EXTRA_SUCCESS, false)) {
                    show(build(R.string.download_complete_title, service.getString(R.string.download_complete_text),
                            android.R.drawable.stat_sys_download_done).setAutoCancel(true));
                } else {
                    // The error text is taken from the broadcast's EXTRA_ERROR as it stands.
                    show(build(R.string.download_failed_title, intent.getStringExtra(DownloadService.EXTRA_ERROR),
                            android.R.drawable.stat_notify_error).setAutoCancel(true));
                }
                break;
        }
    }

    /**
     * A run that ends without a completion does not leave its progress behind.
     */
    public void onDestroy() {
        // Only a progress bar is removed here; a completion notice posted earlier stays.
        if (isShowingProgress) {
            notificationManager.cancel(TAG, service.getCurrentDivision());
        }
    }

    private NotificationCompat.Builder build(int title, String text, int icon) {
        int division = service.getCurrentDivision();
        // The launch intent targets the current division with content id -1.
        Intent open = DivisionActivity.Companion.getLaunchIntent(service, new ContentItem(division, -1));
        // The division doubles as the PendingIntent request code, so different divisions keep
        // separate intents, while FLAG_UPDATE_CURRENT refreshes the one for the same division.
        return new NotificationCompat.Builder(service, CHANNEL)
                .setSmallIcon(icon)
                .setContentTitle(service.getString(title))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(service, division, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private void show(NotificationCompat.Builder builder) {
        // Tag plus division identify the notification, so every call replaces the previous one for
        // that division.
        notificationManager.notify(TAG, service.getCurrentDivision(), builder.build());
    }
}
