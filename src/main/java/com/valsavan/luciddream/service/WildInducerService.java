/*
 * Plays a timed cue (sound, vibration or both) on a schedule kept entirely in settings, since the
 * class has no fields. A caller invokes handleTick on each tick and uses nextTickInSeconds to
 * space the ticks. start and stop flip INDUCER_STARTED, and start also resets the counter and
 * timestamp that handleTick reads. When a cue is due, handleTick saves the new timestamp and
 * counter first, then induce plays the cue either as a short-lived notification or directly
 * through the vibrator and a media player.
 */
package com.valsavan.luciddream.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.valsavan.luciddream.R;
import com.valsavan.luciddream.service.db.SettingsService;
import com.valsavan.luciddream.utils.DateUtils;

import java.util.Date;

/**
 * Drives the WILD cue from periodic ticks. It waits INDUCTION_DELAY minutes after start for the
 * first cue, then INDUCER_INTERVAL minutes between later cues, for ITERATIONS cues in all. All
 * state lives in settings, so it survives between ticks.
 */
public class WildInducerService implements ObserverService {
    /**
     * Returns a short text naming the branch taken. A cue fires only when INDUCER_STARTED is true,
     * all five settings below are stored and parse, and the wait chosen below has passed.
     */
    @Override
    public String handleTick(Context context, boolean appActive) {
        SettingsService settingsService = SettingsService.getInstance(context);
        if (!Boolean.TRUE.equals(settingsService.getValueAsBoolean(SettingsKey.INDUCER_STARTED))){
            return "not INDUCER_STARTED";
        }
        Date lastRun = settingsService.getValueAsDate(SettingsKey.INDUCER_LAST_RUN);
        Long iteration = settingsService.getValueAsLong(SettingsKey.INDUCER_CURRENT_ITERATION);
        Long delay = settingsService.getValueAsLong(SettingsKey.INDUCTION_DELAY);
        Long interval = settingsService.getValueAsLong(SettingsKey.INDUCER_INTERVAL);
        Long iterations = settingsService.getValueAsLong(SettingsKey.ITERATIONS);
        // A missing or unparsable setting makes getValueAsLong or getValueAsDate return null, so
        // the tick is skipped and no state changes.
        if (lastRun == null || iteration == null || delay == null || interval == null || iterations == null){
            return "if (lastRun == null || iteration == null || delay == null || interval == null || iterations == null)";
        }
        int minutesToTriggerNextInduction = 0;
        // The first wait uses INDUCTION_DELAY and each later one uses INDUCER_INTERVAL. For
        // example, with delay 20, interval 5 and iterations 3, the cues come roughly 20, then 5,
        // then 5 minutes apart, each counted from the tick that fired the previous cue.
        if (iteration == 0L) {
            minutesToTriggerNextInduction = delay.intValue();
        } else {
            minutesToTriggerNextInduction = interval.intValue();
        }
        // DateUtils.isAfter compares lastRun with the chosen minute count to decide whether the
        // cue is due. lastRun is reset to the firing time, so each wait counts from the last cue,
        // not from start.
        boolean shouldBeTriggered = DateUtils.isAfter(lastRun, minutesToTriggerNextInduction);
        if (shouldBeTriggered){
            // State is saved before induce runs, so the counter advances and the clock resets even
            // if playing the cue fails.
            settingsService.setValue(SettingsKey.INDUCER_LAST_RUN,new Date());
            Long newIteration = iteration+1;
            settingsService.setValue(SettingsKey.INDUCER_CURRENT_ITERATION, String.valueOf(newIteration));
            // On the last cue INDUCER_STARTED is cleared first, yet induce still runs below. With
            // iterations 3, the third cue plays and later ticks stop at the started check.
            if (newIteration.equals(iterations)) {
                settingsService.setValue(SettingsKey.INDUCER_STARTED, false);
            }
            induce(context, appActive);
            return "induce(context, active)";
        }
        return "INDUCER_STARTED";
    }
    /**
     * Ticks every MIN_INTERVAL seconds while running and once per DAY otherwise, so a due cue
     * waits at most one MIN_INTERVAL for its tick.
     */
    @Override
    public long nextTickInSeconds(Context context) {
        SettingsService settingsService = SettingsService.getInstance(context);
        if (!Boolean.TRUE.equals(settingsService.getValueAsBoolean(SettingsKey.INDUCER_STARTED))){
            return DAY;
        }
        return MIN_INTERVAL;
    }
    /**
     * Resets the counter and stamps the start time, so the first cue comes INDUCTION_DELAY minutes
     * after this call.
     */
    public static void start(Context context){
        SettingsService settingsService = SettingsService.getInstance(context);
        settingsService.setValue(SettingsKey.INDUCER_STARTED,true);
        settingsService.setValue(SettingsKey.INDUCER_LAST_RUN,new Date());
        // Counter 0 makes handleTick pick INDUCTION_DELAY for the first wait. The int overload
        // stores it as text, which getValueAsLong parses back.
        settingsService.setValue(SettingsKey.INDUCER_CURRENT_ITERATION,0);
    }
    /**
     * Only clears the flag; the counter and last run stay as they are until start overwrites them.
     */
    public static void stop(Context context){
        SettingsService settingsService = SettingsService.getInstance(context);
        settingsService.setValue(SettingsKey.INDUCER_STARTED,false);
    }

    /**
     * Builds the cue for the notification path. The pattern {0, strength} means no delay, then
     * strength milliseconds of vibration. On Android O and later the channel's sound and vibration
     * apply instead of the builder's, which is why induce also sets them on the channel.
     * VISIBILITY_SECRET keeps the cue off the lock screen.
     */
    private Notification getNotification(Context context, boolean sound, boolean vibration, long strength) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, WILD_NOTIFICATION_CHANNEL_ID);
        if (vibration)
            builder.setVibrate(new long[] { 0L, strength });
        if (sound)
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setSmallIcon(R.drawable.ic_eye)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setChannelId(WILD_NOTIFICATION_CHANNEL_ID);
        return builder.build();
    }
    private void induce(Context context, boolean appActive) {
        SettingsService settingsService = SettingsService.getInstance(context);
        boolean sound=false;
        boolean vibration=false;
        // An INDUCER_TYPE other than Sound, Vibration or Both, or none at all, leaves both flags
        // false, so neither vibration nor sound is requested.
        String inducerType = settingsService.getValue(SettingsKey.INDUCER_TYPE);
        if ("Sound".equals(inducerType)) {
            sound = true;
        } else if ("Vibration".equals(inducerType)) {
            vibration = true;
        } else if ("Both".equals(inducerType)) {
            sound = true;
            vibration = true;
        }
        long vibroStrength = getStrength(context);

        // With the app away and the setting enabled, the cue goes through a notification.
        // Otherwise it is played directly.
        if (!appActive && Boolean.TRUE.equals( settingsService.getValueAsBoolean(SettingsKey.USE_NOTIFICATION_FOR_WILD))) {
            Notification n = getNotification(context, sound, vibration, vibroStrength);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Channels exist only from Android O and must be created before notify there. The
            // channel carries the same vibration pattern and default notification sound as the
            // builder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel nc = new NotificationChannel(WILD_NOTIFICATION_CHANNEL_ID, WILD_NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                nc.enableVibration(vibration);
                if (vibration)
                    nc.setVibrationPattern(new long[] { 0L, vibroStrength });
                if (sound) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    nc.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
                }
                notificationManager.createNotificationChannel(nc);
            }
            // The id is fixed at 1, so a new cue replaces any cue still shown.
            notificationManager.notify(1, n);

            // The main-looper handler removes the cue after 5 seconds, whichever thread called
            // induce, so cues do not pile up in the shade.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(
                    () -> notificationManager.cancel(1),
                    5 * 1000);
        } else {
            if (vibration) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                // VibrationEffect needs Android O; older devices take the duration in milliseconds
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    v.vibrate(VibrationEffect.createOneShot(vibroStrength, VibrationEffect.DEFAULT_AMPLITUDE));
                else
                    v.vibrate(vibroStrength);
            }
            if (sound) {
                MediaPlayer mediaPlayer = MediaPlayer.create(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                // create gives null when the default notification sound can't be played.
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    // No reference to the player is kept, so it releases itself once the sound
                    // ends.
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                }
            }
        }
    }

    /**
     * Returns the vibration length in milliseconds: STRENGTH times 50, so a strength of 10 gives
     * 500 ms. It falls back to 1000 ms when STRENGTH is missing or unparsable.
     */
    private static long getStrength(Context context) {
        SettingsService settingsService = SettingsService.getInstance(context);
        long vibroStrength = 1000;
        if (settingsService.getValueAsLong(SettingsKey.STRENGTH) != null) {
            vibroStrength = 50 * settingsService.getValueAsLong(SettingsKey.STRENGTH);
        }
        return vibroStrength;
    }
}
