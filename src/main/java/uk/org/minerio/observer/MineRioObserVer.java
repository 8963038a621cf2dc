/*
 * Starts the program: main sends standard output and error to log files under ~/.minerio, then
 * builds the main window on the event thread for the unit named by the first argument. The
 * constructor lays out the site tree, controls and menus, wires one property change handler to
 * both the viewer and the record button, shows the frame, and only then connects the viewer to the
 * unit. handleReplayServerConnection swaps the unit for a local replay server, and replaying tells
 * a new download dialog whether replayed footage can be exported.
 */
package uk.org.minerio.observer;

import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.io.*;
import java.nio.file.Files;
import java.util.zip.*;
import javax.swing.*;
import uk.org.minerio.control.*;
import uk.org.minerio.replayserver.*;
import uk.org.minerio.swing.*;

/** The program: its main window on one camera unit, given as "host:port". */
public final class MineRioObserVer {
    /**
     * Set by the constructor; the download dialog takes it as its parent.
     */
    static JFrame frame;
    static final String ZIP_FILES = "Zip files";
    static final String CANNOT_CREATE_THE_SELECTED_FILE_XX = "Cannot create the selected file: %s";
    static final int replayServerPort = 8081;

    final ObserverProperties properties = new ObserverProperties();
    final JFileChooser chooser = new JFileChooser(properties.videoDirectory.get());
    final JViewer viewer = new JViewer();
    final ControlSet controlSet = new ControlSet(viewer, new JVideoRecordSplitButton(viewer, chooser));
    final EdpPanel edpPanel = new EdpPanel();
    private final JSiteTreePanel siteTreePanel;
    final MapDialog dialog;
    /** What is being replayed, or null while the viewer shows the unit. */
    ReplayServerParameters replaying;
    private ReplayServer replayServer;

    MineRioObserVer(Host unit) {
        // frame is set first, as the dialogs built here and later take it as their parent.
        frame = new JFrame("MineRio ObserVer");
        siteTreePanel = new JSiteTreePanel(Hosts.toString.f(unit), edpPanel);
        dialog = new MapDialog(this, frame, "Map");
        viewer.setParLogDirectory(properties.parLogDirectory.get());
        // One handler serves both sources, so it sees changes from the viewer and from the record
        // button alike.
        PropertyChangeListener handler = new VideoButtonPropertyChangeHandler(this);
        viewer.addPropertyChangeListener(handler);
        controlSet.recordButton.addPropertyChangeListener(handler);

        JMenu file = new JMenu("File"), view = new JMenu("View");
        file.add("Save logs as Zip...").addActionListener(new SaveZipAction());
        // Each choice builds a fresh dialog, so its replay export box reflects whether a replay is
        // running at that moment.
        file.add("Download...").addActionListener(e -> new JDownloadDialog(this).showDialog());
        view.add("Map...").addActionListener(e -> dialog.showDialog());
        JMenuBar menus = new JMenuBar();
        menus.add(file);
        menus.add(view);
        frame.setJMenuBar(menus);
        frame.add(siteTreePanel, BorderLayout.WEST);
        frame.add(controlSet, BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
        viewer.connect(unit);
    }

    public static void main(String[] args) throws IOException {
        // The folder must exist before the log files are opened; each start truncates both logs,
        // and autoflush writes each println at once.
        directory().mkdirs();
        System.setOut(new PrintStream(new FileOutputStream(stdOutLocation()), true));
        System.setErr(new PrintStream(new FileOutputStream(stdErrLocation()), true));
        // args[0] must be "name:port", split by Hosts.parse at the last colon.
        SwingUtilities.invokeLater(() -> new MineRioObserVer(Hosts.parse(args[0])));
    }

    /** The folder of the settings file and the logs, ~/.minerio. */
    static File directory() {
        return new File(System.getProperty("user.home"), ".minerio");
    }

    static File stdOutLocation() {
        return new File(directory(), "stdOut.log");
    }

    static File stdErrLocation() {
        return new File(directory(), "stdErr.log");
    }

    /**
     * Writes one zip entry named name that holds the whole file, closing the entry so the next one
     * can follow.
     */
    static void writeZip(ZipOutputStream zip, String name, File file) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }

    JViewer getJViewer() {
        return viewer;
    }

    JSiteTreePanel getJSiteTreePanel() {
        return siteTreePanel;
    }

    /** Replays in place of the unit: a new ReplayServer, and the viewer connected to it. */
    void handleReplayServerConnection(ReplayServerParameters rsp) {
        // The old server is stopped and both fields cleared first, so a failed start leaves no
        // server recorded and nothing marked as replaying.
        if (replayServer != null) replayServer.stop();
        replayServer = null;
        replaying = null;
        try {
            ReplayServer server = new ReplayServer(rsp);
            server.start();
            replayServer = server;
            replaying = rsp;
            // The viewer is pointed at the replay server on this machine, at the parameters' port,
            // as it would be at a unit.
            viewer.connect(new Host("localhost", rsp.getPort()));
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(frame, "Cannot replay: " + e.getMessage());
        }
    }
}
