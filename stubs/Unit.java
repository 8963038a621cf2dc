/*
 * Stand-in for the camera unit, a device these machines lack, and for the map's tile and street
 * address servers, which they cannot reach. Four cameras: each second a small JPEG per camera
 * with its number and the time, a GPS comment that moves, and audio for each camera and for the
 * unassociated channel. Run: java -cp target/observer.jar stubs/Unit.java PORT [FFWD_AUDIO]
 */
import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import uk.org.minerio.io.file.Record;
import uk.org.minerio.replayserver.ReplayServer;

public class Unit {
    static final Color[] COLOURS = { Color.red, Color.green, Color.blue, Color.orange };

    public static void main(String[] args) throws IOException {
        String ffwdAudio = args.length > 1 ? args[1] : "0";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/variable.cgi", ex -> answer(ex, "ffwd_audio".equals(query(ex).get("variable")) ? bytes(ffwdAudio + "\n") : null));
        server.createContext("/replay.cgi", Unit::replay);
        // Each tile is a flat square of one colour labelled with its request path, whereas a real
        // tile server returns map imagery.
        server.createContext("/tiles/", ex -> answer(ex, image(picture(256, 256, new Color(0xE8E4D8), ex.getRequestURI().getPath().substring(7)), "png")));
        // The answer holds only display_name, built from the query's lat and lon, whereas a real
        // reverse geocoder returns the address it finds there.
        server.createContext("/reverse", ex -> answer(ex, bytes("{\"display_name\":\"Near " + query(ex).get("lat") + ", " + query(ex).get("lon") + "\"}")));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static Map<String, String> query(HttpExchange ex) {
        return ReplayServer.query(ex.getRequestURI());
    }

    /** 200 with the body, or 404 for none. */
    static void answer(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
        ex.close();
    }

    /** Live (from now, paced) or the span start..end, paced only with control=PLAY. */
    static void replay(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        boolean live = !q.containsKey("start"), paced = live || "PLAY".equals(q.get("control"));
        long begun = System.currentTimeMillis(), from = live ? begun / 1000 : Long.parseLong(q.get("start"));
        long to = live ? Long.MAX_VALUE : Long.parseLong(q.get("end"));
        ex.sendResponseHeaders(200, 0);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(ex.getResponseBody()))) {
            for (long second = from; second <= to; second++) {
                long wait = (live ? second * 1000 : begun + (second - from) * 1000) - System.currentTimeMillis();
                if (paced && wait > 0) {
                    out.flush();
                    Thread.sleep(wait);
                }
                for (Record r : records(second)) if (ReplayServer.wanted(q, r)) r.write(out);
            }
        } catch (IOException | InterruptedException e) {
            // the client has gone
        }
    }

    /** What the unit recorded in one second. */
    static List<Record> records(long second) throws IOException {
        List<Record> records = new ArrayList<>();
        long time = second * 1000;
        for (int camera = 0; camera < 4; camera++) {
            String label = "Camera " + (camera + 1) + String.format(" %tT", time);
            records.add(new Record(time, camera, Record.IMAGE, image(picture(160, 120, COLOURS[camera], label), "jpg")));
        }
        double step = second % 600 * 0.00002;
        String gps = "GPS LAT=" + dms(53.332769 + step, 'N', 'S') + " LON=" + dms(-2.641375 + step, 'E', 'W') + " SPEED=4";
        records.add(new Record(time, -1, Record.COMMENT, bytes(gps)));
        for (int camera = -1; camera < 4; camera++) {
            byte[] tone = new byte[800];
            for (int i = 0; i < tone.length; i++) tone[i] = (byte) (128 + 40 * Math.sin(i * (camera + 3) * 0.2));
            records.add(new Record(time, camera, Record.AUDIO, tone));
        }
        return records;
    }

    static String dms(double degrees, char positive, char negative) {
        double a = Math.abs(degrees);
        return String.format(Locale.ROOT, "%d:%d:%.2f%c", (int) a, (int) (a * 60 % 60), a * 3600 % 60, degrees < 0 ? negative : positive);
    }

    static BufferedImage picture(int width, int height, Color colour, String label) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = picture.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.darkGray);
        g.drawString(label, 10, 20);
        return picture;
    }

    static byte[] image(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        return bytes.toByteArray();
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
