/*
 * Drives the main screen the way a user would and checks what it shows, stores and starts. Each
 * test starts from App.reset and opens MainActivity through App.start or App.startSignedOut, then
 * acts through the App helpers (label taps, long presses, menus, dialog buttons). It checks
 * App.items(), DataModel.instance, the intents the activity shadow recorded, toasts and footer
 * text. A fresh start holds two items, the welcome URL at index 0 and the welcome message at index
 * 1, and new items come first, so many of the indices used below follow from the order in which a
 * test adds things.
 */
package com.jalnetra.scatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetra.scatter.preferences.PreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void reset() {
		App.reset();
	}

	private static String footer(Activity activity) {
		// Reads the text shown in the footer view, which holds storage use or a search summary.
		return ((TextView) activity.findViewById(R.id.footerText)).getText().toString();
	}

	private static List<String> texts() throws Exception {
		List<String> texts = new ArrayList<String>();
		for (DataItem item : App.items()) {
			// Text items give their content and file items their visible name, so a test can
			// compare the whole list, in App.items() order, with plain strings.
			texts.add(item.isText() ? item.getTextContent().toString() : item.getVisibleFileName());
		}
		return texts;
	}

	private static List<DataLabel> labelsOf(DataItem item) {
		return App.labelsOf(item);
	}

	private static Intent nextActivity(Activity activity) {
		// Takes the next intent the activity started. Each call moves on, so repeated calls in one
		// test see successive starts.
		return shadowOf(activity).getNextStartedActivity();
	}

	// 1
	@Test
	public void startShowsTheWelcomeNotesTheFooterAndTheSignInBox() throws Exception {
		MainActivity activity = App.start();

		List<DataItem> items = App.items();
		assertEquals(2, items.size());
		assertEquals(activity.getString(R.string.welcome_url), items.get(0).getUrlContent());
		assertTrue(items.get(1).isWelcomeMessage());
		assertEquals("Inbox", activity.getTitle().toString());
		// The footer itself is passed as the assertion message, so a failure shows the actual
		// text.
		assertTrue(footer(activity), footer(activity).contains("B used, 2.0GB free on "));
		assertTrue(App.screenText(activity).contains(activity.getString(R.string.signup)));
		// the foreground service it asked for runs and shows its notification
		assertEquals(1, shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getAllNotifications().size());
	}

	@Test
	public void startRestoresTheLastLabelAndAddsNoSecondWelcome() throws Exception {
		MainActivity activity = App.startSignedOut();
		App.tapLabel(activity, DataLabel.FOLDER_ARCHIVE);
		// The activity is started again after App.reset and shows Archive, so the last label
		// survives the reset; Inbox still holds exactly two items, so no second welcome pair is
		// added.
		App.reset();

		MainActivity again = App.startSignedOut();

		assertEquals("Archive", again.getTitle().toString());
		App.tapLabel(again, DataLabel.FOLDER_INBOX);
		assertEquals(2, App.items().size());
	}

	// 2
	@Test
	public void labelDrawerFiltersTheListAndNamesTheLabel() throws Exception {
		MainActivity activity = App.startSignedOut();
		List<String> groups = new ArrayList<String>();
		// Each group is named by its first label, and groups come in drawer order.
		for (List<DataLabel> group : DataModel.instance.getLabelHierachy()) {
			groups.add(group.get(0).getGroup());
		}
		assertEquals(Arrays.asList("Folder", "Priority", "Source", "Device", "Type"), groups);

		// Filtering by Text/Url leaves only the welcome URL. The subtitle names the label's group,
		// and it is null for a Folder label such as Trash.
		App.tapLabel(activity, DataLabel.TYPE_URL);

		assertEquals(1, App.items().size());
		assertEquals("Text/Url", activity.getTitle().toString());
		assertEquals("Type", activity.getSupportActionBar().getSubtitle());
		App.tapLabel(activity, DataLabel.FOLDER_TRASH);
		assertEquals(0, App.items().size());
		assertNull(activity.getSupportActionBar().getSubtitle());
	}

	// 3
	@Test
	public void createLabelAcceptsOnlyGroupSlashNameOtherThanTheDefault() {
		MainActivity activity = App.startSignedOut();
		ListView labels = App.labelList(activity);
		// The last row of the label list is the create-label footer, and clicking it opens the
		// name dialog.
		int footer = labels.getCount() - 1;
		labels.performItemClick(labels.getAdapter().getView(footer, null, labels), footer, 0);
		App.settle();

		// The dialog starts with the default label text, and OK stays disabled both for that text
		// and for a name without a slash such as "Work".
		assertEquals(activity.getString(R.string.default_label), App.input().getText().toString());
		assertFalse(App.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
		App.type("Work");
		assertFalse(App.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// Enter and the keyboard's Done take only what OK takes
		App.input().onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		App.input().onEditorAction(EditorInfo.IME_ACTION_DONE);
		App.settle();
		assertNotNull(App.dialog());
		App.type("Work/Projects");
		assertTrue(App.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
		App.ok();

		assertNotNull(App.labelRow(activity, DataLabel.create("Work/Projects")));
	}

	private static void createLabel(Activity activity, String path) {
		ListView labels = App.labelList(activity);
		// Same path as the test above: click the footer row, type the full path, confirm.
		int footer = labels.getCount() - 1;
		labels.performItemClick(labels.getAdapter().getView(footer, null, labels), footer, 0);
		App.settle();
		App.type(path);
		App.ok();
	}

	// 4
	@Test
	public void renameLabelMovesItsChildrenAndFallsBackToInbox() throws Exception {
		MainActivity activity = App.startSignedOut();
		createLabel(activity, "Work/Projects");
		// A child of Work/Projects, so the rename below must carry it along.
		createLabel(activity, "Work/Projects/Old");
		App.tapLabel(activity, DataLabel.create("Work/Projects"));
		App.addNote(activity, "plan");
		assertEquals(Arrays.asList("plan"), texts());

		App.labelRow(activity, DataLabel.create("Work/Projects")).findViewById(R.id.labelMore).performClick();
		App.settle();
		// The more-button dialog's positive button is Rename; the input then shows only the last
		// segment, "Projects".
		App.ok(); // Rename
		assertEquals("Projects", App.input().getText().toString());
		App.type("Done");
		App.ok();

		// Typing "Done" turns Work/Projects into Work/Done and Work/Projects/Old into
		// Work/Done/Old; because the renamed label was the filter, the filter falls back to Inbox.
		assertEquals(DataLabel.FOLDER_INBOX, DataModel.instance.getCurrentFilterLabel());
		List<DataLabel> all = App.dataLayer().getAllLabels();
		assertTrue(all.contains(DataLabel.create("Work/Done")));
		assertTrue(all.contains(DataLabel.create("Work/Done/Old")));
		assertFalse(all.contains(DataLabel.create("Work/Projects")));
		App.tapLabel(activity, DataLabel.create("Work/Done"));
		assertEquals(Arrays.asList("plan"), texts());
	}

	// 5
	@Test
	public void deleteLabelAsksFirst() {
		MainActivity activity = App.startSignedOut();
		createLabel(activity, "Work/Projects");
		// Shares the prefix "Work/Projects" with the label deleted below, and is made the current
		// filter.
		createLabel(activity, "Work/ProjectsOld");
		App.tapLabel(activity, DataLabel.create("Work/ProjectsOld"));

		App.labelRow(activity, DataLabel.create("Work/Projects")).findViewById(R.id.labelMore).performClick();
		App.settle();
		// The neutral button is Delete, which first shows a confirmation; the following ok
		// confirms it.
		App.press(DialogInterface.BUTTON_NEUTRAL); // Delete
		assertTrue(App.screenText(activity).contains(activity.getString(R.string.ask_delete_label)));
		App.ok();

		assertFalse(App.dataLayer().getAllLabels().contains(DataLabel.create("Work/Projects")));
		// a sibling whose name only begins with the deleted one stays the filter
		assertEquals(DataLabel.create("Work/ProjectsOld"), DataModel.instance.getCurrentFilterLabel());
	}

	// 6
	@Test
	public void emptyTrashRemovesTheTrashedItems() throws Exception {
		MainActivity activity = App.startSignedOut();
		// Trashes the welcome message (index 1), leaving one item in Inbox and one in Trash.
		App.longPress(activity, 1);
		App.menuOfSelection(activity, R.id.mainContextMenuDelete);
		App.tapLabel(activity, DataLabel.FOLDER_TRASH);
		assertEquals(1, App.items().size());

		App.labelRow(activity, DataLabel.FOLDER_TRASH).findViewById(R.id.labelMore).performClick();
		App.settle();
		// The Trash row's more-button dialog empties the trash on ok, while the Inbox item is
		// kept.
		App.ok();

		assertEquals(0, App.items().size());
		App.tapLabel(activity, DataLabel.FOLDER_INBOX);
		assertEquals(1, App.items().size());
	}

	// 7
	@Test
	public void addNoteLandsInTheCurrentLabelAndNeedsText() throws Exception {
		MainActivity activity = App.startSignedOut();
		// With Priority/High as the filter, the new note is the only item shown, so it carries
		// High as well as the User, Inbox and Text labels checked below.
		App.tapLabel(activity, DataLabel.PRIORITY_HIGH);

		App.menu(activity, R.id.mainMenuAddNote);
		assertFalse(App.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
		// Blank text keeps OK disabled; multi-line text is stored as typed.
		App.type("   ");
		assertFalse(App.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
		App.type("buy milk\nand bread");
		App.ok();

		assertEquals(Arrays.asList("buy milk\nand bread"), texts());
		List<DataLabel> labels = labelsOf(App.items().get(0));
		assertTrue(labels.contains(DataLabel.SOURCE_USER));
		assertTrue(labels.contains(DataLabel.FOLDER_INBOX));
		assertTrue(labels.contains(DataLabel.TYPE_TEXT));
	}

	// 8
	@Test
	public void addFileBrowsesPicksAndImports() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		// Two files are made under Documents before the start, so the chooser can list them.
		App.file(new File(sd, "Documents"), "report.pdf", "%PDF-1.4");
		App.file(new File(sd, "Documents"), "notes.txt", "some notes");
		MainActivity activity = App.startSignedOut();

		App.menu(activity, R.id.mainMenuAddFile);
		ListView files = (ListView) App.dialog().findViewById(R.id.fileChooserList);
		// Row 0 of the chooser is "..", and OK stays disabled until a file is picked.
		assertEquals("..", ((TextView) files.getAdapter().getView(0, null, files).findViewById(R.id.fileName)).getText().toString());
		assertFalse(App.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
		int documents = position(files, "Documents");
		files.performItemClick(null, documents, 0);
		// The list view is looked up again from the dialog after entering Documents.
		files = (ListView) App.dialog().findViewById(R.id.fileChooserList);
		files.performItemClick(null, position(files, "report.pdf"), 0);
		// Both files are picked, so a multiple selection is allowed.
		files.performItemClick(null, position(files, "notes.txt"), 0);
		assertTrue(App.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
		App.ok();

		// Two welcome items plus two files gives 4. The order of the two new files is not fixed,
		// so the pdf is found by name among the first two, and the source file is still in place
		// after the import.
		assertEquals(4, App.items().size());
		DataItem pdf = App.items().get(0).getVisibleFileName().equals("report.pdf") ? App.items().get(0) : App.items().get(1);
		assertEquals("report.pdf", pdf.getVisibleFileName());
		assertTrue(labelsOf(pdf).contains(DataLabel.SOURCE_USER));
		assertTrue(labelsOf(pdf).contains(DataLabel.TYPE_PDF));
		assertTrue(new File(sd, "Documents/report.pdf").exists());
	}

	private static int position(ListView files, String name) {
		// Matches each row's file name text and throws AssertionError when nothing matches, so a
		// missing file fails the test with its name.
		for (int i = 0; i < files.getCount(); i++) {
			if (((TextView) files.getAdapter().getView(i, null, files).findViewById(R.id.fileName)).getText().toString().equals(name)) {
				return i;
			}
		}
		throw new AssertionError("no file " + name);
	}

	@Test
	public void fileChooserGoesUpWithDotDot() {
		MainActivity activity = App.startSignedOut();
		App.menu(activity, R.id.mainMenuAddFile);
		ListView files = (ListView) App.dialog().findViewById(R.id.fileChooserList);

		// Row 0, "..", goes above external storage, so the new listing contains the storage
		// directory's own name.
		files.performItemClick(null, 0, 0);

		files = (ListView) App.dialog().findViewById(R.id.fileChooserList);
		assertNotNull(files.getAdapter());
		position(files, Environment.getExternalStorageDirectory().getName());
	}

	// 9
	@Test
	public void takePhotoImportsTheCameraFile() throws Exception {
		MainActivity activity = App.startSignedOut();

		App.menu(activity, R.id.mainMenuTakePhoto);

		Intent camera = nextActivity(activity);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The file is written at the EXTRA_OUTPUT path before RESULT_OK is delivered, as the
		// camera app would leave it.
		App.file(new File(output.getPath()).getParentFile(), new File(output.getPath()).getName(), "jpeg bytes");
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		App.settle();

		// The newest item is the photo, typed as an image from its jpg extension.
		DataItem photo = App.items().get(0);
		assertEquals("jpg", photo.getExtension());
		assertTrue(photo.isImage());
		assertTrue(labelsOf(photo).contains(DataLabel.TYPE_IMAGE));
	}

	@Test
	public void cancelledPhotoImportsNothing() throws Exception {
		MainActivity activity = App.startSignedOut();
		App.menu(activity, R.id.mainMenuTakePhoto);
		Intent camera = nextActivity(activity);
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		App.file(new File(output.getPath()).getParentFile(), new File(output.getPath()).getName(), "jpeg bytes");

		// The output file exists here too, but a cancelled result imports nothing, so only the two
		// welcome items remain.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
		App.settle();

		assertEquals(2, App.items().size());
	}

	// 10
	@Test
	public void searchFiltersAndClearingRestores() throws Exception {
		MainActivity activity = App.startSignedOut();
		android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) activity.findViewById(R.id.mainToolbar);
		android.view.MenuItem search = toolbar.getMenu().findItem(R.id.mainMenuSearch);
		// The search view only exists after its action view has been expanded.
		android.support.v4.view.MenuItemCompat.expandActionView(search);
		android.support.v7.widget.SearchView view = (android.support.v7.widget.SearchView) android.support.v4.view.MenuItemCompat.getActionView(search);

		// The second argument submits the query, which leaves only the welcome message, and the
		// footer turns into a summary of the search.
		view.setQuery("WELCOME", true);
		App.settle();

		assertEquals(1, App.items().size());
		assertTrue(App.items().get(0).isWelcomeMessage());
		assertEquals("Items in Inbox containing \"WELCOME\"", footer(activity));

		// Collapsing the search clears it: both items come back and the footer returns to storage
		// use.
		android.support.v4.view.MenuItemCompat.collapseActionView(search);
		App.settle();
		assertEquals(2, App.items().size());
		assertTrue(footer(activity).contains("used"));
	}

	// 11
	@Test
	public void longPressSelectsAndTapsAddToTheSelection() {
		MainActivity activity = App.startSignedOut();
		// A long press selects one item and starts the action mode. Later taps toggle selection
		// instead of opening: tapping 1 gives two selected, tapping it again gives one.
		App.longPress(activity, 0);
		assertEquals(1, DataModel.instance.getSelectedItems().size());
		assertNotNull(App.actionMode(activity));

		App.tap(activity, 1);
		assertEquals(2, DataModel.instance.getSelectedItems().size());
		App.tap(activity, 1);
		assertEquals(1, DataModel.instance.getSelectedItems().size());
		View row = App.mainList(activity).getAdapter().getView(0, null, App.mainList(activity));
		assertTrue(((CheckBox) row.findViewById(R.id.itemCheckbox)).isChecked());
	}

	@Test
	public void selectAllSelectsEveryVisibleItem() {
		MainActivity activity = App.startSignedOut();
		// Selects both items; Delete is shown, while Rename is disabled with two items selected.
		App.menu(activity, R.id.mainMenuSelectAll);
		assertEquals(2, DataModel.instance.getSelectedItems().size());
		assertTrue(App.actionMode(activity).getMenu().findItem(R.id.mainContextMenuDelete).isVisible());
		assertFalse(App.actionMode(activity).getMenu().findItem(R.id.mainContextMenuRename).isEnabled());
	}

	// 12
	@Test
	public void deleteInAFolderMovesToTrash() throws Exception {
		MainActivity activity = App.startSignedOut();
		// In a folder, Delete moves the URL to Trash and ends the action mode.
		App.longPress(activity, 0);

		App.menuOfSelection(activity, R.id.mainContextMenuDelete);

		assertEquals(1, App.items().size());
		assertNull(App.actionMode(activity));
		App.tapLabel(activity, DataLabel.FOLDER_TRASH);
		assertEquals(1, App.items().size());
		assertTrue(App.items().get(0).isUrl());
	}

	@Test
	public void removeInALabelDropsOnlyThatLabel() throws Exception {
		MainActivity activity = App.startSignedOut();
		// Both welcome items carry Text. Under a non-folder label Delete is hidden, and Remove
		// takes only that label off, so Inbox still shows two.
		App.tapLabel(activity, DataLabel.TYPE_TEXT);
		assertEquals(2, App.items().size());
		App.longPress(activity, 0);
		assertFalse(App.actionMode(activity).getMenu().findItem(R.id.mainContextMenuDelete).isVisible());

		App.menuOfSelection(activity, R.id.mainContextMenuRemove);

		assertEquals(1, App.items().size());
		App.tapLabel(activity, DataLabel.FOLDER_INBOX);
		assertEquals(2, App.items().size());
	}

	// 13
	@Test
	public void archiveMovesTheSelectionToArchive() {
		MainActivity activity = App.startSignedOut();
		App.menu(activity, R.id.mainMenuSelectAll);

		// Both items leave Inbox and both appear under Archive.
		App.menuOfSelection(activity, R.id.mainContextMenuArchive);

		assertEquals(0, App.items().size());
		App.tapLabel(activity, DataLabel.FOLDER_ARCHIVE);
		assertEquals(2, App.items().size());
	}

	// 14
	@Test
	public void copyPutsTheTextOnTheClipboardWithoutReimport() throws Exception {
		MainActivity activity = App.startSignedOut();
		App.addNote(activity, "copy me");
		App.longPress(activity, 0);

		// Copy sets the clipboard and shows a toast; the Clipboard label stays empty, so the app's
		// own copy is not imported again.
		App.menuOfSelection(activity, R.id.mainContextMenuCopy);

		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(activity.getString(R.string.copy_toast), ShadowToast.getTextOfLatestToast());
		App.tapLabel(activity, DataLabel.SOURCE_CLIPBOARD);
		assertEquals(0, App.items().size());
	}

	// 15
	@Test
	public void shareJoinsTextsOrSendsFiles() throws Exception {
		File named = App.file(Environment.getExternalStorageDirectory(), "named.txt", "named");
		MainActivity activity = App.startSignedOut();
		// Newest first, so after the two notes the order is second at 0, first at 1 and named.txt
		// at 2.
		DataModel.instance.addFiles(activity, Arrays.asList(named.getPath()), DataLabel.SOURCE_USER);
		App.settle();
		App.addNote(activity, "first");
		App.addNote(activity, "second");

		App.longPress(activity, 0);
		assertTrue(App.actionMode(activity).getMenu().findItem(R.id.mainContextMenuShare).getActionProvider() instanceof android.widget.ShareActionProvider);
		// A single text goes as EXTRA_TEXT with the "Sent from Scatter" line after a blank line.
		assertEquals("second\n\nSent from Scatter", DataModel.instance.getShareIntentForSelectedItems(activity).getStringExtra(Intent.EXTRA_TEXT));

		App.tap(activity, 1);
		String both = DataModel.instance.getShareIntentForSelectedItems(activity).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(both, both.contains("first") && both.contains("second") && both.endsWith("Sent from Scatter"));

		// Once a named file is in the selection, all three go as streams through
		// ACTION_SEND_MULTIPLE.
		App.tap(activity, 2); // a named file: all go as streams
		Intent files = DataModel.instance.getShareIntentForSelectedItems(activity);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, files.getAction());
		assertEquals(3, files.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	// 16
	@Test
	public void renameKeepsTheExtension() throws Exception {
		MainActivity activity = App.startSignedOut();
		App.longPress(activity, 1);

		App.menuOfSelection(activity, R.id.mainContextMenuRename);
		// The rename dialog shows the welcome message's name without its extension; typing "hello"
		// gives "hello.txt".
		assertEquals("welcome-to-scatter", App.input().getText().toString());
		App.type("hello");
		App.ok();

		assertEquals("hello.txt", App.items().get(1).getVisibleFileName());
	}

	// 17
	@Test
	public void redateSetsTheChosenDate() throws Exception {
		MainActivity activity = App.startSignedOut();
		App.longPress(activity, 0);

		App.menuOfSelection(activity, R.id.mainContextMenuRedate);
		// Months are zero-based, so (2020, 0, 2) is 2 January 2020; Date.getYear counts from 1900,
		// giving 120. Being dated earlier, the URL moves to index 1.
		App.find(App.dialog().getWindow().getDecorView(), DatePicker.class).updateDate(2020, 0, 2);
		App.ok();

		DataItem url = App.items().get(1);
		assertTrue(url.isUrl());
		assertEquals(120, new java.util.Date(url.getTime()).getYear());
		assertEquals(2, new java.util.Date(url.getTime()).getDate());
	}

	// 18
	@Test
	public void drawerCheckboxesLabelTheSelection() throws Exception {
		MainActivity activity = App.startSignedOut();
		App.longPress(activity, 0);
		// The Label action turns drawer taps into labelling for the selection.
		App.menuOfSelection(activity, R.id.mainContextMenuLabel);

		App.tapLabel(activity, DataLabel.PRIORITY_HIGH);
		// Tapping High adds that label, shows the moved_to toast and ticks High's checkbox in the
		// drawer.
		assertEquals(activity.getString(R.string.moved_to, "Priority/High"), ShadowToast.getTextOfLatestToast());
		assertTrue(labelsOf(App.items().get(0)).contains(DataLabel.PRIORITY_HIGH));
		assertTrue(((CheckBox) App.labelRow(activity, DataLabel.PRIORITY_HIGH).findViewById(R.id.labelCheckBox)).isChecked());

		// Tapping a folder while labelling moves the item and ends the selection, so the second
		// Archive tap only filters.
		App.tapLabel(activity, DataLabel.FOLDER_ARCHIVE);

		assertFalse(DataModel.instance.isItemSelected());
		App.tapLabel(activity, DataLabel.FOLDER_ARCHIVE);
		assertEquals(1, App.items().size());
		assertTrue(labelsOf(App.items().get(0)).contains(DataLabel.PRIORITY_HIGH));
	}

	// 20
	@Test
	public void openingItemsStartsTheRightIntent() throws Exception {
		MainActivity activity = App.startSignedOut();
		// The URL opens as ACTION_VIEW on the welcome address.
		App.tap(activity, 0);
		Intent url = nextActivity(activity);
		assertEquals(Intent.ACTION_VIEW, url.getAction());
		assertEquals(activity.getString(R.string.welcome_url), url.getDataString());

		App.addNote(activity, "someone@example.com");
		// The new note is at 0; text that is an email address opens ACTION_SEND with it as the
		// recipient.
		App.tap(activity, 0);
		Intent mail = nextActivity(activity);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("someone@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// Index 2 is now the welcome message, which opens as text/plain.
		App.tap(activity, 2);
		Intent text = nextActivity(activity);
		assertEquals("text/plain", text.getType());
	}

	@Test
	public void openingAnImageShowsTheViewerAndOtherFilesTheirType() throws Exception {
		App.file(Environment.getExternalStorageDirectory(), "a.pdf", "%PDF");
		App.file(Environment.getExternalStorageDirectory(), "b.png", "png");
		MainActivity activity = App.startSignedOut();
		DataModel.instance.addFiles(activity, Arrays.asList(new File(Environment.getExternalStorageDirectory(), "a.pdf").getPath()), DataLabel.SOURCE_USER);
		// b.png is added last, so it is at index 0 and opens the image viewer, while a.pdf at 1
		// opens by its MIME type.
		DataModel.instance.addFiles(activity, Arrays.asList(new File(Environment.getExternalStorageDirectory(), "b.png").getPath()), DataLabel.SOURCE_USER);
		App.settle();

		App.tap(activity, 0);
		assertEquals(ImageViewerActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
		App.tap(activity, 1);
		assertEquals("application/pdf", nextActivity(activity).getType());
	}

	// 21, 22 (signed out)
	@Test
	public void syncAndConnectAskForSignInFirst() {
		MainActivity activity = App.startSignedOut();
		App.menu(activity, R.id.mainMenuSync);
		assertTrue(App.screenText(activity).contains(activity.getString(R.string.signin)));
		// Signed out, Sync shows the sign-in dialog; the negative button closes it before Connect
		// is tried.
		App.press(DialogInterface.BUTTON_NEGATIVE);

		App.menu(activity, R.id.mainMenuConnect);
		assertTrue(App.screenText(activity).contains(activity.getString(R.string.signin)));
	}

	// 23
	@Test
	public void settingsOpenFromMenuAndFooter() {
		MainActivity activity = App.startSignedOut();
		App.menu(activity, R.id.mainMenuSettings);
		Intent settings = nextActivity(activity);
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
		assertNull(settings.getStringExtra(PreferencesActivity.EXTRA_SHOW_FRAGMENT));

		// Index 2 is past the two items, so the tap lands on the footer row, which opens settings
		// at the general fragment; the menu opens settings with no fragment extra.
		App.tap(activity, 2); // the footer row
		assertEquals("com.jalnetra.scatter.preferences.GeneralPreferencesFragment", nextActivity(activity).getStringExtra(PreferencesActivity.EXTRA_SHOW_FRAGMENT));
	}

	// 24
	@Test
	public void quitAsksThenShutsDown() {
		MainActivity activity = App.startSignedOut();
		App.menu(activity, R.id.mainMenuQuit);
		// The negative button leaves the model running; ok shuts it down, finishes the activity
		// and stops ForegroundService.
		App.press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(DataModel.isShutdown());

		App.menu(activity, R.id.mainMenuQuit);
		App.ok();

		assertTrue(DataModel.isShutdown());
		assertTrue(activity.isFinishing());
		assertEquals(ForegroundService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}

	// 25
	@Test
	public void aboutOpensTheCommunityScreen() {
		MainActivity activity = App.startSignedOut();
		App.menu(activity, R.id.mainMenuAbout);
		Intent about = nextActivity(activity);
		assertEquals(CommunityActivity.class.getName(), about.getComponent().getClassName());
		// Building the community screen with the intent it was sent checks that it sets up without
		// failing.
		org.robolectric.Robolectric.buildActivity(CommunityActivity.class, about).setup();
	}

	// 26
	@Test
	public void backClosesDrawerThenSelectionThenLabelThenLeaves() {
		MainActivity activity = App.startSignedOut();
		App.tapLabel(activity, DataLabel.TYPE_TEXT);
		App.longPress(activity, 0);
		android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.mainDrawerLayout);
		// Back then undoes one state per press: first the drawer, then the selection, then the
		// Text filter back to Inbox, and only the fourth press finishes.
		drawer.openDrawer(android.view.Gravity.START);
		App.settle();

		activity.onBackPressed();
		App.settle();
		assertFalse(drawer.isDrawerOpen(android.view.Gravity.START));
		assertTrue(DataModel.instance.isItemSelected());
		activity.onBackPressed();
		App.settle();
		assertFalse(DataModel.instance.isItemSelected());
		assertEquals(DataLabel.TYPE_TEXT, DataModel.instance.getCurrentFilterLabel());
		activity.onBackPressed();
		App.settle();
		assertEquals(DataLabel.FOLDER_INBOX, DataModel.instance.getCurrentFilterLabel());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	// 27
	@Test
	public void sharedTextAndStreamsLandInInbox() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared text");
		// A shared text at start is imported without a dialog, lands first and is labelled User.
		MainActivity activity = App.start(send).get();
		assertNull(App.dialog());
		assertEquals("shared text", texts().get(0));
		assertTrue(labelsOf(App.items().get(0)).contains(DataLabel.SOURCE_USER));

		File photo = App.file(Environment.getExternalStorageDirectory(), "p.jpg", "jpeg");
		File doc = App.file(Environment.getExternalStorageDirectory(), "d.pdf", "pdf");
		Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(Arrays.asList(Uri.fromFile(photo), Uri.fromFile(doc))));
		// Two shared files on top of the three items before them give 5, with Inbox still the
		// title.
		activity.onNewIntent(multiple);
		App.settle();

		assertEquals(5, App.items().size());
		assertEquals("Inbox", activity.getTitle().toString());
	}

	@Test
	public void sharedContentWithoutAPathIsImportedAndAnUnreadableOneStopsNothing() throws Exception {
		Uri stream = Uri.parse("content://com.example.notes/1");
		Uri refused = Uri.parse("content://com.example.notes/2");
		ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		resolver.registerInputStream(stream, new ByteArrayInputStream("streamed note".getBytes("UTF-8")));
		// One content URI yields bytes while the other throws SecurityException when opened;
		// neither has a file path.
		resolver.registerInputStreamSupplier(refused, () -> {
			throw new SecurityException("no permission granted");
		});
		MainActivity activity = App.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, stream)).get();
		assertEquals("streamed note", texts().get(0));

		activity.onNewIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, refused));
		App.settle();
		// The refused stream shows no dialog, and a later note is still added, so the failure
		// stops nothing after it.
		assertNull(App.dialog());
		App.addNote(activity, "later work runs");
		assertEquals("later work runs", texts().get(0));
	}

	// tablet layout
	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void tabletLayoutHasNoDrawer() {
		MainActivity activity = App.startSignedOut();
		// At this width the layout has no drawer, yet labels can still be tapped to filter.
		assertNull(activity.findViewById(R.id.mainDrawerLayout));
		App.tapLabel(activity, DataLabel.TYPE_URL);
		assertEquals(1, App.items().size());
	}
}
