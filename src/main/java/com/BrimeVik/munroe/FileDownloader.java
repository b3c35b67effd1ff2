package com.BrimeVik.munroe;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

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

    /**
     * Starts a task for the url unless one already runs for it, or cancels the url's task, which
     * then reports CANCELLED. A cancel without a task (a stale queued or downloading entry) is
     * answered with CANCELLED at once, so the entry leaves that state.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // stopSelf(lastStartId) does nothing once a newer start has arrived, so a request made
        // while stopping is not lost.
        lastStartId = startId;
        String url = intent.getStringExtra(FileDownloadTask.EXTRA_FROM_URI);
        // At most one task per url; a repeated request while it runs is ignored.
        FileDownloadTask task = tasks.get(url);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (task != null) {
                // The task then reports CANCELLED itself and calls onTaskFinished; true interrupts
                // a blocked read.
                task.cancel(true);
            } else {
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(FileDownloadTask.newBroadcast("CANCELLED", intent));
            }
        } else if (task == null) {
            task = new FileDownloadTask(this, intent);
            tasks.put(url, task);
            // Not the serial executor: a long download must not hold up the app's other tasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // A cancel or a duplicate request with no task running ends the service at once.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    /**
     * Called by a task on the main thread when it has reported its end.
     */
    void onTaskFinished(FileDownloadTask task) {
        // Tasks are keyed by url, so this frees the url for a new request.
        tasks.remove(task.url);
        stopIfIdle();
    }

    private void stopIfIdle() {
        if (tasks.isEmpty()) {
            stopSelf(lastStartId);
        }
    }
}
