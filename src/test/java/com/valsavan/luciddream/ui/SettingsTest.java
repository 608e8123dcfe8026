/*
 * Robolectric tests that drive the settings page of MainActivity through its widgets and then read
 * back what SettingsService and DiaryService hold. Each test starts the app with
 * AppTestRule.startApp, acts through click, spinner selection or time dialogs, and calls idle
 * where the app reacts through the main looper. Most tests then start or restart the app again to
 * check that the stored value comes back into the views. The private helpers at the end wrap the
 * Robolectric dialog and ViewPager lookups the tests share.
 */
package com.valsavan.luciddream.ui;

import static com.valsavan.luciddream.AppTestRule.click;
import static com.valsavan.luciddream.AppTestRule.idle;
import static com.valsavan.luciddream.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valsavan.luciddream.AppTestRule;
import com.valsavan.luciddream.MainActivity;
import com.valsavan.luciddream.R;
import com.valsavan.luciddream.model.DreamItem;
import com.valsavan.luciddream.service.SettingsKey;
import com.valsavan.luciddream.service.db.DiaryService;
import com.valsavan.luciddream.service.db.SettingsService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/**
 * The Robolectric runner provides the Android framework classes, so activities, dialogs and spans
 * work on the plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * JUnit builds a new SettingsTest object for each test method, so every test gets its own
     * AppTestRule instance.
     */
    @Rule
    public final AppTestRule app = new AppTestRule();

    /**
     * The first five asserts check the defaults, stored as strings, before any widget is touched.
     */
    @Test
    public void spinnersStoreTheirDefaultsAndTheChosenValue() {
        MainActivity activity = AppTestRule.startApp();
        SettingsService settings = SettingsService.getInstance(activity);
        assertEquals("20", settings.getValue(SettingsKey.INDUCTION_DELAY));
        assertEquals("20", settings.getValue(SettingsKey.ITERATIONS));
        assertEquals("10", settings.getValue(SettingsKey.REALITY_TEST_COUNT));
        assertEquals("10", settings.getValue(SettingsKey.STRENGTH));
        assertEquals("5", settings.getValue(SettingsKey.INDUCER_INTERVAL));
        Spinner delay = activity.findViewById(R.id.inducer_delay);
        // The spinner's items are boxed Integers, so the selected item equals the int 20, not the
        // string "20".
        assertEquals(20, delay.getSelectedItem());

        // Position 6 holds the value 7. The stored value is the item's value, not its position.
        delay.setSelection(6);
        // The selection listener runs through the main looper, so the stored value only changes
        // after idle.
        idle();
        assertEquals("7", settings.getValue(SettingsKey.INDUCTION_DELAY));
        // A freshly started activity reads the stored "7" back and selects the matching item.
        assertEquals(7, ((Spinner) AppTestRule.startApp().findViewById(R.id.inducer_delay)).getSelectedItem());
    }

    /**
     * The range starts at 10:00 and ends at 20:00. A start of 21:00 would be later than the end,
     * so it is refused.
     */
    @Test
    public void timePickersStoreHMmAndRefuseAStartAfterTheEnd() {
        MainActivity activity = AppTestRule.startApp();
        SettingsService settings = SettingsService.getInstance(activity);
        EditText from = activity.findViewById(R.id.from_reality_check_time);
        EditText to = activity.findViewById(R.id.to_reality_check_time);
        assertEquals("10:00", from.getText().toString());
        assertEquals("20:00", to.getText().toString());

        // After the refusal the alert shows, and both the field and the stored value keep 10:00.
        pickTime(from, 21, 0);
        assertEquals("End time should be after start time!", shadowOf(latestAlert()).getMessage().toString());
        assertEquals("10:00", from.getText().toString());
        assertEquals("10:00", settings.getValue(SettingsKey.FROM_REALITY_CHECK_TIME));

        pickTime(from, 9, 5);
        // The hour has no leading zero ("9:05"), while the minutes are padded to two digits.
        assertEquals("9:05", from.getText().toString());
        assertEquals("9:05", settings.getValue(SettingsKey.FROM_REALITY_CHECK_TIME));

        // 8:30 as an end is before the start of 9:05, so the end stays at the stored 20:00.
        pickTime(to, 8, 30);
        assertEquals("End time should be after start time!", shadowOf(latestAlert()).getMessage().toString());
        assertEquals("20:00", settings.getValue(SettingsKey.TO_REALITY_CHECK_TIME));

        EditText reminder = activity.findViewById(R.id.diary_reminder);
        // The reminder default has a padded hour ("08:00"). Only values chosen in the picker use
        // the unpadded format.
        assertEquals("08:00", reminder.getText().toString());
        pickTime(reminder, 23, 45);
        assertEquals("23:45", settings.getValue(SettingsKey.DIARY_REMINDER_TIME));
    }

    /**
     * The spinner shows translated labels, but the stored value is always the English one.
     */
    @Test
    public void inducerTypeStoresTheEnglishNameAndNotificationItsState() {
        MainActivity activity = AppTestRule.startApp();
        SettingsService settings = SettingsService.getInstance(activity);
        Spinner sound = activity.findViewById(R.id.sound);
        assertEquals("Vibration", settings.getValue(SettingsKey.INDUCER_TYPE));
        assertEquals("Vibration", sound.getSelectedItem());
        // Writing LANG straight into the store skips the language button. It takes effect only on
        // the next startApp.
        settings.setValue(SettingsKey.LANG, "pl");

        sound = AppTestRule.startApp().findViewById(R.id.sound);
        assertEquals("Wibracje", sound.getSelectedItem());
        // Position 2 is "Oba" in Polish, and the store receives its English counterpart "Both".
        sound.setSelection(2);
        idle();
        assertEquals("Oba", sound.getSelectedItem());
        assertEquals("Both", settings.getValue(SettingsKey.INDUCER_TYPE));

        // The checkbox state is stored as the string "false" or "true", not as a boolean.
        assertEquals("false", settings.getValue(SettingsKey.USE_NOTIFICATION_FOR_WILD));
        click(activity.findViewById(R.id.notification));
        assertEquals("true", settings.getValue(SettingsKey.USE_NOTIFICATION_FOR_WILD));
        assertTrue(((CheckBox) AppTestRule.startApp().findViewById(R.id.notification)).isChecked());
    }

    @Test
    public void languageButtonStoresItAndTheRestartedAppSpeaksIt() {
        MainActivity activity = AppTestRule.startApp();
        click(activity.findViewById(R.id.pl));
        assertEquals("pl", SettingsService.getInstance(activity).getValue(SettingsKey.LANG));

        // The restart is what applies the new language to the pager titles, labels and info text.
        MainActivity polish = AppTestRule.restart(activity);
        ViewPager pager = polish.findViewById(R.id.view_pager);
        assertEquals("Ustawienia", pager.getAdapter().getPageTitle(0));
        assertEquals("Dziennik", pager.getAdapter().getPageTitle(1));
        assertEquals("Ustawienia WILD", text(polish.findViewById(R.id.wild_settings_label)));
        assertEquals("Uruchom indukcję WILD", text(polish.findViewById(R.id.wild_inducer_button)));
        assertEquals("Resetuj aplikację", text(polish.findViewById(R.id.reset)));
        assertTrue(info(polish).contains("to zestaw przydatnych narzędzi"));
    }

    /**
     * Marks of a used app are seeded first: a PIN, a reminder timestamp and one dream, so the
     * reset has something to remove.
     */
    @Test
    public void resetAsksThenRemovesPinReminderMarkAndDreams() {
        MainActivity activity = AppTestRule.startApp();
        SettingsService settings = SettingsService.getInstance(activity);
        settings.setValue(SettingsKey.PIN, "secret");
        settings.setValue(SettingsKey.DIARY_REMINDER_TIME_EXECUTED, new Date());
        DiaryService.getInstance(activity).persist(new DreamItem(null, "t", "c", false, new Date()));

        click(activity.findViewById(R.id.reset));
        AlertDialog question = latestAlert();
        assertTrue(shadowOf(question).getMessage().toString().startsWith("Do you want to reset application?"));
        // The negative button cancels the reset, so the PIN and the single dream stay.
        click(question.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(settings.hasValue(SettingsKey.PIN));
        assertEquals(1, DiaryService.getInstance(activity).getData().size());

        click(activity.findViewById(R.id.reset));
        click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(settings.hasValue(SettingsKey.PIN));
        assertFalse(settings.hasValue(SettingsKey.DIARY_REMINDER_TIME_EXECUTED));
        assertTrue(DiaryService.getInstance(activity).getData().isEmpty());
        // With no PIN stored, the restarted app shows the layout for defining a new PIN.
        assertEquals(View.VISIBLE, AppTestRule.restart(activity).findViewById(R.id.definePINLayout).getVisibility());
    }

    /**
     * Each button flips its label and a "true"/"false" flag in the store on every click.
     */
    @Test
    public void startStopButtonsSwitchTextAndFlagAndDiaryReminderNeedsAPin() {
        MainActivity activity = AppTestRule.startApp();
        SettingsService settings = SettingsService.getInstance(activity);
        Button realityTest = activity.findViewById(R.id.reality_test_button);
        Button wild = activity.findViewById(R.id.wild_inducer_button);
        Button reminder = activity.findViewById(R.id.diary_reminder_button);

        click(realityTest);
        assertEquals("Disable reality check reminder", text(realityTest));
        assertEquals("true", settings.getValue(SettingsKey.TEST_REMINDER_STARTED));
        click(wild);
        assertEquals("Stop WILD inducer", text(wild));
        assertEquals("true", settings.getValue(SettingsKey.INDUCER_STARTED));
        // A second click on the WILD button returns it to the start label and the "false" flag.
        click(wild);
        assertEquals("Start WILD inducer", text(wild));
        assertEquals("false", settings.getValue(SettingsKey.INDUCER_STARTED));

        // Without a stored PIN, enabling the diary reminder is refused with an alert, and the
        // label stays unchanged.
        click(reminder);
        assertTrue(shadowOf(latestAlert()).getMessage().toString().startsWith("Pin is not provided."));
        assertEquals("Enable diary reminder", text(reminder));
        // assertNotEquals is used because the flag may be absent, not just "false".
        assertNotEquals("true", settings.getValue(SettingsKey.DIARY_REMINDER_ENABLED));
        settings.setValue(SettingsKey.PIN, "secret");
        click(reminder);
        assertEquals("Disable diary reminder", text(reminder));
        assertEquals("true", settings.getValue(SettingsKey.DIARY_REMINDER_ENABLED));

        // After a new start, the reality check and diary reminder keep their enabled labels. WILD
        // shows start because it was switched off again.
        MainActivity again = AppTestRule.startApp();
        assertEquals("Disable reality check reminder", text(again.findViewById(R.id.reality_test_button)));
        assertEquals("Start WILD inducer", text(again.findViewById(R.id.wild_inducer_button)));
        assertEquals("Disable diary reminder", text(again.findViewById(R.id.diary_reminder_button)));
    }

    @Test
    public void infoShowsStyledHelpInTheChosenLanguage() {
        MainActivity activity = AppTestRule.startApp();
        // The help text is rendered from markup into spans, so no raw tags like "<b>" remain.
        CharSequence english = ((TextView) showInfo(activity)).getText();
        assertFalse(english.toString().contains("<b>"));
        ForegroundColorSpan[] colours = ((Spanned) english).getSpans(0, english.length(), ForegroundColorSpan.class);
        // The first colour span is red and starts at index 0. The version text " (1.11)" follows
        // right after it.
        assertEquals(Color.RED, colours[0].getForegroundColor());
        assertEquals(0, ((Spanned) english).getSpanStart(colours[0]));
        assertTrue(english.toString().substring(((Spanned) english).getSpanEnd(colours[0]))
                .startsWith(" (1.11) is a set of useful tools"));

        click(activity.findViewById(R.id.de));
        assertTrue(info(AppTestRule.restart(activity)).contains("ist eine Gruppe nützlicher Tools"));
    }

    /**
     * Moves the pager to page index 2 and idles so that page's views exist before the ld_info
     * lookup.
     */
    private static View showInfo(MainActivity activity) {
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        idle();
        return activity.findViewById(R.id.ld_info);
    }

    private static String info(MainActivity activity) {
        return text(showInfo(activity));
    }

    /**
     * Clicking the field opens a TimePickerDialog. Setting the time and pressing the positive
     * button sends the value to the app's time listener.
     */
    private static void pickTime(EditText field, int hour, int minute) {
        click(field);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Casts whatever dialog was shown last. Callers use it right after an action that opens an
     * alert.
     */
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
