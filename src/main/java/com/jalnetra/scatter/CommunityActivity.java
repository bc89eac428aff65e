/*
 * Shows the community layout as a plain screen, and show() opens it from any context through an
 * explicit intent.
 */
package com.jalnetra.scatter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** The About screen. */
public class CommunityActivity extends Activity {

	public static void show(Context context) {
		context.startActivity(new Intent(context, CommunityActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.community);
	}
}
