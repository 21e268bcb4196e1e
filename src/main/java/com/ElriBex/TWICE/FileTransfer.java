/*
 * Streams a URL into a local file in chunks, after checks that run before any byte is written. The
 * HTTP status and content type are checked first and the size is announced. Data is then copied
 * while the listener is asked after every chunk whether to stop. A stop and a read or write error
 * both delete the partial file, and an HTTP connection is always disconnected.
 */
package com.ElriBex.TWICE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Fetches a URI into a file, telling a listener of its size and progress.
 */
public final class FileTransfer {

    /**
     * Receives a transfer's size and progress.
     */
    public interface TransferListener {
        /**
         * @param currentBytes the bytes fetched so far
         * @return true to stop the transfer
         */
        boolean onProgress(long currentBytes);

        /** @param totalBytes the size announced by the server, or -1 when unknown */
        void setTotalBytes(long totalBytes);

        /** @return how many bytes to read at a time */
        int getBufferSize();
    }

    private FileTransfer() {
    }

    /**
     * Fetches {@code fromUri} into {@code file}. A stopped or failed transfer leaves no file behind.
     *
     * @param acceptHeader the Accept header to send, or null
     * @param unacceptableMimeTypes content types that are refused, or null
     * @throws IOException when the fetch fails, the HTTP status is not a success or the content
     *                     type is refused
     */
    public static void download(String fromUri, File file, String acceptHeader,
            Collection<String> unacceptableMimeTypes, TransferListener listener) throws IOException {
        final URLConnection connection = new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                // Integer division groups status codes by class: 200 and 206 give 2 and pass,
                // while 304 gives 3 and fails.
                if (http.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + http.getResponseCode() + " "
                            + http.getResponseMessage() + ": " + fromUri);
                }
            }
            final String contentType = connection.getContentType();
            // Parameters after ';' are dropped and the type is lowercased before lookup, so
            // "Audio/MPEG; charset=x" matches "audio/mpeg". Entries in the set must be lowercase.
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }
            // getContentLength gives -1 when the length is unknown.
            listener.setTotalBytes(connection.getContentLength());

            boolean stopped = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                // The listener chooses the buffer size, which must be positive.
                final byte[] buffer = new byte[listener.getBufferSize()];
                long currentBytes = 0;
                int count;
                // stopped is checked before each read, so once onProgress returns true no more
                // bytes are fetched.
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    currentBytes += count;
                    stopped = listener.onProgress(currentBytes);
                }
            } catch (IOException e) {
                // Setting stopped makes the finally block delete the partial file before the
                // exception is thrown on.
                stopped = true;
                throw e;
            } finally {
                out.close();
                in.close();
                if (stopped) {
                    file.delete();
                }
            }
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
