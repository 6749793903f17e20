/*
 * Starts the program with exits recorded rather than performed, then checks that the site's skins
 * and languages were fetched before the login window showed. It also checks that a stale resource
 * is fetched again while a current one is kept. Each start-up failure must show exactly one
 * BxMessagePopup; disposing it must end the program with status 1, which shows up in exits.
 */
package com.melbedor.desktop;

import static com.melbedor.desktop.DesktopTestSupport.*;
import static org.junit.Assert.*;

import com.melbedor.desktop.config.BxSkin;
import com.melbedor.desktop.gui.BxLoginWindow;
import com.melbedor.desktop.gui.popup.BxMessagePopup;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StartUpTest {

	@BeforeClass
	public static void start() throws Exception {
		// guardExit must come before startApp, so that any exit is refused and recorded instead of
		// ending the test run.
		guardExit();
		startApp();
	}

	@AfterClass
	public static void end() {
		stop();
	}

	@Test
	public void startsWithTheSitesSkinsAndLanguagesToTheLoginWindow() throws Exception {
		assertTrue(BxLoginWindow.getInstance().isShowing());
		assertEquals("Log in", BxLoginWindow.getInstance().getTitle());
		assertEquals("20261201", read("langs/Deutsch.dat"));
		assertNotNull(ImageIO.read(new File("skins/Green.jpg")));
		assertEquals("Blue", BxSkin.getInstance().getLoaded());
	}

	@Test
	public void aResourceOlderThanTheSitesIsDownloadedAgainAndACurrentOneKept() throws Exception {
		// Blue gets an older stamp and Green the site's own stamp. Both images are then
		// overwritten with one byte, so a fresh download can be told apart from a kept file.
		try (FileWriter out = new FileWriter("skins/Blue.dat")) {
			out.write("20200101");
		}
		try (FileWriter out = new FileWriter("skins/Green.dat")) {
			out.write("20261201");
		}
		Files.write(new File("skins/Blue.jpg").toPath(), new byte[] { 1 });
		Files.write(new File("skins/Green.jpg").toPath(), new byte[] { 2 });
		assertTrue(BxSkin.init());
		assertEquals("20261201", read("skins/Blue.dat"));
		assertNotNull(ImageIO.read(new File("skins/Blue.jpg")));
		// The current Green image is not fetched again, so it keeps its single byte.
		assertEquals(1, new File("skins/Green.jpg").length());
	}

	@Test
	public void eachStartUpFailureShowsAFatalPopup() throws Exception {
		setRegistry(null);
		assertFatalPopup("Cannot load system configuration.");

		int closedPort;
		// Port 0 gets a free port, which is closed again when the try block ends, so connecting to
		// it fails.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		setRegistry("http://127.0.0.1:" + closedPort + "/");
		assertFatalPopup("Connection Time Out");

		// a site that answers the config with something else
		setRegistry(site.getHome());
		// The parser address points at an image, so the configuration request gets an answer that
		// is not a configuration.
		Preferences.userNodeForPackage(PresenceApp.class).put("parser", "photos/1.jpg");
		assertFatalPopup("Cannot load system configuration.");

		// neither the chosen skin nor the fallback one
		setRegistry(site.getHome());
		Preferences.userNodeForPackage(PresenceApp.class).put("userskin", "Missing");
		new File("skins/_empty.jpg").delete();
		assertFatalPopup("Cannot load skin file. Contact your site administrator");

		// The copied site data differs only in the desktop widget code. startSite also restores
		// the deleted _empty.jpg and rewrites the registry.
		File data = new File("site-old-widget");
		copy(new File(BASEDIR, "stubs/site"), data);
		Files.write(new File(data, "widgets.properties").toPath(), "desktop=desktop_3.4.0000\n".getBytes());
		site.stop();
		startSite(data);
		assertFatalPopup("Incorrect widget's code.");
	}

	private static void assertFatalPopup(String message) throws Exception {
		// exits is cleared so that the wait below sees only this attempt's exit.
		exits.clear();
		// The popup must already be shown when the constructor returns, because it is looked up
		// right away.
		new PresenceApp();
		final List<BxMessagePopup> popups = windows(BxMessagePopup.class);
		assertEquals(1, popups.size());
		// trim drops the newline that texts adds after each caption.
		assertEquals(message, texts(popups.get(0)).trim());
		edt(new Runnable() {
			public void run() {
				// Disposing fires windowClosed, and for a fatal popup that calls System.exit(1),
				// which the guard records and refuses.
				popups.get(0).dispose();
			}
		});
		waitFor("the program to end", () -> exits.contains(1));
	}

	private static void copy(File from, File to) throws Exception {
		to.mkdirs();
		for (File f : from.listFiles()) {
			if (f.isDirectory())
				copy(f, new File(to, f.getName()));
			else
				Files.copy(f.toPath(), new File(to, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
