/*
 * Shows a dialog listing the packs whose ids arrive as strings in the fragment arguments, each row
 * giving a name, a description and a price button. newInstance stores the id list, and
 * onCreateDialog resolves it through PackDataController and builds the dialog. Pressing a price
 * button starts a purchase for that row's pack, closes the dialog and reports RESULT_OK to the
 * target fragment. onResume then restyles the Cancel button of the dialog already built.
 */
package com.aldabex.a.dewalt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Dialog that shows packs that can be purchased.
 */

public class PackDialogFragment extends DialogFragment {
    private static final String TAG = "PackDialogFragment";

    /**
     * The prefix is whatever PACKAGE_NAME holds when this class is initialized, so
     * PreferenceDataController.get must have run before then for the key to carry the package
     * name.
     */
    public static final String EXTRA_NOTE_PACKS = PreferenceDataController.PACKAGE_NAME + ".note_packs";

    public static PackDialogFragment newInstance(ArrayList<String> packs) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_NOTE_PACKS, packs);

        PackDialogFragment fragment = new PackDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<String> packIds = (ArrayList<String>)getArguments().getSerializable(EXTRA_NOTE_PACKS);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View customTitle = View.inflate(getActivity(), R.layout.dialog_title_fragment, null);
        builder.setCustomTitle(customTitle);
        TextView textView = (TextView) customTitle.findViewById(R.id.dialog_title);
        textView.setText(R.string.pack_title);

        // Rows follow the order of packIds, one per id string.
        ArrayList<Pack> packs = PackDataController.get(getActivity()).getPacks(packIds);
        View v = getActivity().getLayoutInflater().inflate(R.layout.pack_list_fragment, null);
        builder.setView(v);
        ListView listView = (ListView) v.findViewById(R.id.pack_list);
        PackAdapter adapter = new PackAdapter(packs);
        listView.setAdapter(adapter);

        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.show();

        // Set color of divider
        Resources res = getResources();
        // getIdentifier returns 0 when the platform defines no "titleDivider" id, and the null
        // check below covers the case where no such view is found.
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
        // The cast relies on getDialog returning the AlertDialog created in onCreateDialog.
        Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        button.setBackgroundResource(R.drawable.apptheme_dialog_button);
    }

    private class PackAdapter extends ArrayAdapter<Pack> {
        public PackAdapter(ArrayList<Pack> packs) {
            super(getActivity(), 0, packs);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a non-null convertView is reused and all of its fields below are
            // rewritten, so nothing from its previous pack remains.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater()
                        .inflate(R.layout.pack_list_item, null);
            }

            Pack p = getItem(position);
            TextView title = (TextView) convertView.findViewById(R.id.pack_item_title);
            title.setText(p.getName());
            TextView description = (TextView) convertView.findViewById(R.id.pack_item_description);
            description.setText(p.getDescription());
            Button purchase = (Button) convertView.findViewById(R.id.pack_item_price);
            purchase.setText(p.getPrice());
            // The pack id travels as a string tag, so the click handler reads it from the clicked
            // view rather than from the row position.
            purchase.setTag( Integer.toString(p.getId()) );
            purchase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer id = Integer.parseInt((String) v.getTag());
                    PackDataController packDC = PackDataController.get(getActivity());
                    Pack pack = packDC.findPackWithId(id);
                    // The purchase uses the pack's app store id. The result sent right after is
                    // RESULT_OK with an empty Intent, and sending it needs a target fragment set
                    // before the dialog is shown.
                    InAppBilling.get().purchase(getActivity(), pack.getAppStoreId());
                    dismiss();
                    Intent i = new Intent();
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);
                }
            });

            return convertView;
        }
    }
}
