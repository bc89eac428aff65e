/*
 * Static helpers that write debug and error entries to Android's log under one shared tag.
 */
package com.jalnetra.scatter;

import android.util.Log;

public class AppLog {

	public static void d(String s) {
		Log.d("scatter", s);
	}

	
	public static void e(Throwable t) {
		Log.e("scatter", t.getMessage(), t);
	}
	
}
