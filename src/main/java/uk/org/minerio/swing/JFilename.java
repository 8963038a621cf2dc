/*
 * Builds a panel with a path text field and a Browse button whose save dialog fills in the field.
 * The chooser is shared with other parts of the program, so each browse resets its filters and
 * selection mode before showing it. getSelectedFile returns the field's text with the extension
 * added when it is missing.
 */
package uk.org.minerio.swing;

import java.awt.Component;
import java.io.File;
import javax.swing.*;
import javax.swing.filechooser.FileFilter;

/** A file name field with a Browse button. */
public final class JFilename {
    public final JPanel component = new JPanel() {
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            // Passes the enabled state on to the field and the button, which JPanel does not do by
            // itself.
            for (Component child : getComponents()) child.setEnabled(enabled);
        }
    };
    private final JTextField field;
    private final String extension;

    public JFilename(String name, FileFilter filter, JFileChooser chooser, String extension) {
        this.extension = extension;
        field = new JTextField(new File(chooser.getCurrentDirectory(), name).getPath(), 20);
        JButton browse = new JButton("Browse...");
        browse.addActionListener(e -> {
            chooser.resetChoosableFileFilters();
            chooser.setFileFilter(filter);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (chooser.showSaveDialog(component) == JFileChooser.APPROVE_OPTION) field.setText(chooser.getSelectedFile().getPath());
        });
        component.add(field);
        component.add(browse);
    }

    /** The path in the field, with the extension added when it is missing. */
    public String getSelectedFile() {
        String name = field.getText();
        // Only the name is lower-cased for the test: with extension ".avi", "clip.AVI" is kept as
        // it is and "clip" becomes "clip.avi".
        return name.toLowerCase().endsWith(extension) ? name : name + extension;
    }
}
