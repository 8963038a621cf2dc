/*
 * Asks ffmpeg for its DVD preset that matches the chosen television standard.
 */
package uk.org.minerio.export;

import java.util.Locale;

/** MPEG-2 for DVD-Video. */
public final class Mpeg2Format extends ExportFormat {
    public final PalOrNtsc palOrNtsc;

    public Mpeg2Format(PalOrNtsc palOrNtsc) {
        this.palOrNtsc = palOrNtsc;
    }

    @Override
    public String[] arguments() {
        // PAL gives "-target pal-dvd"; the English locale keeps the lowercasing apart from the
        // default locale.
        return new String[] { "-target", palOrNtsc.name().toLowerCase(Locale.ENGLISH) + "-dvd" };
    }
}
