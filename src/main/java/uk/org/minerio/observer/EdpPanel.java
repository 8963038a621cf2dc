package uk.org.minerio.observer;

import javax.swing.*;

/**
 * Stand-in for the site's sign-in panel, which this program lacks: only its "Log in" button,
 * which no job signs in with, and whether it is enabled.
 */
class EdpPanel extends JPanel {
    final JButton login = new JButton("Log in");

    EdpPanel() {
        add(login);
    }

    void setLoginEnabled(boolean enabled) {
        login.setEnabled(enabled);
    }
}
