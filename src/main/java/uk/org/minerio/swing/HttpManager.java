package uk.org.minerio.swing;

import java.io.IOException;
import java.util.List;
import uk.org.minerio.control.Connection;

/** Runs HTTP tasks one after another, and can abort the one running. */
public final class HttpManager {
    private Connection current;
    private boolean aborted;

    /** Runs the tasks in turn; false when a connection fails or the tasks are aborted. */
    public boolean isSuccessful(List<HttpTask> tasks) throws InterruptedException {
        aborted = false;
        for (HttpTask task : tasks) {
            if (Thread.interrupted()) throw new InterruptedException();
            Connection connection;
            try {
                connection = task.factory.connect(task.timeout);
            } catch (IOException e) {
                System.err.println(e);
                return false;
            }
            synchronized (this) {
                current = connection;
                if (aborted) connection.close();
            }
            try {
                task.onSuccessfulConnection(connection);
            } finally {
                connection.close();
            }
            if (aborted) return false;
        }
        return true;
    }

    /** Closes the connection in use. */
    public synchronized void abort() {
        aborted = true;
        if (current != null) current.close();
    }
}
