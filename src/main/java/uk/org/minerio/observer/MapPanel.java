/*
 * Draws a map of 256-pixel tiles centred on a world pixel at the current zoom, with a transparent
 * overlay panel on top for other drawing. Tiles and, when asked for, the centre's street address
 * are fetched by one background thread per panel, with loaded tiles kept in caches shared by every
 * panel. A loaded tile triggers a repaint, and a found address goes to the parent dialog's status
 * bar on the event thread.
 */
package uk.org.minerio.observer;

import java.awt.*;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.swing.*;
import uk.org.minerio.swing.MineRioDialog;

/**
 * A Web-Mercator map of 256-pixel tiles around a centre, with a transparent panel over it. The
 * tiles come from -Dminerio.tiles and street addresses from -Dminerio.addresses.
 */
class MapPanel extends JPanel {
    private static final int TILE = 256;
    private static final String TILES = System.getProperty("minerio.tiles", "https://tile.openstreetmap.org/%d/%d/%d.png");
    private static final String ADDRESSES = System.getProperty("minerio.addresses", "https://nominatim.openstreetmap.org/reverse?format=json&lat=%s&lon=%s");
    /**
     * Shared by all panels: tiles holds loaded images by URL, and requested holds every URL ever
     * queued, so each tile is fetched at most once, even after a failure.
     */
    private static final Map<String, BufferedImage> tiles = new ConcurrentHashMap<>();
    private static final Set<String> requested = ConcurrentHashMap.newKeySet();

    /**
     * A single thread per panel, so tile and address fetches run one after another in the order
     * they were queued.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final MineRioDialog parent;
    private final boolean showStreetAddress;
    private final JPanel overlay = new JPanel();
    private int zoom;
    private Point center = new Point();
    private Point addressed;

    MapPanel(MineRioDialog parent, boolean showStreetAddress) {
        super(new BorderLayout());
        this.parent = parent;
        this.showStreetAddress = showStreetAddress;
        overlay.setOpaque(false);
        add(overlay);
    }

    void setZoom(int zoom) {
        this.zoom = zoom;
    }

    JPanel getOverlayPanel() {
        return overlay;
    }

    /** The world pixel, at this zoom, of a longitude (x) and latitude (y). */
    Point computePosition(Point2D.Double lonLat) {
        // At zoom 0 the world is 256 pixels wide: longitude 0, latitude 0 gives (128, 128), and
        // each zoom step doubles both.
        double size = TILE * Math.pow(2, zoom), lat = Math.toRadians(lonLat.y);
        double y = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
        return new Point((int) Math.round((lonLat.x + 180) / 360 * size), (int) Math.round(y * size));
    }

    /** Centres the map on the world pixel; with street addresses, the centre's is looked up once it has moved. */
    void setCenterPosition(Point position) {
        center = position;
        if (showStreetAddress && !position.equals(addressed)) {
            addressed = position;
            double size = TILE * Math.pow(2, zoom), lon = position.x / size * 360 - 180;
            // Inverts computePosition: at zoom 0, pixel (128, 128) gives longitude 0, latitude 0.
            double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * position.y / size))));
            loader.execute(() -> {
                // A newer centre may have been set before this task runs; only the latest one is
                // looked up.
                if (!position.equals(addressed)) return;
                // Locale.ROOT keeps the decimal point a dot whatever the default locale is.
                try (InputStream in = open(String.format(Locale.ROOT, ADDRESSES, lat, lon))) {
                    // Takes the first "display_name" string from the JSON reply by pattern; a
                    // reply without one leaves the status bar as it was.
                    Matcher name = Pattern.compile("\"display_name\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    if (name.find()) SwingUtilities.invokeLater(() -> parent.statusBar.setMainMessage(name.group(1)));
                } catch (IOException e) {
                    System.err.println(e);
                }
            });
        }
        repaint();
    }

    void clearStatusBar() {
        parent.statusBar.setMainMessage(" ");
        parent.statusBar.setShowProgress(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // left and top are the world pixel at the panel's top-left corner; last is the highest
        // tile index at this zoom.
        int left = center.x - getWidth() / 2, top = center.y - getHeight() / 2, last = (1 << zoom) - 1;
        // Columns repeat east-west: at zoom 1, column -1 wraps to floorMod(-1, 2) = 1; rows stay
        // within 0..last, as there is no north-south wrap.
        for (int x = Math.floorDiv(left, TILE); x * TILE < left + getWidth(); x++) {
            for (int y = Math.max(0, Math.floorDiv(top, TILE)); y <= last && y * TILE < top + getHeight(); y++) {
                String url = String.format(TILES, zoom, Math.floorMod(x, last + 1), y);
                BufferedImage tile = tiles.get(url);
                if (tile != null) {
                    g.drawImage(tile, x * TILE - left, y * TILE - top, null);
                } else if (requested.add(url)) {
                    loader.execute(() -> {
                        try (InputStream in = open(url)) {
                            tiles.put(url, ImageIO.read(in));
                            repaint();
                        } catch (IOException | NullPointerException e) {
                            System.err.println(url + ": " + e);
                        }
                    });
                }
            }
        }
    }

    private static InputStream open(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", "MineRio ObserVer");
        return connection.getInputStream();
    }
}
