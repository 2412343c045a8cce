/*
 * Sends app logging either to Android's Log or, once configure has succeeded, to log4j loggers
 * named by tag. Until configure succeeds, every call falls back to Log. formatMessage and
 * logElapsedTime work as a timing pair: the first stamps a tag and message with the current time,
 * and the second parses that string back to log how long has passed.
 */
package co.com.fentator.commons.utils;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogUtils
{
    /**
     * Lives for the whole process and also serves as the lock for configure.
     */
    private static LogConfigurator logConfigurator = new LogConfigurator();
    private static Context context;
    private static boolean configured = false;

    public static void configure(final Context context)
    {
        // Returns early without locking once configured. The check is repeated inside the lock so
        // that two threads racing here configure only once.
        if(configured)
        {
            return;
        }

        LogUtils.context = context;
        synchronized(logConfigurator)
        {
            if(configured)
            {
                return;
            }

            try
            {
                String appName = StoragePaths.getAppName(LogUtils.context);

                // The string passed here is the storage path for the app name followed by
                // logs/log4j.txt.
                logConfigurator.setFileName(StoragePaths.buildStoragePath(appName) + File.separator + "logs" + File.separator + "log4j.txt");
                logConfigurator.setFilePattern("%d{MMM dd, HH:mm:ss,SSS} %-1p [%c{1}]-%m%n");

                /* Limit 100KB */
                logConfigurator.setMaxFileSize(100 * 1024);
                logConfigurator.setImmediateFlush(true);

                /* Limit only 1 backup logs file */
                logConfigurator.setMaxBackupSize(1);

                /* Log level INFO */
                logConfigurator.setRootLevel(Level.INFO);

                /* Only errors from the org.apache loggers */
                logConfigurator.setLevel("org.apache", Level.ERROR);

                logConfigurator.configure();

                /* Prevent config code from being executed twice */
                configured = true;
            }
            catch (Exception e)
            {
                // configured stays false on failure, so logging remains on Log and a later
                // configure call tries again.
                Log.e("LogUtils", "Error configuring log file", e);
            }
        }
    }


    public static String getFileName()
    {
        // GuiUtils.emailErrorLog reads this name to attach the log contents.
        return logConfigurator.getFileName();
    }


    public static void info(String tag, Object... msgParts)
    {
        String msg = joinMessage(msgParts);

        // Before configuration the tag goes to Log as its tag; afterwards it names a log4j logger.
        // The same switch is repeated in every level method below.
        if(!configured)
        {
            Log.i(tag, msg);
        }
        else
        {
            Logger.getLogger(tag).info(msg);
        }
    }


    public static String formatMessage(String tag, Object... msgParts)
    {
        // Produces tag:message:millis, for example "Net:load:1000". The tag and message must
        // contain no colon, or logElapsedTime splits at the wrong place.
        return tag + ":" + joinMessage(msgParts) + ":" + System.currentTimeMillis();
    }


    public static void logElapsedTime( String text )
    {
        String[] parts = text.split( ":" );
        // For example, "Net:load:1000" read at time 1250 logs "load time: 250ms" under the tag Net
        // at info level. A string without a third part throws.
        long elapsedTime = System.currentTimeMillis() - Long.parseLong(parts[2]);
        LogUtils.info(parts[0], parts[1] + " time: " + elapsedTime + "ms");
    }


    public static void debug(String tag, Object... msgParts)
    {
        String msg = joinMessage(msgParts);

        if(!configured)
        {
            Log.d(tag, msg);
        }
        else
        {
            Logger.getLogger(tag).debug(msg);
        }
    }


    public static void warn(String tag, Object... msgParts)
    {
        String msg = joinMessage(msgParts);

        if(!configured)
        {
            Log.w(tag, msg);
        }
        else
        {
            Logger.getLogger(tag).warn(msg);
        }
    }


    public static void error(String tag, Object... msgParts)
    {
        String msg = joinMessage(msgParts);

        if(!configured)
        {
            Log.e(tag, msg);
        }
        else
        {
            Logger.getLogger(tag).error(msg);
        }
    }


    public static void logError(String tag, String message, Throwable ex)
    {
        if(!configured)
        {
            Log.e(tag, message, ex);
        }
        else
        {
            Logger.getLogger(tag).error(message, ex);
        }
    }


    private static
    String joinMessage(Object... argParts)
    {
        // A single part is returned by String.valueOf, so a null part gives "null". Several parts
        // are joined with no separator, so ("a", 1, null) gives "a1null", and a null array gives
        // an empty string.
        if(argParts != null && argParts.length == 1)
        {
            return String.valueOf(argParts[0]);
        }

        StringBuilder buffer = new StringBuilder();

        if(argParts != null)
        {
            for (Object msgPart : argParts)
            {
                buffer.append(msgPart);
            }
        }

        return buffer.toString();
    }
}
