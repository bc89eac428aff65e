/*
 * Tests the General settings page, reached through the main list's footer row, and the settings'
 * list of pages. Summaries are read from the page's first fragment. Values are changed by writing
 * the default shared preferences through App.screen and settling. Closing the page (pause, stop,
 * destroy) and settling is when the shrinking shows in the list: by age in one test, by size in
 * the other. One more test checks that listing the storage dirs leaves the count of open file
 * descriptors nearly unchanged.
 */
package com.jalnetra.scatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.jalnetra.scatter.preferences.PreferencesActivity;
import com.jalnetra.scatter.util.FileSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** The General settings page (31) and the settings' default page (23). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void reset() {
		App.reset();
	}

	private static ActivityController<PreferencesActivity> generalPage(MainActivity activity) {
		// The footer follows the item rows, so its position equals the item count. The page
		// becomes App.screen, which set() relies on.
		App.tap(activity, App.items().size()); // the footer row
		ActivityController<PreferencesActivity> page = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		App.screen = page.get();
		App.settle();
		return page;
	}

	private static CharSequence summary(ActivityController<PreferencesActivity> page, String key) {
		PreferenceFragment fragment = (PreferenceFragment) page.get().getFragmentManager().getFragments().get(0);
		return fragment.findPreference(key).getSummary();
	}

	private static void set(String key, String value) {
		// commit() writes synchronously, so the value is stored before the settle lets listeners
		// update the page.
		PreferenceManager.getDefaultSharedPreferences(App.screen).edit().putString(key, value).commit();
		App.settle();
	}

	@Test
	public void summariesFollowTheValuesAndClosingShrinksByAge() throws Exception {
		MainActivity activity = App.startSignedOut();
		// Row 0 is redated far into the past, so a one-week inbox age limit catches it.
		App.longPress(activity, 0);
		App.menuOfSelection(activity, R.id.mainContextMenuRedate);
		App.find(App.dialog().getWindow().getDecorView(), android.widget.DatePicker.class).updateDate(2020, 0, 2);
		App.ok();

		ActivityController<PreferencesActivity> page = generalPage(activity);
		assertTrue(summary(page, "max_content_bytes").toString().startsWith("5 GB"));
		assertEquals("30 days", summary(page, "max_age_inbox").toString());
		assertTrue(summary(page, "max_file_download_size").toString().startsWith("10 MB"));
		assertTrue(summary(page, "storage_dir").toString().endsWith("(2.0GB free)"));

		set("max_age_inbox", "604800");
		assertEquals("1 week", summary(page, "max_age_inbox").toString());
		page.pause().stop().destroy();
		App.screen = activity;
		App.settle();

		// On close the redated row, the welcome link, moves from Inbox to Trash, leaving one row
		// in each.
		assertEquals(1, App.items().size());
		App.tapLabel(activity, DataLabel.FOLDER_TRASH);
		assertEquals(1, App.items().size());
		assertTrue(App.items().get(0).isUrl());
	}

	@Test
	public void aLimitBelowTheContentWarnsAndClosingShrinksBySize() throws Exception {
		File big = new File(Environment.getExternalStorageDirectory(), "big.bin");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// 100000001 bytes is one byte over 100 × 1,000,000. The empty list expected below
			// holds only if a megabyte here counts as 1,000,000 bytes.
			f.setLength(100000001L);
		}
		MainActivity activity = App.startSignedOut();
		DataModel.instance.addFiles(activity, Arrays.asList(big.getPath()), DataLabel.SOURCE_USER);
		App.settle();
		assertEquals(3, App.items().size());
		ActivityController<PreferencesActivity> page = generalPage(activity);

		set("max_content_bytes", "100");

		// The new limit is given in megabytes ("100" shows as "100 MB"). Since the stored content
		// exceeds it, a warning dialog opens, which App.ok() dismisses.
		assertTrue(App.screenText(page.get()).contains(activity.getString(R.string.size_limit_warning)));
		assertTrue(summary(page, "max_content_bytes").toString().startsWith("100 MB"));
		App.ok();
		page.pause().stop().destroy();
		App.screen = activity;
		App.settle();
		// the oldest go first until the content fits: the new large file last
		assertEquals(0, App.items().size());
		assertEquals(0, DataModel.instance.getOverallSize());
	}

	@Test
	public void listingTheStorageDirsLeavesNoFileOpen() {
		// Counts this process's open descriptors through the Linux /proc filesystem. Allowing
		// fewer than 50 new ones after 100 listings fails a leak of one descriptor per call.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++) {
			FileSystem.getExternalStorageDirs();
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 50);
	}

	// 23
	@Test
	public void theDefaultPageListsBothPages() {
		MainActivity activity = App.startSignedOut();
		App.menu(activity, R.id.mainMenuSettings);
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();

		java.util.List<PreferenceActivity.Header> headers = new java.util.ArrayList<PreferenceActivity.Header>();
		// The page list is built into a fresh list: Connect first, then General.
		settings.onBuildHeaders(headers);
		assertEquals(2, headers.size());
		assertEquals("Connect", headers.get(0).getTitle(activity.getResources()).toString());
		assertEquals("General", headers.get(1).getTitle(activity.getResources()).toString());
	}
}
