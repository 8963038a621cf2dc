package uk.org.minerio.swing;

import uk.org.minerio.control.*;

/** A request to a unit and what is done with its answer. */
public abstract class HttpTask {
    final ConnectionFactory factory;
    final int timeout;

    public HttpTask(ConnectionFactory factory, int timeout) {
        this.factory = factory;
        this.timeout = timeout;
    }

    public abstract void onSuccessfulConnection(Connection conn);
}
