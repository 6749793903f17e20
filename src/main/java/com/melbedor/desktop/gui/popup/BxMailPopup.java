/*
 * Builds the new-mail popup the same way as the IM popup: a title row, the sender's info, the mail
 * text and a Read button that opens the mailbox through BxMenu and then disposes. The title is set
 * through repaintGUI after the rows exist. Closing the window removes its entry from
 * BxPopupManager under "mId" plus the mail id.
 */
package com.melbedor.desktop.gui.popup;

import com.melbedor.desktop.config.BxLanguage;
import com.melbedor.desktop.gui.BxBackgroundButton;
import com.melbedor.desktop.gui.BxBackgroundPanel;
import com.melbedor.desktop.gui.BxMenu;
import com.melbedor.desktop.gui.BxRepaintable;
import com.melbedor.desktop.gui.BxUserInfo;
import com.melbedor.desktop.profile.BxMailMessage;
import com.melbedor.desktop.profile.BxUser;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JLabel;

/**
 * Popup of a new mail: the sender, the text and the Read button that opens the inbox, as the tray
 * menu's mailbox item does.
 */
public class BxMailPopup extends BxDefaultPopup implements BxRepaintable {

	private JLabel _lblTitle;

	public BxMailPopup(Window ownerWindow, BxUser recipient, final BxMailMessage mail, Dimension size, Point location) {
		super(ownerWindow, size, location);

		BxBackgroundButton btnRead = new BxBackgroundButton("MPBtnRead", "mailPopupBtnReadUp", "mailPopupBtnReadHover", "mailPopupBtnReadPressed", new Dimension(90, 20));
		btnRead.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BxMenu.openMailbox();
				dispose();
			}
		});

		// 0x0B is 0x01 | 0x02 | 0x08, the same bits BxFriendPopup sets when both mail and IM are
		// on. The text height is size.height - 145, which is 15 less than the IM popup leaves, so
		// a 200 by 250 popup gives a 190 by 105 text area.
		addRows(new BxBackgroundPanel("mailPopupBackground"),
				createTitlePanel(_lblTitle = new JLabel()),
				new BxUserInfo(recipient, mail.getSender(), 0x0B, new Dimension(size.width - 10, 70)),
				createTextPane(mail.getMessage(), new Dimension(size.width - 10, size.height - 145)),
				btnRead);
		repaintGUI();

		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent we) {
				BxPopupManager.delWindow("mId" + mail.getId());
			}
		});
		// showPopup comes after every row is added, so the right-click listener reaches all of
		// them.
		showPopup();
	}

	/**
	 * Relabel with the current language.
	 */
	public void repaintGUI() {
		_lblTitle.setText(BxLanguage.getInstance().getValue("MPNewMail"));
		repaint();
	}
}
