package uk.org.minerio.control;

import java.net.URL;

/** Ways of making connection factories. */
public final class ConnectionFactories {

    public static ConnectionFactory fromURL(URL url) {
        return timeoutMillis -> new Connection(url, timeoutMillis);
    }
}
