/*
 * Stand-in for JDIC's tray icon (org.jdesktop.jdic.tray), which no reachable registry serves.
 * It wraps a java.awt.TrayIcon: activating the icon fires the action listeners, and a right click
 * opens the Swing menu beside the pointer. On a desktop with no tray there is no icon to wrap.
 */
package org.jdesktop.jdic.tray;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

public class TrayIcon {

	private java.awt.TrayIcon _awtIcon;

	public TrayIcon(Icon icon, String caption, final JPopupMenu menu) {
		if (!java.awt.SystemTray.isSupported())
			return;
		_awtIcon = new java.awt.TrayIcon(((ImageIcon) icon).getImage(), caption);
		_awtIcon.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON3) {
					// the menu opens beside the pointer, inside the screen
					Dimension size = menu.getPreferredSize();
					Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
					menu.setInvoker(menu);
					menu.setLocation(Math.min(e.getXOnScreen(), screen.width - size.width),
							Math.min(e.getYOnScreen(), screen.height - size.height));
					menu.setVisible(true);
				}
			}
		});
	}

	public void setIconAutoSize(boolean autoSize) {
		if (_awtIcon != null)
			_awtIcon.setImageAutoSize(autoSize);
	}

	public void addActionListener(ActionListener listener) {
		if (_awtIcon != null)
			_awtIcon.addActionListener(listener);
	}

	public void setIcon(Icon icon) {
		if (_awtIcon != null)
			_awtIcon.setImage(((ImageIcon) icon).getImage());
	}

	/** the icon to add to the desktop's tray, null where there is none */
	java.awt.TrayIcon getAwtIcon() {
		return _awtIcon;
	}
}
