package uk.org.minerio.export;

/** A video format that ffmpeg makes. */
public abstract class ExportFormat {
    /** ffmpeg's output arguments for this format. */
    public abstract String[] arguments();
}
