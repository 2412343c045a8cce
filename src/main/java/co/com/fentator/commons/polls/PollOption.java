package co.com.fentator.commons.polls;

import java.util.Collections;
import java.util.Map;

/**
 * A button or list option of a poll: its text, the action PollsManager runs for it and the
 * parameters of that action.
 */
public class PollOption {
    private Translatable text;
    private String action;
    private Map<String, Translatable> parameters = Collections.emptyMap();

    public String getText(String lang) {
        return text.getText(lang);
    }

    public String getAction() {
        return action;
    }

    public Map<String, Translatable> getActionParameters() {
        return parameters;
    }
}
