package co.com.fentator.commons.utils.dialogs;

import java.util.List;

/**
 * Called by the dialog that RatingDialogBuilder builds: one method per button, and one for a tapped
 * option. selectedOptions holds the texts of the options chosen so far.
 */
public interface RatingDialogListener {
    void onOK(List<String> selectedOptions);
    void onNeutral(List<String> selectedOptions);
    void onNO(List<String> selectedOptions);
    void onChoiceSelected(int position, List<String> selectedOptions);
}
