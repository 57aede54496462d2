/*
 * Stand-in for the recorder's CGI script, which commands a recording device and can't be had here.
 * It answers the plug-in's requests on 127.0.0.1 and keeps the scheduled entries in memory.
 * Usage: RecorderCgi <port> <station,station,...> [minutes its clock is behind]
 */
package cgi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class RecorderCgi {
    private final List<String> stations;
    private final int minutesBehind;
    /** Each entry holds the 17 fields of its programs line, keyed by its id. */
    private final Map<Integer, String[]> entries = new ConcurrentSkipListMap<Integer, String[]>();
    private final AtomicInteger lastId = new AtomicInteger();
    private final HttpServer server;

    public RecorderCgi(int port, List<String> stations, int minutesBehind) throws IOException {
        this.stations = stations;
        this.minutesBehind = minutesBehind;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Every path and every method reaches this handler, so a request to any URL on the port
        // gets an answer; behind a web server, only the script's own path would run the script.
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Keeps an entry of the given 17 fields under a fresh id, which it writes into field 16. */
    public void add(String[] fields) {
        int id = lastId.incrementAndGet();
        fields[16] = Integer.toString(id);
        entries.put(id, fields);
    }

    /** The live entries, by id. */
    public Map<Integer, String[]> entries() {
        return entries;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
        }
        String reply;
        try {
            reply = "OK\n" + answer(query.getOrDefault("action", ""), query);
        }
        catch (IllegalArgumentException e) {
            reply = "ERROR\n" + e.getMessage() + "\n";
        }
        byte[] body = reply.getBytes();
        // No length is announced, so the reply goes out chunked, as a CGI script's output through a web server does.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String action, Map<String, String> query) {
        StringBuilder reply = new StringBuilder();
        switch (action) {
        case "channels":
            for (int i = 0; i < stations.size(); i++)
                reply.append(stations.get(i)).append('\t').append(i + 1).append('\n');
            break;
        case "datetime":
            LocalDateTime now = LocalDateTime.now().minusMinutes(minutesBehind);
            reply.append(now.getYear()).append('\t').append(now.getMonthValue()).append('\t').append(now.getDayOfMonth()).append('\t')
                .append(now.getHour()).append('\t').append(now.getMinute()).append('\t').append(now.getSecond()).append('\n');
            break;
        case "programs":
            for (String[] fields : entries.values())
                reply.append(String.join("\t", fields)).append('\n');
            break;
        case "record":
            String station = query.get("station");
            int number = stations.indexOf(station) + 1;
            if (number == 0)
                throw new IllegalArgumentException("unknown station: " + station);
            add(new String[] {query.getOrDefault("title", ""), number(query, "year"), number(query, "month"), number(query, "day"), number(query, "hour"), number(query, "minute"), "0",
                              number(query, "duration"), query.getOrDefault("description", ""), "", "", station, Integer.toString(number), query.getOrDefault("repeats", "none"), "", "true", null});
            break;
        case "deleteprogram":
            String id = query.get("id");
            if (id == null || !id.matches("\\d+") || entries.remove(Integer.valueOf(id)) == null)
                throw new IllegalArgumentException("unknown id: " + id);
            break;
        default:
            throw new IllegalArgumentException("unknown action: " + action);
        }
        return reply.toString();
    }

    private static String number(Map<String, String> query, String name) {
        try {
            return Integer.toString(Integer.parseInt(query.get(name)));
        }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid " + name + ": " + query.get(name));
        }
    }

    public static void main(String[] args) throws IOException {
        RecorderCgi cgi = new RecorderCgi(Integer.parseInt(args[0]), Arrays.asList(args[1].split(",")), args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("Recorder CGI stand-in on http://127.0.0.1:" + cgi.getPort() + "/cgi-bin/cysadex.pl");
    }
}
