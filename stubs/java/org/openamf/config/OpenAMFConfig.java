/*
 * Stand-in for OpenAMF's configuration (org.openamf.config), which no reachable registry serves.
 * It holds the services that openamf-config.xml names: a name and a Java class each.
 */
package org.openamf.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class OpenAMFConfig {

	private static OpenAMFConfig _instance = new OpenAMFConfig();
	private Map<String, String> _services = new LinkedHashMap<String, String>();

	public static OpenAMFConfig getInstance() {
		return _instance;
	}

	public void addService(String name, String className) {
		_services.put(name, className);
	}

	/**
	 * The class name of the service, or null when no service has that name.
	 */
	public String getServiceClass(String name) {
		return _services.get(name);
	}

	public String toString() {
		return "OpenAMFConfig services=" + _services;
	}
}
