package uk.org.minerio.export;

/** A video format that ffmpeg makes. */
public abstract class ExportFormat {
    public abstract String[] arguments();
}
