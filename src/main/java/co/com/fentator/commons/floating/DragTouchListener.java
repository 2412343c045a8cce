/*
 * Turns raw touch events into drag, single-tap, long-tap and double-tap callbacks. Touch-down
 * records where the finger landed; moves of 15 pixels or more on either axis become onMove calls,
 * and the matching release becomes onMoveEnd, while smaller releases count as taps. A release held
 * over 450 ms is a long click; a shorter one schedules onSingleClick 410 ms later unless a second
 * touch-down within 400 ms of the first marks a double tap. onTouch and the delayed task
 * synchronize on the listener because they share the tap state.
 */
package co.com.fentator.commons.floating;

import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import co.com.fentator.commons.utils.LogUtils;

public abstract class DragTouchListener implements View.OnTouchListener {

    /**
     * Latest raw screen coordinates, refreshed at the start of every event.
     */
    private float x;
    private float y;
    /**
     * Touch point relative to the view at touch-down, passed on to onMove and onMoveEnd as the
     * grab offset.
     */
    private float downX;
    private float downY;
    private float downRawX;
    private float downRawY;
    private long downTime = -1;
    private long upTime = -1;
    private long doubleTapInterval = 250L;
    private long firstTapTime = 0;
    private long secondTapTime = 0;
    private int tapCount;
    private boolean doubleTapped = false;
    private boolean suppressClick = false;

    public abstract void onLongClick();

    public abstract void onSingleClick();

    public abstract void onMove(View v, float rawX, float rawY, float downX, float downY);

    public abstract void onMoveEnd(View v, float rawX, float rawY, float downX, float downY);

    public abstract boolean onMotionTouch(View v, MotionEvent event, int eventType);

    @Override
    public synchronized boolean onTouch(final View v, MotionEvent event) {
        x = event.getRawX();
        y = event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                 downX = event.getX();
                 downY = event.getY();
                 downRawX = x;
                 downRawY = y;
                 downTime = event.getEventTime();


                LogUtils.debug("MultiTouchListener", "onTouch   ACTION_DOWN");
                // tapCount 1 starts a double-tap window; on the second down, timed by the wall
                // clock, a gap under 400 ms suppresses the pending single click and reports event
                // type 2 through onMotionTouch. Either way the counters go back to zero, but
                // suppressClick stays set so the waiting task skips its click.
                tapCount++;
                if (tapCount == 1) {
                    firstTapTime = System.currentTimeMillis();
                    suppressClick = false;
                } else if (tapCount == 2) {
                    secondTapTime = System.currentTimeMillis();
                    if (Math.abs(firstTapTime - secondTapTime) < 400) {
                        doubleTapped = true;
                        suppressClick = true;
                        onMotionTouch(v, event, 2);
                    }
                    doubleTapped = false;
                    tapCount = 0;
                    firstTapTime = 0;
                    secondTapTime = 0;
                } else {
                    doubleTapped = false;
                    tapCount = 0;
                    firstTapTime = 0;
                    secondTapTime = 0;
                }
                break;

            case MotionEvent.ACTION_UP:
                LogUtils.info("MultiTouchListener", "onTouch   ACTION_UP");
                upTime = event.getEventTime();
                // The 15-pixel box matches the one in ACTION_MOVE, so a release either counts as a
                // tap or ends a drag. Example: down at (100,200) and up at (108,205) is a tap.
                if (Math.abs(x - downRawX) < 15 && Math.abs(y - downRawY) < 15) {
                    // No touch-down has been seen yet, so there is no press time to judge.
                    if (downTime == -1) {
                        return true;
                    }
                    if (Math.abs(upTime - downTime) > 450) {
                        onLongClick();
                        doubleTapped = false;
                        suppressClick = false;
                        tapCount = 0;
                        firstTapTime = 0;
                        secondTapTime = 0;
                    } else {
                        TimerTask task = new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    // Waits past the 400 ms double-tap window so a second
                                    // touch-down has the chance to set suppressClick first;
                                    // onSingleClick then runs on this Timer thread, not the UI
                                    // thread.
                                    Thread.sleep(410);
                                    synchronized (DragTouchListener.this) {
                                        if (!doubleTapped && !suppressClick) {
                                            LogUtils.info("MultiTouchListener", "Sending message to handler");
                                            onSingleClick();
                                            doubleTapped = false;
                                            suppressClick = false;
                                            tapCount = 0;
                                            firstTapTime = 0;
                                            secondTapTime = 0;
                                        }
                                    }
                                } catch (InterruptedException e) {
                                }
                            }
                        };
                        // Each short tap starts its own Timer thread.
                        Timer timer = new Timer(true);
                        timer.schedule(task, 0);
                    }
                } else {
                    onMoveEnd(v, x, y, downX, downY);
                }
                // downTime is not cleared here, so a later release still compares against the last
                // touch-down.
                downX = downY = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                LogUtils.debug("MultiTouchListener", "onTouch   ACTION_MOVE");
                if (Math.abs(x - downRawX) >= 15 || Math.abs(y - downRawY) >= 15) {
                    onMove(v, x, y, downX, downY);
                }
                break;
        }
        // Returning true consumes every event, so the view's own touch and click handling never
        // sees them.
        return true;
    }
}
