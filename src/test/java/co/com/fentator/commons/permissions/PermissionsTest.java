/*
 * Robolectric tests of the permission flow. The list screen first asks for the overlay permission
 * with a dialog, then requests the two storage permissions through the framework, and starts
 * CheckerService and the first poll only once storage is granted. PermissionsActivity, opened with
 * permission indexes and a target activity name, shows each permission as a row with a switch. It
 * opens the target once all are granted, or just finishes when the target does not exist.
 * TestSupport grants permissions between steps, and answer delivers the system's reply.
 */
package co.com.fentator.commons.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentator.webmonitor_amz.ListUrlsActivity;
import com.fentator.webmonitor_amz.LocalServer;
import com.fentator.webmonitor_amz.R;
import com.fentator.webmonitor_amz.TestSupport;
import com.fentator.webmonitor_amz.services.CheckerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J16: the list screen's overlay and storage request flow, and the PermissionsActivity screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * assertArrayEquals compares in order, so the requests must name write before read.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Before
    public void setUp() {
        LocalServer.reset();
    }

    @Test
    public void freshStartAsksForOverlayAndOpensItsSettings() {
        // Registers a resolve entry for the overlay settings intent, so the package manager finds
        // an activity that handles it.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        Intent overlay = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:com.fentator.webmonitor_amz"));
        shadowOf(TestSupport.app().getPackageManager()).addResolveInfoForIntent(overlay, settings);

        ListUrlsActivity activity = Robolectric.buildActivity(ListUrlsActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.overlay_permission_title), shadowOf(dialog).getTitle().toString());
        // The dialog message is the overlay description and the tutorial text joined by one space.
        assertEquals(activity.getString(R.string.overlay_permission_description) + " "
                + activity.getString(R.string.system_permission_tutorial), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // filterEquals compares action and data, so the started intent must open the overlay
        // settings for this package; no service may start before the permissions are granted.
        assertTrue(shadowOf(activity).getNextStartedActivity().filterEquals(overlay));
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
    }

    @Test
    public void storageDenialAsksAgainAndGrantStartsServiceAndPolls() {
        TestSupport.grantOverlay();
        ActivityController<ListUrlsActivity> controller = Robolectric.buildActivity(ListUrlsActivity.class).setup();
        ListUrlsActivity activity = controller.get();
        // With overlay granted, setup goes straight to the storage request and shows no overlay
        // dialog.
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // The denial arrives as an activity result for the framework's permission request.
        answer(activity, PackageManager.PERMISSION_DENIED);
        controller.pause().resume(); // the permission screen closes; a cancelled re-request must not loop
        // After the denial the screen requests again through the framework's request activity, and
        // neither the service nor a dialog appears.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(TestSupport.app()).getNextStartedService());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        TestSupport.grantStorage();
        controller.pause().resume();
        // Once storage is granted, the next resume starts CheckerService and shows a dialog.
        assertEquals(CheckerService.class.getName(), shadowOf(TestSupport.app()).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the first poll
    }

    @Test
    public void permissionsScreenListsIdsAndOpensTargetOnceAllGranted() {
        TestSupport.grantOverlay();
        // A target class that does not exist makes the button tap finish the screen without
        // starting anything.
        Activity lost = Robolectric.buildActivity(PermissionsActivity.class, screen("com.fentator.NoSuchActivity")).setup().get();
        lost.findViewById(R.id.permission_button).performClick();
        assertTrue(lost.isFinishing());
        assertNull(shadowOf(lost).getNextStartedActivity());

        ActivityController<PermissionsActivity> controller =
                Robolectric.buildActivity(PermissionsActivity.class, screen(ListUrlsActivity.class.getName())).setup();
        PermissionsActivity activity = controller.get();
        assertEquals(R.mipmap.ic_launcher, shadowOf(((ImageView) activity.findViewById(R.id.permissions_app_image)).getDrawable()).getCreatedFromResId());
        assertTrue(((TextView) activity.findViewById(R.id.permissions_description_text)).getText().toString().contains("Web Monitor"));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.permissions_list);
        SwitchCompat overlay = (SwitchCompat) list.getChildAt(0).findViewById(R.id.permission_switch);
        assertEquals(activity.getString(R.string.overlay_permission_title), overlay.getText().toString());
        // Overlay is already granted, so its switch is checked and cannot be clicked, while the
        // storage switch is unchecked.
        assertTrue(overlay.isChecked());
        assertFalse(overlay.isClickable());
        assertFalse(((SwitchCompat) list.getChildAt(1).findViewById(R.id.permission_switch)).isChecked());
        assertEquals(activity.getString(R.string.storage_permission_description),
                ((TextView) list.getChildAt(1).findViewById(R.id.permission_text)).getText().toString());

        // Tapping the storage row requests both storage permissions.
        list.getChildAt(1).performClick();
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Takes the system screen's intent off the queue, so the later getNextStartedActivity
        // returns the target's intent.
        shadowOf(activity).getNextStartedActivity(); // the system's permission screen
        assertFalse(activity.isFinishing());
        // Granting while paused means the resume finds every permission granted, so the screen
        // opens ListUrlsActivity and finishes.
        controller.pause();
        TestSupport.grantStorage();
        controller.resume();
        assertEquals(ListUrlsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** The system's answer to the pending storage request, delivered the framework's way. */
    private static void answer(Activity activity, int result) {
        // The names and results arrays run in parallel, one result per storage permission, under
        // the extra keys of the framework's permission request.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result});
        // The result is matched to the started request intent, so the activity's result handling
        // runs as it does after the system screen.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
        TestSupport.idle();
    }

    private static Intent screen(String target) {
        // Indexes 0 and 1 select overlay and storage, which appear as rows 0 and 1 of the
        // permissions list.
        return new Intent(TestSupport.app(), PermissionsActivity.class)
                .putExtra(PermissionsActivity.EXTRA_PERMISSIONS_DATA, new int[]{0, 1})
                .putExtra(PermissionsActivity.EXTRA_PERMISSIONS_ACTIVITY, target);
    }
}
