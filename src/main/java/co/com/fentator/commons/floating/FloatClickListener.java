/*
 * Receives taps on a floating component, delivered on its handler's thread.
 */
package co.com.fentator.commons.floating;

public interface FloatClickListener {
    void onFloatClick();
}
