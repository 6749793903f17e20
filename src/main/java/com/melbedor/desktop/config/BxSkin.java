/*
 * Loads one skin picture from the skins folder and hands out parts of it: sub-images cut out by
 * rectangles and colours sampled at single pixels, both looked up by key in a fixed coordinate
 * map. The shared instance is built lazily. init first runs the skin download update, then loads
 * the user's skin, or the default one when none is set. load reads the image, refills the map and
 * derives the divider flag from one sampled pixel. The getters therefore only work after a
 * successful load, because they read _template and _coordinates.
 */
package com.melbedor.desktop.config;

import com.melbedor.desktop.gui.popup.BxPopupManager;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class BxSkin extends BxModule {

	private static final String _ext = "jpg";
	/**
	 * Stays null until init has both updated and loaded a skin, so getInstance keeps retrying init
	 * until one call succeeds.
	 */
	private static BxSkin _instance;
	private BufferedImage _template;	
	/**
	 * Each value is either a Point, which marks one pixel to sample, or a Rectangle, which marks
	 * an area to cut out; the getter used must match the type stored for that key.
	 */
	private HashMap<String, Object> _coordinates = new HashMap<>();
	private boolean _divider;
	
	/**
	 * Returns false without loading anything if the skin download update fails; _instance is set
	 * only once a skin is loaded.
	 */
	public static boolean init() {
		BxSkin bxSkin = new BxSkin();

//		update skins if needed
		if (!BxDownloadManager.update("skins", _ext, BxConfigManager.getStringValue("skins"), BxConfigManager.getStringValue("skinDates")))
			return false;

//		load active skin (for user's if exists and for default one if not)
		String skin = BxConfigManager.getStringValue("UserSkin");
		// A null or empty "UserSkin" falls back to "skinDef". For example, "" loads the default
		// skin, while "dark" loads "dark".
		if (!bxSkin.load((skin != null && !skin.equals("")) ? skin : BxConfigManager.getStringValue("skinDef")))
			return false;
		_instance = bxSkin;
		return true;
	}

	public static BxSkin getInstance() {
		// Each call made while no instance exists runs init again, download update included; on
		// failure the fatal popup is shown and callers get null.
		if (_instance == null && !init()) {
			BxPopupManager.getPopupWindow("Cannot load skin file", BxPopupManager.TYPE_FATAL);
			return null;
		}
		return _instance;
	}

	private BxSkin() {
	}

    /**
     * If the file cannot be read, the "_empty" skin is loaded instead and a message is shown.
     * Returns false only when there is no skin to show at all, and the message is then fatal.
     */
    @Override
    public boolean load(String name) {
		try {
			// Resolved against the working directory. For example, name "blue" reads
			// "skins/blue.jpg".
			_template = ImageIO.read(new File("skins/" + name + "." + _ext));
		} catch (IOException ex) {
			// The nested call sets _template, _coordinates, _divider and _name for "_empty"; when
			// that cannot be read either, only a skin loaded before is left.
			if (name.equals("_empty"))
				return false;
			load("_empty");

			// The popup type depends on whether any template remains. If one does, from "_empty"
			// or from an earlier skin, the message times out; if not, it is fatal.
			BxPopupManager.getPopupWindow(BxConfigManager.getSystemMessage("sysCantLoadSkin"), _template != null ? BxPopupManager.TYPE_WITH_TIMER : BxPopupManager.TYPE_FATAL);

			return _template != null;
		}

		// Every successful load puts the same keys again, replacing the old values, so the map
		// never grows and is identical for every skin.
		initCoordinates();

        Color c = getColor("sysDividerEnabled");
        // The flag is true only if all three channels are below 125. For example, (100, 100, 130)
        // gives false because blue fails, and (90, 90, 90) gives true.
        _divider = c.getRed() < 125 && c.getGreen() < 125 && c.getBlue() < 125;

        // _name is inherited from BxModule and is set only after the image and coordinates are in
        // place.
        _name = name;

        return true;
    }

    	public ImageIcon getImageSource(String key) {
		Rectangle rect = getRectangle(key);
		// The key must map to a Rectangle that lies inside the template. getSubimage shares pixel
		// data with _template and throws RasterFormatException for an area outside the image.
		return new ImageIcon(_template.getSubimage(rect.x, rect.y, rect.width, rect.height));
	}

    	public Color getColor(String key) {
		Point p = getPoint(key);
		// getRGB returns packed ARGB, and the Color(int) constructor ignores the alpha byte, so
		// the colour is always opaque.
		return new Color(_template.getRGB(p.x, p.y));
	}

	public Rectangle getRectangle(String key) {
		// A missing key gives null, and a key that holds a Point throws ClassCastException.
		return(Rectangle)_coordinates.get(key);
	}

	public Point getPoint(String key) {
		// A missing key gives null, and a key that holds a Rectangle throws ClassCastException.
		return(Point)_coordinates.get(key);
	}

	public boolean isDivider() {
		return _divider;
	}

        /**
         * Pixel positions are fixed for every skin, so each skin image must place its pieces at
         * exactly these spots.
         */
        private void initCoordinates() {
		_coordinates.put("sysFontColor", new Point(43, 23));
		_coordinates.put("sysOnlineFontColor", new Point(173, 25));
		_coordinates.put("sysOfflineFontColor", new Point(330, 25));
		_coordinates.put("sysDividerEnabled", new Point(831, 923));
		_coordinates.put("sysDividerColor", new Point(831, 950));

		_coordinates.put("sysCloseButton", new Rectangle(475, 20, 15, 15));
		_coordinates.put("sysMailButton", new Rectangle(728, 22, 16, 11));
		_coordinates.put("sysImButton", new Rectangle(616, 22, 16, 11));
		_coordinates.put("sysVideoButton", new Rectangle(888, 22, 16, 11));
		_coordinates.put("sysTryOffline", new Rectangle(612, 834, 29, 29));
		_coordinates.put("sysTryOnline", new Rectangle(612, 874, 29, 29));
		_coordinates.put("sysProfileImage", new Rectangle(612, 915, 48, 48));

		_coordinates.put("logFormBackground", new Rectangle(34, 384, 214, 138));
		_coordinates.put("logFormChbRememberUp", new Rectangle(34, 114, 13, 13));
		_coordinates.put("logFormChbRememberHover", new Rectangle(57, 114, 13, 13));
		_coordinates.put("logFormChbRememberPressed", new Rectangle(81, 114, 13, 13));
		_coordinates.put("logFormBtnRegisterUp", new Rectangle(34, 155, 70, 20));
		_coordinates.put("logFormBtnRegisterHover", new Rectangle(110, 155, 70, 20));
		_coordinates.put("logFormBtnRegisterPressed", new Rectangle(186, 155, 70, 20));
		_coordinates.put("logFormBtnSubmitUp", new Rectangle(34, 203, 70, 20));
		_coordinates.put("logFormBtnSubmitHover", new Rectangle(110, 203, 70, 20));
		_coordinates.put("logFormBtnSubmitPressed", new Rectangle(186, 203, 70, 20));
		_coordinates.put("logFormTxtLoginBgcolor", new Point(43, 243));
		_coordinates.put("logFormTxtLoginBorder", new Point(43, 273));
		_coordinates.put("logFormTxtPasswordBgcolor", new Point(43, 313));
		_coordinates.put("logFormTxtPasswordBorder", new Point(43, 343));

		_coordinates.put("mainFormBackgroundTop", new Rectangle(345, 114, 255, 78));
		_coordinates.put("mainFormBackgroundMiddle", new Rectangle(345, 207, 255, 300));
		_coordinates.put("mainFormBackgroundBottom", new Rectangle(345, 523, 255, 21));
		_coordinates.put("mainFormWndFilterBackground", new Rectangle(621, 114, 200, 130));
		_coordinates.put("mainFormCmbBegAgeBgcolor", new Point(354, 563));
		_coordinates.put("mainFormCmbBegAgeBorder", new Point(354, 595));
		_coordinates.put("mainFormCmbEndAgeBgcolor", new Point(354, 627));
		_coordinates.put("mainFormCmbEndAgeBorder", new Point(354, 663));
		_coordinates.put("mainFormBtnApplyUp", new Rectangle(344, 703, 90, 20));
		_coordinates.put("mainFormBtnApplyHover", new Rectangle(440, 703, 90, 20));
		_coordinates.put("mainFormBtnApplyPressed", new Rectangle(536, 703, 90, 20));
		_coordinates.put("mainFormBtnFilterUp", new Rectangle(344, 757, 110, 17));
		_coordinates.put("mainFormBtnFilterHover", new Rectangle(460, 757, 110, 17));
		_coordinates.put("mainFormBtnFilterPressed", new Rectangle(576, 757, 110, 17));
		_coordinates.put("mainFormChbFilterUp", new Rectangle(619, 335, 13, 13));
		_coordinates.put("mainFormChbFilterHover", new Rectangle(642, 335, 13, 13));
		_coordinates.put("mainFormChbFilterPressed", new Rectangle(666, 335, 13, 13));
		_coordinates.put("mainFormChbMaleUp", new Rectangle(619, 381, 13, 13));
		_coordinates.put("mainFormChbMaleHover", new Rectangle(642, 381, 13, 13));
		_coordinates.put("mainFormChbMalePressed", new Rectangle(666, 381, 13, 13));
		_coordinates.put("mainFormChbFemaleUp", new Rectangle(619, 430, 13, 13));
		_coordinates.put("mainFormChbFemaleHover", new Rectangle(642, 430, 13, 13));
		_coordinates.put("mainFormChbFemalePressed", new Rectangle(666, 430, 13, 13));
		_coordinates.put("mainFormChbOnlineUp", new Rectangle(619, 480, 13, 13));
		_coordinates.put("mainFormChbOnlineHover", new Rectangle(642, 480, 13, 13));
		_coordinates.put("mainFormChbOnlinePressed", new Rectangle(666, 480, 13, 13));
		_coordinates.put("mainFormBtnOnlineTabUp", new Rectangle(710, 322, 100, 29));
		_coordinates.put("mainFormBtnOnlineTabHover", new Rectangle(816, 322, 100, 29));
		_coordinates.put("mainFormBtnOnlineTabPressed", new Rectangle(922, 322, 100, 29));
		_coordinates.put("mainFormBtnFriendsTabUp", new Rectangle(710, 376, 100, 29));
		_coordinates.put("mainFormBtnFriendsTabHover", new Rectangle(816, 376, 100, 29));
		_coordinates.put("mainFormBtnFriendsTabPressed", new Rectangle(922, 376, 100, 29));

		_coordinates.put("imPopupBackground", new Rectangle(34, 625, 210, 200));
		_coordinates.put("imPopupBtnAcceptUp", new Rectangle(34, 868, 90, 20));
		_coordinates.put("imPopupBtnAcceptHover", new Rectangle(130, 868, 90, 20));
		_coordinates.put("imPopupBtnAcceptPressed", new Rectangle(226, 868, 90, 20));
		_coordinates.put("imPopupBtnDeclineUp", new Rectangle(34, 930, 90, 20));
		_coordinates.put("imPopupBtnDeclineHover", new Rectangle(130, 930, 90, 20));
		_coordinates.put("imPopupBtnDeclinePressed", new Rectangle(226, 930, 90, 20));

		_coordinates.put("friendPopupBackground", new Rectangle(403, 857, 150, 115));

		_coordinates.put("mailPopupBackground", new Rectangle(789, 505, 230, 240));
		_coordinates.put("mailPopupBtnReadUp", new Rectangle(789, 776, 90, 20));
		_coordinates.put("mailPopupBtnReadHover", new Rectangle(789, 803, 90, 20));
		_coordinates.put("mailPopupBtnReadPressed", new Rectangle(789, 830, 90, 20));
	}
}
