package com.melbedor.desktop.gui;

public interface BxRepaintable {

	/**
	 * Interface method to repaint GUI with new language of local.
	 */
	public void repaintGUI();

}
