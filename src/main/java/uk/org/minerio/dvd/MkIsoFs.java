/*
 * Builds mkisofs option groups as string arrays, then runs mkisofs through CdRecord.run with the
 * groups joined in the order given, reporting progress from its "% done" lines.
 */
package uk.org.minerio.dvd;

import fj.*;
import java.io.*;
import java.util.*;
import java.util.regex.Pattern;

/** Runs mkisofs, which makes disc images. */
public final class MkIsoFs {
    /**
     * A line such as "45.67% done" reports 45, as the fraction is cut off when cast to int.
     */
    private static final Pattern DONE = Pattern.compile("(\\d+\\.\\d+)% done");

    public static String[] o(File image) {
        return new String[] { "-o", image.getAbsolutePath() };
    }

    public static String[] r() {
        return new String[] { "-r" };
    }

    public static String[] J() {
        return new String[] { "-J" };
    }

    /** Graft points: each file at its path on the disc. */
    public static String[] from(Map<File, String> locations) {
        List<String> options = new ArrayList<>();
        options.add("-graft-points");
        // Each entry becomes "discPath=absoluteSourcePath", in the map's own iteration order.
        for (Map.Entry<File, String> location : locations.entrySet()) options.add(location.getValue() + "=" + location.getKey().getAbsolutePath());
        return options.toArray(new String[0]);
    }

    public static void mkIsoFs(Effect<P2<Integer, String>> effect, String[]... options) throws IOException, InterruptedException {
        List<String> all = new ArrayList<>();
        for (String[] group : options) all.addAll(List.of(group));
        CdRecord.run(effect, DONE, m -> (int) Double.parseDouble(m.group(1)), "mkisofs", all.toArray(new String[0]));
    }
}
