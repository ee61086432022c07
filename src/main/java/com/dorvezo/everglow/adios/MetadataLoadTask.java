/*
 * Builds the status-page address from the stream URL, fetches it with 15-second timeouts, and
 * parses the comma-separated body into a LoadResult. Failures do not throw: fail() records the URL
 * and a negative code and returns LoadResult.empty(). onPostExecute then reports the failure
 * before the result, so a listener always receives onLoaded and may also receive onLoadFailed.
 */
package com.dorvezo.everglow.adios;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status page, /7.html beside the stream, whose body is the line
 * "current,status,peak,max,unique,bitrate,title".
 */
public class MetadataLoadTask extends TrackInfoTask<String, LoadResult> {

    private final LoadListener listener;
    private String failedUrl;
    private int failure;

    public MetadataLoadTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        String url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Status pages are served to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 gives -3, an unparsable body gives -1, and an I/O error or
            // timeout gives -2.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(url, -3);
            }
            InputStream in = connection.getInputStream();
            String html;
            try {
                html = Playlist.readAll(in);
            } finally {
                in.close();
            }
            LoadResult result = parse(html);
            return result != null ? result : fail(url, -1);
        } catch (IOException e) {
            return fail(url, -2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private LoadResult fail(String url, int code) {
        failedUrl = url;
        failure = code;
        return LoadResult.empty();
    }

    static LoadResult parse(String html) {
        // Removes every HTML tag, across lines, before splitting. The limit of 7 keeps commas
        // inside the title: "12,1,40,100,9,128,A, live" gives current 12, status 1, peak 40, max
        // 100, unique 9, bitrate 128 and title "A, live".
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new LoadResult(Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (listener == null) {
            return;
        }
        // failure stays 0 on success, so onLoadFailed is called only after fail() has run; it is
        // given the stream URL, not the page.
        if (failure != 0) {
            listener.onLoadFailed(failedUrl, failure);
        }
        listener.onLoaded(result);
    }
}
