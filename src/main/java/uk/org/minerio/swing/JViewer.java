/*
 * connect and setPaused both call reconnect, which bumps a run counter, closes the current
 * connection and clears the pictures. Unless the viewer is paused or has no host, reconnect then
 * starts a thread that reads records from the host's /replay.cgi stream and retries after the
 * connection timeout. Each record goes to received, which appends it to the recording file when
 * one is open, decodes images into the per-camera map that paintComponent lays out as a grid,
 * passes comments to listeners, and notes audio tied to a camera. The log directory and the replay
 * choice are only reported as property changes.
 */
package uk.org.minerio.swing;

import fj.data.Option;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.swing.JComponent;
import uk.org.minerio.control.*;
import uk.org.minerio.event.*;
import uk.org.minerio.io.file.Record;

/** Shows a unit's live pictures, each camera's latest in a grid, and records what it receives. */
public class JViewer extends JComponent {
    /**
     * Sorted by camera number, so the grid shows cameras in order; concurrent because the reader
     * thread writes to it while painting reads it.
     */
    private final Map<Integer, BufferedImage> pictures = new ConcurrentSkipListMap<>();
    private final List<CommentListener> commentListeners = new CopyOnWriteArrayList<>();
    private Option<Host> host = Option.none();
    private File parLogDirectory;
    private DataOutputStream recording;
    private Connection connection;
    private boolean paused, associatedAudio;
    /**
     * Identifies the latest reconnect; a reader thread keeps going only while this still equals
     * the number it was started with.
     */
    private int run;

    public JViewer() {
        setPreferredSize(new Dimension(640, 480));
    }

    public Protocol getProtocol() {
        return Protocol.HTTP;
    }

    public Option<Host> getHost() {
        return host;
    }

    public int getConnectionTimeout() {
        // Used both as the connect timeout and as the pause before each retry.
        return 5000;
    }

    public boolean isAssociatedAudio() {
        return associatedAudio;
    }

    public void addCommentListener(CommentListener listener) {
        commentListeners.add(listener);
    }

    public void connect(Host host) {
        this.host = Option.some(host);
        reconnect();
    }

    /** A paused viewer drops its connection; resuming opens it again. */
    public void setPaused(boolean paused) {
        this.paused = paused;
        reconnect();
    }

    public void setParLogDirectory(File directory) {
        File old = parLogDirectory;
        parLogDirectory = directory;
        firePropertyChange(ViewerProperties.parLogDirectory.name, old, directory);
    }

    public void replay(File parFile) {
        firePropertyChange(ViewerProperties.parLogReplayState.name, null, parFile);
    }

    /** While recording, every record received is appended to a new file in the log directory. */
    public synchronized void setRecording(boolean record) {
        try {
            if (recording != null) recording.close();
            // Each start opens a new file named after the current time in ms, such as
            // 1700000000000.par, after closing the previous one; with no log directory set, the
            // name is resolved against the working directory.
            recording = record ? new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(parLogDirectory, System.currentTimeMillis() + ".par")))) : null;
        } catch (IOException e) {
            e.printStackTrace();
            recording = null;
        }
    }

    /** Ends the connection in use and, unless paused, reads the host's live stream on a new thread. */
    private synchronized void reconnect() {
        // Incrementing first makes any older reader thread see a different number and leave its
        // loop.
        int thisRun = ++run;
        if (connection != null) connection.close();
        pictures.clear();
        repaint();
        if (paused || host.isNone()) return;
        // The mask selects all 64 cameras and audmode=inline asks for audio as well; with no start
        // in the query, a ReplayServer treats the request as live and paces it.
        String url = getProtocol().prependTo(Hosts.toString.f(host.some())) + "/replay.cgi?mask=ffffffffffffffff&audmode=inline";
        new Thread(() -> {
            while (run == thisRun) {
                try {
                    Connection c = ConnectionFactories.fromURL(new URL(url)).connect(getConnectionTimeout());
                    synchronized (this) {
                        // A reconnect may have come while this thread was connecting; the late
                        // connection is then closed rather than replacing the newer one, and the
                        // read below fails quietly because run has moved on.
                        if (run != thisRun) c.close();
                        else connection = c;
                    }
                    DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
                    for (Record r; run == thisRun && (r = Record.read(in)) != null; ) received(r);
                } catch (IOException e) {
                    if (run == thisRun) System.err.println(e);
                }
                try {
                    // The pause also follows a stream that ended normally, so a host that closes
                    // at once is retried at most once every 5 s.
                    Thread.sleep(getConnectionTimeout());
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    private void received(Record r) throws IOException {
        synchronized (this) {
            // Synchronized with setRecording, so a record is never written to a stream that is
            // being closed or replaced.
            if (recording != null) r.write(recording);
        }
        if (r.type == Record.IMAGE) {
            BufferedImage picture = ImageIO.read(new ByteArrayInputStream(r.data));
            // ImageIO.read gives null for data it cannot decode; such a record leaves that
            // camera's previous picture in place.
            if (picture != null) pictures.put(r.camera, picture);
            repaint();
        } else if (r.type == Record.COMMENT) {
            CommentEvent event = new CommentEvent(this, new String(r.data, StandardCharsets.UTF_8));
            for (CommentListener listener : commentListeners) listener.processCommentEvent(event);
        } else if (r.camera >= 0) {
            // Any other record type with a camera number of 0 or more counts as camera audio;
            // nothing in this class clears the flag again.
            associatedAudio = true;
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(Color.black);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Columns are ceil(sqrt(n)), and rows are just enough to hold n pictures: 5 pictures give
        // 3 columns and 2 rows, each cell a third of the width and half of the height. With no
        // pictures the panel stays black.
        int columns = (int) Math.ceil(Math.sqrt(pictures.size())), i = 0;
        if (columns == 0) return;
        int rows = (pictures.size() + columns - 1) / columns, w = getWidth() / columns, h = getHeight() / rows;
        for (BufferedImage picture : pictures.values()) g.drawImage(picture, i % columns * w, i++ / columns * h, w, h, null);
    }
}
