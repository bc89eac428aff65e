package com.jalnetra.scatter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts the foreground service when the broadcast is received. */
public class StartupIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{			
		// Starts the service for any broadcast delivered here; the intent's action is not checked.
		ForegroundService.start(context);
	}
}
