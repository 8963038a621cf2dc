/*
 * Holds fixed English labels and messages, mostly for disc writing and export, as constants that
 * other code can share.
 */
package uk.org.minerio.i18n;

/** The English strings shared by the program's parts. */
public final class Common {
    public static final String SELECT_DISC_WRITER = "Select disc writer";
    public static final String EVIDENCE_CD_OR_DVD = "Evidence CD or DVD";
    public static final String AVI_FOR_MEDIA_PLAYERS = "AVI (for media players)";
    public static final String AVI = "AVI files";
    public static final String EXPORT_FORMAT = "Export format";
    public static final String MAKE_SURE_THERE_IS_A_BLANK_DISC_IN_THE_DRIVE_BEFORE_PROCEEDING = "Make sure there is a blank disc in the drive before proceeding.";
    public static final String COMPLETE = "Complete";
    public static final String SCANNING_FOR_DISC_WRITERS = "Scanning for disc writers...";
    public static final String BURNING_DISC_IMAGE = "Burning disc image...";
    public static final String MAKE_ANOTHER_COPY = "Make another copy?";

}
