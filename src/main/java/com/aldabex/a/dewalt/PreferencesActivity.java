/*
 * Shows a settings screen inflated from the preferences XML resource; edits are stored in the
 * default shared preferences, where other code reads them.
 */
package com.aldabex.a.dewalt;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the user settings that PreferenceDataController reads.
 */
public class PreferencesActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
