/*
 * Drives the login window of one program instance, started once for the class against the test
 * site. The tests share that instance and run in name order, and each relies on the state the
 * previous one left. The window closed by the first test is reopened by the next ones. The login
 * of the fourth, made with the remember box ticked, is what the fifth reads back from the
 * registry. The last test logs that session out.
 */
package com.melbedor.desktop;

import static com.melbedor.desktop.DesktopTestSupport.*;
import static org.junit.Assert.*;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.config.BxSkin;
import com.melbedor.desktop.gui.BxBackgroundButton;
import com.melbedor.desktop.gui.BxBackgroundCheckbox;
import com.melbedor.desktop.gui.BxLoginWindow;
import com.melbedor.desktop.gui.BxMainWindow;
import com.melbedor.desktop.gui.BxMenu;
import com.melbedor.desktop.gui.popup.BxMailPopup;
import com.melbedor.desktop.gui.popup.BxMessagePopup;
import com.melbedor.desktop.profile.BxProfileManager;
import com.melbedor.desktop.xml.BxXMLParser;

import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is what makes the a_ to f_ prefixes set the sequence that these shared-state tests
 * need.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {

	private static PresenceApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = startApp();
	}

	@AfterClass
	public static void end() {
		stop();
	}

	@Test
	public void a_closingTheLoginWindowLogsNobodyIn() throws Exception {
		final BxLoginWindow w = BxLoginWindow.getInstance();
		// The closing event is sent on the event thread, as a user's click on the window's close
		// control would send it.
		edt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		waitFor("the login window to close", () -> !w.isDisplayable());
		// The half-second pause gives any popup the close might cause time to appear before the
		// test asserts that there is none.
		Thread.sleep(500);
		assertFalse(BxProfileManager.isUser());
		assertTrue(windows(BxMessagePopup.class).isEmpty());
	}

	@Test
	public void b_aWrongPasswordShowsTheErrorAndEnablesNothing() throws Exception {
		BxLoginWindow.showWindow();
		login("alice", "wrong");
		waitForWindow(BxMessagePopup.class, "Wrong nickname or password.");
		assertFalse(BxProfileManager.isUser());
		// menu() reads the program's private _bxMenu field by reflection.
		assertFalse(menu().getItemUsersList().isEnabled());
		assertFalse(BxMainWindow.isCreated());
		// a reply whose age is no number is no member either
		assertNull(BxXMLParser.getUser(new ByteArrayInputStream(
				"<result><user id=\"1\" nick=\"alice\" password=\"alice1\" sex=\"female\" age=\"?\" online=\"true\"/></result>".getBytes())));
	}

	@Test
	public void c_registerOpensTheRegistrationPage() throws Exception {
		BxLoginWindow.showWindow();
		// Login buttons are taken in component-tree order: index 0 here opens registration, and
		// index 1, used by login(), submits.
		edt(() -> find(BxLoginWindow.getInstance(), BxBackgroundButton.class).get(0).doClick());
		// waitForPage waits for rundll32.log to hold an " open " line with this address.
		waitForPage(site.getHome() + "join.html");
	}

	@Test
	public void d_submitLogsInWithTheListsMenuTimerAndUnreadMail() throws Exception {
		// This click ticks the remember box before logging in, so the registry checks at the end
		// of this test and the whole next test can pass.
		edt(() -> find(BxLoginWindow.getInstance(), BxBackgroundCheckbox.class).get(0).doClick());
		login("alice", "alice1");
		waitFor("the main window", () -> BxMainWindow.isCreated() && BxMainWindow.getInstance().isShowing());
		assertEquals("alice", BxProfileManager.user().getNickname());
		assertTrue(menu().getItemUsersList().isEnabled());
		assertTrue(menu().getItemMailBox().isEnabled());
		assertTrue(menu().getItemChat().isEnabled());
		assertEquals("Log out", menu().getItemLogin().getText());
		// The menu's private _timer must be running once someone is logged in.
		assertTrue(((Timer) field(menu(), "_timer")).isRunning());
		waitForWindow(BxMailPopup.class, "Hi Alice, see you at the meetup tonight.");
		// The site's online list must now include alice.
		assertTrue(ask("action=getOnlineUsers").contains("nick=\"alice\""));
		// remembered
		assertEquals("alice", BxConfigManager.getRegValue("UserLogin"));
		assertEquals("alice1", BxConfigManager.getRegValue("UserPassword"));
	}

	@Test
	public void e_aRememberedPasswordIsFilledInAtTheNextStartAndClearedWhenUnticked() throws Exception {
		// The configuration is reloaded from the registry as at a new start.
		assertTrue(BxConfigManager.load());
		// newLoginWindow clears the singleton so init builds a window that reads the remembered
		// values afresh.
		final BxLoginWindow w = newLoginWindow();
		JPasswordField password = find(w, JPasswordField.class).get(0);
		assertEquals("alice", find(w, JTextField.class).get(0).getText());
		assertEquals("alice1", new String(password.getPassword()));
		assertFalse(password.isEnabled());

		final BxBackgroundCheckbox remember = find(w, BxBackgroundCheckbox.class).get(0);
		// the mouse leaves the ticked box, which is then unticked without it
		edt(() -> remember.dispatchEvent(new MouseEvent(remember, MouseEvent.MOUSE_EXITED, 0, 0, 0, 0, 0, false)));
		edt(() -> remember.doClick());
		assertTrue(password.isEnabled());
		BufferedImage up = (BufferedImage) BxSkin.getInstance().getImageSource("logFormChbRememberUp").getImage();
		// After the mouse has left, the unticked box must paint its skin's up image, not a hover
		// image, so the centre pixels must match.
		assertEquals(up.getRGB(6, 6), paintedCentre(remember));
		// Submitting with the box unticked stores empty login and password values.
		edt(() -> find(w, BxBackgroundButton.class).get(1).doClick());
		assertEquals("", BxConfigManager.getRegValue("UserLogin"));
		assertEquals("", BxConfigManager.getRegValue("UserPassword"));
		assertTrue(BxConfigManager.load());
		assertEquals("", find(newLoginWindow(), JTextField.class).get(0).getText());
	}

	@Test
	public void f_anotherMembersFriendsGiveTheFilterEachSexAndNoOnlineListYet() throws Exception {
		final BxMenu menu = menu();
		// After the fourth test this item reads "Log out", so clicking it ends alice's session.
		edt(() -> menu.getItemLogin().doClick());
		// bob's friends, alice and dave, as the login fetches them before the online members
		assertTrue(BxProfileManager.getUsers(site.getHome() + "xml.php?module=desktop&action=getFriends&id=2", "frd"));
		// The filter lists each sex found among the fetched members, each one followed by a comma.
		assertEquals("female,male,", BxConfigManager.getStringValue("AvailableSex"));
		// Member 3 is not marked online, since only a friends list was fetched.
		assertFalse(BxProfileManager.isOnline(3));
	}

	/** the colour the checkbox paints at the middle of its box */
	private static int paintedCentre(final BxBackgroundCheckbox checkbox) throws Exception {
		// The checkbox is painted on the event thread into an off-screen image of its size. The
		// sample point assumes a 13-pixel box centred vertically: for a height of 21, y = (21 -
		// 13) / 2 + 6 = 10.
		final BufferedImage image = new BufferedImage(checkbox.getWidth(), checkbox.getHeight(), BufferedImage.TYPE_INT_RGB);
		edt(() -> checkbox.paintComponent(image.getGraphics()));
		return image.getRGB(6, (checkbox.getHeight() - 13) / 2 + 6);
	}

	private static BxLoginWindow newLoginWindow() throws Exception {
		// Clearing the private static _instance makes init build a new window instead of keeping
		// the old one.
		java.lang.reflect.Field instance = BxLoginWindow.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		BxLoginWindow.init();
		return BxLoginWindow.getInstance();
	}

	private static BxMenu menu() throws Exception {
		return (BxMenu) field(app, "_bxMenu");
	}
}
