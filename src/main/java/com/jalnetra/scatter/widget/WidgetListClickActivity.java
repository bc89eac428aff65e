/*
 * Receives taps from both widget lists through their fill-in extras and acts on the first match in
 * a fixed order: label filter, header, URL, email, then file. A label switches the model's filter,
 * clears any search and returns the widget to the items list; the header switches the widget to
 * the labels list. The activity always finishes at once, showing no screen of its own.
 */
package com.jalnetra.scatter.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.jalnetra.scatter.DataLabel;
import com.jalnetra.scatter.DataModel;
import com.jalnetra.scatter.ExportActions;
import com.jalnetra.scatter.R;

import java.io.File;

@SuppressLint("NewApi")
public class WidgetListClickActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		if(intent!=null){
			if(intent.getStringExtra(WidgetLabelsViewFactoryService.EXTRA_LABEL)!=null){
				final DataLabel label = DataLabel.create(intent.getStringExtra(WidgetLabelsViewFactoryService.EXTRA_LABEL));
				if (DataModel.instance != null) {
					DataModel.instance.filterByLabel(label);
					DataModel.instance.clearSearch();
					// Only with a live model; without one a label tap does nothing besides
					// finishing.
					WidgetProvider.showItems(this);
				}
			}else if(intent.getBooleanExtra(WidgetItemsViewFactoryService.EXTRA_ISHEADER, false)){
				WidgetProvider.showLables(this);
			}else if(intent.getStringExtra(WidgetItemsViewFactoryService.EXTRA_URL)!=null){
				final String url = intent.getStringExtra(WidgetItemsViewFactoryService.EXTRA_URL);
				ExportActions.openUrl(this, url);
			}else if(intent.getStringExtra(WidgetItemsViewFactoryService.EXTRA_EMAIL)!=null){
				final String email = intent.getStringExtra(WidgetItemsViewFactoryService.EXTRA_EMAIL);
				ExportActions.openEmail(this, email);
			}else if(intent.getStringExtra(WidgetItemsViewFactoryService.EXTRA_FILE)!=null){
				final String imageItemFileId = intent.getStringExtra(WidgetItemsViewFactoryService.EXTRA_IMAGE_FILEID);
				// Images open in the in-app viewer by file id while the model runs; other files,
				// and images without a model, open by path and MIME type.
				if (imageItemFileId != null && DataModel.instance != null) {
					DataModel.instance.showImageViewer(this, imageItemFileId);
				} else {
					final String path = intent.getStringExtra(WidgetItemsViewFactoryService.EXTRA_FILE);
					final String mimetype = intent.getStringExtra(WidgetItemsViewFactoryService.EXTRA_FILEMIMETYPE);
					ExportActions.openFile(this, new File(path), mimetype);
				}
			}else{
				// Reached for item rows lacking file extras, which the items factory leaves off
				// pending items.
				Toast.makeText(this, R.string.not_downloaded, Toast.LENGTH_SHORT).show();
			}
		}
		finish();
	}

}
