package com.jalnetra.scatter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Does the actual communication with the data provider, backend, etc. */
public class DataLayer {
    private DataInterface dataInterface = new DataInterface();

    public void reconfigure() {
        // Preferences are re-read on every call, and both data folders are created if missing. The
        // two folder paths and the two max ages are matched by position, so both arrays must keep
        // inbox first and trash second. The flush sequence lists trash first, then inbox, then an
        // empty string.
        dataInterface.configure(
            // data dir
            createDataDir(),
            // allowed accounts
            AppPreferences.visibleAccountEmail(),
            // temp cache dir
            createIncomingCacheDir(),
            // auto flush/trash folders
            new String[] {
                DataLabel.FOLDER_INBOX.getPath(),
                DataLabel.FOLDER_TRASH.getPath() },
            // auto flush/trash folders settings
            new long[] {
                AppPreferences.maxAgeSeconds(AppPreferences.MAX_AGE_INBOX),
                AppPreferences.maxAgeSeconds(AppPreferences.MAX_AGE_TRASH) },
            // auto flush sequence
            new String[] {
                DataLabel.FOLDER_TRASH.getPath(),
                DataLabel.FOLDER_INBOX.getPath(), ""},
            // max file size
            AppPreferences.maxContentSize(),
            // max mobile transfer size
            AppPreferences.maxMobileFileTransferSize(),
            // max download size
            AppPreferences.maxFileDownloadSize());
    }

    private String createDataDir() {
        File dataDir = new File(AppPreferences.dataDir());
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        // create nomedia file
        File nomediafile = new File(dataDir, ".nomedia");
        // An empty .nomedia file keeps the Android media scanner from listing the stored files in
        // gallery and music apps. If creating it fails, the error is ignored so configuration
        // still goes ahead.
        if (!nomediafile.exists()) {
            try {
                FileOutputStream out = new FileOutputStream(nomediafile);
                out.close();
            }
            catch (IOException e) {
            }
        }

        return dataDir.getAbsolutePath();
    }

    /** Sets the visible filename property. */
    public void rename(String fileId, String visibleFileNameOpt, String extensionOpt) {
        dataInterface.renameFile(fileId, visibleFileNameOpt, extensionOpt);
    }

    /** Sets the created at time for a list of files. */
    public void redate(String[] fileIds, long timestamp) {
        dataInterface.redateFiles(fileIds, timestamp);
    }

    /** Gets the total size of the data dir. */
    public long getOverallSize() {
        return dataInterface.getOverallSize();
    }

    /** Shrinks the trash label. */
    public boolean emptyTrash() {
        return dataInterface.shrinkLabel(DataLabel.FOLDER_TRASH.getPath());
    }

    public boolean shrink() {
        return dataInterface.shrink();
    }

    public boolean unshrink() {
        return dataInterface.unshrink();
    }
    /** Deletes a label. */
    public void deleteLabel(DataLabel label) {
        dataInterface.deleteLabel(label.getPath());
    }

    /** Moves a label. */
    public void moveLabel(DataLabel fromLabel, DataLabel destLabel) {
        dataInterface.moveLabel(fromLabel.getPath(), destLabel.getPath());
    }

    /** Creates a label. */
    public void createLabel(DataLabel label) {
        dataInterface.createLabel(label.getPath());
    }

    /** Lists all labels. */
    public List<DataLabel> getAllLabels() {
        return DataLabel.asLabels(dataInterface.getAllLabels());
    }

    /** Lists the selected labels for a list of files. */
    public List<DataLabel> getSelectedLabelsFor(String[] fileIds) {
        return DataLabel.asLabels(dataInterface.getSelectedLabelsFor(fileIds));
    }

    /** Add a label to a list of file IDs. */
    public void addLabel(String[] fileIds, DataLabel label) {
        dataInterface.addLabel(fileIds, label.getPath());
    }

    /** Removes a label from a list of file IDs. */
    public void removeLabel(String[] fileIds, DataLabel label) {
        dataInterface.removeLabel(fileIds, label.getPath());
    }

    /** Sets all labels of a file id. */
    public void setLabels(String fileId, List<DataLabel> labels) {
        dataInterface.setLabels(fileId, DataLabel.asPaths(labels));
    }

    /** List all the labels for a file ID. */
    public List<DataLabel> getLabels(String fileId) {
        return DataLabel.asLabels(dataInterface.getLabels(fileId));
    }

    /** Adds the special labels to the file. */
    private void saveDefaultLabels(DataItem item, DataLabel... labels) {
        // Only the first matching type check adds a type label. URL and email come before text, so
        // a URL item gets TYPE_URL and not TYPE_TEXT. An item matching no check gets only the
        // device label.
        ArrayList<DataLabel> defaultLabels = new ArrayList<DataLabel>();

        if (item.isUrl()) {
            defaultLabels.add(DataLabel.TYPE_URL);
        }
        else if (item.isEmail()) {
            defaultLabels.add(DataLabel.TYPE_EMAIL);
        }
        else if (item.isText()) {
            defaultLabels.add(DataLabel.TYPE_TEXT);
        }
        else if (item.isImage()) {
            defaultLabels.add(DataLabel.TYPE_IMAGE);
        }
        else if (item.isAudio()) {
            defaultLabels.add(DataLabel.TYPE_AUDIO);
        }
        else if (item.isVideo()) {
            defaultLabels.add(DataLabel.TYPE_VIDEO);
        }
        else if (MimeTypeUtil.isPdf(item.getMimeType())) {
            defaultLabels.add(DataLabel.TYPE_PDF);
        }
        else if (MimeTypeUtil.isDoc(item.getMimeType())) {
            defaultLabels.add(DataLabel.TYPE_OFFICE_DOC);
        }
        else if (MimeTypeUtil.isPpt(item.getMimeType())) {
            defaultLabels.add(DataLabel.TYPE_OFFICE_PPT);
        }
        else if (MimeTypeUtil.isXls(item.getMimeType())) {
            defaultLabels.add(DataLabel.TYPE_OFFICE_XLS);
        }

        // all imported files will get the device label
        defaultLabels.add(DataLabel.getDeviceLabel());

        ArrayList<DataLabel> newLabels = new ArrayList<DataLabel>();
        // A null varargs array counts as no labels given.
        if (labels != null) {
            for (DataLabel l : labels) {
                newLabels.add(l);
            }
        }

        // a default label is only added if no given label has the same group
        for (DataLabel l : defaultLabels) {
            boolean found = false;
            for (DataLabel nl: newLabels) {
                // Every given label must have a non-null group.
                if (nl.getGroup().equals(l.getGroup())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                newLabels.add(l);
            }
        }

        // This replaces the file's whole label set rather than adding to it.
        setLabels(item.getFileId(), newLabels);
    }

    /** Checks for a single file if it matches the label and search pattern. */
    public boolean isContentFileMatching(String fileId, String ofLabel, String containingInFilename) {
        // A null label or search text is passed down as an empty string, never as null.
        if (containingInFilename == null) {
            containingInFilename = "";
        }

        if (ofLabel == null) {
            ofLabel = "";
        }

        return dataInterface.isContentFileMatching(fileId, ofLabel, containingInFilename);
    }

    /** Fetches information about an item */
    public DataItem getContentItem(String fileId) {
        DataInterfaceContentFile file = dataInterface.getContentFileInfo(fileId);
        return DataItem.forContentFile(
            file.fileId,
            file.contentFilePath,
            file.visibleFileName,
            file.extension,
            file.size,
            file.timestamp,
            file.isPending);
    }

    /** Lists the items matching a label and search pattern */
    public List<DataItem> listContentItemsMatching(String ofLabel, String containingInFilename, int max) {
        if (containingInFilename == null) {
            containingInFilename = "";
        }

        if (ofLabel == null) {
            ofLabel = "";
        }

        DataInterfaceContentFile files[] =
            dataInterface.listContentFilesMatching(ofLabel, containingInFilename, max);
        List<DataItem> items = new ArrayList<DataItem>();
        for (DataInterfaceContentFile file : files) {
            DataItem item = DataItem.forContentFile(
                file.fileId,
                file.contentFilePath,
                file.visibleFileName,
                file.extension,
                file.size,
                file.timestamp,
                file.isPending);
            items.add(item);
        }
        return items;
    }

    /** Copies an external file to a temp file and adds it to the datastore with some labels. */
    public DataItem addExternalFile(String filepath, DataLabel... labels) throws IOException {
        // The copy is always deleted in the finally block, whether addFile returns or throws. The
        // stored file must therefore be finished before addFile returns. An empty extension is
        // passed here, unlike the other add methods.
        File fileFrom = new File(filepath);
        String tempFilepath = createTempFilepath();
        try {
            InputStream in = new FileInputStream(fileFrom);
            OutputStream out = new FileOutputStream(tempFilepath);
            transfer(in, out);

            return addFile(tempFilepath, fileFrom.getName(), "", labels);
        }
        finally {
            new File(tempFilepath).delete();
        }
    }

    /** Add the file referenced by the uri and mime type, copies it to a temp file. */
    public DataItem addUriContent(Context context, Uri contentUri, String mimeType, DataLabel... labels) throws IOException {
        String tempFilepath = createTempFilepath();
        try {
            ContentResolver contentResolver = context.getContentResolver();
            InputStream in = contentResolver.openInputStream(contentUri);
            OutputStream out = new FileOutputStream(tempFilepath);
            transfer(in, out);

            // The name is only used for labelling and the extension fallback. A null name becomes
            // "".
            String name = getRealFileNameFromUri(context, contentUri);

            if (name == null) {
                name = "";
            }

            String extension = getExtensionForMimeType(mimeType);

            // The extension comes from the MIME type first, then from the text after the name's
            // last dot, then defaults to "txt". "photo.final.jpeg" gives "jpeg". A name whose
            // first dot is at index 0, such as ".profile", gives "txt".
            if (extension == null) {
                if (name.indexOf('.') > 0) {
                    extension = name.substring(name.lastIndexOf('.') + 1, name.length());
                }
                else {
                    extension = "txt";
                }
            }

            return addFile(tempFilepath, name, extension, labels);
        }
        finally {
            new File(tempFilepath).delete();
        }
    }

    /**
     * Adds a file to our datastore. It should be a temp file created using createTempFilepath().
     */
    public DataItem addTempFile(String tempFilePath, String extension, DataLabel ... labels) {
        return addFile(tempFilePath, "", extension, labels);
    }


    /** Adds a temp file to the datastore and applies the default labels. */
    private DataItem addFile(String tempFilepath, String filename, String extension, DataLabel... labels) {
        String fileId = dataInterface.addFile(tempFilepath, filename, extension);

        // The item is fetched before labelling because saveDefaultLabels reads its type and MIME
        // type from the stored item.
        DataItem item = getContentItem(fileId);

        saveDefaultLabels(item, labels);

        // reload the item with the new label information
        return getContentItem(item.getFileId());
    }

    private String getExtensionForMimeType(String mimeType) {
        if (mimeType == null) {
            mimeType = "*/*";
        }

        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    /**
     * Adds a text file to our datastore (requires a local copy to do it).
     */
    public DataItem addTextContent(CharSequence text, DataLabel... labels) throws IOException {
        // FileWriter uses the platform default charset. The temp file is removed in finally even
        // if the write or addFile throws.
        String tempFilepath = createTempFilepath();
        try {
            // write to file
            try (FileWriter writer = new FileWriter(tempFilepath)) {
                writer.write(text.toString());
            }

            return addFile(tempFilepath, "", "txt", labels);
        }
        finally {
            new File(tempFilepath).delete();
        }
    }

    /**
     * Adds a named text file to our datastore (requires a local copy to do it).
     */
    public DataItem addTextFile(CharSequence text, String filename, DataLabel... labels) throws IOException {
        // Same as addTextContent, but the caller's filename is kept. The extension is always
        // "txt", whatever the filename ends with.
        String tempFilepath = createTempFilepath();
        try {
            // write to file
            try (FileWriter writer = new FileWriter(tempFilepath)) {
                writer.write(text.toString());
            }

            return addFile(tempFilepath, filename, "txt", labels);
        }
        finally {
            new File(tempFilepath).delete();
        }
    }

    /** Creates a temporary folder used for our file sync. */
    public String createIncomingCacheDir() {
        // The cache folder lives under the data dir as ".temp". Each call recreates it if it was
        // removed.
        File dir = new File(AppPreferences.dataDir(), ".temp");

        // create all folders for the filepath
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir.getAbsolutePath();
    }

    /** Returns the visible filename of an URI */
    private String getRealFileNameFromUri(Context context, Uri contentUri) {
        String fullName = getRealPathFromUri(context, contentUri);
        if (fullName == null) {
            return null;
        }

        // "/sdcard/Download/a.pdf" gives "a.pdf". A path with no slash is returned whole, since
        // lastIndexOf gives -1.
        return fullName.substring(fullName.lastIndexOf("/") + 1, fullName.length());
    }

    /** Returns the path to the URI */
    private String getRealPathFromUri(Context context, Uri contentUri) {
        String result = null;

        // Only the content and file schemes are resolved. Any other scheme returns null. For
        // content URIs, the MediaStore DATA column of the first row is read, if there is one.
        if ("content".equals(contentUri.getScheme())) {
            // get filename for files that are from an external file source
            String[] proj = { MediaStore.Images.Media.DATA };
            // A provider without that column, or with no row or no cursor, gives no name.
            try (Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null)) {
                int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column_index >= 0 && cursor.moveToFirst()) {
                    result = cursor.getString(column_index);
                }
            }
        }
        else if ("file".equals(contentUri.getScheme())) {
            result = contentUri.getPath();
        }

        return result;
    }

    /** Creates a temporary filepath to use with our import functions. */
    private String createTempFilepath() {
        // Names start with a dot and end in ".tmp", and they are built from the current time in
        // milliseconds.
        File f = new File(createIncomingCacheDir(), "." + System.currentTimeMillis() + ".tmp");
        return f.getAbsolutePath();
    }

    /** Moves all data coming from an inputstream into an outputstream. */
    private long transfer(InputStream in, OutputStream out) throws IOException {
        // Copies in 1000-byte chunks until read returns -1. Both streams are closed at the end,
        // also when the copy fails, so callers must not reuse them. The returned byte count is not
        // used by the callers here.
        long size = 0;
        byte[] buf = new byte[1000];
        try {
            while (true) {
                int c = in.read(buf);
                if (c == -1) {
                    break;
                }
                size += c;
                out.write(buf, 0, c);
            }
        }
        finally {
            in.close();
            out.close();
        }
        return size;
    }

    /** Continues the sync and returns its results. */
    public String[] continueSync() {
        return dataInterface.continueSync();
    }

    /** Checks if pending files are still trying to be uploaded/downloaded. */
    public boolean isSyncingPendingFiles() {
        return dataInterface.isSyncingPendingFiles();
    }

    /** Forces a sync. */
    public void forceSync() {
        dataInterface.forceSync();
    }

    /** Forces the download of a list of files. */
    public void loadFiles(String[] fileIds) {
        dataInterface.forceDownload(fileIds);
    }

    /** Unloads a list of files. */
    public void unloadFiles(String[] fileIds) {
        dataInterface.forceUnload(fileIds);
    }

    /**
     * Checks if the given content files, or all of them when none is given, were modified externally.
     */
    public boolean checkIfExternallyModified(String... contentFilePaths) {
        return dataInterface.checkIfExternallyModified(contentFilePaths);
    }
}
