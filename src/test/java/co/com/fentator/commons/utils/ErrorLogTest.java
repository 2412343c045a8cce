/*
 * Tests error handling in three cases. An uncaught error on the list screen shares the log file by
 * email and closes the screen, LogUtils logs a null message as the text null, and the permissions
 * screen passes an uncaught error on to the handler installed before it. The tests call
 * Thread.getDefaultUncaughtExceptionHandler directly, since the screens replace it during setup.
 * They read the log file written under external storage.
 */
package co.com.fentator.commons.utils;

import static com.fentator.webmonitor_amz.TestSupport.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.fentator.webmonitor_amz.ListUrlsActivity;
import com.fentator.webmonitor_amz.R;
import com.fentator.webmonitor_amz.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import co.com.fentator.commons.permissions.PermissionsActivity;

@RunWith(RobolectricTestRunner.class)
public class ErrorLogTest {

    @Test
    public void uncaughtErrorOffersTheLogFileByEmailAndClosesTheScreen() throws Exception {
        // Storage is granted before onCreate, which is expected to write its init line to the log
        // file on external storage.
        TestSupport.grantStorage();
        app().onCreate();
        File log = new File(Environment.getExternalStorageDirectory(), "examplestudio/Web Monitor/logs/log4j.txt");
        assertTrue(read(log).contains("INFO [URLCheckerApplication]-Init application time: "));

        ListUrlsActivity activity = Robolectric.buildActivity(ListUrlsActivity.class).setup().get();
        // An unstarted thread is enough, since the handler is called directly with it rather than
        // through a real crash.
        Thread worker = new Thread();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(worker, new IllegalStateException("boom"));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared.contains("IllegalStateException: boom"));
        // The screen's handler hands the error on to the application's, which logs it after the share.
        String text = read(log);
        // The log begins with the shared text and the application's own message comes after it,
        // which shows the share happened before the application logged the error.
        assertTrue(text.startsWith(shared));
        assertTrue(text.substring(shared.length()).contains("Uncaugth exception in application."));
        assertArrayEquals(new String[]{activity.getString(R.string.rate_me_email_to)},
                send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(activity.getString(R.string.logs_email_subject, "Web Monitor"),
                send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The screen finishes itself after offering the log.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingExceptionMessageIsLoggedAsNull() {
        // getMessage returns null for an exception built without a message, and that null goes
        // straight to the logger.
        LogUtils.error("ErrorLogTest", new IllegalStateException().getMessage());
        assertEquals("null", ShadowLog.getLogsForTag("ErrorLogTest").get(0).msg);
    }

    @Test
    public void permissionsScreenPassesAnUncaughtErrorOnToThePreviousHandler() {
        List<Throwable> passedOn = new ArrayList<>();
        // A recording handler is installed first, so the screen built next has a previous handler
        // to pass the error to.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> passedOn.add(error));
        Activity screen = Robolectric.buildActivity(PermissionsActivity.class,
                new Intent().putExtra(PermissionsActivity.EXTRA_PERMISSIONS_DATA, new int[]{0})).setup().get();
        IllegalStateException boom = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread(), boom);

        // The same error object is passed on exactly once.
        assertEquals(Collections.singletonList(boom), passedOn);
        assertTrue(screen.isFinishing());
    }

    private static String read(File file) throws Exception {
        // Reads the whole file with the platform's default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }
}
