// A stand-in for the ad server behind the https URLs the library names (used by the example and tests):
// a loopback HTTP server that answers the ad call with the answer files in stubs/server, serves the files
// those name and records every request. start() also sends every https URL to it, over http, on its own port.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
    public static final int OVERLAY_PLACEMENT = 1;
    public static final int VAST_PLACEMENT = 2;
    // The https handler is JVM-wide while Robolectric may load this class again (another sandbox, another
    // server), so the port it sends to is kept in a system property that each start() sets.
    private static final String PORT_PROPERTY = "adserver.port";
    private static AdServer instance;

    private final HttpServer server;
    private final List<Hit> hits = new CopyOnWriteArrayList<>();

    /** One request: method, path with query, form params (query and form-encoded body). */
    public record Hit(String method, String path, Map<String, String> params) {
        public Hit {
            params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        }
    }

    private AdServer() throws IOException, InterruptedException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        // Started from a daemon thread, the server's dispatcher thread is a daemon too: the JVM can still exit.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    public static synchronized AdServer start() {
        if (instance == null) {
            try {
                instance = new AdServer();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("ad server not started", e);
            }
            boolean first = System.getProperty(PORT_PROPERTY) == null;
            System.setProperty(PORT_PROPERTY, String.valueOf(instance.server.getAddress().getPort()));
            if (first)
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new LoopbackHandler() : null);
        }
        return instance;
    }

    public List<Hit> hits() {
        return new ArrayList<>(hits);
    }

    public List<Hit> hits(String pathPart) {
        return hits.stream().filter(hit -> hit.path().contains(pathPart)).toList();
    }

    public void clearHits() {
        hits.clear();
    }

    private static class LoopbackHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
            return new URL("http", host, port, u.getFile()).openConnection(Proxy.NO_PROXY);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(query, params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        Hit hit = new Hit(method, query == null ? path : path + "?" + query, params);
        hits.add(hit);
        System.out.println("ad server: " + method + " " + hit.path() + " " + hit.params());

        String name = path.substring(path.lastIndexOf('/') + 1);
        Path dir = Paths.get(System.getProperty("adserver.dir", "stubs/server"));
        Path file = null;
        if (name.equals("adcall.php") || name.equals("test_adcall.php")) {
            String placement = params.get("placement_id");
            if (String.valueOf(OVERLAY_PLACEMENT).equals(placement))
                file = dir.resolve("overlay.json");
            else if (String.valueOf(VAST_PLACEMENT).equals(placement))
                file = dir.resolve("vast.xml");
            else
                file = dir.resolve("nofill.json");
        } else if (method.equals("GET") && !name.isEmpty() && Files.isRegularFile(dir.resolve(name))) {
            file = dir.resolve(name);
        }

        // An answer file not written yet is a 404; everything else (beacons, event records) an empty 200.
        boolean missing = file != null && !Files.isRegularFile(file);
        byte[] body = file == null || missing ? new byte[0] : Files.readAllBytes(file);
        if (body.length > 0)
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        exchange.sendResponseHeaders(missing ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1);
        return switch (ext) {
            case "json" -> "application/json";
            case "xml" -> "text/xml";
            case "html" -> "text/html";
            case "png" -> "image/png";
            case "mp4" -> "video/mp4";
            default -> "application/octet-stream";
        };
    }
}
