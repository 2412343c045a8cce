/*
 * Checks connectivity and fetches HTTP resources into byte arrays. isServerReachable first asks
 * WifiUtils whether any network is active, then runs a short GET on a fixed file; any failure
 * counts as unreachable. Downloads go through fetchBytesWithTimeout, which derives the connect
 * timeout from the read timeout and always disconnects afterwards.
 */
package co.com.fentator.commons.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class NetworkUtils
{
    public static
    boolean isServerReachable(final Context context)
    {
        if ( !WifiUtils.isInternetConnected(context) )
        {
            return false;
        }

        try {
            URL url = new URL("https://raw.githubusercontent.com/example-user/app-resources/master/versions/test.json");
            // The downloaded body is thrown away. What matters is only that the read finishes
            // within a 2000 ms read timeout and a 666 ms connect timeout.
            fetchBytesWithTimeout(url, 2000);

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static byte[] fetchBytes(URL url)
        throws IOException
    {
        /* 15 seconds read timeout and 5 seconds connect timeout */
        return fetchBytesWithTimeout(url, 15000);
    }


    public static byte[] fetchBytesWithTimeout(URL url, int timeout)
            throws IOException
    {
        HttpURLConnection conn = null;
        try
        {
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("GET");
            // The connect timeout is a third of the read timeout, using integer division: 15000
            // gives 5000, and 2000 gives 666.
            conn.setConnectTimeout(timeout / 3);
            conn.setReadTimeout(timeout);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36");

            conn.connect();

            // getInputStream throws an IOException on error status codes, so error bodies are
            // never returned; readFully closes the stream.
            return readStream(conn.getInputStream());
        }
        finally
        {
            if(conn != null)
            {
                conn.disconnect();
            }
        }
    }


    public static byte[] readStream(InputStream in)
        throws IOException
    {
        return StreamUtils.readFully(in);
    }


    public static boolean isValidHttpUrl(String url)
    {
        boolean rc = true;

        // Null, empty or blank input is rejected before any parsing.
        if (url == null || url.trim().length() == 0)
        {
            return false;
        }

        try
        {
            URL mUrl = new URL(url);
            // toURI rejects strings that URL accepts but that break URI syntax; that exception
            // lands in the catch and yields false.
            URI mUri = mUrl.toURI();

            // Only the http and https schemes pass, and both the URL and the URI must report a
            // non-blank host. Every check runs, and any one of them can set false.
            if (mUrl.getProtocol() == null || mUrl.getProtocol().trim().length() == 0
                    || (!mUrl.getProtocol().equals("http") && !mUrl.getProtocol().equals("https")))
            {
                rc = false;
            }
            if (mUrl.getHost() == null || mUrl.getHost().trim().length() == 0 || mUri.getHost() == null
                    || mUri.getHost().trim().length() == 0)
            {
                rc = false;
            }
        }
        catch (Exception ex)
        {
            rc = false;
        }

        return rc;
    }
}
