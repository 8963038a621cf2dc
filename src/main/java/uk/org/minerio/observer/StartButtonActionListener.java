/*
 * Handles clicks on the download dialog's start/stop button by reading the dialog's controls and
 * starting one of three downloads: filtered with audio, filtered without audio, or raw. When
 * filtered audio is wanted, it first asks the unit for its fast-forward audio setting in a
 * background Worker. Only after that check does it pick the request suffix passed to
 * downloadPARDataBetween. The listener keeps no state of its own; everything it reads and writes
 * lives on the shared JDownloadDialog. A click while a download is running aborts it instead.
 */
package uk.org.minerio.observer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import uk.org.minerio.control.Connection;
import uk.org.minerio.control.ConnectionFactories;
import uk.org.minerio.control.Hosts;
import uk.org.minerio.swing.HttpTask;
import uk.org.minerio.swing.JViewer;
import uk.org.minerio.swing.Worker;

final class StartButtonActionListener implements ActionListener {
    private final JDownloadDialog jDownloadDialog;

    StartButtonActionListener(JDownloadDialog jDownloadDialog) {
        this.jDownloadDialog = jDownloadDialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // if the downloader is active why are you starting another one
        if (jDownloadDialog.downloadButton.getText().equals(JDownloadDialog.START_DOWNLOAD)) {
            jDownloadDialog.statusBar.setShowProgress(false);
            // When the "everything" option exists and is ticked, no range download starts; the
            // dialog is told directly that downloading is complete.
            if (jDownloadDialog.everything.isSome() && jDownloadDialog.everything.some().isSelected()) {
                jDownloadDialog.onDownloadComplete(true);
            } else {
                jDownloadDialog.statusBar.setMainMessage("Download initializing...");
                // Both picker values must be positive. If either is zero or negative, only the
                // status message changes and nothing is downloaded.
                if (jDownloadDialog.timePicker.getStartDateInMillis() > 0 && jDownloadDialog.timePicker.getEndDateInMillis() > 0) {
                    // Picker values are in milliseconds and the download calls take seconds, so
                    // 1,500,000 ms becomes 1500.
                    long start = jDownloadDialog.timePicker.getStartDateInMillis() / 1000, end = jDownloadDialog.timePicker.getEndDateInMillis() / 1000;

                    jDownloadDialog.pauseViewer.setEnabled(false); //disable pausing/resuming the live view while downloading

                    if (jDownloadDialog.filtered.getModel().isSelected()) { // filtered playback, otherwise raw
                        // getParentFile is null for a bare name such as "clip.par", so no folder
                        // is created in that case.
                        File dir = new File(jDownloadDialog.fileField.getText()).getParentFile();
                        if (dir!=null && !dir.exists()) {
                            dir.mkdirs();
                        }
                        // The same mask selects the cameras and, in hex, fills the audmask
                        // parameter further down.
                        final long bitMask = jDownloadDialog.getCamerasAndAudio().setFilter().toLong();
                        jDownloadDialog.currentFile = new File(jDownloadDialog.fileField.getText());
                        if (jDownloadDialog.noAudio.isSelected()) { // no audio selected
                            jDownloadDialog.downloadPARDataBetween(start, end, bitMask, jDownloadDialog.fileField.getText());
                        } else {
                            JViewer vc = jDownloadDialog.getControlSet().getViewerControl();
                            // The query URL is the viewer's protocol plus host plus
                            // "/variable.cgi?variable=ffwd_audio". A malformed URL goes to the
                            // catch below, which downloads without the audio suffix.
                            try {
                                // apply audio
                                final boolean[] fastAudio = new boolean[1];

                                // ask the unit whether it supports fast-forward audio
                                HttpTask getFfwdAudio = new HttpTask(ConnectionFactories.fromURL(new URL(vc.getProtocol().prependTo(vc.getHost().map(Hosts.toString).orSome((String)null)) + "/variable.cgi?variable=ffwd_audio")), vc.getConnectionTimeout()) {
                                    @Override
                                    public void onSuccessfulConnection(Connection conn) {
                                        try {
                                            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                                            try {
                                                // Only the first reply line is read and split on
                                                // commas. Any field exactly "0" sets the flag, so
                                                // "1,0" sets it but "10,1" does not.
                                                String line = br.readLine();
                                                List<String> values = Arrays.asList(line.split(","));
                                                if(values.contains("0")) fastAudio[0] = true;
                                            } finally {
                                                try {
                                                    br.close();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                new Worker() {

                                    @Override
                                    protected void doInBackground() throws Exception {
                                        try {
                                            // An interruption is only printed, which leaves
                                            // fastAudio false so the PLAY suffix is chosen.
                                            jDownloadDialog.httpManager.isSuccessful(Arrays.asList(getFfwdAudio));
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void afterDone() {
                                        // Associated audio uses channel 1 and any other choice
                                        // uses 2.
                                        int audioChannel = jDownloadDialog.associatedAudio.isSelected() ? 1 : 2;
                                        boolean isAssociatedAudio = vc.isAssociatedAudio();
                                        if(fastAudio[0]) {
                                            // fast-forward audio supported
                                            String suffix = isAssociatedAudio ? "&ffmult=0&audmode=inline&audio=" + audioChannel + "&audmask=" + Long.toHexString(bitMask) : "&ffmult=0&audmode=inline&audio=" + audioChannel;
                                            jDownloadDialog.downloadPARDataBetween(start, end, bitMask, jDownloadDialog.fileField.getText(), suffix);
                                        } else {
                                            String suffix = isAssociatedAudio ? "&control=PLAY&audmode=inline&audio=" + audioChannel + "&audmask=" + Long.toHexString(bitMask) : "&control=PLAY&audmode=inline&audio=" + audioChannel;
                                            jDownloadDialog.downloadPARDataBetween(start, end, bitMask, jDownloadDialog.fileField.getText(), suffix);
                                        }
                                    }
                                }.execute();

                            } catch (MalformedURLException ex) {
                                ex.printStackTrace();
                                // The fallback is the same call used when "no audio" is ticked.
                                jDownloadDialog.downloadPARDataBetween(start, end, bitMask, jDownloadDialog.fileField.getText());
                            }
                        }
                    } else {
                        // Raw downloads treat the text field as a folder, so the whole path is
                        // created rather than its parent.
                        File dir = new File(jDownloadDialog.fileField.getText());
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        jDownloadDialog.downloadRawDataBetween(start, end, jDownloadDialog.fileField.getText());
                    }
                }
            }
        } else { //just abort on stop selected
            // The abort runs inside a Worker rather than directly in this listener.
            new Worker() {

                @Override
                public void doInBackground() {
                    jDownloadDialog.abortDownload();
                }
            }.execute();
        }
    }
}
