/*
 * Shows a screen that lists the permission ids passed in the launch intent, each with a switch set
 * from isGranted. It forwards to a target activity named in the intent once every id is granted,
 * or when the user presses the button. Tapping an ungranted row calls
 * PermissionHelper.requestPermissions for that single id without an explanation dialog. Runtime
 * results refresh the list through onRequestPermissionsResult, while grants made on a settings
 * screen are picked up when onResume checks again on return. The adapter's id array is the shared
 * state read by both the list and the onResume check.
 */
package co.com.fentator.commons.permissions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.com.fentator.commons.R;
import co.com.fentator.commons.utils.GuiUtils;
import co.com.fentator.commons.utils.LogUtils;
import co.com.fentator.commons.utils.SdkVersions;
import co.com.fentator.commons.utils.StoragePaths;

public class PermissionsActivity extends AppCompatActivity {
    /**
     * Extra keys: the first holds an int array of PermissionHelper ids, the second a fully
     * qualified class name later passed to Class.forName.
     */
    public static String EXTRA_PERMISSIONS_DATA = "PERMISSIONS_DATA";
    public static String EXTRA_PERMISSIONS_ACTIVITY = "PERMISSIONS_ACTIVITY";

    private PermissionsAdapter adapter;
    private RecyclerView recyclerView;
    private String activityClassName;

    /**
     * One row per id, in the order of the array given to it.
     */
    public class PermissionsAdapter extends RecyclerView.Adapter<PermissionsAdapter.PermissionViewHolder> {
        private int[] permissions;

        public class PermissionViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout layout;

            public PermissionViewHolder(LinearLayout layout) {
                super(layout);

                this.layout = layout;
            }
        }

        public PermissionsAdapter(int[] permissions) {
            this.permissions = permissions;
        }

        @NonNull
        @Override
        public PermissionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.permissions_item, parent, false);
            return new PermissionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final PermissionViewHolder holder, final int position) {
            final Context context = holder.layout.getContext();
            final SwitchCompat permissionSwitch = (SwitchCompat) holder.layout.findViewById(R.id.permission_switch);
            final TextView permissionText = (TextView) holder.layout.findViewById(R.id.permission_text);

            // The grant state is read afresh on every bind, so notifyDataSetChanged is enough to
            // show new grants.
            permissionSwitch.setChecked(PermissionHelper.isGranted(context, permissions[position]));
            permissionSwitch.setText(PermissionHelper.getPermissionTitle(context,  permissions[position]));
            permissionText.setText(PermissionHelper.getPermissionDescription(context, permissions[position]));

            // Only ungranted rows get the listener; it is set on the row, the switch and the text
            // so a tap anywhere on the row starts the request.
            if(!permissionSwitch.isChecked()) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // No explanation dialog is shown, since the row already displays the
                        // permission's description.
                        PermissionHelper.requestPermissions(PermissionsActivity.this, new int[]{permissions[position]}, false);
                    }
                };

                ((View)permissionSwitch.getParent()).setOnClickListener(listener);
                permissionSwitch.setOnClickListener(listener);
                permissionText.setOnClickListener(listener);
            }
            else {
                // A granted switch cannot be tapped, so it cannot be turned off from this screen.
                permissionSwitch.setClickable(false);
            }
        }

        @Override
        public int getItemCount() {
            return permissions.length;
        }
    }

    public Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Logs the error and offers the error log through GuiUtils before the screen is
            // closed.
            LogUtils.logError("PermissionsActivity", "Uncaught exception in activity.", throwable);
            GuiUtils.shareErrorLog(PermissionsActivity.this);

            finish();
            // When no handler was installed before this one, the crash handling ends after the
            // screen finishes.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    };

    private final Thread.UncaughtExceptionHandler previousHandler;

    public PermissionsActivity() {
        // Installed from the constructor, so it replaces the process-wide default handler before
        // onCreate runs; any crash on any thread logs, offers the error log, closes this screen
        // and then goes on to the handler it replaced.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
    }

    /**
     * Puts the replaced handler back, unless a later screen has replaced this one's, so that the
     * process no longer holds this destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Thread.getDefaultUncaughtExceptionHandler() == uncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GuiUtils.setFullscreen(this, true);

        setContentView(R.layout.permissions_activity);
        // The app name is put into the title through the format string.
        setTitle(String.format(getString(R.string.permissions_title), StoragePaths.getAppName(this)));

        ImageView appImage = (ImageView) findViewById(R.id.permissions_app_image);

        // Looks up the round launcher icon by name and falls back to the square one when the
        // lookup returns 0.
        int imageResourceId = GuiUtils.getImageResourceId(this, "ic_launcher_round");

        if (imageResourceId == 0) {
            imageResourceId = GuiUtils.getImageResourceId(this, "ic_launcher");
        }

        appImage.setImageResource(imageResourceId);

        ((TextView)findViewById(R.id.permissions_description_text)).setText(String.format(getString(R.string.permissions_description), StoragePaths.getAppName(this)));

        recyclerView = (RecyclerView) findViewById(R.id.permissions_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        Button button = (Button) findViewById(R.id.permission_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTargetActivity();
            }
        });

        // Called after the RecyclerView has its layout manager, because handleIntent attaches the
        // adapter to it.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent replaces both the id list and the target class, and the adapter is rebuilt
        // from it.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        int[] permissions = intent.getIntArrayExtra(EXTRA_PERMISSIONS_DATA);
        activityClassName = intent.getStringExtra(EXTRA_PERMISSIONS_ACTIVITY);

        adapter = new PermissionsAdapter(permissions);
        recyclerView.setAdapter(adapter);
    }

    private void openTargetActivity() {
        try {
            // If the named class does not exist, nothing is opened, but the screen still finishes
            // below.
            GuiUtils.startActivityWithExtras(this, Class.forName(activityClassName), null);
        }
        catch (ClassNotFoundException exception) {
            // Ignore.
        }

        // Finishes in every case, so both the button and the onResume check leave this screen.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Once every permission is granted, continue to the target activity.
        if (!PermissionHelper.hasMissingPermission(this, adapter.permissions)) {
            // onResume also runs right after onCreate, so a launch where every id is already
            // granted goes straight to the target.
            openTargetActivity();
        }
    }

    @Override
    public void finish() {
        // Every finish, including the one in the crash handler, goes through here; from Lollipop
        // on the screen's task is removed as well.
        if (SdkVersions.isLollipopOrLater()) {
            finishAndRemoveTask();
        }
        else {
            super.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result arrays are ignored; the whole list is rebound, and each row reads isGranted
        // again.
        recyclerView.getAdapter().notifyDataSetChanged();
    }
}
