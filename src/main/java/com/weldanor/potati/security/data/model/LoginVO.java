/*
 * Carries login credentials together with the app identifier, a serial number and device and
 * compatibility maps, keyed by SerializedName for Gson. The Context constructors take the app
 * identifier from a string resource and build both maps through DeviceManager for that context.
 * The other constructors take every value directly.
 */
package com.weldanor.potati.security.data.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.weldanor.potati.security.R;
import com.weldanor.potati.security.manager.DeviceManager;

public class LoginVO {
	@SerializedName("id")
	public long id = 0;
	@SerializedName("login")
	public String login = "";
	@SerializedName("password")
	public String password = "";
	@SerializedName("appIdentifier")
	public String appId = "";
	@SerializedName("serial")
	public String serialNumber = "";
	@SerializedName("device")
	public MapCollectionVO device = null;
	@SerializedName("compatibility")
	public MapCollectionVO compatibility = null;

	/**
	 * Has no SerializedName, so if Gson serializes this object it uses the field name itself; code
	 * reads and sets it only through the accessors below.
	 */
	private String sessionId = ""; 	

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public LoginVO(long id, String login, String password, String appId, String serialNumber, MapCollectionVO device, MapCollectionVO compatibility) {
		this.id = id;
		this.login = login;
		this.password = password;
		this.appId = appId;
		this.serialNumber = serialNumber;
		this.device = device;
		this.compatibility = compatibility;
		sessionId = "";
	}

	public LoginVO() {
		this.id = 0;
		this.login = "";
		this.password = "";
		this.appId = "";
		this.serialNumber = "";
		this.device = null;
		this.compatibility = null;
		sessionId = "";
	}

	public LoginVO(String login, String password, Context context) {
		this.id = 0;
		this.login = login;
		this.password = password;
		this.appId = context.getString(R.string.app_identifier);
		// Both Context constructors leave serialNumber null, while the default constructor uses an
		// empty string.
		this.serialNumber = null;
		this.device = DeviceManager.getDeviceMapCollection(context);
		this.compatibility = DeviceManager.getCompatibilityMapCollection(context);
		this.sessionId = "";
	}
	
	/**
	 * Same as the three-argument Context constructor, but it keeps the given session id instead of
	 * an empty one.
	 */
	public LoginVO(String login, String password, String sessionId, Context context) {
		this.id = 0;
		this.login = login;
		this.password = password;
		this.appId = context.getString(R.string.app_identifier);
		this.serialNumber = null;
		this.device = DeviceManager.getDeviceMapCollection(context);
		this.compatibility = DeviceManager.getCompatibilityMapCollection(context);
		this.sessionId = sessionId;
	}
}
