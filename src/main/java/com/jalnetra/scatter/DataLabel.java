/*
 * Models labels as slash-separated paths of the form Group/Name or Group/Sub/Name, interned so
 * each path string maps to one shared instance held in a static map. A fixed list of built-in
 * labels and groups drives compareTo: built-in entries sort first in array order, and the rest
 * sort alphabetically. Accessors split a path into group, full name, last segment and nesting
 * depth. Helpers convert between label lists and path arrays, choose icons, and find the device
 * label.
 */
package com.jalnetra.scatter;

import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataLabel implements Comparable<DataLabel> {
	
	private final String path;
	
	/**
	 * Declared before the label constants because their initializers call create, which uses this
	 * map; moving it below them would make class initialization fail with a NullPointerException.
	 */
	private static Map<String,DataLabel> labels=new HashMap<String,DataLabel>();
	
	public static String GROUP_FOLDER="Folder";
	public static String GROUP_DEVICE="Device";
	public static String GROUP_PRIORITY="Priority";
	public static String GROUP_SOURCE="Source";
	public static String GROUP_TYPE="Type";
	
	// Folder
	public static final DataLabel FOLDER_INBOX = create("Folder/Inbox");
	public static final DataLabel FOLDER_ARCHIVE = create("Folder/Archive");
	public static final DataLabel FOLDER_TRASH = create("Folder/Trash");

	// Priority
	public static final DataLabel PRIORITY_HIGH = create("Priority/High");
	public static final DataLabel PRIORITY_MEDIUM = create("Priority/Medium");
	public static final DataLabel PRIORITY_LOW = create("Priority/Low");

	// Source
	public static final DataLabel SOURCE_CLIPBOARD = create("Source/Clipboard");
	public static final DataLabel SOURCE_CAMERA = create("Source/Photos");
	public static final DataLabel SOURCE_DOWNLOADS = create("Source/Downloads");
	public static final DataLabel SOURCE_USER = create("Source/User");

	// Type
	public static final DataLabel TYPE_TEXT = create("Type/Text");
	public static final DataLabel TYPE_URL = create("Type/Text/Url");
	public static final DataLabel TYPE_EMAIL = create("Type/Text/Email");
	public static final DataLabel TYPE_IMAGE = create("Type/Image");
	public static final DataLabel TYPE_AUDIO = create("Type/Audio");
	public static final DataLabel TYPE_VIDEO = create("Type/Video");
	public static final DataLabel TYPE_PDF = create("Type/Pdf");
	public static final DataLabel TYPE_OFFICE = create("Type/Office");
	public static final DataLabel TYPE_OFFICE_DOC = create("Type/Office/Document");
	public static final DataLabel TYPE_OFFICE_PPT = create("Type/Office/Presentation");
	public static final DataLabel TYPE_OFFICE_XLS = create("Type/Office/Spreadsheet");


	/**
	 * This order, not declaration order, sets how groups sort: Folder, Priority, Source, Device,
	 * Type, then any custom group.
	 */
	public static final String[] BUILT_IN_GROUPS={
		GROUP_FOLDER,
		GROUP_PRIORITY,
		GROUP_SOURCE,
		GROUP_DEVICE,
		GROUP_TYPE
	};
	
	/**
	 * Array position sets the order within a group; for example Inbox sorts before Trash, which
	 * sorts before Archive.
	 */
	public static final DataLabel[] BUILT_IN_LABELS={
		FOLDER_INBOX,
		FOLDER_TRASH,
		FOLDER_ARCHIVE,
		PRIORITY_HIGH,
		PRIORITY_MEDIUM,
		PRIORITY_LOW,
		SOURCE_CLIPBOARD,
		SOURCE_CAMERA,
		SOURCE_DOWNLOADS,
		SOURCE_USER,
		TYPE_IMAGE,
		TYPE_AUDIO,
		TYPE_VIDEO,
		TYPE_PDF,
		TYPE_TEXT,
		TYPE_URL,
		TYPE_EMAIL,
		TYPE_OFFICE,
		TYPE_OFFICE_DOC,
		TYPE_OFFICE_PPT,
		TYPE_OFFICE_XLS
	};
	
	/**
	 * Returns the existing instance for a known path. The path must contain a '/', or getGroup
	 * throws StringIndexOutOfBoundsException, since indexOf returns -1.
	 */
	public static DataLabel create(String path){
		if(!labels.containsKey(path)){
			labels.put(path,new DataLabel(path));
		}
		
		return labels.get(path);
	}

	public static DataLabel create(String group, String fullname) {
		return create(group+"/"+fullname);
	}
	
	public static DataLabel fromUserText(String text) {
		return create(text);
	}
	
	private DataLabel(String path){
		this.path=path;
	}
	
	public String getVisibleGroupName(){
		return getGroup();
	}

	public String getGroup(){
		// Text before the first slash: "Type/Text/Url" gives "Type".
		return path.substring(0,path.indexOf('/'));
	}
	
	public String getVisibleName(){
		// Text after the last slash: "Type/Text/Url" gives "Url".
		return path.substring(path.lastIndexOf('/')+1,path.length());
	}
	
	public int getDepth(){
		// Counts slashes after the group: "Type/Text/Url" has full name "Text/Url" and depth 1,
		// while "Folder/Inbox" has depth 0.
		String fullName=path.substring(path.indexOf('/')+1,path.length());
		int depth=0;
		for(int i=0;i<fullName.length();i++){
			if(fullName.charAt(i)=='/') depth++;
		}
		return depth;
	}
	
	public String getFullName(){
		return path.substring(path.indexOf('/')+1,path.length());
	}

	public CharSequence getDescription() {
		// Folder and Device labels are described without their group ("Inbox"), and all others by
		// the full path ("Type/Text/Url").
		return getGroup().equals(GROUP_FOLDER)
				||
			getGroup().equals(GROUP_DEVICE)
				?
			getFullName() : path;
	}
	
	public String getPath(){
		return path;
	}

	public static List<DataLabel> asLabels(String[] paths) {
		List<DataLabel> l = new ArrayList<DataLabel>();
		for(String p : paths){
			// Each path goes through create, so the list holds the shared instances.
			l.add(create(p));
		}
		return l;
	}
	
	public static String[] asPaths(List<DataLabel> labels) {
		List<String> paths = new ArrayList<String>();
		for(DataLabel l : labels){
			paths.add(l.getPath());
		}
		return paths.toArray(new String[0]);
		
	}	
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DataLabel other = (DataLabel) obj;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		return true;
	}

	
	@Override
	public String toString(){
		return path;
	}
	
	/**
	 * Linear search; labels that are not built in get Integer.MAX_VALUE so they sort after all
	 * built-ins. Subtracting it from a small non-negative index cannot overflow.
	 */
	private int builtInIndex(){
		for(int i=0;i<BUILT_IN_LABELS.length;i++){
			if(BUILT_IN_LABELS[i].equals(this)) return i;
		}
		return Integer.MAX_VALUE;
	}
	
	private int builtInGroupIndex(){
		for(int i=0;i<BUILT_IN_GROUPS.length;i++){
			if(BUILT_IN_GROUPS[i].equals(getGroup())) return i;
		}
		return Integer.MAX_VALUE;
	}
	
	/**
	 * Examples: "Folder/Inbox" vs "Folder/Work" compares 0 with MAX_VALUE, so Inbox comes first.
	 * "Folder/b" vs "Folder/A" compares "b" with "a" and is positive. Custom groups are compared
	 * case-sensitively, unlike custom names.
	 */
	@Override
	public int compareTo(DataLabel another) {
		if(getGroup().equals(another.getGroup())){
			// two labels in the same group
			if(builtInIndex()!=another.builtInIndex()){
				// at least one of them is built-in
				return builtInIndex()-another.builtInIndex();
			} else {
				// both non-builtin, or the same built-in label, compare name
				return getFullName().toLowerCase().compareTo(another.getFullName().toLowerCase());
			}
		} else {
			// two groups
			if(builtInGroupIndex()!=another.builtInGroupIndex()){
				// at least one of them is in a built-in group
				return builtInGroupIndex()-another.builtInGroupIndex();
			} else {
				// both non-builtin groups, compare names
				return getGroup().compareTo(another.getGroup());
			}
		}
	}

	/**
	 * Device labels count alongside built-ins because each device adds its own label.
	 */
	public boolean isBuiltInOrDevice() {
		return isBuiltIn() || getGroup().equals(GROUP_DEVICE);
	}
	
	public boolean isBuiltIn(){
		return builtInIndex()!=Integer.MAX_VALUE;
	}

	public String getVisiblePath() {
		return path;
	}

	/**
	 * A match on whole path levels. "Type/Text/Url" is a child of "Type/Text", "Type/Textile" is
	 * not, and every label is a child of itself.
	 */
	public boolean isChildOf(DataLabel ancestor) {
		return path.equals(ancestor.path) || path.startsWith(ancestor.path + "/");
	}

	public static DataLabel getDeviceLabel() {
		// Uses the device's model string, so each model gets its own label under Device.
		return DataLabel.create(DataLabel.GROUP_DEVICE+"/"+Build.MODEL);
	}

	public int getIconId() {
		// Specific built-in labels are checked first, then the group. Custom labels in the Folder
		// group, which is not tested by group, fall through to folder3 like unknown groups.
		int icon=R.drawable.star_none;
		if(equals(FOLDER_INBOX)) {
			icon=R.drawable.pastebox3;
		} else if(equals(FOLDER_TRASH)) {
			icon=R.drawable.trash3;
		} else if(equals(FOLDER_ARCHIVE)) {
			icon=R.drawable.archive3;
		} else if(equals(PRIORITY_HIGH)) {
			icon=R.drawable.star_full;
		} else if(equals(PRIORITY_MEDIUM)) {
			icon=R.drawable.star_half;
		} else if(equals(PRIORITY_LOW)) {
			icon=R.drawable.star_none;
		} else if(getGroup().equals(GROUP_PRIORITY)) {
			icon=R.drawable.star_none;
		} else if(getGroup().equals(GROUP_DEVICE)) {
			icon=R.drawable.mobile;
		} else if(getGroup().equals(GROUP_SOURCE)) {
			icon=R.drawable.outbox;
		} else if(getGroup().equals(GROUP_TYPE)) {
			icon=R.drawable.file_download;
		} else {
			icon=R.drawable.folder3;
		}
		return icon;
	}

	/**
	 * Returns the full name of the first Device label in list order, or null if there is none.
	 */
	public static String getDeviceName(List<DataLabel> labels) {
		for(DataLabel label : labels){
			if(GROUP_DEVICE.equals(label.getGroup())){
				return label.getFullName();
			}
		}
		return null;
	}
		
}
