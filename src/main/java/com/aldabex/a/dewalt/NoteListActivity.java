/*
 * Hosts NoteListFragment and forwards search and billing events to it. A search intent stores its
 * query in preferences before the fragment refreshes its list.
 */
package com.aldabex.a.dewalt;

import android.app.Fragment;
import android.app.SearchManager;
import android.content.Intent;

public class NoteListActivity extends SingleFragmentActivity
{
    private static final String TAG = "NoteListActivity";

    @Override
    protected Fragment createFragment()
    {
        return new NoteListFragment();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        NoteListFragment fragment =
            (NoteListFragment) getFragmentManager().findFragmentById(R.id.fragmentContainer);
        if(Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            PreferenceDataController.get(this).storeSearchQuery(query);
        }
        // Runs for every new intent, not only searches.
        fragment.updateNoteAdapter();
    }

    @Override
    public boolean onSearchRequested()
    {
        NoteListFragment fragment =
            (NoteListFragment) getFragmentManager().findFragmentById(R.id.fragmentContainer);
        fragment.showSearchView();
        // Returning false keeps the system search dialog closed, so the fragment's own search view
        // is used instead.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The billing helper sees the result first; only results it does not handle go to the
        // default handling.
        if (!InAppBilling.get().getHelper().handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
