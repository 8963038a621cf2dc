/*
 * Builds maps from local files to paths on an evidence disc: the running program's jar and a
 * README at the root, and video files under video/. The maps have the shape that MkIsoFs.from
 * takes.
 */
package uk.org.minerio.export.media;

import java.io.*;
import java.net.URLDecoder;
import java.nio.file.*;
import java.util.*;
import uk.org.minerio.util.ResourceHelper;

/** Lays out an evidence disc: each file mapped to its path on the disc. */
public final class WindowsMediaExportHandler {
    /** The program's own jar, and its README. */
    public Map<File, String> createObserver() throws IOException {
        Map<File, String> locations = new HashMap<>();
        // The code source location is a URL path, so escapes such as %20 are decoded back into the
        // real file name.
        locations.put(new File(URLDecoder.decode(getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8")), "MineRioObserVer.jar");
        // The README is a bundled resource, so it is copied into a temporary file, deleted when
        // the program exits, to give it a real path.
        File readme = File.createTempFile("README", ".txt");
        readme.deleteOnExit();
        try (InputStream in = ResourceHelper.getInputStream("uk/org/minerio/export/media/README.txt")) {
            Files.copy(in, readme.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        locations.put(readme, "README.txt");
        return locations;
    }

    public Map<File, String> copyVideoFiles(List<String> files) {
        Map<File, String> locations = new HashMap<>();
        for (String name : files) locations.put(new File(name), "video/" + new File(name).getName());
        return locations;
    }
}
