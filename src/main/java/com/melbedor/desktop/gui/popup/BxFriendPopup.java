/*
 * Shows a friend-online notice in a popup of the default size: a title row with the close button
 * sits above the friend's user info, stacked by the base class's addRows and then shown.
 */
package com.melbedor.desktop.gui.popup;

import com.melbedor.desktop.config.BxLanguage;
import com.melbedor.desktop.gui.BxBackgroundPanel;
import com.melbedor.desktop.gui.BxUserInfo;
import com.melbedor.desktop.profile.BxUser;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JLabel;

/**
 * Popup telling that a friend came online.
 */
public class BxFriendPopup extends BxDefaultPopup {

	public BxFriendPopup(Window ownerWindow, BxUser owner, BxUser user, boolean isIm, boolean isMail, Point location) {
		super(ownerWindow, _defSize, location);
		// user info bits: mail, IM, video, status, divider
		int params = (isMail ? 0x01 : 0) | (isIm ? 0x02 : 0) | 0x08;
		// The user info is 140 wide, which is the 150 of the default size less the 5-pixel left
		// and right borders that addRows sets.
		addRows(new BxBackgroundPanel("friendPopupBackground"),
				createTitlePanel(new JLabel(BxLanguage.getInstance().getValue("FPFriendOnline"))),
				new BxUserInfo(owner, user, params, new Dimension(140, 70)));
		showPopup();
	}
}
