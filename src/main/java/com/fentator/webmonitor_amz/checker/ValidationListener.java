/*
 * Callbacks a validation task makes from its background thread when a check starts and finishes.
 */
package com.fentator.webmonitor_amz.checker;

import com.fentator.webmonitor_amz.model.UrlEntry;

public interface ValidationListener {
    public void onCheckStarted();
    public void onCheckFinished(UrlEntry entry);
}
