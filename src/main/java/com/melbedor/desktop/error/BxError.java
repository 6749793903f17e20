/*
 * Holds a message code and turns it into text on demand: it uses the language's value when a
 * language instance exists, otherwise the system message.
 */
package com.melbedor.desktop.error;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.config.BxLanguage;

public class BxError {

	protected String _messageCode;

	public BxError(String messageCode) {
		_messageCode = messageCode;
	}

	public String getErrorMessage() {
		BxLanguage bxLanguage = BxLanguage.getInstance();
		if (bxLanguage != null)
			return bxLanguage.getValue(_messageCode);
		else
			return BxConfigManager.getSystemMessage(_messageCode);
	}
}
