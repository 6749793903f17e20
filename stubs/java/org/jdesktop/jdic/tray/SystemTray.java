/*
 * Stand-in for JDIC's system tray (org.jdesktop.jdic.tray), which no reachable registry serves.
 * Only the members the program calls; it hands on to java.awt.SystemTray. Where the desktop has no
 * tray, it says so once on stderr and the program goes on without a tray icon.
 */
package org.jdesktop.jdic.tray;

import java.awt.AWTException;

public class SystemTray {

	private static SystemTray _default = new SystemTray();
	private boolean _reported;

	public static SystemTray getDefaultSystemTray() {
		return _default;
	}

	public void addTrayIcon(TrayIcon trayIcon) {
		try {
			if (trayIcon.getAwtIcon() != null) {
				java.awt.SystemTray.getSystemTray().add(trayIcon.getAwtIcon());
				return;
			}
		} catch (AWTException ex) {
			// reported below, as an absent tray
		}
		if (!_reported)
			System.err.println("System tray: this desktop has no tray; the tray icon is not shown.");
		_reported = true;
	}
}
