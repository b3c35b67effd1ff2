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
 * Downloads one url for FileDownloader over HttpURLConnection into TO_PATH, through a ".part"
 * file that is renamed once complete and deleted on error or cancel. Reports DOWNLOADING,
 * PROGRESS, DOWNLOADED (with every extra of the request), CANCELLED and ERROR as local
 * broadcasts, each with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. The result is null on
 * success, else the error message.
 */
public class FileDownloadTask extends AsyncTask<Void, Long, String> {
    static final String EXTRA_FROM_URI = "com.BrimeVik.munroe.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.BrimeVik.munroe.extra.TO_PATH";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.BrimeVik.munroe.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = "com.BrimeVik.munroe.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.BrimeVik.munroe.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.BrimeVik.munroe.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "com.BrimeVik.munroe.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.BrimeVik.munroe.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.BrimeVik.munroe.extra.ERROR_MESSAGE";
    private static final String BROADCAST_PREFIX = "com.BrimeVik.munroe.FileDownloader.broadcast.";

    private static final int BUFFER_SIZE = 16 * 1024;
    private static final long PROGRESS_INTERVAL_MS = 250;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    private final FileDownloader downloader;
    private final Intent request;
    final String url;
    private final String path;
    /**
     * Set once the file is complete at TO_PATH. A cancel that arrives later deletes it.
     */
    private volatile boolean completed;

    /** A failure with its message for the ERROR broadcast. */
    private static final class DownloadException extends Exception {
        DownloadException(String message) {
            super(message);
        }
    }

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
        File target = new File(path);
        File partFile = new File(path + ".part");
        if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            return downloader.getString(R.string.download_error_file_exists, path);
        }
        File directory = target.getParentFile();
        if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
            return downloader.getString(R.string.download_error_failed, "cannot create " + directory);
        }
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = connect();
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType)) {
                return downloader.getString(R.string.download_error_unacceptable_type, contentType);
            }
            long total = contentLength(connection);
            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            long done = 0;
            long lastReport = SystemClock.uptimeMillis();
            publishProgress(0L, total);
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (isCancelled()) {
                    return null;
                }
                out.write(buffer, 0, count);
                done += count;
                long now = SystemClock.uptimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    publishProgress(done, total);
                }
            }
            out.close();
            out = null;
            if (isCancelled()) {
                return null;
            }
            if (total >= 0 && done < total) {
                return downloader.getString(R.string.download_error_failed, "only " + done + " of " + total + " bytes received");
            }
            publishProgress(done, total >= 0 ? total : done);
            if (target.exists() && !target.delete()) {
                return downloader.getString(R.string.download_error_failed, "cannot replace " + path);
            }
            if (!partFile.renameTo(target)) {
                return downloader.getString(R.string.download_error_failed, "cannot write " + path);
            }
            completed = true;
            return null;
        } catch (DownloadException e) {
            return e.getMessage();
        } catch (IOException | RuntimeException e) {
            if (isCancelled()) {
                return null;
            }
            String detail = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            return downloader.getString(R.string.download_error_failed, detail);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            if (!completed) {
                partFile.delete();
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
            Intent intent = new Intent(BROADCAST_PREFIX + "DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (request.getExtras() != null) {
                intent.putExtras(request.getExtras());
            }
            send(intent);
        } else {
            Intent intent = newBroadcast("ERROR", request);
            intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
            send(intent);
        }
        downloader.onTaskFinished(this);
    }

    @Override
    protected void onCancelled(String result) {
        if (completed) {
            // The file was complete before the cancel took effect; the cancel still wins.
            new File(path).delete();
        }
        send(newBroadcast("CANCELLED", request));
        downloader.onTaskFinished(this);
    }

    /**
     * A FileDownloader broadcast named name (DOWNLOADING, PROGRESS, ...) carrying FROM_URI,
     * TO_PATH and AUDIO_CACHE_FILENAME of request.
     */
    static Intent newBroadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(downloader.getApplicationContext()).sendBroadcast(intent);
    }

    /** Opens url with the ACCEPT_HEADER as Accept; returns a connection with a 2xx response. */
    private HttpURLConnection connect() throws IOException, DownloadException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
        if (accept != null && accept.length() > 0) {
            connection.setRequestProperty("Accept", accept);
        }
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            String message = connection.getResponseMessage();
            connection.disconnect();
            throw new DownloadException(downloader.getString(R.string.download_error_http, code, message != null ? message : ""));
        }
        return connection;
    }

    /**
     * True when contentType starts with one of the UNACCEPTABLE_MIME_TYPES (ignoring case).
     */
    private boolean isUnacceptable(String contentType) {
        ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        if (contentType == null || unacceptable == null) {
            return false;
        }
        String type = contentType.trim().toLowerCase(Locale.US);
        for (String refused : unacceptable) {
            if (refused != null && refused.length() > 0 && type.startsWith(refused.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /** The Content-Length header, or -1 when missing or unreadable. */
    private static long contentLength(HttpURLConnection connection) {
        String value = connection.getHeaderField("Content-Length");
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return -1L;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
