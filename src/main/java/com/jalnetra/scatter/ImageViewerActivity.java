/*
 * Pages through a set of image files for a label, receiving file paths, file ids, the starting
 * index and the label path as intent extras. The static show method builds those extras from data
 * items, keeping only images that are not pending. filePaths and fileIds stay index-aligned with
 * the pager, so the current page picks the file to share or remove. The title shows the label
 * description and the subtitle shows the page position.
 */
package com.jalnetra.scatter;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.jalnetra.scatter.util.FileViewPager;

import java.util.ArrayList;
import java.util.List;

public class ImageViewerActivity extends Activity {
	/**
	 * Paths and ids share indexes: entry i in each list refers to the same file.
	 */
	private ArrayList<String> filePaths = new ArrayList<String>();
	private ArrayList<String> fileIds = new ArrayList<String>();
	private DataLabel label = DataLabel.FOLDER_INBOX;
	
	private static final String EXTRA_FILEPATHS = "FILEPATHS";
	private static final String EXTRA_FILEIDS = "FILEIDS";
	private static final String EXTRA_CURRENTFILE = "CURRENTFILE";
	private static final String EXTRA_LABEL = "LABEL";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageviewer);
		// On API 10 and below, gives the title bar's parent a semi-transparent black background.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			View title = getWindow().findViewById(android.R.id.title);
			if (title != null) {
				View parent = (View)title.getParent();
				if (parent != null) parent.setBackgroundColor(0x99000000);
			}
		}
		
		getPager().setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateTitle();
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// Loads the images only after the page listener is attached, so the first title update is
		// not missed.
		fillFromIntent(getIntent());
	}
	
	private FileViewPager getPager() {
		return (FileViewPager)findViewById(R.id.pager);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		fillFromIntent(intent);
	}
	
	private void fillFromIntent(Intent intent) {
		// Without extras the current state is kept as is.
		if (intent == null || intent.getExtras() == null) return;
		
		filePaths = intent.getExtras().getStringArrayList(EXTRA_FILEPATHS);
		fileIds = intent.getExtras().getStringArrayList(EXTRA_FILEIDS);
		label = DataLabel.create(intent.getExtras().getString(EXTRA_LABEL));
		// The starting page defaults to 0 when the extra is absent.
		getPager().setFilePaths(filePaths, intent.getIntExtra(EXTRA_CURRENTFILE, 0));
		updateTitle();		
	}
	
	private void updateTitle() {
		// Shows a 1-based position, e.g. the third of seven images gives "3/7".
		String page = String.valueOf(getPager().getCurrentItem() + 1) + "/" + String.valueOf(filePaths.size());
		setTitle(label.getDescription());
		
		// The action bar exists only from API 11.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			ActionBar ab = getActionBar();
			ab.setSubtitle(page);
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.imageview_options_menu, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Delete is offered for labels in the folder group and Remove for all others; both go to
    	// the same handler.
    	menu.findItem(R.id.imageviewMenuDelete).setVisible(label.getGroup().equals(DataLabel.GROUP_FOLDER));
    	menu.findItem(R.id.imageviewMenuRemove).setVisible(!label.getGroup().equals(DataLabel.GROUP_FOLDER));
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
        	finish();
        } else if (menuItem.getItemId() == R.id.imageviewMenuShare) {
        	String path = filePaths.get(getPager().getCurrentItem());
            ExportActions.shareFile(this, path);
        } else if (menuItem.getItemId() == R.id.imageviewMenuRemove || menuItem.getItemId() == R.id.imageviewMenuDelete) {
	        // The worker is told to remove the file, then the same index is dropped from both
	        // lists to keep them aligned.
	        int index = getPager().getCurrentItem();
	        String fileId = fileIds.get(index);
	        WorkerService.removeFile(this, label, fileId);
	        fileIds.remove(index);
	        filePaths.remove(index);
	        // Once no images remain the viewer closes; otherwise the pager reopens at the same
	        // index, which now holds the next image.
	        if (fileIds.size() == 0) {
	        	finish();
	        } else {
	        	getPager().setFilePaths(filePaths, index);
	        	updateTitle();
	        }
        }
        return true;
    }
    
    public static void show(Context context, DataLabel label, List<DataItem> items, String fileId) {
		ArrayList<String> filePaths = new ArrayList<String>();
		ArrayList<String> fileIds = new ArrayList<String>();
		int currentFile = 0;
		for (DataItem it: items) {
			// Pending items and non-images are skipped, so the start index counts only kept
			// images: for items [text, image A, image B] with B's id, currentFile is 1.
			if (!it.isPending() && it.isImage()) {
				if (it.getFileId().equals(fileId)) {
					// If no item matches fileId, currentFile stays 0 and the first image opens.
					currentFile = filePaths.size();
				}
				filePaths.add(it.getContentFilePath());
				fileIds.add(it.getFileId());
			}
		}
		Intent intent = new Intent(context, ImageViewerActivity.class);
		intent.putStringArrayListExtra(EXTRA_FILEPATHS, filePaths);
		intent.putStringArrayListExtra(EXTRA_FILEIDS, fileIds);
		intent.putExtra(EXTRA_CURRENTFILE, currentFile);
		// The label travels as its path and is rebuilt with DataLabel.create on the receiving
		// side.
		intent.putExtra(EXTRA_LABEL, label.getPath());
		context.startActivity(intent);    	
    }
}
