/*
 * Builds the app's info screen by inflating a layout and filling its text view with a help text
 * picked by the current language. The three texts are HTML-formatted static constants, registered
 * in a map by a static initializer that runs once when the class is first used, so the map is
 * filled before getInfo reads it. getInfo asks LangUtils for a language code, looks up the text by
 * that code, parses its tags into styled text and returns the view without attaching it anywhere.
 */
package com.valsavan.luciddream.ui.main.view;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valsavan.luciddream.R;
import com.valsavan.luciddream.utils.LangUtils;

import java.util.HashMap;
import java.util.Map;

public class  InfoFactory {

    /**
     * English help text, kept as an HTML fragment: the b, font and br tags become bold text,
     * colored text and line breaks when Html.fromHtml parses them in getInfo, so line breaks must
     * be written as br tags rather than newline characters.
     */
    private static final String TXT_EN = "<b><font color='red'>Lucid Dream - Toolbox</font> (1.11)</b> is a set of useful tools for you to achieve LD. All data that you provide in this app is stored locally, no other information about you is gathered, for more detail see privacy policy https://policy.example/app-privacy<br/><br/>" +
            "<b>Dream journal</b><br/>" +
            "Dream journal is mandatory for you, to aid lucid dreaming. Writing down your dreams makes your brain more aware of dreaming and forces you to recall them. Use this app to store you dreams every time after wake up.<br/><br/>" +
            "<b>Reality testing</b><br/>" +
            "Very important thing is to increase your consciousness level during the day, this will enhance your awareness during your dreaming state. This application will send you notifications reminding  you about reality testings. My favorite one is to count number of fingers. In a dream it's never five.<br/><br/>" +
            "<b>Induction techniques</b><br/>" +
            "In WILD (wake-initiated lucid dream), you enter REM sleep from wakefulness. You need to lay down and try to not lose your consciousness until you have a hypnagogic hallucination. You may use this app to emit vibrations, to keep you conscious.<br/><br/>"+
            "<b>Troubleshooting</b><br/>" +
            "For some devices vibration (or sound) cannot be emitted when application is not active. In that case you can select check box 'Use notification'. If you choose vibrations in WILD inducer, but application emits notification sound please try to use silent mode";


    /**
     * German counterpart of TXT_EN with the same section order and markup; it is reached only
     * through the "de" key registered below.
     */
    private static final String TXT_DE = "<b><font color='red'>Lucid Dream - Toolbox</font> (1.11)</b> ist eine Gruppe nützlicher Tools, mit denen Sie LD erreichen können. Alle Daten, die Sie in dieser App angeben, werden lokal gespeichert, es werden keine weiteren Informationen über Sie gesammelt, für weitere Details sehen Sie Datenschutz-Bestimmungen https://policy.example/app-privacy<br/><br/>" +
            "<b>Traumtagebuch</b><br/>" +
            "Das Traumtagebuch ist für Sie obligatorisch, um das luzide Träumen zu unterstützen. Das Aufschreiben Ihrer Träume macht Ihr Gehirn bewusster für das Träumen und zwingt Sie, sich an sie zu erinnern. Verwenden Sie diese App, um Ihre Träume jedes Mal nach dem Aufwachen zu speichern.<br/><br/>" +
            "<b>Realitätstest</b><br/>" +
            "Sehr wichtig ist es, Ihr Bewusstseinsniveau während des Tages zu erhöhen, dies wird Ihr Bewusstsein während Ihres Traumzustands verbessern. Diese Anwendung wird Ihnen Benachrichtigungen senden, die Sie an Realitätstests erinnern. MMein Lieblingstest ist Fingerzählen. In einem Traum ist es nie fünf.<br/><br/>" +
            "<b>Induktionstechniken</b><br/>" +
            "Bei WILD (wake-initiated lucid dream) treten Sie aus dem Wachzustand in den REM-Schlaf ein. Sie müssen sich hinlegen und versuchen, Ihr Bewusstsein nicht zu verlieren, bis Sie eine hypnagoge Halluzination haben. Sie können diese App verwenden, um Vibrationen auszusenden, um Sie bei Bewusstsein zu halten.<br/><br/>"+
            "<b>Fehlerbehebung</b><br/>" +
            "For some devices vibration (or sound) cannot be emitted when application is not active. In diesem Fall können Sie das Kontrollkästchen aktivieren 'Benachrichtigung verwenden'. Wenn Sie im WILD-Inducer Vibrationen auswählen, die Anwendung jedoch einen Benachrichtigungston ausgibt, versuchen Sie bitte, den Ruhemodus zu verwenden";

    /**
     * Polish counterpart with the same markup, reached only through the "pl" key.
     */
    private static final String TXT_PL ="<b><font color='red'>Lucid Dream - Toolbox</font> (1.11)</b> to zestaw przydatnych narzędzi do osiągnięcia LD. Wszystkie dane, które podajesz w tej aplikacji, są przechowywane lokalnie, żadne inne informacje o Tobie nie są gromadzone, aby uzyskać więcej informacji, zobacz politykę prywatności https://policy.example/app-privacy<br/><br/>" +
            "<b>Dziennik snów</b><br/>" +
            "Dziennik snów jest dla ciebie obowiązkowy, aby wspomóc świadome śnienie. Zapisywanie snów sprawia, że Twój mózg jest bardziej świadomy snów i w ten sposób rozwijasz pamięć snów. Użyj tej aplikacji do zapisu snów za każdym razem po przebudzeniu.<br/><br/>" +
            "<b>Testy rzeczywistości</b><br/>" +
            "Bardzo ważną rzeczą jest zwiększenie poziomu świadomości w ciągu dnia, to wzmocni twoją świadomość podczas snu. Ta aplikacja wyśle Ci powiadomienia przypominające o testach rzeczywistości. Moim ulubionym testem jest liczenie palców dłoni. We śnie nigdy nie jest ich pięć.<br/><br/>" +
            "<b>Techniki indukcyjne</b><br/>" +
            "W trybie WILD (wake-initiated lucid dream) wchodzisz w fazę snu REM bezpośrednio ze stanu świadomości.Musisz się położyć i starać się nie stracić przytomności, dopóki nie będziesz miał halucynacji hipnagogicznej. Możesz używać tej aplikacji do emitowania wibracji, aby zachować świadomość.<br/><br/>"+
            "<b>Rozwiązywanie problemów</b><br/>" +
            "W przypadku niektórych urządzeń wibracje (lub dźwięk) nie mogą być emitowane, gdy aplikacja nie jest aktywna. W takim przypadku możesz zaznaczyć pole wyboru „Użyj powiadomienia”. Jeśli wybierzesz wibracje w induktorze WILD, ale aplikacja emituje dźwięk powiadomienia, spróbuj użyć trybu cichego";

    /**
     * Maps a language code to its help text. Lookups need an exact, case-sensitive match, so a
     * code such as "EN" or "de-DE", or any code besides the three put below, finds nothing and get
     * returns null.
     */
    static final Map<String, String> TRANSLATIONS = new HashMap<>();
    static {
        // Each put replaces any earlier value for the same key, so every code maps to exactly one
        // text.
        TRANSLATIONS.put("en", TXT_EN);
        TRANSLATIONS.put("de", TXT_DE);
        TRANSLATIONS.put("pl", TXT_PL);
    }

    /**
     * container is used only to give the inflated layout its parameters. The returned view is not
     * attached to it, so the caller must add it.
     */
    public static View getInfo(LayoutInflater layoutInflater, ViewGroup container, Activity activity){
        // This code is the only input that selects the text; for example "pl" picks TXT_PL through
        // the map.
        String lang = LangUtils.getLang(activity);
        // attachToRoot is false, so inflate returns the info layout itself rather than container.
        // That is why findViewById on the next line is called on infoView.
        View infoView = layoutInflater.inflate(R.layout.info, container, false);
        // Despite the variable name, this view receives the whole help text; only the title span
        // inside the markup is colored red.
        TextView redText = infoView.findViewById(R.id.ld_info);
        // Html.fromHtml turns the tags into styled spans before setText is called, so the view
        // shows formatting and not raw tags.
        redText.setText(Html.fromHtml(TRANSLATIONS.get(lang)));
        // Each call inflates a fresh view, so calling getInfo twice yields two separate info views
        // that share no state.
        return infoView;
    }
}
