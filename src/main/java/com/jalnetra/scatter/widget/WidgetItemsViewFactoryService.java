/*
 * Supplies the rows of the widget's item list: a header row followed by one row per item the data
 * model currently shows. onDataSetChanged copies the visible items from DataModel.instance, and
 * getCount and getViewAt read that copy, so rows change only after the host asks for a refresh.
 * Each item row gets a fill-in Intent whose extras tell WidgetListClickActivity what to open. The
 * header row's fill-in instead asks it to switch the widget to the labels list.
 */
package com.jalnetra.scatter.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.jalnetra.scatter.AppLog;
import com.jalnetra.scatter.DataItem;
import com.jalnetra.scatter.DataLabel;
import com.jalnetra.scatter.DataModel;
import com.jalnetra.scatter.MainActivity;
import com.jalnetra.scatter.R;
import com.jalnetra.scatter.util.FilePreviews;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("InflateParams")
public class WidgetItemsViewFactoryService extends RemoteViewsService {
	/**
	 * Extra keys shared with WidgetListClickActivity, which checks them in a fixed order to decide
	 * what a tap does.
	 */
	public static final String EXTRA_FILE = "scatter.FILE";
	public static final String EXTRA_EMAIL = "scatter.EMAIL";
	public static final String EXTRA_FILEMIMETYPE = "scatter.FILEMIMETYPE";
	public static final String EXTRA_FILEID = "scatter.FILEID";
	public static final String EXTRA_IMAGE_FILEID = "scatter.IMAGE_FILEID";
	public static final String EXTRA_URL = "scatter.URL";
	public static final String EXTRA_ISHEADER = "scatter.ISHEADER";


	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetItemsViewsFactory(getApplicationContext(), intent);
	}

	private static class WidgetItemsViewsFactory implements RemoteViewsService.RemoteViewsFactory {
		private Context context;
		/**
		 * Blank bitmap at the widget preview's maximum size, shown in place of an image whose file
		 * is still pending.
		 */
		private Bitmap emptyPreview;

		public WidgetItemsViewsFactory(Context context, Intent intent) {
			this.context = context;
			Rect r = DataItem.getWidgetPreviewImageMaxDimension(context);
			emptyPreview = Bitmap.createBitmap(r.right, r.bottom, Bitmap.Config.ARGB_8888);
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDestroy() {
		}

		/**
		 * Snapshot of the model's visible items, replaced on each onDataSetChanged; list position
		 * p greater than 0 maps to index p-1.
		 */
		private List<DataItem> visibleItems = new ArrayList<DataItem>();

		@Override
		public int getCount() {
			// One extra slot for the header row, so an empty list still yields a count of 1.
			return visibleItems.size() + 1;
		}

		@SuppressWarnings("deprecation")
		@Override
		public RemoteViews getViewAt(int position) {
			// Row 0 is always the header naming the current filter label, or the inbox folder when
			// no model exists.
			if(position == 0){
				RemoteViews listEntry = new RemoteViews(context.getPackageName(), R.layout.widget_header);
				DataLabel label = DataLabel.FOLDER_INBOX;
				if (DataModel.instance != null) {
					label = DataModel.instance.getCurrentFilterLabel();
				}
				listEntry.setTextViewText(R.id.widgetHeaderText, label.getDescription());
				listEntry.setImageViewResource(R.id.widgetHeaderImage, label.getIconId());
				
				// click on more -> go to items view in app
				Intent moreClickIntent = MainActivity.getViewIntent(context, label);
				// Request code 0 with FLAG_UPDATE_CURRENT makes later calls with an equal Intent
				// reuse one PendingIntent and refresh its extras rather than create another.
				PendingIntent moreClickPendingIntent = PendingIntent.getActivity(context, 0, moreClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				listEntry.setOnClickPendingIntent(R.id.widgetHeaderMore, moreClickPendingIntent);
				
				// click on header -> show the labels list
				Bundle extras = new Bundle();
				extras.putBoolean(EXTRA_ISHEADER, true);
				Intent clickIntent = new Intent();
				clickIntent.putExtras(extras);
				// The fill-in Intent is merged into the list's template set by WidgetProvider, so
				// this tap reaches WidgetListClickActivity with only the header flag set.
				listEntry.setOnClickFillInIntent(R.id.widgetEntryHeader, clickIntent);
				
				return listEntry;
			}else
			if(visibleItems.size() >= position){
				RemoteViews listEntry = new RemoteViews(context.getPackageName(), R.layout.widget_entry);

				DataItem item = visibleItems.get(position-1);

				// extras
				Bundle extras = new Bundle();
				extras.putString(EXTRA_FILEID, item.getFileId());
				// file extras are only added for items that are not pending
				if (!item.isPending()) {
					if (item.isImage()) {
						extras.putString(EXTRA_IMAGE_FILEID, item.getFileId());
					}
					// Without these, a pending item carries only its file id, so a tap on it ends
					// in WidgetListClickActivity's not-downloaded toast.
					extras.putString(EXTRA_FILE, item.getContentFilePath());
					extras.putString(EXTRA_FILEMIMETYPE, item.getMimeType());

				}


				// If reading content throws IOException it is only logged; alignment, visibility
				// and the click extras below are still applied to the row.
				try {
					if (item.isUrl()) {
						String url = item.getUrlContent();
						extras.putString(EXTRA_URL, url);
						// RemoteViews calls methods by name with one argument, so underlining goes
						// through setPaintFlags, which sets the TextView's flags to just the
						// underline flag.
						listEntry.setInt(R.id.widgetEntryUrl, "setPaintFlags", Paint.UNDERLINE_TEXT_FLAG);
						listEntry.setTextViewText(R.id.widgetEntryUrl, url);
					} else if (item.isEmail()) {
						String email = item.getEmailContent();
						extras.putString(EXTRA_EMAIL, email);
						listEntry.setInt(R.id.widgetEntryUrl, "setPaintFlags", Paint.UNDERLINE_TEXT_FLAG);
						listEntry.setTextViewText(R.id.widgetEntryUrl, email);
					} else if (item.isText()) {
						listEntry.setTextViewText(R.id.widgetEntryText, item.getPreviewText());
					} else if (item.isImage()) {
						if (!item.isPending()) {
							Bitmap preview = FilePreviews.getPreviewImageOfImageFile(context, item.getContentFilePath(), DataItem.getWidgetPreviewImageMaxDimension(context));
							listEntry.setImageViewBitmap(R.id.widgetEntryImage, preview);
						} else {
							listEntry.setImageViewBitmap(R.id.widgetEntryImage, emptyPreview);
						}
					} else {
						listEntry.setImageViewResource(R.id.widgetEntryIcon, item.getIconId());
					}
				} catch (IOException e) {
					AppLog.e(e);
				}

				// align items left or right, alternating with the day of the month
				boolean allignLeft = new Date(item.getTime()).getDate() % 2 == 0;
				listEntry.setInt(R.id.widgetEntryLayout, "setGravity", allignLeft ? Gravity.LEFT : Gravity.RIGHT);

				// hide every item at first
				listEntry.setViewVisibility(R.id.widgetEntryUrl, View.GONE);
				listEntry.setViewVisibility(R.id.widgetEntryText, View.GONE);
				listEntry.setViewVisibility(R.id.widgetEntryIcon, View.GONE);
				listEntry.setViewVisibility(R.id.widgetEntryImage, View.GONE);
				listEntry.setViewVisibility(R.id.widgetEntryIconTextLeft, View.GONE);
				listEntry.setViewVisibility(R.id.widgetEntryIconTextRight, View.GONE);

				if (item.isUrl() || item.isEmail()) {
					listEntry.setViewVisibility(R.id.widgetEntryUrl, View.VISIBLE);
				} else if (item.isText()) {
					listEntry.setViewVisibility(R.id.widgetEntryText, View.VISIBLE);
				} else {
					if (item.isImage()) {
						listEntry.setViewVisibility(R.id.widgetEntryImage, View.VISIBLE);
					} else {
						listEntry.setViewVisibility(R.id.widgetEntryIcon, View.VISIBLE);
					}
					// For image and icon rows the file name sits on the side opposite the
					// alignment, e.g. a left-aligned row shows its name in the right-hand text
					// view.
					if (allignLeft) {
						listEntry.setViewVisibility(R.id.widgetEntryIconTextRight, View.VISIBLE);
						listEntry.setTextViewText(R.id.widgetEntryIconTextRight, item.getVisibleFileName());
					} else {
						listEntry.setViewVisibility(R.id.widgetEntryIconTextLeft, View.VISIBLE);
						listEntry.setTextViewText(R.id.widgetEntryIconTextLeft, item.getVisibleFileName());
					}
				}
				Intent clickIntent = new Intent();
				clickIntent.putExtras(extras);
				// Attached to the whole row layout so a tap anywhere on it delivers the extras
				// gathered above.
				listEntry.setOnClickFillInIntent(R.id.widgetEntryLayout, clickIntent);


				return listEntry;
			}else{
				return getLoadingView();
			}
		}

		@Override
		public RemoteViews getLoadingView() {
			return new RemoteViews(context.getPackageName(), R.layout.widget_entry_empty);
		}

		@Override
		public int getViewTypeCount() {
			// Header, item entry and empty/loading layouts.
			return 3;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void onDataSetChanged() {
			// When no model exists the previous list is kept, so the widget goes on showing its
			// last rows.
			if (DataModel.instance != null) {
				visibleItems = DataModel.instance.getVisibleItems();
			}
		}
	}

}
