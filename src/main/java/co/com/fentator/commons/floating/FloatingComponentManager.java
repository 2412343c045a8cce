/*
 * Process-wide switch between ways of presenting content: a launched activity, a floating window
 * view, a floating component view, or a notification. init creates the single instance, the
 * floating views are registered with the setters, and attach hands them the service, which adds
 * them to the screen. Each show method saves its DisplayMode to preferences first, so refresh can
 * later bring back the last mode.
 */
package co.com.fentator.commons.floating;

import android.app.Service;
import android.content.Context;

import co.com.fentator.commons.utils.GuiUtils;
import co.com.fentator.commons.utils.LogUtils;
import co.com.fentator.commons.utils.SettingsManager;

public class FloatingComponentManager {
    public enum DisplayMode {NONE, ACTIVITY, WINDOW, COMPONENT, NOTIFICATION}

    /**
     * Replaced by each init call; getInstance throws until init has run.
     */
    protected static FloatingComponentManager instance;
    private StatusStore statusStore;

    private AbstractFloatingComponent activityView;
    private AbstractFloatingComponent componentView;
    private Class activityClass;

    protected Service service;
    private NotificationCallback notificationCallback;

    protected FloatingComponentManager(Context ctx) {
        statusStore = new StatusStore(ctx);
    }

    public static void init(Context ctx) {
        instance = new FloatingComponentManager(ctx);
    }

    public static FloatingComponentManager getInstance() {
        if (instance == null) {
            throw new NullPointerException(FloatingComponentManager.class.getName() + " init method hasn't been invoked.");
        }
        return instance;
    }

    public DisplayMode getDisplayMode() {
        // Mode is stored by enum name, with NONE when nothing is saved; a stored string that names
        // no constant makes valueOf throw IllegalArgumentException.
        return DisplayMode.valueOf(statusStore.loadStatus());
    }

    public void setDisplayMode(DisplayMode mode) {
        statusStore.saveStatus(mode.toString());
    }

    public void setActivityView(AbstractFloatingComponent view) {
        this.activityView = view;
    }

    public void setComponentView(AbstractFloatingComponent view) {
        this.componentView = view;
    }

    public AbstractFloatingComponent getComponentView() {
        return this.componentView;
    }

    /**
     * Register the views with the setters before this call; views set afterwards are not attached
     * here.
     */
    public void attach(Service service, Class activityClass, NotificationCallback notificationCallback) {
        this.activityClass = activityClass;
        this.service = service;
        this.notificationCallback = notificationCallback;

        if (activityView != null) {
            activityView.attach(service);
        }
        if (componentView != null) {
            componentView.attach(service);
        }
    }

    public void showActivity() {
        // Without attach there is no service to start the activity from, so the call does nothing
        // and the mode stays unchanged.
        if (service == null) {
            return;
        }
        setDisplayMode(DisplayMode.ACTIVITY);

        if (activityView != null) {
            activityView.hide();
        }
        if (componentView != null) {
            componentView.hide();
        }
        launchActivity();
    }

    protected void launchActivity() {
        GuiUtils.startActivityWithExtras(service, activityClass, null);
    }

    public void refresh(Context context) {
        // NONE matches no case and changes nothing.
        switch (getDisplayMode()) {
            case ACTIVITY:
                showActivity();
                break;
            case WINDOW:
                showWindow();
                break;
            case COMPONENT:
                showComponent();
                break;
            case NOTIFICATION:
                this.toggleNotification(context);
        }
    }

    /**
     * In WINDOW mode the activity view is the one shown.
     */
    public void showWindow() {
        setDisplayMode(DisplayMode.WINDOW);

        if (componentView != null) {
            componentView.hide();
        }
        if (activityView != null) {
            activityView.show();
        }
    }

    public void showComponent() {
        setDisplayMode(DisplayMode.COMPONENT);

        if (activityView != null) {
            activityView.hide();
        }
        if (componentView != null) {
            componentView.show();
        }
    }

    public void toggleNotification(Context context) {
        LogUtils.debug("FloatingComponentStatusManager", "showHideNotification");
        if (notificationCallback == null) {
            return;
        }
        // Shows the notification only while the saved mode is NOTIFICATION and hides it in every
        // other mode, so calling it after a mode change keeps the notification in step.
        if (getDisplayMode() == DisplayMode.NOTIFICATION) {
            this.notificationCallback.showNotification();
        } else {
            this.notificationCallback.hideNotification();
        }
    }

    private class StatusStore extends SettingsManager {

        private Context context;

        protected StatusStore(Context ctx) {
            super(ctx);
            this.context = ctx;
        }

        public void saveStatus(String status) {
            setCfgString("windowStatus", status);
        }

        public String loadStatus() {
            return prefs.getString("windowStatus", DisplayMode.NONE.name());
        }
    }


}
