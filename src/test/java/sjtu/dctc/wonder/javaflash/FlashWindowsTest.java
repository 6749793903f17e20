/*
 * Checks the SWT windows that host the Flash plugin, opened through BxWindowManager, and the
 * script bridge that FlashManager offers each plugin instance. The app is started once and its
 * Flash display is kept. shell waits for a window by caption on that display's thread, and player
 * takes the FlashPlayer nested two levels inside that window. Each instance is known by its npp
 * number, which ties log lines and bridge calls to one window. Widgets are read only inside
 * display.syncExec, because SWT allows widget access only from the display's thread.
 */
package sjtu.dctc.wonder.javaflash;

import static com.melbedor.desktop.DesktopTestSupport.*;
import static org.junit.Assert.*;

import com.melbedor.desktop.gui.flash.BxWindowManager;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mozilla.javascript.Scriptable;

import sjtu.dctc.wonder.javaflash.npruntime.NPVariant;
import sjtu.dctc.wonder.javaflash.npruntime.NPVariantTypes;

public class FlashWindowsTest {

	private static Display display;

	@BeforeClass
	public static void start() throws Exception {
		startApp();
		display = flashDisplay();
	}

	@AfterClass
	public static void end() {
		stop();
	}

	@Test
	public void theChatWindowStreamsItsMovieToThePluginAndReleasesItOnClose() throws Exception {
		BxWindowManager.openChat(1, "alice1");
		// The log line shows the chat movie URL built from user id 1 and the password, and that 30
		// bytes were streamed with reason 0.
		waitForLog("javaflash.log", "url=" + site.getHome() + "modules/chat/get_chat_swf.php?module=chat&app=user&id=1&password=alice1&url="
				+ site.getHome() + "xml.php&type=desktop bytes=30 reason=0");
		final Shell chat = shell("Chat - members.local");
		final Point[] size = new Point[1];
		display.syncExec(() -> size[0] = chat.getSize());
		assertEquals(new Point(736, 548), size[0]);
		assertTrue(BxWindowManager.isChat());

		// npp is read before dispose. The expected log line ends in a newline so that npp=1 cannot
		// match a line for npp=12.
		final int npp = player(chat).getInstance().getNpp();
		display.syncExec(() -> chat.dispose());
		waitForLog("javaflash.log", "destroyInstance npp=" + npp + "\n");
		assertFalse(BxWindowManager.isChat());
	}

	@Test
	public void closeWindowsClosesEveryFlashWindow() throws Exception {
		BxWindowManager.openIM(1, "alice1", 4);
		BxWindowManager.openVideo(2);
		shell("Messenger - members.local");
		shell("Video - members.local");
		// closeWindows must close both the messenger and the video window; the wait ends when the
		// display has no shells left.
		BxWindowManager.closeWindows();
		waitFor("no Flash window", () -> {
			final int[] n = new int[1];
			display.syncExec(() -> n[0] = display.getShells().length);
			return n[0] == 0;
		});
	}

	@Test
	public void theScriptBridgeAnswersFromEachInstancesScope() throws Exception {
		BxWindowManager.openVideo(2);
		int npp = player(shell("Video - members.local")).getInstance().getNpp();
		FlashManager m = FlashManager.getManager();

		// evaluate runs script in the instance's scope: 40 + 2 gives 42, and the assignment leaves
		// answer as a property of that scope.
		assertEquals(42, number(m.evaluate(npp, null, "answer = 40; answer + 2")), 0);
		// In that scope, window.location is the video player's movie URL.
		assertTrue(m.evaluate(npp, null, "window.location").stringValue.contains("get_player_swf.php"));
		Scriptable scope = m.getScopeObject(npp);
		assertTrue(m.hasProperty(npp, scope, m.getIdentifier("answer")));
		// answer holds a number, so it counts as a property but not as a method.
		assertFalse(m.hasMethod(npp, scope, m.getIdentifier("answer")));

		m.evaluate(npp, null, "function twice(n) { return n * 2; }");
		assertTrue(m.hasMethod(npp, scope, m.getIdentifier("twice")));
		NPVariant arg = new NPVariant();
		arg.type = NPVariantTypes.INT32;
		arg.intValue = 21;
		// invoke passes the INT32 value 21 to twice, which returns 42; number reads the result
		// whether it comes back as INT32 or as a double.
		assertEquals(42, number(m.invoke(npp, scope, m.getIdentifier("twice"), new NPVariant[] { arg })), 0);

		NPVariant text = new NPVariant();
		text.type = NPVariantTypes.STRING;
		text.stringValue = "forty-two";
		// Setting the existing answer to a string succeeds, while setting nothing, which was never
		// defined, returns false.
		assertTrue(m.setProperty(npp, scope, m.getIdentifier("answer"), text));
		assertEquals("forty-two", m.getProperty(npp, scope, m.getIdentifier("answer")).stringValue);
		assertFalse(m.setProperty(npp, scope, m.getIdentifier("nothing"), text));
		m.evaluate(npp, null, "var host = {n: 2};");
		Scriptable host = (Scriptable) scope.get("host", scope);
		// A property set on another object, host, goes to that object: n becomes 21 there and does
		// not appear on the scope.
		assertTrue(m.setProperty(npp, host, m.getIdentifier("n"), arg));
		assertEquals(21, number(m.getProperty(npp, host, m.getIdentifier("n"))), 0);
		assertFalse(m.hasProperty(npp, scope, m.getIdentifier("n")));
		assertTrue(m.removeProperty(npp, scope, m.getIdentifier("answer")));
		assertFalse(m.hasProperty(npp, scope, m.getIdentifier("answer")));

		assertNotNull(m.newJSObject(npp));
		// A second instance, the messenger, has its own scope: twice, defined in the video
		// instance, is undefined there.
		BxWindowManager.openIM(1, "alice1", 4);
		int other = player(shell("Messenger - members.local")).getInstance().getNpp();
		assertEquals("undefined", m.evaluate(other, null, "typeof twice").stringValue);
	}

	@Test
	public void theMoviesScriptablePeerTakesItsNotScriptableBranch() throws Exception {
		BxWindowManager.openVideo(3);
		// The peer of a video window answers with empty values: no variable, not playing, 0
		// percent loaded and 0 frames, and play returns without error.
		FlashScriptablePeer peer = player(shell("Video - members.local")).getScriptablePeer();
		assertNull(peer.getVariable("answer"));
		assertFalse(peer.isPlaying());
		assertEquals(0, peer.percentLoaded());
		assertEquals(0, peer.totalFrames());
		peer.play();
	}

	private static double number(NPVariant v) {
		// INT32 results are read from intValue, and every other type from doubleValue.
		return v.type == NPVariantTypes.INT32 ? v.intValue : v.doubleValue;
	}

	/** the open Flash window of that caption */
	private static Shell shell(final String caption) throws Exception {
		final Shell[] found = new Shell[1];
		// waitFor repeats the search until a shell has the caption; if several shells share it,
		// the last one listed wins.
		waitFor("the window " + caption, () -> {
			display.syncExec(() -> {
				for (Shell s : display.getShells())
					if (s.getText().equals(caption))
						found[0] = s;
			});
			return found[0] != null;
		});
		return found[0];
	}

	private static FlashPlayer player(final Shell shell) {
		final FlashPlayer[] player = new FlashPlayer[1];
		// The player is the first child of the shell's first child composite.
		display.syncExec(() -> player[0] = (FlashPlayer) ((Composite) shell.getChildren()[0]).getChildren()[0]);
		return player[0];
	}
}
