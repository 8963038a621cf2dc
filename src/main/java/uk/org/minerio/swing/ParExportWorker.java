/*
 * doInBackground reads the index twice. The first pass counts the IMAGE records inside [startTime,
 * endTime] to derive a frame rate; the second pipes each such record's data into ffmpeg's standard
 * input as an MJPEG stream and reports progress. For an Mpeg2Format export the video goes to a
 * temporary file, which burn authors with dvdauthor, packs with MkIsoFs and writes with CdRecord
 * to the chosen drive. Other formats are written straight to filename. closeAll is called before
 * and after each pass.
 */
package uk.org.minerio.swing;

import fj.*;
import fj.data.Option;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import uk.org.minerio.dvd.*;
import uk.org.minerio.export.*;
import uk.org.minerio.io.file.*;
import uk.org.minerio.io.file.Record;

/** Makes a video of the pictures in a span of PAR files with ffmpeg; a DVD-Video is then written to disc. */
public class ParExportWorker extends Worker {
    /** What to export and where. */
    public static final class Parameters {
        final MasterIndexFile index;
        final String filename;
        final ExportFormat format;
        final Option<Character> drive;
        /**
         * Milliseconds, compared with Record.time inclusively at both ends; both stay 0 unless set
         * before the worker runs.
         */
        long startTime, endTime;

        public Parameters(MasterIndexFile index, String filename, ExportFormat format, Option<Character> drive) {
            this.index = index;
            this.filename = filename;
            this.format = format;
            this.drive = drive;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }
    }

    private final Parameters p;
    private final UserNotification user;

    public ParExportWorker(Parameters parameters, UserNotification user) {
        this.p = parameters;
        this.user = user;
    }

    @Override
    public void doInBackground() throws IOException, InterruptedException {
        int count = 0;
        long first = Long.MAX_VALUE, last = 0;
        p.index.closeAll();
        for (Record r; (r = p.index.read()) != null; ) {
            if (inSpan(r)) {
                count++;
                first = Math.min(first, r.time);
                // first keeps the smallest time seen, while last is the time of the last matching
                // record read.
                last = r.time;
            }
        }
        p.index.closeAll();
        boolean dvd = p.format instanceof Mpeg2Format;
        File video = dvd ? File.createTempFile("export", ".mpg") : new File(p.filename);
        // Example: 6 pictures across 2 500 ms give round(6000 / 2500) = 2 fps. A span under one
        // second counts as one second, so 3 pictures at the same instant give 3 fps; the rate is
        // at least 1.
        long rate = Math.max(1, Math.round(count * 1000.0 / Math.max(1000, last - first)));
        // "-i -" makes ffmpeg read the concatenated JPEG data from its standard input; the
        // format's own arguments follow, and then the output path.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-f", "mjpeg", "-framerate", "" + rate, "-i", "-"));
        command.addAll(Arrays.asList(p.format.arguments()));
        command.add(video.getPath());
        // ffmpeg's console output is merged and discarded, so nothing has to drain it while data
        // is being written to its input.
        Process ffmpeg = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream out = ffmpeg.getOutputStream()) {
            int done = 0;
            for (Record r; (r = p.index.read()) != null; ) {
                if (!inSpan(r)) continue;
                out.write(r.data);
                // A DVD export gives encoding the first half of the bar and leaves 50..100 for
                // burn, which uses 60..70 and 70..100; for example, 3 of 6 pictures show 25% for a
                // DVD and 50% otherwise.
                user.progress(++done * (dvd ? 50 : 100) / count, "Exporting " + video.getName());
            }
        } finally {
            p.index.closeAll();
        }
        // The try block has already closed ffmpeg's input, giving it end of stream before the
        // wait.
        CdRecord.waitFor(ffmpeg, "ffmpeg");
        if (dvd) burn(video);
    }

    private boolean inSpan(Record r) {
        return r.type == Record.IMAGE && r.time >= p.startTime && r.time <= p.endTime;
    }

    /** Authors the MPEG-2 as VIDEO_TS, makes a DVD-Video image of it and writes that to the drive. */
    private void burn(File mpeg) throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("dvd").toFile(), iso = File.createTempFile("dvd", ".iso");
        iso.deleteOnExit();
        String format = ((Mpeg2Format) p.format).palOrNtsc.name();
        // The first run adds the MPEG file as a title, and the second, with -T, writes the table
        // of contents; both read PAL or NTSC from VIDEO_FORMAT.
        dvdauthor(format, "dvdauthor", "-o", dir.getPath(), "-t", mpeg.getPath());
        dvdauthor(format, "dvdauthor", "-o", dir.getPath(), "-T");
        mpeg.delete();
        MkIsoFs.mkIsoFs(progress(60, 70), new String[] { "-dvd-video" }, MkIsoFs.o(iso), new String[] { dir.getPath() });
        // The drive must be present for a DVD export, since some() is taken without a check.
        System.out.println(CdRecord.cdRecord(null, progress(70, 100), CdRecord.eject, CdRecord.v, CdRecord.dev(String.valueOf(p.drive.some())), CdRecord.iso(iso)));
    }

    private static void dvdauthor(String format, String... command) throws IOException, InterruptedException {
        ProcessBuilder dvdauthor = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        dvdauthor.environment().put("VIDEO_FORMAT", format);
        CdRecord.waitFor(dvdauthor.start(), "dvdauthor");
    }

    private Effect<P2<Integer, String>> progress(int from, int to) {
        UserNotification sub = user.subProgress(from, to);
        return new Effect<P2<Integer, String>>() {
            @Override
            public void e(P2<Integer, String> progress) {
                // The sub-notification maps this 0..100 value into its own slice of the parent
                // bar.
                sub.progress(progress._1(), progress._2());
            }
        };
    }
}
