package uk.org.minerio.util;

import java.util.Locale;

/** The kinds of operating system that the program tells apart. */
public enum OperatingSystem {
    Windows, Other;

    public static OperatingSystem getOperatingSystem() {
        return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows") ? Windows : Other;
    }
}
