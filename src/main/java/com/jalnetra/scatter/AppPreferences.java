/*
 * Reads and writes app settings kept in the default SharedPreferences, turning stored strings into
 * sizes, ages and paths. init must run first: it keeps the Context that every other method uses,
 * seeds the storage directory if none is stored, and applies the XML defaults. The numeric getters
 * parse the stored string and keep a built-in fallback when parsing fails. The description methods
 * map a stored value to its display label through paired resource arrays. Account details go under
 * separate keys, one of which keeps its value when the email is null.
 */
package com.jalnetra.scatter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.jalnetra.scatter.util.FileSystem;

import java.io.File;

public class AppPreferences {
    public static final String IMPORT_CAMERA = "import_camera";
	public static final String IMPORT_DOWNLOADS = "import_downloads";
	public static final String STORAGE_DIR = "storage_dir";
	public static final String MAX_AGE_INBOX = "max_age_inbox";
	public static final String MAX_AGE_TRASH = "max_age_trash";
	public static final String MAX_CONTENT_BYTES = "max_content_bytes";
	public static final String MAX_MOBILE_TRANSFER_SIZE = "max_mobile_file_transfer_size";
	private static final String DATA_DIR_NAME = "Scatter";
	public static final String MAX_DOWNLOAD_SIZE = "max_file_download_size";

	private static final String ACCOUNT_EMAIL = "account_account_email";
	private static final String ACCOUNT_KEY_DATA = "account_key_data";
    private static final String VISBLE_ACCOUNT_EMAIL = "account_email";
    
	/**
	 * Set by init; getAppPreferences and the description methods dereference it, so calling them
	 * before init fails.
	 */
	private static Context context;
	
	
	public static void init(Context context){
		AppPreferences.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = prefs.edit();
		// Seeds the directory only when the key is absent, so a path that is already stored is
		// never overwritten here.
		if (!prefs.contains(STORAGE_DIR)) {
			editor.putString(STORAGE_DIR, FileSystem.getSDCardDir());
		}
		editor.commit();
		// The false flag applies the XML defaults only if they have not been applied before,
		// leaving stored values alone.
		PreferenceManager.setDefaultValues(context, R.xml.preferences_general, false);
	}
	
    public static SharedPreferences getAppPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
	}


	public static String storageDirName() {
		return new File(storageDir()).getName();
	}


	
	
	public static String storageDir(){
		String s = getAppPreferences().getString(STORAGE_DIR, null);
		// A stored path that no longer exists falls back to FileSystem.getSDCardDir(), as does a
		// missing key.
		if(s == null || !new File(s).exists()){
			s = FileSystem.getSDCardDir();
		}
		return s;
	}
	
	/**
	 * Returns the configured storage dir, or an empty string if none is set.
	 */
	public static String configuredStorageDir(){
		String s = getAppPreferences().getString(STORAGE_DIR, null);
		if(s == null){
			s = "";
		}
		return s;
	}
	
	public static String dataDir(){
		return new File(storageDir(), DATA_DIR_NAME).getAbsolutePath();
	}
	
	
	public static boolean autoImportClipboard() {
		return getAppPreferences().getBoolean("import_clipboard", true);
	}

	
	public static long maxContentSize() {
		long maxSize = 5000000000L;
		try {
			// An int times a long literal is computed as a long, so "5000" gives 5,000,000,000
			// without int overflow. An empty or non-numeric value throws and leaves the default.
			maxSize = (Integer.parseInt(getAppPreferences().getString(MAX_CONTENT_BYTES, "")) * 1000000L);
		} catch(NumberFormatException e) {}
		return maxSize;
	}
	
	public static long maxMobileFileTransferSize() {
		long maxSize = 10000;
		try {
			// A stored "500" yields 500,000; a missing key parses "" and keeps 10000.
			maxSize = Long.parseLong(getAppPreferences().getString(MAX_MOBILE_TRANSFER_SIZE, "")) * 1000;
		} catch(NumberFormatException e) {}
		return maxSize;
	}
	
	public static String maxContentSizeDescription() {
		String size = getAppPreferences().getString(MAX_CONTENT_BYTES, "");
		String[] sizes = context.getResources().getStringArray(R.array.pref_max_content_bytes_entries);
		String[] sizeVals = context.getResources().getStringArray(R.array.pref_max_content_bytes_values);
		// Finds the stored value's index in the values array and returns the entry at the same
		// index, so both resource arrays must keep the same order and length. No match returns an
		// empty string.
		for(int i=0; i<sizeVals.length; i++) {
			if (size.equals(sizeVals[i])) {
				return sizes[i];
			}
		}
		return "";
	}
	
	/**
	 * Does the same lookup as maxContentSizeDescription, but reads whichever key is passed in and
	 * uses the transfer-limit arrays.
	 */
	public static CharSequence transferLimitDescription(String pref) {
		String size = getAppPreferences().getString(pref, "");
		String[] sizes = context.getResources().getStringArray(R.array.pref_max_transfer_bytes_entries);
		String[] sizeVals = context.getResources().getStringArray(R.array.pref_max_transfer_bytes_values);
		for(int i=0; i<sizeVals.length; i++) {
			if (size.equals(sizeVals[i])) {
				return sizes[i];
			}
		}
		return "";
	}
	
	public static CharSequence maxAgeDescription(String pref) {
		String size = getAppPreferences().getString(pref, "");
		String[] sizes = context.getResources().getStringArray(R.array.pref_max_age_entries);
		String[] sizeVals = context.getResources().getStringArray(R.array.pref_max_age_values);
		for(int i=0; i<sizeVals.length; i++) {
			if (size.equals(sizeVals[i])) {
				return sizes[i];
			}
		}
		return "";
	}

	
	public static long maxAgeSeconds(String pref) {
		long maxAge = 2000000000L;
		try {
			// Used as parsed, with no scaling, unlike the size getters; a missing or non-numeric
			// value keeps 2000000000.
			maxAge = Integer.parseInt(getAppPreferences().getString(pref, ""));
		} catch(NumberFormatException e) {}
		return maxAge;
	}

	
	
	public static long maxFileDownloadSize() {
		long maxSize = 10000000L;
		try {
			// A stored "20000" yields 20,000,000.
			maxSize = Long.parseLong(getAppPreferences().getString(MAX_DOWNLOAD_SIZE, "")) * 1000L;
		} catch(NumberFormatException e) {}
		return maxSize;
	}

	public static void setAccount(String email, String data) {
        SharedPreferences prefs = getAppPreferences();
        Editor editor = prefs.edit();
	    // The visible email keeps its last non-null value, while the account email key below is
	    // written even when email is null.
	    if(email != null){
	        editor.putString(VISBLE_ACCOUNT_EMAIL, email);
	    }
	    // Passing null to putString removes the key, so accountEmail then returns its default
	    // empty string.
	    editor.putString(ACCOUNT_EMAIL, email);
	    editor.putString(ACCOUNT_KEY_DATA, data);
	    editor.commit();
	}

	
    public static String visibleAccountEmail(){
        return getAppPreferences().getString(VISBLE_ACCOUNT_EMAIL, "");
    }
    
	public static String accountEmail(){
		return getAppPreferences().getString(ACCOUNT_EMAIL, "");
	}

	public static String accountKeyData(){
		return getAppPreferences().getString(ACCOUNT_KEY_DATA, "");
	}

}
