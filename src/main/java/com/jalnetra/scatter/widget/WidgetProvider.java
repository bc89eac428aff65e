/*
 * Drives the home-screen widget: for each widget instance it builds either the items list or the
 * labels list, wires it to its RemoteViewsService factory and to WidgetListClickActivity for taps,
 * or shows a disabled layout that opens MainActivity. Which list appears is one static flag shared
 * by all instances; showLables and showItems set it, then broadcast a standard update so onUpdate
 * rebuilds every widget. updateItemsList and updateLabelsList instead send custom broadcasts that
 * only ask the hosts to reload list data, which calls the factories' onDataSetChanged.
 */
package com.jalnetra.scatter.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.jalnetra.scatter.DataModel;
import com.jalnetra.scatter.MainActivity;
import com.jalnetra.scatter.R;

@SuppressLint("InflateParams")
public class WidgetProvider extends AppWidgetProvider {
	/**
	 * Custom actions this provider sends to itself to refresh one list's data without rebuilding
	 * layouts.
	 */
	private static String ACTION_UPDATE_LIST = "scatter.widget.ACTION_UPDATE_LIST";
	private static String ACTION_UPDATE_LABELS = "scatter.widget.ACTION_UPDATE_LABELS";
	/**
	 * Static, so it lasts only as long as the process and applies to every widget instance alike.
	 */
	private static boolean labelsVisible = false;
	
	

	@Override
	public void onReceive(Context context, Intent intent) {
		// Handled before super.onReceive, which still dispatches the standard widget actions, such
		// as updates to onUpdate.
		if(ACTION_UPDATE_LIST.equals(intent.getAction())){
			final AppWidgetManager gm = AppWidgetManager.getInstance(context);
			final int[] ids = gm.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
			if (ids != null) {
				for (int i = 0; i < ids.length; i++) {
					final int id = ids[i];
					gm.notifyAppWidgetViewDataChanged(id, R.id.widgetItems);
				}
			}
		}
		if(ACTION_UPDATE_LABELS.equals(intent.getAction())){
			final AppWidgetManager gm = AppWidgetManager.getInstance(context);
			final int[] ids = gm.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
			if (ids != null) {
				for (int i = 0; i < ids.length; i++) {
					final int id = ids[i];
					gm.notifyAppWidgetViewDataChanged(id, R.id.widgetLabels);
				}
			}
		}
		super.onReceive(context, intent);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Null ids fall back to every placed instance of this provider.
		if (appWidgetIds == null) {
			appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
		}
		for (int i = 0; i < appWidgetIds.length; i++) {
			final int id = appWidgetIds[i];
			// List adapters on RemoteViews need API 11, and a shut-down model has nothing to show,
			// so both cases get the static disabled layout.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || DataModel.isShutdown()) {
				RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_disabled);
				
				// click -> go to items view in app 
				Intent clickIntent = new Intent(context, MainActivity.class);
				PendingIntent pi = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);                                    
				widgetViews.setOnClickPendingIntent(R.id.widgetDisabledLayout, pi);
				
				appWidgetManager.updateAppWidget(id, widgetViews);

			} else {
				if(labelsVisible){
					RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_labels);
					Intent intent = new Intent(context, WidgetLabelsViewFactoryService.class);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
					// Storing the Intent's own URI as data makes the service Intent differ per
					// widget id, since Intent equality ignores extras; otherwise instances could
					// share one factory.
					Uri uri = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
					intent.setData(uri);
					widgetViews.setRemoteAdapter(R.id.widgetLabels, intent);
					
					 Intent clickIntent = new Intent(context, WidgetListClickActivity.class); 
					 PendingIntent pi = PendingIntent .getActivity(context, 0, clickIntent,
					 PendingIntent.FLAG_UPDATE_CURRENT);
					 // Template that each row's fill-in Intent is merged into, so every row opens
					 // WidgetListClickActivity with its own extras.
					 widgetViews.setPendingIntentTemplate(R.id.widgetLabels, pi);
					
					appWidgetManager.updateAppWidget(id, widgetViews);
					// Makes the host call the factory's onDataSetChanged so rows are reloaded from
					// the model after the layout is replaced.
					appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.widgetLabels);
				}else{
					RemoteViews widgetViews = new RemoteViews(context.getPackageName(), R.layout.widget_items);
					Intent intent = new Intent(context, WidgetItemsViewFactoryService.class);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
					Uri uri = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
					intent.setData(uri);
					widgetViews.setRemoteAdapter(R.id.widgetItems, intent);
					
					 Intent clickIntent = new Intent(context, WidgetListClickActivity.class); 
					 PendingIntent pi = PendingIntent .getActivity(context, 0, clickIntent,
					 PendingIntent.FLAG_UPDATE_CURRENT);
					 widgetViews.setPendingIntentTemplate(R.id.widgetItems, pi);
					
					appWidgetManager.updateAppWidget(id, widgetViews);
					appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.widgetItems);
				}
			}

		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		
	}
	public static void showLables(Context context){
		labelsVisible = true;
		updateAll(context);
	}
	public static void showItems(Context context){
		labelsVisible = false;
		updateAll(context);
	}
	public static void updateItemsList(Context context){
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.setAction(ACTION_UPDATE_LIST);
		context.sendBroadcast(intent);
	}
	
	public static void updateLabelsList(Context context){
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.setAction(ACTION_UPDATE_LABELS);
		context.sendBroadcast(intent);
	}

	public static  void updateAll(Context context) {
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		int[] ids = gm.getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
		if (ids != null && ids.length > 0) {
			Intent intent = new Intent(context, WidgetProvider.class);
			// The base provider routes ACTION_APPWIDGET_UPDATE with this id list to onUpdate,
			// which is how a flag change reaches every widget; with no placed widgets nothing is
			// sent.
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			context.sendBroadcast(intent);
		}
	}
}
