/*
 * start builds a working directory under target and points user.home and the temp folder at it. It
 * starts a ReplayServer on port 8091 over two PAR files an hour apart, launches stubs/Unit.java on
 * port 8092, which also answers map tile and address requests, and creates the MineRioObserVer on
 * the event thread. The tests share that one observer and its viewer, so each connects the viewer
 * to the host it needs. Dialogs raised by the tests' clicks consume the answers queued with
 * answer.
 */
package uk.org.minerio.observer;

import java.awt.Color;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipFile;
import org.junit.*;
import uk.org.minerio.control.Host;
import uk.org.minerio.io.file.Record;
import uk.org.minerio.replayserver.*;

import static org.junit.Assert.*;
import static uk.org.minerio.observer.User.*;

/** The program's jobs, on a ReplayServer as the unit, or on the unit stand-in. */
public class ObserverTest {
    /**
     * A fixed time in ms; hour2.par starts exactly 3 600 000 ms after it.
     */
    static final long T0 = 1_700_000_000_000L;
    static File dir, replayFile;
    static Host unit, stand_in;
    static MineRioObserVer observer;
    static javax.swing.JFrame window;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory(new File("target").getAbsoluteFile().toPath(), "work").toFile();
        // Set before the observer is built, so the settings file lands under dir/.minerio and the
        // directory settings default to dir, as later tests check.
        System.setProperty("user.home", dir.getPath());
        System.setProperty("java.io.tmpdir", Files.createDirectory(dir.toPath().resolve("tmp")).toString());
        replayFile = par(new File(dir, "replay.par"), T0, 3, Color.blue);
        ReplayServerParameters rsp = new ReplayServerParameters(new File[] { par(new File(dir, "unit.par"), T0, 4, Color.red, Color.green),
                par(new File(dir, "hour2.par"), T0 + 3_600_000, 1, Color.red) });
        rsp.setPort(8091);
        new ReplayServer(rsp).start();
        unit = new Host("localhost", 8091);
        stand_in = new Host("localhost", 8092);
        // Runs stubs/Unit.java as a single-file program on port 8092, with target/classes on its
        // class path; the shutdown hook ends it with the JVM.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "stubs/Unit.java", "8092").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Set-up waits until a socket to 8092 connects, which means the process is listening.
        await(() -> new java.net.Socket("localhost", 8092).isConnected());
        // Map tiles and reverse address lookups are sent to the process on 8092, with the
        // placeholders filled by the observer.
        System.setProperty("minerio.tiles", "http://localhost:8092/tiles/%d/%d/%d.png");
        System.setProperty("minerio.addresses", "http://localhost:8092/reverse?lat=%s&lon=%s");
        onEdt(() -> observer = new MineRioObserVer(unit));
        window = MineRioObserVer.frame;
    }

    @Test
    public void savesLogsAsZipAndAsksAgainWhenTheFileCannotBeCreated() throws Exception {
        MineRioObserVer.main(new String[] { "localhost:8091" });
        System.out.println("printed Out");
        System.err.println("printed Err");
        File zip = new File(dir, "logs.zip");
        // The first answer is a path in a folder that does not exist, which fails and shows
        // "Cannot create the selected file"; 0 dismisses that message, and the third answer
        // succeeds, with "logs" becoming logs.zip.
        answer(new File("/no/such/folder/logs"), 0, new File(dir, "logs"));
        click(MineRioObserVer.frame, "Save logs as Zip...");
        // The zip must hold exactly stdOut.log and stdErr.log, each with the line printed above.
        await(() -> new ZipFile(zip).size() == 2);
        try (ZipFile z = new ZipFile(zip)) {
            for (String log : new String[] { "Out", "Err" }) assertTrue(new String(z.getInputStream(z.getEntry("std" + log + ".log")).readAllBytes()).contains("printed " + log));
        }
        assertTrue(shown.get(0).startsWith("Cannot create the selected file"));
    }

    @Test
    public void showsEachCamerasLivePicture() {
        onEdt(() -> observer.viewer.connect(unit));
        // Both colours of unit.par must appear, one picture per camera in the viewer's grid.
        await(() -> shows(observer.viewer, Color.red) && shows(observer.viewer, Color.green));
    }

    @Test
    public void recordsWhatIsReceivedWithLoginDisabled() throws Exception {
        File logs = Files.createTempDirectory(dir.toPath(), "logs").toFile();
        onEdt(() -> observer.viewer.setParLogDirectory(logs));
        click(observer.controlSet, "Record");
        // Login must be disabled while recording and enabled again once it stops.
        await(() -> !observer.edpPanel.login.isEnabled());
        // Records for 1.5 s, so some records arrive before recording stops.
        Thread.sleep(1500);
        click(observer.controlSet, "Record");
        await(() -> observer.edpPanel.login.isEnabled());
        assertFalse(records(logs).isEmpty());
    }

    @Test
    public void keepsTheChosenLogDirectory() throws Exception {
        File logs = Files.createTempDirectory(dir.toPath(), "logs").toFile();
        answer(logs);
        click(observer.controlSet.recordButton.menu, "Log directory...");
        // The chosen directory must reach the settings in memory and also the saved file.
        await(() -> observer.properties.parLogDirectory.get().equals(logs));
        assertTrue(Files.readString(new File(dir, ".minerio/observer.properties").toPath()).contains("parLogDirectory"));
    }

    @Test
    public void replaysTheChosenLog() {
        answer(replayFile);
        click(observer.controlSet.recordButton.menu, "Replay log...");
        // Replaying moves the viewer to a local server on port 8081 and shows the blue picture of
        // replay.par; videoDirectory keeps its default, dir, because user.home points there.
        await(() -> observer.viewer.getHost().some().port == 8081 && shows(observer.viewer, Color.blue));
        assertEquals(dir, observer.properties.videoDirectory.get());
    }

    @Test
    public void mapFollowsTheCameraWithItsAddress() {
        // Setting it also rewrites the settings file.
        observer.properties.showStreetAddress.set(true);
        onEdt(() -> observer.viewer.connect(stand_in));
        click(window, "Map...");
        await(() -> observer.dialog.isShowing());
        LocationMapPanel map = (LocationMapPanel) observer.dialog.getContentPane().getComponent(0);
        // The map must first settle above latitude 53 and then move as the camera does, with the
        // status bar giving an address near 53.3.
        await(() -> map.latitude > 53);
        double first = map.latitude;
        await(() -> map.latitude != first && shows(map, new Color(0xE8E4D8)) && shows(map, Color.black));
        String address = status(observer.dialog.statusBar);
        assertTrue(address, address.startsWith("Near 53.3"));
    }

    /**
     * The dialog is built and filled on the event thread; the one-element array carries it out of
     * the lambda.
     */
    static JDownloadDialog download(Host host, long from, long to, File file) {
        JDownloadDialog[] dialog = new JDownloadDialog[1];
        onEdt(() -> {
            observer.viewer.connect(host);
            dialog[0] = new JDownloadDialog(observer);
            dialog[0].showDialog();
            dialog[0].timePicker.start.setValue(new Date(from));
            dialog[0].timePicker.end.setValue(new Date(to));
            dialog[0].fileField.setText(file.getPath());
        });
        return dialog[0];
    }

    static void start(JDownloadDialog dialog, Object... answers) {
        answer(answers);
        click(dialog, JDownloadDialog.START_DOWNLOAD);
        // Without answers the click only starts the download, for tests that stop it or expect
        // none.
        if (answers.length > 0) await(() -> shown.contains("Complete"));
    }

    @Test
    public void downloadsTheTickedCamerasAndTheCommentsOfTheSpan() throws Exception {
        File file = new File(dir, "filtered.par");
        // The span covers two whole seconds; every saved record must lie in [T0+1000, T0+3000),
        // come from camera 0 or have no camera, and not be audio.
        JDownloadDialog d = download(unit, T0 + 1000, T0 + 2999, file);
        d.getCamerasAndAudio().cameras[1].setSelected(false);
        start(d, 0);
        for (Record r : records(file)) assertTrue(r.time >= T0 + 1000 && r.time < T0 + 3000 && r.camera < 1 && r.type != Record.AUDIO);
        assertEquals(4, records(file).size());
    }

    @Test
    public void downloadsAssociatedAudioAtFullSpeedOrTheOtherChannelAtPlaySpeed() throws Exception {
        // Rounded down to a whole second and moved 5 s back, so the two-second span starts on a
        // second boundary in the past.
        long now = System.currentTimeMillis() / 1000 * 1000 - 5000;
        File associated = new File(dir, "associated.par"), other = new File(dir, "other.par");
        JDownloadDialog d = download(stand_in, now, now + 1999, associated);
        await(() -> observer.viewer.isAssociatedAudio());
        d.associatedAudio.setSelected(true);
        d.getCamerasAndAudio().cameras[1].setSelected(false);
        start(d, 0);
        Set<Integer> cameras = new TreeSet<>();
        for (Record r : records(associated)) if (r.type == Record.AUDIO) cameras.add(r.camera);
        // With camera 1 unticked, associated audio gives cameras 0, 2 and 3; the unassociated
        // download below adds -1, audio with no camera.
        assertEquals("[0, 2, 3]", cameras.toString());
        d = download(unit, T0, T0 + 1999, other);
        d.unassociatedAudio.setSelected(true);
        start(d, 0);
        for (Record r : records(other)) if (r.type == Record.AUDIO) cameras.add(r.camera);
        assertEquals("[-1, 0, 2, 3]", cameras.toString());
    }

    @Test
    public void downloadsRawAFileAnHour() throws Exception {
        File folder = new File(dir, "raw");
        JDownloadDialog d = download(unit, T0, T0 + 3_600_999, folder);
        d.raw.setSelected(true);
        start(d, 0);
        // Raw export writes one file per hour, named by its start in seconds, such as
        // 1700000000.par and 1700003600.par.
        assertEquals(new TreeSet<>(List.of(T0 / 1000 + ".par", T0 / 1000 + 3600 + ".par")), new TreeSet<>(List.of(folder.list())));
        assertEquals(24, records(folder).size());
    }

    @Test
    public void stopsADownloadWithoutExporting() throws Exception {
        JDownloadDialog d = download(unit, T0, T0 + 3999, new File(dir, "stopped.par"));
        d.unassociatedAudio.setSelected(true);
        start(d);
        await(() -> d.downloadButton.getText().equals("Stop download"));
        click(d, "Stop download");
        await(() -> d.downloadButton.getText().equals(JDownloadDialog.START_DOWNLOAD) && status(d.statusBar).equals("Download stopped"));
        Thread.sleep(1000);
        // One second later there must still be no dialog, so a stopped download does not go on to
        // export.
        assertNull(dialog());
    }

    @Test
    public void exportsEverythingReplayedWithoutDownloading() throws Exception {
        ReplayServerParameters rsp = new ReplayServerParameters(new File[] { replayFile });
        rsp.setPort(8081);
        // The replay server on 8081 serves only replay.par, which the observer then treats as its
        // connected source.
        onEdt(() -> observer.handleReplayServerConnection(rsp));
        JDownloadDialog[] d = new JDownloadDialog[1];
        onEdt(() -> (d[0] = new JDownloadDialog(observer)).showDialog());
        d[0].everything.some().setSelected(true);
        d[0].unifiedExport.avi.setSelected(true);
        start(d[0], 0);
        assertEquals("mjpeg,3", probe(new File(observer.chooser.getCurrentDirectory(), "export.avi")));
        // After the export the downloaded file is gone.
        assertFalse(new File(d[0].fileField.getText()).exists());
    }

    @Test
    public void aSpanWithoutPositiveDatesOnlyChangesTheMessage() {
        JDownloadDialog d = download(unit, 0, 0, new File(dir, "none.par"));
        start(d);
        // Dates of 0 only change the message, and the button still offers START_DOWNLOAD.
        await(() -> status(d.statusBar).equals("Download initializing..."));
        assertEquals(JDownloadDialog.START_DOWNLOAD, d.downloadButton.getText());
    }
}
