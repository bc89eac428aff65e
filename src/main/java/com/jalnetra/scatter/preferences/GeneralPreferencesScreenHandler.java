/*
 * Keeps the summaries of the general settings in step with their values, and applies the changed
 * settings when the screen closes. The constructor records the storage directory and four limits,
 * fills the storage choices, writes every summary and then registers for preference changes. Each
 * change refreshes only the summary for its key. onDestroy unregisters, moves the data directory
 * if the path changed, reconfigures the data layer, and then either unshrinks or shrinks stored
 * data by comparing the new limits with the recorded ones.
 */
package com.jalnetra.scatter.preferences;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.jalnetra.scatter.AppPreferences;
import com.jalnetra.scatter.DataModel;
import com.jalnetra.scatter.R;
import com.jalnetra.scatter.util.FileSystem;
import com.jalnetra.scatter.util.MessageBox;
import com.jalnetra.scatter.util.StringUtil;

import java.io.File;

public class GeneralPreferencesScreenHandler implements SharedPreferences.OnSharedPreferenceChangeListener {

	private Activity activity;	
	private PreferenceScreen screen;
	
	/**
	 * Values recorded at construction; onDestroy compares them with the current settings.
	 */
	private String oldStorageDir;
	private long oldMaxContentSize;
	private long oldMaxAgeInbox;
	private long oldMaxAgeTrash;
	private long oldMaxDownloadSize;
	
	// ------------------------------------------------------------------------

	public GeneralPreferencesScreenHandler(Activity activity, PreferenceScreen screen) {
		this.activity = activity;
		this.screen = screen;
		
		oldStorageDir = AppPreferences.storageDir();
		oldMaxContentSize = AppPreferences.maxContentSize();
		oldMaxAgeInbox = AppPreferences.maxAgeSeconds(AppPreferences.MAX_AGE_INBOX);
		oldMaxAgeTrash = AppPreferences.maxAgeSeconds(AppPreferences.MAX_AGE_TRASH);
		oldMaxDownloadSize = AppPreferences.maxFileDownloadSize();
		
		updateStorageValues();
		updateStorageSummary();
		updateMaxContentBytesSummary();
		updateExpirySummarys();
		updateTransferSummary();
		updateDownloadSummary();
		
		// Registration comes last, so the summaries above are written directly rather than through
		// change callbacks.
		screen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	
	public void onDestroy() {
		screen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		
		// The data directory is reconfigured only when the path string differs; the data layer is
		// reconfigured every time.
		if (!oldStorageDir.equals(AppPreferences.storageDir())) 
			DataModel.instance.reconfigureDataDir();
		
		DataModel.instance.reconfigureDatalayer();
		
		long newMaxContentSize = AppPreferences.maxContentSize();
		long newMaxAgeInbox = AppPreferences.maxAgeSeconds(AppPreferences.MAX_AGE_INBOX);
		long newMaxAgeTrash = AppPreferences.maxAgeSeconds(AppPreferences.MAX_AGE_TRASH);
		long newMaxDownloadSize = AppPreferences.maxFileDownloadSize();

		// Raising any one limit triggers unshrink even if others were lowered. For example, inbox
		// age raised from 7 to 30 days with content size cut still unshrinks. shrink runs only
		// when no limit grew, including when nothing changed.
		if ((newMaxContentSize > oldMaxContentSize) ||
			(newMaxAgeInbox > oldMaxAgeInbox) ||
			(newMaxAgeTrash > oldMaxAgeTrash) ||
			(newMaxDownloadSize > oldMaxDownloadSize))
			DataModel.instance.unshrink();
		else
			DataModel.instance.shrink();
	}
	
	// ------------------------------------------------------------------------
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(AppPreferences.MAX_CONTENT_BYTES)) {
			updateMaxContentBytesSummary();
			
			// Warns when the new limit does not exceed data already stored, e.g. a 100 MB limit
			// with 120 MB stored; the setting is kept either way.
			if (AppPreferences.maxContentSize() <= DataModel.instance.getOverallSize())  
				MessageBox.showInfo(activity, R.string.warning, R.string.size_limit_warning);
		}
		if (key.equals(AppPreferences.STORAGE_DIR)) 
			updateStorageSummary();
		if ((key.equals(AppPreferences.MAX_AGE_INBOX)) || (key.equals(AppPreferences.MAX_AGE_TRASH))) 
			updateExpirySummarys();
		if (key.equals(AppPreferences.MAX_MOBILE_TRANSFER_SIZE)) 
			updateTransferSummary();
		if (key.equals(AppPreferences.MAX_DOWNLOAD_SIZE)) 
			updateDownloadSummary();		
	}	
	
	// ------------------------------------------------------------------------
	
	private void updateTransferSummary() {
		Preference preference = screen.findPreference(AppPreferences.MAX_MOBILE_TRANSFER_SIZE);
		preference.setSummary(AppPreferences.transferLimitDescription(AppPreferences.MAX_MOBILE_TRANSFER_SIZE) + "\n\n" +
							  activity.getResources().getString(R.string.settings_general_mobile_transfer_max_size_summary));
	}	
		
	private void updateDownloadSummary() {
		Preference preference = screen.findPreference(AppPreferences.MAX_DOWNLOAD_SIZE);
		preference.setSummary(AppPreferences.transferLimitDescription(AppPreferences.MAX_DOWNLOAD_SIZE) + "\n\n" + 
							  activity.getResources().getString(R.string.settings_general_download_max_size_summary));
	}	
	
	private void updateStorageSummary() {
		Preference preference = screen.findPreference(AppPreferences.STORAGE_DIR);
		// Free space is measured at call time, so it is refreshed only at construction or when the
		// storage directory changes.
		preference.setSummary(AppPreferences.storageDirName() + 							
							  " (" + StringUtil.getFileSizeString(FileSystem.getFreeDiskSpace(AppPreferences.storageDir())) + " free)");
	}
	
	private void updateStorageValues() {	
		ListPreference listPreference = (ListPreference)screen.findPreference(AppPreferences.STORAGE_DIR);	
		// Entry values are full paths and entries are display labels; index i in both arrays
		// refers to the same directory, e.g. "/mnt/sdcard" is shown as "sdcard" followed by its
		// free space.
		String[] mountedCards = FileSystem.getAllStorageDirsWithSpace().toArray(new String[0]);
		String[] mountedCardNames = new String[mountedCards.length];
		
		for (int i = 0; i < mountedCards.length; i++) 
			mountedCardNames[i] = new File(mountedCards[i]).getName() +							
							      " (" + StringUtil.getFileSizeString(FileSystem.getFreeDiskSpace(mountedCards[i])) + " free)";
		
		listPreference.setEntries(mountedCardNames);
		listPreference.setEntryValues(mountedCards);
	}	
		
	/**
	 * Both age summaries use the same format string, each filled with its own age description.
	 */
	private void updateExpirySummarys() {
		Preference preference = screen.findPreference(AppPreferences.MAX_AGE_INBOX);
		preference.setSummary(activity.getResources().getString(R.string.settings_general_max_age_summary, 
				   											    AppPreferences.maxAgeDescription(AppPreferences.MAX_AGE_INBOX)));
		preference = screen.findPreference(AppPreferences.MAX_AGE_TRASH);
		preference.setSummary(activity.getResources().getString(R.string.settings_general_max_age_summary, 
		   											    	    AppPreferences.maxAgeDescription(AppPreferences.MAX_AGE_TRASH)));
	}
	
	private void updateMaxContentBytesSummary() {
		Preference preference = screen.findPreference(AppPreferences.MAX_CONTENT_BYTES);
		preference.setSummary(AppPreferences.maxContentSizeDescription() + "\n\n" +
							  activity.getResources().getString(R.string.settings_general_max_content_bytes_summary));
	}
}
