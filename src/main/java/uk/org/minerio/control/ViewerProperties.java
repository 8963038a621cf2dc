package uk.org.minerio.control;

import java.io.File;

/** The properties that the viewer fires. */
public final class ViewerProperties {
    public static final Property<File> parLogDirectory = new Property<>("parLogDirectory");
    public static final Property<File> parLogReplayState = new Property<>("parLogReplayState");

}
