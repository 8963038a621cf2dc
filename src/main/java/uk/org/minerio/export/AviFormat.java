package uk.org.minerio.export;

/** Motion JPEG in an AVI file, for media players. */
public final class AviFormat extends ExportFormat {
    @Override
    public String[] arguments() {
        return new String[] { "-c:v", "mjpeg", "-q:v", "3", "-f", "avi" };
    }
}
