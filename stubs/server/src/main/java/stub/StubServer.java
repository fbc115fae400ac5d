// Stand-in for the booking app's server, which can't be had here: it stores and computes what the app asks for.
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A small HTTP server on the loopback address. Each area of the API registers its routes
 * ({@link #route}); the data lives in {@link #data}, loaded from seed.json and changed by the calls.
 * In seed.json a slot's "date" is "+N": N days from today.
 * Start: {@code java -cp ... stub.StubServer [port]}; the app finds it through the system
 * property "shafadoc.server" = {@link #address()}.
 */
public class StubServer {
    /** One call: its method, path, fields (query and form) and the caller's token. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> fields = new HashMap<>();
        public final String token;
        public final byte[] body;

        Call(String method, String path, String token, byte[] body) {
            this.method = method;
            this.path = path;
            this.token = token;
            this.body = body;
        }

        public String get(String key) {
            return fields.get(key);
        }

        public long getLong(String key) {
            return Long.parseLong(fields.get(key));
        }

        public int getInt(String key) {
            return Integer.parseInt(fields.get(key));
        }
    }

    /** A route's answer: a String goes out as it is (bare literals), anything else as JSON. */
    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    /** A route's answer sent as these bytes with this Content-Type (stored files). */
    public static class Raw {
        final byte[] bytes;
        final String type;

        public Raw(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    private static final Gson GSON = new Gson();
    private final HttpServer http;
    private final Map<String, Handler> routes = new HashMap<>();
    /** All stored data; reset() loads seed.json again. */
    public JsonObject data;

    public StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        reset();
        Bootstrap.register(this);
        Home.register(this);
        Search.register(this);
        Accounts.register(this);
        Centres.register(this);
        Reservations.register(this);
        Support.register(this);
        Chat.register(this);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server at " + server.address());
        System.out.println("Chat: shafadoc.chat = " + server.address().replace("/api/", "") + ", shafadoc.chat.socket = " + Chat.socketAddress());
    }

    /** The base address the app's "shafadoc.server" setting takes. */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized void reset() {
        try (InputStream in = StubServer.class.getResourceAsStream("/seed.json")) {
            data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The item of data's list with that id, or null. */
    public static JsonObject find(JsonObject data, String list, long id) {
        if (data.has(list))
            for (JsonElement e : data.getAsJsonArray(list))
                if (e.getAsJsonObject().get("id").getAsLong() == id)
                    return e.getAsJsonObject();
        return null;
    }

    /** The owner's list under that name, added empty when it has none yet. */
    public static JsonArray list(JsonObject owner, String name) {
        if (!owner.has(name))
            owner.add(name, new JsonArray());
        return owner.getAsJsonArray(name);
    }

    /** The account whose token the call carries; a call without one fails. */
    public JsonObject user(Call call) {
        if (call.token != null)
            for (JsonElement e : data.getAsJsonArray("users"))
                if (e.getAsJsonObject().has("token") && e.getAsJsonObject().get("token").getAsString().equals(call.token))
                    return e.getAsJsonObject();
        throw new IllegalStateException("not logged in");
    }

    /** Registers a route: method "GET" or "POST", path below /api/ such as "app/config". */
    public void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/api/", "");
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = readAll(exchange.getRequestBody());
        Call call = new Call(exchange.getRequestMethod(), path,
                auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null, body);
        parseFields(exchange.getRequestURI().getRawQuery(), call.fields);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            parseFields(new String(body, StandardCharsets.UTF_8), call.fields);
        Handler handler = routes.get(call.method + " " + path);
        // A route ending in "*" answers every path that starts with what comes before it.
        for (Map.Entry<String, Handler> route : routes.entrySet())
            if (handler == null && route.getKey().endsWith("*") && (call.method + " " + path).startsWith(route.getKey().substring(0, route.getKey().length() - 1)))
                handler = route.getValue();
        int status = 200;
        String reply;
        Raw raw = null;
        if (handler == null) {
            status = 404;
            reply = "\"no such call\"";
        } else {
            try {
                Object result;
                synchronized (this) {
                    result = handler.handle(call);
                }
                if (result instanceof Raw)
                    raw = (Raw) result;
                reply = result instanceof String ? (String) result : GSON.toJson(result);
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                reply = GSON.toJson(String.valueOf(e));
            }
        }
        byte[] bytes = raw != null ? raw.bytes : reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", raw != null ? raw.type : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parseFields(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
