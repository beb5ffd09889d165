package com.mivorio.dev62321.app247539;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Copies a remote file over HTTP into a local file.
 */
public class FileTransfer {

    public interface ProgressCallback {
        /** Bytes to copy between two progress reports. */
        int getChunkSize();

        /** Returns true to stop the transfer. */
        boolean reportProgress(long downloadedBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Fetches fromUri into to. A reply that is not 2xx, or whose content type is one of
     * unacceptableMimeTypes, throws an IOException with the reason. When the callback asks to stop,
     * the partial file is deleted and the method returns normally.
     */
    public static void download(String fromUri, File to, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters such as charset are cut off and the type is lowercased, so the set
                // must hold lowercase base types like "audio/mpeg".
                String baseType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(baseType)) {
                    throw new IOException("Unacceptable content type " + baseType + ": " + fromUri);
                }
            }

            // This is -1 when the server sends no length, and the callback gets it as is.
            callback.setTotalBytes(connection.getContentLengthLong());
            long chunkSize = callback.getChunkSize();

            boolean stopped = false;
            // Both streams close before the catch and the deletes below run, so the file is not
            // held open when deleted.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // The next report is set chunkSize past the actual count. With full 8192-byte
                // reads and a 10000-byte chunk, the first report comes at 16384 and the next at or
                // past 26384.
                long nextReport = chunkSize;
                int n;
                // stopped is tested before each read, so no more bytes are read once the callback
                // asks to stop.
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done >= nextReport) {
                        nextReport = done + chunkSize;
                        stopped = callback.reportProgress(done);
                    }
                }
                // A last report at the end lets a cancel that came during a short transfer apply.
                if (!stopped) {
                    stopped = callback.reportProgress(done);
                }
            } catch (IOException e) {
                // A failed copy leaves no partial file behind, and the exception still reaches the
                // caller.
                to.delete();
                throw e;
            }
            if (stopped) {
                to.delete();
            }
        } finally {
            // This runs on every path, including the HTTP and content type errors thrown above.
            connection.disconnect();
        }
    }
}
