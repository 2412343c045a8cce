/*
 * Starts CheckerService whenever this receiver gets a broadcast; the intent's action is never
 * inspected, so every broadcast delivered here starts it.
 */
package com.fentator.webmonitor_amz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.com.fentator.commons.utils.LogUtils;

import com.fentator.webmonitor_amz.services.CheckerService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.info("BootReceiver", "onReceive");
        CheckerService.startService(context);
    }

}
