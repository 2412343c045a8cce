package com.fentator.webmonitor_amz.fragments;

import android.app.DialogFragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fentator.webmonitor_amz.R;

/**
 * Dialog that renders page content in a WebView and can highlight every match of a search term.
 */
public class ContentDialogFragment extends DialogFragment {

    private String content;
    private String highlight;

    private DismissListener listener;

    public interface DismissListener {
         void onDismissed();
    }
    public void setListener(DismissListener listener) {this.listener = listener;}

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reads the arguments here rather than in onCreate, so they must be set before the view is
        // created.
        content = args.getString("PARAM_CONTENT");
        if (content != null) {
            // Adding a base element lets relative links and resources in the content resolve
            // against the page URL.
            content = args.get("PARAM_URL") == null ? content :
                    "<base href=\"" + args.get("PARAM_URL") + "\"/>" + content;
        }
        highlight = args.getString("PARAM_HIGHLIGHT");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_show_content, container, false);

        WebView webView = (WebView) view.findViewById(R.id.dialog_webview);
        // If PARAM_CONTENT was missing, content is null at this point. The content is given as it
        // is, not as a data URL, so that '#' and '%' in it are kept.
        webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

        if (highlight != null) {
            // The search needs the loaded document, so it runs when the page has finished loading,
            // which cannot happen before this method returns.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView loadedView, String url) {
                    // findAllAsync is only available from Jelly Bean onward, so older versions use
                    // the synchronous findAll.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        loadedView.findAllAsync(highlight);
                    } else {
                        loadedView.findAll(highlight);
                    }
                }
            });
        }

        // OK button handling
        View.OnClickListener okListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContentDialogFragment.this.dismiss();
            }
        };
        view.findViewById(R.id.dialog_ok).setOnClickListener(okListener);

        return view;
    }

    /**
     * The listener is notified from onDestroy, so it also fires when the dialog is destroyed
     * without the OK button being pressed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (listener != null) {
            listener.onDismissed();
        }
    }
}
