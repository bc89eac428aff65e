/*
 * Holds the fixed details of one network connection, meaning its id, device and OS names and flags
 * for mobile, internet and workstation links. It can also give a localized description of the link
 * type.
 */
package com.jalnetra.scatter;

import android.content.Context;

public class NetConnection{
	
	/**
	 * All fields are final and set only in the constructor, so an instance never changes.
	 */
	private final String id;
	private final String deviceName;
	private final String osName;
	private final boolean isMobile;
	private final boolean isInternet;
	private final boolean isWorkstation;
	
	public NetConnection(String id, String deviceName, String osName, boolean isMobile, boolean isInternet, boolean isWorkstation) {
		super();
		this.id = id;
		this.deviceName = deviceName;
		this.osName = osName;
		this.isMobile = isMobile;
		this.isInternet = isInternet;
		this.isWorkstation = isWorkstation;
	}


	public String getConnectionDescription (Context activity)
	{
		String connDscr;
		// The mobile flag takes precedence: a connection marked both mobile and internet is
		// described as mobile WAN, and one with neither flag is described as LAN.
		if (isMobile())
			connDscr = activity.getResources().getString(R.string.mobile_wan_connection);
		else if (isInternet())
			connDscr = activity.getResources().getString(R.string.wan_connection);
		else
			connDscr = activity.getResources().getString(R.string.lan_connection);
		return connDscr;
	}

	public boolean isMobile() {
		return isMobile;
	}


	public boolean isInternet() {
		return isInternet;
	}


	public String getDeviceName() {
		return deviceName;
	}


	public String getOsName() {
		return osName;
	}


	public String getId() {
		return id;
	}


	public boolean isWorkstation() {
		return isWorkstation;
	}
	
}
