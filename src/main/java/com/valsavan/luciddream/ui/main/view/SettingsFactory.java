/*
 * Builds the settings screen from an inflated layout and binds each control to a stored value in
 * SettingsService. Number spinners, time fields, the sound spinner and the notification checkbox
 * each read their saved value, or store a default when none exists. Each later edit writes back
 * through saveSettings or setValue. Spinners, time fields and the sound spinner also call
 * TimerHandler.scheduleAlert(0, ...), as do the three start/stop buttons, so the scheduled alerts
 * follow the new settings. The start/stop buttons keep their on/off state in their own label text.
 * Language setup runs last so that translateGroup sees every label already set.
 */
package com.valsavan.luciddream.ui.main.view;

import static com.valsavan.luciddream.service.SettingsKey.DIARY_REMINDER_TIME;
import static com.valsavan.luciddream.service.SettingsKey.FROM_REALITY_CHECK_TIME;
import static com.valsavan.luciddream.service.SettingsKey.INDUCER_INTERVAL;
import static com.valsavan.luciddream.service.SettingsKey.INDUCER_TYPE;
import static com.valsavan.luciddream.service.SettingsKey.INDUCTION_DELAY;
import static com.valsavan.luciddream.service.SettingsKey.ITERATIONS;
import static com.valsavan.luciddream.service.SettingsKey.LANG;
import static com.valsavan.luciddream.service.SettingsKey.REALITY_TEST_COUNT;
import static com.valsavan.luciddream.service.SettingsKey.STRENGTH;
import static com.valsavan.luciddream.service.SettingsKey.TO_REALITY_CHECK_TIME;
import static com.valsavan.luciddream.service.SettingsKey.USE_NOTIFICATION_FOR_WILD;
import static com.valsavan.luciddream.utils.LangUtils.getTranslation;
import static com.valsavan.luciddream.utils.LangUtils.translateGroup;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.valsavan.luciddream.MainActivity;
import com.valsavan.luciddream.R;
import com.valsavan.luciddream.service.DiaryReminderService;
import com.valsavan.luciddream.service.RealityTestService;
import com.valsavan.luciddream.service.SettingsKey;
import com.valsavan.luciddream.service.TimerHandler;
import com.valsavan.luciddream.service.WildInducerService;
import com.valsavan.luciddream.service.db.DiaryService;
import com.valsavan.luciddream.service.db.SettingsService;
import com.valsavan.luciddream.ui.main.PlaceholderFragment;
import com.valsavan.luciddream.utils.DateUtils;
import com.valsavan.luciddream.utils.DialogUtil;
import com.valsavan.luciddream.utils.LangUtils;
import com.valsavan.luciddream.utils.MD5Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsFactory {

    /**
     * Builds and returns the finished settings view; the caller attaches it. The spinner ranges
     * are inclusive, so the interval spinner lists 1 to 15 with 5 preselected when nothing is
     * stored. The diary reminder is the only time field passed optionalValue = true, so it skips
     * the start/end ordering check.
     */
    public static View getSettings(LayoutInflater inflater, ViewGroup container, Activity activity) {
        String lang = LangUtils.getLang(activity);
        View root = inflater.inflate(R.layout.settings, container, false);

        SettingsService settingsService = SettingsService.getInstance(activity);
        addSpinner(root, activity, R.id.inducer_delay, 1, 50, 20, settingsService, INDUCTION_DELAY);
        addSpinner(root, activity, R.id.iterations, 1, 50, 20, settingsService, ITERATIONS);
        addSpinner(root, activity, R.id.reality_test_count, 1, 20, 10, settingsService, REALITY_TEST_COUNT);
        addSpinner(root, activity, R.id.strength, 1, 20, 10, settingsService, STRENGTH);
        addSpinner(root, activity, R.id.inducer_interval, 1, 15, 5, settingsService, INDUCER_INTERVAL);

        addTimePicker(root, activity, R.id.from_reality_check_time, "10:00",
                FROM_REALITY_CHECK_TIME, settingsService, false);

        addTimePicker(root, activity, R.id.to_reality_check_time, "20:00",
                TO_REALITY_CHECK_TIME, settingsService, false);

        addTimePicker(root, activity, R.id.diary_reminder, "08:00", DIARY_REMINDER_TIME, settingsService, true);
        addActionListeners(root, activity, lang);
        addSoundSpinner(root, settingsService, activity);

        addResetButtonHandler(activity, root, lang);
        addUseNotification(settingsService, root);
        addLangSupport(settingsService, root, activity);
        return root;
    }

    /**
     * With no stored language this stores "en" through setLang, and because none was stored
     * before, MainActivity is started again. Otherwise the current view is translated in place
     * with the stored language.
     */
    private static void addLangSupport(SettingsService settingsService, View view, Context activity) {
        ImageButton pl = view.findViewById(R.id.pl);
        ImageButton de = view.findViewById(R.id.de);
        ImageButton en = view.findViewById(R.id.en);

        Map<String, ImageButton> langs = new HashMap<>();
        langs.put("pl", pl);
        langs.put("de", de);
        langs.put("en", en);

        for (String lang : langs.keySet()) {
            ImageButton button = langs.get(lang);
            // Each button captures its own map key, so a tap stores that language code.
            button.setOnClickListener(v -> setLang(settingsService, lang, activity));
        }
        if (!settingsService.hasValue(LANG)) setLang(settingsService, "en", activity);
        else translate(view, settingsService.getValue(LANG));
    }

    private static void setLang(SettingsService settingsService, String lang, Context activity) {
        // A restart is needed only when the language actually changes or none was stored yet;
        // tapping the current language just saves the same value again.
        boolean newLang = !settingsService.hasValue(LANG) || !lang.equals(settingsService.getValue(LANG));
        saveSettings(settingsService, LANG, lang);
        if (newLang)
            activity.startActivity(new Intent(activity, MainActivity.class));
    }

    private static void translate(View root, String lang) {
        translateGroup(root, lang);
    }

    /**
     * A missing value is stored as false, so the key exists from then on and the checkbox starts
     * unchecked. Each toggle writes the new state at once, with no rescheduling.
     */
    private static void addUseNotification(SettingsService settings, View view) {
        boolean useNotification = false;
        if(settings.hasValue(USE_NOTIFICATION_FOR_WILD)) useNotification = settings.getValueAsBoolean(USE_NOTIFICATION_FOR_WILD);
        else settings.setValue(USE_NOTIFICATION_FOR_WILD, false);
        CheckBox checkBox = view.findViewById(R.id.notification);
        checkBox.setChecked(useNotification);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> settings.setValue(USE_NOTIFICATION_FOR_WILD, isChecked));
    }

    /**
     * The wipe runs only after the yes/no dialog confirms it. It empties both the settings and
     * diary stores, clears the in-memory PIN flags, and then starts MainActivity so the screens
     * rebuild from empty storage.
     */
    private static void addResetButtonHandler(Context context, View view, String lang) {
        Button reset = view.findViewById(R.id.reset);
        reset.setText(getTranslation("reset_app", lang));
        reset.setBackgroundColor(Color.RED);
        reset.setTextColor(Color.YELLOW);
        // setTextAlignment exists only from API 17 (JELLY_BEAN_MR1), so older devices keep the
        // default alignment.
        if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.JELLY_BEAN_MR1){
            reset.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }

        reset.setOnClickListener(v -> {
            VoidFunction vf = () -> {
                SettingsService.getInstance(context).clear();
                DiaryService.getInstance(context).clear();
                DiaryFactory.setDiaryPinProvided(false);
                PlaceholderFragment.setPinWindowClosed();
                context.startActivity(new Intent(context, MainActivity.class));
            };
            DialogUtil.getYesNoDialog(getTranslation("reset_app", lang),
                    getTranslation("reset_app_question", lang), context, vf).show();
        });
    }

    /**
     * Only one side of the range is being edited, so the other side is read from its field and the
     * new value replaces the edited side. Equal times pass because only from-after-to fails.
     * Example: from "10:00" and a new end of "9:30" is rejected; a new end of "10:00" is accepted.
     */
    private static boolean validateTimeRange(View root, SettingsKey key, String newValue, boolean optionalValue) {
        if (optionalValue) {
            return true;
        }

        EditText toTime = root.findViewById(R.id.to_reality_check_time);
        EditText fromTime = root.findViewById(R.id.from_reality_check_time);
        String toTimeStr = toTime.getText().toString();
        String fromTimeStr = fromTime.getText().toString();

        if (key == FROM_REALITY_CHECK_TIME) {
            fromTimeStr = newValue;
        } else {
            toTimeStr = newValue;
        }
        return !DateUtils.getTime(fromTimeStr).after(DateUtils.getTime(toTimeStr));
    }

    private static void addDiaryReminderListener(View root, Activity activity, String lang) {
        Button diaryReminderButton = root.findViewById(R.id.diary_reminder_button);
        // The start label's translation key is the numeric resource id turned into a string, while
        // the stop label uses a plain text key.
        String diaryReminderButtonId = String.valueOf(R.id.diary_reminder_button);
        String diaryReminderButtonStop = "diary_reminder_button_stop";

        String startText = getTranslation(diaryReminderButtonId, lang);
        String stopText = getTranslation(diaryReminderButtonStop, lang);
        VoidFunction start = () -> {
            // check if pin provided
            if (!MD5Utils.pinProvided(activity)) {
                DialogUtil.getValidationDialog("Pin is not provided. You cannot use diary reminder until define your pin.", activity).show();
                return;
            }

            checkAlarmPermission(activity);
            DiaryReminderService.start(activity);
            diaryReminderButton.setText(stopText);
            TimerHandler.scheduleAlert(0, activity);
        };
        VoidFunction stop = () -> {
            DiaryReminderService.stop(activity);
            diaryReminderButton.setText(startText);
            TimerHandler.scheduleAlert(0, activity);
        };
        addActionListener(root, R.id.diary_reminder_button, diaryReminderButtonId, diaryReminderButtonStop, start, stop, activity, SettingsKey.DIARY_REMINDER_ENABLED, lang);
    }

    /**
     * All three buttons follow the same pattern. Start checks the exact-alarm permission, starts
     * its service, switches the label to the stop text and reschedules alerts; stop reverses the
     * service and label and reschedules as well.
     */
    private static void addActionListeners(View root, Activity activity, String lang) {
        addDiaryReminderListener(root, activity, lang);

        Button testButton = root.findViewById(R.id.reality_test_button);
        VoidFunction start = () -> {
            checkAlarmPermission(activity);
            RealityTestService.start(activity);
            testButton.setText(getTranslation("reality_test_button_stop", lang));
            TimerHandler.scheduleAlert(0, activity);
        };
        VoidFunction stop = () -> {
            RealityTestService.stop(activity);
            testButton.setText(getTranslation(String.valueOf(R.id.reality_test_button), lang));
            TimerHandler.scheduleAlert(0, activity);
        };
        addActionListener(root, R.id.reality_test_button, String.valueOf(R.id.reality_test_button), "reality_test_button_stop", start, stop, activity, SettingsKey.TEST_REMINDER_STARTED, lang);

        Button inducerButton = root.findViewById(R.id.wild_inducer_button);
        VoidFunction startWild = () -> {
            checkAlarmPermission(activity);
            WildInducerService.start(activity);
            inducerButton.setText(getTranslation("wild_inducer_button_stop", lang));
            TimerHandler.scheduleAlert(0, activity);
        };
        VoidFunction stopWild = () -> {
            WildInducerService.stop(activity);
            inducerButton.setText(getTranslation(String.valueOf(R.id.wild_inducer_button), lang));
            TimerHandler.scheduleAlert(0, activity);
        };
        addActionListener(root, R.id.wild_inducer_button, String.valueOf(R.id.wild_inducer_button), "wild_inducer_button_stop", startWild, stopWild, activity, SettingsKey.INDUCER_STARTED, lang);
    }

    private static void saveSettings(SettingsService settingsService, SettingsKey key, String value) {
        settingsService.setValue(key, value);
    }

    /**
     * The on/off state comes from the button label. The label starts from the stored reminderKey
     * flag, and Boolean.TRUE.equals treats a missing or null value as off. A click runs
     * startAction when the label equals the start text and stopAction when it equals the stop
     * text. Each action sets the opposite label, so the next click takes the other branch. A label
     * matching neither text makes the click do nothing.
     */
    private static void addActionListener(View root, int buttonId, String startId, String stopId, VoidFunction startAction, VoidFunction stopAction, Context context, SettingsKey reminderKey, String lang) {
        Button button = root.findViewById(buttonId);
        String startText = getTranslation(startId, lang);
        String stopText = getTranslation(stopId, lang);
        if (Boolean.TRUE.equals(SettingsService.getInstance(context).getValueAsBoolean(reminderKey))) {
            button.setText(stopText);
        } else {
            button.setText(startText);
        }

        button.setOnClickListener(v -> {
            String clicked = (String) button.getText();
            if (startText.equals(clicked)) {
                startAction.act();
                return;
            }
            if (stopText.equals(clicked)) {
                stopAction.act();
            }
        });
    }

    /**
     * TYPE_NULL keeps the soft keyboard from appearing, so the time is set only through the
     * picker. The picker opens on a click and also when the field gains focus. A missing value is
     * stored as defaultValue before it is shown. clearFocus runs after the text is set.
     */
    private static void addTimePicker(View view, Context context, int id, String defaultValue, SettingsKey key, SettingsService settingsService, boolean optionalValue) {
        EditText etText = view.findViewById(id);
        etText.setInputType(InputType.TYPE_NULL);
        etText.setOnClickListener(v -> onCalendarClick(context, etText, key, settingsService, view, optionalValue));
        etText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                onCalendarClick(context, etText, key, settingsService, view, optionalValue);
            }
        });

        String finalValue = defaultValue;

        if (settingsService.hasValue(key)) {
            finalValue = settingsService.getValue(key);
        } else {
            settingsService.setValue(key, defaultValue);
        }
        etText.setText(finalValue);
        etText.clearFocus();
    }

    @NonNull
    private static TimePickerDialog onCalendarClick(Context context, EditText etText, SettingsKey key, SettingsService settingsService, View view, boolean optionalValue) {
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker = new TimePickerDialog(context, (timePicker, selectedHour, selectedMinute) -> {
            // Only the minute is padded, so 8 hours 5 minutes becomes "8:05", while the stored
            // defaults such as "08:00" carry a leading zero.
            String newValue = selectedHour + ":" + addLeadingZero(selectedMinute);
            if (validateTimeRange(view, key, newValue, optionalValue)) {
                etText.setText(newValue);
                saveSettings(settingsService, key, newValue);
                TimerHandler.scheduleAlert(0, context);
            } else {
                DialogUtil.getValidationDialog("End time should be after start time!", context).show();
            }
        }, hour, minute, true);
        mTimePicker.show();
        return mTimePicker;
    }

    @NonNull
    private static String addLeadingZero(int selectedMinute) {
        if (selectedMinute < 10) {
            return "0" + selectedMinute;
        }
        return String.valueOf(selectedMinute);
    }

    /**
     * The list shows translated labels, but a selection stores the untranslated entry from
     * R.array.inducerType at the same index. The saved value is therefore language-independent and
     * is mapped back through LangUtils.getOption to find the row to preselect.
     */
    private static void addSoundSpinner(View root, SettingsService settingsService, Context activity) {
        String lang = LangUtils.getLang(activity);

        Spinner spinner = root.findViewById(R.id.sound);

        String currentValue = settingsService.getValue(INDUCER_TYPE);
        // NO_VALUE is what getValue gives for an unset type. Vibration is then stored as the
        // default.
        if(currentValue.equals(SettingsService.NO_VALUE)) {
            currentValue = "Vibration";
            settingsService.setValue(INDUCER_TYPE, currentValue);
        }

        String[] soundTypes = activity.getResources().getStringArray(R.array.inducerType);
        List<String> soundTypesTranslated = LangUtils.getOptions(lang, soundTypes);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, soundTypesTranslated);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        int selectedSoundType = soundTypesTranslated.indexOf(LangUtils.getOption(lang, currentValue));
        spinner.setSelection(selectedSoundType);
        spinner.setDropDownWidth(100);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String newVibrationMode = soundTypes[i];
                saveSettings(settingsService, INDUCER_TYPE, newVibrationMode);
                TimerHandler.scheduleAlert(0, activity);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * A stored value must parse as an int, or Integer.parseInt throws NumberFormatException. A
     * missing value is stored as the default in string form. The listener saves the chosen Integer
     * as text and reschedules alerts.
     */
    private static void addSpinner(View view, Context context, int id, int minValue, int maxValue, int defaultValue, SettingsService settingsService, SettingsKey key) {
        Spinner s = view.findViewById(id);
        ArrayList<Integer> values = new ArrayList<>();
        int selectedValue = defaultValue;
        String savedValue;
        if (settingsService.hasValue(key)) {
            savedValue = settingsService.getValue(key);
            selectedValue = Integer.parseInt(savedValue);
        } else {
            settingsService.setValue(key, String.valueOf(selectedValue));
        }

        int selectedId = fillValues(minValue, maxValue, values, selectedValue);

        ArrayAdapter<Integer> adapter = new ArrayAdapter<>(context,
                android.R.layout.simple_spinner_dropdown_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(adapter);
        s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> av, View arg1, int position, long rowId) {
                Object selected = av.getItemAtPosition(position);
                if (selected != null) {
                    saveSettings(settingsService, key, String.valueOf(selected));
                    TimerHandler.scheduleAlert(0, context);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The selection is set after the adapter and listener are attached, using the index from
        // fillValues rather than the value itself.
        s.setSelection(selectedId);
    }

    /**
     * Fills values with minValue..maxValue in order and returns the list index of selectedValue.
     * Example: range 1..15 with value 5 gives index 4. A value outside the range leaves the result
     * at 0, the first option.
     */
    private static int fillValues(int minValue, int maxValue, List<Integer> values, int selectedValue) {
        int selectedId = 0;
        int i = 0;
        for (int option = minValue; option <= maxValue; option++) {
            values.add(option);
            if (option == selectedValue) {
                selectedId = i;
            }
            i++;
        }
        return selectedId;
    }

    /**
     * From Android 12 (API 31, S), if exact alarms are not allowed, the system screen to grant
     * them is opened. Callers do not wait for the result and start their service right away.
     */
    private static void checkAlarmPermission(Activity activity) {
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (!alarmManager.canScheduleExactAlarms()) {
                activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
            }
        }
    }
}
