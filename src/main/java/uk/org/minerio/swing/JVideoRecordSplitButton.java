/*
 * Places a Record toggle beside an arrow button that pops up a menu. Toggling starts or stops
 * recording on the viewer and fires a record property change. The menu items use the shared
 * chooser to pick the viewer's log directory or a PAR file to replay.
 */
package uk.org.minerio.swing;

import java.awt.BorderLayout;
import javax.swing.*;
import javax.swing.filechooser.FileNameExtensionFilter;
import uk.org.minerio.control.Property;

/** The Record toggle, with an arrow for the log directory and for replaying a log. */
public class JVideoRecordSplitButton extends JPanel {
    /**
     * Its name is the property name that listeners of this panel receive when Record is toggled.
     */
    public static final Property<Boolean> record = new Property<>("record");

    public final JToggleButton recordButton = new JToggleButton("Record");
    public final JPopupMenu menu = new JPopupMenu();

    public JVideoRecordSplitButton(JViewer viewer, JFileChooser chooser) {
        super(new BorderLayout());
        recordButton.addActionListener(e -> {
            boolean on = recordButton.isSelected();
            viewer.setRecording(on);
            // The old value is always the opposite of the new one, so the event is never dropped
            // as an unchanged value.
            firePropertyChange(record.name, !on, on);
        });
        JButton arrow = new JButton("\u25BE");
        arrow.addActionListener(e -> menu.show(arrow, 0, arrow.getHeight()));
        menu.add("Log directory...").addActionListener(e -> {
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) viewer.setParLogDirectory(chooser.getSelectedFile());
        });
        menu.add("Replay log...").addActionListener(e -> {
            chooser.resetChoosableFileFilters();
            chooser.setFileFilter(new FileNameExtensionFilter("PAR logs", "par"));
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            // The chooser's filter is reset to PAR logs here, because the same chooser may still
            // carry another caller's filter.
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) viewer.replay(chooser.getSelectedFile());
        });
        add(recordButton, BorderLayout.CENTER);
        add(arrow, BorderLayout.EAST);
    }
}
