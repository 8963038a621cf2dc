package uk.org.minerio.observer;

import java.awt.BorderLayout;
import javax.swing.*;

/** The tree of sites with the unit, and the unit's child panel below it. */
class JSiteTreePanel extends JPanel {
    private final JPanel childPanel;

    JSiteTreePanel(String unit, JPanel childPanel) {
        super(new BorderLayout());
        this.childPanel = childPanel;
        add(new JScrollPane(new JTree(new Object[] { unit })), BorderLayout.CENTER);
        add(childPanel, BorderLayout.SOUTH);
    }

    boolean isChildPanelVisible() {
        return childPanel.isShowing();
    }
}
