package uk.org.minerio.io.file;

import java.io.*;

/** One record of a PAR stream: a picture, a comment or some audio from the unit. */
public final class Record {
    public static final int IMAGE = 0, COMMENT = 1, AUDIO = 2;

    public final long time;
    public final int camera, type;
    public final byte[] data;

    public Record(long time, int camera, int type, byte[] data) {
        this.time = time;
        this.camera = camera;
        this.type = type;
        this.data = data;
    }

    /** Reads the next record, or null at the end of the stream. */
    public static Record read(DataInputStream in) throws IOException {
        long time;
        try {
            time = in.readLong();
        } catch (EOFException e) {
            return null;
        }
        int camera = in.readByte(), type = in.readByte();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return new Record(time, camera, type, data);
    }

    public void write(DataOutputStream out) throws IOException {
        out.writeLong(time);
        out.writeByte(camera);
        out.writeByte(type);
        out.writeInt(data.length);
        out.write(data);
    }
}
