package uk.org.minerio.swing;

import java.io.IOException;
import java.util.List;
import uk.org.minerio.control.Connection;

/** Runs HTTP tasks one after another, and can abort the one running. */
public final class HttpManager {
    private volatile Connection current;
    private volatile boolean aborted;

    /** Runs the tasks in turn; false when a connection fails or the tasks are aborted. */
    public boolean isSuccessful(List<HttpTask> tasks) throws InterruptedException {
        aborted = false;
        for (HttpTask task : tasks) {
            try {
                current = task.factory.connect(task.timeout);
            } catch (IOException e) {
                System.err.println(e);
                return false;
            }
            try {
                if (!aborted) task.onSuccessfulConnection(current);
            } finally {
                current.close();
            }
            if (aborted) return false;
        }
        return true;
    }

    public void abort() {
        aborted = true;
        if (current != null) current.close();
    }
}
