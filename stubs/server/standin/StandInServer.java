// Stand-in for the app's config server and the music site, which can't be had here: one small HTTP server on
// localhost that serves the config JSON, a search page and track pages from the files in stubs/data.
// Run it with: java stubs/server/standin/StandInServer.java
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

public class StandInServer {
    public static final int PORT = 8089;
    /** A track's licensing link starts so; the app rewrites it to its host plus the track id. */
    static final String LICENSING = "https://licensing.jamendo.com/en/track/";

    public static HttpServer start(Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/config", exchange ->
                send(exchange, 200, "application/json", Files.readString(data.resolve("config.json"))));
        server.createContext("/search", exchange -> {
            String raw = exchange.getRequestURI().getRawQuery();
            String query = raw == null || !raw.startsWith("q=") ? ""
                    : URLDecoder.decode(raw.substring(2), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            StringBuilder page = new StringBuilder("<html><body><ul>\n");
            for (String line : Files.readAllLines(data.resolve("catalogue.tsv"))) {
                String[] track = line.split("\t");
                if (track[1].toLowerCase(Locale.ROOT).contains(query) || track[2].toLowerCase(Locale.ROOT).contains(query)) {
                    String slug = track[1].toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
                    page.append("<li><a href=\"").append(LICENSING).append(track[0]).append('/').append(slug)
                            .append("\">").append(track[1]).append("</a> by ").append(track[2]).append("</li>\n");
                }
            }
            send(exchange, 200, "text/html", page.append("</ul></body></html>").toString());
        });
        server.createContext("/track/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/track/".length());
            for (String line : Files.readAllLines(data.resolve("catalogue.tsv"))) {
                String[] track = line.split("\t");
                if (track[0].equals(id)) {
                    send(exchange, 200, "text/html", "<html><body><h1>" + track[1] + "</h1><p>" + track[2]
                            + "</p><a href=\"/download/" + id + ".mp3\">Download</a></body></html>");
                    return;
                }
            }
            send(exchange, 404, "text/plain", "No track " + id);
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start(Path.of("stubs/data"));
        System.out.println("Stand-in server on http://localhost:" + PORT);
    }
}
