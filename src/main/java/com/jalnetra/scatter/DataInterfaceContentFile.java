/*
 * Immutable record of one content file returned by DataInterface. It carries the file's id,
 * content path, visible name, extension, size, timestamp and pending flag, each fixed once by the
 * constructor.
 */
package com.jalnetra.scatter;

public class DataInterfaceContentFile {

	public final String fileId;
	public final long size;
	public final String contentFilePath;
	public final String extension;
	public final long timestamp;
	public final String visibleFileName;
	public final boolean isPending;
	
	
	public DataInterfaceContentFile(String fileId, String contentFilePath, 
			String visibleFileName, String extension, long size, long timestamp, boolean isPending){
		this.fileId = fileId;
		this.contentFilePath = contentFilePath;
		this.visibleFileName = visibleFileName;
		this.extension = extension;
		this.size = size;
		this.timestamp = timestamp;
		this.isPending = isPending;
	}


}
