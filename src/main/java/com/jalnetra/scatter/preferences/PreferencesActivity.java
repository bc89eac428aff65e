/*
 * Hosts the two settings fragments, either as a header list or as one page with the headers
 * hidden. show(), onBuildHeaders and isValidFragment all index PAGES, so its order fixes the page
 * numbers callers pass.
 */
package com.jalnetra.scatter.preferences;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.jalnetra.scatter.R;
import com.jalnetra.scatter.util.MessageBox;

import java.util.List;

/** The settings pages: 0 is Connect, 1 is General, any other page shows the list of both. */
public class PreferencesActivity extends PreferenceActivity {

	private static final String[] PAGES = {
		ConnectPreferencesFragment.class.getName(),
		GeneralPreferencesFragment.class.getName()
	};

	public static void show(Activity activity, int page) {
		Intent intent = new Intent(activity, PreferencesActivity.class);
		if (page >= 0 && page < PAGES.length) {
			intent.putExtra(EXTRA_SHOW_FRAGMENT, PAGES[page]);
			intent.putExtra(EXTRA_NO_HEADERS, true);
		}
		activity.startActivity(intent);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		// titles must keep the same order and length as PAGES, since both are read with the same
		// index i.
		int[] titles = { R.string.settings_connect, R.string.settings_general };
		for (int i = 0; i < PAGES.length; i++) {
			Header header = new Header();
			header.titleRes = titles[i];
			header.fragment = PAGES[i];
			target.add(header);
		}
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Only the two listed fragment names may be instantiated from an intent, and any other
		// name is refused.
		return PAGES[0].equals(fragmentName) || PAGES[1].equals(fragmentName);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// The settings handlers show MessageBox dialogs on this activity.
		return MessageBox.onCreateDialog(this, id);
	}
}
