/*
 * Walks the diary page as a user would: defining a six-digit PIN, unlocking, adding, editing and
 * removing dreams, and opening the new-dream form from the reminder's intent. Each step taps or
 * types on a real MainActivity and then idles the main looper. The test then checks which layout
 * is visible and what DiaryService stores. definePin and unlock chain together so that a test can
 * begin at the unlocked list, and AppTestRule resets the static PIN and form state before each
 * test.
 */
package com.valsavan.luciddream.ui;

import static com.valsavan.luciddream.AppTestRule.click;
import static com.valsavan.luciddream.AppTestRule.idle;
import static com.valsavan.luciddream.AppTestRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.valsavan.luciddream.AppTestRule;
import com.valsavan.luciddream.MainActivity;
import com.valsavan.luciddream.R;
import com.valsavan.luciddream.model.DreamItem;
import com.valsavan.luciddream.service.SettingsKey;
import com.valsavan.luciddream.service.db.DiaryService;
import com.valsavan.luciddream.service.db.SettingsService;
import com.valsavan.luciddream.utils.DateUtils;
import com.valsavan.luciddream.utils.MD5Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiaryTest {
    @Rule
    public final AppTestRule app = new AppTestRule();

    private static final String PIN = "123456";

    @Test
    public void definePinStoresItsMd5AfterSixDigits() {
        MainActivity activity = AppTestRule.startApp();
        // With no PIN stored, the page shows the define-PIN layout.
        assertShown(activity, R.id.definePINLayout);
        Button define = activity.findViewById(R.id.definePINButton);
        assertEquals("Define your PIN", define.getText().toString());

        click(define);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(dialog.findViewById(R.id.definePIN)).startsWith("Please define 6 digit pin"));
        EditText password = dialog.findViewById(R.id.password);
        // Five digits are refused: the dialog stays open and nothing is stored.
        password.setText("12345");
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(dialog.isShowing());
        assertFalse(settings(activity).hasValue(SettingsKey.PIN));

        password.setText(PIN);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        // The PIN is kept as its MD5 text, not as the digits.
        assertEquals(MD5Utils.calcMD5(PIN), settings(activity).getValue(SettingsKey.PIN));
        // Once the PIN is defined, the page asks for it.
        assertShown(activity, R.id.diary_list_pin_layout);
    }

    @Test
    public void rightPinUnlocksWrongOneWarnsAndLockReturnsToPin() {
        MainActivity activity = definePin();
        assertEquals("Please provide your PIN", text(activity.findViewById(R.id.section_label)));
        EditText pin = activity.findViewById(R.id.editTextNumberPassword);

        // Typing alone, with no button, triggers the check, and idling lets the posted work run.
        pin.setText("654321");
        idle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertEquals("PIN is incorrect", shadowOf(warning).getTitle().toString());
        // The warning's negative button clears the field and leaves the PIN layout shown.
        click(warning.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("", pin.getText().toString());
        assertShown(activity, R.id.diary_list_pin_layout);

        pin.setText(PIN);
        idle();
        assertShown(activity, R.id.diary_list_layout);

        // Closing the diary clears the field and locks the diary again.
        click(activity.findViewById(R.id.close_diary));
        assertEquals("", pin.getText().toString());
        assertShown(activity, R.id.diary_list_pin_layout);
    }

    @Test
    public void addChecksTheFormStoresTheDreamAndListsNewestFirst() {
        MainActivity activity = unlock(definePin());

        click(activity.findViewById(R.id.diary_add));
        assertShown(activity, R.id.edit_diary_layout);
        EditText date = activity.findViewById(R.id.dreamDate);
        // A new form is dated today.
        assertEquals(DateUtils.format(new Date()), date.getText().toString());
        // Save refuses an empty title and then an empty description, each time with a toast, and
        // stores nothing.
        click(activity.findViewById(R.id.save));
        assertEquals("Dream title is not provided", ShadowToast.getTextOfLatestToast());
        setText(activity, R.id.dreamTitleEditText, "Flying");
        click(activity.findViewById(R.id.save));
        assertEquals("Dream description is not provided", ShadowToast.getTextOfLatestToast());
        assertTrue(DiaryService.getInstance(activity).getData().isEmpty());

        setText(activity, R.id.dreamDescription, "Over the sea");
        // Ticking the box marks this dream as lucid.
        click(activity.findViewById(R.id.checkboxLD));
        click(activity.findViewById(R.id.save));
        assertShown(activity, R.id.diary_list_layout);

        click(activity.findViewById(R.id.diary_add));
        click(date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0 here, so month 0 is January and the field reads 2026-01-05.
        picker.updateDate(2026, 0, 5);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("2026-01-05", date.getText().toString());
        setText(activity, R.id.dreamTitleEditText, "Old house");
        setText(activity, R.id.dreamDescription, "Rooms");
        click(activity.findViewById(R.id.save));

        click(activity.findViewById(R.id.diary_add));
        setText(activity, R.id.dreamTitleEditText, "Never stored");
        // Cancel drops the form, so the third title is never stored.
        click(activity.findViewById(R.id.cancel));
        assertShown(activity, R.id.diary_list_layout);

        List<DreamItem> stored = DiaryService.getInstance(activity).getData();
        // Two dreams are stored, newest first: today's Flying comes before 2026-01-05.
        assertEquals(2, stored.size());
        assertTrue(stored.get(0).isLd());
        assertEquals("Over the sea", stored.get(0).getContent());
        ListView list = activity.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // Each row shows the date and title, and the lucid icon is visible for Flying and
        // invisible for the plain dream.
        assertEquals(DateUtils.format(new Date()) + " Flying", text(row(list, 0).findViewById(R.id.dreamTitle)));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.lucidDreamIco).getVisibility());
        assertEquals("2026-01-05 Old house", text(row(list, 1).findViewById(R.id.dreamTitle)));
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.lucidDreamIco).getVisibility());
        // A scrolled list hands the plain dream's row back for the lucid one: its mark shows again.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, row(list, 1), list).findViewById(R.id.lucidDreamIco).getVisibility());
    }

    @Test
    public void editUpdatesTheRowAndRemoveDeletesIt() {
        MainActivity activity = unlock(definePin());
        addDream(activity, "First", "One");
        addDream(activity, "Second", "Two");
        ListView list = activity.findViewById(R.id.listview);

        // Both dreams are dated today, so Second, with the larger id, is row 0 and First is row 1;
        // popup item 0 opens the entry for editing.
        choose(row(list, 1).findViewById(R.id.dreamTitle), 0);
        assertShown(activity, R.id.edit_diary_layout);
        EditText title = activity.findViewById(R.id.dreamTitleEditText);
        assertEquals("First", title.getText().toString());
        title.setText("First, edited");
        click(activity.findViewById(R.id.save));

        List<DreamItem> stored = DiaryService.getInstance(activity).getData();
        assertEquals(2, stored.size());
        // There are still two rows, because the edit updated First in place.
        assertEquals("First, edited", stored.get(1).getTitle());
        assertTrue(text(row(list, 1).findViewById(R.id.dreamTitle)).endsWith(" First, edited"));

        // Popup item 1 removes the entry, so Second is gone from both the store and the list.
        choose(row(list, 0).findViewById(R.id.dreamTitle), 1);
        assertEquals(1, DiaryService.getInstance(activity).getData().size());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(text(row(list, 0).findViewById(R.id.dreamTitle)).endsWith(" First, edited"));
    }

    @Test
    public void reminderIntentOpensTheNewDreamFormAndSavingStoresIt() {
        // A PIN is defined first, and the intent is then used for a new start, as the reminder's
        // content intent does.
        MainActivity first = definePin();
        Intent intent = new Intent(first, MainActivity.class).setAction("OPEN_DIARY_ADD_NEW");
        MainActivity activity = AppTestRule.startApp(intent);

        // Page 1, the diary, is selected with the form open.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertShown(activity, R.id.edit_diary_layout);
        setText(activity, R.id.dreamTitleEditText, "From the reminder");
        setText(activity, R.id.dreamDescription, "Noted");
        click(activity.findViewById(R.id.save));

        List<DreamItem> stored = DiaryService.getInstance(activity).getData();
        assertEquals(1, stored.size());
        assertEquals("From the reminder", stored.get(0).getTitle());
        // After use, the action has been cleared from the activity's intent.
        assertNull(activity.getIntent().getAction());
    }

    /**
     * Starts the app and defines the PIN through its dialog, which leaves the PIN entry layout
     * shown.
     */
    private static MainActivity definePin() {
        MainActivity activity = AppTestRule.startApp();
        click(activity.findViewById(R.id.definePINButton));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(PIN);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        return activity;
    }

    /**
     * Types the PIN, which unlocks without a button, and checks that the list is shown.
     */
    private static MainActivity unlock(MainActivity activity) {
        setText(activity, R.id.editTextNumberPassword, PIN);
        assertShown(activity, R.id.diary_list_layout);
        return activity;
    }

    private static void addDream(MainActivity activity, String title, String description) {
        click(activity.findViewById(R.id.diary_add));
        setText(activity, R.id.dreamTitleEditText, title);
        setText(activity, R.id.dreamDescription, description);
        click(activity.findViewById(R.id.save));
    }

    /** Taps the view, which opens the entry's popup, and picks its item at that index. */
    private static void choose(View view, int index) {
        click(view);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Picks the item through the shadow's listener, as a tap on it would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(index));
        idle();
    }

    private static View row(ListView list, int position) {
        // Idles first so that the list lays out rows for any change just made; getChildAt counts
        // the rows on screen.
        idle();
        return list.getChildAt(position);
    }

    private static SettingsService settings(MainActivity activity) {
        return SettingsService.getInstance(activity);
    }

    private static void assertShown(MainActivity activity, int layout) {
        assertEquals(View.VISIBLE, activity.findViewById(layout).getVisibility());
    }

    private static void setText(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // Idles after typing so that work posted by the text change runs before the next check.
        idle();
    }
}
