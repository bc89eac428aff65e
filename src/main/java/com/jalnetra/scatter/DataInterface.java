/*
 * Java entry point to the scatterlib library. The static block loads the library when the class is
 * first initialized, and every method is declared native, so the library supplies its behaviour.
 * Calls exchange strings, string arrays, longs and booleans, plus DataInterfaceContentFile
 * objects, and name files and labels by string ids.
 */
package com.jalnetra.scatter;

public class DataInterface {

	static {
		// If the library cannot be loaded, this throws UnsatisfiedLinkError during class
		// initialization, and later uses of the class fail.
		System.loadLibrary("scatterlib");
	}
	
	
	public native void configure(String dataDir, String emailAddress, String incomingCacheDir, String[] folders, long[] maxAgeSeconds, String[] flushOrder, long maxContentSize, long maxMobileTransferSize, long maxDownloadSize);
	
	
	public native DataInterfaceContentFile[] listContentFilesMatching(String label, String text, int maxCount);
	
	
	public native String addFile(String sourceFilePath, String visibleName, String extension);
	
	
	public native void renameFile(String fileId, String visibleName, String extension);
	
	
	public native boolean shrink();
	
	
	public native boolean shrinkLabel(String label);


	public native void forceDownload(String[] fileIds);

	
	public native void forceUnload(String[] fileIds);


	public native void createLabel(String labelName);

	
	public native void moveLabel(String oldLabelParentId, String newLabelParentId);

	
	public native void deleteLabel(String labelId);

	
	public native boolean unshrink();

	
	public native String[] continueSync();

	
	public native boolean isContentFileMatching(String contentFileId, String label, String text);

	
	public native String[] getLabels(String fileId);

	
	public native void setLabels(String fileId, String[] labelIds);


	public native void removeLabel(String[] fileIds, String labelId);

	
	public native boolean checkIfExternallyModified(String[] contentFilePaths);

	
	public native void redateFiles(String[] fileIds, long newTimestamp);

	
	public native String[] getAllLabels();


	public native void addLabel(String[] fileIds, String labelId);


	public native DataInterfaceContentFile getContentFileInfo(String contentFileId);


	public native String[] getSelectedLabelsFor(String[] fileIds);


	public native boolean isSyncingPendingFiles();


	public native long getOverallSize();


	public native void forceSync();  
	
}
