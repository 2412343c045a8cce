package co.com.fentator.commons.polls;

import java.util.Map;

/**
 * A text in several languages, read from the polls model: "texts" maps a language code to its
 * text, and "defaultLang" names the language used when the asked one is missing.
 */
public class Translatable {
    private Map<String, Object> texts;
    private String defaultLang = "en";

    public String getText(String lang) {
        Object text = texts.get(lang);
        return String.valueOf(text != null ? text : texts.get(defaultLang));
    }
}
