/*
 * Gives subclasses a layout with one fragment container and fills it with the fragment they build,
 * adding it only when the container is still empty.
 */
package com.aldabex.a.dewalt;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * An activity that hosts the single fragment made by createFragment in R.id.fragmentContainer.
 */
public abstract class SingleFragmentActivity extends Activity
{
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        FragmentManager fm = getFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);
        // After re-creation the fragment manager has already restored the earlier fragment into
        // the container, so adding another would stack a second copy.
        if (fragment == null)
        {
            fragment = createFragment();
            fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }
}
