/*
 * Places the caller's JViewer in the centre of a BorderLayout panel, with a left-aligned row
 * holding the record split button beneath it, and exposes both parts through recordButton and
 * getViewerControl.
 */
package uk.org.minerio.swing;

import java.awt.*;
import javax.swing.JPanel;

/** The viewer with its controls below it. */
public class ControlSet extends JPanel {
    public final JVideoRecordSplitButton recordButton;
    private final JViewer viewer;

    public ControlSet(JViewer viewer, JVideoRecordSplitButton recordButton) {
        super(new BorderLayout());
        this.viewer = viewer;
        this.recordButton = recordButton;
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT));
        controls.add(recordButton);
        add(viewer, BorderLayout.CENTER);
        add(controls, BorderLayout.SOUTH);
    }

    public JViewer getViewerControl() {
        return viewer;
    }
}
