/*
 * Loads the general preferences XML and hands the resulting screen to a
 * GeneralPreferencesScreenHandler, which keeps summaries current.
 */
package com.jalnetra.scatter.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.jalnetra.scatter.R;

public class GeneralPreferencesFragment extends PreferenceFragment {
	
	private GeneralPreferencesScreenHandler handler;	
	
	// ------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_general);
		handler = new GeneralPreferencesScreenHandler(getActivity(), getPreferenceScreen());		
	}

	@Override
	public void onDestroy() {
		// The handler unregisters and applies storage and size changes before the fragment itself
		// is torn down.
		handler.onDestroy();
		handler = null;		
		super.onDestroy();
	}
}
