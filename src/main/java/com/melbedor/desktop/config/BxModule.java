package com.melbedor.desktop.config;

/**
 * Module super class.
 */
public abstract class BxModule {
	/**
	 * In BxLanguage this is "" after a failed load.
	 */
	protected String _name; // current loaded

	public abstract boolean load(String name); // loads module data.

	public String getLoaded() { // returns loaded module name.
		return _name;
	}
}
