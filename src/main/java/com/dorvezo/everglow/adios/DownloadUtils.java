package com.dorvezo.everglow.adios;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class DownloadUtils {

    interface ProgressListener {
        /**
         * How many bytes are written to the file at a time; progress is reported at that step.
         */
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long bytes);
    }

    private DownloadUtils() {
    }

    /**
     * Fetches fromUri with an HTTP GET into toFile. The body goes to a ".part" file first, which
     * becomes toFile only when the whole body arrived, so a failed or stopped download leaves
     * nothing behind. A response that is not 2xx, or whose MIME type is one of
     * unacceptableMimeTypes, fails with an IOException before anything is written.
     */
    static void download(String fromUri, File toFile, String acceptHeader,
                         Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
                    }
                }
            }

            if (listener != null) listener.setTotalBytes(Math.max(0, connection.getContentLength()));
            int bufferSize = listener != null ? listener.getBufferSize() : 64 * 1024;

            boolean stopped = false;
            long bytes = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new BufferedOutputStream(new FileOutputStream(partFile), bufferSize);
                byte[] chunk = new byte[8192];
                int count;
                while (!stopped && (count = in.read(chunk)) != -1) {
                    out.write(chunk, 0, count);
                    bytes += count;
                    if (listener != null && bytes - reported >= bufferSize) {
                        reported = bytes;
                        stopped = listener.onProgress(bytes);
                    }
                }
            } finally {
                if (out != null) out.close();
                in.close();
            }
            if (!stopped && listener != null && bytes != reported) stopped = listener.onProgress(bytes);

            if (!stopped && !partFile.renameTo(toFile)) {
                throw new IOException("Cannot write " + toFile);
            }
        } finally {
            partFile.delete();
            connection.disconnect();
        }
    }
}
