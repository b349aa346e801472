/*
 * Runs one content update for a division and language in the background: it fetches a fresh JSON
 * file list from the server, compares it with the list saved by the previous run, and downloads
 * the changed files on a three-thread pool. Progress, start and completion are sent as local
 * broadcasts, and the last one sent is kept so a screen opened later can read the current state.
 * Static flags guarded by a shared lock let other components ask whether a run is active, cancel
 * it, or answer the mobile-data warning dialog. Worker threads share the byte and file counters,
 * the error message and the quit flag with the service thread. Only after every download succeeds
 * does the new list replace the old one, and files dropped from the list are deleted.
 */
package com.evririo.projects.data.downloader;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evririo.kutils.extention.ExtensionsKt;
import com.evririo.projects.ProjectApp;
import com.evririo.projects.data.AppData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import kotlin.io.ByteStreamsKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;

import mobile.nl.appstudio.bamsafety.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends IntentService {

    public static final String EXTRA_SUCCESS = "success", EXTRA_ERROR = "error";
    /**
     * Guards isRunning and isQuitting, and is also the monitor the service thread waits on while
     * the mobile-data dialog is open.
     */
    static final Object lock = new Object();
    /**
     * The last broadcast intent sent, so a late listener can rebuild the current state; onDestroy
     * clears it.
     */
    private static Intent stickyIntent;
    private static boolean isRunning;
    /**
     * Set by cancel, by the dialog when the user declines, or by a fatal download error; tasks and
     * checkResult poll it to stop early.
     */
    private static volatile boolean isQuitting;
    /**
     * Set only inside waitForConnection so that progress broadcasts report -2 for both speed and
     * remaining time.
     */
    private static volatile boolean isWaitingForConnection;

    private LocalBroadcastManager broadcastManager;
    private NotificationBroadcastReceiver notificationReceiver;
    private CancelActionReceiver cancelActionReceiver;
    private ConnectivityManager connectivityManager;

    private int currentDivision;
    private String currentLanguage;
    private PowerManager.WakeLock cpuWakeLock;

    /**
     * Measures throughput and estimated remaining time for the progress broadcasts; its total size
     * is set before tracking starts and is raised again when a failed task's bytes are rolled
     * back.
     */
    private DownloadTracker tracker;

    /**
     * The previous run's list, read from filelist.txt; it decides what can be skipped and what
     * cleanUp deletes.
     */
    private List<FileListItem> fileList;
    private List<FileListItem> newFileList;
    private File fileListFile;
    private File newFileListFile;

    /**
     * Set by publishDownloadStart; written on the service thread and read from worker threads,
     * hence volatile.
     */
    private volatile int totalFileCount;
    private volatile long totalByteCount;
    private AtomicInteger completedFiles = new AtomicInteger();
    private AtomicLong completedBytes = new AtomicLong();
    /**
     * Uptime in milliseconds of the last DOWNLOADING broadcast, used to throttle progress messages
     * from all workers.
     */
    private AtomicLong lastUpdateSent = new AtomicLong();

    private ExecutorService executorService;
    /**
     * Built up from several threads; it stays empty unless a download fails or the retry limit is
     * reached.
     */
    private volatile String errorMessage;

    public static boolean isRunning() {
        synchronized (lock) {
            return isRunning;
        }
    }

    /**
     * Has no effect when no run is active, so a stale cancel cannot abort the next run.
     */
    public static void cancel() {
        synchronized (lock) {
            if (isRunning) {
                isQuitting = true;
            }
        }
    }

    public static Intent getStickyIntent() {
        return stickyIntent;
    }

    /**
     * Listens for the local CANCEL action, for example from a notification button, and turns it
     * into a cancel request.
     */
    public static class CancelActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("mobile.nl.appstudio.bamsafety.CANCEL")) {
                DownloadService.cancel();
            }
        }
    }

    public DownloadService() {
        super("DownloaderService");

        // The tracker and the empty error message are created once per service instance, and
        // onHandleIntent resets the message for each intent.
        tracker = new DownloadTracker();
        errorMessage = "";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        notificationReceiver = new NotificationBroadcastReceiver(this);
        cancelActionReceiver = new CancelActionReceiver();
        broadcastManager.registerReceiver(notificationReceiver, new DownloaderIntentFilter());
        broadcastManager.registerReceiver(cancelActionReceiver,
                new IntentFilter("mobile.nl.appstudio.bamsafety.CANCEL"));

        // Three core and three maximum threads with an unbounded queue, so at most three files
        // download at once and the rest wait in the queue.
        executorService = new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Partial wake lock keeps the CPU running with the screen off; onHandleIntent acquires it
        // with a 30-minute timeout.
        cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "downloading");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reset under the lock so that isRunning() and cancel() see a consistent state after the
        // service stops.
        synchronized (lock) {
            isRunning = isQuitting = false;
        }
        stickyIntent = null;

        notificationReceiver.onDestroy();
        broadcastManager.unregisterReceiver(notificationReceiver);
        broadcastManager.unregisterReceiver(cancelActionReceiver);
        // shutdown lets queued tasks finish but accepts no new ones; the service is not used again
        // after this.
        executorService.shutdown();

        if (cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
    }

    public int getCurrentDivision() {
        return currentDivision;
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and blocks through the list
     * fetch, the optional dialog and all downloads.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Missing extras throw outside the try block, so no completion broadcast is sent for such
        // an intent.
        if (!intent.hasExtra("mobile.nl.appstudio.bamsafety.extra.ID") ||
                !intent.hasExtra("mobile.nl.appstudio.bamsafety.extra.LANG")) {
            throw new IllegalArgumentException("Missing arguments. Need: EXTRA_DIVISION_ID, EXTRA_LANGUAGE");
        }

        try {
            cpuWakeLock.acquire(TimeUnit.MINUTES.toMillis(30));
            isRunning = true;
            errorMessage = "";

            currentDivision = intent.getIntExtra("mobile.nl.appstudio.bamsafety.extra.ID", 0);
            currentLanguage = intent.getStringExtra("mobile.nl.appstudio.bamsafety.extra.LANG");

            // Both list files live in a per-division folder, for example division 7 uses
            // contentDir/7/filelist.txt and contentDir/7/filelistnew.txt.
            File folder = new File(ProjectApp.contentDir, String.valueOf(currentDivision));
            fileListFile = new File(folder, "filelist.txt");
            newFileListFile = new File(folder, "filelistnew.txt");

            publishProgress("mobile.nl.appstudio.bamsafety.action.CHECK_FOR_UPDATES");
            // The new list is written to filelistnew.txt first, so a failed fetch leaves the saved
            // list untouched.
            if (!downloadNewFileList(currentDivision, currentLanguage, newFileListFile)) {
                publishCompleted(false, false, getString(R.string.err_server_connection));
                return;
            }

            publishProgress("mobile.nl.appstudio.bamsafety.action.COMPARING");
            // A missing or unreadable old list gives an empty list, which shouldDownload treats as
            // a request to download every file.
            fileList = readItems(fileListFile);
            newFileList = readItems(newFileListFile);

            List<FileDownloadTask> tasks = new ArrayList<>(newFileList.size());
            for (FileListItem item : newFileList) {
                if (shouldDownload(item, fileList)) {
                    tasks.add(new FileDownloadTask(item));
                }
            }

            // With no tasks the run still counts as a success, so the new list is saved and
            // cleanUp can delete files that were removed from the list.
            boolean hasUpdates = tasks.size() > 0;
            boolean success = true;

            if (hasUpdates) {
                // Must run before the network check, because shouldShowNoWifiWarning compares
                // totalByteCount with its size limit.
                publishDownloadStart(tasks);

                if (shouldShowNoWifiWarning()) {
                    showNetworkDialogAndWait();
                    if (isQuitting) {
                        publishCompleted(false, false, "Cancelled");
                        return;
                    }
                }

                tracker.setTotalSize(totalByteCount);
                tracker.startTracking();

                try {
                    // invokeAll blocks until every task has returned; failures are reported
                    // through each item's resultCode, not through exceptions.
                    List<Future<FileListItem>> results = executorService.invokeAll(tasks);
                    success = checkResult(results, 0);
                } catch (InterruptedException e) {
                    success = false;
                    e.printStackTrace();
                }

                tracker.stopTracking();
            }

            if (success) {
                //files successfully updated
                saveNewFileListAsOld();

                publishCompleted(true, hasUpdates, errorMessage);

                // Runs only after the new list has been saved, so fileList still holds the
                // previous entries to compare against.
                cleanUp();
            } else {
                // A failure records its message; a run ended by cancel() has none and reports the cancel.
                publishCompleted(false, hasUpdates, isQuitting && errorMessage.isEmpty() ? "Cancelled" : errorMessage);
            }
        } catch (Exception ex) {
            Log.e("DownloadService", "Exception in downloader.", ex);
            // Any exception here, including a failed list rename, reports failure with the
            // exception's message and does not save the list.
            publishCompleted(false, false, ex.getMessage());
        }
    }

    /**
     * Also stores the intent as sticky, so a screen opened mid-phase sees CHECK_FOR_UPDATES or
     * COMPARING.
     */
    private void publishProgress(String action) {
        Intent intent = new Intent(action);
        broadcastManager.sendBroadcast(intent);

        stickyIntent = intent;
    }

    /**
     * Called from every worker after each buffer and from waitForConnection, so it drops calls
     * that come within 100 ms of the last one sent.
     */
    private void publishDownloadProgress() {
        long updateTime = SystemClock.uptimeMillis();
        // For example, with the last send at 1000 ms a call at 1050 is skipped (1100 is not below
        // 1050), while a call at 1101 sends and records 1101.
        if (lastUpdateSent.get() + 100 < updateTime) {
            lastUpdateSent.set(updateTime);

            Intent intent = new Intent("mobile.nl.appstudio.bamsafety.action.DOWNLOADING");
            intent.putExtra("files_done", completedFiles.get());
            intent.putExtra("files_total", totalFileCount);
            intent.putExtra("bytes_done", completedBytes.get());
            intent.putExtra("bytes_total", totalByteCount);

            long speed = tracker.getBytesPerSec();
            long remainingTime = tracker.getTimeRemaining();

            // -2: waiting for a connection, -1: unknown
            if (isWaitingForConnection) {
                speed = -2L;
            } else if (speed <= 0) {
                speed = -1L;
            }
            intent.putExtra("download_speed", speed);

            if (isWaitingForConnection) {
                remainingTime = -2L;
            } else if (remainingTime <= 0) {
                remainingTime = -1L;
            }
            intent.putExtra("time_remaining", remainingTime);

            broadcastManager.sendBroadcast(intent);

            stickyIntent = intent;
        }
    }

    /**
     * The error extra is added only on failure, and the final intent stays sticky after the
     * service stops.
     */
    private void publishCompleted(boolean success, boolean hasUpdated, String errorMessage) {
        Intent intent = new Intent("mobile.nl.appstudio.bamsafety.action.UPDATE_COMPLETE");
        intent.putExtra(EXTRA_SUCCESS, success);
        intent.putExtra("has_updated", hasUpdated);

        if (!success) {
            intent.putExtra(EXTRA_ERROR, errorMessage);
        }

        broadcastManager.sendBroadcast(intent);

        // Clearing the flags here, and not just in onDestroy, lets cancel() become a no-op as soon
        // as the result is out.
        synchronized (lock) {
            stickyIntent = intent;
            isRunning = isQuitting = false;
        }

        Log.d("DownloadService", String.format("Completed. hasUpdated: %s, success: %s. message: '%s'",
                hasUpdated, success, errorMessage));
    }

    /**
     * Resets the shared counters before any task runs; sizes come from the list entries, not from
     * the server responses.
     */
    private void publishDownloadStart(List<FileDownloadTask> tasks) {
        totalFileCount = tasks.size();
        totalByteCount = 0;
        for (FileDownloadTask task : tasks) {
            totalByteCount += task.item.size;
        }
        completedBytes.set(0);
        completedFiles.set(0);

        Intent intent = new Intent("mobile.nl.appstudio.bamsafety.action.DOWNLOAD_START");
        intent.putExtra("files_total", totalFileCount);
        intent.putExtra("bytes_total", totalByteCount);

        broadcastManager.sendBroadcast(intent);

        stickyIntent = intent;
    }

    /**
     * Files outside the content directory are never downloaded; a missing local file or an empty
     * old list always means download. Otherwise the first old entry with the same URL decides:
     * same md5 and size skips the file, and no matching URL means download.
     */
    private boolean shouldDownload(FileListItem item, List<FileListItem> oldList) {
        boolean should;
        File file = AppData.INSTANCE.getFile(item.path);
        if (!isInContentDir(file)) {
            should = false;
        } else if (!file.exists()) {
            should = true;
        } else if (oldList.isEmpty()) {
            // update of all files
            should = true;
        } else {
            should = true;

            for (FileListItem it : oldList) {
                if (it.url.equals(item.url)) {
                    if (item.md5.equals(it.md5) && item.size == it.size) {
                        should = false;
                    }
                    break;
                }
            }
        }
        return should;
    }

    /**
     * Matches by path, not URL; an empty new list deletes nothing, which keeps local files when
     * the fetched list holds no readable entries.
     */
    private boolean shouldDelete(FileListItem item, List<FileListItem> newList) {
        if (newList.isEmpty()) {
            return false;
        }

        for (FileListItem it : newList) {
            if (it.path.equals(item.path)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Warns only for updates of at least 4 MiB (4,194,304 bytes) on an active network that is
     * neither Wi-Fi nor Ethernet; a 3 MB update never warns, and no active network gives no
     * warning either.
     */
    private boolean shouldShowNoWifiWarning() {
        if (totalByteCount < 4 * 1024 * 1024) {
            return false;
        }

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.getType() != ConnectivityManager.TYPE_ETHERNET && info.getType() != ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Unregisters itself on its first delivery, so each dialog yields one answer; declining sets
     * isQuitting, and notify wakes the service thread blocked in showNetworkDialogAndWait.
     */
    private BroadcastReceiver dialogBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LocalBroadcastManager.getInstance(DownloadService.this).unregisterReceiver(this);

            if ("mobile.nl.appstudio.bamsafety.wifi_dialog_result".equals(intent.getAction())) {
                synchronized (lock) {
                    isQuitting = !intent.getBooleanExtra("result", false);
                    lock.notify();
                }
            }
        }
    };

    /**
     * Blocks the service thread until the dialog reports its answer; an interrupt while waiting is
     * treated as declining.
     */
    private void showNetworkDialogAndWait() {
        Intent intent = new Intent(this, NoWifiDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("bytes_total", totalByteCount);
        intent.putExtra("files_total", totalFileCount);
        // NEW_TASK is required because the activity is started from a service, not from an
        // activity.
        startActivity(intent);

        LocalBroadcastManager.getInstance(this).registerReceiver(dialogBroadcastReceiver,
                new IntentFilter("mobile.nl.appstudio.bamsafety.wifi_dialog_result"));

        synchronized (lock) {
            try {
                // wait releases the lock, which lets the receiver take it to set the flag and call
                // notify.
                lock.wait();

                Thread.sleep(200);
            } catch (InterruptedException e) {
                isQuitting = true;
            }
        }
    }

    /**
     * Deleting first makes room for the rename; a failed rename throws, and onHandleIntent reports
     * it as a failure.
     */
    private void saveNewFileListAsOld() throws IOException {
        fileListFile.delete();
        if (!newFileListFile.renameTo(fileListFile)) {
            throw new IOException("Failed to save downloaded files.");
        }
    }

    /**
     * Removes local files whose paths appear in the old list but not in the new one, and still
     * only inside the content directory.
     */
    private void cleanUp() {
        for (FileListItem item : fileList) {
            if (shouldDelete(item, newFileList)) {
                File file = AppData.INSTANCE.getFile(item.path);
                if (isInContentDir(file)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix check; the trailing separator
     * keeps a sibling such as content2 from matching a base of content.
     */
    private boolean isInContentDir(File file) {
        try {
            String basePath = AppData.INSTANCE.getFile("").getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * A missing file or text that is not a JSON array gives an empty list, and entries that fail
     * to parse are skipped one by one.
     */
    private List<FileListItem> readItems(File file) {
        List<FileListItem> items;

        if (!file.exists()) {
            items = new ArrayList<FileListItem>();
        } else {
            try {
                String str = FilesKt.readText(file, Charset.forName("utf-8"));
                JSONArray array = new JSONArray(str);

                items = new ArrayList<FileListItem>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject obj = array.getJSONObject(i);
                        items.add(new FileListItem(obj));
                    } catch (JSONException jex) {
                    }
                }
            } catch (JSONException jex) {
                items = new ArrayList<FileListItem>();
            }
        }

        return items;
    }

    private boolean isNetworkAvailable() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Returns true only when the POST succeeded and the whole response body was copied to
     * targetFile; no network, an I/O error or a JSON error all return false.
     */
    public boolean downloadNewFileList(int divisionId, String currentLanguage, File targetFile) {
        HttpURLConnection connection = null;
        FileOutputStream fos = null;

        try {
            if (!isNetworkAvailable()) {
                return false;
            }

            URL url = new URL("https://downloads.example/gateway/files.php");
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(10000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setAllowUserInteraction(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setUseCaches(false);

            // The body is one form field, json, holding the request object built by
            // jsonForFileListRequest.
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            JSONObject json = jsonForFileListRequest(divisionId, currentLanguage);
            String data = "json=" + json.toString();
            out.write(data);
            out.close();

            ExtensionsKt.checkResponseCode(connection);

            // Creates the division folder on first use so that the FileOutputStream can be opened.
            targetFile.getParentFile().mkdirs();
            fos = new FileOutputStream(targetFile);
            ByteStreamsKt.copyTo(connection.getInputStream(), fos, ConstantsKt.DEFAULT_BUFFER_SIZE);

            fos.close();

            return true;
        } catch (IOException | JSONException ex) {

        } finally {
            // Disconnects in all cases and closes the file again if an exception stopped the copy
            // before the explicit close.
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
            }
        }
        return false;
    }

    /**
     * Identifies the app, device, division and language so the server can return the matching file
     * list.
     */
    protected JSONObject jsonForFileListRequest(int divisionId, String currentLanguage) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("app", getString(R.string.app_id));
        obj.put("key", AppData.INSTANCE.getKey());
        obj.put("os", "ANDROID");
        obj.put("os_version", Build.VERSION.RELEASE);
        obj.put("version", "2.2.1");
        obj.put("devicetype", AppData.INSTANCE.getDeviceType());
        obj.put("division_id", divisionId);
        obj.put("language_code", currentLanguage);

        return obj;
    }


    /**
     * Each call checks one round of results and retries only the tasks marked -1. The first round
     * has iteration 0, and retries come in with 1 and 2. A call with iteration 3 returns false at
     * once, so the chain stops there.
     */
    private boolean checkResult(List<Future<FileListItem>> results, int iteration) throws InterruptedException {
        if (isQuitting) {
            return false;
        } else if (iteration >= 3) {
            errorMessage += "Maximum download attempts done.\n";
            return false;
        }

        List<FileDownloadTask> failedTasks = new ArrayList<>();

        for (Future<FileListItem> result : results) {
            try {
                FileListItem item = result.get();

                // A -2 result means a fatal error that has already set isQuitting and recorded a
                // message, so the remaining results are not examined.
                if (item.resultCode == -2) {
                    return false;
                } else if (item.resultCode == -1) {
                    // The task is rebuilt from the same item, which resets its resultCode and byte
                    // count for the retry.
                    failedTasks.add(new FileDownloadTask(item));
                }
            } catch (ExecutionException ex) {
                // call() catches only IOException, so any other exception from a task arrives here
                // wrapped by the Future.
                errorMessage += "\n" + ex.getCause().getMessage();
                return false;
            }
        }

        boolean success;
        if (failedTasks.isEmpty()) {
            success = true;
        } else {
            success = checkResult(executorService.invokeAll(failedTasks), iteration + 1);
        }

        return success;
    }

    /**
     * Polls every 250 ms and sends progress each time so the UI shows the waiting state. For
     * example, a timeout of 10000 gives 40 checks and a timeout below 250 still gives one.
     */
    private boolean waitForConnection(int timeOut) {
        isWaitingForConnection = true;

        boolean success = false;
        int intervals = Math.max(1, timeOut / 250);

        try {
            for (int i = 0; i < intervals; i++) {
                publishDownloadProgress();
                Thread.sleep(250);
                if (isNetworkAvailable()) {
                    success = true;
                    isWaitingForConnection = false;
                    break;
                }
            }
        } catch (InterruptedException ex) {
            success = false;
        }
        isWaitingForConnection = false;

        return success;
    }

    /**
     * Synchronized because several workers can fail at once and each updates errorMessage and the
     * counters.
     */
    protected synchronized void handleException(FileDownloadTask task, Exception ex) {
        // Removes the failed task's partial bytes from the shared total and adds them back to the
        // tracker's expected size, because a retry downloads them again.
        completedBytes.addAndGet(-task.downloadedBytes);
        tracker.setTotalSize(tracker.getTotalSize() + task.downloadedBytes);
        task.downloadedBytes = 0;

        // Network-type failures are marked -1 so checkResult retries them. Any other IOException,
        // such as a bad path, a non-2xx response, a failed rename or the "No internet connection"
        // error, is fatal.
        if (ex instanceof UnknownHostException || ex instanceof SocketException || ex instanceof SocketTimeoutException || ex instanceof TimeoutException || ex instanceof SSLException) {
            task.item.resultCode = -1;
        } else {
            String message = createErrorMessage(ex);
            // The contains check keeps the same message from being added once per failed task.
            if (!errorMessage.contains(message)) {
                errorMessage += message + "\n";
            }
            task.item.resultCode = -2;
            isQuitting = true;
        }
    }

    protected String createErrorMessage(Exception ex) {
        return ex.getClass().getSimpleName() + ": " + ex.getMessage();
    }

    /**
     * Downloads one list entry into a per-thread temp file, then renames it to its target path and
     * reports the outcome through item.resultCode: 0 not finished, 1 done, -1 retry, -2 fatal.
     */
    private class FileDownloadTask implements Callable<FileListItem> {

        private final FileListItem item;
        /**
         * Bytes this attempt has added to completedBytes, so handleException can undo exactly that
         * amount.
         */
        private long downloadedBytes;

        public FileDownloadTask(FileListItem item) {
            this.item = item;
            this.downloadedBytes = 0;
            // Resetting here lets a retry reuse the item after a -1 result.
            item.resultCode = 0;
        }

        @Override
        public FileListItem call() {
            // A task that starts after a cancel or a fatal error returns with resultCode still 0,
            // and checkResult then stops on the quit flag.
            if (isQuitting) {
                return item;
            }

            //check internet
            if (!isNetworkAvailable()) {
                // Waits up to 10 seconds; if no connection comes back, the IOException raised next
                // counts as fatal and ends the whole run.
                boolean success = waitForConnection(10000);
                if (!success) {
                    handleException(this, new IOException("No internet connection"));
                    return item;
                } else if (isQuitting) {
                    return item;
                }
            }

            HttpURLConnection conn = null;
            InputStream is = null;
            BufferedOutputStream os = null;

            int read;
            byte[] buffer = new byte[8192];

            try {
                // Checks the target path before any network traffic, so an entry pointing outside
                // the content directory fails without downloading.
                if (!isInContentDir(AppData.INSTANCE.getFile(item.path))) {
                    throw new IOException("Invalid file path: " + item.path);
                }

                URL url = new URL("https://downloads.example/" + item.url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(360000);
                conn.setConnectTimeout(10000);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setUseCaches(false);

                // Sends the key, versions, app id and user language as the single form field built
                // by jsonStringForFile.
                OutputStream out = conn.getOutputStream();
                out.write(jsonStringForFile().getBytes("UTF-8"));
                out.close();

                conn.connect();
                int responseCode = conn.getResponseCode();

                // Only 2xx responses are accepted; anything else becomes an IOException, which
                // handleException treats as fatal.
                if (responseCode < 200 || responseCode >= 300) {
                    throw new IOException("HTTP not OK. Code = " + responseCode + ": " + conn.getResponseMessage());
                }

                // Writing to a temp file first means an interrupted download never leaves a
                // partial file at the target path.
                File downloadFile = getDownloadFile();
                os = new BufferedOutputStream(new FileOutputStream(downloadFile), buffer.length);
                is = conn.getInputStream();

                while (true) {
                    read = is.read(buffer);

                    if (read == -1) {
                        break;
                    }

                    os.write(buffer, 0, read);
                    // Every chunk updates the tracker, the shared total and this task's count
                    // together, so a rollback in handleException matches what was counted.
                    tracker.notifyBytesCompleted(read);

                    completedBytes.addAndGet(read);
                    downloadedBytes += read;
                    publishDownloadProgress();
                }

                os.close();

                // Only a successful rename counts the file as completed and sets resultCode to 1.
                if (!downloadFile.renameTo(getOutputFile())) {
                    throw new IOException("Failed to move temp file to output file");
                } else {
                    completedFiles.incrementAndGet();
                    item.resultCode = 1;
                }
            } catch (IOException ex) {
                handleException(this, ex);
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (os != null) {
                        os.close();
                    }
                } catch (IOException ex) {
                    //ignore
                }
            }

            return item;
        }

        private File getDownloadFile() {
            // The name uses the pool thread's id; a thread runs one task at a time, so concurrent
            // tasks never share a temp file.
            String fileName = Thread.currentThread().getId() + "-dl.temp";
            File file = new File(getCacheDir(), fileName);
            file.getParentFile().mkdirs();
            return file;
        }

        /**
         * Creates any missing parent folders so the rename into the content directory can succeed.
         */
        private File getOutputFile() {
            File file = AppData.INSTANCE.getFile(item.path);
            file.getParentFile().mkdirs();
            return file;
        }

        /**
         * A JSONException while building the object is only printed, and the request is still sent
         * with whatever fields were set.
         */
        private String jsonStringForFile() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("key", AppData.INSTANCE.getKey());
                obj.put("version", "2.2.1");
                obj.put("app_version", "2.2.1");
                obj.put("os", "ANDROID");
                obj.put("app", getString(R.string.app_id));
                obj.put("appname", getString(R.string.app_id));
                obj.put("language", AppData.INSTANCE.getUserLanguage());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return"json=" + obj.toString();
        }
    }
}
