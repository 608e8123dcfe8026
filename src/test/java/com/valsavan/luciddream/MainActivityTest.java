/*
 * Checks a fresh start of the app under Robolectric. After AppTestRule.startApp follows the
 * first-run restart, the pager has three pages with English titles and the settings page shows
 * English labels. An alarm aimed at TimerBroadcastReceiver is also already pending.
 */
package com.valsavan.luciddream;

import static com.valsavan.luciddream.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valsavan.luciddream.service.TimerBroadcastReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final AppTestRule app = new AppTestRule();

    @Test
    public void startShowsThreeEnglishPagesAndSetsTheFirstAlarm() {
        // When the first activity asks for a restart, startApp returns the second one, so the
        // views checked below belong to the activity that is on screen.
        MainActivity activity = AppTestRule.startApp();

        PagerAdapter pages = ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter();
        assertEquals(3, pages.getCount());
        assertEquals("Settings", pages.getPageTitle(0));
        assertEquals("Diary", pages.getPageTitle(1));
        assertEquals("Info", pages.getPageTitle(2));
        assertEquals("WILD settings", text(activity.findViewById(R.id.wild_settings_label)));
        assertEquals("Number of reality tests", text(activity.findViewById(R.id.rt_count)));

        // peekNextScheduledAlarm gives the pending alarm, and the intent saved in its
        // PendingIntent names the component that the alarm will run.
        ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(TimerBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
