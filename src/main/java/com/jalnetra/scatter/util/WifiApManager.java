/*
 * Controls the Wi-Fi hotspot by calling WifiManager methods looked up by name through reflection
 * at runtime. Every reflective call catches all exceptions and returns a fallback instead, null, 0
 * or false, so a missing method and a failed call look the same to callers. Enabling the hotspot
 * first turns client Wi-Fi off, and disabling it turns client Wi-Fi back on afterwards. The
 * no-config toggle reads the stored hotspot configuration first and does nothing when none can be
 * read.
 */
package com.jalnetra.scatter.util;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiApManager {

	public static final int WIFI_AP_STATE_FAILED = 4;

	private final WifiManager wifiManager;

	public WifiApManager(Context context) {
		// A single WifiManager from the given context serves every call.
		this.wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
	}

	public WifiConfiguration getWifiApConfiguration() {
		WifiConfiguration config = null;
		try {
			Method method = this.wifiManager.getClass()
					.getMethod("getWifiApConfiguration");
			config = (WifiConfiguration) method.invoke(this.wifiManager);
		} catch (Exception e) {
		}
		return config;
	}

	public int getWifiApState() {
		// 0 is returned when the lookup or the call fails.
		int state =0;
		try {
			Method method = this.wifiManager.getClass().getMethod("getWifiApState");
			// A null result would throw on unboxing; the catch turns that into the 0 fallback too.
			state = (Integer) method.invoke(this.wifiManager);
		} catch (Exception e) {
		}
		return state;
	}

	public boolean isWifiApEnabled() {
		boolean isEnabled = false;
		try {
			Method method = this.wifiManager.getClass().getMethod("isWifiApEnabled");
			isEnabled = (Boolean) method.invoke(this.wifiManager);
		} catch (Exception e) {
		}
		return isEnabled;
	}

	public boolean setWifiApConfiguration(
			WifiConfiguration config) {
		boolean isSet = false;
		try {
			Method method = this.wifiManager.getClass().getMethod(
					"setWifiApConfiguration", WifiConfiguration.class);

			isSet = (Boolean) method.invoke(this.wifiManager, config);
		} catch (Exception e) {
		}
		return isSet;
	}

	public boolean setWifiApEnabled(WifiConfiguration config,
			boolean enabled) {
		boolean enabledSet;
		try {
			// Disable wifi if enabling ap
			if (enabled) {
				// Client Wi-Fi is turned off before the hotspot call; if that call then throws,
				// Wi-Fi stays off and false is returned.
				this.wifiManager.setWifiEnabled(false);
			}

			Method method = this.wifiManager.getClass().getMethod(
					"setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);

			enabledSet = (Boolean) method.invoke(this.wifiManager, config, enabled);

			// Enable it back
			if (!enabled) {
				// Client Wi-Fi is turned back on only after the disable call returns without
				// throwing.
				this.wifiManager.setWifiEnabled(true);
			}
		} catch (Exception e) {
			enabledSet = false;
		}
		return enabledSet;
	}

	public boolean canEnableWifiAp() {
		// True only when the hotspot is off and a stored configuration can be read.
		return !isWifiApEnabled() && (getWifiApConfiguration() != null);
	}

	public boolean setWifiApEnabled(boolean enabled) {
		boolean toggleSucess = false;
		// With no readable configuration, false is returned and Wi-Fi state is not touched.
		WifiConfiguration config = getWifiApConfiguration();
		if (config != null) {
			toggleSucess = setWifiApEnabled(config, enabled);
		}
		return toggleSucess;
	}

	/** Return true if wifi is turned on and the supplicant has completed
	 * its connection to a network.
	 */
	public boolean hasWifiNetwork() {
		// Requires Wi-Fi on, connection info present, and the supplicant state COMPLETED.
		return wifiManager.isWifiEnabled()
				&& wifiManager.getConnectionInfo() != null
				&& (wifiManager.getConnectionInfo().getSupplicantState() == SupplicantState.COMPLETED);
	}
}
