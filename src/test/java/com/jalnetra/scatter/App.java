package com.jalnetra.scatter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetra.scatter.util.MessageBox;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Starts the app under Robolectric as the system does, and lets it settle. */
public class App {

	/** A new process: no model, no dialog, the sign-in service in a folder of its own. */
	public static void reset() {
		if (!DataModel.isShutdown()) {
			// the last process ends: its file observers stop
			DataModel.instance.shutdown();
		}
		DataModel.instance = null;
		ReflectionHelpers.setStaticField(MessageBox.class, "shownDialog", null);
		ReflectionHelpers.setStaticField(MessageBox.class, "shownBox", null);
		System.setProperty("scatter.service.dir", RuntimeEnvironment.getTempDirectory().createIfNotExists("service").toString());
	}

	public static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/** Starts MainActivity with the intent and creates the services it asked for. */
	/** The activity on screen, whose frames settle() draws. */
	public static Activity screen;

	public static ActivityController<MainActivity> start(Intent intent) {
		// the device's storage: 4 GB, half of it free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		screen = controller.get();
		startServices();
		settle();
		return controller;
	}

	public static MainActivity start() {
		return start(launcherIntent()).get();
	}

	public static void startServices() {
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (service.getComponent().getClassName().equals(ForegroundService.class.getName())) {
				Robolectric.buildService(ForegroundService.class, service).create().startCommand(0, 1);
			} else if (service.getComponent().getClassName().equals(WorkerService.class.getName())) {
				Robolectric.buildService(WorkerService.class, service).create().startCommand(0, 1);
			}
		}
	}

	/** Runs the model's queued work and the main looper until neither has anything left. */
	public static void settle() {
		for (int i = 0; i < 6; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (DataModel.instance != null) {
				final CountDownLatch done = new CountDownLatch(1);
				ReflectionHelpers.callInstanceMethod(DataModel.instance, "runInBackgorund",
						ReflectionHelpers.ClassParameter.from(Runnable.class, new Runnable() {
							public void run() {
								done.countDown();
							}
						}));
				try {
					done.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			// lets animations and delayed work of the next 300 ms run, and draws a frame
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
			if (screen != null) {
				screen.getWindow().getDecorView().draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)));
			}
		}
	}

	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts a person sees in the view tree. */
	public static void texts(View view, List<String> out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	public static String screenText(Activity activity) {
		List<String> out = new java.util.ArrayList<String>();
		texts(activity.getWindow().getDecorView(), out);
		if (dialog() != null) {
			texts(dialog().getWindow().getDecorView(), out);
		}
		return String.join("\n", out);
	}

	// ------------------------------------------------------------------ a person's hands

	/** Picks a command from the toolbar's menu. */
	public static void menu(Activity activity, int id) {
		android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) activity.findViewById(R.id.mainToolbar);
		toolbar.getMenu().performIdentifierAction(id, 0);
		settle();
	}

	public static android.widget.Button button(int which) {
		return ((android.app.AlertDialog) dialog()).getButton(which);
	}

	/** Presses a dialog button: positive, negative or neutral. */
	public static void press(int which) {
		button(which).performClick();
		settle();
	}

	public static void ok() {
		press(android.content.DialogInterface.BUTTON_POSITIVE);
	}

	public static android.widget.EditText input() {
		return find(dialog().getWindow().getDecorView(), android.widget.EditText.class);
	}

	public static void type(String text) {
		input().setText(text);
		settle();
	}

	@SuppressWarnings("unchecked")
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view) && view.isShown()) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static List<DataItem> items() {
		return DataModel.instance.getVisibleItems();
	}

	public static android.widget.ListView mainList(Activity activity) {
		return (android.widget.ListView) activity.findViewById(R.id.mainList);
	}

	public static void tap(Activity activity, int position) {
		android.widget.ListView list = mainList(activity);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		settle();
	}

	public static void longPress(Activity activity, int position) {
		android.widget.ListView list = mainList(activity);
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		settle();
	}

	public static android.widget.ExpandableListView labelList(Activity activity) {
		return (android.widget.ExpandableListView) activity.findViewById(R.id.mainLabelList);
	}

	/** Group and child position of a label in the drawer, its group expanded. */
	private static int[] labelPosition(Activity activity, DataLabel label) {
		android.widget.ExpandableListView list = labelList(activity);
		android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				if (label.equals(adapter.getChild(g, c))) {
					list.expandGroup(g);
					return new int[] { g, c };
				}
			}
		}
		throw new AssertionError("no label " + label);
	}

	/** The row of a label in the drawer. */
	public static View labelRow(Activity activity, DataLabel label) {
		int[] at = labelPosition(activity, label);
		return labelList(activity).getExpandableListAdapter().getChildView(at[0], at[1], false, null, labelList(activity));
	}

	/** Taps a label in the drawer. */
	public static void tapLabel(Activity activity, DataLabel label) {
		int[] at = labelPosition(activity, label);
		android.widget.ExpandableListView list = labelList(activity);
		int flat = list.getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForChild(at[0], at[1]));
		list.performItemClick(labelRow(activity, label), flat, 0);
		settle();
	}

	public static java.io.File file(java.io.File dir, String name, String content) throws java.io.IOException {
		dir.mkdirs();
		java.io.File f = new java.io.File(dir, name);
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
			out.write(content.getBytes("UTF-8"));
		}
		return f;
	}

	public static void addNote(Activity activity, String text) {
		menu(activity, R.id.mainMenuAddNote);
		type(text);
		ok();
	}

	/** Closes the dialog that the start opens without an account. */
	public static MainActivity startSignedOut() {
		MainActivity activity = start();
		press(android.content.DialogInterface.BUTTON_NEGATIVE);
		return activity;
	}

	public static android.view.ActionMode actionMode(Activity activity) {
		return ReflectionHelpers.getField(activity, "actionMode");
	}

	/** Picks a command of the selection's action mode. */
	public static void menuOfSelection(Activity activity, int id) {
		actionMode(activity).getMenu().performIdentifierAction(id, 0);
		settle();
	}

	/** The app's own data layer. */
	public static DataLayer dataLayer() {
		return ReflectionHelpers.getField(DataModel.instance, "dataLayer");
	}

	public static List<DataLabel> labelsOf(DataItem item) {
		return dataLayer().getLabels(item.getFileId());
	}
}
