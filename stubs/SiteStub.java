package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the news site, which can't be reached here: a small HTTP server on localhost, JDK
 * only, answering GET /wp-json/wp/v2/posts as the site's WordPress REST API does for the fields
 * that the app reads, and serving the posts' images. Posts come from a tab-separated data file,
 * one a line: id, date (yyyy-MM-ddTHH:mm:ss), category ids (comma-separated), title, image file
 * (beside the data file; empty for a post whose head has no og:image). Answers hold the posts of
 * the "categories" parameter, or all, newest first, at most "per_page" (10 when absent).
 * Run: java stubs/SiteStub.java stubs/posts.tsv 8090
 */
public class SiteStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Sito di prova su http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server on the port (0 for a free one) and returns it. */
    public static HttpServer start(Path data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/wp-json/wp/v2/posts", exchange -> {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) query.put(keyValue[0], keyValue[1]);
            }
            List<String[]> posts = new ArrayList<>();
            for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
                String[] post = line.split("\t", -1);
                if (post.length == 5 && (!query.containsKey("categories") || Arrays.asList(post[2].split(",")).contains(query.get("categories")))) {
                    posts.add(post);
                }
            }
            posts.sort((a, b) -> b[1].compareTo(a[1]));
            int perPage = Integer.parseInt(query.getOrDefault("per_page", "10"));
            StringBuilder json = new StringBuilder("[");
            for (String[] post : posts.subList(0, Math.min(perPage, posts.size()))) {
                String head = post[4].isEmpty() ? "" : "<meta property=\"og:image\" content=\"" + base + "/" + post[4] + "\" />";
                json.append(json.length() > 1 ? "," : "")
                        .append("{\"id\":").append(post[0])
                        .append(",\"date\":").append(quote(post[1]))
                        .append(",\"link\":").append(quote(base + "/?p=" + post[0]))
                        .append(",\"title\":{\"rendered\":").append(quote(post[3]))
                        .append("},\"categories\":[").append(post[2])
                        .append("],\"yoast_head\":").append(quote(head)).append("}");
            }
            send(exchange, 200, json.append("]").toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            Path file = data.resolveSibling(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
