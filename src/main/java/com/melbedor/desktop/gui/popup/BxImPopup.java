/*
 * Builds the new-message popup from the base class's pieces: a title row, the sender's info, the
 * wrapped message body and a row of Accept and Decline buttons, stacked by addRows and then shown.
 * The title text is set through repaintGUI, so it can be set again later in the current language.
 * Closing the window by any path removes the popup's entry from BxPopupManager under "iId" plus
 * the message id.
 */
package com.melbedor.desktop.gui.popup;

import com.melbedor.desktop.config.BxLanguage;
import com.melbedor.desktop.gui.BxBackgroundButton;
import com.melbedor.desktop.gui.BxBackgroundPanel;
import com.melbedor.desktop.gui.BxRepaintable;
import com.melbedor.desktop.gui.BxUserInfo;
import com.melbedor.desktop.gui.flash.BxWindowManager;
import com.melbedor.desktop.profile.BxImMessage;
import com.melbedor.desktop.profile.BxUser;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Popup of a new instant message: Accept opens the IM window with the sender, Decline closes it.
 */
public class BxImPopup extends BxDefaultPopup implements BxRepaintable {

	private JLabel _lblTitle;

	public BxImPopup(Window ownerWindow, final BxUser recipient, final BxImMessage im, Dimension size, Point location) {
		super(ownerWindow, size, location);

		BxBackgroundButton btnAccept = new BxBackgroundButton("IPBtnAccept", "imPopupBtnAcceptUp", "imPopupBtnAcceptHover", "imPopupBtnAcceptPressed", new Dimension(90, 20));
		btnAccept.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Accept opens the IM window with the recipient's id and password and the sender's
				// id, then disposes, which stops any timer and fires windowClosed.
				BxWindowManager.openIM(recipient.getId(), recipient.getPassword(), im.getSender().getId());
				dispose();
			}
		});
		BxBackgroundButton btnDecline = new BxBackgroundButton("IPBtnDecline", "imPopupBtnDeclineUp", "imPopupBtnDeclineHover", "imPopupBtnDeclinePressed", new Dimension(90, 20));
		btnDecline.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		pnlButtons.setOpaque(false);
		pnlButtons.add(btnAccept);
		pnlButtons.add(btnDecline);

		// Widths are size.width - 10 so the rows fit inside the 5-pixel side borders of addRows.
		// The text gets size.height - 130, so a 200 by 250 popup gives a 190 by 120 text area.
		addRows(new BxBackgroundPanel("imPopupBackground"),
				createTitlePanel(_lblTitle = new JLabel()),
				new BxUserInfo(recipient, im.getSender(), 0x08, new Dimension(size.width - 10, 70)),
				createTextPane(im.getBody(), new Dimension(size.width - 10, size.height - 130)),
				pnlButtons);
		// This call sets the title only after addRows, because _lblTitle is assigned while the
		// rows are being built.
		repaintGUI();

		// windowClosed fires after dispose, whether Accept, Decline, the title's close button, a
		// right click or the timer caused it.
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent we) {
				BxPopupManager.delWindow("iId" + im.getId());
			}
		});
		// showPopup must come last, because it adds the right-click listener only to the
		// components already in the content pane.
		showPopup();
	}

	/**
	 * Relabel with the current language.
	 */
	public void repaintGUI() {
		_lblTitle.setText(BxLanguage.getInstance().getValue("IPNewMessage"));
		repaint();
	}
}
