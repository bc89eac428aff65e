package com.jalnetra.scatter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Passes connectivity changes to the network interface while the data model runs. */
public class NetworkChangeReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (!DataModel.isShutdown())
			DataModel.instance.getNetInterface().onNetworkStateChanged();
	}
}
