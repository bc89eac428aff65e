/*
 * Tests, under Robolectric, the image viewer, the list's preview cache, the foreground service's
 * notification, the boot receiver and the home-screen widget. Each test starts from App.reset()
 * and, in most cases, from App.startSignedOut(). It drives screens through the App helpers and
 * Robolectric shadows. Robolectric only records the intents an activity starts, so each test reads
 * the intent back with getNextStartedActivity() and builds the next activity itself. Queued work
 * is left to run by App.settle(). After the viewer's delete and remove actions,
 * App.startServices() also runs before the result is checked.
 */
package com.jalnetra.scatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.jalnetra.scatter.widget.WidgetItemsViewFactoryService;
import com.jalnetra.scatter.widget.WidgetLabelsViewFactoryService;
import com.jalnetra.scatter.widget.WidgetListClickActivity;
import com.jalnetra.scatter.widget.WidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The image viewer, the services, the receivers and the widget. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	/**
	 * Runs before every test, so no test sees the model, store or screen that an earlier test left
	 * behind.
	 */
	@Before
	public void reset() {
		App.reset();
	}

	/**
	 * Writes a real 40 by 30 PNG under the emulated external storage so the app can read and
	 * preview it. The quality argument of 100 has no effect, because PNG is lossless.
	 */
	private static File image(String name) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/**
	 * Adds two user-sourced images to a signed-out start and settles so they are listed. The later
	 * counts (4 in Inbox, 3 after one delete) show the Inbox then holds four rows, of which the
	 * viewer pages only the two images.
	 */
	private static MainActivity startWithImages() throws Exception {
		MainActivity activity = App.startSignedOut();
		DataModel.instance.addFiles(activity, Arrays.asList(image("one.png").getPath(), image("two.png").getPath()), DataLabel.SOURCE_USER);
		App.settle();
		return activity;
	}

	// 34
	@Test
	public void imageViewerPagesAndDeletesThenCloses() throws Exception {
		MainActivity activity = startWithImages();
		// Row 0 is one of the images, so the tap starts the viewer rather than opening a link.
		App.tap(activity, 0);
		Intent show = shadowOf(activity).getNextStartedActivity();
		ActivityController<ImageViewerActivity> viewer = Robolectric.buildActivity(ImageViewerActivity.class, show).setup();
		App.screen = viewer.get();
		// The subtitle is the 1-based position over the image count, so the first of two images
		// gives "1/2". The title names the folder the list was showing.
		assertEquals("1/2", viewer.get().getActionBar().getSubtitle());
		assertEquals("Inbox", viewer.get().getTitle().toString());

		com.jalnetra.scatter.util.FileViewPager pager = (com.jalnetra.scatter.util.FileViewPager) viewer.get().findViewById(R.id.pager);
		// Turning the pager updates the subtitle straight away, with no settle, so here it reads
		// "2/2".
		pager.setCurrentItem(1);
		assertEquals("2/2", viewer.get().getActionBar().getSubtitle());
		shadowOf(viewer.get()).clickMenuItem(R.id.imageviewMenuShare);
		// The share action starts a chooser. The send intent sits in the chooser's EXTRA_INTENT
		// and carries the image's mime type and a stream URI ending in ".png".
		Intent share = shadowOf(viewer.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", share.getType());
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".png"));
		shadowOf(viewer.get()).clickMenuItem(R.id.imageviewMenuDelete);
		App.startServices();
		App.settle();

		// After one delete the viewer stays open on the remaining image ("1/1"), and the Inbox
		// drops from 4 rows to 3.
		assertEquals("1/1", viewer.get().getActionBar().getSubtitle());
		assertEquals(3, App.items().size());
		// Deleting the last image finishes the viewer instead of leaving it empty.
		shadowOf(viewer.get()).clickMenuItem(R.id.imageviewMenuDelete);
		assertTrue(viewer.get().isFinishing());
		App.startServices();
		App.settle();
		App.tapLabel(activity, DataLabel.FOLDER_TRASH);
		// Both deleted images end up in Trash, so Trash lists exactly 2 rows.
		assertEquals(2, App.items().size());
	}

	@Test
	public void imageViewerRemovesTheLabelOutsideFolders() throws Exception {
		MainActivity activity = startWithImages();
		// Here the list is filtered to Type/Image, so row 1 is the second image and the viewer
		// shows "2/2".
		App.tapLabel(activity, DataLabel.TYPE_IMAGE);
		App.tap(activity, 1);
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("2/2", viewer.getActionBar().getSubtitle());

		// Remove takes off the current label rather than deleting the item. The Type/Image view
		// shrinks to 1 row while the Inbox keeps all 4.
		shadowOf(viewer).clickMenuItem(R.id.imageviewMenuRemove);
		App.startServices();
		App.settle();

		assertEquals(1, App.items().size());
		App.tapLabel(activity, DataLabel.FOLDER_INBOX);
		assertEquals(4, App.items().size());
	}

	// 2: the list's image previews
	@Test
	public void scrollingThroughImagesKeepsAtMostTenPreviews() throws Exception {
		MainActivity activity = App.startSignedOut();
		List<String> images = new ArrayList<String>();
		// Sixteen images are shown one by one, each followed by a settle, so every row's preview
		// gets requested.
		for (int i = 0; i < 16; i++) {
			images.add(image("image" + i + ".png").getPath());
		}
		DataModel.instance.addFiles(activity, images, DataLabel.SOURCE_USER);
		App.tapLabel(activity, DataLabel.TYPE_IMAGE);
		ListView list = App.mainList(activity);
		for (int i = 0; i < 16; i++) {
			list.setSelection(i);
			App.settle();
		}

		// The ListView wraps the app's adapter in a HeaderViewListAdapter for its header or footer
		// rows. The test unwraps it and reads the private "cache" map by reflection. Sixteen
		// previews shown but only 10 kept means the cache caps at ten.
		Object adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Map<?, ?> previews = ReflectionHelpers.getField(adapter, "cache");
		assertEquals(10, previews.size());
	}

	// 35
	@Test
	public void foregroundServiceShowsItsNotificationAndUpdatesTheWidget() {
		// The widget exists before the app starts, so the start has a widget to update. The cast
		// only gives the shadow its typed API.
		int id = ShadowAppWidgetManager.class.cast(shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())))
				.createWidget(WidgetProvider.class, R.layout.widget_items);
		MainActivity activity = App.startSignedOut();

		// Yields null when nothing was posted. That way assertNotNull fails plainly instead of
		// get(0) throwing.
		Notification notification = shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getAllNotifications().isEmpty()
				? null : shadowOf(activity.getSystemService(android.app.NotificationManager.class)).getAllNotifications().get(0);
		assertNotNull(notification);
		assertEquals(activity.getString(R.string.notification_msg), shadowOf(notification).getContentText());
		assertEquals(R.id.widgetItems, shadowOf(AppWidgetManager.getInstance(activity)).getViewFor(id).findViewById(R.id.widgetItems).getId());
	}

	// 36
	@Test
	public void bootStartsTheForegroundService() {
		// The app's receiver for the boot broadcast is expected to start ForegroundService, which
		// the shadow records as the next started service.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		App.settle();

		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
	}

	// 38
	@Test
	public void widgetListsItemsAndLabelsAndOpensThem() throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		// Starts with the disabled layout. After the signed-out start and updateAll(), the widget
		// must show the items list.
		int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_disabled);
		MainActivity activity = App.startSignedOut();
		WidgetProvider.updateAll(activity);
		App.settle();
		assertNotNull(shadowOf(manager).getViewFor(id).findViewById(R.id.widgetItems));

		RemoteViewsService.RemoteViewsFactory items = Robolectric.buildService(WidgetItemsViewFactoryService.class).create().get()
				.onGetViewFactory(new Intent());
		items.onDataSetChanged();
		// Three rows: a header naming the folder ("Inbox"), then entries. Row 1 is the welcome
		// link, shown in its visible URL field.
		assertEquals(3, items.getCount());
		View header = items.getViewAt(0).apply(RuntimeEnvironment.getApplication(), null);
		assertEquals("Inbox", ((TextView) header.findViewById(R.id.widgetHeaderText)).getText().toString());
		View url = items.getViewAt(1).apply(RuntimeEnvironment.getApplication(), null);
		assertEquals(View.VISIBLE, url.findViewById(R.id.widgetEntryUrl).getVisibility());
		assertEquals(activity.getString(R.string.welcome_url), ((TextView) url.findViewById(R.id.widgetEntryUrl)).getText().toString());

		// a label row filters the items
		Robolectric.buildActivity(WidgetListClickActivity.class, new Intent().putExtra(WidgetLabelsViewFactoryService.EXTRA_LABEL, DataLabel.TYPE_URL.getPath())).create();
		App.settle();
		items.onDataSetChanged();
		assertEquals(2, items.getCount());
		assertEquals("Type/Text/Url", ((TextView) items.getViewAt(0).apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.widgetHeaderText)).getText().toString());

		// the header shows the labels
		Robolectric.buildActivity(WidgetListClickActivity.class, new Intent().putExtra(WidgetItemsViewFactoryService.EXTRA_ISHEADER, true)).create();
		App.settle();
		assertNotNull(shadowOf(manager).getViewFor(id).findViewById(R.id.widgetLabels));
		RemoteViewsService.RemoteViewsFactory labels = Robolectric.buildService(WidgetLabelsViewFactoryService.class).create().get()
				.onGetViewFactory(new Intent());
		labels.onDataSetChanged();
		assertEquals("Folder", ((TextView) labels.getViewAt(0).apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.widgetLabelGroupText)).getText().toString());
		assertEquals("Inbox", ((TextView) labels.getViewAt(1).apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.widgetLabelText)).getText().toString());

		WidgetListClickActivity open = Robolectric.buildActivity(WidgetListClickActivity.class, new Intent().putExtra(WidgetItemsViewFactoryService.EXTRA_URL, "https://example.com")).create().get();
		// A URL tap starts a view of that URL and the click activity finishes at once.
		assertEquals("https://example.com", shadowOf(open).getNextStartedActivity().getDataString());
		assertTrue(open.isFinishing());
	}

	@Test
	public void widgetOpensAnImageByItsTypeBeforeTheModelRuns() {
		// the app's process was started anew by the tap: no model yet
		Intent tap = new Intent().putExtra(WidgetItemsViewFactoryService.EXTRA_FILE, "/sdcard/Scatter/one.png")
				.putExtra(WidgetItemsViewFactoryService.EXTRA_IMAGE_FILEID, "1")
				.putExtra(WidgetItemsViewFactoryService.EXTRA_FILEMIMETYPE, "image/png");
		// Nothing is started here and the path is never created. The started intent's type comes
		// only from EXTRA_FILEMIMETYPE.
		WidgetListClickActivity open = Robolectric.buildActivity(WidgetListClickActivity.class, tap).create().get();
		assertEquals("image/png", shadowOf(open).getNextStartedActivity().getType());
	}

	@Test
	public void widgetShowsTheDisabledLayoutAfterQuit() {
		AppWidgetManager manager = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_items);
		MainActivity activity = App.startSignedOut();

		// Quit needs the dialog confirmed with App.ok() before the widget turns to the disabled
		// layout.
		App.menu(activity, R.id.mainMenuQuit);
		App.ok();

		assertNotNull(shadowOf(manager).getViewFor(id).findViewById(R.id.widgetDisabledLayout));
	}
}
