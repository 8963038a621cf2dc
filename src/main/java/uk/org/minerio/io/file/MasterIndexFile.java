package uk.org.minerio.io.file;

import java.io.*;
import java.util.*;

/** The partition files of one recording, read as one stream of records. */
public final class MasterIndexFile {
    private final PartitionFile[] files;
    private int current;

    /** A folder stands for the .par files in it, in name order. */
    public MasterIndexFile(File... files) {
        List<PartitionFile> list = new ArrayList<>();
        for (File file : files) {
            File[] pars = file.listFiles((dir, name) -> name.toLowerCase().endsWith(".par"));
            if (pars == null) {
                list.add(new PartitionFile(file));
            } else {
                Arrays.sort(pars);
                for (File par : pars) list.add(new PartitionFile(par));
            }
        }
        this.files = list.toArray(new PartitionFile[0]);
    }

    public PartitionFile[] getFiles() {
        return files;
    }

    /** The next record across the files, or null after the last one. */
    public Record read() throws IOException {
        for (; current < files.length; current++) {
            Record record = files[current].read();
            if (record != null) return record;
        }
        return null;
    }

    /** Closes every file, so that the next read starts again from the first record. */
    public void closeAll() {
        for (PartitionFile file : files) file.close();
        current = 0;
    }
}
