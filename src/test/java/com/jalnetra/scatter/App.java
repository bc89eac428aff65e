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
		DataModel.instance = null;
		ReflectionHelpers.setStaticField(MessageBox.class, "shownDialog", null);
		ReflectionHelpers.setStaticField(MessageBox.class, "shownBox", null);
		System.setProperty("scatter.service.dir", RuntimeEnvironment.getTempDirectory().create("service").toString());
	}

	public static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	/** Starts MainActivity with the intent and creates the services it asked for. */
	public static ActivityController<MainActivity> start(Intent intent) {
		// the device's storage: 4 GB, half of it free
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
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
			shadowOf(Looper.getMainLooper()).idle();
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
}
