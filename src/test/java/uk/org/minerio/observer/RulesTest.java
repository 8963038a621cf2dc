/*
 * Checks the rules the observer's jobs depend on. Versions are ordered by comparing segments, and
 * degree-minute-second text becomes decimal degrees and then a point on the map. The replay
 * server's query filters decide which records it keeps, and a folder of PAR files is read back in
 * time order.
 */
package uk.org.minerio.observer;

import java.awt.*;
import java.awt.geom.Point2D;
import java.io.*;
import java.net.URI;
import java.nio.file.Files;
import org.junit.Test;
import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.io.file.*;
import uk.org.minerio.io.file.Record;
import uk.org.minerio.replayserver.ReplayServer;

import static org.junit.Assert.*;
import static uk.org.minerio.observer.Version.version;

/** The rules that the jobs rest on. */
public class RulesTest {
    @Test
    public void versionsCompareSegmentBySegment() {
        assertTrue(version("1.2.3").isLaterThan(version("1.2")));
        // A release counts as later than the -SNAPSHOT build of the same number, but not the other
        // way round.
        assertTrue(version("1.2.0").isLaterThan(version("1.2.0-SNAPSHOT")));
        assertFalse(version("1.2.0-SNAPSHOT").isLaterThan(version("1.2.0")));
        assertTrue(version("1.10").isLaterThan(version("1.9")));
        assertFalse(version("1.b").isLaterThan(version("1.a")));
        assertFalse(version("1.01").isLaterThan(version("1.1")));
    }

    @Test
    public void positionsAreReadFromCommentsAndPlacedOnTheMercatorMap() {
        MapDialog dialog = new MapDialog(null, null, "Map");
        // Worked number: 53 + 19/60 + 57.97/3600 = 53 + 0.316667 + 0.016103 = 53.33277. The W in
        // the next line makes 2.641375 negative.
        assertEquals(53.33277, dialog.latOrLongToDouble("53:19:57.97N"), 1e-5);
        assertEquals(-2.64138, dialog.latOrLongToDouble("2:38:28.95W"), 1e-5);
        assertThrows(IllegalArgumentException.class, () -> dialog.latOrLongToDouble("53.5N"));
        CommentEvent gps = new CommentEvent(this, "GPS LAT=53:19:57.97N LON=2:38:28.95W SPEED=4");
        // The LAT and LON values are taken from the comment as text; a comment without them gives
        // an empty string.
        assertEquals("53:19:57.97N 2:38:28.95W", gps.getLattitude() + " " + gps.getLongitude());
        assertEquals("", new CommentEvent(this, "door opened").getLattitude());
        MapPanel map = new MapPanel(dialog, false);
        map.setZoom(1);
        // At zoom 1 the point (longitude 0, latitude 0) lands at pixel 256,256. The Mercator
        // corner (-180, 85.0511) lands at the origin.
        assertEquals(new Point(256, 256), map.computePosition(new Point2D.Double(0, 0)));
        assertEquals(new Point(0, 0), map.computePosition(new Point2D.Double(-180, 85.0511)));
    }

    /**
     * Asks the server's own filter about a record at 5000 ms with an empty payload, for a query
     * parsed from a URI.
     */
    static boolean wanted(String query, int camera, int type) {
        return ReplayServer.wanted(ReplayServer.query(URI.create("/?" + query)), new Record(5_000, camera, type, new byte[0]));
    }

    @Test
    public void theReplayServerFiltersBySpanMaskAndAudio() {
        // The time 5000 ms is second 5, which lies inside the inclusive span 5..5. With mask=2
        // camera 1 is kept, and with mask=1 it is dropped.
        assertTrue(wanted("mask=2&start=5&end=5", 1, Record.IMAGE));
        assertFalse(wanted("mask=2&start=6&end=9", 1, Record.IMAGE));
        assertFalse(wanted("mask=1", 1, Record.IMAGE));
        assertTrue(wanted("mask=0", -1, Record.COMMENT));
        assertFalse(wanted("mask=2", 1, Record.AUDIO));
        assertTrue(wanted("mask=0&audmode=inline", -1, Record.AUDIO));
        assertFalse(wanted("mask=0&audmode=inline&audio=1", -1, Record.AUDIO));
        assertFalse(wanted("mask=0&audmode=inline&audio=1&audmask=1", 1, Record.AUDIO));
        assertTrue(wanted("mask=0&audmode=inline&audio=2", -1, Record.AUDIO));
    }

    @Test
    public void aFolderIsReadAsItsParFilesInNameOrderAndAgainOnceClosed() throws IOException {
        // The two PAR files are written out of name order, and the text file is not a PAR file.
        File folder = Files.createTempDirectory("partitions").toFile();
        User.par(new File(folder, "2.par"), 2000, 1, Color.red);
        User.par(new File(folder, "1.par"), 1000, 1, Color.red);
        new File(folder, "notes.txt").createNewFile();
        MasterIndexFile index = new MasterIndexFile(folder);
        assertEquals(2, index.getFiles().length);
        long last = 0, count = 0;
        for (Record r; (r = index.read()) != null; count++, last = r.time) assertTrue(r.time >= last);
        // Each file holds one second for one camera: one image, one comment and two audio records.
        // Two files give 8.
        assertEquals(8, count);
        index.closeAll();
        // After closeAll, reading starts again from the earliest record, at 1000.
        assertEquals(1000, index.read().time);
    }
}
