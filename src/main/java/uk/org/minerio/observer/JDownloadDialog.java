/*
 * Shows a form for a time span, cameras, audio mode, output path and exports, and downloads that
 * span from the unit's replay.cgi into PAR files. download turns each request query into an
 * HttpTask that copies records from the response into its file while reporting progress, then a
 * Worker waits on all the tasks through httpManager. onDownloadComplete resets the controls and,
 * on success, passes the downloaded folder or the replayed files, with the camera mask, to the
 * UnifiedExport worker. abortDownload stops the tasks through the same httpManager.
 */
package uk.org.minerio.observer;

import fj.data.Option;
import java.awt.*;
import java.io.*;
import java.net.URL;
import java.util.*;
import java.util.List;
import javax.swing.*;
import uk.org.minerio.control.*;
import uk.org.minerio.io.file.*;
import uk.org.minerio.io.file.Record;
import uk.org.minerio.swing.*;

/** Downloads a span of footage from the unit into PAR files, then runs the ticked exports on it. */
class JDownloadDialog extends MineRioDialog {
    static final String START_DOWNLOAD = "Start download";

    /** The span to download: two dates, the last hour at first. */
    static final class TimePicker {
        /**
         * Both dates are read when the spinners are built: the start is one hour (3 600 000 ms)
         * before that moment, the end is that moment.
         */
        final JSpinner start = spinner(System.currentTimeMillis() - 3_600_000), end = spinner(System.currentTimeMillis());

        private static JSpinner spinner(long millis) {
            JSpinner spinner = new JSpinner(new SpinnerDateModel());
            spinner.setValue(new Date(millis));
            return spinner;
        }

        long getStartDateInMillis() {
            return ((Date) start.getValue()).getTime();
        }

        long getEndDateInMillis() {
            return ((Date) end.getValue()).getTime();
        }
    }

    /** The camera check boxes, Camera 1 to 16, all ticked at first. */
    static final class CamerasAndAudio extends JPanel {
        final JCheckBox[] cameras = new JCheckBox[16];

        CamerasAndAudio() {
            super(new GridLayout(2, 8));
            for (int i = 0; i < cameras.length; i++) add(cameras[i] = new JCheckBox("Camera " + (i + 1), true));
        }

        /**
         * Bit i stands for camera i + 1: with only cameras 1 and 3 ticked the mask is binary 101,
         * that is 5.
         */
        BitMask setFilter() {
            long mask = 0;
            for (int i = 0; i < cameras.length; i++) if (cameras[i].isSelected()) mask |= 1L << i;
            return new BitMask(mask);
        }
    }

    private final MineRioObserVer owner;
    private final CamerasAndAudio camerasAndAudio = new CamerasAndAudio();
    final UnifiedExport unifiedExport;
    final JButton downloadButton = new JButton(START_DOWNLOAD);
    final TimePicker timePicker = new TimePicker();
    final JRadioButton filtered = new JRadioButton("Filtered", true), raw = new JRadioButton("Raw");
    final JRadioButton noAudio = new JRadioButton("No audio", true), associatedAudio = new JRadioButton("Associated audio"),
            unassociatedAudio = new JRadioButton("Unassociated audio");
    /**
     * Defaults to download.par in the system temp folder.
     */
    final JTextField fileField = new JTextField(new File(System.getProperty("java.io.tmpdir"), "download.par").getPath(), 30);
    final JCheckBox pauseViewer = new JCheckBox("Pause live view");
    /**
     * Present only when the owner was replaying at the moment this dialog was built.
     */
    final Option<JCheckBox> everything;
    /**
     * One manager both waits on a download's tasks and aborts them, so abortDownload reaches the
     * download in progress.
     */
    final HttpManager httpManager = new HttpManager();
    /**
     * The folder of the last raw download; onDownloadComplete exports it unless replayed footage
     * is chosen.
     */
    File currentFile;

    JDownloadDialog(MineRioObserVer owner) {
        super(MineRioObserVer.frame, "Download");
        this.owner = owner;
        unifiedExport = new UnifiedExport(owner.chooser);
        everything = owner.replaying == null ? Option.<JCheckBox>none() : Option.some(new JCheckBox("Export everything replayed"));
        // Each group lets only one of its buttons be selected at a time.
        group(filtered, raw);
        group(noAudio, associatedAudio, unassociatedAudio);
        downloadButton.addActionListener(new StartButtonActionListener(this));
        // Ticking the box pauses the live viewer; onDownloadComplete enables the box again.
        pauseViewer.addActionListener(e -> owner.viewer.setPaused(pauseViewer.isSelected()));
    }

    private static void group(JRadioButton... buttons) {
        ButtonGroup group = new ButtonGroup();
        for (JRadioButton button : buttons) group.add(button);
    }

    @Override
    public JPanel getPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(row(new JLabel("From"), timePicker.start, new JLabel("to"), timePicker.end));
        panel.add(camerasAndAudio);
        panel.add(row(filtered, raw));
        panel.add(row(noAudio, associatedAudio, unassociatedAudio));
        panel.add(row(new JLabel("File or folder"), fileField));
        panel.add(row(pauseViewer));
        if (everything.isSome()) panel.add(row(everything.some()));
        panel.add(unifiedExport.newDownloadButtonPanel);
        panel.add(row(downloadButton));
        return panel;
    }

    private static JPanel row(Component... components) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (Component component : components) row.add(component);
        return row;
    }

    CamerasAndAudio getCamerasAndAudio() {
        return camerasAndAudio;
    }

    ControlSet getControlSet() {
        return owner.controlSet;
    }

    void downloadPARDataBetween(long start, long end, long mask, String file) {
        downloadPARDataBetween(start, end, mask, file, "");
    }

    /** Downloads the span's records of the cameras in mask into the file; suffix adds to the request. */
    void downloadPARDataBetween(long start, long end, long mask, String file, String suffix) {
        // The mask is sent in hex, so cameras 1 and 3 give mask=5; the whole request is a single
        // part.
        download(start, end, Map.of("start=" + start + "&end=" + end + "&mask=" + Long.toHexString(mask) + suffix, new File(file)));
    }

    /** Downloads every camera and all audio of the span into the folder, a file for each hour. */
    void downloadRawDataBetween(long start, long end, String folder) {
        currentFile = new File(folder);
        Map<String, File> parts = new HashMap<>();
        // Steps one hour of 3600 at a time with inclusive ends: start 0 and end 7200 give 0-3599,
        // 3600-7199 and 7200-7200, saved as 0.par, 3600.par and 7200.par. The all-ones mask asks
        // for every camera.
        for (long hour = start; hour <= end; hour += 3600) parts.put("start=" + hour + "&end=" + Math.min(end, hour + 3599) + "&mask=ffffffffffffffff&audmode=inline", new File(folder, hour + ".par"));
        download(start, end, parts);
    }

    private void download(long start, long end, Map<String, File> parts) {
        // The same button reads as a stop control until onDownloadComplete sets its text back.
        downloadButton.setText("Stop download");
        UserNotification user = new UserNotification(this, statusBar);
        List<HttpTask> tasks = new ArrayList<>();
        JViewer viewer = getControlSet().getViewerControl();
        try {
            for (Map.Entry<String, File> part : parts.entrySet()) {
                // The URL is the viewer's protocol prefix, its host as "name:port", then
                // /replay.cgi? and the part's query; a malformed URL ends the whole download
                // before any task runs.
                URL url = new URL(viewer.getProtocol().prependTo(viewer.getHost().map(Hosts.toString).orSome((String) null)) + "/replay.cgi?" + part.getKey());
                tasks.add(new HttpTask(ConnectionFactories.fromURL(url), viewer.getConnectionTimeout()) {
                    @Override
                    public void onSuccessfulConnection(Connection conn) {
                        try (DataInputStream in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));
                             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(part.getValue())))) {
                            // Progress goes to the user only when the whole percentage changes,
                            // not for every record.
                            long shown = -1;
                            for (Record r; (r = Record.read(in)) != null; ) {
                                r.write(out);
                                // Record times are divided by 1000 before being set against start
                                // and end: over a span of 3600, a record whose time is (start +
                                // 900) * 1000 gives 900 * 100 / 3600 = 25; the max of 1 guards a
                                // zero-length span.
                                long percent = (r.time / 1000 - start) * 100 / Math.max(1, end - start);
                                if (percent != shown) user.progress((int) (shown = percent), "Downloading " + part.getValue().getName());
                            }
                        } catch (IOException e) {
                            // The override declares no checked exceptions, so read and write
                            // failures are rethrown unchecked.
                            throw new UncheckedIOException(e);
                        }
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
            // No task has started, so the controls are reset at once as for a failed download.
            onDownloadComplete(false);
            return;
        }
        new Worker() {
            private boolean success;

            @Override
            protected void doInBackground() throws InterruptedException {
                // The wait on all tasks sits in doInBackground, and its outcome is kept in success
                // for afterDone to hand on.
                success = httpManager.isSuccessful(tasks);
            }

            @Override
            public void afterDone() {
                onDownloadComplete(success);
            }
        }.execute();
    }

    void abortDownload() {
        httpManager.abort();
    }

    /** Puts the controls back and, after a download, runs the ticked exports on what was downloaded. */
    void onDownloadComplete(boolean success) {
        downloadButton.setText(START_DOWNLOAD);
        pauseViewer.setEnabled(true);
        if (!success) {
            statusBar.setMainMessage("Download stopped");
            return;
        }
        // With "Export everything replayed" ticked, the replayed files are exported in place of
        // the download.
        boolean replayed = everything.isSome() && everything.some().isSelected();
        File[] files = replayed ? owner.replaying.getFiles() : new File[] { currentFile };
        // Only a download under the system temp folder counts as temporary: with temp folder /tmp,
        // a currentFile of /tmp/cam is passed on as temporary, /home/cam is not.
        boolean isTempDelete = !replayed && currentFile.getAbsolutePath().startsWith(new File(System.getProperty("java.io.tmpdir")).getAbsolutePath());
        // MasterIndexFile reads a folder as its .par files in name order, and the camera mask is
        // taken from the check boxes as they stand now.
        unifiedExport.worker(new MasterIndexFile(files), camerasAndAudio.setFilter(), new UserNotification(this, statusBar), this, isTempDelete).execute();
    }
}
