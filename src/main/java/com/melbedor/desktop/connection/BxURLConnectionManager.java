/*
 * Keeps one current connection in static state for the whole program: getConnection replaces it,
 * getInput and execute use it, and disconnect closes and clears it. getInput turns network
 * failures into error codes stored in BxErrorManager, so callers check there after a null result.
 * _printLog decides whether stack traces are printed, and init resets both fields.
 */
package com.melbedor.desktop.connection;

import com.melbedor.desktop.error.BxError;
import com.melbedor.desktop.error.BxErrorManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;

public class BxURLConnectionManager {

	private static BxURLConnection _connection;
	public static boolean _printLog;

	public static void init() {
		_connection = null;
		_printLog = true;
	}

	public static BxURLConnection getConnection(String url) {
		// A failed call leaves no connection, not the one before it.
		_connection = null;
		try {
			_connection = new BxURLConnection(url);
		} catch (MalformedURLException ex) {
			if (_printLog)
				ex.printStackTrace();

			return null;
		} catch (IOException ex) {
			if (_printLog)
				ex.printStackTrace();

			return null;
		}
		return _connection;
	}

	public static InputStream getInput() {
		// Gives null without recording an error when getConnection was not called or failed.
		if (_connection == null)
			return null;

		// The catch order matters because ConnectException extends SocketException, which extends
		// IOException. Each narrower case must come first to keep its own message code.
		try {
			return _connection.getInput();
		} catch (ConnectException ex) {
			BxErrorManager.setError(new BxError("sysConnectionTimeOut"));
		} catch (SocketException ex) {
			BxErrorManager.setError(new BxError("sysNetworkUnreachable"));
		} catch (IOException ex) {
			BxErrorManager.setError(new BxError("sysCanNotConnect"));
		}
		return null;
	}
        
        public static int execute(){
            return _connection.execute();
        }

	public static void disconnect() {
		if (_connection != null)
			_connection.disconnect();

		_connection = null;
	}
}
