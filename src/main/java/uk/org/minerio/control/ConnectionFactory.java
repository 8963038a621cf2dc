package uk.org.minerio.control;

import java.io.IOException;

/** Opens a connection to a unit. */
public interface ConnectionFactory {
    Connection connect(int timeoutMillis) throws IOException;
}
