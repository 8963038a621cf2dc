/*
 * Each test writes a temporary PAR file with User.par, ticks one export kind in UnifiedExport,
 * queues dialog answers with answer, and runs the worker as the download dialog would. It then
 * polls with await for the result. Written discs are read back from disc.iso in DISC_DIR; creating
 * the no-writer file there makes the export report that no drive can be found.
 */
package uk.org.minerio.observer;

import java.awt.Color;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.swing.JFileChooser;
import org.junit.*;
import uk.org.minerio.control.BitMask;
import uk.org.minerio.dvd.MkIsoFs;
import uk.org.minerio.io.file.MasterIndexFile;
import uk.org.minerio.swing.*;

import static org.junit.Assert.*;
import static uk.org.minerio.observer.User.*;

/** The exports, run by UnifiedExport.worker as the download dialog runs them, on files in the temp folder. */
public class ExportTest {
    /**
     * DISC_DIR must be set in the environment; both files are looked up in that one folder.
     */
    static final File disc = new File(System.getenv("DISC_DIR"), "disc.iso"), noWriter = new File(disc.getParent(), "no-writer");
    final JStatusBar bar = new JStatusBar();
    File par;
    UnifiedExport export;

    @Before
    public void setUp() throws IOException {
        par = par(Files.createTempFile("export", ".par").toFile(), ObserverTest.T0, 3, Color.red, Color.green);
        export = new UnifiedExport(new JFileChooser(par.getParentFile()));
        // Both files are deleted before each test, so a disc or marker left by one test cannot
        // affect the next.
        disc.delete();
        noWriter.delete();
    }

    void run(Object... answers) {
        answer(answers);
        export.worker(new MasterIndexFile(par), new BitMask(3), new UserNotification(null, bar), null, true).execute();
    }

    String disc() throws IOException {
        // ISO-8859-1 maps every byte to one char, so names such as VIDEO_TS can be searched for in
        // the binary image.
        return new String(Files.readAllBytes(disc.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void aviHasAFrameForEachPictureAndTheDownloadIsDeleted() throws Exception {
        export.avi.setSelected(true);
        run(0);
        // The download is deleted only after the export, so this wait also waits for the AVI.
        await(() -> !par.exists());
        assertEquals("mjpeg,6", probe(new File(par.getParentFile(), "export.avi")));
        assertTrue(shown.contains("Complete"));
    }

    @Test
    public void dvdVideoIsAuthoredAndWritten() throws Exception {
        export.dvd.setSelected(true);
        export.ntsc.setSelected(true);
        run(0, 0);
        await(() -> shown.contains("Complete"));
        assertTrue(disc().contains("VIDEO_TS"));
    }

    @Test
    public void evidenceDiscHoldsTheProgramAndTheFilesAndIsCopiedAgain() throws Exception {
        export.evidenceDisc.setSelected(true);
        run("DVD-RW WRITER", 0, "Yes", "DVD-RW WRITER", 0, "No", 0);
        await(() -> shown.contains("Complete"));
        for (String name : new String[] { "MineRioObserVer.jar", "README.txt", "video", par.getName() }) assertTrue(name, disc().contains(name));
        // The prompt to make another copy must appear twice, matching the "Yes" and the "No" among
        // the answers.
        assertEquals(2, shown.stream().filter(uk.org.minerio.i18n.Common.MAKE_ANOTHER_COPY::equals).count());
    }

    @Test
    public void evidenceDiscEndsWhenTheChoiceIsCancelledOrNoWriterIsFound() throws Exception {
        export.evidenceDisc.setSelected(true);
        run((Object) null);
        // A cancelled choice leaves the progress bar visible, the message cleared to a single
        // space and no dialog shown.
        await(() -> bar.getComponent(1).isVisible() && status(bar).equals(" "));
        assertNull(dialog());
        assertTrue(noWriter.createNewFile());
        run(0);
        await(() -> shown.contains("Cannot find any drives to write to."));
        assertFalse(disc.exists());
        // When no disc can be written, the downloaded PAR file is kept.
        assertTrue(par.exists());
    }

    @Test
    public void aFailingToolGivesItsExitCode() throws Exception {
        assertTrue(assertThrows(IOException.class, () -> MkIsoFs.mkIsoFs(null, new String[] { "/no/such/file" })).getMessage().startsWith("mkisofs failed with exit code"));
    }
}
