/*
 * Collects the dialog's texts through setters and turns them into an AlertDialog in build, sending
 * every tap to one RatingDialogListener. The setters must run before build, because build reads
 * the fields once. A null button text leaves that button out, and a null option list leaves out
 * the list view.
 */
package co.com.fentator.commons.utils.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a dialog with a title, an optional message, an optional list of options and up to three
 * buttons. The options are shown as a list view of their own, so they stay visible beside the
 * message.
 */
public class RatingDialogBuilder {
    private final Activity activity;
    private String title;
    private String message;
    private List<String> options;
    private String okButton;
    private String noButton;
    private String neutralButton;

    public RatingDialogBuilder(Activity activity) {
        this.activity = activity;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public void setOkButton(String okButton) {
        this.okButton = okButton;
    }

    public void setNoButton(String noButton) {
        this.noButton = noButton;
    }

    public void setNeutralButton(String neutralButton) {
        this.neutralButton = neutralButton;
    }

    public AlertDialog build(final RatingDialogListener listener) {
        // One list per built dialog, shared by the option listener and the button listener, so a
        // button's callback sees every option tapped before it.
        final List<String> selectedOptions = new ArrayList<String>();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message);

        if (options != null) {
            ListView optionsView = new ListView(activity);
            optionsView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, options));
            optionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each tap appends the option's text, so tapping the same option twice adds it
                    // twice. onChoiceSelected then gets the tapped position and the whole list so
                    // far.
                    selectedOptions.add(options.get(position));
                    listener.onChoiceSelected(position, selectedOptions);
                }
            });
            // Set as the dialog's custom view and not as dialog items, so the message set above
            // can appear together with the list.
            builder.setView(optionsView);
        }

        // One listener serves all three buttons, told apart by which: positive goes to onOK,
        // negative to onNO, and any other value, which here can only be the neutral button, goes
        // to onNeutral.
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.onOK(selectedOptions);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    listener.onNO(selectedOptions);
                } else {
                    listener.onNeutral(selectedOptions);
                }
            }
        };
        if (okButton != null) {
            builder.setPositiveButton(okButton, buttonListener);
        }
        if (noButton != null) {
            builder.setNegativeButton(noButton, buttonListener);
        }
        if (neutralButton != null) {
            builder.setNeutralButton(neutralButton, buttonListener);
        }
        return builder.create();
    }
}
