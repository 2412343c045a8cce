/*
 * Shows a subclass-supplied view as an overlay window through the WindowManager, lets the user
 * drag it, remembers where it was dropped, and turns taps into a FloatClickListener callback.
 * attach must run first: it stores the service, builds the position store, creates layout
 * parameters from the saved position, adds the inflated view to the window invisible, and then
 * calls onViewCreated. Once setDragTarget binds the shared DragTouchListener, a drag moves the
 * window by rewriting layoutParams and saves the final position. show, hide and taps are all
 * posted to the handler, so visibility changes and listener calls run on the handler's thread.
 */
package co.com.fentator.commons.floating;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import co.com.fentator.commons.utils.LogUtils;
import co.com.fentator.commons.utils.SdkVersions;
import co.com.fentator.commons.utils.SettingsManager;

/**
 * Floating component with touch interaction: drag, tap, long tap
 */
public abstract class AbstractFloatingComponent {

    private static String TAG = "AbstractFloatingComponent";
    protected FloatingPositionStore positionStore;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the component, so
     * that thread needs a Looper.
     */
    protected Handler handler = new Handler();
    protected ViewGroup floatView;
    protected WindowManager.LayoutParams layoutParams;
    protected Service service;
    protected FloatClickListener clickListener;

    /**
     * Shared by every view passed to setDragTarget; short and long taps both end in onTapped, and
     * only drags change the window layout.
     */
    private DragTouchListener touchListener = new DragTouchListener() {

        @Override
        public void onLongClick() {
            LogUtils.info(TAG, "LONG CLICK");
            AbstractFloatingComponent.this.onTapped();
        }

        @Override
        public boolean onMotionTouch(View v, MotionEvent event, int eventType) {
            LogUtils.info(TAG, "ON M TOUCH");
            return false;
        }

        @Override
        public void onSingleClick() {
            LogUtils.info(TAG, "CLICKED");
            AbstractFloatingComponent.this.onTapped();
        }

        @Override
        public void onMove(View v, float rawX, float rawY, float downX, float downY) {
            LogUtils.debug(TAG, "MOVING");
            // downX/downY are the finger's offset inside the view at touch-down, so subtracting
            // them keeps the same point of the view under the finger: a grab at (30,40) with the
            // finger at raw (330,540) puts the window at (300,500).
            layoutParams.x = (int) (rawX - downX);
            layoutParams.y = (int) (rawY - downY);
            WindowManager wm = (WindowManager) service.getApplication().getSystemService(Context.WINDOW_SERVICE);
            wm.updateViewLayout(floatView, layoutParams);
        }

        @Override
        public void onMoveEnd(View v, float rawX, float rawY, float downX, float downY) {
            // Applies the last position before saving it, so the stored value matches what is on
            // screen.
            onMove(v, rawX, rawY, downX, downY);
            LogUtils.info(TAG, "MOVING DONE (currentX:" + rawX + ",currentY:" + rawY + ") (startX:" + downX + ",startY:" + downY + ")");
            savePosition((int) (rawX - downX), (int) (rawY - downY));
        }

    };

    /**
     * Single clicks arrive from a Timer thread in DragTouchListener, so posting here moves the
     * listener call onto the handler's thread; with no listener set the tap does nothing.
     */
    public void onTapped() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (clickListener != null) {
                    clickListener.onFloatClick();
                }
            }
        });
    }

    public void setClickListener(FloatClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Coordinates are stored per concrete subclass, so every instance of one subclass shares a
     * position.
     */
    public void savePosition(int x, int y) {
        positionStore.saveXPosition(this, x);
        positionStore.saveYPosition(this, y);
    }

    public void attach(Service service) {
        LogUtils.info(AbstractFloatingComponent.TAG, "createFloatView");
        this.service = service;
        // Must be set before createLayoutParams, whose restorePosition reads from it.
        this.positionStore = new FloatingPositionStore(service);

        WindowManager wm = (WindowManager) service.getApplication().getSystemService(Context.WINDOW_SERVICE);

        layoutParams = createLayoutParams();
        LayoutInflater li = LayoutInflater.from(service.getApplication());
        // The content view must be a LinearLayout or this cast throws ClassCastException.
        floatView = (LinearLayout) createContentView(li);

        wm.addView(floatView, layoutParams);

        // Measures with unspecified size so subclasses can read measured width and height in
        // onViewCreated; the view is then made invisible and appears only after show.
        floatView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));
        floatView.setVisibility(View.INVISIBLE);
        onViewCreated();
    }

    protected WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // Overlay windows need TYPE_APPLICATION_OVERLAY from Oreo on; older releases use
        // TYPE_PHONE.
        if (SdkVersions.isOreoOrLater()) {
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            lp.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        lp.format = PixelFormat.RGBA_8888;
        // The window never takes key focus and lets touches outside its bounds reach the windows
        // below.
        lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // the drag arithmetic relies on.
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        restorePosition(lp);
        return lp;
    }

    public void restorePosition(WindowManager.LayoutParams lp) {
        lp.x = positionStore.loadXPosition(this);
        // A missing saved value gives x 0, while y is held at 20 or more: a stored y of 5, or none
        // at all, gives 20.
        lp.y = Math.max(positionStore.loadYPosition(this), 20);
    }

    public abstract View createContentView(LayoutInflater li);

    public abstract void onViewCreated();

    /**
     * Picks coordinates from RelativeLayout rule constants; any other value leaves that axis
     * unchanged. It needs attach to have set the service, and it only edits lp, so the caller
     * still has to pass lp to updateViewLayout. On a 1080-wide display CENTER_HORIZONTAL gives x
     * 540 and ALIGN_RIGHT gives 1080.
     */
    public void applyGravity(WindowManager.LayoutParams lp, int hGravity, int vGravity) {


        WindowManager wm = (WindowManager) service.getApplication().getSystemService(Context.WINDOW_SERVICE);

        Point display = new Point();
        wm.getDefaultDisplay().getSize(display);
        switch (hGravity) {
            case RelativeLayout.ALIGN_LEFT:
                lp.x = 0;
                break;
            case RelativeLayout.ALIGN_RIGHT:
                lp.x = display.x;
                break;
            case RelativeLayout.CENTER_HORIZONTAL:
                lp.x = display.x / 2;
                break;
        }

        switch (vGravity) {
            case RelativeLayout.ALIGN_BOTTOM:
                lp.y = display.y;
                break;
            case RelativeLayout.ALIGN_TOP:
                lp.y = 0;
                break;
            case RelativeLayout.CENTER_VERTICAL:
                lp.y = display.y / 2;
                break;
        }

    }

    /**
     * Drag Listener to enable dragging
     *
     * @param dragTarget the draggable view.
     */
    public void setDragTarget(View dragTarget) {
        dragTarget.setOnTouchListener(touchListener);
    }

    /*
     * Show/Hide
     */

    public void hide() {
        LogUtils.info(TAG, "hide");
        // Posted so hide can be called from any thread; floatView must exist by the time the
        // runnable runs.
        handler.post(hideRunnable);
    }

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            floatView.setVisibility(View.INVISIBLE);
            onHide();
        }
    };

    public abstract void onHide();

    public void show() {
        LogUtils.info(TAG, "show");
        handler.post(showRunnable);
    }

    private Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            floatView.setVisibility(View.VISIBLE);
            onShow();
        }
    };

    public abstract void onShow();


    /**
     * Keys are the component's runtime class name plus ".x.position" or ".y.position", read back
     * with a default of 0.
     */
    private class FloatingPositionStore extends SettingsManager {

        private Context context;

        protected FloatingPositionStore(Context ctx) {
            super(ctx);
            this.context = ctx;
        }

        public void saveXPosition(AbstractFloatingComponent component, int position) {
            setCfgInt(component.getClass().getName() + ".x.position", position);
        }

        public int loadXPosition(AbstractFloatingComponent component) {
            return prefs.getInt(component.getClass().getName() + ".x.position", 0);
        }

        public void saveYPosition(AbstractFloatingComponent component, int position) {
            setCfgInt(component.getClass().getName() + ".y.position", position);
        }

        public int loadYPosition(AbstractFloatingComponent component) {
            return prefs.getInt(component.getClass().getName() + ".y.position", 0);
        }


    }
}
