/*
 * Opens each kind of popup directly through BxPopupManager for a logged-in alice, then checks its
 * text, how it closes and what its buttons open. erin, id 5, is the fixed sender for the friend,
 * mail and IM popups. guardExit turns the fatal popup's System.exit into a status recorded in
 * exits. _windowCount, the manager's count of open popups, is read by reflection.
 */
package com.melbedor.desktop.gui.popup;

import static com.melbedor.desktop.DesktopTestSupport.*;
import static org.junit.Assert.*;

import com.melbedor.desktop.PresenceApp;
import com.melbedor.desktop.gui.BxBackgroundButton;
import com.melbedor.desktop.gui.BxMenu;
import com.melbedor.desktop.profile.BxImMessage;
import com.melbedor.desktop.profile.BxMailMessage;
import com.melbedor.desktop.profile.BxProfileManager;
import com.melbedor.desktop.profile.BxUser;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JTextArea;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The timed popup goes first, while no other counted popup is open. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PopupTest {

	private static PresenceApp app;
	private static final BxUser erin = new BxUser(5, "erin", "female", 38, true);

	@BeforeClass
	public static void start() throws Exception {
		guardExit();
		app = startAsAlice();
	}

	@AfterClass
	public static void end() {
		stop();
	}

	@Test
	public void a1_aTimedPopupClosesItselfAndFreesItsPlace() throws Exception {
		// The count must rise by one while the timed popup shows, then return to the value read
		// here once the popup disposes itself.
		int before = (Integer) field(BxPopupManager.class, "_windowCount");
		final BxDefaultPopup popup = BxPopupManager.getPopupWindow("Saved.", BxPopupManager.TYPE_WITH_TIMER);
		assertTrue(popup.isShowing());
		assertEquals(before + 1, field(BxPopupManager.class, "_windowCount"));
		waitFor("the popup to close", () -> !popup.isDisplayable());
		waitFor("the count to come back", () -> field(BxPopupManager.class, "_windowCount").equals(before));
	}

	@Test
	public void aFatalPopupEndsTheProgramWhenItCloses() throws Exception {
		// exits is cleared so that only this popup's exit status, 1, is looked for.
		exits.clear();
		final BxDefaultPopup popup = BxPopupManager.getPopupWindow("Fatal.", BxPopupManager.TYPE_FATAL);
		// Disposing the fatal popup on the event thread must be enough to make the program exit
		// with status 1.
		edt(() -> popup.dispose());
		waitFor("the program to end", () -> exits.contains(1));
	}

	@Test
	public void aRightClickHidesAPopup() throws Exception {
		final BxDefaultPopup popup = BxPopupManager.getPopupWindow("Downloading.\n\nPlease wait...", BxPopupManager.TYPE_WITHOUT_TIMER);
		assertEquals("Downloading.\n\nPlease wait...", texts(popup).trim());
		edt(() -> {
			Component text = find(popup, JTextArea.class).get(0);
			// A right-button release on the text area, with the popup-trigger flag set, must hide
			// the popup.
			text.dispatchEvent(new MouseEvent(text, MouseEvent.MOUSE_RELEASED, 0, MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3));
		});
		assertFalse(popup.isShowing());
	}

	@Test
	public void aFriendPopupShowsTheFriendCameOnline() throws Exception {
		BxDefaultPopup popup = BxPopupManager.getPopupWindow(BxProfileManager.user(), erin, true, true);
		assertTrue(texts(popup).contains("Friend is online"));
		assertTrue(texts(popup).contains("erin"));
	}

	@Test
	public void readInAMailPopupOpensTheInbox() throws Exception {
		final BxMailPopup popup = BxPopupManager.getPopupMailbox(BxProfileManager.user(), new BxMailMessage(77, erin, "Hello"));
		// The read button is the popup's last button; clicking it opens alice's inbox redirect and
		// disposes the popup.
		edt(() -> last(find(popup, BxBackgroundButton.class), 0).doClick());
		waitForPage(site.getHome() + "xml.php?module=desktop&action=redirect&location=goToInbox&id=1&nick=alice");
		assertFalse(popup.isDisplayable());
	}

	@Test
	public void acceptInAnImPopupOpensTheImWindowWithTheSender() throws Exception {
		final BxImPopup popup = BxPopupManager.getImNotification(BxProfileManager.user(), new BxImMessage(78, "Hi", erin));
		// Accept is the second-to-last button; it opens the messenger with erin, id 5, as
		// responder and disposes the popup.
		edt(() -> last(find(popup, BxBackgroundButton.class), 1).doClick());
		waitForLog("javaflash.log", "get_im_swf.php?module=im&app=user&sndId=1&password=alice1&rspId=5&");
		assertFalse(popup.isDisplayable());
	}

	@Test
	public void aLanguageSwitchRelabelsAnOpenMailPopup() throws Exception {
		BxMailPopup popup = BxPopupManager.getPopupMailbox(BxProfileManager.user(), new BxMailMessage(79, erin, "Hallo"));
		assertTrue(texts(popup).contains("New mail"));
		final JMenu languages = (JMenu) field((BxMenu) field(app, "_bxMenu"), "_itemLanguages");
		// Language item 1 relabels the open popup in German; item 0 is clicked afterwards to
		// switch back to English for the tests that follow.
		edt(() -> languages.getItem(1).doClick());
		assertTrue(texts(popup).contains("Neue Mail"));
		edt(() -> languages.getItem(0).doClick());
	}

	private static <T> T last(List<T> list, int fromEnd) {
		// fromEnd 0 picks the last element and 1 the one before it; a fromEnd past the start of
		// the list throws IndexOutOfBoundsException.
		return list.get(list.size() - 1 - fromEnd);
	}
}
