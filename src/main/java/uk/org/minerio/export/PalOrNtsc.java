package uk.org.minerio.export;

/** The television standards of DVD-Video. */
public enum PalOrNtsc {
    PAL, NTSC
}
