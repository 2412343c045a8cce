/*
 * Static helpers for Android UI chores: switching fullscreen, opening store pages and URLs,
 * sending email through a chooser, starting services and activities, building notifications and
 * finding resources by name. The email path runs from shareErrorLog to emailErrorLog, which reads
 * the whole log file named by LogUtils and hands it to sendEmail. Failures on that path are
 * logged, not thrown. All resource lookups go through getResourceId, where 0 means not found.
 */
package co.com.fentator.commons.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.util.MissingResourceException;

import co.com.fentator.commons.AppResources;

public class GuiUtils
{

    /**
     * Turning fullscreen on sets the decor view's system UI flags to hide the navigation and
     * status bars, and also sets the window's fullscreen flag. Turning it off resets the view to
     * visible and clears that flag, so the two calls undo each other.
     */
    public static void setFullscreen(Activity activity, boolean fullscreen)
    {
        Window window = activity.getWindow();
        if(fullscreen)
        {
            final int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            window.getDecorView().setSystemUiVisibility(uiOptions);

            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else
        {
            final int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            window.getDecorView().setSystemUiVisibility(uiOptions);

            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Tries the market scheme first. When no installed app handles it, startActivity throws
     * ActivityNotFoundException and the same package id is opened as a store web page instead. A
     * failure of that second start is not caught.
     */
    public static void openMarketPage(Context context, String packageName)
    {
        try
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch (ActivityNotFoundException anfe)
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void shareByEmail(Activity activity, String emailAddr, String subject, String message)
    {
        // The chooser title comes from the email_choose_tool string resource; sendEmail adds the
        // address and subject only when both are non-null.
        sendEmail(activity, activity.getString(AppResources.StringResources.email_choose_tool), emailAddr, subject, message);
    }


    public static void shareErrorLog(Activity activity)
    {
        // The chooser title is the logs_email_dialog pattern with the app's display name filled in
        // as its format argument.
        emailErrorLog(activity, String.format(activity.getString(AppResources.StringResources.logs_email_dialog), StoragePaths.getAppName(activity)));
    }


    public static void emailErrorLog(Activity activity, String chooseTitle)
    {
        // The address and the subject pattern come from string resources, and the subject is
        // formatted with the app name.
        String emailAddr = activity.getString(AppResources.StringResources.rate_me_email_to);
        String subject =
            String.format(activity.getString(AppResources.StringResources.logs_email_subject), StoragePaths.getAppName(activity));
        String message = null;
        try
        {
            // Reads the whole log file into memory and decodes it with the platform default
            // charset. A missing file, an unconfigured logger or a failed send all end in the
            // catch and are only logged.
            message = new String(StreamUtils.readFully(new FileInputStream(LogUtils.getFileName())));
            sendEmail(activity, chooseTitle, emailAddr, subject, message);
        }
        catch(Exception ex)
        {
            LogUtils.logError("GuiUtils", "Error sharing the error log file", ex);
        }
    }


    private static
    void sendEmail(Activity activity, String chooseTitle, String emailAddr, String subject, String message)
    {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
        // When both address and subject are present, the intent uses the message/rfc822 type, goes
        // through a chooser with request code 1, and errors are logged. Otherwise a plain-text
        // send starts directly with no chooser, and its exceptions reach the caller.
        if ( emailAddr != null && subject != null )
        {
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddr});
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            intent.setType("message/rfc822");
            try
            {
                activity.startActivityForResult(Intent.createChooser(intent, chooseTitle), 1);
            }
            catch(Exception ex)
            {
                LogUtils.logError("GuiUtils", "Error sharing content.", ex);
            }
        }
        else
        {
            intent.setType("text/plain");
            activity.startActivity(intent);
        }
    }


    public static boolean isIntentResolvable(Context context, Intent intent)
    {
        // True when some activity can handle the intent; flags 0 asks for no extra information.
        return intent.resolveActivityInfo(context.getPackageManager(), 0) != null;
    }


    public static void startServiceCompat(Context context, Class serviceClass)
    {
        // Any exception from startService triggers a retry as a foreground service on API 26 and
        // later. On older versions the exception is swallowed and nothing starts.
        try
        {
            context.startService(new Intent(context, serviceClass));
        }
        catch ( Exception ex )
        {
            /* From Android 8.0 the service may have to be started as a foreground service */
            if ( SdkVersions.isOreoOrLater() )
            {
                context.startForegroundService(new Intent(context, serviceClass));
            }
        }
    }


    public static Notification buildNotification(
        Context context,
        String notificationChannelId,
        String title,
        String message,
        int notificationId,
        Class receiverClass,
        Class activityClass,
        Bundle activityExtras,
        int iconResId,
        Uri notificationSoundUri,
        boolean vibrate
    )
    {
        // From API 26 a notification needs a channel. The channel id also serves as its visible
        // name, the channel gets minimum importance, and it is created again on every call.
        if ( SdkVersions.isOreoOrLater() )
        {
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE))
                .createNotificationChannel(
                    new NotificationChannel(notificationChannelId, notificationChannelId, NotificationManager.IMPORTANCE_MIN)
                );
        }

        // The builder is created with the context and the channel id; the optional parts below are
        // added only when their arguments are non-null or true.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId)
            .setSmallIcon(iconResId)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true);
        if ( receiverClass != null )
        {
            Intent intent = new Intent(context, receiverClass);
            // notificationId is the request code, so notifications with different ids get separate
            // broadcast intents instead of sharing one.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), notificationId, intent, 0);
            builder.setDeleteIntent(pendingIntent);
        }
        if ( activityClass != null )
        {
            Intent intent = new Intent(context, activityClass);
            // The new-task and clear-top flags are added only when extras are given; without
            // extras the activity intent carries no flags.
            if ( activityExtras != null )
            {
                intent.putExtras(activityExtras);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            // FLAG_UPDATE_CURRENT makes a pending intent already registered for this id take the
            // new extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }
        if ( notificationSoundUri != null )
        {
            builder.setSound(notificationSoundUri);
        }

        if ( vibrate )
        {
            // Only when vibrate is true, a fixed array of six 200 values is handed to the builder.
            builder.setVibrate(new long[]{200,200,200,200,200,200});
        }

        return builder.build();
    }


    public static void openUrl(Context context, String url)
    {
        // No handler check is made here; if nothing handles the URL, startActivity throws to the
        // caller.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }


    public static
    void startActivityWithExtras(Context context, Class activityClass, Bundle extras)
    {
        Intent intent = new Intent(context, activityClass);
        if(extras != null)
        {
            intent.putExtras(extras);
        }
        // NEW_TASK together with CLEAR_TASK replaces the whole existing task with the new
        // activity. It also lets a non-activity context start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }


    public static
    String getStringResource(Context context, String strName)
    {
        int resourceId = getResourceId(context, strName, "string");

        // getIdentifier returns 0 for an unknown name. That case becomes a
        // MissingResourceException carrying the type string and the requested name.
        if(resourceId == 0)
        {
            throw new MissingResourceException("No resource found.", "string", strName);
        }

        return context.getString(resourceId);
    }


    /* Looks for a drawable first and falls back to a mipmap */
    public static
    int getImageResourceId(final Context context, final String name)
    {
        // A drawable with the name wins. Only on 0 is the mipmap type tried, and 0 comes back if
        // neither exists.
        int resourceId = getDrawableId(context, name);

        if ( resourceId != 0 )
        {
            return resourceId;
        }

        resourceId = getMipmapId(context, name);

        return resourceId;
    }


    public static
    int getDrawableId(final Context context, final String name)
    {
        return getResourceId(context, name, "drawable");
    }


    public static
    int getMipmapId(final Context context, final String name)
    {
        return getResourceId(context, name, "mipmap");
    }


    private static
    int getResourceId(final Context context, final String name, final String type)
    {
        // Searches only the app's own package, so framework resources are not found by name.
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(name, type, packageName);
    }
}
