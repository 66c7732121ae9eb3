package com.pritafen.animemusicpiano;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of the station behind a stream address from the station's SHOUTcast /7.html
 * page: {@code <html><body>cur,status,peak,max,unique,bitrate,songtitle</body></html>}.
 */
final class HttpMetadataTask extends TrackInfoTask<String, TrackInfo> {

    /** The page came but is not a line of seven values. */
    static final int FAILURE_BAD_PAGE = -1;
    /** The page could not be read (no connection). */
    static final int FAILURE_IO = -2;
    /** The server answered with another status than 200. */
    static final int FAILURE_HTTP_STATUS = -3;

    /**
     * Receives the status, or the failure before {@link TrackInfo#empty()}. The failure gives the
     * stream address whose status page failed, so that it is not asked again.
     */
    interface ResultListener {
        void onMetadataFetched(TrackInfo info);

        void onFetchFailed(String badHtml, int failureType);
    }

    private final ResultListener resultListener;
    /**
     * Both fields are set in doInBackground and read in onPostExecute. AsyncTask makes the writes
     * visible on the main thread.
     */
    private String uri;
    private int failureType;

    HttpMetadataTask(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        try {
            URL address = new URL(new URL(uri), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) address.openConnection();
            // SHOUTcast servers give the page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failureType = FAILURE_HTTP_STATUS;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                in.close();
                // Removing the tags leaves the bare line, e.g. "3,1,10,100,5,128,Artist - Title".
                String line = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
                // The limit of 7 keeps commas inside the song title: the seventh value takes the
                // rest of the line.
                String[] values = line.split(",", 7);
                // Fewer than seven values means there are too few fields.
                if (values.length < 7) {
                    failureType = FAILURE_BAD_PAGE;
                    return null;
                }
                // The six numbers are trimmed. A value that is not a number throws
                // NumberFormatException, which counts as a bad page. The title is kept as sent.
                return new TrackInfo(Integer.parseInt(values[0].trim()),
                        Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                        Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                        Integer.parseInt(values[5].trim()), values[6]);
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            failureType = FAILURE_BAD_PAGE;
        } catch (IOException e) {
            failureType = FAILURE_IO;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info == null) {
            // onFetchFailed comes first, and onMetadataFetched then follows in every case, with an
            // empty TrackInfo on failure.
            resultListener.onFetchFailed(uri, failureType);
            info = TrackInfo.empty();
        }
        resultListener.onMetadataFetched(info);
    }
}
