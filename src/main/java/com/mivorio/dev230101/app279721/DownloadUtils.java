package com.mivorio.dev230101.app279721;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP downloads into files, run on the caller's thread.
 */
public class DownloadUtils {

    /**
     * Follows a download. onProgress is called after each getBufferSize() bytes, and also when
     * half a second passed since the last call, so a slow download can still be stopped.
     */
    public interface ProgressCallback {
        /**
         * The response's Content-Length, or -1 when the server does not give one.
         */
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /**
         * Returns true to stop the download; the partial file is then deleted.
         */
        boolean onProgress(long progressBytes);
    }

    /**
     * Both are in milliseconds. The read timeout limits each single read, not the whole download.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    private static final int READ_SIZE = 64 * 1024;
    /**
     * 500 ms in nanoseconds, compared against System.nanoTime(), which does not jump when the wall
     * clock changes.
     */
    private static final long PROGRESS_INTERVAL_NANOS = 500L * 1000 * 1000;

    private DownloadUtils() {
    }

    /**
     * GETs uri into the file to, sending acceptHeader as Accept. The body goes to a
     * temporary ".part" file beside the target, which replaces the target only once complete.
     * A response other than 2xx, a Content-Type whose base type (without parameters) is in
     * unacceptableMimeTypes, a body shorter than its
     * Content-Length, or any I/O failure throws IOException and leaves no partial file. When the
     * callback asks to stop, it returns without an error, and the target is not written.
     */
    public static void download(String uri,
                                File to,
                                String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        URLConnection urlConnection = new URL(uri).openConnection();
        // HttpsURLConnection extends HttpURLConnection, so https passes; other schemes fail before
        // any request is sent.
        if(!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP address: " + uri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        // Stays null until the ".part" file is named, and is set back to null once renamed, so the
        // finally block deletes only a partial file.
        File temp = null;
        try {
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            if(code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + uri);
            }
            String mimeType = baseType(connection.getContentType());
            if(unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
            }

            long totalBytes = contentLength(connection);
            callback.setTotalBytes(totalBytes);
            // Must be at least 1: a zero-length read returns 0, never -1, so the loop below would
            // not end.
            int chunkSize = callback.getBufferSize();

            File target = to.getAbsoluteFile();
            File directory = target.getParentFile();
            // mkdirs() also returns false when the directory already exists, so only a missing
            // directory is an error.
            if(directory != null && !directory.mkdirs() && !directory.isDirectory()) {
                throw new IOException("Unable to create " + directory);
            }
            // Kept in the target's directory, so the rename stays on one file system.
            temp = new File(directory, target.getName() + ".part");

            boolean stopped = false;
            long bytesSoFar = 0;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(temp);
                try {
                    // Capped at 64 KiB. With chunkSize 100000, reads take up to 65536 then up to
                    // 34464 bytes before the first report.
                    byte[] buffer = new byte[Math.min(chunkSize, READ_SIZE)];
                    long chunkBytes = 0;
                    long lastReport = System.nanoTime();
                    int count;
                    // Each read stops at the chunk's end, so progress is reported at exact
                    // multiples of the chunk size
                    while((count = in.read(buffer, 0, (int) Math.min(buffer.length, chunkSize - chunkBytes))) != -1) {
                        out.write(buffer, 0, count);
                        bytesSoFar += count;
                        chunkBytes += count;
                        long now = System.nanoTime();
                        // The time check runs only after a read returns, so a stalled read delays
                        // it up to the read timeout.
                        if(chunkBytes >= chunkSize || now - lastReport >= PROGRESS_INTERVAL_NANOS) {
                            chunkBytes = 0;
                            lastReport = now;
                            if(callback.onProgress(bytesSoFar)) {
                                stopped = true;
                                break;
                            }
                        }
                    }
                    // The last, shorter chunk is reported too
                    if(!stopped && chunkBytes > 0 && callback.onProgress(bytesSoFar)) {
                        stopped = true;
                    }
                } finally {
                    // Closed before the rename or delete that follows.
                    out.close();
                }
            } finally {
                if(stopped) {
                    // Closing a half-read body may wait to drain it, so the socket goes first
                    connection.disconnect();
                }
                in.close();
            }
            if(stopped) {
                // The finally block below deletes the partial file
                return;
            }
            // With no Content-Length a short body goes unnoticed, and bytes beyond the stated
            // length are never checked.
            if(totalBytes >= 0 && bytesSoFar < totalBytes) {
                throw new IOException("Download of " + uri + " ended after " + bytesSoFar + " of " + totalBytes + " bytes");
            }
            if(!temp.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            temp = null;
        } finally {
            connection.disconnect();
            if(temp != null) {
                temp.delete();
            }
        }
    }

    /**
     * The media type without parameters, lower case: "text/html; charset=utf-8" gives
     * "text/html". "" when there is none.
     */
    private static String baseType(String contentType) {
        if(contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if(semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }

    /**
     * Content-Length as a long (getContentLength is an int and getContentLengthLong needs API
     * 24), or -1 when missing or unreadable.
     */
    private static long contentLength(HttpURLConnection connection) {
        String header = connection.getHeaderField("Content-Length");
        if(header != null) {
            try {
                // A negative value is returned as is and counts as unknown at the length check.
                return Long.parseLong(header.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }
}
