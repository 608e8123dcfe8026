/*
 * Once a day, posts a notification reminding the user to record a dream, when a tick falls within
 * half an hour of the configured reminder time. handleTick checks, in order, the enabled flag, the
 * time window, whether a reminder already went out today and whether a diary entry exists for
 * today. It returns a short reason string, which the timer collects and logs. nextTickInSeconds
 * tells the scheduler when to look again. The enabled flag, reminder time and last-sent time are
 * all read from SettingsService, which start and stop write.
 */
package com.valsavan.luciddream.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.valsavan.luciddream.MainActivity;
import com.valsavan.luciddream.service.db.DiaryService;
import com.valsavan.luciddream.service.db.SettingsService;
import com.valsavan.luciddream.utils.DateUtils;
import com.valsavan.luciddream.utils.LangUtils;
import com.valsavan.luciddream.utils.NotificationUtils;

import java.util.Date;

public class DiaryReminderService implements ObserverService {

    /**
     * Half-window in milliseconds (30 × 60 × 1000 = 1,800,000) applied on each side of the
     * reminder time.
     */
    private static final Long TOLERANCE = 30L * 60L * 1000L;

    private static final String TAG = "luciddream.Reminder";

    @Override
    public String handleTick(Context context, boolean appActive){

        SettingsService settingsService = SettingsService.getInstance(context);

        boolean diaryReminderEnabled = Boolean.TRUE.equals(settingsService.getValueAsBoolean(SettingsKey.DIARY_REMINDER_ENABLED));
        if (!diaryReminderEnabled){
            return "not DIARY_REMINDER_ENABLED";
        }

        Log.i(TAG, "### reminder handleTick enabled " + new Date());

        String diaryReminderTime = settingsService.getValue(SettingsKey.DIARY_REMINDER_TIME);

        Date diaryReminderExecuted = settingsService.getValueAsDate(SettingsKey.DIARY_REMINDER_TIME_EXECUTED);

        long now = new Date().getTime();
        long reminderTime = DateUtils.getTime(diaryReminderTime).getTime();

        // Both bounds are strict. With the reminder at 21:00, ticks strictly between 20:30 and
        // 21:30 qualify, so a tick at 20:45 proceeds and one at 21:31 returns here.
        boolean isInTolerance = ((now + TOLERANCE) > reminderTime) && ((now - TOLERANCE) < reminderTime );

        if (!isInTolerance){
            return "not in tolerance";
        }else {
            Log.i(TAG, "reminder in tolerance");
        }

        // Already reminded today
        if (diaryReminderExecuted != null
                && diaryReminderExecuted.getTime() >= DateUtils.getToday().getTime()){
            return "not if (lastExecutedTime == null || lastExecutedTime.getTime() < DateUtils.getToday().getTime())";
        }

        // No notification when DiaryService reports an entry for today, and the executed time
        // stays unset, so a later tick inside the same window checks again.
        if (dreamSavedToday(context)){
            return "dream saved";
        }

        Log.i(TAG, "not saved today");

        showNotification(context, appActive);

        Log.i(TAG, "### after showNotification " + new Date());

        // Stored only after a notification is sent; the already-reminded check above then blocks
        // further reminders until the next day.
        settingsService.setValue(SettingsKey.DIARY_REMINDER_TIME_EXECUTED, new Date());

        return "reminder notification send";
    }

    private boolean dreamSavedToday(Context context) {
        return DiaryService.getInstance(context).presentForToday();
    }

    @Override
    public long nextTickInSeconds(Context context){

        SettingsService settingsService = SettingsService.getInstance(context);

        boolean diaryReminderEnabled = Boolean.TRUE.equals(settingsService.getValueAsBoolean(SettingsKey.DIARY_REMINDER_ENABLED));
        if (!diaryReminderEnabled){
            Log.i(TAG, "### return 3: DAY");
            return DAY;
        }

        Log.i(TAG, "### nextTickInSeconds enabled " + new Date());

        String diaryReminderTime = settingsService.getValue(SettingsKey.DIARY_REMINDER_TIME);

        long time = DateUtils.getTime(diaryReminderTime).getTime();
        long nowTime = new Date().getTime();

        Log.i(TAG, "### diaryReminder " + time);

        // Reminder time still ahead: wait exactly until it.
        if (time > nowTime){
             long result = (time - nowTime) / 1000;
             Log.i(TAG, "### return 1: " + result);
            return result;
        }

        // Reminder time already passed: a day in milliseconds is added before converting. For
        // example, a reminder 30 minutes ago gives (86,400,000 − 1,800,000) / 1000 = 84,600 s.
        long result = (DAY * 1000 + time - nowTime) / 1000;
        Log.i(TAG, "### return 2: " + result);
        return result;
    }

    private void showNotification(Context context, boolean appActive){
        Notification notification = NotificationUtils.getNotification(
                LangUtils.getTranslation("rememberRecordDream", LangUtils.getLang(context)),
                context,
                null,
                NOTIFICATION_CHANNEL_ID);

        NotificationManager notificationManager = NotificationUtils.getNotificationManager(context);

        // Tapping the notification opens MainActivity with the OPEN_DIARY_ADD_NEW action, together
        // with its declared parent activities.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setAction("OPEN_DIARY_ADD_NEW");
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.contentIntent = pendingIntent;

        Log.i(TAG, "in showNotification");

        // Fixed id 1, so a newer reminder replaces an earlier one still on screen rather than
        // stacking beside it.
        notificationManager.notify(1, notification);
    }

    /**
     * Only flips the stored flag; the scheduler sees the change on its next tick through
     * handleTick and nextTickInSeconds.
     */
    public static void start(Context context){
        SettingsService settingsService = SettingsService.getInstance(context);
        settingsService.setValue(SettingsKey.DIARY_REMINDER_ENABLED, true);
    }
    public static void stop(Context context){
        SettingsService settingsService = SettingsService.getInstance(context);
        settingsService.setValue(SettingsKey.DIARY_REMINDER_ENABLED, false);
    }
}
