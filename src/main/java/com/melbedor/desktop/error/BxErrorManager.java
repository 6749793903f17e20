/*
 * Holds at most one pending error. setError overwrites any earlier one, and reading the message
 * consumes it.
 */
package com.melbedor.desktop.error;

import com.melbedor.desktop.config.BxConfigManager;

public class BxErrorManager {

	private static BxError _error;

	public static void setError(BxError error) {
		_error = error;
	}

	public static String getErrorMessage() {
		String mes;
		if (_error != null) {
			mes = _error.getErrorMessage();
			// Cleared after reading, so a second call without a new setError returns the generic
			// unknown-error text.
			_error = null;
		} else
			mes = BxConfigManager.getSystemMessage("sysUnknownError");

		return mes;
	}

	public static boolean isError() {
		return _error != null;
	}
}
