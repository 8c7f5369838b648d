/*
 * Serves a payment backend over loopback. POST /api/sessions opens a session from the required
 * fields with a random token. GET or PUT on /api/sessions/{id} with a matching TOKEN header reads
 * or cancels that session. The Google Play notification endpoint marks done the session named in a
 * receipt's developer payload. WebSocket clients that send "SUBSCRIBE id token" get "NOTIFY id"
 * for that session. The HTTP handlers and subscribe are synchronized on this object, so they share
 * the session and subscriber maps under one lock.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the game's payment backend and its item-delivery notifier: one plain server on
 * 127.0.0.1 (HTTP and WebSocket, each on a port of its own choosing) that keeps its sessions in
 * memory and computes every answer from what it is sent.
 */
public class PaymentBackendStandIn {

    private static final String SESSIONS = "/api/sessions";
    private static final String[] REQUIRED = {"game", "market", "world", "player", "provider", "productId", "amount", "currency"};
    private static final String[] ECHOED = {"productId", "market", "world", "player", "amount", "currency", "trackingId"};

    private final Map<String, JSONObject> sessions = new HashMap<>();
    private final Map<String, List<WebSocket>> subscribers = new HashMap<>();
    private final CountDownLatch notifierStarted = new CountDownLatch(1);
    private final HttpServer http;
    private final WebSocketServer notifier;
    private int nextSessionId = 1;

    public PaymentBackendStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext(SESSIONS, this::handleSessions);
        http.createContext("/provider/notifications/google-play", this::handleNotification);
        notifier = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                subscribe(conn, message.split(" "));
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                notifierStarted.countDown();
            }
        };
    }

    public void start() throws InterruptedException {
        http.start();
        notifier.start();
        notifierStarted.await(10, TimeUnit.SECONDS);
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        notifier.stop();
    }

    public String getServiceUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String getWebsocketUrl() {
        return "ws://127.0.0.1:" + notifier.getPort();
    }

    private synchronized void handleSessions(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (path.equals(SESSIONS) && method.equals("POST")) {
                JSONObject request = new JSONObject(body(exchange));
                for (String field : REQUIRED) {
                    if (!request.has(field)) {
                        reply(exchange, 400, "missing field " + field);
                        return;
                    }
                }
                String sessionId = Integer.toString(nextSessionId++);
                JSONObject session = new JSONObject().put("sessionId", Integer.parseInt(sessionId))
                        .put("token", UUID.randomUUID().toString()).put("status", "open");
                for (String field : ECHOED) {
                    session.putOpt(field, request.opt(field));
                }
                sessions.put(sessionId, session);
                reply(exchange, 200, session.toString());
                return;
            }
            JSONObject session = find(path.substring(SESSIONS.length() + 1), exchange.getRequestHeaders().getFirst("TOKEN"));
            if (session == null) {
                reply(exchange, 404, "session not found");
            } else if (method.equals("GET")) {
                reply(exchange, 200, session.toString());
            } else if (method.equals("PUT") && new JSONObject(body(exchange)).optString("status").equals("cancel")) {
                session.put("status", "cancel");
                reply(exchange, 204, null);
            } else {
                reply(exchange, 400, "unsupported request");
            }
        } catch (JSONException | StringIndexOutOfBoundsException e) {
            reply(exchange, 400, "malformed request");
        }
    }

    private synchronized void handleNotification(HttpExchange exchange) throws IOException {
        try {
            JSONObject receipt = new JSONObject(new JSONObject(body(exchange)).getString("data"));
            JSONObject payload = new JSONObject(receipt.getString("developerPayload"));
            JSONObject session = find(payload.getString("sessionId"), payload.getString("token"));
            if (session == null) {
                reply(exchange, 404, "session not found");
            } else if (session.optString("status").equals("done")) {
                reply(exchange, 500, "receipt already credited");
            } else {
                session.put("status", "done");
                reply(exchange, 202, null);
                String sessionId = session.optString("sessionId");
                for (WebSocket subscriber : subscribers.getOrDefault(sessionId, new ArrayList<>())) {
                    subscriber.send("NOTIFY " + sessionId);
                }
            }
        } catch (JSONException e) {
            reply(exchange, 400, "malformed notification");
        }
    }

    /**
     * "SUBSCRIBE sessionId token": NOTIFY once that session is done, at once if it already is.
     */
    private synchronized void subscribe(WebSocket conn, String[] words) {
        if (words.length == 3 && words[0].equals("SUBSCRIBE")) {
            JSONObject session = find(words[1], words[2]);
            if (session != null && session.optString("status").equals("done")) {
                conn.send("NOTIFY " + words[1]);
            } else if (session != null) {
                subscribers.computeIfAbsent(words[1], id -> new ArrayList<>()).add(conn);
            }
        }
    }

    private JSONObject find(String sessionId, String token) {
        JSONObject session = sessions.get(sessionId);
        return session != null && session.optString("token").equals(token) ? session : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
