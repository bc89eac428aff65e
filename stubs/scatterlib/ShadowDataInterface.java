/*
 * Stand-in for scatterlib, the native library behind the app's DataInterface: a Robolectric shadow
 * that answers DataInterface's native methods from ContentStore, the store's stand-in.
 */
package scatterlib;

import com.jalnetra.scatter.DataInterface;
import com.jalnetra.scatter.DataInterfaceContentFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(DataInterface.class)
public class ShadowDataInterface {

	private ContentStore store;

	private static DataInterfaceContentFile toFile(Object[] f) {
		return f == null ? null : new DataInterfaceContentFile((String) f[0], (String) f[1], (String) f[2], (String) f[3], (Long) f[4], (Long) f[5], (Boolean) f[6]);
	}

	/** Parameters in DataLayer.reconfigure's order. */
	@Implementation
	protected void configure(String dataDir, String emailAddress, String incomingCacheDir, String[] folders, long[] maxAgeSeconds,
			String[] flushOrder, long maxContentSize, long maxMobileTransferSize, long maxDownloadSize) {
		store = new ContentStore(dataDir, folders, maxAgeSeconds, flushOrder, maxContentSize, maxMobileTransferSize, maxDownloadSize);
		ContentStore.current = store;
	}

	@Implementation
	protected DataInterfaceContentFile[] listContentFilesMatching(String label, String text, int maxCount) {
		List<Object[]> files = store.listContentFilesMatching(label, text, maxCount);
		DataInterfaceContentFile[] result = new DataInterfaceContentFile[files.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = toFile(files.get(i));
		}
		return result;
	}

	@Implementation
	protected String addFile(String sourceFilePath, String visibleName, String extension) {
		return store.addFile(sourceFilePath, visibleName, extension);
	}

	@Implementation
	protected void renameFile(String fileId, String name, String extension) {
		store.renameFile(fileId, name, extension);
	}

	@Implementation
	protected boolean shrink() {
		return store.shrink();
	}

	@Implementation
	protected boolean shrinkLabel(String label) {
		return store.shrinkLabel(label);
	}

	@Implementation
	protected void forceDownload(String[] fileIds) {
		AccountService.forceDownload(store, fileIds);
	}

	@Implementation
	protected void forceUnload(String[] fileIds) {
		AccountService.forceUnload(store, fileIds);
	}

	@Implementation
	protected void createLabel(String label) {
		store.createLabel(label);
	}

	@Implementation
	protected void moveLabel(String from, String to) {
		store.moveLabel(from, to);
	}

	@Implementation
	protected void deleteLabel(String label) {
		store.deleteLabel(label);
	}

	@Implementation
	protected boolean unshrink() {
		return AccountService.forceUnshrink(store);
	}

	@Implementation
	protected String[] continueSync() {
		return AccountService.continueSync(store);
	}

	@Implementation
	protected boolean isContentFileMatching(String fileId, String label, String text) {
		return store.isContentFileMatching(fileId, label, text);
	}

	@Implementation
	protected String[] getLabels(String fileId) {
		return store.getLabels(fileId);
	}

	@Implementation
	protected void setLabels(String fileId, String[] labels) {
		store.setLabels(fileId, labels);
	}

	@Implementation
	protected void removeLabel(String[] fileIds, String label) {
		store.removeLabel(fileIds, label);
	}

	@Implementation
	protected boolean checkIfExternallyModified(String[] paths) {
		return store.checkIfExternallyModified(paths);
	}

	@Implementation
	protected void redateFiles(String[] fileIds, long timestamp) {
		store.redateFiles(fileIds, timestamp);
	}

	@Implementation
	protected String[] getAllLabels() {
		return store.getAllLabels();
	}

	@Implementation
	protected void addLabel(String[] fileIds, String label) {
		store.addLabel(fileIds, label);
	}

	@Implementation
	protected DataInterfaceContentFile getContentFileInfo(String fileId) {
		return toFile(store.getContentFileInfo(fileId));
	}

	@Implementation
	protected String[] getSelectedLabelsFor(String[] fileIds) {
		return store.getSelectedLabelsFor(fileIds);
	}

	@Implementation
	protected boolean isSyncingPendingFiles() {
		return AccountService.isSyncingPendingFiles();
	}

	@Implementation
	protected long getOverallSize() {
		return store.getOverallSize();
	}

	@Implementation
	protected void forceSync() {
		AccountService.sync(store, true);
	}
}
