package com.melbedor.desktop.gui.popup;

import com.melbedor.desktop.gui.BxMainWindow;
import com.melbedor.desktop.gui.BxRepaintable;
import com.melbedor.desktop.profile.BxImMessage;
import com.melbedor.desktop.profile.BxMailMessage;
import com.melbedor.desktop.profile.BxProfileManager;
import com.melbedor.desktop.profile.BxUser;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Instant notification popups manager
 */
public class BxPopupManager implements WindowListener {

    /**
     * Popup kinds accepted by getPopupWindow(String, int). Any other value behaves like
     * TYPE_WITHOUT_TIMER and gets no timer.
     */
    public static final int TYPE_FATAL = 0;
    public static final int TYPE_WITH_TIMER = 1;
    public static final int TYPE_WITHOUT_TIMER = 2;
    private static final Dimension DEF_POPMAILSIZE = new Dimension(230, 240);
    private static final Dimension DEF_POPIMSIZE = new Dimension(210, 200);

    /**
    * Count of the active popups
    */
    private static int _windowCount;
    private static Insets _screenInsets;
    private static Dimension _screenSize;
    private static BxPopupManager _instance;
    private static HashMap _activeWindows;

    /**
     * Must run before any popup is created. Every other method reads these static fields and the
     * shared listener instance. Screen insets come from the first configuration of the first
     * screen device.
     */
    public static void init() {
        _screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[0].getConfigurations()[0]);
        _screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        _windowCount = 0;
        _activeWindows = new HashMap();
        _instance = new BxPopupManager();
    }

    public static Dimension getScreenSize() {
        return _screenSize;
    }

    public static Insets getScreenInsets() {
        return _screenInsets;
    }

    /**
     * Calculates correct position of the top left corner of the popup
     * @param size popup size in pixels
     * @param position popup number
     * @return position left top corner Point object
     */
    private static Point getScreenLocation(Dimension size, int position) {
        // Popups stack upward from the bottom-right corner, 10 px apart. E.g. on a 1024x768 screen
        // with bottom inset 30, right inset 0 and a 210x200 popup: x = 804; y = 528 for position 0
        // and 318 for position 1.
        int x, y;
        x = (int) (_screenSize.getWidth() - size.getWidth() - _screenInsets.right - 10); // 10 pixels spacing from the right screen border

        // +10 is bottom border and spacing, *position is correct position for any popup
        y = (int) (_screenSize.getHeight() - size.getHeight() - _screenInsets.bottom - 10 - (10 + size.getHeight()) * position);
        return new Point(x, y);
    }

    /**
     *
     * @param message message text
     * @param type one of the TYPE_*** types, e.g. TYPE_FATAL, TYPE_WITH_TIMER
     * @return BxDefaultPopup window or descendants of it, depends from message type
     */
    public static BxDefaultPopup getPopupWindow(String message, int type) {

        // The popup takes the slot given by the current count. incWindow() runs afterwards, so the
        // next popup lands one slot higher.
        BxDefaultPopup popup = new BxMessagePopup(message, BxPopupManager.getScreenLocation(BxDefaultPopup._defSize, BxPopupManager._windowCount));
        // The shared listener lowers the count in windowClosed when this popup closes.
        popup.addWindowListener(_instance);

        switch (type) {
            case BxPopupManager.TYPE_FATAL:
                // set fatality and start timer
                ((BxMessagePopup) popup).setFatal(true);
                popup.startTimer();
                break;
            case BxPopupManager.TYPE_WITH_TIMER:
                // auto close popup after X seconds
                popup.startTimer();
                break;
            case BxPopupManager.TYPE_WITHOUT_TIMER:
                // infinite popup
                break;
            default:
                break;
        }
        // Balanced by decWindow() in windowClosed for every closed BxDefaultPopup.
        incWindow();
        return popup;
    }

    /**
     * Create friend popup window
     * @param owner owner user
     * @return BxDefaultPopup window or descendants of it
     */
    public static BxDefaultPopup getPopupWindow(BxUser owner, BxUser user, boolean isIm, boolean isMail) {

        BxDefaultPopup popup = new BxFriendPopup(BxMainWindow.getInstance(), owner, user, isIm, isMail,
		        BxPopupManager.getScreenLocation(BxDefaultPopup._defSize, BxPopupManager._windowCount));
        popup.addWindowListener(_instance);

        popup.startTimer();
        incWindow();
        return popup;
    }

    /**
     * Create mail popup window
     * @param recipient mail recipient
     * @param mailMessage
     * @return BxMailPopup window
     */
    public static BxMailPopup getPopupMailbox(BxUser recipient, BxMailMessage mailMessage) {

        // The sender's online flag is refreshed from the current lists before the popup is built,
        // so the popup shows the current status.
        if (BxProfileManager.isOnline(mailMessage.getSender().getId())) {
            mailMessage.getSender().setOnline(true);
        } else {
            mailMessage.getSender().setOnline(false);
        }

        BxMailPopup mailPopup;

	    // Mail and IM popups always use slot 0 and never change the window count.
	    mailPopup = new BxMailPopup(BxMainWindow.getInstance(), recipient, mailMessage, DEF_POPMAILSIZE,
			                                      BxPopupManager.getScreenLocation(DEF_POPMAILSIZE, 0));

        // The "mId" prefix keeps mail and IM entries with the same numeric id apart. A second
        // popup for the same mail id replaces the earlier entry.
        _activeWindows.put("mId" + mailMessage.getId(), mailPopup);

        return mailPopup;
    }

    public static BxImPopup getImNotification(BxUser recipient, BxImMessage imMessage) {

        BxImPopup imPopup;

	    imPopup = new BxImPopup(BxMainWindow.getInstance(), recipient, imMessage, DEF_POPIMSIZE,
			                            BxPopupManager.getScreenLocation(DEF_POPIMSIZE, 0));

        _activeWindows.put("iId" + imMessage.getId(), imPopup);

        return imPopup;
    }

    /**
     * The id must carry the same "mId" or "iId" prefix used when the window was stored.
     */
    public static void delWindow(String id) {

        _activeWindows.remove(id);
    }

    /**
     * Every stored value is cast to BxRepaintable, so only such objects may be put into
     * _activeWindows.
     */
    public static void updWindows() {

        Object oId;
        BxRepaintable bxPopup;

        for (Iterator i = _activeWindows.keySet().iterator(); i.hasNext();) {
            oId = i.next();
            if ((bxPopup = (BxRepaintable) _activeWindows.get(oId)) != null) {
                bxPopup.repaintGUI();
            }
        }
    }

    public static void incWindow() {
        _windowCount++;
    }

    public static void decWindow() {
        _windowCount--;
    }

    // implement method of the WindowListener interface
    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
    }

    /**
     * Closing any other kind of window leaves the count unchanged.
     */
    public void windowClosed(WindowEvent e) {
        if (e.getSource() instanceof BxDefaultPopup) {
            decWindow();
        }
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }
}
