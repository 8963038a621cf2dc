/*
 * Drives the Swing interface the way a person would, for the tests. A background thread answers
 * file choosers and option panes one after another. It records each option pane's message in the
 * shared shown list, and it waits for each dialog to open and then close. Other helpers find and
 * click buttons or menu items, check painted pixels for a colour, read the status bar, and run
 * ffprobe on a video. par writes PAR files of coloured JPEGs, GPS comments and audio, and records
 * reads files back through MasterIndexFile.
 */
package uk.org.minerio.observer;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.Callable;
import javax.imageio.ImageIO;
import javax.swing.*;
import uk.org.minerio.io.file.Record;

import static org.junit.Assert.assertTrue;

/** Acts as a user would: clicks, answers dialogs, waits for results; and writes PAR files. */
final class User {
    /** The messages that the answered dialogs showed. */
    static final List<String> shown = Collections.synchronizedList(new ArrayList<>());

    /** Answers the next dialogs in turn: a File for a file chooser, else the value (null cancels a choice). */
    static void answer(Object... answers) {
        // Clearing here leaves only the messages from this batch of answers.
        shown.clear();
        new Thread(() -> {
            for (Object answer : answers) {
                // A one-element array lets the lambdas below set the dialog they share.
                JDialog[] dialog = new JDialog[1];
                await(() -> (dialog[0] = dialog()) != null);
                // invokeAndWait makes this thread block until the answer has been applied on the
                // event thread.
                onEdt(() -> {
                    Object content = dialog[0].getContentPane().getComponent(0);
                    // For a file chooser the answer must be a File, or the cast throws.
                    if (content instanceof JFileChooser) {
                        ((JFileChooser) content).setSelectedFile((File) answer);
                        ((JFileChooser) content).approveSelection();
                    } else {
                        JOptionPane pane = (JOptionPane) content;
                        shown.add(String.valueOf(pane.getMessage()));
                        // A pane with no selection values, such as a confirm, takes the answer
                        // directly as its value. A pane with choices closes on null, and otherwise
                        // takes the answer as input and then OK.
                        if (pane.getSelectionValues() == null) pane.setValue(answer);
                        else if (answer == null) pane.setValue(JOptionPane.CLOSED_OPTION);
                        else {
                            pane.setInputValue(answer);
                            pane.setValue(JOptionPane.OK_OPTION);
                        }
                    }
                });
                // Waiting for the dialog to close stops the next answer from going to the same
                // dialog.
                await(() -> !dialog[0].isShowing());
            }
        }).start();
    }

    /**
     * Returns the first showing JDialog whose first content component is a file chooser or an
     * option pane, or null when there is none.
     */
    static JDialog dialog() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof JDialog && ((JDialog) window).getContentPane().getComponentCount() > 0) {
                Component content = ((JDialog) window).getContentPane().getComponent(0);
                if (content instanceof JFileChooser || content instanceof JOptionPane) return (JDialog) window;
            }
        }
        return null;
    }

    static void await(Callable<Boolean> condition) {
        // Polls every 100 ms for up to 30 seconds. An exception from the condition counts as "not
        // yet".
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            try {
                if (condition.call()) return;
                Thread.sleep(100);
            } catch (Exception e) {
                // not yet
            }
        }
        // On timeout, the test fails through JUnit.
        assertTrue("timed out", false);
    }

    static void onEdt(Runnable work) {
        try {
            // invokeAndWait throws an Error when called on the event thread, so onEdt must be
            // called from another thread. Its checked exceptions are rethrown unchecked.
            SwingUtilities.invokeAndWait(work);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String status(JComponent statusBar) {
        // The status bar's first child must be a JLabel.
        return ((JLabel) statusBar.getComponent(0)).getText();
    }

    static String probe(File video) throws Exception {
        // Needs ffprobe on the PATH. It decodes the first video stream and prints the codec name
        // and the counted frames as one comma-separated line.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0", "-show_entries", "stream=codec_name,nb_read_frames", "-of", "csv=p=0", video.getPath()).start();
        return new String(p.getInputStream().readAllBytes()).trim();
    }

    /** Clicks the button or menu item with the text, found in the container or its menus. */
    static void click(Container container, String text) {
        AbstractButton button = find(container, text);
        // invokeLater returns at once, so a modal dialog opened by the click does not block the
        // test thread.
        SwingUtilities.invokeLater(button::doClick);
    }

    static AbstractButton find(Container container, String text) {
        // A menu's items live in its popup, so getMenuComponents is used for a JMenu.
        Component[] children = container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents();
        for (Component child : children) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) return (AbstractButton) child;
            AbstractButton found = child instanceof Container ? find((Container) child, text) : null;
            if (found != null) return found;
        }
        // The search is depth first, and a frame's menu bar is searched only after its contents.
        return container instanceof JFrame ? find(((JFrame) container).getJMenuBar(), text) : null;
    }

    /** Whether the component, painted, shows the colour. */
    static boolean shows(JComponent component, Color colour) {
        // The component needs a nonzero size, since BufferedImage rejects a zero width or height.
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
        onEdt(() -> component.paint(image.getGraphics()));
        for (int rgb : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth())) {
            Color c = new Color(rgb);
            // A pixel matches when the red, green and blue differences sum to under 40. For
            // example, (250,5,5) against pure red sums to 15.
            if (Math.abs(c.getRed() - colour.getRed()) + Math.abs(c.getGreen() - colour.getGreen()) + Math.abs(c.getBlue() - colour.getBlue()) < 40) return true;
        }
        return false;
    }

    /** A PAR file: each second, a picture a camera in its colour, a GPS comment, audio of camera 0 and of none. */
    static File par(File file, long start, int seconds, Color... colours) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Times run from start to start + (seconds-1)*1000. Each second holds one image per
            // colour, one comment and two audio records, so one colour gives 4 records.
            for (long time = start; time < start + seconds * 1000L; time += 1000) {
                for (int camera = 0; camera < colours.length; camera++) {
                    BufferedImage picture = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
                    Graphics g = picture.getGraphics();
                    g.setColor(colours[camera]);
                    g.fillRect(0, 0, 32, 32);
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    ImageIO.write(picture, "jpg", jpeg);
                    new Record(time, camera, Record.IMAGE, jpeg.toByteArray()).write(out);
                }
                new Record(time, -1, Record.COMMENT, "LAT=53:19:57.97N LON=2:38:28.95W".getBytes()).write(out);
                new Record(time, 0, Record.AUDIO, new byte[80]).write(out);
                new Record(time, -1, Record.AUDIO, new byte[80]).write(out);
            }
        }
        return file;
    }

    /**
     * Returns every record in the order MasterIndexFile reads them, then closes the files.
     */
    static List<Record> records(File... files) throws IOException {
        List<Record> records = new ArrayList<>();
        uk.org.minerio.io.file.MasterIndexFile index = new uk.org.minerio.io.file.MasterIndexFile(files);
        for (Record r; (r = index.read()) != null; ) records.add(r);
        index.closeAll();
        return records;
    }
}
