/*
 * Reads an input stream to its end into a byte array, copying 2048 bytes at a time.
 */
package co.com.fentator.commons.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class for reading streams.
 */
public class StreamUtils
{
    public static byte[] readFully(InputStream in)
        throws IOException
    {
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final byte[] buf = new byte[2048];
            int n;
            while((n = in.read(buf)) != -1)
            {
                baos.write(buf, 0, n);
            }
            return baos.toByteArray();
        }
        finally
        {
            // The stream is closed on success and on failure alike, so callers hand over ownership
            // of it.
            in.close();
        }
    }
}
