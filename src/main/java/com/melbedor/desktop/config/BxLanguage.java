package com.melbedor.desktop.config;

import com.melbedor.desktop.gui.popup.BxPopupManager;
import com.melbedor.desktop.xml.BxXMLParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Language class manager read language file into HashMap and updates it.
 */
public class BxLanguage extends BxModule {
	private final static String _ext = "xml";
	private static BxLanguage _instance = null;
	private HashMap _items;

	/**
	 * Init method to get desirable language file, update it and set appropriate data member if needed.
	 *
	 */
	public static boolean init() {
		_instance = new BxLanguage();
		// Every language the server lists is brought up to date before the chosen one is loaded.
		if(!BxDownloadManager.update("langs", _ext, BxConfigManager.getStringValue("langs"), BxConfigManager.getStringValue("langDates")))
			return false;
		String sLang = BxConfigManager.getStringValue("UserLanguage");
		// The user's registry language wins, and langDef is used when it is empty.
		return _instance.load((sLang != null && !sLang.equals("")) ? sLang : BxConfigManager.getStringValue("langDef"));
	}

	/**
	 * Method to get instance of the object.
	 */
	public static BxLanguage getInstance() {
		return _instance;
	}

	private BxLanguage() {
		_items = new HashMap();
	}

	/**
	 * Method to load data from language file.
	 * It reads data from the string and puts it into the hashMap data member.
	 *
	 * @param name String name of loading lang
	 * @return flag boolean true, false
	 */
	public boolean load(String name) {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File("langs/" + name + "." + _ext)), "UTF-8"))) {
			File langFile = new File("langs/" + name + "." + _ext);
			// The file is read as UTF-8, which has no more characters than bytes, and only the
			// characters read are re-encoded as UTF-8 for the parser.
			char[] langData = new char[(int)langFile.length()];
			int length = in.read(langData);

			_items = BxXMLParser.getMap(new ByteArrayInputStream(new String(langData, 0, Math.max(length, 0)).getBytes("UTF-8")));
			
			_name = name;
		} catch (IOException e) {
			BxPopupManager.getPopupWindow(BxConfigManager.getSystemMessage("sysCantLoadLang"), BxPopupManager.TYPE_WITH_TIMER);
			_name = "";
		}
		return true;
	}

	/**
	 * Method for getting text value from the language list by its tag.
	 *
	 * @param tag The tag of tag's value.
	 * @return text String language text value
	 */
	public String getValue(String tag) {
		if(_items == null)
			return tag;
		// An unknown tag is returned unchanged as its own text.
		return _items.get(tag) == null ? tag : (String)_items.get(tag);
	}
}
