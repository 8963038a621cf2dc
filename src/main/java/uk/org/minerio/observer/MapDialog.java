package uk.org.minerio.observer;

import java.awt.Frame;

import javax.swing.JPanel;

import uk.org.minerio.swing.MineRioDialog;

/** An extension of MineRioDialog which uses a LocationMapPanel as the panel
 *  that will be displayed by the dialog.
 */

class MapDialog extends MineRioDialog {
    /** A reference to the MineRioObserVer instance which owns the dialog. */
    final MineRioObserVer owner;
    
    /** Constructs a new instance of a MapDialog using the specified values.
     */
    MapDialog (MineRioObserVer owner, Frame frame, String title) {
        super (frame, title);
        this.owner = owner;
    }

    /** Gets a JPanel which takes the form of a LocationMapPanel that is
     *  linked to the data being sent back by a camera that is producing comment
     *  events.
     */
    public JPanel getPanel () {
        // Each call builds a new panel, and each panel adds its own comment listener to the
        // JViewer.
        return new LocationMapPanel (
            this,
            owner.dialog,
            owner.properties.showStreetAddress.get()
        );
    }
    
    /** Converts a String which must be in Degrees:Minutes:Seconds format to a double. */
    final double latOrLongToDouble (String latOrLong) {
        String [] pieces = latOrLong.split (":");
        // The value must split into exactly three colon-separated parts, or
        // IllegalArgumentException is thrown.
        if (pieces.length != 3) throw new IllegalArgumentException (latOrLong);
        // Any value not ending in N or E is negated, including one with no hemisphere letter.
        int sign =  !(latOrLong.endsWith("N") || latOrLong.endsWith("E")) ? -1 : 1;
        // Only the seconds part is trimmed and stripped of N, W, E and S, so degrees and minutes
        // must be bare integers. For example, "53:19:57.97N" gives 53 + 19/60 + 57.97/3600 ≈
        // 53.33277.
        return  sign * (
              Integer.parseInt (pieces[0])      // degrees
            + Integer.parseInt (pieces[1]) / 60.0  // minutes (1/60th of a degree)
            + (
                Double.parseDouble (            // seconds (1/3600th of a degree)
                    pieces[2]
                    .trim()
                    .replaceAll ("[NWES]", "")
                )
              / 3600.0
            )
        );
    }
}
