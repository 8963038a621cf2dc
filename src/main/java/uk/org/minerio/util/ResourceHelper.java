package uk.org.minerio.util;

import java.io.*;

/** Reads the program's resources from the class path. */
public final class ResourceHelper {

    public static InputStream getInputStream(String path) throws IOException {
        InputStream in = ResourceHelper.class.getClassLoader().getResourceAsStream(path);
        if (in == null) throw new IOException("Missing resource " + path);
        return in;
    }
}
