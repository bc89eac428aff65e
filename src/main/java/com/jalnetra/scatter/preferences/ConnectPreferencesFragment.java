package com.jalnetra.scatter.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public class ConnectPreferencesFragment extends PreferenceFragment {
	
	private ConnectPreferencesScreenHandler handler;	
	
	// ------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler fills the empty screen in code and rebuilds it on every connection event.
		setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
		handler = new ConnectPreferencesScreenHandler(getActivity(), getPreferenceScreen());		
	}

	@Override
	public void onDestroy() {
		handler.onDestroy();
		handler = null;		
		super.onDestroy();
	}
}
