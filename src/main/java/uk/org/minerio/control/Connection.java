/*
 * Opens an HTTP request to a unit when built and hands out its response body. Asking for the
 * response code in the constructor sends the request, so any Connection that exists has answered
 * 200; any other answer disconnects and throws an IOException naming the URL and the code.
 */
package uk.org.minerio.control;

import java.io.*;
import java.net.*;

/** An open HTTP request to a unit; any answer but 200 is an IOException. */
public final class Connection {
    private final HttpURLConnection http;

    Connection(URL url, int timeoutMillis) throws IOException {
        http = (HttpURLConnection) url.openConnection();
        http.setConnectTimeout(timeoutMillis);
        http.setReadTimeout(timeoutMillis);
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
            http.disconnect();
            throw new IOException(url + " answered " + http.getResponseCode());
        }
    }

    public InputStream getInputStream() throws IOException {
        return http.getInputStream();
    }

    /**
     * Disconnects the underlying HTTP connection; call it once the body has been read.
     */
    public void close() {
        http.disconnect();
    }
}
