/*
 * Builds and drives the diary page: one inflated layout with four overlapping panels (dream list,
 * PIN entry, PIN definition prompt and edit form), and showLayout makes only the requested one
 * visible. getDiary inflates the layout, wires save and cancel, and picks the first panel. That is
 * PIN entry or definition while locked, the list when unlocked, or the form when an edit is
 * pending or a new dream was requested. All state is static and persists across page rebuilds:
 * whether the PIN was entered, a draft item kept current by the form's listeners, the id being
 * edited, and an edit flag. Saving checks date, title and content before persisting through
 * DiaryService and returning to the list.
 */
package com.valsavan.luciddream.ui.main.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valsavan.luciddream.R;
import com.valsavan.luciddream.model.DreamItem;
import com.valsavan.luciddream.service.SettingsKey;
import com.valsavan.luciddream.service.db.DiaryService;
import com.valsavan.luciddream.service.db.SettingsService;
import com.valsavan.luciddream.ui.main.PlaceholderFragment;
import com.valsavan.luciddream.ui.main.adapter.DreamAdapter;
import com.valsavan.luciddream.utils.DateUtils;
import com.valsavan.luciddream.utils.LangUtils;
import com.valsavan.luciddream.utils.MD5Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DiaryFactory {
    /**
     * Draft of the form; the form's listeners write every change into it. When the page is rebuilt
     * while isEdit is set, getDiary reopens the form from this draft.
     */
    private static DreamItem tmpItem = new DreamItem();
    /**
     * Set when the typed PIN's digest matches the stored one, or when a new PIN is defined.
     * Cleared by the close button. While it is false, the list panel is not shown by initView,
     * cancel or save.
     */
    private static boolean diaryPinProvided;
    /**
     * Id of the entry being edited, or null for a new dream; getDreamItem copies it into the item
     * it builds for saving.
     */
    private static Long id = null;
    /**
     * Set whenever the form opens and cleared by save or cancel; while it is true, getDiary
     * reopens the form from tmpItem.
     */
    private static boolean isEdit;

    public static void setDiaryPinProvided(boolean diaryPinProvided) {
        DiaryFactory.diaryPinProvided = diaryPinProvided;
    }

    /**
     * Returns the stored MD5 digest of the PIN, which is compared with the digest of the typed
     * input.
     */
    private static String getPin(Activity activity) {
        return SettingsService.getInstance(activity).getValue(SettingsKey.PIN);
    }

    /**
     * Clearing the field on close leaves it shorter than six characters, so the PIN watcher does
     * not show this popup again.
     */
    private static void pinIncorrectPopupMessage(Context context, EditText editText) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        String lang = LangUtils.getLang(context);
        alert.setTitle(LangUtils.getTranslation("pin_incorrect", lang));
        alert.setMessage(LangUtils.getTranslation("provide_correct_pin", lang));
        alert.setNegativeButton("close", (dialogInterface, i) -> {
            editText.getText().clear();
            dialogInterface.dismiss();
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Shows the list panel and reloads the entries; used after delete, save, cancel and a correct
     * PIN.
     */
    private static void goToDiaryActivity(Activity activity, View root){
        showLayout(R.id.diary_list_layout, root);
        loadList(activity, root);
    }

    /**
     * The list is rebuilt after deleting so that the adapter's fixed count matches the remaining
     * data.
     */
    public static void removeDream(DreamItem dreamItem, Activity activity, View root) {
        DiaryService.getInstance(activity).delete(dreamItem);
        goToDiaryActivity(activity, root);
    }

    /**
     * A new adapter is created on every load because DreamAdapter fixes its count when it is
     * constructed.
     */
    private static void loadList(Activity activity, View root) {
        List<DreamItem> list = DiaryService.getInstance(activity).getData();
        ListView listView = root.findViewById(R.id.listview);
        DreamAdapter adapter = new DreamAdapter(activity,
                list,
                root
        );
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Labels are set wherever they are found, in the page root and in the activity's view tree.
     * Hints are set only on fields found through the activity. Views that are not found are
     * skipped.
     */
    private static void addTranslations(Activity activity, View root) {
        String lang = LangUtils.getLang(activity);
        addTVTranslation(activity, root, lang, "ld_occurred", R.id.checkboxLDLabel);
        addTVTranslation(activity, root, lang, "dream_date", R.id.dreamDateLabel);
        addTVTranslation(activity, root, lang, "dream_title", R.id.dreamTitleLabel);
        addTVTranslation(activity, root, lang, "dream_description", R.id.dreamDescriptionLabel);

        EditText dreamDate = activity.findViewById(R.id.dreamDate);
        EditText dreamTitleEditText = activity.findViewById(R.id.dreamTitleEditText);
        EditText dreamDescription = activity.findViewById(R.id.dreamDescription);
        if (dreamDate != null) {
            dreamDate.setHint(LangUtils.getTranslation("dreamDateHint", lang));
        }
        if (dreamTitleEditText != null) {
            dreamTitleEditText.setHint(LangUtils.getTranslation("dreamTitleEditTextHint", lang));
        }
        if (dreamDescription != null) {
            dreamDescription.setHint(LangUtils.getTranslation("dreamDescriptionHint", lang));
        }
    }

    /**
     * Looks up the same id in two places, so a label present in both trees gets the translation in
     * both.
     */
    private static void addTVTranslation(Activity activity, View root, String lang, String key, int id) {
        TextView rootTextView = root.findViewById(id);
        TextView activityTextView = activity.findViewById(id);
        if (rootTextView != null) {
            rootTextView.setText(LangUtils.getTranslation(key, lang));
        }
        if (activityTextView != null) {
            activityTextView.setText(LangUtils.getTranslation(key, lang));
        }
    }

    /**
     * Opens the edit form. A non-null dreamItem is copied into tmpItem and fills the fields; null
     * starts a blank form dated today. The listeners are attached before the fields are filled, so
     * filling them also writes the values into tmpItem.
     */
    public static void goToNewDreamForm(DreamItem dreamItem, View root, Activity activity,
                                        Intent intent) {
        isEdit = true;
        if (dreamItem != null) {
            tmpItem = new DreamItem(dreamItem.getId(), dreamItem.getTitle(), dreamItem.getContent(),
                    dreamItem.isLd(), dreamItem.getDate());
        }
        if (tmpItem == null) {
            tmpItem = new DreamItem();
        }
        showLayout(R.id.edit_diary_layout, root);
        addTranslations(activity, root);
        EditText dreamDate = root.findViewById(R.id.dreamDate);
        CheckBox checkboxLD = root.findViewById(R.id.checkboxLD);
        EditText dreamTitleEditText = root.findViewById(R.id.dreamTitleEditText);
        EditText description = root.findViewById(R.id.dreamDescription);

        checkboxLD.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                tmpItem.setLd(b);
            }
        });

        description.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                tmpItem.setContent(s.toString());
            }
        });

        dreamDate.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                tmpItem.setDate(DateUtils.parse(s.toString()));
            }
        });

        dreamTitleEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                tmpItem.setTitle(s.toString());
            }
        });

        // Keeps the edited entry's id so the item built on save carries it; a new dream resets id
        // to null.
        if (dreamItem != null) {
            dreamDate.setText(DateUtils.format(dreamItem.getDate()));
            checkboxLD.setChecked(dreamItem.isLd());
            dreamTitleEditText.setText(dreamItem.getTitle());
            description.setText(dreamItem.getContent());
            id = dreamItem.getId();
        } else {
            id = null;
            dreamDate.setText(DateUtils.format(new Date()));
            checkboxLD.setChecked(false);
            dreamTitleEditText.setText("");
            description.setText("");
        }

        // Re-wires save with addNew set to false, so getDreamItem then reads the fields through
        // the activity instead of the root.
        initSaveDream(activity, false, root, intent);
    }

    /**
     * createNew picks where the fields are looked up: true searches only this page's root, false
     * searches the whole activity. The date is parsed from the field text, and save rejects the
     * item when the parsed date is null.
     */
    public static DreamItem getDreamItem(Activity activity, View root, boolean createNew) {
        EditText dreamDate = createNew ? root.findViewById(R.id.dreamDate) : activity.findViewById(R.id.dreamDate);
        CheckBox checkboxLD = createNew ? root.findViewById(R.id.checkboxLD) : activity.findViewById(R.id.checkboxLD);
        EditText dreamTitleEditText = createNew ? root.findViewById(R.id.dreamTitleEditText) : activity.findViewById(R.id.dreamTitleEditText);
        EditText description = createNew ? root.findViewById(R.id.dreamDescription) : activity.findViewById(R.id.dreamDescription);
        addTranslations(activity, root);
        return new DreamItem(id, dreamTitleEditText.getText().toString(), description.getText().toString(),
                checkboxLD.isChecked(), DateUtils.parse(dreamDate.getText().toString()));
    }

    /**
     * All four panels must exist in root, because each is hidden before the requested one is
     * shown.
     */
    private static void showLayout(int layoutId, View root) {
        LinearLayout diaryListLayout = root.findViewById(R.id.diary_list_layout);
        LinearLayout pinLayout = root.findViewById(R.id.diary_list_pin_layout);
        LinearLayout editLayout = root.findViewById(R.id.edit_diary_layout);
        LinearLayout definePINLayout = root.findViewById(R.id.definePINLayout);

        diaryListLayout.setVisibility(View.INVISIBLE);
        pinLayout.setVisibility(View.INVISIBLE);
        editLayout.setVisibility(View.INVISIBLE);
        definePINLayout.setVisibility(View.INVISIBLE);

        LinearLayout layout = root.findViewById(layoutId);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * The order matters. initView first picks the lock or list panel, then save and cancel are
     * wired, and last a pending edit (isEdit) or an add-new request replaces that panel with the
     * form. After a rebuild with isEdit set, tmpItem reopens with its unsaved draft values.
     */
    public static View getDiary(LayoutInflater inflater,
                                ViewGroup container,
                                Activity activity,
                                boolean addNew,
                                Intent intent,
                                PlaceholderFragment placeholderFragment) {
        View root = initView(inflater, container, activity, addNew, placeholderFragment);
        initSaveDream(activity, addNew, root, intent);
        initCancel(activity, root);
        if (isEdit) {
            goToNewDreamForm(tmpItem, root, activity, intent);
        } else if (addNew) {
            goToNewDreamForm(null, root, activity, intent);
        }
        return root;
    }

    private static View initView(LayoutInflater inflater, ViewGroup container,
                                 Activity activity,
                                 boolean addNew, PlaceholderFragment placeholderFragment) {
        View root = inflater.inflate(R.layout.diary, container, false);

        initDreamDate(activity, root);

        ImageButton button = root.findViewById(R.id.diary_add);
        // The add button always opens a blank form.
        button.setOnClickListener(v -> {
            goToNewDreamForm(null, root, activity, null);
        });

        // Locked: show PIN entry or definition. Unlocked and not adding: show the list. Unlocked
        // and adding: the panel is left for getDiary, which opens the form.
        if (!diaryPinProvided) {
            goToProvidePinScreen(activity, root, placeholderFragment);
        } else if(!addNew) {
            goToDiaryActivity(activity, root);
        }

        ImageButton close = root.findViewById(R.id.close_diary);
        // Closing locks the diary again and clears the typed PIN before returning to the PIN
        // panel.
        close.setOnClickListener(v -> {
            EditText pinField = root.findViewById(R.id.editTextNumberPassword);
            pinField.setText("");
            setDiaryPinProvided(false);
            goToProvidePinScreen(activity, root, placeholderFragment);
        });

        return root;
    }

    /**
     * With a stored PIN, shows the entry panel and attaches the PIN watcher. Otherwise it shows
     * the define panel, whose button asks the fragment to define a PIN. Once a PIN is defined,
     * this method runs again as the callback, now finds the PIN, and shows the entry panel.
     */
    private static void goToProvidePinScreen(Activity activity, View root, PlaceholderFragment placeholderFragment) {
        SettingsService settingsService = SettingsService.getInstance(activity);
        String lang = LangUtils.getLang(activity);
        if (settingsService.hasValue(SettingsKey.PIN)) {
            TextView section_label = root.findViewById(R.id.section_label);
            section_label.setText(LangUtils.getTranslation("provide_pin", lang));
            showLayout(R.id.diary_list_pin_layout, root);
            initPinEditText(activity, root);
        } else {
            showLayout(R.id.definePINLayout, root);
            Button definePINButton = root.findViewById(R.id.definePINButton);
            definePINButton.setText(LangUtils.getTranslation("definePINButton", lang));
            VoidFunction f = () -> goToProvidePinScreen(activity, root, placeholderFragment);
            definePINButton.setOnClickListener(v -> placeholderFragment.providePin(f));
        }
    }

    /**
     * Cancel drops the pending edit and returns to the list, or to the PIN panel while locked.
     */
    private static void initCancel(Activity activity, View root) {
        Button cancel = root.findViewById(R.id.cancel);
        cancel.setText(LangUtils.getTranslation("cancel", LangUtils.getLang(activity)));
        cancel.setOnClickListener(v -> {
            isEdit = false;
            if (!diaryPinProvided) {
                showLayout(R.id.diary_list_pin_layout, root);
            } else {
                goToDiaryActivity(activity, root);
            }
        });
    }

    /**
     * addNew decides where getDreamItem reads the fields. The checks run in the order date, title,
     * content; the first one that fails shows a toast and nothing is saved. For example, a valid
     * date with an empty title and empty content shows only title_missing.
     */
    private static void initSaveDream(Activity activity, boolean addNew, View root, Intent intent) {
        Button save = root.findViewById(R.id.save);
        String lang = LangUtils.getLang(activity);
        save.setText(LangUtils.getTranslation("save", lang));
        save.setOnClickListener(v -> {
            DreamItem dreamItem = DiaryFactory.getDreamItem(activity, root, addNew);

            if (dreamItem.getDate() == null) {
                int duration = Toast.LENGTH_LONG;
                String msg = LangUtils.getTranslation("dream_date_missing", lang);
                Toast.makeText(activity, msg, duration).show();
            } else if (dreamItem.getTitle() == null || "".equals(dreamItem.getTitle())) {
                int duration = Toast.LENGTH_LONG;
                String msg = LangUtils.getTranslation("title_missing", lang);
                Toast.makeText(activity, msg, duration).show();
            } else if (dreamItem.getContent() == null || "".equals(dreamItem.getContent())) {
                int duration = Toast.LENGTH_LONG;
                String msg = LangUtils.getTranslation("description_missing", lang);
                Toast.makeText(activity, msg, duration).show();
            } else {
                isEdit = false;
                DiaryService.getInstance(activity).persist(dreamItem);
                // Clearing the action stops later page rebuilds from reopening a new-dream form,
                // since onCreateView checks this action.
                if (intent != null) {
                    intent.setAction(null);
                }

                if (addNew) {
                    id = dreamItem.getId();
                }

                if (!diaryPinProvided) {
                    showLayout(R.id.diary_list_pin_layout, root);
                } else {
                    goToDiaryActivity(activity, root);
                }
            }
        });
    }

    /**
     * Checked after every edit. A digest matching the stored PIN unlocks the diary and shows the
     * list at once; a non-matching six-character entry shows the error popup. For example, after
     * typing "12" the digest does not match and the length is 2, so nothing happens.
     */
    private static void initPinEditText(Activity activity, View root) {
        EditText editText = root.findViewById(R.id.editTextNumberPassword);
        editText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                String pin = editText.getText().toString();
                String calcMD5pin = MD5Utils.calcMD5(pin);

                if (calcMD5pin != null && calcMD5pin.equals(getPin(activity))) {
                    diaryPinProvided = true;
                    goToDiaryActivity(activity, root);
                } else if (calcMD5pin != null && pin.length() == 6) {
                    pinIncorrectPopupMessage(activity, editText);
                }
            }
        });
    }

    /**
     * TYPE_NULL stops the field from taking typed input; a tap opens a date picker set to today.
     * The chosen date is formatted into the field, and once the form's watchers are attached, that
     * also updates tmpItem.
     */
    private static void initDreamDate(Activity activity, View root) {
        EditText editText = root.findViewById(R.id.dreamDate);
        editText.setInputType(InputType.TYPE_NULL);
        editText.setOnClickListener(v -> {
            final Calendar c = Calendar.getInstance();
            int mDay = c.get(Calendar.DAY_OF_MONTH);
            int mMonth = c.get(Calendar.MONTH);
            int mYear = c.get(Calendar.YEAR);
            DatePickerDialog d = new DatePickerDialog(activity,
                    (view, year, month, day) -> {
                c.set(Calendar.DAY_OF_MONTH, day);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.YEAR, year);
                editText.setText(DateUtils.format(c.getTime()));
            },
                    mYear, mMonth, mDay);
            d.show();
        });
    }
}
