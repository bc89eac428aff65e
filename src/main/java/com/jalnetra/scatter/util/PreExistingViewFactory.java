package com.jalnetra.scatter.util;

import android.view.View;
import android.widget.TabHost;

/** Tab content that is a view built beforehand. */
public class PreExistingViewFactory implements TabHost.TabContentFactory {

	private final View view;

	public PreExistingViewFactory(View view) {
		this.view = view;
	}

	@Override
	public View createTabContent(String tag) {
		return view;
	}
}
