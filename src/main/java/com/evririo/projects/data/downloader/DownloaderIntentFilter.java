/*
 * An IntentFilter preset with the five download progress actions, so one receiver registered with
 * it gets each stage from the update check through completion.
 */
package com.evririo.projects.data.downloader;

import android.content.IntentFilter;

/**
 * Matches the five progress actions DownloadService broadcasts.
 */
public class DownloaderIntentFilter extends IntentFilter {

    public DownloaderIntentFilter() {
        addAction("mobile.nl.appstudio.bamsafety.action.CHECK_FOR_UPDATES");
        addAction("mobile.nl.appstudio.bamsafety.action.COMPARING");
        addAction("mobile.nl.appstudio.bamsafety.action.DOWNLOAD_START");
        addAction("mobile.nl.appstudio.bamsafety.action.DOWNLOADING");
        addAction("mobile.nl.appstudio.bamsafety.action.UPDATE_COMPLETE");
    }
}
