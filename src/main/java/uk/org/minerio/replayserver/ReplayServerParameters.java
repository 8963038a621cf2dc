package uk.org.minerio.replayserver;

import java.io.File;

/** The files that a ReplayServer serves and its port. */
public final class ReplayServerParameters {
    private final File[] files;
    private int port;

    public ReplayServerParameters(File[] files) {
        this.files = files;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public File[] getFiles() {
        return files;
    }
}
