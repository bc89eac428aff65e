/*
 * Builds a preferences screen with three groups, account email, connected devices and Wi-Fi
 * hotspot, and rebuilds it whenever the account or network changes. The constructor reports a user
 * action to the net interface, fills the screen once, then registers a listener whose four
 * callbacks each refill the whole screen. onDestroy must be called when the screen goes away,
 * because it clears that listener. fillScreen throws away every entry and recreates them from the
 * current email, connection list and hotspot state. The wifiApHasBeenEnabled field is the only
 * state kept between refills.
 */
package com.jalnetra.scatter.preferences;

import android.app.Activity;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.jalnetra.scatter.AppPreferences;
import com.jalnetra.scatter.DataModel;
import com.jalnetra.scatter.NetConnection;
import com.jalnetra.scatter.NetInterface;
import com.jalnetra.scatter.QueryCredentials;
import com.jalnetra.scatter.R;
import com.jalnetra.scatter.util.MessageBox;
import com.jalnetra.scatter.util.WifiApManager;

import java.util.List;

public class ConnectPreferencesScreenHandler {

	/**
	 * Set only after this handler has enabled the hotspot, and cleared when its close entry is
	 * clicked; while it is set, the close entry is shown whatever isWifiApEnabled reports.
	 */
	private boolean wifiApHasBeenEnabled; 
	
	// ------------------------------------------------------------------------

	public ConnectPreferencesScreenHandler(final Activity activity, final PreferenceScreen screen) {
		wifiApHasBeenEnabled = false;
		
		DataModel.instance.getNetInterface().onUserActionOccured();
		
		fillScreen(activity, screen);
		
		// Every callback rebuilds the whole screen rather than patching entries; onDestroy removes
		// this listener by passing null.
		DataModel.instance.getNetInterface().setOnConnectionStatusChangedListener(new NetInterface.OnConnectionStatusChangedListener() {	
			@Override
			public void OnEmailChanged() {
				fillScreen(activity, screen);
			}
			
			@Override
			public void OnConnectionOpened(NetConnection connection) {
				fillScreen(activity, screen);
			}
	
			@Override
			public void OnConnectionClosed(NetConnection connection) {
				fillScreen(activity, screen);
			}
			
			@Override
			public void OnNetworkStateChanged() {
				fillScreen(activity, screen);
			}			
		});		
	}

	public void onDestroy() {
		DataModel.instance.getNetInterface().setOnConnectionStatusChangedListener(null);
	}

	// ------------------------------------------------------------------------

	private void fillScreen(final Activity activity, final PreferenceScreen screen) {
		final String email = AppPreferences.accountEmail();
		final List<NetConnection> connections = DataModel.instance.getNetInterface().getConnections();
					
		// Clearing first lets fillScreen run any number of times without duplicating categories or
		// entries.
		screen.removeAll();		
		
		// Email Address
					
		PreferenceCategory category = new PreferenceCategory(activity);	
		category.setTitle(R.string.settings_connect_email_cat);
		screen.addPreference(category);
		
		Preference preference = new Preference(activity);
		category.addItemFromInflater(preference);		
		preference.setTitle(R.string.settings_connect_email_pref);		
		// An empty email means no account: the placeholder text replaces the address before the
		// shared explanation. email must not be null here, since length() is called on it.
		if (email.length() == 0) 
			preference.setSummary(activity.getResources().getString(R.string.settings_connect_email_empty) + "\n\n" + 
								  activity.getResources().getString(R.string.settings_connect_email_summary));  
		else 
			preference.setSummary(email + "\n\n" + activity.getResources().getString(R.string.settings_connect_email_summary));
		preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				QueryCredentials.startSignInOrSignUp(activity);
				return true;
			}
		});
		
		// The sign-out entry exists only with an account, and signOut runs only after the user
		// answers yes.
		if (email.length() > 0) { 
			preference = new Preference(activity);
			category.addItemFromInflater(preference);		
			preference.setTitle(R.string.signout);
			preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					MessageBox.queryYesNo(activity, R.string.signout, R.string.ask_signout, new Runnable() {						
						@Override
						public void run() {
							DataModel.instance.getNetInterface().signOut();						
						}
					});				
					return true;
				}
			});
		}

		// Devices
		
		category = new PreferenceCategory(activity);
		category.setTitle(R.string.settings_connect_devices_cat);
		screen.addPreference(category);
		
		// A null list and an empty list both produce one "none" entry.
		if ((connections == null) || (connections.size() == 0)) {
			preference = new Preference(activity);
			category.addItemFromInflater(preference);
			preference.setTitle(R.string.settings_connect_devices_none);
		} else {
			for (final NetConnection conn: connections) {
				preference = new Preference(activity);
				category.addItemFromInflater(preference);
				preference.setTitle(conn.getDeviceName());
				// The description is read once, when the screen is built, and the captured value
				// is reused by the info dialog below.
				final String connDscr = conn.getConnectionDescription(activity);
				preference.setSummary(connDscr);
				// Icons are set only on API 11 and later; older devices show entries without
				// icons.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					if (conn.isWorkstation())
						preference.setIcon(R.drawable.device_laptop);
					else
						preference.setIcon(R.drawable.device_mobile);
				}
				
				preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						String info =  conn.getDeviceName() + "\n" + conn.getOsName() + "\n" + connDscr;
						MessageBox.showInfo(activity, R.string.connection, info);
						return true;
					}
				});
			}
		}
		
		// WiFi Hotspot

		final WifiApManager wifiApManager = new WifiApManager(activity);
		// The hotspot group appears only when an account is set and hasWifiNetwork returns false.
		if ((email.length() > 0) && !wifiApManager.hasWifiNetwork()) {
			category = new PreferenceCategory(activity);
			category.setTitle(R.string.settings_connect_hotspot_cat);
			screen.addPreference(category);
			
			final WifiConfiguration config = wifiApManager.getWifiApConfiguration();
			if (wifiApHasBeenEnabled || wifiApManager.isWifiApEnabled()) {
				preference = new Preference(activity);
				category.addItemFromInflater(preference);		
				if (config != null)
					preference.setSummary(config.SSID);
				preference.setTitle(R.string.settings_connect_close_hotspot);		
				preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The screen is rebuilt directly here instead of waiting for a network
						// callback, so the open entry shows at once.
						wifiApManager.setWifiApEnabled(false);	
						wifiApHasBeenEnabled = false;
						fillScreen(activity, screen);
						return true;
					}
				});						
			}
			else {
				preference = new Preference(activity);
				category.addItemFromInflater(preference);		
				// The entry is greyed out when the hotspot cannot be enabled; the click handler
				// checks again, because the entry may be stale.
				preference.setEnabled(wifiApManager.canEnableWifiAp());
				if (config != null) 
					preference.setSummary(config.SSID + "\n\n" + 
										  activity.getResources().getString(R.string.settings_connect_open_hotspot_summary));
				preference.setTitle(R.string.settings_connect_open_hotspot);
				preference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// With a null configuration, or when enabling is not possible, the click
						// does nothing but still reports that it was handled.
						if (config != null && wifiApManager.canEnableWifiAp())
							MessageBox.queryYesNo(activity, R.string.wifi_hotspot, 
								  activity.getResources().getString(R.string.ask_open_hotspot, config.SSID), new Runnable() {									
									@Override
									public void run() {
										// The flag and the rebuild happen only if enabling
										// succeeded; the dialog that follows shows the SSID and
										// the pre-shared key from the configuration.
										if (wifiApManager.setWifiApEnabled(true)) {
											wifiApHasBeenEnabled = true;
											fillScreen(activity, screen);
											String message = activity.getResources().getString(R.string.confirm_open_hotspot,
													config.SSID, config.preSharedKey);
											MessageBox.showInfo(activity, R.string.wifi_hotspot, message);
										}
									}
								});

						return true;
					}
				});
			}
		}
		
	}	
	
}
