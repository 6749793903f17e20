/*
 * Drives the chat window's plugin instance with urlNotify calls and checks the effects in the
 * plugin log, on the stub site, in the browser and on disk. Setup starts the app, opens one chat
 * window, waits for its shell and keeps its npp, which request passes on every call. Each call
 * also gets a notify handle no other call uses, so every log line can be matched to its request.
 * Post buffers are raw header lines, a blank line, then the body. The AMF test also calls the
 * in-process service provider directly, building requests with the AMF0 serializer and reading the
 * replies back.
 */
package sjtu.dctc.wonder.javaflash;

import static com.melbedor.desktop.DesktopTestSupport.*;
import static org.junit.Assert.*;

import com.exadel.flamingo.flex.amf.AMF0Body;
import com.exadel.flamingo.flex.amf.AMF0Message;
import com.exadel.flamingo.flex.messaging.amf.io.AMF0Deserializer;
import com.exadel.flamingo.flex.messaging.amf.io.AMF0Serializer;
import com.melbedor.desktop.gui.flash.BxWindowManager;
import com.melbedor.desktop.gui.popup.BxMessagePopup;
import com.sun.net.httpserver.HttpServer;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sjtu.dctc.wonder.javaflash.jfcomm.ServiceProvider;
import sjtu.dctc.wonder.javaflash.jfcomm.ServiceProviderFactory;

/** Requests of a chat movie, as the plugin makes them through FlashManager.urlNotify. */
public class MovieRequestsTest {

	private static int npp;
	private static String home;

	@BeforeClass
	public static void start() throws Exception {
		startApp();
		home = site.getHome();
		BxWindowManager.openChat(1, "alice1");
		final Display display = flashDisplay();
		waitFor("the chat window", () -> {
			final int[] n = new int[1];
			display.syncExec(() -> n[0] = display.getShells().length);
			return n[0] == 1;
		});
		// The npp is read from the player nested in the only open shell.
		display.syncExec(() -> npp = ((FlashPlayer) ((Composite) display.getShells()[0].getChildren()[0]).getChildren()[0]).getInstance().getNpp());
	}

	@AfterClass
	public static void end() {
		stop();
	}

	@Test
	public void aJavascriptUrlIsEvaluatedInTheInstancesScopeAndStreamedBack() throws Exception {
		// The javascript: URL is evaluated, and its string result abcdef, 6 bytes, is streamed
		// back as text/html with notify 11.
		request("javascript:'abc'.concat('def')", null, null, 11, false);
		waitForLog("javaflash.log", "url=javascript:'abc'.concat('def') mime=text/html stype=1 notify=11");
		waitForLog("javaflash.log", "url=javascript:'abc'.concat('def') bytes=6 reason=0");
	}

	@Test
	public void httpGetsOfAbsoluteAndRelativeUrlsAreStreamedFromTheSite() throws Exception {
		request(home + "xml.php?action=getWidgetCode&widget=desktop", null, null, 12, false);
		// The expected byte count is the length of the same answer fetched straight from the site.
		waitForLog("javaflash.log", "url=" + home + "xml.php?action=getWidgetCode&widget=desktop bytes="
				+ ask("action=getWidgetCode&widget=desktop").length() + " reason=0");
		// A path starting with a slash resolves against the site home.
		request("/photos/1.jpg", null, null, 13, false);
		waitForLog("javaflash.log", "url=" + home + "photos/1.jpg bytes=" + new File(BASEDIR, "stubs/site/www/photos/1.jpg").length() + " reason=0");
		// A bare chat movie name resolves under modules/chat/ on the site, as the logged URL
		// shows.
		request("get_chat_swf.php?id=1&password=alice1", null, null, 14, false);
		waitForLog("javaflash.log", "url=" + home + "modules/chat/get_chat_swf.php?id=1&password=alice1 bytes=30 reason=0");
		// A wrong password ends in urlNotify with reason 2 instead of a completed stream.
		request("get_chat_swf.php?id=1&password=wrong", null, null, 15, false);
		waitForLog("javaflash.log", "urlNotify npp=" + npp + " url=" + home + "modules/chat/get_chat_swf.php?id=1&password=wrong reason=2 notify=15");
	}

	@Test
	public void anHttpPostIsPassedToTheSite() throws Exception {
		String body = "action=sendMail&from=2&to=1&text=Posted";
		// Content-Length is the body's length, 39 characters for this body.
		request(home + "xml.php", null, ("Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes(), 16, true);
		waitForLog("javaflash.log", "urlNotify npp=" + npp + " url=" + home + "xml.php reason=0 notify=16");
		assertTrue(ask("action=getMails&id=1&got=-1").contains(">Posted</message>"));
	}

	@Test
	public void aRequestOrAnswerWithoutContentTypeIsStillPassedOn() throws Exception {
		String body = "action=sendMail&from=2&to=1&text=Untyped";
		// A buffer that starts with the blank line carries no headers at all, yet its body must
		// still reach the site.
		request(home + "xml.php", null, ("\r\n" + body).getBytes(), 23, true);
		waitForLog("javaflash.log", "urlNotify npp=" + npp + " url=" + home + "xml.php reason=0 notify=23");
		assertTrue(ask("action=getMails&id=1&got=-1").contains(">Untyped</message>"));

		// A local server on a free port answers without a Content-Type header, so both the get and
		// the post must be streamed as application/octet-stream.
		HttpServer untyped = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		untyped.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 5);
			ex.getResponseBody().write("plain".getBytes());
			ex.close();
		});
		untyped.start();
		try {
			String url = "http://127.0.0.1:" + untyped.getAddress().getPort() + "/data";
			request(url, null, null, 24, false);
			waitForLog("javaflash.log", "url=" + url + " mime=application/octet-stream stype=1 notify=24");
			waitForLog("javaflash.log", "url=" + url + " bytes=5 reason=0");
			request(url, null, "\r\nx=1".getBytes(), 25, true);
			waitForLog("javaflash.log", "url=" + url + " mime=application/octet-stream stype=1 notify=25");
		} finally {
			// stop(0) shuts the server down without waiting, and the finally block runs it even
			// when a check fails.
			untyped.stop(0);
		}
	}

	@Test
	public void aFileUrlOfALocalMovieIsStreamedAsAFile() throws Exception {
		File movie = new File(BASEDIR, "stubs/site/www/movie.swf").getCanonicalFile();
		// made on the Flash windows' thread, as a window makes it, so it is active before its events come
		final FlashInstance[] made = new FlashInstance[1];
		flashDisplay().syncExec(() -> made[0] = FlashManager.getManager().newFlashInstance("local", movie.getPath()));
		FlashInstance local = made[0];
		// The local movie is handed to the plugin through streamAsFile, and its 30 bytes are
		// streamed from a file URL.
		waitForLog("javaflash.log", "streamAsFile npp=" + local.getNpp() + " stream=");
		waitForLog("javaflash.log", "url=file://" + movie.getPath() + " bytes=30 reason=0");
		// A relative name resolves against the movie's folder; the missing file ends with reason 2
		// and notify 21.
		FlashManager.getManager().urlNotify(local.getNpp(), "missing.swf", null, null, 0, false, 21, false);
		waitForLog("javaflash.log", "urlNotify npp=" + local.getNpp() + " url=file://" + movie.getParent() + "/missing.swf reason=2 notify=21");
		// The instance is released here because no window owns it.
		FlashManager.getManager().releaseFlashInstance(local);
	}

	@Test
	public void aBlankTargetOpensTheBrowser() throws Exception {
		// With target _blank, both http and https URLs go to the browser instead of the plugin.
		request(home + "profile.php?ID=2", "_blank", null, 18, false);
		waitForPage(home + "profile.php?ID=2");
		request(home.replace("http:", "https:") + "join.html", "_blank", null, 22, false);
		waitForPage(home.replace("http:", "https:") + "join.html");
	}

	@Test
	public void aDesktopDownloadAsksWhereToSaveInIncomingAndWritesTheFile() throws Exception {
		final List<String> popups = new CopyOnWriteArrayList<String>();
		// A global AWT listener records the text of every BxMessagePopup as it opens.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof BxMessagePopup)
					popups.add(texts((BxMessagePopup) e.getSource()));
			}
		}, AWTEvent.WINDOW_EVENT_MASK);

		// downloadType=desktop with fileName=bob.jpg turns the get into a download: a Save dialog
		// opens in the incoming folder, and approving it writes the file under that name.
		request(home + "photos/2.jpg?fileName=bob.jpg&downloadType=desktop", null, null, 19, false);
		final JFileChooser[] chooser = new JFileChooser[1];
		waitFor("the Save dialog", () -> {
			for (JDialog d : windows(JDialog.class))
				for (JFileChooser c : find(d, JFileChooser.class))
					chooser[0] = c;
			return chooser[0] != null;
		});
		assertEquals(new File("incoming").getCanonicalFile(), chooser[0].getCurrentDirectory().getCanonicalFile());
		edt(() -> {
			// The approve button is found by the text the chooser's UI reports for it, so the test
			// works whatever label the look and feel uses.
			for (JButton b : find(chooser[0], JButton.class))
				if (b.getText() != null && b.getText().equals(chooser[0].getUI().getApproveButtonText(chooser[0])))
					b.doClick();
		});
		final long size = new File(BASEDIR, "stubs/site/www/photos/2.jpg").length();
		// The wait ends when incoming/bob.jpg has the full size of the site's photo.
		waitFor("the downloaded file", () -> new File("incoming/bob.jpg").length() == size);
		waitFor("the Downloading popup", () -> popups.toString().contains("Downloading."));
	}

	@Test
	public void anAmfPostIsAnsweredByTheInProcessProvider() throws Exception {
		// An AMF0 call of Math.max with 3 and 7 is posted to the gateway; the log must show the
		// AMF MIME type and a reason 0 notify.
		byte[] amf = amfRequest("Math.max", 3.0, 7.0);
		ByteArrayOutputStream post = new ByteArrayOutputStream();
		post.write(("Content-Type: application/x-amf\r\nContent-Length: " + amf.length + "\r\n\r\n").getBytes());
		post.write(amf);
		request(home + "gateway", null, post.toByteArray(), 20, true);
		waitForLog("javaflash.log", "url=" + home + "gateway mime=application/x-amf stype=1 notify=20");
		waitForLog("javaflash.log", "urlNotify npp=" + npp + " url=" + home + "gateway reason=0 notify=20");

		// The provider for that MIME type answers the same bytes directly: the response goes to
		// /1/onResult with the value 7.
		ServiceProvider provider = ServiceProviderFactory.getServiceProvider("application/x-amf");
		AMF0Body result = amfResponse(provider, amf);
		assertEquals("/1/onResult", result.getTarget());
		assertEquals(7.0, ((Number) result.getValue()).doubleValue(), 0);

		// An unknown service gives an onStatus fault whose description names it, and an unknown
		// method of a known service gives a description that names the method.
		AMF0Body fault = amfResponse(provider, amfRequest("Nope.run"));
		assertEquals("/1/onStatus", fault.getTarget());
		assertTrue(((Map<?, ?>) fault.getValue()).get("description").toString().contains("Nope"));
		fault = amfResponse(provider, amfRequest("Math.nothing", 1.0));
		assertTrue(((Map<?, ?>) fault.getValue()).get("description").toString().contains("Math.nothing"));

		try {
			// Three zero bytes cannot be read as an AMF message, so invoke must throw IOException.
			provider.invoke(home + "gateway", new HashMap<String, String>(), new ByteArrayInputStream(new byte[] { 0, 0, 0 }));
			fail("an unreadable request is an IOException");
		} catch (IOException expected) {
		}
	}

	private static void request(String url, String target, byte[] buffer, int notifyHandle, boolean isPost) {
		// A null buffer is passed with length 0.
		FlashManager.getManager().urlNotify(npp, url, target, buffer, buffer == null ? 0 : buffer.length, false, notifyHandle, isPost);
	}

	private static byte[] amfRequest(String target, Object... args) throws IOException {
		AMF0Message request = new AMF0Message();
		// The response URI /1 becomes the target of the reply, /1/onResult or /1/onStatus, and the
		// arguments are sent as one array.
		request.addBody(target, "/1", Arrays.asList(args), AMF0Body.DATA_TYPE_ARRAY);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new AMF0Serializer(new DataOutputStream(out)).serializeMessage(request);
		return out.toByteArray();
	}

	private static AMF0Body amfResponse(ServiceProvider provider, byte[] request) throws IOException {
		// The provider's reply stream is read as an AMF0 message, and its first body is returned.
		AMF0Message response = new AMF0Deserializer(new DataInputStream(
				provider.invoke(home + "gateway", new HashMap<String, String>(), new ByteArrayInputStream(request)))).getAMFMessage();
		return response.getBody(0);
	}
}
