package com.BrimeVik.munroe;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast-style stats page {@code <scheme>://<host>:<port>/7.html} of a url. Its body
 * is {@code CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG} (the song may hold commas). The
 * result is null when the page cannot be read or is not such a stats page.
 */
public class HtmlInfoTask extends InfoTask<String> {
    private static final int TIMEOUT_MS = 5000;

    public HtmlInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL source = new URL(urls[0]);
            // Keeps scheme, host and port and drops path and query; a url without a port keeps -1,
            // the scheme's default.
            URL statsUrl = new URL(source.getProtocol(), source.getHost(), source.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers send the stats page only to browsers; others get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                // A cancel stops reading; whatever was read is still parsed.
                while ((read = in.read(buffer)) != -1 && !isCancelled()) {
                    page.write(buffer, 0, read);
                }
            }
            return parse(page.toString("UTF-8"));
        }
        catch (IOException | RuntimeException e) {
            // RuntimeException also covers a url whose connection is not HTTP, which fails the
            // cast.
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Parses a stats page into a result, or null when the page is not one. */
    private static TrackResult parse(String page) {
        // Everything before the body tag, such as a title, is dropped.
        int body = page.toLowerCase().indexOf("<body");
        if (body < 0) {
            return null;
        }
        // The body's text with its entities decoded.
        String[] fields = Html.fromHtml(page.substring(body)).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackResult result = new TrackResult();
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            result.description = fields[6].trim();
            return result;
        }
        catch (NumberFormatException e) {
            // Any non-number among the first six fields rejects the page.
            return null;
        }
    }
}
