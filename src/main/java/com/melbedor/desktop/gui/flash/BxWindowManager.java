/*
 * Runs every SWT window on one BxWindowThread and sends requests to that thread's Display, which
 * every method looks up by thread. init must come first: it starts the thread and yields until the
 * Display exists or the thread has died. The open methods build a module URL from configuration,
 * then openWindow queues addWindow on the SWT thread with a localized caption and a fixed size.
 * isChat checks whether the remembered chat shell is still open, closeWindows disposes all shells,
 * and dispose stops the event loop.
 */
package com.melbedor.desktop.gui.flash;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.config.BxLanguage;

import java.awt.Dimension;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class BxWindowManager {

    private static BxWindowThread flashThread;
    /**
     * Result slot written by the runnable that isChat runs on the SWT thread, then read once
     * syncExec has returned.
     */
    private static boolean isChat;
    /**
     * Last chat shell opened. It is set on the SWT thread and read by isChat.
     */
    private static Shell chatWindow;

    public static void init () {
        flashThread = new BxWindowThread ();
        flashThread.start ();
        // windows may be opened as soon as this returns, so wait for the thread's display
        while (Display.findDisplay (flashThread) == null && flashThread.isAlive ())
            Thread.yield ();
    }

    /**
     * asyncExec lets the caller return at once. The Thread object is only used as a Runnable and
     * is never started.
     */
    public static void openWindow (final String url, final String caption, final Dimension size, final boolean isChat)
    {
        Display.findDisplay (flashThread).asyncExec (new Thread () {
            public void run () {
                // Only chat windows are remembered. If addWindow fails it returns null, which
                // clears chatWindow.
                if (isChat) {
                    chatWindow = flashThread.addWindow (url, caption, size);
                } else {
                    flashThread.addWindow (url, caption, size);
                }
            }
        });
    }

    public static void openChat (int curUserId, String curUserPassword) {
        String urlRayHome = BxConfigManager.getStringValue ("UrlRayHome");
        String urlRayParser = urlRayHome + BxConfigManager.getStringValue ("Parser");
        String urlRayChatSwf = urlRayHome + "modules/chat/get_chat_swf.php";

        String url =
            urlRayChatSwf
            + "?module=chat"
            + "&app=user"
            + "&id=" + curUserId
            + "&password=" + curUserPassword
            + "&url=" + urlRayParser
            + "&type=desktop";

        // The caption is localized text followed by the configured domain name, and the chat
        // window is 736x548.
        openWindow (url, BxLanguage.getInstance ().getValue ("RayCaptChat")
        		         + BxConfigManager.getStringValue ("scriptDomainName"), new Dimension (736, 548), true);
    }
    
    /**
     * The IM URL carries both the sender id (sndId) and the receiver id (rspId), and the window is
     * 356x535.
     */
    public static void openIM (int curUserId, String curUserPassword, int secUserId) {
        String urlRayHome = BxConfigManager.getStringValue ("UrlRayHome");
        String urlRayParser = urlRayHome + BxConfigManager.getStringValue ("Parser");
		String urlRayImSwf = urlRayHome + "modules/im/get_im_swf.php";

		String url =
		    urlRayImSwf
	        + "?module=im"
	        + "&app=user"
	        + "&sndId=" + curUserId
	        + "&password=" + curUserPassword
	        + "&rspId=" + secUserId
	        + "&url=" + urlRayParser
	        + "&type=desktop";

        openWindow (url, BxLanguage.getInstance ().getValue ("RayCaptIm")
        				 + BxConfigManager.getStringValue ("scriptDomainName"), new Dimension (356, 535), false);
    }
    
    /**
     * The video URL carries only the viewed user's id and no password.
     */
    public static void openVideo (int userId) {
        String urlRayHome = BxConfigManager.getStringValue ("UrlRayHome");
        String urlRayParser = urlRayHome + BxConfigManager.getStringValue ("Parser");
        String urlRayVideoSwf = urlRayHome + "modules/video/get_player_swf.php";

        String url =
            urlRayVideoSwf
            + "?module=video"
            + "&app=player"
            + "&id=" + userId
            + "&url=" + urlRayParser;

		openWindow (url, BxLanguage.getInstance ().getValue ("RayCaptVideo")
						 + BxConfigManager.getStringValue ("scriptDomainName"), new Dimension (375, 330), false);
    }

    /**
     * Returns false at once if no chat window was ever opened. Otherwise syncExec blocks until the
     * SWT thread has scanned the live shells. A matching shell is brought to the front, and a chat
     * that was closed is no longer listed, so the result is false.
     */
    public static boolean isChat () {
    	
    	if (chatWindow == null) return false;
    	
    	isChat = false;
    	
    	final Display display = Display.findDisplay(flashThread);
    	
		display.syncExec(new Thread () {
			public void run () {
		    	Shell [] shls = display.getShells();
		    	for (Shell shell : shls) {
		    		if (shell.equals(chatWindow)) {
		    			shell.forceActive();
		    			isChat = true;
		    		}
		    	}
			}
		});
		
		return isChat;
    }
    
    /**
     * Asynchronous. Disposing a shell fires its Dispose listener, which also frees its icon.
     */
    public static void closeWindows () {
    	
		Display display = Display.findDisplay (flashThread);
		display.asyncExec (new Thread () {
			public void run () {
				Shell [] shells = Display.findDisplay(flashThread).getShells();
				for (Shell shell: shells) {
					shell.dispose();
				}
			}	
		});
    }
    
    /**
     * Clears the flag and then wakes the Display, so a loop blocked in sleep() returns and sees
     * active is false.
     */
    public static void dispose () {
    	flashThread.setActive (false);
    	Display.findDisplay (flashThread).wake ();
    }
}
