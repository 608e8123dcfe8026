package com.valsavan.luciddream;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.valsavan.luciddream.model.DreamItem;
import com.valsavan.luciddream.service.TimerHandler;
import com.valsavan.luciddream.service.db.DiaryService;
import com.valsavan.luciddream.service.db.SettingsService;
import com.valsavan.luciddream.ui.main.PlaceholderFragment;
import com.valsavan.luciddream.ui.main.view.DiaryFactory;
import com.valsavan.luciddream.utils.NotificationUtils;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The app keeps its singletons and screen state in static fields, which live as long as the
 * process. A device starts each run in a new process; this rule gives each test the same by
 * clearing them before it runs.
 */
public class AppTestRule extends ExternalResource {

    @Override
    protected void before() throws Exception {
        forgetSingletons();
        setStatic(NotificationUtils.class, "notificationManager", null);
        setStatic(TimerHandler.class, "nextRuns", new ArrayList<Long>());
        TimerHandler.setObservers(new ArrayList<>());
        TimerHandler.setAppActive(false);
        setStatic(DiaryFactory.class, "tmpItem", new DreamItem());
        setStatic(DiaryFactory.class, "id", null);
        setStatic(DiaryFactory.class, "isEdit", false);
        DiaryFactory.setDiaryPinProvided(false);
        PlaceholderFragment.setPinWindowClosed();
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    /**
     * Drops the database helpers, as a new process would; the next getInstance reads the stored
     * data again.
     */
    public static void forgetSingletons() throws Exception {
        setStatic(SettingsService.class, "instance", null);
        setStatic(DiaryService.class, "instance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Starts MainActivity as a user does. On first run the settings page stores "en" and starts
     * MainActivity again; then that second one is returned.
     */
    public static MainActivity startApp() {
        return startApp(null);
    }

    public static MainActivity startApp(Intent intent) {
        MainActivity first = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        return next == null ? first : start(next);
    }

    /**
     * Follows the MainActivity start that the activity asked for, as the system would.
     */
    public static MainActivity restart(Activity activity) {
        return start(shadowOf(activity).getNextStartedActivity());
    }

    private static MainActivity start(Intent next) {
        MainActivity started = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return started;
    }

    public static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Taps the view and lets the main thread run what the tap posted. */
    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
