/*
 * Shows a single-choice list dialog built from a title, a string array and a preselected index
 * passed in the arguments. The outcome goes to the target fragment as an int extra under
 * EXTRA_SELECTION. Tapping an item reports its index and closes the dialog, while the Cancel
 * button or a cancel such as the back key reports NO_SELECTION. Every outcome is sent with
 * RESULT_OK, so the receiver must test the index, not the result code.
 */
package com.aldabex.a.dewalt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

/**
 * A dialog fragment to show a list where only one item can be selected.
 */

public class SingleListDialogFragment extends DialogFragment {
    private static final String TAG = "SingleListDialogFragment";

    /**
     * As with the other extra keys, the prefix is fixed when this class is initialized, from
     * whatever PACKAGE_NAME holds at that moment.
     */
    public static final String EXTRA_TITLE = PreferenceDataController.PACKAGE_NAME + ".title";
    public static final String EXTRA_SELECTION = PreferenceDataController.PACKAGE_NAME + ".selection";
    public static final String EXTRA_LIST = PreferenceDataController.PACKAGE_NAME + ".list";

    public static final int NO_SELECTION = -1;

    public static SingleListDialogFragment newInstance(String title, String[] list, int selected) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_TITLE, title);
        args.putSerializable(EXTRA_LIST, list);
        args.putInt(EXTRA_SELECTION, selected);

        SingleListDialogFragment fragment = new SingleListDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = (String)getArguments().getSerializable(EXTRA_TITLE);
        // Passing NO_SELECTION (-1) here leaves every item unchecked when the dialog opens.
        int selectedIndex = getArguments().getInt(EXTRA_SELECTION);
        String[] list = (String[])(getArguments().getSerializable(EXTRA_LIST));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View customTitle = View.inflate(getActivity(), R.layout.dialog_title_fragment, null);
        builder.setCustomTitle(customTitle);
        TextView textView = (TextView) customTitle.findViewById(R.id.dialog_title);
        textView.setText(title);

        ArrayAdapter<CharSequence> adapter =
                new ArrayAdapter<CharSequence>(getActivity(), R.layout.checked_textview_item, list);
        builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                // i is the zero-based position in list, so picking the third entry sends 2.
                sendResult(Activity.RESULT_OK, i);
                dismiss();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendResult(Activity.RESULT_OK, SingleListDialogFragment.NO_SELECTION);
            }
        });

        AlertDialog dialog = builder.show();

        // Set color of divider
        Resources res = getResources();
        // getIdentifier returns 0 if the platform has no such id, and the null check then skips
        // the recolouring.
        int titleDividerId = res.getIdentifier("titleDivider", "id", "android");
        final View titleDivider = dialog.findViewById(titleDividerId);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(res.getColor(R.color.primary));
        }

        return dialog;
    }

    public void onResume() {
        super.onResume();   // sets button theme
        AlertDialog dialog = (AlertDialog) getDialog();
        Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setBackgroundResource(R.drawable.apptheme_dialog_button);
    }

    /**
     * Runs when the dialog is cancelled rather than dismissed, for example by the back key, so the
     * target still receives NO_SELECTION.
     */
    public void onCancel(DialogInterface dialog) {
        sendResult(Activity.RESULT_OK, SingleListDialogFragment.NO_SELECTION);
    }

    private void sendResult(int resultCode, int which) {
        // Without a target fragment the result is dropped and nothing is sent.
        if (getTargetFragment() == null) {
            return;
        }

        Intent i = new Intent();
        i.putExtra(EXTRA_SELECTION, which);

        getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, i);
    }
}
