/*
 * Builds cdrecord options and runs cdrecord, or through run any other tool, as a child process
 * whose merged output is read line by line. Lines that match the tool's progress pattern are
 * turned into a percentage and passed, with the trimmed line, to the caller's effect. The whole
 * output is returned once the process exits with status zero; any other status throws an
 * IOException.
 */
package uk.org.minerio.dvd;

import fj.*;
import java.awt.Component;
import java.io.*;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;

/** Runs cdrecord, which writes disc images and lists the disc writers. */
public final class CdRecord {
    public static final String eject = "-eject", v = "-v", scanbus = "-scanbus";
    private static final Pattern TRACK = Pattern.compile("Track \\d+:\\s*(\\d+) of\\s*(\\d+) MB written");

    public static String dev(String device) {
        return "dev=" + device;
    }

    public static String iso(File image) {
        return image.getAbsolutePath();
    }

    public static String cdRecord(Component component, Effect<P2<Integer, String>> effect, String... options) throws IOException, InterruptedException {
        // A line such as "Track 01: 120 of 4400 MB written" gives 120 * 100 / 4400 = 2 in
        // whole-number division; the max of 1 keeps a zero total from dividing by zero.
        return run(effect, TRACK, m -> (int) (Long.parseLong(m.group(1)) * 100 / Math.max(1, Long.parseLong(m.group(2)))), "cdrecord", options);
    }

    /** Runs a tool, reports each line that matches progress, and fails on a non-zero exit. */
    static String run(Effect<P2<Integer, String>> effect, Pattern progress, Function<Matcher, Integer> percent, String tool, String... options) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(options));
        command.add(0, tool);
        // Standard error is merged into standard output, so progress on either stream is matched
        // and one reader drains both.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        StringBuilder output = new StringBuilder();
        // Carriage returns split lines too, so progress rewritten in place on one terminal line
        // arrives as separate lines; runs of line ends collapse, so blank lines are left out of
        // the returned output.
        try (Scanner lines = new Scanner(process.getInputStream()).useDelimiter("[\r\n]+")) {
            while (lines.hasNext()) {
                String line = lines.next();
                output.append(line).append('\n');
                Matcher m = progress.matcher(line);
                if (m.find()) effect.e(P.p(percent.apply(m), line.trim()));
            }
        }
        // Waiting only after the output has been read to its end keeps the tool from stalling on a
        // full output pipe.
        waitFor(process, tool);
        return output.toString();
    }

    /** Waits for a tool to end, and fails on a non-zero exit. */
    public static void waitFor(Process process, String tool) throws IOException, InterruptedException {
        if (process.waitFor() != 0) throw new IOException(tool + " failed with exit code " + process.exitValue());
    }
}
