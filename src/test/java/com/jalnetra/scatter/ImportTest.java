/*
 * Tests automatic import by feeding it input by hand and then counting the items under a source
 * label. Input arrives three ways: a new primary clip on the clipboard, CLOSE_WRITE events fired
 * on each watcher in the importer's private "observers" list, and MODIFY, DELETE and CREATE events
 * fired on the data model's own "fileobserver". Each test starts from App.reset, starts the main
 * screen signed out, makes its input, calls App.settle, and only then taps a label or reads
 * App.items().
 */
package com.jalnetra.scatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Environment;
import android.os.FileObserver;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** Importing by itself: the clipboard, the camera and Downloads folders, changes in the data dir. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	@Before
	public void reset() {
		// Runs before each test, so every test starts from whatever state App.reset leaves.
		App.reset();
	}

	private static void clip(Context context, String text) {
		((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
		App.settle();
	}

	private static void setting(Context context, String key, boolean value) {
		// commit writes synchronously, so the switch is already stored when the clip or file event
		// that follows is handled.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	/** The system tells the importer's folder watchers that a file was written. */
	private static void written(File file) {
		// The field is read by reflection, so it must keep the name "observers" or getField fails.
		// Each watcher gets only the file name, not the path, because FileObserver events name
		// files relative to the folder being watched.
		List<FileObserver> observers = ReflectionHelpers.getField(DataModel.instance.getContentImporter(), "observers");
		for (FileObserver o : observers) {
			o.onEvent(FileObserver.CLOSE_WRITE, file.getName());
		}
		App.settle();
	}

	// 28
	@Test
	public void newClipTextIsImportedOnceUnderClipboard() throws Exception {
		MainActivity activity = App.startSignedOut();

		clip(activity, "  www.example.org  ");
		clip(activity, "www.example.org");

		App.tapLabel(activity, DataLabel.SOURCE_CLIPBOARD);
		assertEquals(1, App.items().size());
		assertEquals("http://www.example.org", App.items().get(0).getUrlContent());
	}

	@Test
	public void clipboardImportCanBeSwitchedOff() {
		MainActivity activity = App.startSignedOut();
		// Switched off before the clip arrives, so the Clipboard label stays empty.
		setting(activity, "import_clipboard", false);

		clip(activity, "not for scatter");

		App.tapLabel(activity, DataLabel.SOURCE_CLIPBOARD);
		assertEquals(0, App.items().size());
	}

	// 29
	@Test
	public void newCameraAndDownloadFilesAreImported() throws Exception {
		// The camera folder is DCIM/Camera under public storage, and the downloads folder is the
		// public Downloads folder.
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		MainActivity activity = App.startSignedOut();

		written(App.file(camera, "IMG_1.jpg", "jpeg"));
		written(App.file(downloads, "paper.pdf", "%PDF"));
		// An empty file is written as well, yet Downloads ends up with one item, so only paper.pdf
		// is imported from that folder.
		written(App.file(downloads, "empty.txt", ""));

		App.tapLabel(activity, DataLabel.SOURCE_CAMERA);
		assertEquals(1, App.items().size());
		assertEquals("IMG_1.jpg", App.items().get(0).getVisibleFileName());
		App.tapLabel(activity, DataLabel.SOURCE_DOWNLOADS);
		assertEquals(1, App.items().size());
		assertEquals("paper.pdf", App.items().get(0).getVisibleFileName());
	}

	@Test
	public void folderImportCanBeSwitchedOff() throws Exception {
		File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		MainActivity activity = App.startSignedOut();
		setting(activity, "import_camera", false);

		written(App.file(camera, "IMG_2.jpg", "jpeg"));

		App.tapLabel(activity, DataLabel.SOURCE_CAMERA);
		assertEquals(0, App.items().size());
	}

	// 30
	@Test
	public void changesByOtherAppsInTheDataDirAreNoticed() throws Exception {
		MainActivity activity = App.startSignedOut();
		// Index 1 of a fresh start is the welcome note, which is stored as a file in the data dir.
		DataItem note = App.items().get(1);
		FileObserver observer = ReflectionHelpers.getField(DataModel.instance, "fileobserver");

		// The file is overwritten on disk first, then MODIFY is fired with its full path, as if
		// another app had written it.
		App.file(new File(note.getContentFilePath()).getParentFile(), new File(note.getContentFilePath()).getName(), "rewritten by another app");
		observer.onEvent(FileObserver.MODIFY, note.getContentFilePath());
		App.settle();

		// After the change the rewritten note comes first, so the item at index 1 is now the other
		// welcome item, and that is the one deleted next.
		assertEquals("rewritten by another app", App.items().get(0).getTextContent().toString());
		new File(App.items().get(1).getContentFilePath()).delete();
		observer.onEvent(FileObserver.DELETE, App.items().get(1).getContentFilePath());
		App.settle();
		assertEquals(1, App.items().size());
		assertTrue(App.items().get(0).getTextContent().toString().startsWith("rewritten"));

		// a folder made just as the watchers stop is not watched, and nothing fails
		List<FileObserver> folders = ReflectionHelpers.getField(observer, "mObservers");
		// The folder is made on disk, then the watchers are stopped before the per-folder watcher
		// sees CREATE. The test passes as long as onEvent does not throw.
		new File(AppPreferences.dataDir(), "made").mkdirs();
		observer.stopWatching();
		folders.get(0).onEvent(FileObserver.CREATE, "made");
	}
}
