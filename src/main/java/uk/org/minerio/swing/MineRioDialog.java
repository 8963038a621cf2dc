/*
 * Makes a non-modal dialog whose content is rebuilt on each showDialog: the subclass's panel in
 * the centre and the shared status bar below, packed and centred over the owner.
 */
package uk.org.minerio.swing;

import java.awt.*;
import javax.swing.*;

/** A dialog that shows its panel over a status bar. */
public abstract class MineRioDialog extends JDialog {
    public final JStatusBar statusBar = new JStatusBar();

    public MineRioDialog(Frame frame, String title) {
        super(frame, title, false);
    }

    public abstract JPanel getPanel();

    public void showDialog() {
        // Cleared first, so showing the dialog again replaces the old panel instead of adding a
        // second one.
        getContentPane().removeAll();
        add(getPanel(), BorderLayout.CENTER);
        add(statusBar, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }
}
