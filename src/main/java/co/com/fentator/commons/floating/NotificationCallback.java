/*
 * Lets the manager show or hide a notification to match the saved display mode.
 */
package co.com.fentator.commons.floating;

public interface NotificationCallback {
    void showNotification();
    void hideNotification();
}
