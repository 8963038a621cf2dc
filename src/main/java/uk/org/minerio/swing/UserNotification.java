package uk.org.minerio.swing;

import fj.data.Option;
import java.awt.Component;
import javax.swing.JOptionPane;

/** Tells the user of a long job's progress, on the event thread, and asks the user's choices. */
public final class UserNotification {
    private final Component parent;
    private final JStatusBar statusBar;
    private final int from, to;

    public UserNotification(Component parent, JStatusBar statusBar) {
        this(parent, statusBar, 0, 100);
    }

    private UserNotification(Component parent, JStatusBar statusBar, int from, int to) {
        this.parent = parent;
        this.statusBar = statusBar;
        this.from = from;
        this.to = to;
    }

    /** Shows a modal message; null only clears the status message. */
    public void notify(String message) {
        onEdt(() -> {
            statusBar.setMainMessage(message == null ? " " : message);
            if (message != null) JOptionPane.showMessageDialog(parent, message);
            return null;
        });
    }

    public void progress(int percent, String message) {
        onEdt(() -> {
            statusBar.setShowProgress(true);
            statusBar.setProgress(from + percent * (to - from) / 100);
            statusBar.setMainMessage(message);
            return null;
        });
    }

    /** A notification whose progress from 0 to 100 stands for from..to of this one. */
    public UserNotification subProgress(int from, int to) {
        return new UserNotification(parent, statusBar, this.from + from * (this.to - this.from) / 100, this.from + to * (this.to - this.from) / 100);
    }

    public Option<String> chooseOneOf(String title, String[] options) {
        return Option.fromNull((String) onEdt(() -> JOptionPane.showInputDialog(parent, title, title, JOptionPane.QUESTION_MESSAGE, null, options, options[0])));
    }

    private static <T> T onEdt(java.util.function.Supplier<T> work) {
        return new EDT.Task<T>() {
            @Override
            protected T runOnEdt() {
                return work.get();
            }
        }.waitFor();
    }
}
