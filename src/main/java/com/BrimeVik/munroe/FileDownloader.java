package com.BrimeVik.munroe;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Started service running one FileDownloadTask per url. An intent without action downloads
 * FROM_URI to TO_PATH (see FileDownloadTask for the other extras); the CANCEL action cancels the
 * url's task. The service stops itself once no task runs.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.BrimeVik.munroe.FileDownloader.action.CANCEL";

    /** Running tasks by url; only touched on the main thread. */
    private final HashMap<String, FileDownloadTask> tasks = new HashMap<>();
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancel(intent);
            } else if (action == null) {
                download(intent);
            }
        }
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The tasks still report CANCELLED through their onCancelled.
        for (FileDownloadTask task : new ArrayList<>(tasks.values())) {
            task.cancel(true);
        }
        tasks.clear();
        super.onDestroy();
    }

    /**
     * Called by a task on the main thread when it has reported its end.
     */
    void onTaskFinished(FileDownloadTask task) {
        if (task.url != null && tasks.get(task.url) == task) {
            tasks.remove(task.url);
        }
        stopIfIdle();
    }

    /**
     * Starts a task for the url unless one already runs for it. A request without url or path
     * is answered with ERROR.
     */
    private void download(Intent intent) {
        String url = intent.getStringExtra(FileDownloadTask.EXTRA_FROM_URI);
        String path = intent.getStringExtra(FileDownloadTask.EXTRA_TO_PATH);
        if (url == null || url.length() == 0 || path == null || path.length() == 0) {
            Intent error = FileDownloadTask.newBroadcast("ERROR", intent);
            error.putExtra(FileDownloadTask.EXTRA_ERROR_MESSAGE, getString(R.string.download_error_failed, "no URL or path"));
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(error);
            return;
        }
        if (tasks.containsKey(url)) {
            return;
        }
        FileDownloadTask task = new FileDownloadTask(this, intent);
        tasks.put(url, task);
        // Not the serial executor: a long download must not hold up the app's other tasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels the url's task, which then reports CANCELLED. Without a task (a stale queued or
     * downloading entry) CANCELLED is reported at once, so the entry leaves that state.
     */
    private void cancel(Intent intent) {
        String url = intent.getStringExtra(FileDownloadTask.EXTRA_FROM_URI);
        if (url == null || url.length() == 0) {
            return;
        }
        FileDownloadTask task = tasks.get(url);
        if (task != null) {
            task.cancel(true);
        } else {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .sendBroadcast(FileDownloadTask.newBroadcast("CANCELLED", intent));
        }
    }

    private void stopIfIdle() {
        if (tasks.isEmpty()) {
            stopSelf(lastStartId);
        }
    }
}
