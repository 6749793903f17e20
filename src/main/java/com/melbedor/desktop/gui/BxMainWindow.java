package com.melbedor.desktop.gui;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.config.BxLanguage;
import com.melbedor.desktop.filter.BxAgeFilter;
import com.melbedor.desktop.filter.BxFiltersManager;
import com.melbedor.desktop.filter.BxOnlineFilter;
import com.melbedor.desktop.filter.BxSexFilter;
import com.melbedor.desktop.gui.popup.BxPopupManager;
import com.melbedor.desktop.profile.BxUser;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class BxMainWindow extends JFrame implements ActionListener, BxRepaintable {

	/** default window size */
	private final Dimension _defSize = new Dimension(263, 464);
	/** owner of user information. */
	private BxUser _owner;
	/** HashMap with friends of users. */
	private HashMap _friends;
	/** HashMap with online users. */
	private HashMap _online;
	/** size of window. */
	private Dimension _size = _defSize;
	/** filter panel. */
	private JPanel _pnlFilter;
	/** filter window. */
	private BxFilterWindow _wndFilter;
	/** filter checkbox. */
	private BxBackgroundCheckbox _chbFilter;
	/** filter button. */
	private BxBackgroundToggleButton _btnFilter;
	/** main tab panel */
	private BxBackgroundTabbedPanel _tabPanel;

	/** static instance. */
	private static BxMainWindow _instance;

	/**
	 * Inicialization.
	 * @param owner owner of stored data
	 * @param online HashMap with online users 
	 * @param friends HashMap with friends of users 
	 */
	public static void init(BxUser owner, HashMap online, HashMap friends) {
		if (_instance == null)
			_instance = new BxMainWindow(owner, online, friends);
	}

	/**
	 * Get instance.
	 * @return com.melbedor.desktop.gui.BxMainWindow
	 */
	public static BxMainWindow getInstance() {
		return _instance;
	}

	/**
	 * Is instance created?
	 * @return true if the main window exists
	 */
	public static boolean isCreated() {
		return _instance != null;
	}

	/**
	 * Show main window.
	 */
	public static void showWindow() {
		if (_instance != null) {
			_instance.setState(JFrame.NORMAL);
			_instance.setVisible(true);
		}
	}

	/**
	 * Dispose main window.
	 */
	public static void disposeWindow() {
		if (_instance != null) {
			_instance.dispose();
			_instance = null;
		}
	}

	/**
	 * Constructor.
	 * @param owner owner of stored data
	 * @param online HashMap with online users 
	 * @param friends HashMap with friends of users 
	 */
	private BxMainWindow(BxUser owner, HashMap online, HashMap friends) {
		_owner = owner;
		_friends = friends;
		_online = online;

		createGUI();
		// window preferences
		setTitle(BxLanguage.getInstance().getValue("RayCaptDesktop") + BxConfigManager.getStringValue("scriptDomainName"));
		setIconImage(new ImageIcon("desktop.png").getImage());

		setAlwaysOnTop(true);
		setLocationRelativeTo(null);
		// set position.
		Insets screenInsets = BxPopupManager.getScreenInsets();
		Dimension screenSize = BxPopupManager.getScreenSize();
		Insets insets = getInsets();
		setLocation(screenSize.width - screenInsets.left - BxUserInfo._def_size.width - insets.left - insets.right - 50, insets.top + 15);
		pack();
		setVisible(false);
		// listeners
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}

			public void windowIconified(WindowEvent e) {
				setVisible(false);
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				setSize(new Dimension(_defSize.width, getSize().height));
			}
		});
	}

	/**
	 * Create GUI.
	 */
	private void createGUI() {
		GridBagConstraints constraints = new GridBagConstraints();
		// create tabbed panel
		_tabPanel = new BxBackgroundTabbedPanel(_owner, _online, _friends, new Dimension(245, 409));
		// create filter panel
		_pnlFilter = new JPanel();
		_pnlFilter.setPreferredSize(new Dimension(255, 22));
		_pnlFilter.setMinimumSize(_pnlFilter.getPreferredSize());
		_pnlFilter.setMaximumSize(_pnlFilter.getPreferredSize());
		_pnlFilter.setOpaque(false);
		_pnlFilter.setLayout(new GridBagLayout());

		// add filter checkbox
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0d;
		constraints.weighty = 1d;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets = new Insets(4, 5, 0, 0);

		_chbFilter = new BxBackgroundCheckbox("", "mainFormChbFilterUp", "mainFormChbFilterHover", "mainFormChbFilterPressed", new Dimension(13, 13));
		_chbFilter.addActionListener(this);
		_pnlFilter.add(_chbFilter, constraints);

		// add filter button
		constraints.gridx = 1;
		constraints.weightx = 1d;
		constraints.insets = new Insets(2, 5, 0, 0);

		_btnFilter = new BxBackgroundToggleButton("ChbFilter", "mainFormBtnFilterUp", "mainFormBtnFilterHover", "mainFormBtnFilterPressed", new Dimension(110, 17));
		_btnFilter.setFocusable(false);
		_btnFilter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (_btnFilter.isSelected()) {
					// open filter window
					Point p = new Point(0, 0);
					SwingUtilities.convertPointToScreen(p, _pnlFilter);
					Point location = new Point(p.x, p.y + _pnlFilter.getSize().height);
					if (_wndFilter == null) {
						_wndFilter = new BxFilterWindow(BxMainWindow.this, location, BxConfigManager.getIntegerValue("minAge"), BxConfigManager.getIntegerValue("maxAge"));
						_wndFilter.addButtonActionListener(BxMainWindow.this);
					} else
						_wndFilter.setVisible(location, true);
					if (_tabPanel.getSelectedTab() == 0) // if first tab, then disable online field setting 
						_wndFilter.setOnlineEnabled(false);
					else
						_wndFilter.setOnlineEnabled(true);
				} else {
					// close filter window
					if (_wndFilter != null)
						_wndFilter.setVisible(false);
				}
			}
		});
		_pnlFilter.add(_btnFilter, constraints);

		// set background panel
		setContentPane(new BxBackgroundPanel("mainFormBackgroundTop", "mainFormBackgroundMiddle", "mainFormBackgroundBottom"));
		// add other components
		JPanel pnlMain = (JPanel) getContentPane();
		pnlMain.setBorder(new EmptyBorder(0, 0, 21, 0));
		pnlMain.setLayout(new GridBagLayout());

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weighty = 0d;
		constraints.weightx = 1d;
		constraints.insets = new Insets(0, 0, 0, 0);
		constraints.anchor = GridBagConstraints.NORTHWEST;
		pnlMain.add(_pnlFilter, constraints);

		constraints.gridy = 1;
		constraints.weighty = 1d;
		constraints.fill = GridBagConstraints.VERTICAL;
		pnlMain.add(_tabPanel, constraints);

		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				closeFilterWindow();
			}
			public void componentResized(ComponentEvent e) {
				closeFilterWindow();
			}
		});
	}

	/**
	 * Return filter window.
	 * @return com.melbedor.desktop.gui.BxFilterWindow
	 */
	public BxFilterWindow getFilterWindow() {
		return _wndFilter;
	}

	/**
	 * Repaint GUI components.
	 */
	public void repaintGUI() {
		setTitle(BxLanguage.getInstance().getValue("RayCaptDesktop") + BxConfigManager.getStringValue("scriptDomainName"));
		// update window
		update(getGraphics());
		// update filter window
		if (_wndFilter != null) {
			_wndFilter.update(_wndFilter.getGraphics());
		}
		// update popup windows.
		BxPopupManager.updWindows();
	}

	/**
	 * Update HashMap with online and friends users.
	 * @param online HashMap with online users
	 * @param friends HashMap with friends
	 */
	public void updateLists(HashMap online, HashMap friends) {
		int selectedTabIndex = _tabPanel.getSelectedTab();
		_tabPanel.refreshGUI(online, friends);
		_tabPanel.setSelectedTab(selectedTabIndex);
	}

	/* ###################################################
	 *  Override methods of parent component
	 * ###################################################
	*/

	public Dimension getPreferredSize() {
		return _size;
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	/**
	 * Perform action of filer button.
	 */
	public void actionPerformed(ActionEvent e) {
		// if we press the button, then enable filter
		if (e.getSource() instanceof BxBackgroundButton) {
			_chbFilter.setSelected(true);
			_btnFilter.setSelected(false); // hide filter window
			BxFiltersManager.setEnabled(true);
		} else if (e.getSource() instanceof BxBackgroundCheckbox) {
			// if checkbox was selected, then enable filter
			BxFiltersManager.setEnabled(_chbFilter.isSelected());
		}
		// save filter options
		if (_wndFilter != null) {
			// add sex filter
			BxFiltersManager.addFilter(BxSexFilter.class, new BxSexFilter(_wndFilter.isSex() ? _wndFilter.getSex() : ""));
			// add age filter
			BxFiltersManager.addFilter(BxAgeFilter.class, new BxAgeFilter(_wndFilter.getBeginAge(), _wndFilter.getEndAge()));
			// add online filter
			BxFiltersManager.addFilter(BxOnlineFilter.class, new BxOnlineFilter(_wndFilter.isOnline()));
		}
		// update tab panel
		updateLists(_online, _friends);
	}

	/**
	 * Close filter window.
	 */
	private void closeFilterWindow() {
		if (_wndFilter == null) 
			return;
		_wndFilter.setVisible(false);
		_btnFilter.setSelected(false);
	}

}
