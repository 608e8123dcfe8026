/*
 * Builds one pager page, and its content is chosen by the index kept in its ViewModel. newInstance
 * stores the index in the arguments, onCreate copies it into PageViewModel, and onCreateView
 * builds the settings, diary or info view from it. When the host activity was launched with the
 * OPEN_DIARY_ADD_NEW action, the pager jumps to the diary page and the diary opens its new-dream
 * form. The fragment also shows the dialog that defines a six-character PIN, whose MD5 digest is
 * saved in settings. A static flag shared by all instances stops a second such dialog from
 * opening.
 */
package com.valsavan.luciddream.ui.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.valsavan.luciddream.R;
import com.valsavan.luciddream.service.SettingsKey;
import com.valsavan.luciddream.service.db.SettingsService;
import com.valsavan.luciddream.ui.main.view.DiaryFactory;
import com.valsavan.luciddream.ui.main.view.InfoFactory;
import com.valsavan.luciddream.ui.main.view.SettingsFactory;
import com.valsavan.luciddream.ui.main.view.VoidFunction;
import com.valsavan.luciddream.utils.LangUtils;
import com.valsavan.luciddream.utils.MD5Utils;

public class PlaceholderFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Static, so it is shared by every page instance. It is set while the PIN definition dialog is
     * showing and cleared by the OK click, by cancel, or by setPinWindowClosed.
     */
    private static Boolean pinWindowOpened = Boolean.FALSE;

    public static void setPinWindowClosed() {
        PlaceholderFragment.pinWindowOpened = Boolean.FALSE;
    }

    private PageViewModel pageViewModel;
    private View root = null;
    /**
     * TRUE only while the dialog's PIN field holds exactly six characters; the OK button checks it
     * before saving anything.
     */
    private Boolean acceptPin;

    /**
     * Index 0 builds the settings view, 1 the diary and 2 the info view, as chosen in
     * createAppView.
     */
    public static PlaceholderFragment newInstance(int index) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * When the activity's intent carries OPEN_DIARY_ADD_NEW, switches the pager to item 1, the
     * diary page. If the pager is not found, nothing happens.
     */
    private void handleReminder() {
        Intent intent = getActivity().getIntent();
        if (intent != null && "OPEN_DIARY_ADD_NEW".equals(intent.getAction())) {
            ViewPager viewPager = getActivity().findViewById(R.id.view_pager);
            if (viewPager != null) {
                viewPager.setCurrentItem(1);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView(getContext());
    }

    /**
     * Needs root from onCreateView, which runs before onResume. If the root has no inducer button,
     * nothing changes. If the inducer is not marked as started in settings, the label is reset to
     * its translation, which is looked up by the button's resource id turned into a string.
     */
    private void refreshView(Context context) {
        Button button = root.findViewById(R.id.wild_inducer_button);
        if (button != null) {
            SettingsService settingsService = SettingsService.getInstance(getContext());
            Boolean started = settingsService.getValueAsBoolean(SettingsKey.INDUCER_STARTED);
            if (!Boolean.TRUE.equals(started)) {
                String lang = LangUtils.getLang(context);
                String buttonId = String.valueOf(R.id.wild_inducer_button);
                button.setText(LangUtils.getTranslation(buttonId, lang));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so the stored index survives recreation of the fragment.
        pageViewModel = new ViewModelProvider(this).get(PageViewModel.class);
        handleReminder();
        // Without arguments, the page falls back to index 0.
        int index = 0;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(index);
    }

    /**
     * Acts only when no PIN is stored and no dialog is open; otherwise it returns without calling
     * method. After a confirmed six-character entry, the MD5 digest is stored, the diary is marked
     * as unlocked, the dialog closes, and only then does method run.
     */
    public void providePin(VoidFunction method) {
        SettingsService settingsService = SettingsService.getInstance(getContext());

        if (!settingsService.hasValue(SettingsKey.PIN) && !PlaceholderFragment.pinWindowOpened) {

            acceptPin = Boolean.FALSE;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.dialog_pin, null);

            builder.setView(dialogLayout);

            String lang = LangUtils.getLang(getContext());
            TextView textView = dialogLayout.findViewById(R.id.definePIN);
            if (textView != null) {
                textView.setText(LangUtils.getTranslation("definePIN", lang));
            }
            EditText editText = dialogLayout.findViewById(R.id.password);
            // The null listener is replaced in the show listener below, so clicking OK with a
            // wrong-length entry does not dismiss the dialog by default.
            AlertDialog alertDialog = builder.setPositiveButton(android.R.string.ok, null).create();

            editText.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // For example, "12345" leaves acceptPin FALSE, "123456" makes it TRUE, and a
                    // seventh character makes it FALSE again.
                    if (editText.getText().toString().length() == 6) {
                        acceptPin = Boolean.TRUE;
                    } else {
                        acceptPin = Boolean.FALSE;
                    }
                }
            });

            // The positive button only exists once the dialog is shown, so its click handler is
            // attached here.
            alertDialog.setOnShowListener(dialogInterface -> {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(view -> {
                    if (acceptPin) {
                        String pin = editText.getText().toString();
                        String calcMD5pin = MD5Utils.calcMD5(pin);
                        settingsService.setValue(SettingsKey.PIN, calcMD5pin);
                        DiaryFactory.setDiaryPinProvided(true);
                        alertDialog.dismiss();

                        method.act();
                    }

                    PlaceholderFragment.pinWindowOpened = Boolean.FALSE;
                });
            });

            // Back press or an outside touch clears the flag, so a later call can open the dialog
            // again.
            alertDialog.setOnCancelListener(dialog -> PlaceholderFragment.pinWindowOpened = Boolean.FALSE);

            // Set before show, so a call made while the dialog is up is turned away by the check
            // above.
            PlaceholderFragment.pinWindowOpened = Boolean.TRUE;
            alertDialog.show();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        handleReminder();
        int index = pageViewModel.getIndex();
        Intent intent = getActivity().getIntent();
        // Derived from the same intent action that handleReminder checks; it tells the diary page
        // to open its new-dream form.
        boolean addNew = intent != null && "OPEN_DIARY_ADD_NEW".equals(intent.getAction());
        createAppView(inflater, container, index, intent, addNew);
        return root;
    }

    /**
     * An index other than 0, 1 or 2 leaves root unchanged, which is null on a fresh fragment.
     */
    private void createAppView(LayoutInflater inflater, ViewGroup container, int index, Intent intent, boolean addNew) {
        switch (index) {
            case 0:
                root = SettingsFactory.getSettings(inflater, container, getActivity());
                break;
            case 1:
                root = DiaryFactory.getDiary(inflater, container, getActivity(), addNew, intent, this);
                break;
            case 2:
                root = InfoFactory.getInfo(inflater, container, getActivity());
        }
    }
}
