/*
 * Robolectric tests of CheckerService. A copied product URL must show the floating bubble, and
 * tapping the bubble opens the edit screen, while other clipboard text shows nothing. Window mode
 * must show a registered window view, BOOT_COMPLETED must start the service only with the overlay
 * grant, and a check must update the ongoing notification. Each test creates the service itself
 * before changing the clipboard or the display mode. Views are read through reflection from the
 * private floatView field of the floating components.
 */
package com.fentator.webmonitor_amz.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fentator.webmonitor_amz.EditURLsActivity;
import com.fentator.webmonitor_amz.LocalServer;
import com.fentator.webmonitor_amz.R;
import com.fentator.webmonitor_amz.TestSupport;
import com.fentator.webmonitor_amz.checker.UrlChecker;
import com.fentator.webmonitor_amz.model.UrlEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import co.com.fentator.commons.floating.AbstractFloatingComponent;
import co.com.fentator.commons.floating.FloatingComponentManager;

/** J13 (clipboard bubble), J14 (start after boot) and J7's ongoing notification. */
@RunWith(RobolectricTestRunner.class)
public class CheckerServiceTest {
    /**
     * A product path on the local host; these tests set no page for it and use only its text.
     */
    private static final String PRODUCT = "http://127.0.0.1/amazon/dp/X";

    @Test
    public void copiedProductUrlShowsBubbleWhoseTapOpensTheEditScreen() {
        TestSupport.grantAll();
        // Only create() runs here; no start command is sent before the bubble checks.
        Robolectric.buildService(CheckerService.class).create();
        View bubble = bubble();
        // The bubble exists but stays hidden until something is copied.
        assertEquals(View.INVISIBLE, bubble.getVisibility());

        // idle delivers the clipboard change before the visibility check.
        copy(PRODUCT);
        TestSupport.idle();
        assertEquals(View.VISIBLE, bubble.getVisibility());

        View icon = bubble.findViewById(R.id.floating_component_image);
        // A down and an up at the same point 50 ms apart make a tap rather than a drag.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // A one-element array lets the lambda store the started intent.
        final Intent[] started = new Intent[1];
        TestSupport.idleUntil(() -> (started[0] = shadowOf(TestSupport.app()).getNextStartedActivity()) != null);

        assertEquals(EditURLsActivity.class.getName(), started[0].getComponent().getClassName());
        // Starting the edit screen with that intent shows that the copied URL travels with it.
        EditURLsActivity edit = Robolectric.buildActivity(EditURLsActivity.class, started[0]).setup().get();
        assertEquals(PRODUCT, ((TextView) edit.findViewById(R.id.store_url)).getText().toString());
        assertEquals(View.INVISIBLE, bubble.getVisibility());
    }

    @Test
    public void plainTextOrOtherUrlShowsNoBubble() {
        TestSupport.grantAll();
        Robolectric.buildService(CheckerService.class).create();

        copy("just some words");
        // A URL on the same host but outside /amazon/dp/.
        copy("http://127.0.0.1/shop/item/X");
        TestSupport.idle();

        assertEquals(View.INVISIBLE, bubble().getVisibility());
    }

    @Test
    public void windowModeShowsTheWindowView() {
        TestSupport.grantAll();
        // Registered before the service is created, so the manager already holds it.
        FloatingComponent window = new FloatingComponent.FloatingComponentBuilder().build();
        FloatingComponentManager.getInstance().setActivityView(window);
        Robolectric.buildService(CheckerService.class).create();

        FloatingComponentManager.getInstance().setDisplayMode(FloatingComponentManager.DisplayMode.WINDOW);
        // The mode is set first, and refresh is called after it with the app's context.
        FloatingComponentManager.getInstance().refresh(TestSupport.app());
        TestSupport.idle();
        assertEquals(View.VISIBLE, floatView(window).getVisibility());
    }

    @Test
    public void bootStartsTheServiceOnlyWithOverlayPermission() throws Exception {
        // No grant has been given yet, so no service may start.
        assertNull(boot());

        TestSupport.grantOverlay();
        assertEquals(CheckerService.class.getName(), boot().getComponent().getClassName());
    }

    @Test
    public void ongoingNotificationShowsTotalsAfterACheck() {
        TestSupport.grantAll();
        LocalServer.reset();
        // The regex 10 matches the price text on this page.
        LocalServer.page("/amazon/dp/N1", "<span id=\"priceblock_ourprice\">$10.00</span>");
        UrlEntry entry = TestSupport.entry("Lamp", LocalServer.url("/amazon/dp/N1"));
        entry.setMode(UrlEntry.ValidationMode.OK_IF_REGEXP);
        entry.setRegex("10");
        entry.setWifiOnly(false);
        UrlChecker.getInstance().getStore().saveCheck(entry);

        // Unlike the bubble tests, the service also gets a start command here.
        Robolectric.buildService(CheckerService.class).create().startCommand(0, 1);
        final NotificationManager manager = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1; text() joins title and text with " / ", so the title must be
        // "Entries: 1" and the text "OK: 1".
        TestSupport.idleUntil(() -> text(shadowOf(manager).getNotification(1)).equals("Entries: 1 / OK: 1"));
    }

    private static String text(Notification notification) {
        // A missing notification gives an empty string, so polling goes on instead of failing
        // before the notification is posted.
        return notification == null ? "" : notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Hands BOOT_COMPLETED to the receivers that the manifest declares for it. */
    private static Intent boot() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = TestSupport.app().getPackageManager().queryBroadcastReceivers(boot, 0);
        // Exactly one receiver must be declared for the action.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(TestSupport.app(), boot);
        TestSupport.idle();
        // Null when the receiver started no service.
        return shadowOf(TestSupport.app()).getNextStartedService();
    }

    private static void copy(String text) {
        ClipboardManager clipboard = (ClipboardManager) TestSupport.app().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text));
    }

    private static View bubble() {
        // The bubble is the float view of the manager's component view.
        return floatView(FloatingComponentManager.getInstance().getComponentView());
    }

    private static View floatView(AbstractFloatingComponent component) {
        try {
            Field field = AbstractFloatingComponent.class.getDeclaredField("floatView");
            field.setAccessible(true);
            return (View) field.get(component);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
