/*
 * Holds an in-memory table of UI strings in English, Polish and German, built lazily and looked up
 * by joining a language code to a key. Keys are either an R.id value in decimal or a plain name
 * such as "save", and tab titles live in a separate map keyed by code plus tab index. Each lookup
 * method first calls init, which fills every collection on first use, while getLang reads the
 * chosen code from SettingsService and falls back to English. translateGroup walks the registered
 * view ids and writes the matching string into each view it finds.
 */
package com.valsavan.luciddream.utils;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valsavan.luciddream.R;
import com.valsavan.luciddream.service.SettingsKey;
import com.valsavan.luciddream.service.db.SettingsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LangUtils {
    /**
     * Codes are joined to keys with no separator, so "en" + "save" gives the key "ensave".
     */
    public static final String PL = "pl";
    public static final String EN = "en";
    public static final String DE = "de";

    /**
     * View ids that translateGroup rewrites; an id gets its text set there only if it is added to
     * this list. It is public and mutable, and init treats a null or empty list as a reason to
     * rebuild everything.
     */
    public static List<Integer> SETTINGS = new ArrayList<>();
    /**
     * Tab titles keyed by language code plus the tab position as a string, e.g. "de1".
     */
    private static Map<String, String> TAB_TRANSLATIONS = new HashMap<>();
    /**
     * All other strings, keyed by language code plus either an R.id value in decimal or a literal
     * name.
     */
    private static Map<String, String> TRANSLATIONS = new HashMap<>();

    /**
     * Returns the field itself, so changes a caller makes to the map affect every later tab
     * lookup.
     */
    public static Map<String, String> getTabTranslations() {
        init();
        return TAB_TRANSLATIONS;
    }

    /**
     * The stored value is returned unchecked; a code other than pl, en or de makes every later
     * lookup return null.
     */
    public static String getLang(Context context) {
        SettingsService service = SettingsService.getInstance(context);
        String lang = EN;
        if (service.hasValue(SettingsKey.LANG)) {
            lang = service.getValue(SettingsKey.LANG);
        }
        return lang;
    }

    /**
     * The view must be a root containing the registered ids; an id missing from its hierarchy
     * gives null from findViewById, fails both instanceof tests and is skipped.
     */
    public static void translateGroup(View view, String lang) {
        init();

        for (Integer id: SETTINGS) {
            View v = view.findViewById(id);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                // Concatenating the int id yields its decimal form, the same form initSettings
                // used to build the keys; a missing entry passes null to setText.
                tv.setText(TRANSLATIONS.get(lang + id));
            } else if (v instanceof Button) {
                Button button = (Button) v;
                button.setText(TRANSLATIONS.get(lang + id));
            }
        }
    }

    /**
     * Registers each translatable view id in SETTINGS and stores its three translations. Entries
     * put without a SETTINGS.add, such as the buttons and the "_stop" keys, are never set by
     * translateGroup and can only be read through getTranslation, passing the id in decimal or the
     * literal name.
     */
    private static void initSettings() {
        SETTINGS.add(R.id.wild_settings_label);
        TRANSLATIONS.put(EN + R.id.wild_settings_label, "WILD settings");
        TRANSLATIONS.put(PL + R.id.wild_settings_label, "Ustawienia WILD");
        TRANSLATIONS.put(DE + R.id.wild_settings_label, "WILD Einstellungen");

        SETTINGS.add(R.id.inducer_delay_label);
        TRANSLATIONS.put(EN + R.id.inducer_delay_label, "Induction delay (min)");
        TRANSLATIONS.put(PL + R.id.inducer_delay_label, "Opóźnienie indukcji (min)");
        TRANSLATIONS.put(DE + R.id.inducer_delay_label, "Induktionsverzögerung (min)");

        SETTINGS.add(R.id.induction_interval_label);
        TRANSLATIONS.put(EN + R.id.induction_interval_label, "Induction interval (min)");
        TRANSLATIONS.put(PL + R.id.induction_interval_label, "Interwał indukcji (min)");
        TRANSLATIONS.put(DE + R.id.induction_interval_label, "Induktionsintervall (min)");

        SETTINGS.add(R.id.vibration_strength_label);
        TRANSLATIONS.put(EN + R.id.vibration_strength_label, "Vibration strength");
        TRANSLATIONS.put(PL + R.id.vibration_strength_label, "Siła wibracji");
        TRANSLATIONS.put(DE + R.id.vibration_strength_label, "Vibrationsfestigkeit");

        SETTINGS.add(R.id.iterations_label);
        TRANSLATIONS.put(EN + R.id.iterations_label, "Iterations");
        TRANSLATIONS.put(PL + R.id.iterations_label, "Iteracje");
        TRANSLATIONS.put(DE + R.id.iterations_label, "Iterationen");

        SETTINGS.add(R.id.iterations_label);
        TRANSLATIONS.put(EN + R.id.iterations_label, "Iterations");
        TRANSLATIONS.put(PL + R.id.iterations_label, "Iteracje");
        TRANSLATIONS.put(DE + R.id.iterations_label, "Iterationen");

        SETTINGS.add(R.id.sound_vibration_label);
        TRANSLATIONS.put(EN + R.id.sound_vibration_label, "Sound / Vibration");
        TRANSLATIONS.put(PL + R.id.sound_vibration_label, "Dźwięk / Wibracje");
        TRANSLATIONS.put(DE + R.id.sound_vibration_label, "Ton / Vibration");

        SETTINGS.add(R.id.use_notification_label);
        TRANSLATIONS.put(EN + R.id.use_notification_label, "Use notification");
        TRANSLATIONS.put(PL + R.id.use_notification_label, "Użyj powiadomienia");
        TRANSLATIONS.put(DE + R.id.use_notification_label, "Benachrichtigung verwenden");

        // No SETTINGS.add here, so translateGroup leaves this button alone; its text is reachable
        // only via getTranslation with the id as a decimal string.
        TRANSLATIONS.put(EN + R.id.wild_inducer_button, "Start WILD inducer");
        TRANSLATIONS.put(PL + R.id.wild_inducer_button, "Uruchom indukcję WILD");
        TRANSLATIONS.put(DE + R.id.wild_inducer_button, "Starte WILD Induktor");

        // Literal key with no view id: getTranslation("wild_inducer_button_stop", "en") looks up
        // "enwild_inducer_button_stop".
        TRANSLATIONS.put(EN + "wild_inducer_button_stop", "Stop WILD inducer");
        TRANSLATIONS.put(PL + "wild_inducer_button_stop", "Zatrzymaj indukcję WILD");
        TRANSLATIONS.put(DE + "wild_inducer_button_stop", "Stoppen WILD Induktor");

        SETTINGS.add(R.id.diary_reminder_label);
        TRANSLATIONS.put(EN + R.id.diary_reminder_label, "Diary reminder");
        TRANSLATIONS.put(PL + R.id.diary_reminder_label, "Przypomnienie o dzienniku snów");
        TRANSLATIONS.put(DE + R.id.diary_reminder_label, "Tagebuch-Erinnerung");

        SETTINGS.add(R.id.diary_reminder_label);
        TRANSLATIONS.put(EN + R.id.diary_reminder_label, "Diary reminder");
        TRANSLATIONS.put(PL + R.id.diary_reminder_label, "Przypomnienie o dzienniku snów");
        TRANSLATIONS.put(DE + R.id.diary_reminder_label, "Tagebuch-Erinnerung");

        SETTINGS.add(R.id.rt_settings_label);
        TRANSLATIONS.put(EN + R.id.rt_settings_label, "Reality test settings");
        TRANSLATIONS.put(PL + R.id.rt_settings_label, "Ustawienia testów rzeczywistości");
        TRANSLATIONS.put(DE + R.id.rt_settings_label, "Reality-Test-Einstellungen");

        TRANSLATIONS.put(EN + R.id.reality_test_button, "Enable reality check reminder");
        TRANSLATIONS.put(PL + R.id.reality_test_button, "Włącz testy rzeczywistości");
        TRANSLATIONS.put(DE + R.id.reality_test_button, "Reality-Check-Erinnerung aktivieren");

        TRANSLATIONS.put(EN + "reality_test_button_stop", "Disable reality check reminder");
        TRANSLATIONS.put(PL + "reality_test_button_stop", "Wyłącz testy rzeczywistości");
        TRANSLATIONS.put(DE + "reality_test_button_stop", "Reality-Check-Erinnerung deaktivieren");

        TRANSLATIONS.put(EN + R.id.diary_reminder_button, "Enable diary reminder");
        TRANSLATIONS.put(PL + R.id.diary_reminder_button, "Włącz przypomnienia o dzienniku snów");
        TRANSLATIONS.put(DE + R.id.diary_reminder_button, "Tagebucherinnerung aktivieren");

        TRANSLATIONS.put(EN + "diary_reminder_button_stop", "Disable diary reminder");
        TRANSLATIONS.put(PL + "diary_reminder_button_stop", "Wyłącz przypomnienia o dzienniku snów");
        TRANSLATIONS.put(DE + "diary_reminder_button_stop", "Tagebucherinnerung deaktivieren");

        SETTINGS.add(R.id.rt_count);
        TRANSLATIONS.put(EN + R.id.rt_count, "Number of reality tests");
        TRANSLATIONS.put(PL + R.id.rt_count, "Liczba testów rzeczywistości");
        TRANSLATIONS.put(DE + R.id.rt_count, "Anzahl der Realitätstests");

        SETTINGS.add(R.id.rt_start_time);
        TRANSLATIONS.put(EN + R.id.rt_start_time, "Reality tests start time");
        TRANSLATIONS.put(PL + R.id.rt_start_time, "Zacznij testy rzeczywistości o");
        TRANSLATIONS.put(DE + R.id.rt_start_time, "Startzeit der Realitätstests");

        SETTINGS.add(R.id.rt_stop_time);
        TRANSLATIONS.put(EN + R.id.rt_stop_time, "Reality tests end time");
        TRANSLATIONS.put(PL + R.id.rt_stop_time, "Zakończ testy rzeczywistości o");
        TRANSLATIONS.put(DE + R.id.rt_stop_time, "Realitätstests Endzeit");

        TRANSLATIONS.put(EN + "reset_app", "Reset application");
        TRANSLATIONS.put(PL + "reset_app", "Resetuj aplikację");
        TRANSLATIONS.put(DE + "reset_app", "Setzen die Anwendung zurück");

        SETTINGS.add(R.id.diary_settings_label);
        TRANSLATIONS.put(EN + R.id.diary_settings_label, "Dream diary settings");
        TRANSLATIONS.put(PL + R.id.diary_settings_label, "Ustawienia dziennika snów");
        TRANSLATIONS.put(DE + R.id.diary_settings_label, "Einstellungen des Traumtagebuchs");

        TRANSLATIONS.put(EN + "reset_app_question", "Do you want to reset application? This will allow you to provide new PIN, but will also remove all diary items.");
        TRANSLATIONS.put(PL + "reset_app_question", "Czy chcesz zresetować aplikację? Umożliwi to podanie nowego kodu PIN, ale usunie również wszystkie elementy dziennika.");
        TRANSLATIONS.put(DE + "reset_app_question", "Möchten Sie die Anwendung zurücksetzen? Dadurch können Sie eine neue PIN bereitstellen, aber auch alle Tagebucheinträge entfernen.");
    }

    /**
     * Three tabs per language, indexed 0 to 2; e.g. "pl" + "1" gives "Dziennik".
     */
    private static void initTabs() {
        TAB_TRANSLATIONS.put(EN+"0", "Settings");
        TAB_TRANSLATIONS.put(EN+"1", "Diary");
        TAB_TRANSLATIONS.put(EN+"2", "Info");
        TAB_TRANSLATIONS.put(DE+"0", "Einstellungen");
        TAB_TRANSLATIONS.put(DE+"1", "Traumbuch");
        TAB_TRANSLATIONS.put(DE+"2", "Info");
        TAB_TRANSLATIONS.put(PL+"0", "Ustawienia");
        TAB_TRANSLATIONS.put(PL+"1", "Dziennik");
        TAB_TRANSLATIONS.put(PL+"2", "Info");
    }

    /**
     * Diary screen strings under literal keys only, so none of them enter SETTINGS or are set by
     * translateGroup.
     */
    private static void initDiaryTranslations() {
        TRANSLATIONS.put(EN + "definePINButton", "Define your PIN");
        TRANSLATIONS.put(PL + "definePINButton", "Zdefiniuj swój PIN");
        TRANSLATIONS.put(DE + "definePINButton", "Definieren Sie Ihre PIN");

        TRANSLATIONS.put(EN + "provide_pin", "Please provide your PIN");
        TRANSLATIONS.put(PL + "provide_pin", "Podaj swój PIN");
        TRANSLATIONS.put(DE + "provide_pin", "Bitte geben Sie Ihre PIN an");

        TRANSLATIONS.put(EN + "remove", "REMOVE");
        TRANSLATIONS.put(PL + "remove", "USUŃ");
        TRANSLATIONS.put(DE + "remove", "LÖSCHEN");

        TRANSLATIONS.put(EN + "edit", "EDIT");
        TRANSLATIONS.put(PL + "edit", "EDYTUJ");
        TRANSLATIONS.put(DE + "edit", "BEARBEITEN");

        TRANSLATIONS.put(EN + "ld_occurred", "Lucid dream occurred");
        TRANSLATIONS.put(PL + "ld_occurred", "Wystąpił świadomy sen");
        TRANSLATIONS.put(DE + "ld_occurred", "Es trat ein Klartraum auf");

        TRANSLATIONS.put(EN + "dream_date", "Dream date");
        TRANSLATIONS.put(PL + "dream_date", "Data");
        TRANSLATIONS.put(DE + "dream_date", "Datum");

        TRANSLATIONS.put(EN + "dream_title", "Dream title");
        TRANSLATIONS.put(PL + "dream_title", "Tytuł snu");
        TRANSLATIONS.put(DE + "dream_title", "Traumtitel");

        TRANSLATIONS.put(EN + "dream_description", "Dream description");
        TRANSLATIONS.put(PL + "dream_description", "Opis snu");
        TRANSLATIONS.put(DE + "dream_description", "Traumbeschreibung");

        TRANSLATIONS.put(EN + "save", "Save");
        TRANSLATIONS.put(PL + "save", "Zapisz");
        TRANSLATIONS.put(DE + "save", "Speichern");

        TRANSLATIONS.put(EN + "cancel", "Cancel");
        TRANSLATIONS.put(PL + "cancel", "Anuluj");
        TRANSLATIONS.put(DE + "cancel", "Abbrechen");

        TRANSLATIONS.put(EN + "dream_date_missing", "Dream date is not provided");
        TRANSLATIONS.put(PL + "dream_date_missing", "Data snu nie jest podana");
        TRANSLATIONS.put(DE + "dream_date_missing", "Traumdatum ist nicht vorgesehen");

        TRANSLATIONS.put(EN + "title_missing", "Dream title is not provided");
        TRANSLATIONS.put(PL + "title_missing", "Tytuł snu nie jest podany");
        TRANSLATIONS.put(DE + "title_missing", "Traumtitel ist nicht vorgesehen");

        TRANSLATIONS.put(EN + "description_missing", "Dream description is not provided");
        TRANSLATIONS.put(PL + "description_missing", "Opis snuu nie jest podany");
        TRANSLATIONS.put(DE + "description_missing", "Eine Traumbeschreibung ist nicht vorgesehen");

        TRANSLATIONS.put(EN + "pin_incorrect", "PIN is incorrect");
        TRANSLATIONS.put(PL + "pin_incorrect", "Podany PIN jest błędny");
        TRANSLATIONS.put(DE + "pin_incorrect", "PIN ist falsch");

        TRANSLATIONS.put(EN + "provide_correct_pin", "Provided PIN is incorrect, please provide correct pin!");
        TRANSLATIONS.put(PL + "provide_correct_pin", "Podany kod PIN jest nieprawidłowy, podaj prawidłowy kod PIN!");
        TRANSLATIONS.put(DE + "provide_correct_pin", "PIN ist falsch, bbitte korrekte PIN eingeben!");

        TRANSLATIONS.put(EN + "dreamDateHint", "Enter date");
        TRANSLATIONS.put(PL + "dreamDateHint", "Wpisz datę");
        TRANSLATIONS.put(DE + "dreamDateHint", "Datum eingeben");

        TRANSLATIONS.put(EN + "dreamTitleEditTextHint", "Enter dream title");
        TRANSLATIONS.put(PL + "dreamTitleEditTextHint", "Enter dream title");
        TRANSLATIONS.put(DE + "dreamTitleEditTextHint", "Traumtitel eingeben");

        TRANSLATIONS.put(EN + "dreamDescriptionHint", "Dream description");
        TRANSLATIONS.put(PL + "dreamDescriptionHint", "Opis snu");
        TRANSLATIONS.put(DE + "dreamDescriptionHint", "Traumbeschreibung");
    }

    /**
     * Keys already carry the "option" prefix that getOption inserts, so the German key for Sound
     * is "deoptionSound".
     */
    private static void initOptionTranslations() {
        TRANSLATIONS.put(EN + "optionSound", "Sound");
        TRANSLATIONS.put(PL + "optionSound", "Dźwięk");
        TRANSLATIONS.put(DE + "optionSound", "Ton");

        TRANSLATIONS.put(EN + "optionVibration", "Vibration");
        TRANSLATIONS.put(PL + "optionVibration", "Wibracje");
        TRANSLATIONS.put(DE + "optionVibration", "Vibration");

        TRANSLATIONS.put(EN + "optionBoth", "Both");
        TRANSLATIONS.put(PL + "optionBoth", "Oba");
        TRANSLATIONS.put(DE + "optionBoth", "Beide");
    }

    /**
     * The result has one entry per input, in the same order; an unknown option becomes a null
     * entry rather than being dropped.
     */
    public static List<String> getOptions(String lang, String[] list) {
        init();
        List<String> translated = new ArrayList<>();
        for (String option: list) {
            translated.add(getOption(lang, option));
        }
        return translated;
    }

    /**
     * Arguments are key then lang, the reverse of getOption; a null lang is concatenated as
     * "null", which matches no key and returns null.
     */
    public static String getTranslation(String key, String lang) {
        init();
        return TRANSLATIONS.get(lang + key);
    }

    public static String getOption(String lang, String option) {
        init();
        // E.g. lang "pl" and option "Both" give the key "ploptionBoth" and return "Oba".
        return TRANSLATIONS.get(lang + "option" + option);
    }

    /**
     * Public, unlike the other fillers; if it runs before init, init still rebuilds because
     * TAB_TRANSLATIONS is still empty, and the map holding these entries is replaced by a freshly
     * filled one.
     */
    public static void initServicesTranslations() {
        TRANSLATIONS.put(EN + "rememberRecordDream", "Remember to record your dream");
        TRANSLATIONS.put(PL + "rememberRecordDream", "Pamiętaj, aby zapisać swój sen");
        TRANSLATIONS.put(DE + "rememberRecordDream", "Denken Sie daran, Ihren Traum aufzuzeichnen");

        TRANSLATIONS.put(EN + "areYouDreaming", "Are you dreaming now?");
        TRANSLATIONS.put(PL + "areYouDreaming", "Śnisz teraz?");
        TRANSLATIONS.put(DE + "areYouDreaming", "Träumst du jetzt?");
    }

    /**
     * PIN prompt text; the puts run in a different language order than elsewhere, but each key is
     * distinct, so order has no effect.
     */
    private static void initDialog() {
        TRANSLATIONS.put(EN + "definePIN", "Please define 6 digit pin to protect you diary. You will not have a possibility to recover your password, in case you loose it.");
        TRANSLATIONS.put(DE + "definePIN", "Bitte definieren Sie eine 6-stellige PIN, um Ihr Tagebuch zu schützen. Sie haben keine Möglichkeit, Ihr Passwort wiederherzustellen, falls Sie es verlieren.");
        TRANSLATIONS.put(PL + "definePIN", "Zdefiniuj 6-cyfrowy kod PIN, aby chronić swój dziennik. Nie będziesz mieć możliwości odzyskania hasła w przypadku jego utraty.");
    }

    /**
     * Rebuilds every collection when any one of them is null or empty, so a partly cleared state
     * is always restored as a whole.
     */
    private static void init() {
        if (TRANSLATIONS == null || TRANSLATIONS.keySet().isEmpty() ||
                TAB_TRANSLATIONS == null || TAB_TRANSLATIONS.keySet().isEmpty() ||
                SETTINGS == null || SETTINGS.isEmpty()) {

            // Fresh collections are assigned before filling, so leftover entries are discarded and
            // SETTINGS does not keep ids from an earlier build.
            SETTINGS = new ArrayList<>();
            TAB_TRANSLATIONS = new HashMap<>();
            TRANSLATIONS = new HashMap<>();

            // Each filler writes its own keys, so their order does not change the result; a later
            // put of an existing key would simply overwrite the earlier value.
            initTabs();
            initSettings();
            initDiaryTranslations();
            initOptionTranslations();
            initServicesTranslations();
            initDialog();
        }
    }
}
