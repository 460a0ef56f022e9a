/*
 * Stand-in, for the tests, for the platform's servers (the embed JSON, media and metrics hosts)
 * and for Google's DAI linear stream endpoint (an ad service). One HTTP server on 127.0.0.1
 * answers from the data under platform/ on the classpath; every https URL the code opens is sent
 * to it by a URLStreamHandlerFactory set once per JVM.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the tests by path alone: posted event batches are kept in the lists, a DAI stream start
 * returns URLs that lead back here, and other paths are read from platform/ on the classpath. The
 * handler factory drops the host, so every https host, dai.google.com included, reaches this one
 * server, unlike the real separate hosts.
 */
public final class PlatformServer {
    private static final String PORT_PROPERTY = "platform.server.port";
    private static final Pattern EMBED = Pattern.compile("/(video|live-stream|episode)/([^/]+)\\.json");
    private static final Pattern DAI_STREAM = Pattern.compile("/linear/v1/hls/event/([^/]+)/stream");
    private static final Pattern DAI_FILE = Pattern.compile("/linear/hls/event/([^/]+)/stream/([^/]+)/(.+)");
    private static final String SESSION_COOKIE = "mdstrm_session";
    /** A file path under /slow/ is answered this long after it is asked for: a slow host. */
    private static final long SLOW_MILLIS = 8000;

    /** A request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, List<String>> headers;

        Request(HttpExchange exchange) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : String.join(";", values);
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public final List<JSONObject> events = new CopyOnWriteArrayList<>();
    public final List<String> issuedSessions = new CopyOnWriteArrayList<>();
    private final Map<String, String> streamAssets = new ConcurrentHashMap<>();
    private final HttpServer server;

    private PlatformServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "platform-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts a server and sends every https URL of this JVM to it from now on. */
    public static synchronized PlatformServer start() throws IOException {
        PlatformServer platform = new PlatformServer();
        // URL.setURLStreamHandlerFactory throws an Error if called twice in one JVM, so the port
        // property marks that it is set; a later server only updates the port, which the handler
        // reads again on every connection.
        boolean factorySet = System.getProperty(PORT_PROPERTY) != null;
        System.setProperty(PORT_PROPERTY, String.valueOf(platform.server.getAddress().getPort()));
        if (!factorySet) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Only url.getFile(), the path and query, is kept; the scheme, host and port
                    // of the https URL are dropped.
                    return new URL("http://127.0.0.1:" + System.getProperty(PORT_PROPERTY) + url.getFile()).openConnection();
                }
            });
        }
        return platform;
    }

    public List<Request> requestsTo(String pathPrefix) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.startsWith(pathPrefix)) {
                found.add(request);
            }
        }
        return found;
    }

    public List<String> eventNames() {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.optString("name"));
        }
        return names;
    }

    public void clear() {
        requests.clear();
        events.clear();
        issuedSessions.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange);
        requests.add(request);
        byte[] body = exchange.getRequestBody().readAllBytes();
        try {
            Matcher embed = EMBED.matcher(request.path);
            Matcher daiStream = DAI_STREAM.matcher(request.path);
            Matcher daiFile = DAI_FILE.matcher(request.path);
            if (request.method.equals("POST") && request.path.equals("/inbound/v1/event/register/")) {
                JSONArray batch = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("data");
                for (int i = 0; i < batch.length(); i++) {
                    events.add(batch.getJSONObject(i));
                }
                send(exchange, 200, "application/json", new JSONObject().put("received", batch.length()).toString());
            } else if (request.method.equals("POST") && daiStream.matches()) {
                startStream(exchange, daiStream.group(1));
            } else if (daiFile.matches()) {
                serveStream(exchange, daiFile.group(1), daiFile.group(2), daiFile.group(3));
            } else if (embed.matches()) {
                serveEmbed(exchange, request, embed.group(1), embed.group(2));
            } else {
                if (request.path.startsWith("/slow/")) {
                    try {
                        Thread.sleep(SLOW_MILLIS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                byte[] file = resource(request.path.replaceFirst("^/slow/", "/"));
                if (file == null) {
                    notFound(exchange, "File " + request.path + " not found");
                } else {
                    send(exchange, 200, contentType(request.path), file);
                }
            }
        } catch (JSONException e) {
            send(exchange, 400, "application/json", new JSONObject().toString());
        }
    }

    private void serveEmbed(HttpExchange exchange, Request request, String type, String id) throws IOException, JSONException {
        byte[] json = resource(request.path);
        if (json == null) {
            notFound(exchange, "The " + type + " " + id + " does not exist");
            return;
        }
        String cookies = request.header("Cookie");
        if (cookies == null || !cookies.contains(SESSION_COOKIE + "=")) {
            String session = UUID.randomUUID().toString();
            issuedSessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        }
        send(exchange, 200, "application/json", json);
    }

    private void startStream(HttpExchange exchange, String assetKey) throws IOException, JSONException {
        JSONObject asset = asset(assetKey);
        if (asset == null) {
            notFound(exchange, "Asset " + assetKey + " not found");
            return;
        }
        String streamId = UUID.randomUUID().toString();
        streamAssets.put(streamId, assetKey);
        // These dai.google.com URLs come back here through the handler and match DAI_FILE;
        // serveStream answers a stream id only for the asset key it was started with.
        String base = "https://dai.google.com/linear/hls/event/" + assetKey + "/stream/" + streamId;
        send(exchange, 201, "application/json", new JSONObject()
                .put("stream_id", streamId)
                .put("stream_manifest", base + "/" + asset.getString("manifest"))
                .put("metadata_url", base + "/metadata")
                .put("media_verification_url", base + "/media/")
                .put("polling_frequency", asset.getInt("polling_frequency"))
                .toString());
    }

    private void serveStream(HttpExchange exchange, String assetKey, String streamId, String file) throws IOException, JSONException {
        JSONObject asset = asset(assetKey);
        if (asset == null || !assetKey.equals(streamAssets.get(streamId))) {
            notFound(exchange, "Stream " + streamId + " not found");
        } else if (file.equals("metadata")) {
            send(exchange, 200, "application/json", new JSONObject()
                    .put("tags", asset.getJSONObject("tags"))
                    .put("ads", asset.getJSONObject("ads")).toString());
        } else if (file.startsWith("media/")) {
            send(exchange, 202, "text/plain", new byte[0]);
        } else {
            byte[] data = resource("/dai/" + assetKey + "/" + file);
            if (data == null) {
                notFound(exchange, "File " + file + " not found");
            } else {
                send(exchange, 200, contentType(file), data);
            }
        }
    }

    private JSONObject asset(String assetKey) throws IOException, JSONException {
        byte[] json = resource("/dai/" + assetKey + ".json");
        return json == null ? null : new JSONObject(new String(json, StandardCharsets.UTF_8));
    }

    private static byte[] resource(String path) throws IOException {
        if (path.contains("..")) {
            return null;
        }
        try (InputStream in = PlatformServer.class.getResourceAsStream("/platform" + path)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static String contentType(String path) {
        if (path.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        } else if (path.endsWith(".ts")) {
            return "video/mp2t";
        } else if (path.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }

    private static void notFound(HttpExchange exchange, String message) throws IOException {
        try {
            send(exchange, 404, "application/json", new JSONObject().put("message", message).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
