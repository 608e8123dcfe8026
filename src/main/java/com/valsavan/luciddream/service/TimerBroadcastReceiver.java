/*
 * Alarm receiver that runs one timer cycle off the main thread: it notifies every observer, then
 * schedules the next alarm, holding a partial wake lock meanwhile. The run time carried by the
 * firing alarm is passed on to TimerHandler.
 */
package com.valsavan.luciddream.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.valsavan.luciddream.utils.DebugUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TimerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "luciddream.Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugUtils.print(TAG, "!!! ### onReceive");
        // goAsync keeps the broadcast alive after onReceive returns; the finish call in the
        // finally below must run, or the broadcast stays pending.
        PendingResult result = goAsync();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // Defaults to 0 when the intent lacks the extra.
                long nextPotentialRun = intent.getLongExtra("nextPotentialRun", 0L);
                startAlarmService(context, nextPotentialRun);
            }catch (Exception e){
                DebugUtils.print(TAG, "error: " + e.getMessage());
            } finally {
                result.finish();
            }
        });
        // Its thread ends once the work is done.
        executor.shutdown();
    }

    private void startAlarmService(Context context, long nextPotentialRun) {

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while observers work, even with the screen
        // off.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"LucidDreamToolbox:Wakelock");

        boolean isWakeLockSupported;
        // Before Lollipop the level cannot be queried, so support is assumed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            isWakeLockSupported = powerManager.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK);
        else
            isWakeLockSupported = true;

        if(isWakeLockSupported)
        {
            DebugUtils.print(TAG,"before acquire");
            wakeLock.acquire();
            DebugUtils.print(TAG,"after acquire");
        }

        try {
            if(isWakeLockSupported)
                DebugUtils.print(TAG,"before run");

            run(context, nextPotentialRun);

            if(isWakeLockSupported)
                DebugUtils.print(TAG,"after run");

        }
        finally {
            // Released in finally, so an exception in run does not leave the CPU held awake.
            if(isWakeLockSupported)
                wakeLock.release();
        }
    }

    private void run(Context context, long nextPotentialRun) {
        try {
            DebugUtils.print(TAG, TimerHandler.notifyObservers(context));
        }finally {
            // In finally, so the next alarm is scheduled even if notifying observers throws;
            // without it the alarm chain would stop.
            TimerHandler.process(context, nextPotentialRun);
        }
    }
}
