/*
 * Watches the clipboard and the camera and download folders, and hands new content to
 * DataModel.instance; it also imports photos taken through startCamera. init chooses clipboard
 * polling on API 10 and below or a change listener above that, and registers a FileObserver for
 * each candidate folder. shutdown undoes those same steps, so it needs init to have run.
 * lastClipText is shared by both clipboard paths and ignoreClipboardText to suppress repeats.
 * skipFilesCount is shared by every folder observer, so the first new file seen after startCamera
 * is not imported. onCameraResult clears that skip and imports the temp picture.
 */
package com.jalnetra.scatter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipData.Item;
import android.content.ClipboardManager;
import android.content.ClipboardManager.OnPrimaryClipChangedListener;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.MediaStore;

import com.jalnetra.scatter.util.FileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ContentImporter {
	
	private static final int REQUEST_CAMERA_PICTURE = 10;
	private Context context;
	private Timer clipboardTimer;
	private List<FileObserver> observers;
	/**
	 * Starts empty, so the first non-empty clipboard text counts as new.
	 */
	private CharSequence lastClipText = "";
	/**
	 * Count of upcoming observed files to swallow; the helpers below set it to 1 or 0 and the
	 * observers decrement it.
	 */
	private int skipFilesCount;
	/**
	 * Holds the API 11 listener so shutdown can cast it back and remove it; it stays null on API
	 * 10 and below.
	 */
	private Object clipboardListener;
	
	
	public void init(Context context) {
		// A second init does nothing while a context is set; shutdown clears the context so init
		// can run again.
		if(this.context == null) {
			this.context = context;
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
				watchClipboard10();
			} else {
				watchClipboard11();
			}
			watchDirs(getCameraDirs(), AppPreferences.IMPORT_CAMERA, DataLabel.SOURCE_CAMERA);
			watchDirs(getDownloadDirs(), AppPreferences.IMPORT_DOWNLOADS, DataLabel.SOURCE_DOWNLOADS);
		}
	}

	
	public void shutdown() {
		// Takes the same branch init took, because only that branch's field was set.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			clipboardTimer.cancel();
			clipboardTimer = null;
		} else {
			ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			cm.removePrimaryClipChangedListener((OnPrimaryClipChangedListener) clipboardListener);
			clipboardListener = null;
		}
		for(FileObserver o : observers) {
			o.stopWatching();
		}
		observers = null;
		context = null;
	}

	
	private void watchClipboard11() {
		final ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		OnPrimaryClipChangedListener clipboardListener = new OnPrimaryClipChangedListener() {
			public void onPrimaryClipChanged() {
				if(AppPreferences.autoImportClipboard()){
					ClipData data = cm.getPrimaryClip();
					if(data != null){
						CharSequence text = getClipText(data);
						// Skips a repeat of the last seen text. areEqual treats null as unequal,
						// so a clip with no text item is forwarded every time it changes.
						if(!areEqual(text, lastClipText)){
							lastClipText = text;
							DataModel.instance.addClipData(data);
						}
					}
				}
			}

			
		};
		cm.addPrimaryClipChangedListener(clipboardListener);
		
		// Runs the listener once right away, so text already on the clipboard at startup is
		// imported.
		clipboardListener.onPrimaryClipChanged();
		
		this.clipboardListener = clipboardListener;
		
	}

	
	private boolean areEqual(CharSequence text1, CharSequence text2) {
		// Compares char by char, since CharSequence implementations need not override equals; it
		// returns false if either side is null.
		boolean b = text1 != null && text2 != null && text1.length() == text2.length();
		if(b) {
			for(int i=0; i<text1.length(); i++) {
				if(text1.charAt(i) != text2.charAt(i)){
					return false;
				}
			}
			return true;
		}
		return false;
	}

	
	private CharSequence getClipText(ClipData data) {
		// Returns the text of the first item that has any, or null when none do.
		for(int i=0; i<data.getItemCount(); i++){
			Item clipItem = data.getItemAt(i);
			CharSequence text = clipItem.getText();
			if(text != null){
				return text;
			}
		}
		return null;
	}


	private void watchClipboard10(){
		// The Handler binds to the thread calling init, so addClipData runs there rather than on
		// the Timer thread.
		final Handler handler = new Handler();
		final android.text.ClipboardManager cm = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboardTimer = new Timer();
		// Polls once a second, starting after a one-second delay.
		clipboardTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(AppPreferences.autoImportClipboard()) {
					final CharSequence newText = cm.getText();
					if(newText != null && !newText.equals(lastClipText)) {
						lastClipText = newText;
						handler.post(new Runnable() {
							public void run() {
								DataModel.instance.addClipData(newText);
							};
						});
					}
				}
			}
		}, 1000, 1000);
	}

	
	private void skipNextFile() {
		skipFilesCount = 1;
	}

	
	private void dontSkipNextFile() {
		skipFilesCount = 0;
	}

	
	private void watchDirs(List<File> dirs, final String pref, final DataLabel label) {
		// One set per watchDirs call, shared by its folders and keyed by bare file name, so a name
		// already seen in any folder of the group is ignored.
		final HashSet<String> sentFiles = new HashSet<String>();
		final Handler handler = new Handler();

		if(observers == null){
			observers = new ArrayList<FileObserver>();
		}
		
		for(final File dir : dirs) {
			FileObserver o = new FileObserver(dir.getAbsolutePath(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
				public void onEvent(int event, final String file) {
					// Checked on every event, so a change to the preference applies without
					// re-registering; a missing value counts as enabled.
					if(AppPreferences.getAppPreferences().getBoolean(pref, true)){
						if(event == CLOSE_WRITE || event == MOVED_TO){
							// Names equal to .probe or starting with temp are never imported.
							if(!file.equals(".probe") && !file.startsWith("temp")){
								// Runs 50 ms later on the init thread's Handler, then rechecks
								// that the path is a non-empty regular file.
								handler.postDelayed(new Runnable() {
									public void run() {
										File f = new File(dir, file);
										if(f.length() != 0 && f.isFile()){
											if(!sentFiles.contains(file)){
												sentFiles.add(file);
												// A skipped file is still recorded in sentFiles, so
												// later events for it are ignored too.
												if(skipFilesCount > 0) {
													skipFilesCount--;
												} else {
													DataModel.instance.addExternalFile(f, label);
												}
											}
										}
									};
								}, 50);
							}
						}
					}
				}
			};
			o.startWatching();
			observers.add(o);
		}
	}

	
	private List<File> getCameraDirs(){
		List<File> result = new ArrayList<File>();

		// Every candidate folder is listed, whether or not it exists.
		File d = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		result.add(new File(d, "Camera/"));
		result.add(new File(d, "100ANDRO/"));
		result.add(new File(d, "100MEDIA/"));
		result.add(new File(d, "Pictures/Screenshots/"));
		
		// The same subfolders are added again under each extra storage root reported by
		// FileSystem.
		for(String dir : FileSystem.getExternalStorageDirs()) {
			result.add(new File(dir, "DCIM/Camera/"));
			result.add(new File(dir, "DCIM/100ANDRO/"));
			result.add(new File(dir, "DCIM/100MEDIA/"));
			result.add(new File(dir, "Pictures/Screenshots/"));
		}
		return result;
	}
	
	
	private List<File> getDownloadDirs(){
		return Collections.singletonList(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
	}
	
	
	public void ignoreClipboardText(CharSequence textContent) {
		// The clipboard watchers then treat this text as already seen and do not pass it to
		// addClipData.
		this.lastClipText = textContent;
	}
	
	
	private String getCameraPictureTempPath() {
		return DataModel.instance.createIncomingCacheDir() + "/camera.tmp";
	}

	public void startCamera(Activity activity) {
		// Makes the folder observers swallow the next new file they see, until onCameraResult
		// clears the count.
		skipNextFile();
		
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The capture is written to camera.tmp in DataModel's incoming cache directory, the same
		// path onCameraResult reads back.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCameraPictureTempPath())));
		activity.startActivityForResult(cameraIntent, REQUEST_CAMERA_PICTURE);
	}
	

	public void onCameraResult(Activity activity, int requestCode, int resultCode) {
		if(requestCode == REQUEST_CAMERA_PICTURE) {
			// Cleared for any result code, so a cancelled capture does not leave the skip pending.
			dontSkipNextFile();
			if(resultCode == Activity.RESULT_OK) { 
				String filepath = getCameraPictureTempPath();
				// Imports only when the result is OK and the camera actually wrote the temp file.
				if(new File(filepath).exists()) {
					DataModel.instance.addPhoto(activity, filepath, DataLabel.SOURCE_USER);
				}
			} 
		}
	}

	
}
