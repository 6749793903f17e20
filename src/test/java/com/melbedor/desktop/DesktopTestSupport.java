package com.melbedor.desktop;

import static org.junit.Assert.fail;

import com.melbedor.desktop.gui.BxBackgroundButton;
import com.melbedor.desktop.gui.BxLoginWindow;
import com.melbedor.desktop.gui.BxMainWindow;
import com.melbedor.desktop.gui.flash.BxWindowManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.eclipse.swt.widgets.Display;

import standin.SiteServer;

/**
 * Runs the program as its start command does, in the tests' working folder (its home), against a
 * site stand-in started here.
 */
public class DesktopTestSupport {

	public static final File BASEDIR = new File(System.getProperty("project.basedir", "."));
	public static final List<Integer> exits = new CopyOnWriteArrayList<Integer>();
	public static SiteServer site;

	/** lays out the home, starts a site stand-in on the data given, points the registry at it */
	public static void startSite(File data) throws Exception {
		for (String dir : new String[] { "langs", "skins", "avatars", "incoming" }) {
			File d = new File(dir);
			File[] files = d.listFiles();
			if (files != null)
				for (File f : files)
					f.delete();
			d.mkdirs();
		}
		new File("rundll32.log").delete();
		new File("javaflash.log").delete();
		Files.copy(new File(BASEDIR, "stubs/home/skins/_empty.jpg").toPath(), new File("skins/_empty.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(new File(BASEDIR, "stubs/home/desktop.png").toPath(), new File("desktop.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		site = new SiteServer(data, 0);
		setRegistry(site.getHome());
	}

	/** the registry values an installer writes; null leaves them out */
	public static void setRegistry(String urlRayHome) throws Exception {
		Preferences prefs = Preferences.userNodeForPackage(PresenceApp.class);
		prefs.clear();
		if (urlRayHome != null) {
			prefs.put("urlrayhome", urlRayHome);
			prefs.put("parser", SiteServer.PARSER);
		}
	}

	/** starts the site stand-in and the program, as far as its login window */
	public static PresenceApp startApp() throws Exception {
		startSite(new File(BASEDIR, "stubs/site"));
		System.setProperty("sjtu.dctc.wonder.javaflash.plugin", "npswf32.dll");
		return new PresenceApp();
	}

	/** starts the program and logs alice in */
	public static PresenceApp startAsAlice() throws Exception {
		PresenceApp app = startApp();
		login("alice", "alice1");
		waitFor("the main window", () -> BxMainWindow.isCreated());
		return app;
	}

	/** fills the login window and submits it */
	public static void login(final String nick, final String password) throws Exception {
		final BxLoginWindow w = BxLoginWindow.getInstance();
		edt(new Runnable() {
			public void run() {
				for (JTextField field : find(w, JTextField.class))
					field.setText(field instanceof JPasswordField ? password : nick);
				find(w, BxBackgroundButton.class).get(1).doClick();
			}
		});
	}

	public static void stop() {
		System.setSecurityManager(null);
		if (site != null)
			site.stop();
	}

	/** System.exit is recorded in exits, and refused, until stop() */
	public static void guardExit() {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkPermission(Permission p, Object context) {
			}

			public void checkExit(int status) {
				exits.add(status);
				throw new SecurityException("exit " + status);
			}
		});
	}

	//----- looking at the program

	@SuppressWarnings("unchecked")
	public static <T> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add((T) c);
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	/** the shown windows of a type */
	@SuppressWarnings("unchecked")
	public static <T extends Window> List<T> windows(Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				found.add((T) w);
		return found;
	}

	/** all label and text captions in a container, one a line */
	public static String texts(Container root) {
		StringBuilder s = new StringBuilder();
		for (JLabel l : find(root, JLabel.class))
			s.append(l.getText()).append('\n');
		for (JTextComponent t : find(root, JTextComponent.class))
			s.append(t.getText()).append('\n');
		return s.toString();
	}

	public static <T extends Window> T waitForWindow(final Class<T> type, final String text) throws Exception {
		final AtomicReference<T> found = new AtomicReference<T>();
		waitFor("a " + type.getSimpleName() + " with " + text, new Callable<Boolean>() {
			public Boolean call() {
				for (T w : windows(type))
					if (texts(w).contains(text))
						found.set(w);
				return found.get() != null;
			}
		});
		return found.get();
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	/** waits until a file of the home holds the text */
	public static void waitForLog(final String file, final String text) throws Exception {
		waitFor(file + " to hold " + text, new Callable<Boolean>() {
			public Boolean call() throws IOException {
				return read(file).contains(text);
			}
		});
	}

	/** waits until the browser stand-in was asked to open the page */
	public static void waitForPage(String url) throws Exception {
		waitForLog("rundll32.log", " open " + url + "\n");
	}

	public static String read(String file) throws IOException {
		File f = new File(file);
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** the site stand-in's answer to a parser query */
	public static String ask(String query) throws IOException {
		try (InputStream in = new URL(site.getHome() + SiteServer.PARSER + "?" + query).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static Object field(Object owner, String name) throws Exception {
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	/** the display of the Flash windows' thread */
	public static Display flashDisplay() throws Exception {
		final Thread thread = (Thread) field(BxWindowManager.class, "flashThread");
		waitFor("the Flash windows' display", new Callable<Boolean>() {
			public Boolean call() {
				return Display.findDisplay(thread) != null;
			}
		});
		return Display.findDisplay(thread);
	}
}
