/*
 * Drives one update tick of the running app against the stub site and checks what the tick shows.
 * Each test first changes state, either on the site through ask (a friend's status, mails, IMs) or
 * in the config, and then calls tick. tick runs the app's timer handler and joins the update
 * thread it starts, so the checks after it see a finished update. Both tests share one app,
 * started as alice before all tests and stopped after them.
 */
package com.melbedor.desktop;

import static com.melbedor.desktop.DesktopTestSupport.*;
import static org.junit.Assert.*;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.gui.BxMainWindow;
import com.melbedor.desktop.gui.BxUserInfo;
import com.melbedor.desktop.gui.popup.BxFriendPopup;
import com.melbedor.desktop.gui.popup.BxImPopup;
import com.melbedor.desktop.gui.popup.BxMailPopup;

import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UpdateTickTest {

	private static PresenceApp app;

	@BeforeClass
	public static void start() throws Exception {
		app = startAsAlice();
	}

	@AfterClass
	public static void end() {
		stop();
	}

	@Test
	public void aTickShowsFriendsComingOnlineNewMailAndImsAndRefreshesTheLists() throws Exception {
		// Dave, id 4, goes online before the tick, so the tick must report him as a friend coming
		// online and add him to the online list.
		ask("action=updOnlineStatus&id=4&status=online");
		edt(() -> BxMainWindow.getInstance().setVisible(false));
		ask("action=sendMail&from=5&to=1&text=Lunch%20tomorrow%3F");
		ask("action=sendIm&from=5&to=1&text=" + URLEncoder.encode("Coffee at 10?", "UTF-8"));
		// URL-encoding keeps the ampersand from being read as a query separator, so the popup must
		// show the text exactly as it was sent.
		ask("action=sendMail&from=3&to=1&text=" + URLEncoder.encode("Fish & chips <3", "UTF-8"));
		// The letter is 12 + 16000 + 13 = 16025 characters long, which checks that a long mail
		// body reaches its popup whole.
		String letter = "Dear Alice, " + "a".repeat(16000) + " Yours, Carol";
		ask("action=sendMail&from=3&to=1&text=" + URLEncoder.encode(letter, "UTF-8"));
		// as if no man had been listed yet: dave is the first
		BxConfigManager.setValue("AvailableSex", "female,");
		// windows changed from any other thread than Swing's own
		final Set<String> offThread = new CopyOnWriteArraySet<String>();
		// The replaced RepaintManager records the class of every component marked for repaint off
		// the event-dispatch thread, which catches Swing changes made from the update thread; the
		// set must still be empty at the end.
		edt(() -> RepaintManager.setCurrentManager(new RepaintManager() {
			public void addDirtyRegion(JComponent c, int x, int y, int w, int h) {
				if (!SwingUtilities.isEventDispatchThread())
					offThread.add(c.getClass().getName());
				super.addDirtyRegion(c, x, y, w, h);
			}
		}));

		tick();
		waitForWindow(BxFriendPopup.class, "dave");
		waitForWindow(BxMailPopup.class, "Lunch tomorrow?");
		waitForWindow(BxMailPopup.class, "\nFish & chips <3\n");
		waitForWindow(BxMailPopup.class, "\n" + letter + "\n");
		// No IM with this text is sent above, so it must already be waiting for alice on the site.
		waitForWindow(BxImPopup.class, "Hey Alice, are you there?");
		waitForWindow(BxImPopup.class, "Coffee at 10?");
		// The rows of the first scroll pane, the online list, must include dave after the tick.
		boolean daveListed = false;
		for (BxUserInfo row : find(find(BxMainWindow.getInstance(), JScrollPane.class).get(0), BxUserInfo.class))
			daveListed |= row.user().getNickname().equals("dave");
		assertTrue(daveListed);
		// The tick appends dave's sex to AvailableSex, so "female," becomes "female,male,".
		assertEquals("female,male,", BxConfigManager.getStringValue("AvailableSex"));
		assertEquals("[]", offThread.toString());
	}

	@Test
	public void eachTickPingsTheChosenStatus() throws Exception {
		// With UserStatus offline, the tick's ping leaves alice out of the site's online users;
		// after it is set back to online, the next tick puts her in.
		BxConfigManager.setValue("UserStatus", "offline");
		tick();
		assertFalse(ask("action=getOnlineUsers").contains("nick=\"alice\""));
		BxConfigManager.setValue("UserStatus", "online");
		tick();
		assertTrue(ask("action=getOnlineUsers").contains("nick=\"alice\""));
	}

	/** one tick of the update timer, waited for */
	private static void tick() throws Exception {
		// actionPerformed runs the timer handler on this thread with a null event; joining
		// _updThread, read by reflection, waits up to 20 seconds for the update that the handler
		// started.
		app.actionPerformed(null);
		((Thread) field(app, "_updThread")).join(20000);
	}
}
