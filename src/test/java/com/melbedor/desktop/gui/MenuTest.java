/*
 * Walks the menu of a logged-in alice one item at a time. The tests run in name order because
 * logout must come after the items that need a member, and exit must come last. guardExit is
 * installed before start so that System.exit surfaces as a SecurityException, which click
 * swallows, while the exit status is recorded in exits. Private menu fields are read by
 * reflection, and Flash windows are counted on the SWT display's thread.
 */
package com.melbedor.desktop.gui;

import static com.melbedor.desktop.DesktopTestSupport.*;
import static org.junit.Assert.*;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.config.BxSkin;
import com.melbedor.desktop.profile.BxProfileManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.Timer;

import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	private static BxMenu menu;

	@BeforeClass
	public static void start() throws Exception {
		guardExit();
		menu = (BxMenu) field(startAsAlice(), "_bxMenu");
	}

	@AfterClass
	public static void end() {
		stop();
	}

	@Test
	public void a_visitMailboxAndExtraPagesOpenTheirPages() throws Exception {
		BxConfigManager.setRegValue("UserPassword", "alice1");
		click((JMenuItem) field(menu, "_itemVisit"));
		click(menu.getItemMailBox());
		// _items holds the extra page items; the first two of them must open about.html and
		// faq.html.
		List<?> pages = (List<?>) field(menu, "_items");
		click((JMenuItem) pages.get(0));
		click((JMenuItem) pages.get(1));
		// Visit opens the site home, and Mail box opens a redirect to alice's inbox.
		waitForPage(site.getHome());
		waitForPage(site.getHome() + "xml.php?module=desktop&action=redirect&location=goToInbox&id=1&nick=alice");
		waitForPage(site.getHome() + "about.html");
		waitForPage(site.getHome() + "faq.html");
	}

	@Test
	public void b_usersListShowsTheMainWindow() throws Exception {
		edt(() -> BxMainWindow.getInstance().setVisible(false));
		click(menu.getItemUsersList());
		assertTrue(BxMainWindow.getInstance().isVisible());
	}

	@Test
	public void c_chatOpensOneChatWindow() throws Exception {
		click(menu.getItemChat());
		waitForLog("javaflash.log", "name=Chat - members.local");
		// A second Chat click must not add a window: after a one-second wait there is still
		// exactly 1 shell.
		waitFor("the chat window", () -> shells() == 1);
		click(menu.getItemChat());
		Thread.sleep(1000);
		assertEquals(1, shells());
	}

	@Test
	public void d_aLanguageRelabelsTheMenuAndIsRemembered() throws Exception {
		// a language file in UTF-8 with letters of more than one byte
		Path german = new File("langs/Deutsch.xml").toPath();
		// Deutsch.xml is rewritten so one label holds U+00DC, which takes two bytes in UTF-8, so
		// the check below fails unless the file is read as UTF-8.
		Files.write(german, read("langs/Deutsch.xml").replace("Ueber uns", "\u00dcber uns").getBytes(StandardCharsets.UTF_8));
		// Items of the languages submenu are matched by component name, not by their label.
		click(item((JMenu) field(menu, "_itemLanguages"), "Deutsch"));
		assertEquals("Besuchen members.local", ((JMenuItem) field(menu, "_itemVisit")).getText());
		assertEquals("\u00dcber uns", ((JMenuItem) ((List<?>) field(menu, "_items")).get(0)).getText());
		assertEquals("Abmelden", menu.getItemLogin().getText());
		assertEquals("Deutsch", BxConfigManager.getRegValue("UserLanguage"));
	}

	@Test
	public void e_aSkinIsLoadedAndRemembered() throws Exception {
		click(item((JMenu) field(menu, "_itemSkins"), "Green"));
		assertEquals("Green", BxSkin.getInstance().getLoaded());
		assertEquals("Green", BxConfigManager.getRegValue("UserSkin"));
	}

	@Test
	public void f_invisibleStatusIsSentAndRemembered() throws Exception {
		// Item 1 of the status submenu sets the invisible status, which is stored as offline both
		// in the config and in the registry.
		click(((JMenu) field(menu, "_itemStatus")).getItem(1));
		assertEquals("offline", BxConfigManager.getStringValue("UserStatus"));
		assertEquals("offline", BxConfigManager.getRegValue("UserStatus"));
	}

	@Test
	public void g_logoutDropsTheMemberAndClosesHisWindows() throws Exception {
		// While a member is logged in, the login item logs out: the member, the main window, the
		// menu items that need a member, the timer and the Flash windows all go. A second click,
		// now logged out, opens the login window.
		click(menu.getItemLogin());
		assertFalse(BxProfileManager.isUser());
		assertFalse(BxMainWindow.isCreated());
		assertFalse(menu.getItemUsersList().isEnabled());
		assertFalse(menu.getItemChat().isEnabled());
		assertFalse(((Timer) field(menu, "_timer")).isRunning());
		waitFor("the Flash windows to close", () -> shells() == 0);
		waitForLog("javaflash.log", "destroyInstance");

		click(menu.getItemLogin());
		assertTrue(BxLoginWindow.getInstance().isShowing());
	}

	@Test
	public void h_exitEndsTheProgram() throws Exception {
		click((JMenuItem) field(menu, "_itemExit"));
		// The recorded exit status must be 0.
		assertTrue(exits.contains(0));
	}

	private static void click(final JMenuItem item) throws Exception {
		// doClick runs on the event-dispatch thread, and catching SecurityException lets a guarded
		// exit end the click without failing the test.
		edt(() -> {
			try {
				item.doClick();
			} catch (SecurityException exit) {
				// the guarded System.exit
			}
		});
	}

	private static JMenuItem item(JMenu menu, String name) {
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i).getName().equals(name))
				return menu.getItem(i);
		throw new AssertionError("no item " + name);
	}

	private static int shells() throws Exception {
		final Display display = flashDisplay();
		final int[] count = new int[1];
		// syncExec runs the count on the display's thread and blocks until it is done; the
		// one-element array carries the result out of the lambda.
		display.syncExec(() -> count[0] = display.getShells().length);
		return count[0];
	}
}
