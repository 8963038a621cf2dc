package uk.org.minerio.observer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.geom.Point2D;

import javax.swing.SwingUtilities;

import uk.org.minerio.event.CommentEvent;
import uk.org.minerio.event.CommentListener;
import uk.org.minerio.swing.MineRioDialog;

/** A specialised MapPanel which represents the current latitude and longitude of
 *  a camera whose CommentEvent messages are being used to provide the location.
 */

class LocationMapPanel extends MapPanel {
    /** The latitude of the camera location. */
    double latitude;
    /** The longitude of the camera location. */
    double longitude;
    
    /** The speed in the latitude direction. */
    double latSpeed;
    /** The speed in the longitude direction. */
    double longSpeed;
    /** The time (according to System.nanoTime()) when latitude and longitude were recorded. */
    long   timeRecorded;
    /** A reference to the MapDialog that is managing this LocationMapPanel. */
    final MapDialog dialog;

    /** Constructs a new instance of a LocationMapPanel which registers itself as a CommentListener
     *  on the JViewer associated with the specified MapDialog so that it can follow the location
     *  carried by the comment messages.
     *  @param owner             The MapDialog that owns this panel.
     *  @param parent            The dialog passed on to the MapPanel.
     *  @param showStreetAddress Whether the street address shall be shown.
     */
    LocationMapPanel (MapDialog owner, MineRioDialog parent, boolean showStreetAddress) {
        super (parent, showStreetAddress);
        this.dialog = owner;
        setZoom (16);
        setPreferredSize (new Dimension (600, 500));
        getOverlayPanel().setVisible (false);
        setSize (500, 500);
        // Point2D takes longitude as x and latitude as y, matching paintComponent. This centre is
        // shown until the first located comment arrives.
        setCenterPosition (computePosition (new Point2D.Double (-2.641375,53.332769)));
        clearStatusBar();
        dialog.owner.getJViewer().addCommentListener (
            new CommentListener() {
                /** Invoked whenever a comment is received at the JViewer level. */
                @Override
                public void processCommentEvent (final CommentEvent comment) {
                    SwingUtilities.invokeLater(
                        // update the position on the EDT
                        new Runnable() {
                            public void run() {
                                long newTime = System.nanoTime();
                                // Comments without a latitude are ignored, because parsing an
                                // empty string would throw.
                                if (comment.getLattitude().isEmpty()) return;
                                double  newLatitude   = dialog.latOrLongToDouble (comment.getLattitude());
                                double  newLongitude  = dialog.latOrLongToDouble (comment.getLongitude());
                                // A repeated position changes nothing, so timeRecorded stays at
                                // the earlier fix and extrapolation stops after two seconds.
                                if (   (newLatitude  == latitude )
                                    && (newLongitude == longitude)
                                ) return;
                                // On the first fix timeRecorded is 0, so both speeds become 0 and
                                // no division by zero occurs.
                                long    dt            = (timeRecorded == 0) ? 0 : newTime - timeRecorded;
                                // Speeds are in degrees per second. For example, 0.0001 degrees in
                                // 0.5 s (dt = 500,000,000 ns) gives 0.0002.
                                latSpeed      = (dt == 0) ? 0 : 1_000_000_000.0 * (newLatitude  - latitude)  / dt;
                                longSpeed     = (dt == 0) ? 0 : 1_000_000_000.0 * (newLongitude - longitude) / dt;
                                // If either component is zero, both are zeroed, so movement along
                                // a single axis is never extrapolated.
                                if (latSpeed == 0) {
                                    longSpeed     = 0;
                                }
                                if (longSpeed == 0) {
                                    latSpeed      = 0;
                                }
                                // These fields are updated only after the speeds have been
                                // computed from the old values.
                                timeRecorded  = newTime;
                                latitude      = newLatitude;
                                longitude     = newLongitude;
                            }
                        }
                    );
                }
            }
        );
    }
    
    /** Centres the map on the current position.  For up to two seconds after the last
     *  recorded position the location is extrapolated from the recorded speeds, after that
     *  the last recorded position is used.  Once a position is known the map keeps repainting.
     */
    @Override
    public void paintComponent (Graphics g) {
        // A latitude of exactly 0.0 is treated as no position known yet.
        if (latitude != 0.0) {
            long newTime = System.nanoTime();
                
            if (newTime - timeRecorded <= 2_000_000_000) { // 2 seconds
                // For example, a speed of 0.0002 degrees per second 1.5 s after the fix adds
                // 0.0003 degrees.
                double lat = latitude  + latSpeed  * (newTime - timeRecorded) / 1_000_000_000.0;
                
                double longt = longitude + longSpeed * (newTime - timeRecorded) / 1_000_000_000.0;
                setCenterPosition (
                    computePosition (
                        new Point2D.Double (longt, lat)
                    )
                );
            } else
            {
                setCenterPosition (
                    computePosition (
                        new Point2D.Double (longitude, latitude)
                    )
                );
            }
        }
        // The centre is set before the map is painted, so the tiles drawn match the current
        // position.
        super.paintComponent (g);
                
        // paint the black dot in the middle of the map
        g.setColor (Color.black);
        // This draws a 10-pixel dot whose centre is at the middle of the panel.
        g.fillOval (
              (getWidth() / 2)  - 5,
              (getHeight() / 2) - 5,
              10,
              10
        );
        // Requesting a repaint from inside paint keeps the extrapolated position moving for as
        // long as a position is known.
        if (latitude != 0.0) repaint();
    }

}
