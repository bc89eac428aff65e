/*
 * Runs the app as a started foreground service with a low-priority notification that reopens
 * MainActivity. On API levels above 10 it also listens to DataModel.instance and refreshes the
 * widget's item list or label list through WidgetProvider when visible items or the label
 * hierarchy change. The listener is registered in onCreate and removed in onDestroy.
 */
package com.jalnetra.scatter;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.jalnetra.scatter.widget.WidgetProvider;

public class ForegroundService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started and stopped through the static
		// helpers, not bound.
		return null;
	}

	public static void start(Context context) {		
		Intent service = new Intent(context, ForegroundService.class);
		context.startService(service);
	}
	
	public static void stop (Context context) {
		Intent service = new Intent(context, ForegroundService.class); 
		context.stopService(service);
	}
	
	private DataModel.OnVisibleDataItemsChangedListener listener;
	
	@Override
	public void onDestroy() {
		// Unregistering stops DataModel.instance from holding this service and refreshing the
		// widget after it is destroyed.
		if (listener != null) {
			DataModel.instance.removeChangeListener(listener);
			listener = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The model is initialised before DataModel.instance is used below.
		DataModel.init(this);
		
		// Track data items
		if (listener == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// Sync status, selection and selected-label changes are ignored because nothing in the
			// widget refresh depends on them here.
			DataModel.instance.addChangeListener(listener = new DataModel.OnVisibleDataItemsChangedListener() {
				@Override
				public void onVisibleItemsChanged() {
					WidgetProvider.updateItemsList(ForegroundService.this);
				}
				@Override
				public void onSyncStatusChanged() {
				}
				@Override
				public void onLabelHierachyChanged() {
					WidgetProvider.updateLabelsList(ForegroundService.this);
				}
				@Override
				public void onVisibleItemWasRemovedAt(DataItem item, int position) {
					WidgetProvider.updateItemsList(ForegroundService.this);
				}
				@Override
				public void onVisibleItemWasInsertedAt(DataItem item, int position) {
					WidgetProvider.updateItemsList(ForegroundService.this);
				}
				@Override
				public void onSelectionChanged() {
				}
				@Override
				public void onSelectedLabelsChanged() {					
				}
			});
		}
		
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// These flags bring an existing MainActivity to the front instead of stacking a new copy
		// when the notification is tapped.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.scatter_notify)
				.setTicker(getResources().getString(R.string.notification_msg)).setWhen(System.currentTimeMillis())
				.setContentTitle(getResources().getString(R.string.app_name)).setContentText(getResources().getString(R.string.notification_msg))
				.setContentIntent(pendingIntent).getNotification();
		// Minimum priority is set only on API 16 and above, where the field exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			notification.priority = Notification.PRIORITY_MIN;
		startForeground(1234, notification);        
	}
}
