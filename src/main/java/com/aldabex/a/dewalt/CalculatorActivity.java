/*
 * Hosts a single fragment, a new CalculatorFragment, in a window with no title bar, which is
 * requested before the base class's onCreate runs.
 */
package com.aldabex.a.dewalt;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Window;

public class CalculatorActivity extends SingleFragmentActivity {

	@Override
	public void onCreate (Bundle savedInstanceState) {
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		super.onCreate (savedInstanceState);
	}

	@Override
	protected Fragment createFragment () {
		return new CalculatorFragment ();
	}
}
