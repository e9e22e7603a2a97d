// Stand-in for the two servers that the app calls and that can't be had here: the YouTube Data
// API's videos endpoint (/youtube/v3/videos) and the file host of the promotion list
// (/promov2.json). It serves both on 127.0.0.1 from the data files beside it, and the placeholder
// image (/image.png) that their image URLs point at. The token ${server} in the data files stands
// for this server's own address.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StubServer {
    static final File DATA = new File("stubs/server");

    // Starts the server on 127.0.0.1; port 0 takes a free port.
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        JsonArray videos = JsonParser.parseString(read("videos.json", base)).getAsJsonArray();
        byte[] promotions = read("promov2.json", base).getBytes(StandardCharsets.UTF_8);
        byte[] image = Files.readAllBytes(new File(DATA, "image.png").toPath());

        server.createContext("/youtube/v3/videos", exchange -> {
            // Each requested id found in videos.json, in the order asked; unknown ids are left out.
            JsonArray items = new JsonArray();
            // Only id is read here: part and key are ignored, and a missing id still gives 200
            // with an empty list. The real videos endpoint requires part, rejects a request with
            // no filter, and answers with kind, etag and pageInfo beside items.
            for (String id : queryParameter(exchange, "id").split(",")) {
                for (JsonElement video : videos) {
                    if (video.getAsJsonObject().get("id").getAsString().equals(id))
                        items.add(video);
                }
            }
            JsonObject answer = new JsonObject();
            answer.add("items", items);
            send(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/promov2.json", exchange -> send(exchange, "application/json", promotions));
        server.createContext("/image.png", exchange -> send(exchange, "image/png", image));
        server.start();
        return server;
    }

    static String read(String name, String base) throws IOException {
        return new String(Files.readAllBytes(new File(DATA, name).toPath()), StandardCharsets.UTF_8).replace("${server}", base);
    }

    static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "="))
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    public static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        System.out.println("Stand-in server at " + base);
        System.out.println("  YouTube Data API videos: " + base + "/youtube/v3/videos");
        System.out.println("  promotion list:          " + base + "/promov2.json");
    }
}
