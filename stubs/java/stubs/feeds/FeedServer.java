// Stand-in for the feed sites that the shipped metadata (assets/metadata.json, MetadataModuleFeeds)
// names, which cannot be had here: serves the files of stubs/data/feeds (feeds, the podcast's audio,
// images) over HTTP on localhost at /feeds/<file>.
package stubs.feeds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FeedServer {
    /** The address the feed files name; replaced by the port the server really runs on. */
    private static final String DEFAULT_BASE = "http://localhost:18080";

    private final HttpServer server;

    private FeedServer(HttpServer server) {
        this.server = server;
    }

    /** Serves the folder named by -Dfeeds.dir (default stubs/data/feeds) on this port (0: any free one). */
    public static FeedServer start(int port) throws IOException {
        Path folder = Paths.get(System.getProperty("feeds.dir", "stubs/data/feeds"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/feeds/", exchange -> serve(exchange, folder));
        server.start();
        return new FeedServer(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, Path folder) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/feeds/".length());
        Path file = folder.resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String type = "application/octet-stream";
        if (name.endsWith(".xml")) {
            type = "application/xml; charset=utf-8";
            int port = exchange.getLocalAddress().getPort();
            body = new String(body, StandardCharsets.UTF_8).replace(DEFAULT_BASE, "http://localhost:" + port).getBytes(StandardCharsets.UTF_8);
        } else if (name.endsWith(".mp3")) {
            type = "audio/mpeg";
        } else if (name.endsWith(".png")) {
            type = "image/png";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean isHead = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, isHead ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!isHead) {
                out.write(body);
            }
        }
    }

    /** Runs the server on -Dfeeds.port (default 18080) until the process ends. */
    public static void main(String[] args) throws IOException {
        FeedServer server = start(Integer.getInteger("feeds.port", 18080));
        System.out.println("Feed server on http://localhost:" + server.getPort() + "/feeds/");
    }
}
