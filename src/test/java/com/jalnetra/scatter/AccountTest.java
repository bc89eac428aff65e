/*
 * Drives account, device, sync and download scenarios under Robolectric by acting through the App
 * helpers. The tests fill the credentials box, press dialog buttons, pick menu items and tap rows,
 * then settle and check dialog text, stored preferences and the data model. The sign-in service
 * lives in the folder named by the scatter.service.dir property, which App.reset renews before
 * each test. Tests write or delete files there to act as the other device.
 */
package com.jalnetra.scatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TabHost;

import com.jalnetra.scatter.preferences.PreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Sign-up and sign-in, the Connect page, the other device, sync, download and unload. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * The account address also names the account's folder inside the service directory.
	 */
	private static final String EMAIL = "ann@example.com";

	/**
	 * Runs before each test. It shuts down the last model, clears dialogs, points the service at a
	 * fresh folder and starts the test on Wi-Fi.
	 */
	@Before
	public void reset() {
		App.reset();
		wifi(true);
	}

	/**
	 * Sets the shadow ConnectivityManager's active network to a connected Wi-Fi or mobile one.
	 * Tests that switch networks mid-run then call onNetworkStateChanged themselves.
	 */
	private static void wifi(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Fills the open sign-in/sign-up box and presses OK. */
	private static void credentials(boolean signup, String email, String password) {
		// Needs the box already showing. Tab 0 is sign-up and tab 1 is sign-in, and sign-up ticks
		// the terms box, without which OK stays disabled.
		Dialog box = App.dialog();
		((TabHost) box.findViewById(R.id.messageboxTabhost)).setCurrentTab(signup ? 0 : 1);
		((EditText) box.findViewById(signup ? R.id.signupEmail : R.id.signinEmail)).setText(email);
		((EditText) box.findViewById(signup ? R.id.signupPassword : R.id.signinPassword)).setText(password);
		if (signup) {
			((CheckBox) box.findViewById(R.id.signupTermsCheckbox)).setChecked(true);
		}
		App.ok();
	}

	/**
	 * Returns null when no dialog shows, otherwise every visible text of the activity plus the
	 * dialog, so contains() finds the message wherever it sits.
	 */
	private static String message(Activity activity) {
		return App.dialog() == null ? null : App.screenText(activity);
	}

	/**
	 * With no stored account, the first start opens the sign-up box. The second OK closes the
	 * confirmation, leaving the app signed in with one connected device.
	 */
	private static MainActivity signedUp() {
		MainActivity activity = App.start();
		credentials(true, EMAIL, "secret1");
		App.ok(); // the "account created" message
		return activity;
	}

	/**
	 * Files written here are what the service reports as the other device's files.
	 */
	private static File deviceFile(String name, String content) throws Exception {
		return App.file(new File(System.getProperty("scatter.service.dir"), EMAIL + "/device"), name, content);
	}

	// 33
	@Test
	public void signUpCreatesTheAccountAndConnectsTheDevice() {
		MainActivity activity = App.start();
		Dialog box = App.dialog();
		((EditText) box.findViewById(R.id.signupEmail)).setText(EMAIL);
		((EditText) box.findViewById(R.id.signupPassword)).setText("secret1");
		// A valid address and password still leave OK disabled until the terms box is ticked. Then
		// "short", at five characters one below the minimum of six, disables it again.
		assertFalse(App.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((CheckBox) box.findViewById(R.id.signupTermsCheckbox)).setChecked(true);
		assertTrue(App.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) box.findViewById(R.id.signupPassword)).setText("short");
		assertFalse(App.button(DialogInterface.BUTTON_POSITIVE).isEnabled());

		credentials(true, EMAIL, "secret1");

		assertTrue(message(activity).contains(activity.getString(R.string.account_created, EMAIL)));
		assertEquals(EMAIL, AppPreferences.accountEmail());
		assertEquals("Laptop", DataModel.instance.getNetInterface().getConnections().get(0).getDeviceName());
	}

	@Test
	public void signUpAgainSignsInOrRefusesTheEmail() {
		MainActivity activity = signedUp();
		App.menu(activity, R.id.mainMenuConnect);
		Intent connect = shadowOf(activity).getNextStartedActivity();
		// The Connect menu item opens settings page 0 alone, which the fragment extra set by
		// show() reveals.
		assertEquals("com.jalnetra.scatter.preferences.ConnectPreferencesFragment", connect.getStringExtra(PreferencesActivity.EXTRA_SHOW_FRAGMENT));
		DataModel.instance.getNetInterface().signOut();

		QueryCredentials.startSignInOrSignUp(activity);
		App.settle();
		// A known email with a different password is refused, and the app stays signed out, with
		// an empty stored email.
		credentials(true, EMAIL, "other-password");
		assertTrue(message(activity).contains(activity.getString(R.string.error_duplicate_email, EMAIL)));
		App.ok();
		assertEquals("", AppPreferences.accountEmail());

		QueryCredentials.startSignInOrSignUp(activity);
		App.settle();
		// With the matching password, sign-up becomes a sign-in and says so.
		credentials(true, EMAIL, "secret1");
		assertTrue(message(activity).contains(activity.getString(R.string.signup_signin_instead)));
		assertEquals(EMAIL, AppPreferences.accountEmail());
	}

	@Test
	public void signInTellsWrongPasswordsAndUnknownEmails() {
		MainActivity activity = signedUp();
		DataModel.instance.getNetInterface().signOut();

		// A wrong password and an unknown email give the same message, and each attempt's dialog
		// is dismissed before the next.
		for (String[] wrong : new String[][] { { EMAIL, "wrong-password" }, { "bob@example.com", "secret1" } }) {
			QueryCredentials.startSignInOrSignUp(activity);
			App.settle();
			credentials(false, wrong[0], wrong[1]);
			assertTrue(message(activity).contains(activity.getString(R.string.error_wrong_email_or_pw)));
			App.ok();
		}
		assertEquals("", AppPreferences.accountEmail());

		QueryCredentials.startSignInOrSignUp(activity);
		App.settle();
		credentials(false, EMAIL, "secret1");
		// A successful sign-in shows no dialog and restores the single connection.
		assertNull(message(activity));
		assertEquals(EMAIL, AppPreferences.accountEmail());
		assertEquals(1, DataModel.instance.getNetInterface().getConnections().size());
	}

	@Test
	public void unreachableServiceIsAServerFailure() throws Exception {
		// Routing the service path through a plain file means the folder can never be created,
		// which must surface as a server failure.
		File notADir = new File(System.getProperty("scatter.service.dir"), "file");
		notADir.createNewFile();
		System.setProperty("scatter.service.dir", new File(notADir, "service").getPath());
		MainActivity activity = App.start();

		credentials(true, EMAIL, "secret1");

		assertTrue(message(activity).contains(activity.getString(R.string.error_server_failure)));
		assertEquals("", AppPreferences.accountEmail());
	}

	@Test
	public void nextStartSignsInInTheBackgroundOrSignsOutABadKey() throws Exception {
		signedUp();
		// A new process keeps the stored account, so the next start signs in without a dialog.
		App.reset();

		App.start();
		assertNull(App.dialog());
		assertEquals(1, DataModel.instance.getNetInterface().getConnections().size());

		App.reset();
		// A key the service rejects ends in a sign-out: the email is cleared and there are no
		// connections.
		AppPreferences.setAccount(EMAIL, "not-the-key");
		App.start();
		assertEquals("", AppPreferences.accountEmail());
		assertEquals(0, DataModel.instance.getNetInterface().getConnections().size());
	}

	// 32
	private static PreferencesActivity connectPage(MainActivity activity) {
		// Robolectric records but does not launch started activities, so the page is built from
		// that intent. As App.screen, it gets drawn by settle().
		PreferencesActivity.show(activity, 0);
		PreferencesActivity page = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		App.screen = page;
		App.settle();
		return page;
	}

	private static List<Preference> preferences(PreferencesActivity page) {
		// Expects one fragment whose screen holds only categories, and flattens their entries in
		// screen order.
		PreferenceFragment fragment = (PreferenceFragment) page.getFragmentManager().getFragments().get(0);
		List<Preference> all = new ArrayList<Preference>();
		PreferenceGroup screen = fragment.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			PreferenceGroup category = (PreferenceGroup) screen.getPreference(i);
			for (int j = 0; j < category.getPreferenceCount(); j++) {
				all.add(category.getPreference(j));
			}
		}
		return all;
	}

	private static Preference titled(PreferencesActivity page, String title) {
		for (Preference p : preferences(page)) {
			// String.valueOf turns a missing title into "null" instead of throwing. The first
			// match wins, and null means no entry.
			if (title.equals(String.valueOf(p.getTitle()))) {
				return p;
			}
		}
		return null;
	}

	@Test
	public void connectPageListsTheAccountAndTheDeviceAndSignsOut() {
		MainActivity activity = signedUp();
		PreferencesActivity page = connectPage(activity);

		assertTrue(String.valueOf(titled(page, "Email").getSummary()).startsWith(EMAIL));
		Preference laptop = titled(page, "Laptop");
		assertEquals("Local network", String.valueOf(laptop.getSummary()));
		// Clicking the device entry shows its name, system and connection kind on separate lines.
		laptop.getOnPreferenceClickListener().onPreferenceClick(laptop);
		App.settle();
		assertTrue(App.screenText(page).contains("Laptop\nLinux\nLocal network"));
		App.ok();

		// Sign out asks first and OK confirms it. Afterwards the Email summary reads Not signed in
		// and no device is listed.
		Preference signOut = titled(page, "Sign out");
		signOut.getOnPreferenceClickListener().onPreferenceClick(signOut);
		App.settle();
		App.ok();

		assertEquals("", AppPreferences.accountEmail());
		assertTrue(String.valueOf(titled(page, "Email").getSummary()).startsWith("Not signed in"));
		assertTrue(titled(page, "No device connected") != null);
	}

	@Test
	public void anOpenHotspotWithoutAReadableConfigurationKeepsItsCloseEntry() {
		MainActivity activity = signedUp();
		PreferencesActivity page = connectPage(activity);
		// this page opened the hotspot; the system no longer tells its configuration
		Object handler = ReflectionHelpers.getField(page.getFragmentManager().getFragments().get(0), "handler");
		ReflectionHelpers.setField(handler, "wifiApHasBeenEnabled", true);

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		App.settle();

		assertTrue(titled(page, activity.getString(R.string.settings_connect_close_hotspot)) != null);
	}

	// 37
	@Test
	public void networkChangesReachTheConnectPage() throws Exception {
		MainActivity activity = signedUp();
		PreferencesActivity page = connectPage(activity);
		assertTrue(titled(page, "Laptop") != null);

		// Deleting account.properties makes the service report no device, and the connectivity
		// broadcast must be enough for the page to rebuild without it.
		new File(System.getProperty("scatter.service.dir"), EMAIL + "/account.properties").delete();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		App.settle();

		assertTrue(titled(page, "No device connected") != null);
		assertTrue(titled(page, "Laptop") == null);
	}

	// 21
	@Test
	public void syncSaysWhatIsMissingOrSyncsNow() throws Exception {
		MainActivity activity = signedUp();
		App.menu(activity, R.id.mainMenuSync);
		// On Wi-Fi from reset(), sync gives the no-mobile-connections message. After switching to
		// mobile data and informing the network interface, it asks before syncing.
		assertTrue(message(activity).contains(activity.getString(R.string.error_sync_no_mobile_connections)));
		App.ok();

		wifi(false);
		DataModel.instance.getNetInterface().onNetworkStateChanged();
		App.settle();
		deviceFile("todo.txt", "from the laptop");
		App.menu(activity, R.id.mainMenuSync);
		assertTrue(message(activity).contains(activity.getString(R.string.ask_sync)));
		App.ok();

		// After OK, the device's file is the first item, still pending and labelled with Device/
		// plus the device name.
		DataItem pending = App.items().get(0);
		assertTrue(pending.isPending());
		assertEquals("todo.txt", pending.getVisibleFileName());
		assertTrue(App.labelsOf(pending).contains(DataLabel.create("Device/Laptop")));

		// Once signed out, sync shows the sign-up box instead.
		DataModel.instance.getNetInterface().signOut();
		App.settle();
		App.menu(activity, R.id.mainMenuSync);
		assertTrue(message(activity).contains(activity.getString(R.string.signup)));
	}

	@Test
	public void syncWithoutAConnectedDeviceSaysSo() {
		MainActivity activity = signedUp();
		// Signed in but with no device left, sync gives the no-connections message.
		new File(System.getProperty("scatter.service.dir"), EMAIL + "/account.properties").delete();
		DataModel.instance.getNetInterface().onNetworkStateChanged();
		App.settle();

		App.menu(activity, R.id.mainMenuSync);

		assertTrue(message(activity).contains(activity.getString(R.string.error_sync_no_connections)));
	}

	// 40: the device's files arrive pending, download on tap, and ours go to the device
	@Test
	public void deviceFilesArrivePendingAndDownloadOnTap() throws Exception {
		MainActivity activity = signedUp();
		File device = new File(System.getProperty("scatter.service.dir"), EMAIL + "/device");
		// The device folder holds two entries after sign-up, before the test adds its file.
		assertEquals(2, device.list().length);
		deviceFile("todo.txt", "from the laptop");
		activity.onResume();
		App.settle();
		assertTrue(App.items().get(0).isPending());

		// On Wi-Fi, a tap on a pending item downloads it at once with a toast. After settling, the
		// item holds the file's text and a second tap opens it.
		App.tap(activity, 0);
		assertEquals(activity.getString(R.string.toast_download), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		App.settle();

		DataItem loaded = App.items().get(0);
		assertFalse(loaded.isPending());
		assertEquals("from the laptop", loaded.getTextContent().toString());
		App.tap(activity, 0);
		assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());
	}

	@Test
	public void aFileChangedOnTheDeviceUpdatesItsPendingItem() throws Exception {
		MainActivity activity = signedUp();
		File todo = deviceFile("todo.txt", "short");
		activity.onResume();
		App.settle();
		// "short" is 5 bytes. The rewrite is 13 bytes and its modification time is moved 60000 ms
		// later, and the same item must update, keeping three items.
		assertEquals(5, App.items().get(0).getFileSize());

		deviceFile("todo.txt", "a longer text");
		todo.setLastModified(todo.lastModified() + 60000);
		DataModel.instance.getNetInterface().onUserActionOccured();
		App.settle();

		assertEquals(13, App.items().get(0).getFileSize());
		assertEquals(3, App.items().size());
	}

	@Test
	public void pendingItemsAskBeforeDownloadingOnMobileOrWithoutDevice() throws Exception {
		// On mobile data, a tap on a pending item asks before downloading from the named device,
		// and OK loads it.
		wifi(false);
		MainActivity activity = signedUp();
		deviceFile("todo.txt", "from the laptop");
		DataModel.instance.forceSync();
		App.settle();

		App.tap(activity, 0);
		assertTrue(message(activity).contains(activity.getString(R.string.ask_download_from, "Laptop")));
		App.ok();
		assertFalse(App.items().get(0).isPending());

		// Unload from the selection's action mode makes the item pending again. Once signed out, a
		// tap names the device that cannot be downloaded from.
		App.longPress(activity, 0);
		App.menuOfSelection(activity, R.id.mainContextMenuUnload);
		App.ok();
		assertTrue(App.items().get(0).isPending());

		DataModel.instance.getNetInterface().signOut();
		App.settle();
		App.tap(activity, 0);
		assertTrue(message(activity).contains(activity.getString(R.string.error_download_from, "Laptop")));
	}

	// 19
	@Test
	public void downloadAndUnloadTheSelection() throws Exception {
		MainActivity activity = signedUp();
		// Appends 28-character lines until the length reaches 150000, which takes 5358 lines and
		// 150024 characters.
		StringBuilder big = new StringBuilder();
		while (big.length() < 150000) {
			big.append("a large note for the laptop\n");
		}
		App.addNote(activity, big.toString());
		activity.onResume();
		App.settle();

		App.longPress(activity, 0);
		// For a loaded item, the action mode offers Unload but not Download.
		assertTrue(App.actionMode(activity).getMenu().findItem(R.id.mainContextMenuUnload).isVisible());
		assertFalse(App.actionMode(activity).getMenu().findItem(R.id.mainContextMenuDownload).isVisible());
		App.menuOfSelection(activity, R.id.mainContextMenuUnload);
		App.ok();
		assertTrue(App.items().get(0).isPending());

		App.longPress(activity, 0);
		App.menuOfSelection(activity, R.id.mainContextMenuDownload);
		App.ok();
		assertFalse(App.items().get(0).isPending());
		// Compared trimmed, since the last line's newline does not come back.
		assertEquals(big.toString().trim(), App.items().get(0).getTextContent().toString());

		DataModel.instance.getNetInterface().signOut();
		App.settle();
		App.longPress(activity, 0);
		// Once signed out, Download of the selection reports the downloads error.
		App.menuOfSelection(activity, R.id.mainContextMenuDownload);
		assertTrue(message(activity).contains(activity.getString(R.string.error_downloads)));
	}
}
