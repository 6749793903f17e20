/*
 * Serves a Flash instance's request to fetch a URL, choosing a path by the URL's scheme. A
 * javascript: URL is run with Rhino, and its result is returned as a text/html stream: a
 * NewStreamEvent followed by one StreamReadyEvent. HTTP and relative URLs on an http page go to
 * UrlHandler as GET or POST, or are first opened in the system handler or saved to disk. File URLs
 * are opened and sent as a NewStreamEvent followed by a FileReadyEvent. The notify handle links
 * the replies to the request, and a nonzero handle gets a network-error urlNotify when the request
 * fails.
 */
package sjtu.dctc.wonder.javaflash.task;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.gui.BxMainWindow;
import com.melbedor.desktop.gui.popup.BxDefaultPopup;
import com.melbedor.desktop.gui.popup.BxPopupManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.JFileChooser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;

import sjtu.dctc.wonder.javaflash.FlashEvent;
import sjtu.dctc.wonder.javaflash.FlashInstance;
import sjtu.dctc.wonder.javaflash.FlashManager;
import sjtu.dctc.wonder.javaflash.Stream;
import sjtu.dctc.wonder.javaflash.UrlHandler;
import sjtu.dctc.wonder.javaflash.event.FileReadyEvent;
import sjtu.dctc.wonder.javaflash.event.NewStreamEvent;
import sjtu.dctc.wonder.javaflash.event.StreamReadyEvent;

/**
 * Callers fill the fields through the setters before handle() runs, and source must be the
 * requesting FlashInstance.
 */
public class UrlNotifyEvent extends FlashEvent {
	
	private static final Log log = LogFactory.getLog(UrlNotifyEvent.class);
	
	private String url;
	private String target;
	private int notifyHandle;
	/**
	 * POST body; only its first length bytes are passed on.
	 */
	private byte[] buffer;
	private int length;
	
	private boolean isFile;
	private boolean isPost;
	
	public UrlNotifyEvent(Object source) {
		super(source);
	}
	
	@Override
	public void handle() {
		FlashManager manager = FlashManager.getManager();
		// Any source that is not a FlashInstance throws ClassCastException here.
		final FlashInstance instance = (FlashInstance) source;
		
		Thread thisThread = Thread.currentThread();
		NewStreamEvent nse = new NewStreamEvent(thisThread);
		nse.setInstance(instance);
		// The same handle goes on every reply event, so the instance can match the stream to its
		// request.
		nse.setNotifyHandle(notifyHandle);
		
		
		if (url.startsWith("javascript:")) {
			final String script = url.substring("javascript:".length());
			// Evaluate the script with the Rhino engine in the instance's scope
			Object rst = Context.call(new ContextAction() {
				public Object run(Context cx) {
					return cx.evaluateString(instance.getScope(), script, instance.getName(), 1, null);  
				}
			});
			
			// A script that yields null still sends a body, the text "null", rather than failing
			// on toString below.
			if (rst == null) {
				rst = "null";
			}
			
			nse.setUrl(url);
			nse.setMimetype("text/html");
			nse.setFile(false);
			nse.setSeekable(false);
			
			// The stream is announced before its data; the single StreamReadyEvent carries the
			// whole result and marks the end.
			manager.notify(nse);
			
			StreamReadyEvent sre = new StreamReadyEvent(thisThread);
			sre.setNotifyHandle(notifyHandle);
			// Encoded with the platform default charset.
			byte[] buf = rst.toString().getBytes();
			sre.setInstance(instance);
			sre.setBuffer(buf);
			sre.setLength(buf.length);
			sre.setEnd(true);
			manager.notify(sre);
		} else if (url.startsWith("http://")
				|| (instance.getLocationPath().startsWith("http://"))) {
			String httpUrl = url;
			if (!httpUrl.startsWith("http://") && !httpUrl.startsWith("https://")){
				//url has no domain name; a secure absolute url is kept as it is
				int schemeMark = httpUrl.indexOf("://");
				if (schemeMark != -1) httpUrl = httpUrl.substring(schemeMark + 3);
				if (httpUrl.startsWith("/"))
					httpUrl = instance.getLocationPath() + httpUrl;
				else
					httpUrl = instance.getLocationPath()+instance.getPrefixPath() + httpUrl;
			}
			// A _blank target opens in the operating system's URL handler and returns with no
			// stream events or urlNotify.
			if (target != null && target.equals("_blank")) {
				try {
					Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", httpUrl});
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			}
			if (url.startsWith("http://") && url.indexOf("&downloadType=desktop")!=-1){
				int buffSize = 32 * 1024;
				byte[] buffer = new byte[buffSize];
				String[] parts = url.split("[?&]");
				String inputUrl = "";
				String fileName = "";
				for (String str : parts){
					if (str.startsWith("http://")){
						inputUrl = str;
					}else if (str.startsWith("fileName")){
						fileName = str.substring(str.indexOf("=")+1);
					}
				}
				// The save dialog starts in the configured LocalRayHome folder plus "incoming".
				JFileChooser jFileChooser = new JFileChooser(BxConfigManager.getStringValue("LocalRayHome") + "incoming");
		        jFileChooser.setSelectedFile(new File(fileName));
		        if (jFileChooser.showSaveDialog(BxMainWindow.getInstance()) == JFileChooser.APPROVE_OPTION) {
			        File selectedFile = jFileChooser.getSelectedFile();
					// The popup has no timer and is disposed in the finally below on success and
					// on failure.
					BxDefaultPopup bxDefaultPopup = BxPopupManager.getPopupWindow("Downloading.\n\nPlease wait...", BxPopupManager.TYPE_WITHOUT_TIMER);
			        try {
						InputStream in = new URL(inputUrl).openStream();
						// Nested finally blocks close the output file and the input stream even
						// when a read or write fails.
						try {
							FileOutputStream out = new FileOutputStream(selectedFile);
							try {
								int readBytes;
								while ((readBytes = in.read(buffer)) != -1){
									out.write(buffer,0,readBytes);
								}
							} finally {
								out.close();
							}
						} finally {
							in.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
						BxPopupManager.getPopupWindow("Downloading failed.", BxPopupManager.TYPE_WITH_TIMER);
					} finally {
						bxDefaultPopup.dispose();
					}
		        }
			}
				
			// After any download, the request goes on as a normal GET or POST of the resolved URL.
			nse.setUrl(httpUrl);
			
			boolean handleResult = false;
			if (isPost) {
				log.info("post content:\n" + new String(buffer));
				
				handleResult = UrlHandler.handleHttpPost(nse, buffer, length);
			} else {
				handleResult = UrlHandler.handleHttpGet(nse);
			}
			
			// A zero handle gets no failure callback.
			if (!handleResult && notifyHandle != 0) {
				// The request could not be handled; report it back to the instance
				instance.urlNotify(httpUrl, Stream.DestroyReason.NPRES_NETWORK_ERR, notifyHandle);
			}
		} else if (url.startsWith("file://")
				|| (url.indexOf("://") == -1 && instance.getLocationPath().startsWith("file://"))) {
			String filename = null;
			if (url.startsWith("file://")) {
				filename = url.substring("file://".length());
			} else {
				// On Windows, "data\a.xml" becomes "data/a.xml".
				filename = url.replace(File.separatorChar, '/');
			}
			
			File f = new File(filename);
			if (!f.isAbsolute()) {
				// The prefix is joined with no separator added.
				filename = instance.getPrefixPath() + filename;
			}
			
			// Suffix matching is case sensitive, so ".HTML" falls through to
			// application/octet-stream.
			if (filename.endsWith(".html")) {
				nse.setMimetype("text/html");
			} else if (filename.endsWith(".xml")) {
				nse.setMimetype("text/xml");
			} else if (filename.endsWith(".swf")) {
				nse.setMimetype("application/x-shockwave-flash");
			} else if (filename.endsWith(".css")) {
				nse.setMimetype("text/css");
			} else {
				nse.setMimetype("application/octet-stream");
			}
			
			nse.setUrl("file://" + filename);
			nse.setFile(true);
			nse.setSeekable(true);
			
			FileInputStream fin = null;
			try {
				// The file is opened before any event is sent, so a missing file produces no
				// NewStreamEvent; the open stream is handed to the FileReadyEvent.
				fin = new FileInputStream(filename);
				
				FileReadyEvent fre = new FileReadyEvent(thisThread);
				fre.setInstance(instance);
				fre.setFin(fin);
				fre.setNotifyHandle(notifyHandle);
				fre.setFilepath(filename);
				
				// The stream is announced before the file is delivered.
				manager.notify(nse);
				manager.notify(fre);
			} catch (FileNotFoundException e) {
				log.warn("Can't serve stream request because of file not found", e);
				// The request could not be handled; report it back to the instance
				if (notifyHandle != 0)
					instance.urlNotify(nse.getUrl(), Stream.DestroyReason.NPRES_NETWORK_ERR, notifyHandle);
			}
		} else {
			// Reached only if none of the branches above match; the URL is logged and no urlNotify
			// is sent.
			log.warn("Unsupported protocol, url=" + url);			
		}
	}
	
	public byte[] getBuffer() {
		return buffer;
	}
	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}
	
	public boolean isFile() {
		return isFile;
	}
	
	public void setFile(boolean isFile) {
		this.isFile = isFile;
	}
	
	public boolean isPost() {
		return isPost;
	}
	
	public void setPost(boolean isPost) {
		this.isPost = isPost;
	}
	
	public int getLength() {
		return length;
	}
	
	public void setLength(int length) {
		this.length = length;
	}
	
	public int getNotifyHandle() {
		return notifyHandle;
	}
	
	public void setNotifyHandle(int notifyHandle) {
		this.notifyHandle = notifyHandle;
	}
	
	public String getTarget() {
		return target;
	}
	
	public void setTarget(String target) {
		this.target = target;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
}
