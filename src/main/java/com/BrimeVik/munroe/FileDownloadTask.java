/*
 * Runs for one request sent by FileDownloader.onStartCommand. doInBackground runs on a pool
 * thread, while onPreExecute, onProgressUpdate and the two end callbacks run on the main thread
 * and send the broadcasts. Exactly one of onPostExecute or onCancelled runs at the end, and both
 * call downloader.onTaskFinished, which frees the url for a new task and may stop the service.
 */
package com.BrimeVik.munroe;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one url for FileDownloader over HttpURLConnection into TO_PATH; the file is deleted
 * on error or cancel. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR as local
 * broadcasts carrying every extra of the request. The result is null on success, else the error
 * message.
 */
public class FileDownloadTask extends AsyncTask<Void, Long, String> {
    /**
     * Package-visible because FileDownloader reads this extra to key its running tasks by url.
     */
    static final String EXTRA_FROM_URI = "com.BrimeVik.munroe.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.BrimeVik.munroe.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.BrimeVik.munroe.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.BrimeVik.munroe.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.BrimeVik.munroe.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.BrimeVik.munroe.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.BrimeVik.munroe.extra.ERROR_MESSAGE";
    /**
     * Each action is this prefix plus a name, for example the prefix followed by PROGRESS.
     */
    private static final String BROADCAST_PREFIX = "com.BrimeVik.munroe.FileDownloader.broadcast.";

    /**
     * Progress goes out at most once per interval of uptime, after a first report of 0 bytes.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    private final FileDownloader downloader;
    private final Intent request;
    final String url;
    private final String path;

    FileDownloadTask(FileDownloader downloader, Intent request) {
        this.downloader = downloader;
        this.request = request;
        this.url = request.getStringExtra(EXTRA_FROM_URI);
        this.path = request.getStringExtra(EXTRA_TO_PATH);
    }

    @Override
    protected void onPreExecute() {
        send(newBroadcast("DOWNLOADING", request));
    }

    @Override
    protected String doInBackground(Void... ignored) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any non-2xx code returns an error message before a file is opened, so nothing is
            // written.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return downloader.getString(R.string.download_error_http, code, connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType)) {
                return downloader.getString(R.string.download_error_unacceptable_type, contentType);
            }
            // This is -1 when the server sends no length; onProgressUpdate turns that into 0.
            long total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[16 * 1024];
                long done = 0;
                long lastReport = SystemClock.uptimeMillis();
                publishProgress(0L, total);
                int count;
                // Cancellation is checked before each read. After a cancel the loop ends and
                // returns null, but AsyncTask then calls onCancelled instead of onPostExecute.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // For example, with reads 100 ms apart the reads at 100 and 200 ms send
                    // nothing, and the read at 300 ms reports and resets the clock.
                    if (SystemClock.uptimeMillis() - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = SystemClock.uptimeMillis();
                        publishProgress(done, total);
                    }
                }
            }
            // A null result means success to onPostExecute.
            return null;
        } catch (IOException e) {
            // This also covers connect and read timeouts and a path that cannot be opened for
            // writing.
            return downloader.getString(R.string.download_error_failed, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        Intent intent = newBroadcast("PROGRESS", request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, values[0].longValue());
        // An unknown length is sent as 0.
        intent.putExtra(EXTRA_TOTAL_BYTES, Math.max(values[1].longValue(), 0L));
        send(intent);
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        if (errorMessage == null) {
            send(newBroadcast("DOWNLOADED", request));
        } else {
            new File(path).delete();
            send(newBroadcast("ERROR", request).putExtra(EXTRA_ERROR_MESSAGE, errorMessage));
        }
        // Removing the task lets a later request for the same url start a new download.
        downloader.onTaskFinished(this);
    }

    /**
     * Also called when the cancel comes after the file was complete: the cancel still wins.
     */
    @Override
    protected void onCancelled(String result) {
        new File(path).delete();
        send(newBroadcast("CANCELLED", request));
        downloader.onTaskFinished(this);
    }

    /**
     * A FileDownloader broadcast named name (DOWNLOADING, PROGRESS, ...) carrying the extras of
     * request.
     */
    static Intent newBroadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, FROM_URI included, is copied so receivers can tell which
        // download the broadcast is about.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(downloader.getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * True when contentType starts with one of the UNACCEPTABLE_MIME_TYPES.
     */
    private boolean isUnacceptable(String contentType) {
        ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        if (contentType != null && unacceptable != null) {
            for (String refused : unacceptable) {
                // Only the content type is lowercased, so "Text/HTML; charset=utf-8" matches the
                // entry "text/html" because of the prefix test.
                if (contentType.toLowerCase(Locale.US).startsWith(refused)) {
                    return true;
                }
            }
        }
        return false;
    }
}
