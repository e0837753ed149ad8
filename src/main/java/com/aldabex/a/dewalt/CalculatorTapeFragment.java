/*
 * Shows a dialog with a custom title, a cancel button and a WebView that loads a fixed HTML page.
 * The page is loaded against the app's asset folder, so relative links in it would resolve to
 * bundled assets. onCreateDialog builds and shows the dialog and tints the platform title divider
 * when one exists; onResume then styles the cancel button, which only exists once the dialog has
 * been created.
 */
package com.aldabex.a.dewalt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

public class CalculatorTapeFragment extends DialogFragment {

    private static final String TAG = "CalculatorTapeFragment";
    /**
     * Base URL for loadDataWithBaseURL, so relative paths in the page point into the app's assets.
     */
    private static final String BASE_URL = "file:///android_asset/";

    WebView mContents;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        //Use a custom title view
        View customTitle = View.inflate(getActivity(),
                R.layout.dialog_title_fragment, null);
        builder.setCustomTitle(customTitle);
        TextView customTitleText = (TextView) customTitle.findViewById(R.id.dialog_title);
        customTitleText.setText(R.string.calculator_tape_title);

        builder.setNegativeButton(android.R.string.cancel, null);

        final View view = getActivity().getLayoutInflater().inflate(R.layout.calculator_tape_fragment, null);
        mContents = (WebView)view.findViewById(R.id.tape_contents);
        WebSettings webSettings = mContents.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Returning true marks page console messages as handled, so they are not written to the
        // system log.
        mContents.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return true;
            }
        });

        String html;
        try {
            html = "<head></head><body>Tape goes here</body>";
        } catch (Exception ex) {
            html = "<head></head><body>Error loading tape: " + ex + "</body>";
        }
        mContents.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", "");

        builder.setView(view);
        AlertDialog dialog = builder.show();

        //Set the title divider colour
        Resources res = getResources();
        // The divider is looked up by its platform id name at run time; some Android versions have
        // no such view, so the null check skips tinting there.
        int titleDividerId = res.getIdentifier("titleDivider", "id", "android" );
        View titleDivider = dialog.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(res.getColor(R.color.primary));
        }
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        //Apply the themed background to the cancel button
        AlertDialog dialog = (AlertDialog)getDialog();
        // The negative button is fetched here and not in onCreateDialog because this handler runs
        // after the dialog has been created and its buttons are in place.
        Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setBackgroundResource(R.drawable.apptheme_dialog_button);

    }
}
