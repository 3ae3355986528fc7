package com.tormeren.bts_kpop_piano;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a URL into a file with a plain HTTP GET.
 */
public class DownloadManager {
    public interface DownloadListener {
        void setTotalBytes(long bytes);

        int getBufferSize();

        /**
         * @return true to stop the download.
         */
        boolean onProgress(long bytes);
    }

    /**
     * A reply that is not 2xx, or whose Content-Type is one of unacceptableMimeTypes, is an
     * IOException and leaves no file. The body is read in getBufferSize() chunks, with onProgress
     * after each; a download that fails or is stopped part way leaves no file either, so a later
     * request without overwrite does not take the partial file for a finished one.
     */
    public static void download(String fromUri, File destination, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestMethod("GET");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (unacceptable.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
                    }
                }
            }
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destination);
            try {
                long bytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (listener.onProgress(bytes)) {
                        break;
                    }
                }
                complete = (count == -1);
            }
            finally {
                out.close();
                in.close();
                if (! complete) {
                    destination.delete();
                }
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
