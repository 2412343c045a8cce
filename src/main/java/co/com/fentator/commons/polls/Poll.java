/*
 * Holds one poll as read from the polls model: its id, an apps pattern, a title and description, a
 * list of options and three button options. The lapse is kept as text and turned into a number on
 * demand. The defaults make an unread lapse 0 and an unread option list empty rather than null.
 */
package co.com.fentator.commons.polls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One poll of the polls model. The lapse, in days, arrives from the JSON reader as text.
 */
public class Poll {
    private String id;
    private String lapse = "0";
    private String appsRegex;
    private Translatable title;
    private Translatable description;
    private List<PollOption> options = Collections.emptyList();
    private PollOption ok;
    private PollOption no;
    private PollOption neutral;

    public String getId() {
        return id;
    }

    /**
     * Parses on every call, so a lapse that is not a whole number throws NumberFormatException
     * here rather than when the model is read.
     */
    public int getLapseInt() {
        return Integer.parseInt(lapse);
    }

    public String getAppsRegex() {
        return appsRegex;
    }

    public Translatable getTitle() {
        return title;
    }

    public Translatable getDescription() {
        return description;
    }

    public List<PollOption> getOptions() {
        return options;
    }

    /**
     * Titles come back in option order, each in the asked language or in the option's default
     * language, as Translatable picks it.
     */
    public List<String> getOptionsTitles(String lang) {
        List<String> titles = new ArrayList<String>();
        for (PollOption option : options) {
            titles.add(option.getText(lang));
        }
        return titles;
    }

    public PollOption getOkOption() {
        return ok;
    }

    public PollOption getNoOption() {
        return no;
    }

    public PollOption getNeutralOption() {
        return neutral;
    }
}
