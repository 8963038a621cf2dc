package uk.org.minerio.io.file;

import java.io.*;

/** One PAR file of a recording, read record by record from its start. */
public final class PartitionFile {
    private final File file;
    private DataInputStream in;

    public PartitionFile(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public String getAbsolutePath() {
        return file.getAbsolutePath();
    }

    /** The next record, or null at the end of the file. */
    public Record read() throws IOException {
        if (in == null) in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        return Record.read(in);
    }

    /** Closes the file; the next read starts again from its first record. */
    public void close() {
        try {
            if (in != null) in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        in = null;
    }
}
