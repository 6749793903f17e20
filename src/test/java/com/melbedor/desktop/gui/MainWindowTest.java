/*
 * Checks the main window of a member who logs in through the login window: the two member lists,
 * the cached photos, the actions of each row, and the filter. Setup starts the app, marks dave (id
 * 4) online on the stub site, logs in as alice and waits until the main window is showing. All
 * three tests share that one window and app. The helpers read a list by the index of its scroll
 * pane, 0 for Online and 1 for Friends, and nicks sorts the names so that row order does not
 * matter.
 */
package com.melbedor.desktop.gui;

import static com.melbedor.desktop.DesktopTestSupport.*;
import static org.junit.Assert.*;

import com.melbedor.desktop.PresenceApp;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainWindowTest {

	private static PresenceApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = startApp();
		// Dave is put online before login so that the Online list holds him when it first loads.
		ask("action=updOnlineStatus&id=4&status=online");
		login("alice", "alice1");
		waitFor("the main window", () -> BxMainWindow.isCreated() && BxMainWindow.getInstance().isShowing());
	}

	@AfterClass
	public static void end() {
		stop();
	}

	@Test
	public void theListsShowEachMemberWithACachedPhotoAndTheWindowHidesOnClose() throws Exception {
		// Online lists alice herself and dave; Friends lists all three of alice's friends,
		// whatever their status.
		assertEquals("[alice, dave]", nicks(0));
		assertEquals("[bob, carol, dave]", nicks(1));
		// The cached photo of member 2 must be 48 pixels high and less than 48 wide, so it was
		// scaled by its height.
		BufferedImage photo = ImageIO.read(new File("avatars/icon_2.jpg"));
		assertEquals(48, photo.getHeight());
		assertTrue(photo.getWidth() < 48);
		for (BxUserInfo row : rows(1))
			if (row.user().getNickname().equals("carol"))
				assertNull(row.user().getThumbnail());
		// The first Friends row must show its member's nickname among its texts.
		assertTrue(texts(rows(1).get(0)).contains(rows(1).get(0).user().getNickname()));

		final BxMainWindow w = BxMainWindow.getInstance();
		// A window-closing event must only hide the main window; the Users list menu item then
		// shows it again.
		edt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		assertFalse(w.isVisible());
		final BxMenu menu = (BxMenu) field(app, "_bxMenu");
		edt(() -> menu.getItemUsersList().doClick());
		assertTrue(w.isVisible());
	}

	@Test
	public void eachRowActionOpensItsPageOrWindow() throws Exception {
		// Clicking the second Online row's photo and its three buttons must, between them, open
		// the profile page, the new-message redirect, the messenger and the video player, each
		// checked by the page or log line it leaves.
		final BxUserInfo dave = rows(0).get(1);
		final List<BxBackgroundButton> buttons = find(dave, BxBackgroundButton.class);
		edt(() -> {
			BxBackgroundLabel photo = find(dave, BxBackgroundLabel.class).get(0);
			photo.dispatchEvent(new MouseEvent(photo, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			buttons.get(0).doClick();
			buttons.get(1).doClick();
			buttons.get(2).doClick();
		});
		waitForPage(site.getHome() + "profile.php?ID=4");
		waitForPage(site.getHome() + "xml.php?module=desktop&action=redirect&location=goToNewMsg&id=1&nick=alice&rid=4&rnick=dave");
		waitForLog("javaflash.log", "name=Messenger - members.local");
		// The messenger URL carries alice's id and password as sender and dave's id 4 as the
		// responder.
		waitForLog("javaflash.log", "url=" + site.getHome() + "modules/im/get_im_swf.php?module=im&app=user&sndId=1&password=alice1&rspId=4&");
		waitForLog("javaflash.log", "name=Video - members.local");
		waitForLog("javaflash.log", "url=" + site.getHome() + "modules/video/get_player_swf.php?module=video&app=player&id=4&");
	}

	@Test
	public void theFilterNarrowsBothListsUntilItsCheckboxIsUnticked() throws Exception {
		final BxMainWindow w = BxMainWindow.getInstance();
		// The first toggle button opens the filter window.
		edt(() -> find(w, BxBackgroundToggleButton.class).get(0).doClick());
		final BxFilterWindow filter = w.getFilterWindow();
		assertTrue(filter.isShowing());
		edt(() -> {
			// Ticking the filter's first checkbox and setting its combos to male, 18 and 30 leaves
			// only dave in both lists; the filter's first button applies the filter and closes the
			// window.
			find(filter, BxBackgroundCheckbox.class).get(0).doClick();
			List<JComboBox> combos = find(filter, JComboBox.class);
			combos.get(0).setSelectedItem("male");
			combos.get(1).setSelectedItem(18);
			combos.get(2).setSelectedItem(30);
			find(filter, BxBackgroundButton.class).get(0).doClick();
		});
		assertFalse(filter.isShowing());
		assertEquals("[dave]", nicks(0));
		assertEquals("[dave]", nicks(1));

		// online only, on the Friends tab
		edt(() -> {
			find(w, BxBackgroundToggleButton.class).get(2).doClick();
			find(w, BxBackgroundToggleButton.class).get(0).doClick();
			find(filter, BxBackgroundCheckbox.class).get(0).doClick();
			find(filter, JComboBox.class).get(2).setSelectedItem(80);
			find(filter, BxBackgroundCheckbox.class).get(1).doClick();
			find(filter, BxBackgroundButton.class).get(0).doClick();
		});
		// After these clicks, Friends holds only dave while Online is back to both members.
		assertEquals("[dave]", nicks(1));
		assertEquals("[alice, dave]", nicks(0));

		// Unticking the main window's own filter checkbox brings back the full Friends list.
		edt(() -> find(w, BxBackgroundCheckbox.class).get(0).doClick());
		assertEquals("[bob, carol, dave]", nicks(1));
	}

	/** the rows of the Online (0) or Friends (1) list */
	private static List<BxUserInfo> rows(int list) {
		return find(find(BxMainWindow.getInstance(), JScrollPane.class).get(list), BxUserInfo.class);
	}

	private static String nicks(int list) {
		List<String> nicks = new ArrayList<String>();
		for (BxUserInfo row : rows(list))
			nicks.add(row.user().getNickname());
		// Sorting makes the result independent of row order, for example "[alice, dave]".
		Collections.sort(nicks);
		return nicks.toString();
	}
}
