/*
 * Builds the tray popup menu once, in the constructor, and keeps references to the items whose
 * state or text changes later. Link items pass a URL to the Windows shell through rundll32.
 * Language, skin and status items update the loaded settings and write the choice to the registry.
 * The login item either shows the login window or runs a logout sequence that disposes the user,
 * closes windows, disables session items and resets the tray icon and timer. For that reason,
 * setTrayIcon and setTimer must be called before the menu is used to log out. repaintGUI re-reads
 * the captions after a language change.
 */
package com.melbedor.desktop.gui;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.config.BxLanguage;
import com.melbedor.desktop.config.BxSkin;
import com.melbedor.desktop.gui.flash.BxWindowManager;
import com.melbedor.desktop.profile.BxProfileManager;
import com.melbedor.desktop.profile.BxUser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.Timer;

import org.jdesktop.jdic.tray.TrayIcon;

public class BxMenu extends JPopupMenu {

	/** messages timer. */
	private Timer _timer;
	/** system tray icon. */
	private TrayIcon _trayIcon;

	/** "visit site" menu item. */
	private JMenuItem _itemVisit;
	/** "users list" menu item. */
	private JMenuItem _itemUsersList;
	/** "mailbox" menu item. */
	private JMenuItem _itemMailBox;
	/** "chat" menu item. */
	private JMenuItem _itemChat;
  /** "dynamic" menu item. */
  private ArrayList _items;
	/** "languages" menu item. */
	private JMenu _itemLanguages;
	/** "skins" menu items. */
	private JMenu _itemSkins;
  /** "status" menu item. */
  private JMenu _itemStatus;
	/** "login" menu item. */
	private JMenuItem _itemLogin;
	/** "exit" menu item. */
	private JMenuItem _itemExit;

	/**
	 * Constructor.
	 */
	public BxMenu() {
		// Items are built once. Which optional items exist depends on the config flags at
		// construction time, and later code re-checks the same flags before touching them.
		createGUI();
	}

	/**
	 * Create GUI.
	 */
	private void createGUI() {
		BxLanguage bxLanguage = BxLanguage.getInstance();
		// add "visit" item represented as link menu item
		_itemVisit = new JMenuItem(bxLanguage.getValue("TPVisit") + " " + BxConfigManager.getStringValue("scriptDomainName"));
		_itemVisit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The URL is appended after a space to the rundll32 command, which asks the
					// Windows URL handler to open it. An IOException from starting the process is
					// only printed.
					Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + BxConfigManager.getStringValue("scriptHomePage"));
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});
		add(_itemVisit);
		
		// add "users list" item
		_itemUsersList = new JMenuItem(bxLanguage.getValue("TPUsersList"));
		// Session-dependent items start disabled. The getters expose them so they can be enabled,
		// and the logout branch disables them again.
		_itemUsersList.setEnabled(false);
		_itemUsersList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				BxMainWindow.showWindow();
			}
		});
		add(_itemUsersList);
		
		// add "mailbox" menu item if enabled.
		if (BxConfigManager.getBooleanValue("isMailbox")) {
			// _itemMailBox and _itemChat stay null when their flag is false, which is why later
			// code checks the same flag before using them.
			_itemMailBox = new JMenuItem(bxLanguage.getValue("TPMailbox"));
			_itemMailBox.setEnabled(false);
			_itemMailBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					openMailbox();
				}
			});
			add(_itemMailBox);
		}
		
		// add "chat" menu item if enable.
		if (BxConfigManager.getBooleanValue("isChat")) {
			_itemChat = new JMenuItem(bxLanguage.getValue("TPChat"));
			_itemChat.setEnabled(false);
			_itemChat.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					BxUser user = BxProfileManager.user();
					// Chat opens only when BxWindowManager.isChat() is false, so repeated clicks
					// do not open it twice.
					if (!BxWindowManager.isChat())
						BxWindowManager.openChat(user.getId(), user.getPassword());
				}
			});
			add(_itemChat);
		}
		
    // add dynamic menu items.
    int iCount = BxConfigManager.getIntegerValue("scriptPageCount");
    // Dynamic page items are numbered from 1 to scriptPageCount. A zero or negative count adds
    // neither the separator nor the items, leaving _items null.
    if (iCount > 0) {
      addSeparator();
      _items = new ArrayList();
      for (int i=1; i<=iCount; i++) {
        // The caption takes two lookups: config key scriptPageNCapt gives a language key, which
        // the language table then translates.
        JMenuItem pageItem = new JMenuItem(bxLanguage.getValue(BxConfigManager.getStringValue("scriptPage" + i + "Capt")));
        // The item's name carries its page number; for example, i = 3 gives "dyn3". The shared
        // listener strips "dyn" to get 3 back, and repaintGUI does the same to find the caption
        // key.
        pageItem.setName("dyn" + Integer.toString(i));
        pageItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            try {
            	int number = Integer.parseInt(((JMenuItem) e.getSource()).getName().replaceAll("dyn", ""));
            	// The page URL is scriptHomePage followed directly by scriptPageN, with no
            	// separator added, so the configured values must join correctly.
            	Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + 
            			BxConfigManager.getStringValue("scriptHomePage") + 
            			BxConfigManager.getStringValue("scriptPage" + number));
            } catch (IOException ex) {
                ex.printStackTrace();
            }
          }
        });
        _items.add(pageItem);
        this.add(pageItem);
      }
    }
		
		addSeparator();
		
		// add "list of languages"
		_itemLanguages = new JMenu(bxLanguage.getValue("TPLanguage"));
		ButtonGroup bgLanguage = new ButtonGroup();
		// Language names come from a comma-separated config value. Each becomes a radio item in
		// one ButtonGroup, so only one stays selected, and the one equal to the loaded language
		// starts checked.
		String[] langNames = BxConfigManager.getStringValue("langs").split(",");
		JMenuItem langItem;
		for (int i = 0, len = langNames.length; i < len; i++) {
			_itemLanguages.add(langItem = new JRadioButtonMenuItem(langNames[i]));
			langItem.setName(langNames[i]);
			bgLanguage.add(langItem);
			if (langNames[i].equals(BxLanguage.getInstance().getLoaded()))
				langItem.setSelected(true);
			langItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The name set above, not the visible text, identifies the language.
					String selectedLang = ((JMenuItem) e.getSource()).getName();
					// do not select the same language
					if (!selectedLang.equals(BxLanguage.getInstance().getLoaded())) {
						// load new language
						BxLanguage.getInstance().load(selectedLang);
						// Windows are repainted only if they exist: BxMainWindow.getInstance
						// returns null before init and after disposeWindow, and BxLoginWindow is
						// checked the same way.
						if (BxMainWindow.isCreated())
							BxMainWindow.getInstance().repaintGUI();
						if (BxLoginWindow.isCreated())
							BxLoginWindow.getInstance().repaintGUI();
						// The menu's own captions are refreshed too; the skin handler below skips
						// this step.
						repaintGUI();
						// write change to registry
						BxConfigManager.setRegValue("UserLanguage", selectedLang);
					}
				}
			});
		}
		add(_itemLanguages);
		
		// add "list of skins"
		_itemSkins = new JMenu(bxLanguage.getValue("TPSkin"));
		ButtonGroup bgSkin = new ButtonGroup();
		String[] skinNames = BxConfigManager.getStringValue("skins").split(",");
		JMenuItem skinItem;
		for (int i = 0, len = skinNames.length; i < len; i++) {
			_itemSkins.add(skinItem = new JRadioButtonMenuItem(skinNames[i]));
			skinItem.setName(skinNames[i]);
			bgSkin.add(skinItem);
			// Skins follow the same pattern as languages: comma-separated names in one group, the
			// loaded skin preselected, and a reload only on a real change.
			if (skinNames[i].equals(BxSkin.getInstance().getLoaded()))
				skinItem.setSelected(true);
			skinItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String selectedSkin = ((JMenuItem) e.getSource()).getName();
					// do not select the same skin
					if (!selectedSkin.equals(BxSkin.getInstance().getLoaded())) {
						// load new skin
						BxSkin.getInstance().load(selectedSkin);
						if (BxMainWindow.isCreated())
							BxMainWindow.getInstance().repaintGUI();
						if (BxLoginWindow.isCreated())
							BxLoginWindow.getInstance().repaintGUI();
						// write change to registry
						BxConfigManager.setRegValue("UserSkin", selectedSkin);
					}
				}
			});
		}
		add(_itemSkins);
		
		addSeparator();

    // add user status.
    _itemStatus = new JMenu(bxLanguage.getValue("TPStatus"));
    ButtonGroup bgStatus = new ButtonGroup();
    JMenuItem statusItem;
    
    _itemStatus.add(statusItem = new JRadioButtonMenuItem(bxLanguage.getValue("TPVisible")));
    bgStatus.add(statusItem);
    // The first status item starts checked only when UserStatus equals USER_STATUS_ONLINE. If the
    // value matches neither constant, no status item is checked.
    if (BxConfigManager.getStringValue("UserStatus").equals(BxConfigManager.USER_STATUS_ONLINE))
    	statusItem.setSelected(true);
    statusItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
	    	// The status is stored both in the running config through setValue and in the registry
	    	// through setRegValue.
	    	BxConfigManager.setValue("UserStatus", BxConfigManager.USER_STATUS_ONLINE);
	    	BxConfigManager.setRegValue("UserStatus", BxConfigManager.USER_STATUS_ONLINE);
		}
	});

    _itemStatus.add(statusItem = new JRadioButtonMenuItem(bxLanguage.getValue("TPInvisible")));
    bgStatus.add(statusItem);
    if (BxConfigManager.getStringValue("UserStatus").equals(BxConfigManager.USER_STATUS_OFFLINE))
    	statusItem.setSelected(true);
    statusItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
	    	BxConfigManager.setValue("UserStatus", BxConfigManager.USER_STATUS_OFFLINE);
	    	BxConfigManager.setRegValue("UserStatus", BxConfigManager.USER_STATUS_OFFLINE);
		}
	});
    add(_itemStatus);
    	
		// add "login" menu item
		_itemLogin = new JMenuItem(bxLanguage.getValue("TPLogin"));
		_itemLogin.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With no user, the item opens the login window; with a user, it logs out.
				// repaintGUI picks TPLogout or TPLogin using the same isUser check, and the logout
				// branch resets the caption to TPLogin.
				if (!BxProfileManager.isUser())
					BxLoginWindow.showWindow();
				else {
					// logout
					BxProfileManager.disposeUser();
					// close all windows.
					BxWindowManager.closeWindows();
					// The user is disposed before the windows close. _trayIcon and _timer are
					// dereferenced without a check below, so both setters must have been called
					// before a logout.
					BxMainWindow.disposeWindow();
					// disable menu items
					_itemUsersList.setEnabled(false);
					// These flags guard the optional items, which were never created when the flag
					// is false.
					if (BxConfigManager.getBooleanValue("isMailbox"))
						_itemMailBox.setEnabled(false);
					if (BxConfigManager.getBooleanValue("isChat"))
						_itemChat.setEnabled(false);
					// name change
					_itemLogin.setText(bxLanguage.getValue("TPLogin"));
					// set offline icon
					_trayIcon.setIcon(BxSkin.getInstance().getImageSource("sysTryOffline"));
					// stop timer
					_timer.stop();
				}
			}
		});
		add(_itemLogin);
		
		// add "exit" menu item
		_itemExit = new JMenuItem(bxLanguage.getValue("TPExit"));
		_itemExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Disposes any logged-in user first, because System.exit ends the JVM and no later
				// code runs.
				if (BxProfileManager.isUser())
					BxProfileManager.disposeUser();
				System.exit(0);
			}
		});
		add(_itemExit);
	}

	/**
	 * Open the member's inbox in the browser.
	 */
	public static void openMailbox() {
		try {
			// Builds a redirect URL on the configured home and parser, with module,
			// action=redirect and location=goToInbox plus the current user's id and nickname. It
			// needs a logged-in user, since it reads BxProfileManager.user() twice.
			String urlRayHomeParser = BxConfigManager.getStringValue("UrlRayHome") + BxConfigManager.getStringValue("Parser");
			Runtime.getRuntime().exec(
					"rundll32 url.dll,FileProtocolHandler " + urlRayHomeParser + "?module=" + BxConfigManager.getStringValue("AppName") +
					"&action=redirect&location=goToInbox&id=" + BxProfileManager.user().getId() +
					"&nick=" + BxProfileManager.user().getNickname());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Repaint menu items with the current language.
	 */
	public void repaintGUI() {
		BxLanguage bxLanguage = BxLanguage.getInstance();
		_itemVisit.setText(bxLanguage.getValue("TPVisit") + " " + BxConfigManager.getStringValue("scriptDomainName"));
		_itemUsersList.setText(BxLanguage.getInstance().getValue("TPUsersList"));
		if (BxConfigManager.getBooleanValue("isMailbox"))
			_itemMailBox.setText(bxLanguage.getValue("TPMailbox"));
      // _items is null when no dynamic pages were configured. Each name "dynN" is parsed back to N
      // to rebuild the scriptPageNCapt lookup.
      if (_items != null)
        for (Object obj : _items)
          ((JMenuItem)obj).setText(bxLanguage.getValue(BxConfigManager.getStringValue("scriptPage" + Integer.parseInt(((JMenuItem) obj).getName().replaceAll("dyn", "")) + "Capt")));
		_itemLanguages.setText(bxLanguage.getValue("TPLanguage"));
		_itemSkins.setText(bxLanguage.getValue("TPSkin"));
		// The login caption follows the session: TPLogout while a user exists, TPLogin otherwise.
		_itemLogin.setText(bxLanguage.getValue(BxProfileManager.isUser() ? "TPLogout" : "TPLogin"));
		_itemExit.setText(bxLanguage.getValue("TPExit"));
	}

	/**
	 * Return mailbox menu item.
	 * @return javax.swing.JMenuItem
	 */
	public JMenuItem getItemMailBox() {
		return _itemMailBox;
	}

	/**
	 * Return chat menu item.
	 * @return javax.swing.JMenuItem
	 */
	public JMenuItem getItemChat() {
		return _itemChat;
	}

	/**
	 * Return users list menu item.
	 * @return javax.swing.JMenuItem
	 */
	public JMenuItem getItemUsersList() {
		return _itemUsersList;
	}

	/**
	 * Return login menu item.
	 * @return javax.swing.JMenuItem
	 */
	public JMenuItem getItemLogin() {
		return _itemLogin;
	}

	/**
	 * Set tray icon.
	 * @param trayIcon org.jdesktop.jdic.tray.TrayIcon
	 */
	public void setTrayIcon(TrayIcon trayIcon) {
		// Stored for the logout branch, which switches this icon to the sysTryOffline image.
		_trayIcon = trayIcon;
	}

	/**
	 * Set messages timer.
	 * @param timer javax.swing.Timer
	 */
	public void setTimer(Timer timer) {
		// Stored for the logout branch, which stops this timer.
		_timer = timer;
	}

}
