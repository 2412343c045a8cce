/*
 * Maps small integer permission ids (0 to 5) to Android permissions, and checks or requests them.
 * Ids 0 and 5 are special-access grants: they are checked through Settings.canDrawOverlays and
 * NotificationManager and granted by sending the user to a system settings screen. Ids 1 to 4 are
 * runtime permission groups requested through ActivityCompat with request code 0. isGranted is the
 * one check used by both hasMissingPermission and requestPermissions, while getPermissionTitle and
 * getPermissionDescription supply the dialog and list text for the same ids. The class keeps no
 * state beyond the fixed group table.
 */
package co.com.fentator.commons.permissions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import co.com.fentator.commons.R;
import co.com.fentator.commons.utils.GuiUtils;
import co.com.fentator.commons.utils.SdkVersions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionHelper {
	// Indexed by permission id: 0 overlay, 1 storage, 2 camera, 3 location, 4 microphone, 5 notification policy access.
	private static final String[][] PERMISSION_GROUPS = {{"android.permission.SYSTEM_ALERT_WINDOW"},
														 {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"},
														 {"android.permission.CAMERA"},
														 {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"},
														 {"android.permission.RECORD_AUDIO"},
														 {"android.permission.ACCESS_NOTIFICATION_POLICY"}};

	/**
	 * Same as the three-argument form with showExplanation true, so special-access ids get a
	 * dialog before their settings screen opens.
	 */
	public static boolean requestPermissions(final Activity activity, final int[] permissions) {
		return requestPermissions(activity, permissions, true);
	}

	/**
	 * Returns true only when every id is already granted. Otherwise it starts one request flow and
	 * returns false; at most one of notification policy, overlay or runtime permissions is handled
	 * per call, in that order, so callers must call again after each grant. showExplanation
	 * true shows an explanatory dialog before opening settings.
	 */
	public static boolean requestPermissions(final Activity activity, final int[] permissions, final boolean showExplanation) {
		// Collects every platform name of each missing runtime group so a single system request
		// covers them all; for example, ids {1, 3} both missing give four names.
		final List<String> missingPermissions = new ArrayList<String>();
		boolean alertWindowRequired = false;
		boolean notificationPolicyAccessRequired = false;
		boolean permissionRationale = false;

		for(int permission : permissions) {
			// Ids 0 and 5 only set flags and never enter the list, since they cannot be asked for
			// through the runtime permission dialog.
			if(!isGranted(activity, permission)) {
				if(permission == 0) {
					alertWindowRequired = true;
				}
				else if(permission == 5) {
					notificationPolicyAccessRequired = true;
				}
				else {
					missingPermissions.addAll(Arrays.asList(PERMISSION_GROUPS[permission]));

					// Only the first name of a group is asked about; one group needing a rationale
					// is enough to put the rationale dialog in front of the whole request.
					if(ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSION_GROUPS[permission][0])) {
						permissionRationale = true;
					}
				}
			}
		}

		// If both special ids are missing, only the notification policy path runs on this call,
		// and the overlay and runtime permissions wait for a later call.
		if(notificationPolicyAccessRequired) {
			if(!showExplanation) {
				openNotificationPolicySettings(activity);
			}
			else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setTitle(getPermissionTitle(activity, 5))
						.setMessage(getPermissionDescription(activity, 5))
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The settings screen reports nothing back here, so the
										// outcome is only seen by a later isGranted call, for
										// example from an onResume check.
										openNotificationPolicySettings(activity);

										// Any exception from dismissing is swallowed so it cannot
										// escape the click handler after the settings screen has
										// started.
										try {
											dialog.dismiss();
										}
										catch(Exception exception) {
											//Ignore
										}
									}
								});

				builder.create()
						.show();
			}

			// False means only that a flow was started, not that it failed; the grant may still
			// arrive later.
			return false;
		}
		else if(alertWindowRequired) {
			if(!showExplanation) {
				openOverlaySettings(activity);
			}
			else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setTitle(getPermissionTitle(activity, 0))
						.setMessage(getPermissionDescription(activity, 0))
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Same handling as the notification policy dialog, but it
										// opens this app's overlay permission page.
										openOverlaySettings(activity);

										try {
											dialog.dismiss();
										}
										catch(Exception exception) {
											//Ignore
										}
									}
								});

				builder.create()
						.show();
			}

			return false;
		}
		else if(missingPermissions.size() != 0) {
			// When no group needs a rationale, the system dialog is shown at once without the
			// extra dialog.
			if(permissionRationale) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				builder.setTitle(activity.getString(R.string.rationale_title))
						.setMessage(activity.getString(R.string.rationale_description))
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Request code 0 is used for every request; results reach
										// the activity's onRequestPermissionsResult.
										ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[0]), 0);

										try {
											dialog.dismiss();
										}
										catch(Exception exception) {
											//Ignore
										}
									}
								});

				builder.create()
						.show();
			}
			else {
				ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[0]), 0);
			}

			return false;
		}

		// Also reached for an empty id array, which counts as everything granted.
		return true;
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	private static void openOverlaySettings(Activity activity) {
		// The package URI points the settings screen at this app's own overlay toggle instead of
		// the list of all apps.
		final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));

		// The screen starts only when isIntentResolvable accepts the intent; otherwise nothing
		// happens and the caller still gets false.
		if(GuiUtils.isIntentResolvable(activity, intent)) {
			activity.startActivity(intent);
		}
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	private static void openNotificationPolicySettings(Activity activity) {
		// No package URI is given, so this opens the general notification policy access screen.
		final Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);

		if(GuiUtils.isIntentResolvable(activity, intent)) {
			activity.startActivity(intent);
		}
	}

	/**
	 * Returns true at the first id that isGranted rejects; an empty array gives false.
	 */
	public static boolean hasMissingPermission(final Context context, final int[] permissions) {
		for(int permission : permissions) {
			if(!isGranted(context, permission)) {
				return true;
			}
		}

		return false;
	}

	@SuppressLint("NewApi")
	public static boolean isGranted(final Context context, int permission) {
		// Before Marshmallow, as judged by SdkVersions, the special ids count as granted; the
		// short-circuiting || keeps the newer API calls off older versions, which the NewApi
		// suppression relies on.
		if(permission == 0) {
			return !SdkVersions.isMarshmallowOrLater() ||
					Settings.canDrawOverlays(context);
		}
		else if(permission == 5) {
			return !SdkVersions.isMarshmallowOrLater() ||
					((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted();
		}
		else {
			// A group counts as granted when its first name is granted; the other names are not
			// checked. Ids outside 0 to 5 throw ArrayIndexOutOfBoundsException when indexing the
			// table.
			if(ContextCompat.checkSelfPermission(context,
								 PERMISSION_GROUPS[permission][0]) !=
				   PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Ids outside 0 to 5 give null, which a caller setting text or a dialog title receives as is.
	 */
	public static String getPermissionTitle(final Context context, final int permission) {
		if(permission == 0) {
			return context.getString(R.string.overlay_permission_title);
		}
		else if(permission == 1) {
			return context.getString(R.string.storage_permission_title);
		}
		else if(permission == 2) {
			return context.getString(R.string.camera_permission_title);
		}
		else if(permission == 3) {
			return context.getString(R.string.location_permission_title);
		}
		else if(permission == 4) {
			return context.getString(R.string.microphone_permission_title);
		}
		else if(permission == 5) {
			return context.getString(R.string.ring_permission_title);
		}

		return null;
	}

	public static String getPermissionDescription(final Context context, final int permission) {
		if(permission == 0) {
			// The special ids add the shared settings tutorial text, because they are granted on a
			// settings screen rather than in a dialog.
			return context.getString(R.string.overlay_permission_description) + " " + context.getString(R.string.system_permission_tutorial);
		}
		else if(permission == 1) {
			return context.getString(R.string.storage_permission_description);
		}
		else if(permission == 2) {
			return context.getString(R.string.camera_permission_description);
		}
		else if(permission == 3) {
			return context.getString(R.string.location_permission_description);
		}
		else if(permission == 4) {
			return context.getString(R.string.microphone_permission_description);
		}
		else if(permission == 5) {
			return context.getString(R.string.ring_permission_description) + " " + context.getString(R.string.system_permission_tutorial);
		}

		return null;
	}
}
