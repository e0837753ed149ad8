package com.aldabex.a.dewalt;

import android.app.Fragment;
import android.content.Intent;

/**
 * The note activity acts as a wrapper activity for the Note Fragment.
 *
 */
public class NoteActivity extends SingleFragmentActivity {

    private static final String TAG = "NoteActivity";

    @Override
    protected Fragment createFragment() {
        return new NoteFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!InAppBilling.get().getHelper().handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
