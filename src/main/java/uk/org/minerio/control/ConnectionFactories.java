package uk.org.minerio.control;

import java.net.URL;

/** Ways of making connection factories. */
public final class ConnectionFactories {
    private ConnectionFactories() {
    }

    public static ConnectionFactory fromURL(final URL url) {
        return timeoutMillis -> new Connection(url, timeoutMillis);
    }
}
