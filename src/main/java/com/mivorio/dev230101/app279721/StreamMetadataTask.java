package com.mivorio.dev230101.app279721;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the statistics page (7.html) of the Shoutcast v1 server behind a stream URL. The page's
 * body is one line: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE, where the song title may itself hold commas.
 */
public class StreamMetadataTask extends MetadataTask<String> {
    /**
     * Connecting and each single read wait at most this long.
     */
    private static final int CONNECT_TIMEOUT_MILLISECS = 10000;
    private static final int READ_TIMEOUT_MILLISECS = 10000;
    /** The page is a single short line; anything much longer is not a 7.html. */
    private static final int MAX_PAGE_BYTES = 64 * 1024;

    public StreamMetadataTask(AsyncTaskListener<TrackMetadata> listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata readMetadata(String streamUrl) throws Exception {
        URL url = new URL(streamUrl);
        // Only the server is kept from the stream URL: the page sits at its root. A port of -1
        // keeps the scheme's default.
        URL statsUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        return parse(fetch(statsUrl));
    }

    private String fetch(URL statsUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) statsUrl.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECS);
            connection.setReadTimeout(READ_TIMEOUT_MILLISECS);
            // Shoutcast answers anything but a browser with the stream itself (or "ICY 200 OK"),
            // not the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Caches are off so listener counts and the title are read fresh each time.
            connection.setUseCaches(false);
            // This sends the request and waits for the status line.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " for " + statsUrl);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // cancel(true) cannot interrupt a blocking read, so it is checked between
                    // reads.
                    if (isCancelled()) {
                        throw new IOException("Cancelled");
                    }
                    out.write(buffer, 0, count);
                    // Checked after each write, so up to one buffer past the limit is held before
                    // giving up.
                    if (out.size() > MAX_PAGE_BYTES) {
                        throw new IOException("Statistics page too long: " + statsUrl);
                    }
                }
                return decode(out.toByteArray(), connection.getContentType());
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The charset named in the Content-Type header, else UTF-8.
     */
    private static String decode(byte[] bytes, String contentType) throws UnsupportedEncodingException {
        String charset = "UTF-8";
        if (contentType != null) {
            // For example, "text/html; charset=\"ISO-8859-1\"" gives ISO-8859-1. If several are
            // given, the last one wins.
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    charset = part.substring("charset=".length()).replace("\"", "").trim();
                }
            }
        }
        // A charset name the platform does not support falls back to UTF-8.
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(bytes, "UTF-8");
        }
    }

    /**
     * Parses a whole 7.html page. The numbers must all be there; the song title may be missing.
     */
    static TrackMetadata parse(String page) throws IOException {
        // Tags are stripped before entities are decoded, so a title holding "&lt;b&gt;" keeps
        // "<b>" as text. (?s) also strips tags that span lines.
        String body = unescape(page.replaceAll("(?s)<[^>]*>", "")).trim();
        // A limit of 7 leaves any commas of the song title in the last field.
        String[] fields = body.split(",", 7);
        // Six fields with no title are still accepted.
        if (fields.length < 6) {
            throw new IOException("Unexpected statistics page: " + body);
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            throw new IOException("Unexpected statistics page: " + body, e);
        }
        // A missing title gives "", never null.
        String songTitle = fields.length > 6 ? fields[6].trim() : "";
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], songTitle);
    }

    /**
     * Decodes the entities a Shoutcast server writes into the title: the five named XML ones and
     * numeric ones. It is one pass, so "&amp;lt;" becomes "&lt;", not "<".
     */
    private static String unescape(String text) {
        // Text with no '&' is returned as it is.
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder result = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int end = c == '&' ? text.indexOf(';', i) : -1;
            // The name must hold 1 to 9 characters, so a stray '&' cannot swallow text up to a
            // distant ';'.
            if (end > i + 1 && end - i <= 10) {
                String entity = text.substring(i + 1, end);
                String replacement = replacementFor(entity);
                if (replacement != null) {
                    result.append(replacement);
                    i = end + 1;
                    continue;
                }
            }
            // An unknown entity is copied as written, and scanning goes on from the next
            // character.
            result.append(c);
            i++;
        }
        return result.toString();
    }

    private static String replacementFor(String entity) {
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
        }
        if (entity.startsWith("#")) {
            try {
                int codePoint = entity.startsWith("#x") || entity.startsWith("#X")
                        ? Integer.parseInt(entity.substring(2), 16)
                        : Integer.parseInt(entity.substring(1));
                return new String(Character.toChars(codePoint));
            } catch (IllegalArgumentException e) {
                // Not a number or not a code point: the text is kept as written.
                return null;
            }
        }
        return null;
    }
}
