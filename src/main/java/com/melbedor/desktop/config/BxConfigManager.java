/*
 * Keeps the program settings in one static string map that the whole application reads through
 * typed getters, and keeps fixed system message texts. load() fills the map in three steps:
 * connection values from the user preferences, then every entry of the server's config reply, then
 * user overrides from the preferences. The getters depend on load() having succeeded first, and
 * the connection manager must already be able to open the config URL.
 */
package com.melbedor.desktop.config;

import com.melbedor.desktop.PresenceApp;
import com.melbedor.desktop.connection.BxURLConnectionManager;
import com.melbedor.desktop.error.BxErrorManager;
import com.melbedor.desktop.gui.popup.BxPopupManager;
import com.melbedor.desktop.xml.BxXMLParser;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.prefs.Preferences;

/**
 * Class for managing aplication's custom config settings.
 * Init program setting, get and set/ system messages.
 */
public class BxConfigManager {
	/**
	 * Becomes the UserStatus value when no status preference is stored.
	 */
	public static final String USER_STATUS_ONLINE = "online";
	public static final String USER_STATUS_OFFLINE = "offline";

	/**
	 * Later puts replace earlier ones, so server entries can replace AppName, Parser or
	 * UrlRayHome.
	 */
	private static HashMap<String, String> _config; // program settings
	private static HashMap<String, String> _sysMessages = new HashMap<String, String>(); // system messages
	private static Preferences _userPreferences;

	static {
		_sysMessages.put("sysCantLoadModule", "Cannot load module: ");
		_sysMessages.put("sysIncorrectWidgetCode", "Incorrect widget's code.");
		_sysMessages.put("sysCantLoadSkin", "Cannot load skin file. Contact your site administrator");
		_sysMessages.put("sysCantLoadLang", "Cannot load language file. Contact your site administrator");
		_sysMessages.put("sysCantLoadConfig", "Cannot load system configuration.");
		_sysMessages.put("sysConnectionTimeOut", "Connection Time Out");
		_sysMessages.put("sysNetworkUnreachable", "Network Unreachable");
		_sysMessages.put("sysCanNotConnect", "Cannot connect to server");
		_sysMessages.put("sysUnknownError", "System error occured");
		_sysMessages.put("sysClickRightButton", "Click right button to hide");
		_config = new HashMap<String, String>();
		_userPreferences = Preferences.userNodeForPackage(PresenceApp.class);
	}

	public static boolean load() {
		try {
			//----- create system's config and init it.
			_config.put("AppName", "desktop");
			_config.put("Parser", getRegValue("Parser"));
			_config.put("UrlRayHome", getRegValue("UrlRayHome").replace("http:\\", "http://"));
			// The local path always ends with the platform's separator.
			_config.put("LocalRayHome", new File("./").getCanonicalPath() + File.separator);

			// getRegValue gives "" for an absent preference, so this also catches a first run with
			// nothing stored.
			if(_config.get("Parser").equals("") || _config.get("UrlRayHome").equals("")) {
				BxPopupManager.getPopupWindow(getSystemMessage("sysCantLoadConfig"), BxPopupManager.TYPE_FATAL);
				return false;
			}

			BxURLConnectionManager.getConnection(getStringValue("UrlRayHome") + getStringValue("Parser") + "?module=desktop&action=config");
			InputStream inputStream = null;
			if((inputStream = BxURLConnectionManager.getInput()) == null) {
				BxPopupManager.getPopupWindow(BxErrorManager.getErrorMessage(), BxPopupManager.TYPE_FATAL);
				return false;
			}

			// Added before the user keys below, so those keys always take the preference values
			// even if the server sends them.
			_config.putAll(BxXMLParser.getMap(inputStream));
			// take some custom settings from the registry
			_config.put("UserLogin", getRegValue("UserLogin"));
			_config.put("UserPassword", getRegValue("UserPassword"));
			_config.put("UserSkin", getRegValue("UserSkin"));
			_config.put("UserLanguage", getRegValue("UserLanguage"));
			String sUserStatus = getRegValue("UserStatus");
			// An empty stored status such as "" yields "online"; "offline" is kept as is.
			sUserStatus = !sUserStatus.equals("") ? sUserStatus : USER_STATUS_ONLINE;
			_config.put("UserStatus", sUserStatus);
			_config.put("AvailableSex", "");
			_config.put("iconFileName", "desktop.png");

			return true;
		} catch (Exception e) {
			// such as a reply that is not the config
			e.printStackTrace();
			BxPopupManager.getPopupWindow(getSystemMessage("sysCantLoadConfig"), BxPopupManager.TYPE_FATAL);
			return false;
		}
	}

	public static boolean getBooleanValue(String sKey) {
		// The key must be in the map, or this throws NullPointerException; only the exact text
		// "true" counts, so "TRUE" gives false.
		return _config.get(sKey).equals("true");
	}

	public static String getStringValue(String sKey) {
		return _config.get(sKey);
	}

	public static int getIntegerValue(String sKey) {
		try {
			// A missing key or text such as "abc" makes parseInt throw, and the method returns 0.
			return Integer.parseInt(_config.get(sKey));
		} catch (NumberFormatException nfe) {}
		return 0;
	}

	public static Object getObjectValue(String sKey) {
		return _config.get(sKey);
	}

	public static void setValue(String sKey, String sParam) {
		_config.put(sKey, sParam);
	}

	public static String getSystemMessage(String sKey) {
		return _sysMessages.get(sKey);
	}

	/*************************************************************************************************
	 * 
	 * Registry methods
	 * 
	 *************************************************************************************************/
	public static String getRegValue(String key) {
		// Keys are lowercased, so "UserLogin" and "userlogin" read the same entry; an absent one
		// gives "".
		return _userPreferences.get(key.toLowerCase(), "");
	}

	public static void setRegValue(String key, String value) {
		// Lowercased the same way as getRegValue, so values written here are read back there.
		_userPreferences.put(key.toLowerCase(), value);
	}

}
