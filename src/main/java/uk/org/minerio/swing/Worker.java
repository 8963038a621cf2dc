package uk.org.minerio.swing;

import javax.swing.SwingUtilities;

/** Work done off the event thread, followed by afterDone on it. */
public abstract class Worker {
    protected abstract void doInBackground() throws Exception;

    /** Runs on the event thread once doInBackground has ended, also when it threw. */
    public void afterDone() {
    }

    public void execute() {
        new Thread(() -> {
            try {
                doInBackground();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            SwingUtilities.invokeLater(this::afterDone);
        }).start();
    }
}
