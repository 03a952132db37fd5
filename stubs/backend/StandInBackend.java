/*
 * Stand-in for the deals backend, which can't be had here: the REST API under /api/v1/ and the
 * WebSocket at /cable, on one port. A small router hands each connection to the JDK's HttpServer or,
 * for a WebSocket upgrade, to Java-WebSocket's WebSocketServer, each listening on a loopback port of
 * its own. Deals and ads come from stubs/backend/data.json; users live in memory.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInBackend {

    public static final int PING_SECONDS = 3;

    public static class User {
        public volatile String packageName;
        public volatile double[] location;
        public final Set<Long> activatedDeals = ConcurrentHashMap.newKeySet();
        public final Set<Long> activatedAds = ConcurrentHashMap.newKeySet();
        public final Map<Long, String> adStatus = new ConcurrentHashMap<>();
    }

    public final AtomicInteger registrations = new AtomicInteger();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> keysByDevice = new ConcurrentHashMap<>();
    private final JsonArray deals;
    private final JsonArray ads;
    private final ServerSocket front;
    private final HttpServer http;
    private final WebSocketServer ws;
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor();

    public StandInBackend(int port) throws IOException {
        JsonObject data = new JsonParser().parse(new FileReader("stubs/backend/data.json")).getAsJsonObject();
        deals = data.getAsJsonArray("deals");
        ads = data.getAsJsonArray("ads");

        front = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/api/v1/users/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, error("bad request: " + e));
            }
        });
        http.start();
        ws = new Cable(new InetSocketAddress(InetAddress.getLoopbackAddress(), freePort()));
        ws.start();
        pinger.scheduleAtFixedRate(this::ping, PING_SECONDS, PING_SECONDS, TimeUnit.SECONDS);
        new Thread(this::acceptLoop, "stand-in router").start();
    }

    public User user(String apiKey) {
        return apiKey == null ? null : users.get(apiKey);
    }

    public void stop() throws IOException, InterruptedException {
        pinger.shutdownNow();
        front.close();
        http.stop(0);
        // Java-WebSocket 1.3.0's stop() closes the connections while it holds their set, and deadlocks
        // with one that closes at the same time; so they are closed, and gone, first.
        List<WebSocket> open;
        synchronized (ws.connections()) {
            open = new ArrayList<>(ws.connections());
        }
        for (WebSocket conn : open) {
            conn.close(CloseFrame.GOING_AWAY);
        }
        for (int i = 0; i < 100 && !ws.connections().isEmpty(); i++) {
            Thread.sleep(20);
        }
        ws.stop();
    }

    // ---- REST ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1/users/".length());
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        User user = user(apiKey(exchange.getRequestHeaders().getFirst("Authorization")));

        if (path.equals("register")) {
            JsonObject request = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (!request.has("device_id")) {
                reply(exchange, 422, error("device_id is missing"));
                return;
            }
            registrations.incrementAndGet();
            String key = keysByDevice.computeIfAbsent(request.get("device_id").getAsString(), id -> UUID.randomUUID().toString());
            users.computeIfAbsent(key, k -> new User());
            JsonObject answer = new JsonObject();
            answer.addProperty("api_key", key);
            answer.add("email", request.get("email"));
            reply(exchange, 200, answer);
        } else if (path.startsWith("deals/")) {
            JsonObject deal = find(deals, Long.parseLong(path.substring("deals/".length())));
            reply(exchange, deal == null ? 404 : 200, deal == null ? error("no such deal") : deal);
        } else if (user == null) {
            reply(exchange, 401, error("unknown api key"));
        } else if (path.equals("activate-deal")) {
            reply(exchange, 200, activate(user.activatedDeals, deals, Long.parseLong(query.get("deal_id"))));
        } else if (path.equals("activate-coupon")) {
            reply(exchange, 200, activate(user.activatedAds, ads, Long.parseLong(query.get("advertisement_id"))));
        } else if (path.matches("advertisements/\\d+/track")) {
            long id = Long.parseLong(path.split("/")[1]);
            if (find(ads, id) == null) {
                reply(exchange, 200, error("no such advertisement"));
                return;
            }
            user.adStatus.put(id, query.get("status"));
            reply(exchange, 200, new JsonObject());
        } else {
            reply(exchange, 404, error("no such path"));
        }
    }

    private JsonObject activate(Set<Long> activated, JsonArray items, long id) {
        if (find(items, id) == null) {
            return error("no such id " + id);
        }
        return activated.add(id) ? new JsonObject() : error("already activated");
    }

    private static JsonObject find(JsonArray items, long id) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("id").getAsLong() == id) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The key out of "Token api_key=KEY::PARTNER_KEY" */
    private static String apiKey(String authorization) {
        if (authorization == null || !authorization.contains("api_key=")) {
            return null;
        }
        String key = authorization.substring(authorization.indexOf("api_key=") + "api_key=".length());
        return key.contains("::") ? key.substring(0, key.indexOf("::")) : key;
    }

    // ---- WebSocket ----

    private class Cable extends WebSocketServer {

        Cable(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            User user = user(apiKey(handshake.getFieldValue("Authorization")));
            if (user == null) {
                conn.close(4001);
                return;
            }
            user.packageName = handshake.getFieldValue("Package-Name");
            conn.send("{\"type\":\"welcome\"}");
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            JsonObject command = new JsonParser().parse(text).getAsJsonObject();
            JsonElement identifier = command.get("identifier");
            JsonObject answer = new JsonObject();
            answer.add("identifier", identifier);
            if ("subscribe".equals(command.get("command").getAsString())) {
                answer.addProperty("type", "confirm_subscription");
                conn.send(answer.toString());
                return;
            }
            String[] message = new JsonParser().parse(command.get("data").getAsString()).getAsJsonObject()
                    .get("message").getAsString().split(";");
            User user = message.length > 1 ? user(message[1]) : null;
            if (user == null) {
                return;
            }
            JsonObject payload = new JsonObject();
            if (message[0].equals("insta-connection")) {
                payload.add("ads", ads);
            } else if (message[0].equals("update-location") && message.length == 4) {
                double[] location = {Double.parseDouble(message[2]), Double.parseDouble(message[3])};
                user.location = location;
                JsonArray near = new JsonArray();
                for (JsonElement deal : deals) {
                    JsonObject d = deal.getAsJsonObject();
                    if (metres(location, d.get("latitude").getAsDouble(), d.get("longitude").getAsDouble()) <= 1000) {
                        near.add(d);
                    }
                }
                payload.add("deals", near);
            } else {
                return;
            }
            answer.add("message", payload);
            conn.send(answer.toString());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }
    }

    private void ping() {
        String ping = "{\"type\":\"ping\",\"message\":" + System.currentTimeMillis() / 1000 + "}";
        synchronized (ws.connections()) {
            for (WebSocket conn : ws.connections()) {
                conn.send(ping);
            }
        }
    }

    private static double metres(double[] from, double lat, double lng) {
        double dLat = Math.toRadians(lat - from[0]);
        double dLng = Math.toRadians(lng - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    // ---- router: one port for both ----

    private void acceptLoop() {
        while (!front.isClosed()) {
            try {
                Socket client = front.accept();
                new Thread(() -> route(client)).start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void route(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    client.close();
                    return;
                }
                head.write(b);
            }
            boolean upgrade = head.toString("ISO-8859-1").toLowerCase().contains("upgrade: websocket");
            Socket server = new Socket(InetAddress.getLoopbackAddress(), upgrade ? ws.getPort() : http.getAddress().getPort());
            server.getOutputStream().write(head.toByteArray());
            new Thread(() -> pipe(in, server, client)).start();
            pipe(server.getInputStream(), client, server);
        } catch (IOException e) {
            // the peer went away
        }
    }

    private static void pipe(InputStream in, Socket to, Socket from) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // the peer went away
        }
        try {
            to.close();
            from.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    public static void main(String[] args) throws IOException {
        new StandInBackend(Integer.parseInt(args[0]));
        System.out.println("Stand-in deals backend on 127.0.0.1:" + args[0]);
    }
}
