package com.melbedor.desktop.gui.popup;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.config.BxSkin;
import com.melbedor.desktop.gui.BxBackgroundButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Base window of the popups: always on top at the given location; a right click on any part of it
 * hides it, and the timer, once started, closes it.
 */
public class BxDefaultPopup extends JWindow {

	/** size of the message and friend popups */
	public static final Dimension _defSize = new Dimension(150, 115);
	/** time in ms a timed popup stays */
	private static final int _delay = 7000;

	private Timer _timer;

	public BxDefaultPopup(Window owner, Dimension size, Point location) {
		super(owner);
		setAlwaysOnTop(true);
		setSize(size);
		setLocation(location);
	}

	/**
	 * Show the popup once its content is set.
	 */
	protected void showPopup() {
		((JComponent) getContentPane()).setToolTipText(BxConfigManager.getSystemMessage("sysClickRightButton"));
		addRightClick(getContentPane());
		setVisible(true);
	}

	private void addRightClick(Component component) {
		component.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e))
					dispose();
			}
		});
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				addRightClick(child);
	}

	/**
	 * Title row of the skinned popups: the caption and the skin's close button.
	 */
	protected JPanel createTitlePanel(JLabel lblTitle) {
		JPanel pnlTitle = new JPanel(new BorderLayout());
		pnlTitle.setOpaque(false);
		lblTitle.setForeground(BxSkin.getInstance().getColor("sysFontColor"));
		lblTitle.setFont(new Font("SansSerif", Font.BOLD, 11));
		pnlTitle.add(lblTitle, BorderLayout.CENTER);

		BxBackgroundButton btnClose = new BxBackgroundButton("", "sysCloseButton", "sysCloseButton", "sysCloseButton", new Dimension(15, 15));
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		pnlTitle.add(btnClose, BorderLayout.EAST);
		return pnlTitle;
	}

	/**
	 * Read-only text of a message, in the skin's font colour.
	 */
	protected JScrollPane createTextPane(String text, Dimension size) {
		JTextArea txtMessage = new JTextArea(text);
		txtMessage.setEditable(false);
		txtMessage.setLineWrap(true);
		txtMessage.setWrapStyleWord(true);
		txtMessage.setOpaque(false);
		txtMessage.setForeground(BxSkin.getInstance().getColor("sysFontColor"));
		txtMessage.setFont(new Font("SansSerif", Font.PLAIN, 11));

		JScrollPane spMessage = new JScrollPane(txtMessage);
		spMessage.setOpaque(false);
		spMessage.getViewport().setOpaque(false);
		spMessage.setBorder(new EmptyBorder(0, 0, 0, 0));
		spMessage.setPreferredSize(size);
		spMessage.setMinimumSize(size);
		return spMessage;
	}

	/**
	 * Adds the components one under another, each at its preferred size.
	 */
	protected void addRows(JPanel panel, Component... rows) {
		GridBagConstraints c = new GridBagConstraints();
		panel.setLayout(new GridBagLayout());
		panel.setBorder(new EmptyBorder(4, 5, 4, 5));
		c.gridx = 0;
		c.weightx = 1.0;
		c.insets = new Insets(1, 0, 1, 0);
		for (int i = 0; i < rows.length; i++) {
			c.gridy = i;
			c.fill = rows[i] instanceof JPanel || rows[i] instanceof JScrollPane ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
			panel.add(rows[i], c);
		}
		setContentPane(panel);
	}

	/**
	 * Close the popup after some seconds.
	 */
	public void startTimer() {
		_timer = new Timer(_delay, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		_timer.setRepeats(false);
		_timer.start();
	}

	public void dispose() {
		if (_timer != null)
			_timer.stop();
		super.dispose();
	}
}
