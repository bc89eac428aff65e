/*
 * Stand-in for the content store of scatterlib, the native library that the app's DataInterface
 * loads: not the real library. It keeps the content files in the data dir and their index (names,
 * extensions, sizes, times in ms, labels, created labels) in the dot-named file ".index" beside
 * them, so that the store lasts across starts.
 */
package scatterlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContentStore {

	static final String FOLDER = "Folder/";
	static final String INBOX = "Folder/Inbox";

	/** The store the app configured last; the account stand-in syncs it. */
	static ContentStore current;

	static class Item implements Serializable {
		String id;
		long seq;
		String name;
		String extension;
		long size;
		long time;
		long modified;
		boolean pending;
		/** The file's name in the other device's folder, or null while the device lacks it. */
		String remoteName;
		Set<String> labels = new LinkedHashSet<String>();
	}

	static class Index implements Serializable {
		long seq;
		Map<String, Item> items = new LinkedHashMap<String, Item>();
		Set<String> createdLabels = new LinkedHashSet<String>();
	}

	final File dataDir;
	final Index index;
	final String[] folders;
	final long[] maxAges;
	final String[] flushOrder;
	final long maxContentSize;
	final long maxMobileTransferSize;
	final long maxDownloadSize;

	ContentStore(String dataDir, String[] folders, long[] maxAges, String[] flushOrder,
			long maxContentSize, long maxMobileTransferSize, long maxDownloadSize) {
		this.dataDir = new File(dataDir);
		this.dataDir.mkdirs();
		this.folders = folders;
		this.maxAges = maxAges;
		this.flushOrder = flushOrder;
		this.maxContentSize = maxContentSize;
		this.maxMobileTransferSize = maxMobileTransferSize;
		this.maxDownloadSize = maxDownloadSize;
		this.index = load(new File(dataDir, ".index"));
	}

	private static Index load(File file) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (Index) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			return new Index();
		}
	}

	synchronized void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dataDir, ".index")))) {
			out.writeObject(index);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ items

	File contentFile(Item item) {
		return new File(dataDir, item.extension.length() == 0 ? item.id : item.id + "." + item.extension);
	}

	static void copy(File from, File to) throws IOException {
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		}
	}

	synchronized Item newItem(String name, String extension, long time) {
		Item item = new Item();
		item.seq = ++index.seq;
		item.id = "c" + item.seq;
		item.name = name;
		item.extension = extension;
		item.time = time;
		item.labels.add(INBOX);
		index.items.put(item.id, item);
		return item;
	}

	public synchronized String addFile(String sourceFilePath, String visibleName, String extension) {
		if (extension == null || extension.length() == 0) {
			int dot = visibleName.lastIndexOf('.');
			extension = dot > 0 ? visibleName.substring(dot + 1) : "";
		}
		Item item = newItem(visibleName, extension, System.currentTimeMillis());
		File file = contentFile(item);
		try {
			copy(new File(sourceFilePath), file);
		} catch (IOException e) {
			index.items.remove(item.id);
			throw new IllegalStateException(e);
		}
		item.size = file.length();
		item.modified = file.lastModified();
		save();
		return item.id;
	}

	public synchronized Object[] getContentFileInfo(String id) {
		Item item = index.items.get(id);
		if (item == null) {
			return null;
		}
		return new Object[] { item.id, contentFile(item).getAbsolutePath(), item.name, item.extension, item.size, item.time, item.pending };
	}

	public synchronized void renameFile(String id, String name, String extension) {
		Item item = index.items.get(id);
		if (item != null) {
			item.name = name;
			save();
		}
	}

	public synchronized void redateFiles(String[] ids, long time) {
		for (String id : ids) {
			Item item = index.items.get(id);
			if (item != null) {
				item.time = time;
			}
		}
		save();
	}

	synchronized void remove(Item item) {
		index.items.remove(item.id);
		contentFile(item).delete();
	}

	public synchronized long getOverallSize() {
		long size = 0;
		for (Item item : index.items.values()) {
			if (!item.pending) {
				size += item.size;
			}
		}
		return size;
	}

	// ------------------------------------------------------------------ labels

	static boolean isUnder(String label, String ancestor) {
		return label.equals(ancestor) || label.startsWith(ancestor + "/");
	}

	/** Folder labels are exclusive: the newest folder label wins, and no folder label means Inbox. */
	private static void addLabelTo(Item item, String label) {
		if (label.startsWith(FOLDER)) {
			for (String l : new ArrayList<String>(item.labels)) {
				if (l.startsWith(FOLDER)) {
					item.labels.remove(l);
				}
			}
		}
		item.labels.add(label);
	}

	private static void removeLabelFrom(Item item, String label) {
		item.labels.remove(label);
		for (String l : item.labels) {
			if (l.startsWith(FOLDER)) {
				return;
			}
		}
		item.labels.add(INBOX);
	}

	public synchronized String[] getLabels(String id) {
		Item item = index.items.get(id);
		return item == null ? new String[0] : item.labels.toArray(new String[0]);
	}

	public synchronized void setLabels(String id, String[] labels) {
		Item item = index.items.get(id);
		if (item != null) {
			item.labels.clear();
			item.labels.add(INBOX);
			for (String label : labels) {
				addLabelTo(item, label);
			}
			save();
		}
	}

	public synchronized void addLabel(String[] ids, String label) {
		for (String id : ids) {
			Item item = index.items.get(id);
			if (item != null) {
				addLabelTo(item, label);
			}
		}
		save();
	}

	/** Removes the label and its children, so that the items no longer match it. */
	public synchronized void removeLabel(String[] ids, String label) {
		for (String id : ids) {
			Item item = index.items.get(id);
			for (String l : item == null ? new ArrayList<String>() : new ArrayList<String>(item.labels)) {
				if (isUnder(l, label)) {
					removeLabelFrom(item, l);
				}
			}
		}
		save();
	}

	/** The labels that every given file carries. */
	public synchronized String[] getSelectedLabelsFor(String[] ids) {
		Set<String> common = null;
		for (String id : ids) {
			Item item = index.items.get(id);
			Set<String> labels = item == null ? Collections.<String>emptySet() : item.labels;
			if (common == null) {
				common = new LinkedHashSet<String>(labels);
			} else {
				common.retainAll(labels);
			}
		}
		return common == null ? new String[0] : common.toArray(new String[0]);
	}

	public synchronized String[] getAllLabels() {
		Set<String> all = new LinkedHashSet<String>(index.createdLabels);
		for (Item item : index.items.values()) {
			all.addAll(item.labels);
		}
		return all.toArray(new String[0]);
	}

	public synchronized void createLabel(String label) {
		index.createdLabels.add(label);
		save();
	}

	private static Set<String> move(Set<String> labels, String from, String to) {
		Set<String> moved = new LinkedHashSet<String>();
		for (String l : labels) {
			moved.add(isUnder(l, from) ? to + l.substring(from.length()) : l);
		}
		return moved;
	}

	/** Moves the label and its children. */
	public synchronized void moveLabel(String from, String to) {
		index.createdLabels = move(index.createdLabels, from, to);
		for (Item item : index.items.values()) {
			item.labels = move(item.labels, from, to);
		}
		save();
	}

	/** Deletes the label and its children. */
	public synchronized void deleteLabel(String label) {
		for (String l : new ArrayList<String>(index.createdLabels)) {
			if (isUnder(l, label)) {
				index.createdLabels.remove(l);
			}
		}
		for (Item item : index.items.values()) {
			for (String l : new ArrayList<String>(item.labels)) {
				if (isUnder(l, label)) {
					removeLabelFrom(item, l);
				}
			}
		}
		save();
	}

	// ------------------------------------------------------------------ matching

	private boolean matches(Item item, String label, String text) {
		if (label.length() > 0) {
			boolean found = false;
			for (String l : item.labels) {
				found |= isUnder(l, label);
			}
			if (!found) {
				return false;
			}
		}
		if (text.length() == 0) {
			return true;
		}
		String t = text.toLowerCase();
		if (item.name.toLowerCase().contains(t)) {
			return true;
		}
		if (!item.pending && item.size < 1000000 && isText(item.extension)) {
			try {
				return new String(Files.readAllBytes(contentFile(item).toPath()), StandardCharsets.UTF_8).toLowerCase().contains(t);
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	private static boolean isText(String extension) {
		String e = extension.toLowerCase();
		return e.equals("txt") || e.equals("text") || e.equals("log") || e.equals("csv") || e.equals("htm") || e.equals("html") || e.equals("xml");
	}

	/** Newest first. */
	synchronized List<Item> matching(String label, String text) {
		List<Item> result = new ArrayList<Item>();
		for (Item item : index.items.values()) {
			if (matches(item, label, text)) {
				result.add(item);
			}
		}
		Collections.sort(result, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				return a.time != b.time ? Long.compare(b.time, a.time) : Long.compare(b.seq, a.seq);
			}
		});
		return result;
	}

	public synchronized List<Object[]> listContentFilesMatching(String label, String text, int max) {
		List<Object[]> result = new ArrayList<Object[]>();
		for (Item item : matching(label, text)) {
			if (result.size() >= max) {
				break;
			}
			result.add(getContentFileInfo(item.id));
		}
		return result;
	}

	public synchronized boolean isContentFileMatching(String id, String label, String text) {
		Item item = index.items.get(id);
		return item != null && matches(item, label, text);
	}

	// ------------------------------------------------------------------ housekeeping

	/**
	 * Items past their folder's max age move to the next folder, or are removed from the last;
	 * then, while over the max content size, the oldest go in the flush order.
	 */
	public synchronized boolean shrink() {
		boolean changed = false;
		long now = System.currentTimeMillis();
		for (int i = folders.length - 1; i >= 0; i--) {
			for (Item item : matching(folders[i], "")) {
				if (now - item.time > maxAges[i] * 1000L) {
					if (i + 1 < folders.length) {
						addLabelTo(item, folders[i + 1]);
					} else {
						dropContent(item);
					}
					changed = true;
				}
			}
		}
		for (String label : flushOrder) {
			List<Item> oldestFirst = matching(label, "");
			Collections.reverse(oldestFirst);
			for (Item item : oldestFirst) {
				if (getOverallSize() <= maxContentSize) {
					break;
				}
				if (!item.pending) {
					dropContent(item);
					changed = true;
				}
			}
		}
		if (changed) {
			save();
		}
		return changed;
	}

	/** Content that the other device holds becomes pending; any other item is removed. */
	void dropContent(Item item) {
		if (item.remoteName != null && AccountService.deviceHolds(item)) {
			contentFile(item).delete();
			item.pending = true;
		} else {
			remove(item);
		}
	}

	/** Removes every item of the label. */
	public synchronized boolean shrinkLabel(String label) {
		List<Item> items = matching(label, "");
		for (Item item : items) {
			remove(item);
		}
		save();
		return !items.isEmpty();
	}

	/**
	 * Checks the given content file paths, or all when none are given: a changed size or time
	 * updates the item, a removed file removes it.
	 */
	public synchronized boolean checkIfExternallyModified(String[] paths) {
		boolean changed = false;
		for (Item item : new ArrayList<Item>(index.items.values())) {
			File file = contentFile(item);
			boolean asked = paths == null || paths.length == 0;
			for (int i = 0; !asked && i < paths.length; i++) {
				asked = file.getAbsolutePath().equals(new File(paths[i]).getAbsolutePath());
			}
			if (!asked || item.pending) {
				continue;
			}
			if (!file.exists()) {
				index.items.remove(item.id);
				changed = true;
			} else if (file.length() != item.size || file.lastModified() != item.modified) {
				item.size = file.length();
				item.modified = file.lastModified();
				item.time = item.modified;
				changed = true;
			}
		}
		if (changed) {
			save();
		}
		return changed;
	}
}
