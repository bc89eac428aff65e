/*
 * Removes a file from a label in the background. removeFile packs the file ID and the label path
 * into an intent, and onStartCommand rebuilds the label and asks the DataModel to remove the item.
 */
package com.jalnetra.scatter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class WorkerService extends Service {
	
	private static final String EXTRA_FILEID = "FILEID";
	private static final String EXTRA_LABEL = "LABEL";

	public static void removeFile(Context context, DataLabel label, String fileid) {
		Intent startIntent = new Intent(context, WorkerService.class);
		startIntent.putExtra(EXTRA_FILEID, fileid);
		startIntent.putExtra(EXTRA_LABEL, label.getPath());
		context.startService(startIntent);
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// The service is start-only; binding is not supported.
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		DataLabel label = DataLabel.create(intent.getStringExtra(EXTRA_LABEL));
		String fileid = intent.getStringExtra(EXTRA_FILEID);
		DataModel.instance.removeItemFromLabel(label, fileid);
	    // Not sticky: if the process is killed, the system does not restart the service with a
	    // null intent.
	    return START_NOT_STICKY;
	}
}
