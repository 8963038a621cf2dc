package uk.org.minerio.observer;

import java.awt.BorderLayout;
import javax.swing.*;
import javax.swing.tree.DefaultMutableTreeNode;

/** The tree of sites with the unit, and the unit's child panel below it. */
class JSiteTreePanel extends JPanel {
    private final JPanel childPanel;

    JSiteTreePanel(String unit, JPanel childPanel) {
        super(new BorderLayout());
        this.childPanel = childPanel;
        DefaultMutableTreeNode sites = new DefaultMutableTreeNode("Sites");
        sites.add(new DefaultMutableTreeNode(unit));
        add(new JScrollPane(new JTree(sites)), BorderLayout.CENTER);
        add(childPanel, BorderLayout.SOUTH);
    }

    boolean isChildPanelVisible() {
        return childPanel.isShowing();
    }
}
