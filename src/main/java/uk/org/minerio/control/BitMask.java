package uk.org.minerio.control;

/** A set of cameras, bit 0 standing for the first camera. */
public final class BitMask {
    private final long bits;

    public BitMask(long bits) {
        this.bits = bits;
    }

    public long toLong() {
        return bits;
    }
}
