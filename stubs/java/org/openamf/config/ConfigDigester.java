/*
 * Stand-in for OpenAMF's config digester (org.openamf.config), which no reachable registry serves.
 * It hands on to commons-digester, with the rules that read each <service> of openamf-config.xml
 * (its <name> and <class>) into the OpenAMFConfig pushed on it.
 */
package org.openamf.config;

import org.apache.commons.digester.Digester;

public class ConfigDigester extends Digester {

	public ConfigDigester() {
		addCallMethod("*/service", "addService", 2);
		addCallParam("*/service/name", 0);
		addCallParam("*/service/class", 1);
	}
}
