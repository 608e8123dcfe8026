/*
 * Contract for the timer's periodic checks: handleTick acts and returns a log line, and
 * nextTickInSeconds gives the seconds until the next tick is needed.
 */
package com.valsavan.luciddream.service;

import android.content.Context;

public interface ObserverService {

    long DAY = 24 * 60 * 60L;
    long MIN_INTERVAL = 20L;
    String NOTIFICATION_CHANNEL_ID = "10001";
    String NOTIFICATION_CHANNEL_NAME = "LD";
    String WILD_NOTIFICATION_CHANNEL_ID = "10002";
    String WILD_NOTIFICATION_CHANNEL_NAME = "WILD";
    String handleTick(Context context, boolean appActive);
    long nextTickInSeconds(Context context);
}
