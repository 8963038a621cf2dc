/*
 * Serves PAR records over HTTP. start binds an HttpServer to the loopback address on the
 * configured port, routes /replay.cgi to replay and handles each request on a cached thread pool.
 * replay parses the query and opens a fresh MasterIndexFile over the configured files for that
 * request. It streams every record that wanted accepts, and sleeps between records when the
 * request is paced, so the gaps follow the records' time stamps. stop relies on start having set
 * server.
 */
package uk.org.minerio.replayserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.Executors;
import uk.org.minerio.io.file.*;
import uk.org.minerio.io.file.Record;

/** Serves PAR files on localhost as a unit serves its recordings, through /replay.cgi. */
public final class ReplayServer {
    private final ReplayServerParameters parameters;
    private HttpServer server;

    public ReplayServer(ReplayServerParameters parameters) {
        this.parameters = parameters;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), parameters.getPort()), 0);
        server.createContext("/replay.cgi", this::replay);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Live (no start) and PLAY requests are paced at real time from their first record. */
    private void replay(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI());
        // "?mask=1&audmode=inline" has no start, so it is paced like a live feed;
        // "?start=..&end=..&control=PLAY" is paced too; a start without control=PLAY streams as
        // fast as the client reads.
        boolean paced = !query.containsKey("start") || "PLAY".equals(query.get("control"));
        MasterIndexFile index = new MasterIndexFile(parameters.getFiles());
        // A length of 0 selects chunked encoding, so records go out as they are written, with no
        // total size known in advance.
        exchange.sendResponseHeaders(200, 0);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(exchange.getResponseBody()))) {
            long first = -1, begun = System.currentTimeMillis();
            for (Record record; (record = index.read()) != null; ) {
                if (!wanted(query, record)) continue;
                if (first < 0) first = record.time;
                // Example: the first wanted record is at 10 000 ms, this one at 12 500 ms, and 1
                // 000 ms have passed since begun, so the wait is 1 500 ms.
                long wait = record.time - first - (System.currentTimeMillis() - begun);
                if (paced && wait > 0) {
                    // Buffered records are flushed before sleeping, so the client gets them now
                    // rather than after the pause.
                    out.flush();
                    Thread.sleep(wait);
                }
                record.write(out);
            }
        } catch (InterruptedException | IOException e) {
            // the client has gone
        } finally {
            index.closeAll();
        }
    }

    public static Map<String, String> query(URI uri) {
        Map<String, String> query = new HashMap<>();
        // Each pair is split at its first '=': "a=1&b" gives a→"1" and b→"". A URI without a query
        // yields the text "null", so the map holds the key "null" with an empty value.
        for (String pair : String.valueOf(uri.getQuery()).split("&")) query.put(pair.replaceAll("=.*", ""), pair.replaceAll("^[^=]*=?", ""));
        return query;
    }

    /** Whether a request asks for the record: its span, its camera mask and its audio choice. */
    public static boolean wanted(Map<String, String> query, Record record) {
        // start and end are in seconds and are compared with the record time in ms divided by
        // 1000, both ends inclusive; a request that carries start must also carry end.
        if (query.containsKey("start") && (record.time / 1000 < Long.parseLong(query.get("start"))
                || record.time / 1000 > Long.parseLong(query.get("end")))) return false;
        switch (record.type) {
        case Record.IMAGE:
            return inMask(query.get("mask"), record.camera);
        case Record.AUDIO:
            // Audio passes only with audmode=inline. audio=1 keeps audio tied to a camera,
            // narrowed by audmask when one is given; audio=2 keeps only audio with a negative
            // camera; any other value keeps all audio.
            if (!"inline".equals(query.get("audmode"))) return false;
            if ("1".equals(query.get("audio"))) return record.camera >= 0 && (!query.containsKey("audmask") || inMask(query.get("audmask"), record.camera));
            return !"2".equals(query.get("audio")) || record.camera < 0;
        default:
            return true;
        }
    }

    private static boolean inMask(String hex, int camera) {
        // Bit n of the hexadecimal mask selects camera n; for example, mask "5" is binary 101 and
        // selects cameras 0 and 2.
        return camera >= 0 && (Long.parseUnsignedLong(hex, 16) >>> camera & 1) == 1;
    }
}
