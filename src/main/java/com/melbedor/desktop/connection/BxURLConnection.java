/*
 * Wraps a single HttpURLConnection for one URL and exposes its input stream and HTTP status.
 * Construction and disconnect are protected, so only code in this package, such as the manager,
 * creates and closes it.
 */
package com.melbedor.desktop.connection;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;

public class BxURLConnection {

    private HttpURLConnection _socket;

    protected BxURLConnection(String url) throws MalformedURLException, IOException {
        // openConnection only prepares the connection; the network is reached later, by getInput
        // or execute.
        _socket = (HttpURLConnection) new URL(url).openConnection();
    }

    protected void disconnect() {
        _socket.disconnect();
    }

    public InputStream getInput() throws ConnectException, SocketException, IOException {
        return _socket.getInputStream();
    }
    
    public int execute(){
        try {
            // getResponseCode connects if needed. An I/O failure is reported as 0, which is
            // distinct from the -1 HttpURLConnection gives for a reply that is not valid HTTP.
            return _socket.getResponseCode();
        } catch (IOException ex){
            return 0;
        }
    }
}
