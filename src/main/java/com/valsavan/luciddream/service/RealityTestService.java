/*
 * Sends reality-check notifications spaced evenly across a daily from/to window. The interval is
 * the window length divided by the configured test count. shouldAlert compares the time since the
 * last run, or since the window start, against that interval, and handleTick records the run
 * before notifying. nextTickInSeconds works out when the next slot falls, so the scheduler can
 * wake at that moment. All state (started flag, last run, window bounds and count) is read from
 * SettingsService on each call.
 */
package com.valsavan.luciddream.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.valsavan.luciddream.service.db.SettingsService;
import com.valsavan.luciddream.utils.DateUtils;
import com.valsavan.luciddream.utils.LangUtils;
import com.valsavan.luciddream.utils.NotificationUtils;

import java.util.Calendar;
import java.util.Date;

public class RealityTestService implements ObserverService {

    private static final String TAG = "luciddream.TestService";

    @Override
    public String handleTick(Context context, boolean appActive){
        SettingsService settingsService = SettingsService.getInstance(context);

        if (shouldAlert(context, appActive)){
            Log.i(TAG, "### sendRealityTestNotification " + new Date());
            // The last run is written before sending, so the next interval counts from this tick.
            settingsService.setValue(SettingsKey.TEST_REMINDER_LAST_RUN, new Date());
            sendRealityTestNotification(context, LangUtils.getTranslation("areYouDreaming", LangUtils.getLang(context)));
            return "sendRealityTestNotification";
        }

        return "not RT shouldAlert";
    }

    private boolean shouldAlert(Context context, boolean appActive){
        SettingsService settingsService = SettingsService.getInstance(context);

        boolean testReminderStarted = Boolean.TRUE.equals(settingsService.getValueAsBoolean(SettingsKey.TEST_REMINDER_STARTED));

        if (!testReminderStarted) return false;

        Date lastExecution = settingsService.getValueAsDate(SettingsKey.TEST_REMINDER_LAST_RUN);

        String fromTimeStr = settingsService.getValue(SettingsKey.FROM_REALITY_CHECK_TIME);

        // With no recorded run, the interval counts from the window start.
        Date from = lastExecution == null ? DateUtils.getTime(fromTimeStr) : lastExecution;
        Long intervalInMinutes = getIntervalInMinutes(context);
        // Null when the count is missing or the interval cannot be computed; no alert then.
        if (intervalInMinutes == null) return false;
        Date to = DateUtils.getTime(settingsService.getValue(SettingsKey.TO_REALITY_CHECK_TIME));

        boolean isAfterFrom = DateUtils.isAfter(from, intervalInMinutes.intValue());
        boolean isBeforeTo = !new Date().after(to);
        boolean isAfterFromTime = new Date().after(DateUtils.getTime(fromTimeStr));

        // An alert needs all three: the interval has elapsed since from, now is not past the
        // to-time, and now is past the from-time.
        if (isAfterFrom && isBeforeTo && isAfterFromTime){
            return true;
        }

        // Once past the window end, clearing the last run makes the next day's checks count from
        // the from-time again.
        if (new Date().after(to)){
            settingsService.setValue(SettingsKey.TEST_REMINDER_LAST_RUN, (String)null);
        }

        return false;
    }

    @Override
    public long nextTickInSeconds(Context context){

        SettingsService settingsService = SettingsService.getInstance(context);

        boolean testReminderStarted = Boolean.TRUE.equals(settingsService.getValueAsBoolean(SettingsKey.TEST_REMINDER_STARTED));

        if (!testReminderStarted) return DAY;

        Date lastExecution = settingsService.getValueAsDate(SettingsKey.TEST_REMINDER_LAST_RUN);

        // No run recorded: the next slot is found from the window start.
        if (lastExecution == null){

            String fromTimeStr = settingsService.getValue(SettingsKey.FROM_REALITY_CHECK_TIME);
            long fromTime = DateUtils.getTime(fromTimeStr).getTime();
            long nowTime = new Date().getTime();

            if (fromTime > nowTime){
                return (fromTime - nowTime) / 1000;
            }

            String toTimeStr = settingsService.getValue(SettingsKey.TO_REALITY_CHECK_TIME);
            long toTime = DateUtils.getTime(toTimeStr).getTime();

            if (nowTime > toTime){
                // Past the window, fromTime is before now, so adding DAY to the negative gap lands
                // on the next day's start. For example, from 08:00 and now 22:00 gives −50,400 +
                // 86,400 = 36,000 s.
                return (fromTime - nowTime) / 1000 + DAY;
            }

            Long min = getIntervalInMinutes(context);
            // A zero interval would never advance fromTime in the loop below.
            if (min == null || min == 0) return DAY;

            // Steps through slots from the window start by the interval until one is after now.
            // For example, a start of 08:00 with 120 minutes and now 11:30 visits 08:00, 10:00 and
            // 12:00, returning 1,800 s.
            while (fromTime <= toTime){
                if (fromTime > nowTime){
                    return (fromTime - nowTime) / 1000;
                }

                fromTime += 60 * min * 1000;
            }

            return DAY;
        }

        Long intervalInMinutes = getIntervalInMinutes(context);
        if (intervalInMinutes == null) return DAY;

        // With a recorded run, the next slot is the last run plus the interval.
        Calendar cal = Calendar.getInstance();
        cal.setTime(lastExecution);
        cal.add(Calendar.MINUTE, intervalInMinutes.intValue());

        long lastExecutionTime = cal.getTime().getTime();
        long fromTime = DateUtils.getTime(settingsService.getValue(SettingsKey.FROM_REALITY_CHECK_TIME)).getTime();
        long nowTime = new Date().getTime();

        // Waits for that slot only if it lies after both the window start and now; otherwise it
        // waits for the window start if that is still ahead, and for a day if not.
        if (lastExecutionTime > fromTime && lastExecutionTime > nowTime){
            return (lastExecutionTime - nowTime) / 1000;
        }

        if (fromTime > nowTime){
            return (fromTime - nowTime) / 1000;
        }

        return DAY;
    }

    private void sendRealityTestNotification(Context context, String message){

        Notification notification = NotificationUtils.getNotification(message, context, null, NOTIFICATION_CHANNEL_ID);

        NotificationManager notificationManager = NotificationUtils.getNotificationManager(context);
        // The notification id comes from DateUtils.generateId rather than a constant.
        notificationManager.notify(DateUtils.generateId(), notification);
    }

    public static void start(Context context){
        SettingsService settingsService = SettingsService.getInstance(context);
        settingsService.setValue(SettingsKey.TEST_REMINDER_STARTED, true);
        // Setting the last run to now on start means the first alert comes one interval later, not
        // at once.
        settingsService.setValue(SettingsKey.TEST_REMINDER_LAST_RUN, new Date());
    }

    public static void stop(Context context){
        SettingsService settingsService = SettingsService.getInstance(context);
        settingsService.setValue(SettingsKey.TEST_REMINDER_STARTED, false);
    }

    private static Long getIntervalInMinutes(Context context){
        SettingsService settingsService = SettingsService.getInstance(context);
        Long realityTestCount = settingsService.getValueAsLong(SettingsKey.REALITY_TEST_COUNT);

        if (realityTestCount == null) return null;

        try{
            String fromTime = settingsService.getValue(SettingsKey.FROM_REALITY_CHECK_TIME);
            String toTime = settingsService.getValue(SettingsKey.TO_REALITY_CHECK_TIME);

            long fromTimeInMinutes = DateUtils.timeToMin(fromTime);
            long toTimeInMinutes = DateUtils.timeToMin(toTime);


            // Window length divided by the count. For example, timeToMin values of 480 and 1200
            // with a count of 6 give 120. A count of 0 throws ArithmeticException, which is caught
            // below and turned into null.
            return (toTimeInMinutes - fromTimeInMinutes) / realityTestCount.longValue();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

}
