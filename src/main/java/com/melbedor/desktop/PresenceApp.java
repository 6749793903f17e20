package com.melbedor.desktop;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.config.BxLanguage;
import com.melbedor.desktop.config.BxSkin;
import com.melbedor.desktop.connection.BxURLConnectionManager;
import com.melbedor.desktop.error.BxErrorManager;
import com.melbedor.desktop.gui.BxLoginWindow;
import com.melbedor.desktop.gui.BxMainWindow;
import com.melbedor.desktop.gui.BxMenu;
import com.melbedor.desktop.gui.flash.BxWindowManager;
import com.melbedor.desktop.gui.popup.BxPopupManager;
import com.melbedor.desktop.profile.BxImMessage;
import com.melbedor.desktop.profile.BxMailMessage;
import com.melbedor.desktop.profile.BxProfileManager;
import com.melbedor.desktop.profile.BxUser;
import com.melbedor.desktop.xml.BxXMLParser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;

/**
 * Splash window with an indeterminate progress bar shown during startup; it also handles the login
 * window's close events and the update timer's ticks.
 */
@SuppressWarnings("serial")
public class PresenceApp extends JWindow implements WindowListener, ActionListener {

	private SystemTray _tray = SystemTray.getDefaultSystemTray();
	private TrayIcon _trayIcon; // system tray class and its icon
	private BxMenu _bxMenu; // context menu of the tray icon
	private JProgressBar _jProgressBar;
	private Thread _updThread; // timer action thread

	public PresenceApp() {
		//----- set system l&f style
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		//----- check the version of Java
		String[] aVersion = System.getProperty("java.version").split("[._-]");
		// java.version such as "1.5.0_22" gives the major version 5, and "17.0.15" gives 17.
		int iVersion = Integer.parseInt(aVersion[0].equals("1") ? aVersion[1] : aVersion[0]);
		if(iVersion >= 5) // if version >= 1.5.x disable adjusting the location of popups to fit the screen
			System.setProperty("javax.swing.adjustPopupLocationToFit", "false");

		//----- initialize GUI components
		createGUI();

		//----- initialize necessary managers
		_jProgressBar.setString("System initialization...");
		// These managers are set up before the configuration is loaded, because load() already
		// opens connections and shows popups through them.
		BxPopupManager.init();
		BxWindowManager.init();
		BxURLConnectionManager.init();

		//----- load configuration and check how fresh the widget's code is
		_jProgressBar.setString("Loading configuration...");
		// Each failed startup step ends the constructor early, so the tray icon and login window
		// are then never created; the fatal popup it leaves ends the program when it closes.
		if(!BxConfigManager.load())
			return;

		String sUrl = BxConfigManager.getStringValue("UrlRayHome") + BxConfigManager.getStringValue("Parser") + "?action=getWidgetCode&widget=desktop";
		BxURLConnectionManager.getConnection(sUrl);
		InputStream inputStream = null;
		if((inputStream = BxURLConnectionManager.getInput()) == null) {
			BxPopupManager.getPopupWindow(BxErrorManager.getErrorMessage(), BxPopupManager.TYPE_FATAL);
			return;
		}
		String[] aWidgetData = BxXMLParser.getResult(inputStream);
		// The second value of the parsed reply must match this exact code string, or startup stops
		// with a popup.
		if(!aWidgetData[1].equals("desktop_3.5.0000")) {
			BxPopupManager.getPopupWindow(BxConfigManager.getSystemMessage("sysIncorrectWidgetCode"), BxPopupManager.TYPE_FATAL);
			return;
		}

		//----- get update resources of application such as skins and languages
		_jProgressBar.setString("Checking for skin updates...");
		// Skins and languages are checked only after load(), since the resource lists and dates
		// come from the server configuration.
		if(!BxSkin.init())
			return;
		_jProgressBar.setString("Checking for language updates...");
		if(!BxLanguage.init())
			return;

		//----- setup tray iocn component
		_trayIcon = new TrayIcon(BxSkin.getInstance().getImageSource("sysTryOffline"), BxLanguage.getInstance().getValue("RayCaptDesktop") + BxConfigManager.getStringValue("scriptDomainName"), _bxMenu = new BxMenu());
		_trayIcon.setIconAutoSize(true);
		_trayIcon.addActionListener(new ActionListener() { // show main window end user.
			public void actionPerformed(ActionEvent ae) {
				BxMainWindow.showWindow();
			}
		});
		_tray.addTrayIcon(_trayIcon);

		//----- attach the tray icon to the context menu.
		_bxMenu.setTrayIcon(_trayIcon);

		//----- release resources by settig invisible and creating login window.
		setVisible(false);
		BxLoginWindow.init();
		// This class listens to the login window, so closing it drives the login in windowClosed.
		BxLoginWindow.getInstance().addWindowListener(this);
	}

	private void createGUI() {
		GridBagConstraints gbc = new GridBagConstraints();
		JPanel jpContainer = new JPanel(new GridBagLayout());
		jpContainer.setBorder(new CompoundBorder(new EtchedBorder(EtchedBorder.RAISED), new EmptyBorder(5, 10, 5, 10)));
		jpContainer.setPreferredSize(new Dimension(250, 50));

		//----- instantiate components
		_jProgressBar = new JProgressBar();
		_jProgressBar.setIndeterminate(true);
		_jProgressBar.setStringPainted(true);

		//----- setup properties of components
		//----- add components
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL ;
		gbc.anchor = GridBagConstraints.CENTER;
		jpContainer.add(_jProgressBar, gbc);

		//----- setup other properties of window
		getContentPane().add(jpContainer, BorderLayout.CENTER);
		setAlwaysOnTop(true); // set always on the top
		pack();
		setLocationRelativeTo(null); // set window in the center of the screen
		setVisible(true);

		// Closing the splash also disposes the flash windows.
		addWindowListener(new WindowAdapter() { // when this window is closing - dispose the flash windows.
			public void windowClosing(WindowEvent we) {
				BxWindowManager.dispose();
			}
		});
	}

	/**
	 * URL-encodes a request parameter value.
	 */
	private static String encodeParam(String value) {
		// Null is returned as is; string concatenation then puts the text "null" in the URL.
		if(value == null)
			return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not reached in practice.
			return value;
		}
	}

	/**
	 * WindowListener implemenation.
	 */
	/**
	 * Invoked when a window is closing; marks the login window as closed by the user.
	 *
	 * @param we WindowEvent object.
	 */
	public void windowClosing(WindowEvent we) {
		// Fires when the user closes the login window; the flag set here makes windowClosed skip
		// the login.
		if(we.getSource() instanceof BxLoginWindow) {
			((BxLoginWindow)we.getSource()).setClosed(true);
		}
	}

	/**
	 * Invoked when the login window closes and checks user credentials in the database.
	 *
	 * @param we WindowEvent object.
	 */
	public void windowClosed(WindowEvent we) {
		String sAppName = BxConfigManager.getStringValue("AppName");
		if(we.getSource() instanceof BxLoginWindow) {
			// Only a login window closed by its own action, not by the user, leads on to
			// authorization.
			if(((BxLoginWindow)we.getSource()).isClosed())
				return;

			String sUrlRayHomeParser = BxConfigManager.getStringValue("UrlRayHome") + BxConfigManager.getStringValue("Parser");
			String sUrl = "";
			HashMap htNewMails = new HashMap();
			String sLogin = ((BxLoginWindow)we.getSource()).getLogin();
			String sPassword= ((BxLoginWindow)we.getSource()).getPassword();

			//----- log the user into the application and get user's profile and online users
			sUrl = sUrlRayHomeParser + "?module=" + sAppName + "&action=userAuthorize&nick=" + encodeParam(sLogin) + "&password=" + encodeParam(sPassword); // Create URL string;
			// On failure only the error popup is shown; the menu stays disabled and the tray icon
			// stays offline.
			if(!BxProfileManager.getUser(sUrl)) { // if user is not in the database
				BxPopupManager.getPopupWindow(BxErrorManager.getErrorMessage(), BxPopupManager.TYPE_WITH_TIMER);
			} else {
				// The online status is reported before the friend, user and mail lists are
				// fetched.
				sUrl = sUrlRayHomeParser + "?module=" + sAppName + "&action=updOnlineStatus&id=" + BxProfileManager.user().getId() + "&status=" + BxConfigManager.getStringValue("UserStatus");
				BxURLConnectionManager.getConnection(sUrl).execute();

				//----- get friend list of the user
				if(BxConfigManager.getBooleanValue("isFriends")) {
					sUrl = sUrlRayHomeParser + "?module=" + sAppName + "&action=getFriends&id=" + BxProfileManager.user().getId(); // Create URL string;
					BxProfileManager.getUsers(sUrl, "frd"); // get friends
				}

				//----- get online users and new mails (if it's allowed and enabled)
				sUrl = sUrlRayHomeParser + "?module=" + sAppName + "&action=getOnlineUsers"; // Create URL string;
				BxProfileManager.getUsers(sUrl, "onl"); // get online users

				if(BxConfigManager.getBooleanValue("isMailbox")) {
					sUrl = sUrlRayHomeParser + "?module=" + sAppName + "&action=getMails&id=" + BxProfileManager.user().getId() + "&got=" + BxProfileManager.getCurrentMails(); // Create URL string;
					htNewMails = BxProfileManager.getMails(sUrl);
				}

				// Menu items are enabled only after a successful login, and mailbox and chat only
				// when the config allows them.
				_bxMenu.getItemUsersList().setEnabled(true);
				if(BxConfigManager.getBooleanValue("isMailbox"))
					_bxMenu.getItemMailBox().setEnabled(true);
				if(BxConfigManager.getBooleanValue("isChat"))
					_bxMenu.getItemChat().setEnabled(true);
				_bxMenu.getItemLogin().setText(BxLanguage.getInstance().getValue("TPLogout"));
				_trayIcon.setIcon(BxSkin.getInstance().getImageSource("sysTryOnline"));

				// The timer starts before the main window is shown.
				startTimer(); // start the periodic update task
				if(BxProfileManager.isUser()) {
					BxMainWindow.init(BxProfileManager.user(), BxProfileManager.onlineUsers(), BxProfileManager.friends());
					BxMainWindow.showWindow();
				}

				// htNewMails stays an empty map when the mailbox is off; the null check covers
				// getMails returning null.
				if(htNewMails != null) // new mails - set mail list and show mailbox
					for(Object oId : htNewMails.keySet())
						BxPopupManager.getPopupMailbox(BxProfileManager.user(), (BxMailMessage)htNewMails.get(oId));
			}
		}
	}

	public void windowOpened(WindowEvent we) {}
	public void windowIconified(WindowEvent we) {}
	public void windowDeiconified(WindowEvent we) {}
	public void windowActivated(WindowEvent we) {}
	public void windowDeactivated(WindowEvent we) {}

	/**
	 * Run the application timer task.
	 */
	private void startTimer() {
		// updInterval is in seconds, for example "30" gives 30000 ms; zero, negative or
		// non-numeric values fall back to 60000 ms.
		int iUpd = BxConfigManager.getIntegerValue("updInterval")*1000;
		if(iUpd <= 0) iUpd = 60*1000;
		Timer tmrUpdate = null;
		// The menu keeps a reference to the timer it is given here.
		_bxMenu.setTimer(tmrUpdate = new Timer(iUpd, this));
		tmrUpdate.start();
	}

	/**
	 * Invoked by task timer and update data of the application.
	 *
	 * @param ae ActionEvent object.
	 */
	public void actionPerformed(ActionEvent ae) {
		// A tick is skipped while the previous update is still running, so requests never overlap;
		// the network work runs off the Swing event thread.
		if(_updThread != null && _updThread.isAlive())
			return;

		// The steps run in order, and any error reported by BxErrorManager ends this tick before
		// the status ping and any popups.
		_updThread = new Thread() {
			public void run() {
				try {
					String sAppName = BxConfigManager.getStringValue("AppName");
					String sUrlRayHomeParser = BxConfigManager.getStringValue("UrlRayHome") + BxConfigManager.getStringValue("Parser");
					String sUrl = "";
					HashMap htNewIms = new HashMap();
					HashMap htNewMails = new HashMap();
					HashMap htNewOnlineFriends = new HashMap();

					//----- update the user's online list
					if(BxConfigManager.getBooleanValue("isFriends")) {
						sUrl = sUrlRayHomeParser + "?module=" + sAppName + "&action=updFriends&id=" + BxProfileManager.user().getId();
						htNewOnlineFriends = BxProfileManager.updateOnlineFriends(sUrl);
						if(BxErrorManager.isError())
							return;
					}

					// The "got" parameter carries BxProfileManager.getFullUserList().
					sUrl = sUrlRayHomeParser + "?module=" + sAppName + "&action=updOnlineUsers&got=" + BxProfileManager.getFullUserList();
					boolean bIsUpdUsers = BxProfileManager.updateOnlineUsers(sUrl);
					if(BxErrorManager.isError())
						return;

					//----- check upd new mail
					if(BxConfigManager.getBooleanValue("isMailbox")) {
						sUrl = sUrlRayHomeParser + "?module=" + sAppName + "&action=getMails&id=" + BxProfileManager.user().getId() + "&got=" + BxProfileManager.getCurrentMails();
						htNewMails = BxProfileManager.getMails(sUrl);
						if(BxErrorManager.isError())
							return;
					}

					//----- check upd new ims
					if(BxConfigManager.getBooleanValue("isIm")) {
						sUrl = sUrlRayHomeParser + "?module=" + sAppName + "&action=getIms&id=" + BxProfileManager.user().getId() + "&got=" + BxProfileManager.getCurrentIms();
						htNewIms = BxProfileManager.getIms(sUrl);
						if(BxErrorManager.isError())
							return;
					}

					//----- check user's activity
					sUrl = sUrlRayHomeParser + "?module=" + sAppName + "&action=updOnlineStatus&id=" + BxProfileManager.user().getId() + "&status=" + BxConfigManager.getStringValue("UserStatus");
					BxURLConnectionManager.getConnection(sUrl).execute();

					//----- the popups and the lists are Swing's, so they are changed on its event thread
					final HashMap htMails = htNewMails, htIms = htNewIms, htFriends = htNewOnlineFriends;
					final boolean bUpdLists = bIsUpdUsers;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							//----- show new mails if any
							if(htMails != null) {
								for(Object oId : htMails.keySet())
									BxPopupManager.getPopupMailbox(BxProfileManager.user(), (BxMailMessage)htMails.get(oId));
							}
							//----- show new ims if any
							if(htIms != null) {
								for(Object oId : htIms.keySet())
									BxPopupManager.getImNotification(BxProfileManager.user(), (BxImMessage)htIms.get(oId));
							}
							//----- show new online user popups if they are
							if(htFriends != null) {
								for(Object oId : htFriends.keySet()) {
									BxPopupManager.getPopupWindow(BxProfileManager.user(), (BxUser)htFriends.get(oId), false, false);
								}
							}

							//----- update user's list and event if it is just status update for users
							if((htFriends != null && htFriends.size() > 0) || bUpdLists)
								if(BxMainWindow.isCreated())
									BxMainWindow.getInstance().updateLists(BxProfileManager.onlineUsers(), BxProfileManager.friends());
						}
					});
				} catch(NullPointerException npe) {
					npe.printStackTrace();
				}
			}
		};
		_updThread.start();
	}

	/**
	 * Main method.
	 */
	public static void main(String[] args) {
		// Set before the app is constructed, so it is in place when the flash window manager is
		// initialised.
		System.setProperty("sjtu.dctc.wonder.javaflash.plugin", "npswf32.dll");
		new PresenceApp();
	}

}
