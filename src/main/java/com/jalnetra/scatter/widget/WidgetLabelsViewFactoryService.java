/*
 * Supplies the widget's labels list as a flat sequence in which each group's heading row comes
 * before that group's labels. onDataSetChanged rebuilds the sequence from the model's label
 * hierarchy, and getViewAt picks the layout by entry type: String entries become group headings,
 * every other entry is cast to DataLabel.
 */
package com.jalnetra.scatter.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.jalnetra.scatter.DataLabel;
import com.jalnetra.scatter.DataModel;
import com.jalnetra.scatter.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class WidgetLabelsViewFactoryService extends RemoteViewsService {
	public static final String EXTRA_LABEL = "scatter.EXTRA_LABEL";


	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetLabelsViewsFactory(getApplicationContext(), intent);
	}

	private static class WidgetLabelsViewsFactory implements RemoteViewsService.RemoteViewsFactory {
		private Context context;

		public WidgetLabelsViewsFactory(Context context, Intent intent) {
			this.context = context;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDestroy() {
		}

		/**
		 * Mixed list of String group headings and DataLabel entries, in display order.
		 */
		private List<Object> items = new ArrayList<Object>();

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			final Object entry = items.get(position);
			RemoteViews listEntry = null;
			if(!(entry instanceof String)){
				DataLabel label = (DataLabel) entry;
				listEntry = new RemoteViews(context.getPackageName(), R.layout.widget_entry_label);
				String padding = "";
				int depth = label.getDepth();
				// Three spaces per depth level indent nested labels; a label at depth 2 gets six
				// spaces.
				for(int i = 0;i<depth;i++){
					padding += "   ";
				}
				listEntry.setTextViewText(R.id.widgetLabelPadding, padding);
				listEntry.setTextViewText(R.id.widgetLabelText, label.getVisibleName());
				listEntry.setImageViewResource(R.id.widgetLabelImage, label.getIconId());
				
				// click -> go to items view with the label filtered 
				Intent clickIntent = new Intent();
				// WidgetListClickActivity rebuilds the label from this path to set the model's
				// filter.
				clickIntent.putExtra(EXTRA_LABEL, label.getPath());
				listEntry.setOnClickFillInIntent(R.id.widgetLabelLayout, clickIntent);
				
			}else{
				String group = (String) entry;
				listEntry = new RemoteViews(context.getPackageName(), R.layout.widget_entry_labelgroup);
				listEntry.setTextViewText(R.id.widgetLabelGroupText, group);
				
			}

			return listEntry;
		}

		@Override
		public RemoteViews getLoadingView() {
			return new RemoteViews(context.getPackageName(), R.layout.widget_entry_empty);
		}

		@Override
		public int getViewTypeCount() {
			return 2;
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
			if (DataModel.instance != null) {
				final ArrayList<Object> newItems = new ArrayList<Object>();
				final List<List<DataLabel>> rootLabels = DataModel.instance.getLabelHierachy();
				for (List<DataLabel> group : rootLabels) {
					// The heading comes from the first label of each group and is added before all
					// of that group's labels, including that first one.
					Object folder = group.get(0).getGroup();
					newItems.add(folder);
					for (DataLabel child : group) {
						newItems.add(child);
					}
				}
				// The new list is assigned in one step once built, and left as it was when no
				// model exists.
				this.items = newItems;
			}
		}
	}

}
