/*
 * Stand-in for the maker's server, which this machine cannot reach: an HTTP server on
 * 127.0.0.1 that answers the app's two calls from a plain-text data file, read on every
 * request (format in stubs/server-data.txt).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerStub {

    /** Serves the data file on the port (0: any free one); stop it with stop(0). */
    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/jxaf_getLatestVersion", exchange -> {
            String json = "{}";
            for (String[] line : lines(data, "version")) {
                json = "{\"versionCode\":" + Integer.parseInt(line[1]) + ",\"versionName\":" + JSONObject.quote(line[2]) + "}";
            }
            reply(exchange, json);
        });
        server.createContext("/jxaf_certProduct", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String json = "{\"result\":\"unknown_tag\"}";
            for (String[] line : lines(data, "tag")) {
                if (line[1].equals(query.get("uh")) && line[2].equals(query.get("th"))) {
                    json = "{\"result\":\"ok\",\"product_url\":" + JSONObject.quote(line[3]) + "}";
                }
            }
            reply(exchange, json);
        });
        server.start();
        return server;
    }

    private static List<String[]> lines(Path data, String kind) throws IOException {
        List<String[]> found = new ArrayList<>();
        for (String line : Files.readAllLines(data)) {
            String[] fields = line.trim().split("\\s+");
            if (fields[0].equals(kind)) {
                found.add(fields);
            }
        }
        return found;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
