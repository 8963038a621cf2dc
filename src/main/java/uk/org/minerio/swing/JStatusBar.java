/*
 * Fills the panel with a message label and puts a 0..100 progress bar, hidden until
 * setShowProgress(true), on its right; the label starts as a single space, which gives it a text
 * height before any message is set.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import javax.swing.*;

/** A message with a progress bar beside it. */
public class JStatusBar extends JPanel {
    private final JLabel message = new JLabel(" ");
    private final JProgressBar progress = new JProgressBar(0, 100);

    public JStatusBar() {
        super(new BorderLayout());
        add(message, BorderLayout.CENTER);
        add(progress, BorderLayout.EAST);
        progress.setVisible(false);
    }

    public void setMainMessage(String text) {
        message.setText(text);
    }

    public void setShowProgress(boolean show) {
        progress.setVisible(show);
    }

    public void setProgress(int percent) {
        progress.setValue(percent);
    }
}
