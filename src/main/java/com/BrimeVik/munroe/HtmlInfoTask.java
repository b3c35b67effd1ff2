package com.BrimeVik.munroe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.Locale;

/**
 * Reads the Shoutcast-style stats page {@code <scheme>://<host>:<port>/7.html} of a url. Its body
 * is {@code CURRENTLISTENERS,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG} (the song may hold commas). The
 * result is null when the page cannot be read or is not such a stats page.
 */
public class HtmlInfoTask extends InfoTask<String> {
    /** Path of the stats page on the server. */
    private static final String STATS_PATH = "/7.html";

    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 5000;
    /** A stats page is a single short line; more than this is a stream or another page. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;
    /** Shoutcast servers send the stats page only to browsers; others get the audio. */
    private static final String USER_AGENT = "Mozilla/5.0 (compatible; Android)";
    private static final int FIELD_COUNT = 7;

    public HtmlInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return null;
        }
        URL statsUrl = statsUrlOf(urls[0]);
        if (statsUrl == null) {
            return null;
        }
        String page = readPage(statsUrl);
        if (page == null || isCancelled()) {
            return null;
        }
        return parse(page);
    }

    /** The stats page of the url's server (the scheme's default port when it names none), or null. */
    private static URL statsUrlOf(String url) {
        try {
            URL source = new URL(url.trim());
            String host = source.getHost();
            if (host == null || host.length() == 0) {
                return null;
            }
            int port = source.getPort() != -1 ? source.getPort() : source.getDefaultPort();
            return new URL(source.getProtocol(), host, port, STATS_PATH);
        }
        catch (IOException e) {
            return null;
        }
    }

    /** Reads the page's text, or null when it cannot be read, is not a success or is too long. */
    private String readPage(URL url) {
        HttpURLConnection connection = null;
        try {
            URLConnection opened = url.openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                return null;
            }
            connection = (HttpURLConnection) opened;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setUseCaches(false);
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (isCancelled() || out.size() + read > MAX_PAGE_BYTES) {
                        return null;
                    }
                    out.write(buffer, 0, read);
                }
                return decode(out.toByteArray(), connection.getContentType());
            }
            finally {
                in.close();
            }
        }
        catch (IOException | RuntimeException e) {
            return null;
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Decodes with the content type's charset; without one, UTF-8 when valid, else Latin-1. */
    private static String decode(byte[] bytes, String contentType) {
        String charsetName = charsetOf(contentType);
        if (charsetName != null) {
            try {
                return new String(bytes, Charset.forName(charsetName));
            }
            catch (IllegalArgumentException e) {
                // Unknown charset name: fall through to the guess below.
            }
        }
        try {
            return Charset.forName("UTF-8").newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        }
        catch (CharacterCodingException e) {
            return new String(bytes, Charset.forName("ISO-8859-1"));
        }
    }

    /** The charset parameter of a Content-Type header, or null. */
    private static String charsetOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        for (String part : contentType.split(";")) {
            String param = part.trim();
            if (param.toLowerCase(Locale.US).startsWith("charset=")) {
                String name = param.substring("charset=".length()).trim();
                if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                    name = name.substring(1, name.length() - 1);
                }
                return name.length() > 0 ? name : null;
            }
        }
        return null;
    }

    /** Parses a stats page into a result, or null when the page is not one. */
    private static TrackResult parse(String page) {
        String body = bodyOf(page);
        if (body == null) {
            return null;
        }
        String[] fields = body.split(",", FIELD_COUNT);
        if (fields.length < FIELD_COUNT) {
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
            result.description = unescape(fields[6].trim());
            return result;
        }
        catch (NumberFormatException e) {
            return null;
        }
    }

    /** The text between {@code <body>} and {@code </body>} (case-insensitive), or null. */
    private static String bodyOf(String page) {
        String lower = page.toLowerCase(Locale.US);
        int open = lower.indexOf("<body");
        if (open < 0) {
            return null;
        }
        int start = lower.indexOf('>', open);
        if (start < 0) {
            return null;
        }
        int end = lower.indexOf("</body>", start);
        return page.substring(start + 1, end >= 0 ? end : page.length()).trim();
    }

    /** Decodes the HTML entities a server may write in the song title. */
    private static String unescape(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semi = c == '&' ? text.indexOf(';', i) : -1;
            if (semi > i + 1 && semi - i <= 10) {
                String entity = text.substring(i + 1, semi);
                String decoded = decodeEntity(entity);
                if (decoded != null) {
                    out.append(decoded);
                    i = semi + 1;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
        return out.toString();
    }

    private static String decodeEntity(String entity) {
        switch (entity) {
            case "amp":
                return "&";
            case "lt":
                return "<";
            case "gt":
                return ">";
            case "quot":
                return "\"";
            case "apos":
                return "'";
            case "nbsp":
                return " ";
            default:
                break;
        }
        if (entity.startsWith("#")) {
            try {
                int codePoint = entity.startsWith("#x") || entity.startsWith("#X")
                        ? Integer.parseInt(entity.substring(2), 16)
                        : Integer.parseInt(entity.substring(1));
                if (Character.isValidCodePoint(codePoint)) {
                    return new String(Character.toChars(codePoint));
                }
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
