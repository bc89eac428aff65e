/*
 * Shows a dialog for picking files from device storage: it lists one directory at a time and adds
 * the ticked files' paths to DataModel.instance with the user source label. Tapping a directory
 * row swaps in a new FileChooserAdapter built by getEntries for that path, while tapping a file
 * row or its checkbox flips the selected flag on that FileChooserItem. The fields currentDirPath
 * and dialog are shared by the click handlers, updateOkButtonState and getSelectedFiles. The
 * positive button is enabled only while at least one file in the current listing is selected.
 */
package com.jalnetra.scatter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.scatter.util.FileSystem;
import com.jalnetra.scatter.util.MessageBox;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileChooserBox extends MessageBox {
	/**
	 * Directory being listed; reset to the SD card directory each time buildDialog runs and
	 * replaced when a directory row is tapped.
	 */
	private String currentDirPath;
	/**
	 * Kept so updateOkButtonState and getSelectedFiles can reach the positive button and the list
	 * after the dialog is built.
	 */
	private AlertDialog dialog;
	
	@Override
	protected Dialog buildDialog(final Activity activity) {
		currentDirPath = FileSystem.getSDCardDir();
	
		// Build interface components
		final View content = LayoutInflater.from(activity).inflate(R.layout.messagebox_filechooser, null);
		
		// Measures the visible window area so the content view can be given its full height.
		Rect displayRectangle = new Rect();
		Window window = activity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
		
		// Keeps the dialog at the visible height whatever the number of entries, so it does not
		// resize when a short or long directory is opened.
		content.setMinimumHeight(displayRectangle.height());
		
		final ListView listView = (ListView)content.findViewById(R.id.fileChooserList);
		
		listView.setAdapter(new FileChooserAdapter(activity,  getEntries(currentDirPath)));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FileChooserItem item = (FileChooserItem)listView.getItemAtPosition(position);
				// Directory rows (including "..") navigate, and the new adapter carries fresh
				// items, so selections made in the directory left behind are no longer counted.
				if (item.isDir) {
					currentDirPath = item.path;
					listView.setAdapter(new FileChooserAdapter(activity,  getEntries(currentDirPath)));
					updateOkButtonState();
				} else {
					// Toggles selection from a row tap and redraws the rows so the checkbox shows
					// the new state.
					item.setSelected(!item.isSelected());
					listView.invalidateViews();
					updateOkButtonState();
				}
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		builder.setView(content)
	    .setCancelable(true)
	    .setTitle(R.string.add_file)
	    .setPositiveButton(activity.getResources().getString(R.string.add), new DialogInterface.OnClickListener() {
	    	public void onClick(final DialogInterface dialog, int id) {
	    		dialog.dismiss();
	    		// Passes the full paths of the ticked files in the directory shown at that moment.
	    		DataModel.instance.addFiles(activity, getSelectedFiles(), DataLabel.SOURCE_USER);
	    	}
	    })
	    .setNegativeButton(activity.getResources().getString(R.string.cancel),
	    		new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		dialog.cancel();
	    	}
	    });
		
		dialog = builder.create();
				
		// The positive button only exists once the dialog is shown, so its initial disabled state
		// is set here rather than right after create().
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				updateOkButtonState();
			}
		});

		return dialog;
	}

	private List<FileChooserItem> getEntries(String dirPath) {
		List<FileChooserItem> entries = new ArrayList<FileChooserItem>();
		// listFiles returns null for an unreadable or missing directory, which leaves only the
		// ".." entry, if any.
		File[] files = (new File(dirPath)).listFiles();
		if (files != null) {
			String scatterPath = AppPreferences.dataDir();
			for (File f : files) {
				String path = f.getPath();
				// Compares full paths, so only the exact data directory returned by
				// AppPreferences.dataDir() is hidden.
				if (scatterPath.equals(path)) {
					// Skip our own data directory
					continue;
				}
				String name = f.getName();
				String extension = "";
				// The extension is the text after the last dot: "a.tar.gz" gives "gz", ".bashrc"
				// gives "bashrc", and a name with no dot gives "".
				if (name.indexOf('.') != -1) {
					extension = name.substring(name.lastIndexOf('.') + 1);
				}
				entries.add(new FileChooserItem(path, f.isDirectory(), name,
						MimeTypeUtil.getFileMimeType(extension)));
			}
		}
		// Directories come before files; within each group entries order by MIME type, then names
		// starting with "." go after the rest, then by name.
		Collections.sort(entries, new Comparator<FileChooserItem>() {
			@Override
			public int compare(FileChooserItem lhs, FileChooserItem rhs) {
				int c;
				if (lhs.isDir && !rhs.isDir) {
					c = -1;
				} else if (!lhs.isDir && rhs.isDir) {
					c = 1;
				} else {
					c = lhs.mimeType.compareTo(rhs.mimeType);
					if (c == 0) {
						if (lhs.name.startsWith(".") && !rhs.name.startsWith(".")) {
							c = 1;
						} else if (!lhs.name.startsWith(".") && rhs.name.startsWith(".")) {
							c = -1;
						} else {
							c = lhs.name.compareTo(rhs.name);
						}
					}
				}
				return c;
			}
		});
		// The ".." entry is added after sorting so it always sits first; its path is the parent,
		// e.g. "/sdcard/Download" leads to "/sdcard", and the root gets none.
		if (!"/".equals(dirPath)) {
			entries.add(0, new FileChooserItem(new File(dirPath).getParent(), true, "..", ""));
		}
		return entries;
	}
	
	private void updateOkButtonState() {
		// Update ok button state
		Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// Rebuilds the selection list on each call and enables the button when it has at least one
		// path.
		okButton.setEnabled(getSelectedFiles().size() > 0);
	}
	
	/**
	 * Reads the items from whatever adapter the list holds now, so only the current directory's
	 * selected files are returned.
	 */
	private List<String> getSelectedFiles() {
		List<String> files = new ArrayList<String>();
		ListView listView = (ListView)dialog.getWindow().findViewById(R.id.fileChooserList);
		FileChooserAdapter adapter = (FileChooserAdapter)listView.getAdapter();
		for (FileChooserItem fci : adapter.getItems()) {
			if (fci.isSelected()) {
				files.add(fci.path);
			}
		}
		return files;
	}

	private class FileChooserAdapter extends ArrayAdapter<FileChooserItem> {
		/**
		 * Holds the same list given to the superclass, so the items returned by getItems are the
		 * ones whose flags the rows toggle.
		 */
		private List<FileChooserItem> items; 
		
		public FileChooserAdapter(Context context, List<FileChooserItem> entries) {
			super(context, R.layout.filechooserlist_item, entries);
			items = entries;
		}
		
		public List<FileChooserItem> getItems() {
			return items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView; 
			if (view == null) {
				view = LayoutInflater.from(getContext()).inflate(R.layout.filechooserlist_item, parent, false);
			}
			
			final FileChooserItem item = getItem(position);
			
			TextView nameView = (TextView)view.findViewById(R.id.fileName);
			nameView.setText(item.name);
			
			ImageView imageView = (ImageView)view.findViewById(R.id.fileImage);
			if (item.isDir) {
				imageView.setImageResource(R.drawable.filefolder);
			} else {
				imageView.setImageResource(MimeTypeUtil.getIcon(item.mimeType));
			}
			
			CheckBox box = (CheckBox)view.findViewById(R.id.fileCheckbox);
			box.setVisibility(item.isDir ? View.GONE : View.VISIBLE);
			// Recycled rows still carry the previous row's listener; clearing it first stops
			// setChecked from changing that other item's selection.
			box.setOnCheckedChangeListener(null);
			box.setChecked(item.isSelected());
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					item.setSelected(isChecked);
					updateOkButtonState();
				}
			});
			return view;
		}
	}
	
	/**
	 * One listing row; selected is the only field changed after construction and is read when the
	 * chosen paths are collected.
	 */
	private static class FileChooserItem {
		public boolean isDir;
		public String path;
		public String name;
		public String mimeType;
		private boolean selected;
		
		public FileChooserItem(String path, boolean isDir, String name, String mimeType) {
			this.isDir = isDir;
			this.path = path;
			this.name = name;
			this.mimeType = mimeType;
		}
		
		public boolean isSelected() {
			return selected;
		}
		
		public void setSelected(boolean isChecked) {
			selected = isChecked;
		}
	}
}
