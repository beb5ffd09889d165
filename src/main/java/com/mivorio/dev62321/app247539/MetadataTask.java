package com.mivorio.dev62321.app247539;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTcast status page (7.html) on the stream's host and
 * port.
 */
final class MetadataTask extends TrackInfoTask<String, TrackInfo2>
{
    /** Receives the outcome on the UI thread. */
    interface Callback
    {
        /** The stream's status, or {@link TrackInfo2#empty()} after {@link #onError}. */
        void onResult(TrackInfo2 info);

        /**
         * The status of the stream at url could not be read. Code -1: the reply is no status
         * page, -3: there is no page to read; other codes (-2, a timeout) may pass.
         */
        void onError(String url, int code);
    }

    /**
     * Negative codes handed to Callback.onError; error stays 0 while a page parses.
     */
    private static final int BAD_PAGE = -1;
    private static final int TIMEOUT = -2;
    private static final int NO_PAGE = -3;
    private static final int TIMEOUT_MS = 10000;

    private final Callback callback;
    /**
     * Set by doInBackground and read back in onPostExecute to report which stream failed.
     */
    private String url;
    private int error;

    MetadataTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo2 doInBackground(String... urls)
    {
        url = urls[0];
        HttpURLConnection connection = null;
        try
        {
            // Resolving an absolute path keeps the stream's scheme, host and port but replaces its
            // whole path and query.
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The servers serve the page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status but 200 counts as no page, the same as a failed connection.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                error = NO_PAGE;
                return null;
            }
            StringBuilder page = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8")))
            {
                // readLine drops the line breaks, so a status spread over several lines is parsed
                // as one joined line.
                for (String line; (line = reader.readLine()) != null; )
                {
                    page.append(line);
                }
            }
            TrackInfo2 info = parse(page.toString());
            if (info == null)
            {
                error = BAD_PAGE;
            }
            return info;
        }
        catch (SocketTimeoutException e)
        {
            error = TIMEOUT;
            return null;
        }
        catch (IOException e)
        {
            error = NO_PAGE;
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /** Reads the body "current,status,peak,max,unique,bitrate,song title"; null if it is not that. */
    private static TrackInfo2 parse(String page)
    {
        // The song title may hold commas, so it takes the rest of the line.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Tags were stripped first, so a body wrapped in html tags still parses; e.g.
        // "1,1,5,100,1,128,A, B" gives 7 values with "A, B" as the title.
        if (values.length < 7)
        {
            return null;
        }
        try
        {
            return new TrackInfo2(number(values[0]), number(values[1]), number(values[2]),
                number(values[3]), number(values[4]), number(values[5]), values[6].trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static int number(String value)
    {
        // Padding around a field is allowed; a non-number throws NumberFormatException, which
        // parse turns into null.
        return Integer.parseInt(value.trim());
    }

    @Override
    protected void onPostExecute(TrackInfo2 info)
    {
        // onError comes first, then onResult still runs, so the callback always gets a result, an
        // empty one on failure.
        if (info == null)
        {
            callback.onError(url, error);
            info = TrackInfo2.empty();
        }
        callback.onResult(info);
    }
}
