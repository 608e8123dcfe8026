/*
 * Drives the alarm loop and its three observers (reality test reminders, the WILD inducer and the
 * diary reminder) through TimerHandler under Robolectric. It checks what each tick posts,
 * vibrates, plays, stores and schedules. Most tests put values into SettingsService, call
 * TimerHandler.notifyObservers or process, and then read the shadowed notification, vibrator,
 * power and alarm managers. Times are written relative to the clock with minutesAgo and inMinutes,
 * and the reality-test checks first wait out 23:59 so that now lies inside a 0:00-23:59 window.
 * AppTestRule clears the app's static state before each test.
 */
package com.valsavan.luciddream.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.Button;

import com.valsavan.luciddream.AppTestRule;
import com.valsavan.luciddream.MainActivity;
import com.valsavan.luciddream.R;
import com.valsavan.luciddream.model.DreamItem;
import com.valsavan.luciddream.service.db.DiaryService;
import com.valsavan.luciddream.service.db.SettingsService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @Rule
    public final AppTestRule app = new AppTestRule();

    private Application context;
    private SettingsService settings;

    /**
     * JUnit runs the rule's before() ahead of this method, so getInstance here builds a new
     * singleton over whatever is stored.
     */
    @Before
    public void openSettings() {
        context = RuntimeEnvironment.getApplication();
        settings = SettingsService.getInstance(context);
    }

    @Test
    public void alarmTicksEveryObserverUnderAWakeLockAndSetsTheNextAlarmEvenIfOneFails() throws Exception {
        // The test checks that the tick runs under a wake lock that is released afterwards, so the
        // shadowed PowerManager is told first that partial wake locks are supported.
        shadowOf(context.getSystemService(PowerManager.class)).setIsWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK, true);
        // Starting the app registers the receiver and the observers and sets the first alarm, and
        // that alarm is fired below.
        AppTestRule.startApp();
        // A device hands the alarm to the manifest receiver alone, not to those that
        // TimerHandler.registerReceiver registered (their filter, unlike the manifest's, has a category).
        for (ShadowApplication.Wrapper registered : shadowOf(context).getRegisteredReceivers()) {
            if (registered.getIntentFilter().hasCategory(Intent.CATEGORY_DEFAULT)) {
                registered.getContext().unregisterReceiver(registered.getBroadcastReceiver());
            }
        }
        // This list holds the three real observers plus one that records its name and throws.
        List<String> ticks = new ArrayList<>();
        List<ObserverService> observers = new ArrayList<>();
        observers.add(new RealityTestService());
        observers.add(new WildInducerService());
        observers.add(new DiaryReminderService());
        // The failing observer is added last and asks for its next tick in 100 s, more than the
        // inducer's 20 s, so the next alarm must come from the inducer.
        observers.add(observer(ticks, "failing", 100));
        TimerHandler.setObservers(observers);
        // The inducer's last run is put 21 minutes back, which is past the delay before its first
        // cue, so the fired tick makes it cue.
        WildInducerService.start(context);
        settings.setValue(SettingsKey.INDUCER_LAST_RUN, minutesAgo(21));

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ScheduledAlarm fired = alarms.peekNextScheduledAlarm();
        // The time is read before firing, so the measured delay of the next alarm includes the
        // time the tick itself took.
        long before = System.currentTimeMillis();
        // fireAlarm hands the alarm to the receiver, which works on a thread of its own;
        // awaitAlarmAfter then polls until a different alarm appears.
        alarms.fireAlarm(fired);
        ScheduledAlarm next = awaitAlarmAfter(alarms, fired);

        // A single entry means the loop ran once, through the manifest receiver alone.
        assertEquals("[failing]", ticks.toString());
        // The 500 ms is the inducer's vibration, so the inducer still ticked even with an observer
        // that throws.
        assertEquals(500, vibrated());
        // The soonest tick is the inducer's 20 s, plus 2 s.
        assertTriggersIn(next, 22, before);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertNotNull(wakeLock);
        // The lock was taken and is no longer held, even though one observer threw.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void realityTestRemindsInsideTheWindowOnceTheIntervalHasPassed() throws Exception {
        waitPastTheDaysLastMinute();
        window("0:00", "23:59", 24);
        RealityTestService.start(context);
        // The reality test is started with no last run stored, so the first tick posts nothing;
        // the last test in this class shows such a start waiting for its next slot.
        TimerHandler.notifyObservers(context);
        assertEquals(0, notifications().size());

        // (23:59 - 0:00) / 24 = 59 minutes.
        settings.setValue(SettingsKey.TEST_REMINDER_LAST_RUN, minutesAgo(58));
        // 58 minutes is under the 59-minute interval, so there is still nothing to post.
        TimerHandler.notifyObservers(context);
        assertEquals(0, notifications().size());

        // 60 minutes is past the interval, so one notification is posted and the last run moves to
        // now.
        settings.setValue(SettingsKey.TEST_REMINDER_LAST_RUN, minutesAgo(60));
        TimerHandler.notifyObservers(context);
        assertEquals(1, notifications().size());
        assertEquals("Are you dreaming now?", notifications().getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        // The stored last run now lies within the last minute, so the next reminder waits a full
        // interval again.
        assertTrue(settings.getValueAsDate(SettingsKey.TEST_REMINDER_LAST_RUN).after(minutesAgo(1)));

        // The last run is made due again, so only the stop keeps the count at one.
        settings.setValue(SettingsKey.TEST_REMINDER_LAST_RUN, minutesAgo(60));
        RealityTestService.stop(context);
        TimerHandler.notifyObservers(context);
        assertEquals(1, notifications().size());
    }

    @Test
    public void realityTestPostsNothingAfterTheWindowAndTheIntervalFollowsTheCount() throws Exception {
        waitPastTheDaysLastMinute();
        // A window from 0:00 to 0:00 is over at any later time of day, so even 600 minutes overdue
        // posts nothing.
        window("0:00", "0:00", 24);
        RealityTestService.start(context);
        settings.setValue(SettingsKey.TEST_REMINDER_LAST_RUN, minutesAgo(600));
        TimerHandler.notifyObservers(context);
        assertEquals(0, notifications().size());

        // (23:59 - 0:00) / 7 = 205 minutes.
        window("0:00", "23:59", 7);
        // 204 and 206 minutes fall on either side of the interval; 1439 / 7 is 205.57, and integer
        // division keeps 205.
        settings.setValue(SettingsKey.TEST_REMINDER_LAST_RUN, minutesAgo(204));
        TimerHandler.notifyObservers(context);
        assertEquals(0, notifications().size());
        settings.setValue(SettingsKey.TEST_REMINDER_LAST_RUN, minutesAgo(206));
        TimerHandler.notifyObservers(context);
        assertEquals(1, notifications().size());
    }

    @Test
    public void realityTestWithNoIntervalSkipsTheDayInsteadOfFailing() throws Exception {
        waitPastTheDaysLastMinute();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // A count of 0 gives no interval.
        window("0:00", "23:59", 0);
        RealityTestService.start(context);
        // This puts the app's own observers in the list that notifyObservers and process walk, so
        // the started reality test is reached.
        TimerHandler.registerObservers(context);
        // notifyObservers returns a text report of the tick, and its second line shows that the
        // reality test declined to alert instead of throwing.
        assertTrue(TimerHandler.notifyObservers(context).startsWith("notifyObservers\nnot RT shouldAlert\n"));
        long before = System.currentTimeMillis();
        // process is given the nextPotentialRun that the pending alarm carries, as the receiver
        // passes it on.
        TimerHandler.process(context, nextPotentialRun(alarms.peekNextScheduledAlarm()));
        // With no interval, the next tick is a day away: DAY seconds plus the same 2 s seen in the
        // first test.
        assertTriggersIn(alarms.peekNextScheduledAlarm(), ObserverService.DAY + 2, before);
    }

    @Test
    public void wildInducerCuesAfterTheDelayThenEachIntervalAndStopsByItself() {
        // startApp follows the first-run restart; a second activity is then built so that its
        // button, pause and resume can be driven directly.
        AppTestRule.startApp();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Button button = screen.get().findViewById(R.id.wild_inducer_button);
        // With two iterations, the first cue comes after the start delay and the second after the
        // interval, and then the inducer stops itself.
        settings.setValue(SettingsKey.ITERATIONS, "2");
        button.performClick();
        assertEquals("Stop WILD inducer", button.getText().toString());

        // A tick right after the start is too soon; 21 minutes back is past the start delay.
        TimerHandler.notifyObservers(context);
        assertEquals(0, vibrated());
        settings.setValue(SettingsKey.INDUCER_LAST_RUN, minutesAgo(21));
        TimerHandler.notifyObservers(context);
        assertEquals(500, vibrated());

        // The vibrator is reset so that the next reading counts only the second cue.
        ShadowVibrator.reset();
        TimerHandler.notifyObservers(context);
        assertEquals(0, vibrated());
        // 6 minutes back is past the interval between cues, while the tick just before, with no
        // time passed, gave nothing.
        settings.setValue(SettingsKey.INDUCER_LAST_RUN, minutesAgo(6));
        TimerHandler.notifyObservers(context);
        assertEquals(500, vibrated());
        // After its second cue the inducer has marked itself stopped in settings.
        assertEquals("false", settings.getValue(SettingsKey.INDUCER_STARTED));

        ShadowVibrator.reset();
        // Even an hour overdue, the stopped inducer does not cue.
        settings.setValue(SettingsKey.INDUCER_LAST_RUN, minutesAgo(60));
        TimerHandler.notifyObservers(context);
        assertEquals(0, vibrated());
        // The button changes only after the screen is paused and resumed.
        screen.pause().resume();
        assertEquals("Start WILD inducer", button.getText().toString());
    }

    @Test
    public void wildCueFollowsTheTypeAndIsANotificationWhileTheAppIsAway() {
        AppTestRule.startApp();
        List<MediaPlayer> players = new ArrayList<>();
        // No default notification sound to play: the cue still fires, with no player.
        settings.setValue(SettingsKey.INDUCER_TYPE, "Sound");
        // The report shows induce with active, because MainActivity.onResume marked the app active
        // during startApp.
        assertTrue(cueNow().contains("\ninduce(context, active)\n"));

        // This registers media info for the default notification sound so that a player for it can
        // be created, and every created player is collected.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Each cueNow starts the inducer again and makes it due.
        settings.setValue(SettingsKey.INDUCER_TYPE, "Sound");
        cueNow();
        assertEquals(1, players.size());
        // Sound alone plays without vibrating, while Both adds a second player and 500 ms of
        // vibration.
        assertEquals(0, vibrated());

        settings.setValue(SettingsKey.INDUCER_TYPE, "Both");
        cueNow();
        assertEquals(2, players.size());
        assertEquals(500, vibrated());

        ShadowVibrator.reset();
        // The app is marked away, as MainActivity.onPause does, and with the notification setting
        // on the cue becomes a notification instead of a direct vibration.
        TimerHandler.setAppActive(false);
        settings.setValue(SettingsKey.USE_NOTIFICATION_FOR_WILD, true);
        settings.setValue(SettingsKey.INDUCER_TYPE, "Vibration");
        cueNow();
        assertEquals(0, vibrated());
        // The cue notification is posted with id 1.
        Notification cue = notifications().getNotification(1);
        // On Android O and later the cue's vibration is its channel's.
        assertEquals(500, context.getSystemService(NotificationManager.class)
                .getNotificationChannel(cue.getChannelId()).getVibrationPattern()[1]);
        // Five seconds later on the main looper, the cue notification has been removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(notifications().getNotification(1));

        // Once stopped, the inducer posts nothing even when it is an hour overdue.
        WildInducerService.stop(context);
        settings.setValue(SettingsKey.INDUCER_LAST_RUN, minutesAgo(60));
        TimerHandler.notifyObservers(context);
        assertEquals(0, notifications().size());
    }

    @Test
    public void diaryReminderPostsOncePerDayWithoutADreamAndOpensTheNewDreamForm() throws Exception {
        settings.setValue(SettingsKey.PIN, "secret");
        // inMinutes(0) is the current minute, which lies inside the reminder's window.
        settings.setValue(SettingsKey.DIARY_REMINDER_TIME, inMinutes(0));
        DiaryReminderService.start(context);

        TimerHandler.notifyObservers(context);
        Notification reminder = notifications().getNotification(1);
        assertEquals("Remember to record your dream", reminder.extras.getString(Notification.EXTRA_TEXT));
        // The stored time of this run is what keeps a second tick on the same day from posting
        // again.
        assertNotNull(settings.getValueAsDate(SettingsKey.DIARY_REMINDER_TIME_EXECUTED));
        // Sending the content intent starts MainActivity with the OPEN_DIARY_ADD_NEW action, which
        // DiaryTest shows opening the new-dream form.
        reminder.contentIntent.send();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("OPEN_DIARY_ADD_NEW", opened.getAction());

        // With the reminder cleared, a second tick on the same day posts nothing.
        context.getSystemService(NotificationManager.class).cancelAll();
        TimerHandler.notifyObservers(context);
        assertEquals(0, notifications().size());

        // The last run is put a day back, which would make the reminder due, but a dream dated
        // today is stored, so nothing is posted.
        settings.setValue(SettingsKey.DIARY_REMINDER_TIME_EXECUTED, minutesAgo(60 * 24));
        DiaryService.getInstance(context).persist(new DreamItem(null, "t", "c", false, new Date()));
        TimerHandler.notifyObservers(context);
        assertEquals(0, notifications().size());
    }

    @Test
    public void diaryReminderWindowIsThirtyMinutesEitherSide() throws Exception {
        DiaryReminderService.start(context);
        // 31 minutes ahead is outside the 30-minute window, and 29 minutes is inside it.
        settings.setValue(SettingsKey.DIARY_REMINDER_TIME, inMinutes(31));
        TimerHandler.notifyObservers(context);
        assertEquals(0, notifications().size());

        settings.setValue(SettingsKey.DIARY_REMINDER_TIME, inMinutes(29));
        TimerHandler.notifyObservers(context);
        assertEquals(1, notifications().size());
    }

    @Test
    public void timerKeepsTheEarlierPendingRunAndAimsAtTheNextSlotEvenWithoutExactAlarms() throws Exception {
        waitPastTheDaysLastMinute();
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        long before = System.currentTimeMillis();
        // Of two requests made before any run, the earlier one (100 s) stays pending and the 200 s
        // request does not replace it.
        TimerHandler.scheduleAlert(0, context, 100);
        TimerHandler.scheduleAlert(0, context, 200);
        assertTriggersIn(alarms.peekNextScheduledAlarm(), 100, before);

        // A sooner request (50 s) does replace the pending one.
        TimerHandler.scheduleAlert(0, context, 50);
        ScheduledAlarm pending = alarms.peekNextScheduledAlarm();
        assertTriggersIn(pending, 50, before);
        // Passing the pending alarm's own nextPotentialRun, as its run would, lets the later 300 s
        // request replace it.
        TimerHandler.scheduleAlert(nextPotentialRun(pending), context, 300);
        assertTriggersIn(alarms.peekNextScheduledAlarm(), 300, before);

        // The reality test started with no last run waits for its next slot: 1-minute slots from 0:00.
        window("0:00", "23:59", 1439);
        settings.setValue(SettingsKey.TEST_REMINDER_STARTED, true);
        TimerHandler.registerObservers(context);
        long now = System.currentTimeMillis();
        TimerHandler.process(context, nextPotentialRun(alarms.peekNextScheduledAlarm()));
        // For example, at 12:00:40 now / 1000 % 60 is 40, so the next slot at 12:01 is 20 s away,
        // and adding 1 gives 21.
        assertTriggersIn(alarms.peekNextScheduledAlarm(), 60 - now / 1000 % 60 + 1, now);

        // Without the exact-alarm permission the tick is still set, if inexact.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        TimerHandler.scheduleAlert(nextPotentialRun(alarms.peekNextScheduledAlarm()), context, 400);
        // The inexact alarm still records the requested time, measured here from the same now.
        assertTriggersIn(alarms.peekNextScheduledAlarm(), 400, now);
    }

    /**
     * Stores the reality-test window and count; the tests expect the interval to be the window's
     * minutes divided by the count.
     */
    private void window(String from, String to, int count) {
        settings.setValue(SettingsKey.FROM_REALITY_CHECK_TIME, from);
        settings.setValue(SettingsKey.TO_REALITY_CHECK_TIME, to);
        settings.setValue(SettingsKey.REALITY_TEST_COUNT, count);
    }

    /** Makes the inducer due: set going with a long-passed last run, then one tick; gives the tick's report. */
    private String cueNow() {
        settings.setValue(SettingsKey.INDUCER_STARTED, true);
        // The iteration count goes back to 0, so cues made earlier in the same test do not end the
        // run.
        settings.setValue(SettingsKey.INDUCER_CURRENT_ITERATION, 0);
        settings.setValue(SettingsKey.INDUCER_LAST_RUN, minutesAgo(60));
        return TimerHandler.notifyObservers(context);
    }

    /**
     * Reads the duration the shadow recorded for vibration; ShadowVibrator.reset sets it back to
     * 0.
     */
    private long vibrated() {
        return shadowOf(context.getSystemService(Vibrator.class)).getMilliseconds();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class));
    }

    /**
     * The multiplication is done in long because of the L suffix.
     */
    private static Date minutesAgo(int minutes) {
        return new Date(System.currentTimeMillis() - minutes * 60_000L);
    }

    /** The time of day, as H:MM, this many whole minutes after the current minute. */
    private static String inMinutes(int minutes) {
        Calendar now = Calendar.getInstance();
        // For example, at 14:50 inMinutes(29) gives 890 + 29 = 919, which is written as 15:19.
        int time = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes;
        return time / 60 + ":" + String.format("%02d", time % 60);
    }

    /** The settings hold times of one day; a test that needs now inside 0:00-23:59 waits out 23:59. */
    private static void waitPastTheDaysLastMinute() throws InterruptedException {
        // Sleeps one second at a time for as long as the clock reads 23:59.
        while (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE) == 23 * 60 + 59) {
            Thread.sleep(1000);
        }
    }

    /** What the alarm's run hands back to TimerHandler, as the receiver does. */
    private static long nextPotentialRun(ScheduledAlarm alarm) {
        // The extra is read from the intent saved in the alarm's PendingIntent, and 0 is returned
        // if the extra is absent.
        return shadowOf(alarm.operation).getSavedIntent().getLongExtra("nextPotentialRun", 0L);
    }

    private static void assertTriggersIn(ScheduledAlarm alarm, long seconds, long before) {
        // Accepts delays from the expected seconds up to 5 s more, which covers the time the test
        // itself took.
        long delay = alarm.triggerAtTime - before;
        assertTrue("alarm in " + delay + " ms", delay >= seconds * 1000 && delay < seconds * 1000 + 5000);
    }

    /** The receiver works on a thread of its own; the next alarm is what it sets last. */
    private static ScheduledAlarm awaitAlarmAfter(ShadowAlarmManager alarms, ScheduledAlarm fired) throws InterruptedException {
        // Makes up to 100 tries, 50 ms apart, for about 5 s in all, and idles the main looper each
        // time so that posted work runs.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ScheduledAlarm next = alarms.peekNextScheduledAlarm();
            // The next alarm is told apart from the fired one only by its trigger time.
            if (next != null && next.triggerAtTime != fired.triggerAtTime) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no alarm was set");
    }

    /**
     * Builds an observer that records its name on each tick and then throws, with a fixed next
     * tick in seconds.
     */
    private static ObserverService observer(List<String> ticks, String name, long nextTick) {
        return new ObserverService() {
            @Override
            public String handleTick(Context context, boolean appActive) {
                ticks.add(name);
                throw new IllegalStateException(name);
            }

            @Override
            public long nextTickInSeconds(Context context) {
                return nextTick;
            }
        };
    }
}
