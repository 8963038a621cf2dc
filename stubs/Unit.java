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
        server.createContext("/variable.cgi", ex -> answer(ex, "ffwd_audio".equals(ReplayServer.query(ex.getRequestURI()).get("variable")) ? ffwdAudio + "\n" : null, "text/plain"));
        server.createContext("/replay.cgi", Unit::replay);
        server.createContext("/tiles/", Unit::tile);
        server.createContext("/reverse", ex -> {
            Map<String, String> q = ReplayServer.query(ex.getRequestURI());
            answer(ex, "{\"display_name\":\"Near " + q.get("lat") + ", " + q.get("lon") + "\"}", "application/json");
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static void answer(HttpExchange ex, String text, String type) throws IOException {
        byte[] body = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(text == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Live (from now, paced) or the span start..end, paced only with control=PLAY. */
    static void replay(HttpExchange ex) throws IOException {
        Map<String, String> q = ReplayServer.query(ex.getRequestURI());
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
            BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            g.setColor(COLOURS[camera]);
            g.fillRect(0, 0, 160, 120);
            g.setColor(Color.white);
            g.drawString("Camera " + (camera + 1), 10, 20);
            g.drawString(String.format("%tT", time), 10, 40);
            records.add(new Record(time, camera, Record.IMAGE, jpeg(picture)));
        }
        double step = second % 600 * 0.00002;
        String gps = "GPS LAT=" + dms(53.332769 + step, 'N', 'S') + " LON=" + dms(-2.641375 + step, 'E', 'W') + " SPEED=4";
        records.add(new Record(time, -1, Record.COMMENT, gps.getBytes(StandardCharsets.UTF_8)));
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

    static byte[] jpeg(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    /** /tiles/z/x/y.png: a drawn tile with its numbers. */
    static void tile(HttpExchange ex) throws IOException {
        BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = tile.createGraphics();
        g.setColor(new Color(0xE8E4D8));
        g.fillRect(0, 0, 256, 256);
        g.setColor(Color.gray);
        g.drawRect(0, 0, 255, 255);
        g.drawString(ex.getRequestURI().getPath().substring(7), 10, 20);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(tile, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.size());
        try (OutputStream out = ex.getResponseBody()) {
            png.writeTo(out);
        }
    }
}
