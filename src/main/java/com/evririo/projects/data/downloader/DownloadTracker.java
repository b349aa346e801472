package com.evririo.projects.data.downloader;

import android.os.SystemClock;

/**
 * Bytes, speed and time left of a download run. The download threads report through
 * notifyBytesCompleted, so every method is synchronized.
 */
public class DownloadTracker {

    private long totalSize;
    private long completedBytes;
    private long startTime;
    private boolean isTracking;

    public synchronized void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public synchronized long getTotalSize() {
        return totalSize;
    }

    public synchronized void startTracking() {
        completedBytes = 0;
        startTime = SystemClock.elapsedRealtime();
        isTracking = true;
    }

    public synchronized void stopTracking() {
        isTracking = false;
    }

    public synchronized void notifyBytesCompleted(int bytes) {
        completedBytes += bytes;
    }

    /**
     * The average since startTracking; 0 when unknown.
     */
    public synchronized long getBytesPerSec() {
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        return isTracking && elapsed > 0 ? completedBytes * 1000 / elapsed : 0;
    }

    /**
     * Milliseconds left at the current speed; 0 when unknown.
     */
    public synchronized long getTimeRemaining() {
        long speed = getBytesPerSec();
        return speed > 0 ? Math.max(0, totalSize - completedBytes) * 1000 / speed : 0;
    }
}
