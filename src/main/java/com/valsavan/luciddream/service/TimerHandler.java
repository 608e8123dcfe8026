/*
 * Drives the app's periodic checks with a single chain of alarms. registerObservers fills the
 * static observer list once and sets a first alarm. Each firing reaches notifyObservers, which
 * runs every observer's handleTick, and then process, which asks each observer for its next tick
 * and schedules the soonest. The observer list, pending run times and app-active flag are static,
 * so they live per process; notifyObservers re-registers when the list is empty. scheduleAlert
 * does not push back an earlier pending alarm unless the call comes from that alarm's own run.
 */
package com.valsavan.luciddream.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import com.valsavan.luciddream.utils.DebugUtils;
import com.valsavan.luciddream.utils.NotificationUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TimerHandler {

    /**
     * Cap on the number of future run times that getFuture keeps.
     */
    private static final int MAX_ELEMENTS_IN_LIST = 10;
    private static final String TAG = "luciddream.TimerHandler";
    /**
     * Default delay in seconds, also returned by getMin in place of a negative minimum.
     */
    private static final long MIN_TICK_INTERVAL = 30L;

    private static List<ObserverService> observers = new ArrayList<>();

    /**
     * Epoch-millisecond times of alarms scheduled in this process; scheduleAlert reduces it to the
     * latest one.
     */
    private static List<Long> nextRuns = new ArrayList<>();

    private static boolean appActive;

    public static void setAppActive(boolean appActive) {
        TimerHandler.appActive = appActive;
    }

    public static void setObservers(List<ObserverService> observers) {
        TimerHandler.observers = observers;
    }

    public static void registerObservers(Context context){
        // Returns early once the list is filled, so repeated calls neither duplicate observers nor
        // reset the alarm.
        if (hasObservers()) return;

        NotificationUtils.createNotificationChannel(
                NotificationUtils.getNotificationManager(context),
                ObserverService.NOTIFICATION_CHANNEL_ID,
                ObserverService.NOTIFICATION_CHANNEL_NAME);

        List<ObserverService> currentObserverList = new ArrayList<>();
        currentObserverList.add(new RealityTestService());
        currentObserverList.add(new WildInducerService());
        currentObserverList.add(new DiaryReminderService());

        setObservers(currentObserverList);
        // No delay is given, so the first alarm fires after MIN_TICK_INTERVAL (30 s).
        scheduleAlert(0, context);
    }

    public static void registerReceiver(Context context){
        TimerBroadcastReceiver receiver = new TimerBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("com.valsavan.luciddream.service.TimerBroadcastReceiver");
        intentFilter.setPriority(1);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

        try{
            // Each call makes a new receiver instance; exceptions from unregistering, registering
            // or enabling are printed and ignored.
            context.unregisterReceiver(receiver);
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            context.registerReceiver(receiver, intentFilter);
        }catch (Exception e){
            e.printStackTrace();
        }

        try{
            ComponentName componentName = new ComponentName(context, TimerBroadcastReceiver.class);
            // Enables the TimerBroadcastReceiver component without killing the app.
            context.getPackageManager().setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static boolean hasObservers(){
        return !observers.isEmpty();
    }

    public static String notifyObservers(Context context){

        try {
            // In a fresh process the static list is empty; this restores it before the loop.
            registerObservers(context);
        }catch (Exception e){
            return e.getMessage();
        }

        StringBuilder stringBuilder = new StringBuilder("notifyObservers\n");
        for (ObserverService observerService:observers) {

            String message = "";
            // A catch per observer keeps one failure from stopping the rest; the failure's stack
            // trace goes into the returned text instead.
            try {
                message =  observerService.handleTick(context, appActive);
            }catch (Exception e){
               StringWriter sw = new StringWriter();
               e.printStackTrace(new PrintWriter(sw));
               String exceptionAsString = sw.toString();
               message = "### err " + e.getMessage() + "\n" + e.toString() + "\n" + e.getStackTrace().toString() + "\n" + exceptionAsString;
            }

            stringBuilder.append(message).append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * Sorts the given list in place, then keeps at most ten entries later than now, in ascending
     * order.
     */
    private static List<Long> getFuture(List<Long> list){
        List<Long> future = new ArrayList<>();

        long curr = new Date().getTime();
        Collections.sort(list);
        for (Long l:list) {
            if (l > curr) future.add(l);
            if (future.size() >= MAX_ELEMENTS_IN_LIST) break;
        }
        return future;
    }

    /**
     * Null for an empty list. Used on both seconds and epoch milliseconds; a negative minimum
     * becomes MIN_TICK_INTERVAL (30).
     */
    private static Long getMin(List<Long> list){
        if (list.isEmpty()) return null;

        long result = list.get(0);
        for (Long l:list) {
            if (l < result) result = l;
        }

        if (result < 0){
            return MIN_TICK_INTERVAL;
        }

        return result;
    }

    public static void process(Context context, long nextPotentialRun){
        DebugUtils.print(TAG, "### process");
        List<Long> remainingTime = new ArrayList<>();
        for (ObserverService observerService:observers) {
            // Two seconds are added to each wait. For example, an observer reporting 1,800 s is
            // scheduled at 1,802 s.
            remainingTime.add(observerService.nextTickInSeconds(context) + 2L);
        }

        Long min = getMin(remainingTime);
        if (min != null){
            // Only the smallest wait is scheduled; observers with later times are reached through
            // later process calls.
            scheduleAlert(nextPotentialRun, context, min);
        }
    }

    public static void scheduleAlert(long nextPotentialRun, Context context, long... delayInSeconds) {

        DebugUtils.print(TAG, "### scheduleAlert");

        long delay = MIN_TICK_INTERVAL;
        // Varargs: with no delay passed, the 30-second default applies.
        if (delayInSeconds != null && delayInSeconds.length > 0){
            delay = delayInSeconds[0];
        }

        long delayTime = delay * 1000;
        long executionTime = new Date().getTime() + delayTime;
        nextRuns = getFuture(nextRuns);

        Long min = getMin(nextRuns);

        // An earlier run is already pending and this call is not from that run
        if (min != null){
            // Skips when a pending alarm is due at or before the new time and nextPotentialRun is
            // not among the pending times. For example, with an alarm pending at now+100 s, a
            // request for now+200 s from registerObservers is dropped, while one for now+50 s goes
            // ahead.
            if (executionTime >= min && !nextRuns.contains(nextPotentialRun)){
                return;
            }
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Only the new run is kept, because the alarm set below replaces the earlier one.
        nextRuns.clear();
        nextRuns.add(executionTime);

        // The request code and intent are the same on every call, so with FLAG_UPDATE_CURRENT the
        // PendingIntent matches and AlarmManager replaces any earlier alarm. The extra carries
        // executionTime back to the receiver.
        PendingIntent pendingIntent = getPendingIntent(context, executionTime);

        DebugUtils.print(TAG, "### schedule delayInSeconds " + delay);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                // From Android 12, setAlarmClock throws SecurityException without exact-alarm
                // permission, hence the guard; without it the tick is set inexact.
                if (alarmManager.canScheduleExactAlarms())
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date().getTime() + delayTime, pendingIntent), pendingIntent);
                else
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, new Date().getTime() + delayTime, pendingIntent);
            }else{
                // From O up to S, setAlarmClock fires at the exact time, even in Doze.
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(new Date().getTime() + delayTime, pendingIntent), pendingIntent);
            }
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // M to N: exact and allowed to fire while the device is idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, new Date().getTime() + delayTime, pendingIntent);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Before M there is no idle mode; setExact gives exact timing from KitKat, and plain
            // set is used below it.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, new Date().getTime() + delayTime, pendingIntent);
        }else{
            alarmManager.set(AlarmManager.RTC_WAKEUP, new Date().getTime() + delayTime, pendingIntent);
        }
    }

    private static PendingIntent getPendingIntent(Context context, Long nextPotentialRun) {
        Intent intent = new Intent(context, TimerBroadcastReceiver.class);
        intent.putExtra("nextPotentialRun", nextPotentialRun);
        intent.setAction("com.valsavan.luciddream.service.TimerBroadcastReceiver");
        return PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
