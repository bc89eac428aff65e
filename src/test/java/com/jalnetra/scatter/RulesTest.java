/*
 * Checks the rules the data layer and model keep, mostly without driving screens. These cover the
 * default labels given on import, the order of the label hierarchy, matching by label prefix and
 * text, exclusive folders, the labels common to a selection, label deletion and persistence across
 * restarts, plus MimeTypeUtil and CredentialsPolicy. Every test starts with App.reset(), a
 * signed-out start and the DataLayer from App.dataLayer(). Changes made through DataModel.instance
 * are followed by App.settle(). DataLayer calls are checked straight away.
 */
package com.jalnetra.scatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the jobs rest on, through the app's data layer and model over the content store. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * Set anew before every test. After a restart, a test must fetch App.dataLayer() again instead
	 * of using this field.
	 */
	private DataLayer layer;

	@Before
	public void start() {
		App.reset();
		App.startSignedOut();
		layer = App.dataLayer();
	}

	/**
	 * Maps labels to their paths, in order, so lists compare by string equality.
	 */
	private static List<String> paths(List<DataLabel> labels) {
		List<String> paths = new ArrayList<String>();
		for (DataLabel l : labels) {
			paths.add(l.getPath());
		}
		return paths;
	}

	// default labels by type
	@Test
	public void importedItemsGetOneTypeLabelAndTheDeviceLabel() throws Exception {
		DataItem url = layer.addTextContent("www.example.org");
		DataItem email = layer.addTextContent("ann@example.com");
		DataItem text = layer.addTextContent("two\nlines");
		DataItem sheet = layer.addTextFile("x", "sheet.xlsx");

		List<String> urlLabels = paths(layer.getLabels(url.getFileId()));
		assertEquals(3, urlLabels.size());
		assertTrue(urlLabels.containsAll(Arrays.asList("Type/Text/Url", "Device/robolectric", "Folder/Inbox")));
		assertTrue(layer.getLabels(email.getFileId()).contains(DataLabel.TYPE_EMAIL));
		assertTrue(layer.getLabels(text.getFileId()).contains(DataLabel.TYPE_TEXT));
		assertFalse(layer.getLabels(text.getFileId()).contains(DataLabel.TYPE_URL));
		// addTextFile keeps the txt extension whatever the name says
		assertTrue(layer.getLabels(sheet.getFileId()).contains(DataLabel.TYPE_TEXT));
	}

	@Test
	public void aGivenLabelReplacesTheDefaultOfItsGroup() throws Exception {
		// A given Type label takes the place of the detected Type/Text, while a label of another
		// group, Priority/High, is simply added.
		DataItem item = layer.addTextContent("note", DataLabel.create("Type/Recipe"), DataLabel.PRIORITY_HIGH);

		List<String> labels = paths(layer.getLabels(item.getFileId()));
		assertTrue(labels.contains("Type/Recipe"));
		assertFalse(labels.contains("Type/Text"));
		assertTrue(labels.contains("Priority/High"));
	}

	@Test
	public void mimeTypesOfCommonExtensionsAndTheirKinds() {
		// Extension lookup ignores case ("JPG"). An unknown extension and null both give
		// DEFAULT_MIME_TYPE.
		assertEquals("image/jpeg", MimeTypeUtil.getFileMimeType("JPG"));
		assertEquals("application/pdf", MimeTypeUtil.getFileMimeType("pdf"));
		assertEquals(MimeTypeUtil.DEFAULT_MIME_TYPE, MimeTypeUtil.getFileMimeType("nosuchext"));
		assertEquals(MimeTypeUtil.DEFAULT_MIME_TYPE, MimeTypeUtil.getFileMimeType(null));
		assertTrue(MimeTypeUtil.isDoc(MimeTypeUtil.getFileMimeType("docx")));
		assertTrue(MimeTypeUtil.isPpt(MimeTypeUtil.getFileMimeType("pptx")));
		assertTrue(MimeTypeUtil.isXls(MimeTypeUtil.getFileMimeType("xls")));
		assertTrue(MimeTypeUtil.isPreviewableVideo(MimeTypeUtil.getFileMimeType("mp4")));
		assertFalse(MimeTypeUtil.isPreviewableVideo(MimeTypeUtil.getFileMimeType("avi")));
		assertEquals(R.drawable.file_pdf, MimeTypeUtil.getIcon("application/pdf"));
		assertEquals(R.drawable.file_other, MimeTypeUtil.getIcon(MimeTypeUtil.DEFAULT_MIME_TYPE));
	}

	@Test
	public void credentialsNeedAnEmailAndSixCharacters() {
		assertTrue(CredentialsPolicy.isAcceptableEmail("ann@example.com"));
		assertFalse(CredentialsPolicy.isAcceptableEmail("ann@"));
		assertFalse(CredentialsPolicy.isAcceptableEmail(""));
		assertTrue(CredentialsPolicy.isAcceptablePassword("123456"));
		assertFalse(CredentialsPolicy.isAcceptablePassword("12345"));
	}

	// the label hierarchy
	@Test
	public void hierarchyListsBuiltInGroupsFirstThenUserGroupsByName() {
		// The labels are created in the order Work, Home, then a new folder. Built-in groups still
		// come first in their fixed order, then user groups by name (Home before Work).
		// Folder/Projects joins the Folder group after the three built-in folders.
		DataModel.instance.createLabel(DataLabel.create("Work/b"));
		DataModel.instance.createLabel(DataLabel.create("Home/a"));
		DataModel.instance.createLabel(DataLabel.create("Folder/Projects"));
		App.settle();

		List<String> groups = new ArrayList<String>();
		for (List<DataLabel> group : DataModel.instance.getLabelHierachy()) {
			groups.add(group.get(0).getGroup());
		}
		assertEquals(Arrays.asList("Folder", "Priority", "Source", "Device", "Type", "Home", "Work"), groups);
		assertEquals(Arrays.asList("Folder/Inbox", "Folder/Trash", "Folder/Archive", "Folder/Projects"), paths(DataModel.instance.getLabelHierachy().get(0)));
	}

	@Test
	public void aLabelListsTheItemsOfItsChildrenNewestFirst() throws Exception {
		DataItem older = layer.addTextContent("older", DataLabel.create("Work/A/B"));
		DataItem newer = layer.addTextContent("newer", DataLabel.create("Work/A"));
		layer.addTextContent("other", DataLabel.create("Work/AB"));

		// "Work/A" matches "Work/A" and "Work/A/B" but not "Work/AB", so matching goes by whole
		// path segments. "newer" was added last and comes first.
		List<DataItem> items = layer.listContentItemsMatching("Work/A", "", 10);

		assertEquals(Arrays.asList(newer, older), items);
		// The text filter "OLD" finds "older", so text matching ignores case. The third argument
		// caps the count, and an empty label matches everything.
		assertEquals(1, layer.listContentItemsMatching("Work/A", "OLD", 10).size());
		assertEquals(1, layer.listContentItemsMatching("", "", 1).size());
	}

	// folder moves as the app makes them
	@Test
	public void folderLabelsAreExclusiveAndRemovingTrashRestoresInbox() throws Exception {
		DataItem item = layer.addTextContent("note");
		String[] ids = { item.getFileId() };

		// Archiving takes the item out of Inbox. Trashing then replaces Archive, leaving exactly
		// one "Folder/" label.
		layer.addLabel(ids, DataLabel.FOLDER_ARCHIVE);
		assertFalse(layer.isContentFileMatching(item.getFileId(), "Folder/Inbox", null));
		layer.addLabel(ids, DataLabel.FOLDER_TRASH);
		assertEquals(1, count(layer.getLabels(item.getFileId()), "Folder/"));
		assertTrue(layer.isContentFileMatching(item.getFileId(), "Folder/Trash", ""));

		// Removing Trash puts the item back in Inbox. For a single id, the selected labels equal
		// that item's labels.
		layer.removeLabel(ids, DataLabel.FOLDER_TRASH);
		assertTrue(layer.isContentFileMatching(item.getFileId(), "Folder/Inbox", ""));
		assertEquals(paths(layer.getSelectedLabelsFor(ids)), paths(layer.getLabels(item.getFileId())));
	}

	/**
	 * Counts labels whose path starts with the prefix; "Folder/" with its slash counts only
	 * Folder's children.
	 */
	private static int count(List<DataLabel> labels, String prefix) {
		int n = 0;
		for (DataLabel l : labels) {
			n += l.getPath().startsWith(prefix) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void selectedLabelsAreThoseEveryItemCarries() throws Exception {
		DataItem a = layer.addTextContent("a", DataLabel.PRIORITY_HIGH);
		DataItem b = layer.addTextContent("b", DataLabel.PRIORITY_LOW);

		// Both items share Folder/Inbox, but their priorities differ, so neither priority is
		// common to the selection.
		List<String> common = paths(layer.getSelectedLabelsFor(new String[] { a.getFileId(), b.getFileId() }));

		assertTrue(common.contains("Folder/Inbox"));
		assertFalse(common.contains("Priority/High"));
		assertFalse(common.contains("Priority/Low"));
	}

	@Test
	public void deletingALabelDeletesItsChildrenEverywhere() throws Exception {
		DataItem item = layer.addTextContent("a", DataLabel.create("Work/A/B"));
		layer.createLabel(DataLabel.create("Work/A/C"));

		// Deleting "Work/A" also drops the unused child Work/A/C and the item's Work/A/B, while
		// the item itself stays in Inbox.
		layer.deleteLabel(DataLabel.create("Work/A"));

		assertFalse(paths(layer.getAllLabels()).contains("Work/A/C"));
		assertFalse(paths(layer.getLabels(item.getFileId())).contains("Work/A/B"));
		assertTrue(layer.isContentFileMatching(item.getFileId(), "Folder/Inbox", ""));
	}

	@Test
	public void theStoreLastsAcrossStarts() throws Exception {
		DataItem item = layer.addTextFile("kept", "kept.txt", DataLabel.PRIORITY_HIGH);
		// 1000 ms is a time no fresh import would get. Reading it back after App.reset() shows the
		// time came from the store, not from state the reset cleared.
		layer.redate(new String[] { item.getFileId() }, 1000L);
		App.reset();

		App.startSignedOut();

		DataItem again = App.dataLayer().getContentItem(item.getFileId());
		assertEquals("kept.txt", again.getVisibleFileName());
		assertEquals(1000L, again.getTime());
		assertTrue(App.dataLayer().getLabels(item.getFileId()).contains(DataLabel.PRIORITY_HIGH));
	}
}
