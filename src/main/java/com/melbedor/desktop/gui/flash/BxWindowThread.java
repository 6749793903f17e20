/*
 * Owns the SWT Display and its event loop; all window calls must run on this thread, which
 * BxWindowManager arranges. run creates the Display, dispatches events until setActive(false),
 * then shuts down the Flash manager and disposes the Display. addWindow builds one shell holding
 * one Flash player and keeps the player sized to the shell's client area.
 */
package com.melbedor.desktop.gui.flash;

import com.melbedor.desktop.config.BxConfigManager;

import java.awt.Dimension;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import sjtu.dctc.wonder.javaflash.FlashManager;
import sjtu.dctc.wonder.javaflash.FlashPlayer;

public class BxWindowThread extends Thread {
    private Display display;
    private FlashPlayer player;
    /**
     * volatile because setActive is called from another thread while the loop reads the flag.
     */
    private volatile boolean active = true;

    public void run () {
        
    	// Created inside run so this thread owns it, which lets Display.findDisplay(this) locate
    	// it.
    	display = new Display ();

        while (active) {
            // readAndDispatch returns false when no event is waiting, so the thread sleeps until
            // an event arrives or wake is called.
            if (!display.readAndDispatch ())
                display.sleep ();
        }

        FlashManager manager = FlashManager.getManager ();
        if (manager.isActive ())
        	manager.dispose ();
        display.dispose ();
    }

    public Shell addWindow (String url, String caption, Dimension size) {
    	
    	// Each window loads its own icon image. It is freed when the shell is disposed, or right
    	// away if creating the player fails.
    	final Image icon = new Image(display, BxConfigManager.getStringValue ("LocalRayHome") + "desktop.png");
        
    	Shell shell = new Shell (SWT.MIN);
    	shell.setText (caption);
    	shell.setSize (size.width, size.height);
    	// The minimum equals the initial size, so the window can grow but not shrink below it.
    	shell.setMinimumSize (size.width, size.height);
    	shell.setImage (icon);
        GridLayout gridLayout = new GridLayout ();
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        shell.setLayout (gridLayout);
        GridData gridData = new GridData (GridData.FILL_BOTH);
        final Composite playerContainer = new Composite (shell, SWT.NONE);
        playerContainer.setLayoutData (gridData);
        
        // If the player cannot be created, the shell and icon are freed and null is returned, and
        // callers receive no window.
        try {
        	player = new FlashPlayer (playerContainer, caption, url);
        } catch (Exception ex) {
        	ex.printStackTrace ();
        	shell.dispose ();
        	icon.dispose ();
        	return null;
        }
        
        // each window resizes its own player; the field holds only the latest one
        final FlashPlayer windowPlayer = player;
        // Resizes this window's own player to the container's client area on every resize event.
        playerContainer.addListener (SWT.Resize, new Listener () {  
        	public void handleEvent (Event event) {
        		Rectangle rect = playerContainer.getClientArea ();
        		windowPlayer.setSize (rect.width, rect.height);
        	}
        });
        
        // The icon outlives nothing else, so it is disposed together with its shell.
        shell.addListener (SWT.Dispose, new Listener () {
        	public void handleEvent (Event e) {
        		icon.dispose ();
        	}
        });
        
        shell.open ();
        return shell;
    }

    public void setActive (boolean active) {
        this.active = active;
    }
}
