/*
 * Stand-in for the merchant payment gateway, which can't be had here: a small JSON server on
 * 127.0.0.1 that pairs by code, checks tokens, keeps heartbeats and SMS and serves regex rules.
 */
package gateway;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class GatewayStub {
    public final String pairingCode;
    public final Map<String, Integer> devices = new ConcurrentHashMap<>();
    public final List<JsonObject> heartbeats = new CopyOnWriteArrayList<>();
    public final Map<String, JsonObject> sms = new ConcurrentHashMap<>();
    public final Map<String, String> rules = new ConcurrentHashMap<>();
    private final HttpServer server;

    public GatewayStub(String pairingCode) throws IOException {
        this.pairingCode = pairingCode;
        rules.put("nagad", "Amount: Tk ([\\d,.]+).*TxnID: (\\w+)");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("/api/device/pair", false, this::pair);
        route("/api/device/heartbeat", true, body -> {
            heartbeats.add(body);
            return answer(true, "Heartbeat received");
        });
        route("/api/operator-regex", true, body -> {
            JsonObject reply = answer(true, null);
            reply.add("rules", new JsonObject());
            rules.forEach(reply.getAsJsonObject("rules")::addProperty);
            return reply;
        });
        route("/api/sms/sync", true, body -> sms.putIfAbsent(body.get("trx_id").getAsString(), body) == null
                ? answer(true, "SMS synced") : answer(false, "Duplicate trxId"));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JsonObject pair(JsonObject body) {
        if (!pairingCode.equals(body.get("pairing_code").getAsString())) {
            return answer(false, "Invalid pairing code");
        }
        String token = UUID.randomUUID().toString();
        devices.put(token, devices.size() + 1);
        JsonObject reply = answer(true, "Device paired");
        reply.addProperty("device_id", devices.get(token));
        reply.addProperty("auth_token", token);
        return reply;
    }

    private static JsonObject answer(boolean success, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        reply.addProperty("message", message);
        return reply;
    }

    private void route(String path, boolean authorised, Function<JsonObject, JsonObject> action) {
        server.createContext(path, exchange -> {
            String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
            JsonObject reply = authorised && !devices.containsKey(token) ? null : action.apply(
                    "POST".equals(exchange.getRequestMethod()) ? JsonParser.parseReader(new InputStreamReader(
                            exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject() : null);
            byte[] bytes = (reply != null ? reply : answer(false, "Invalid token")).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply != null ? 200 : 401, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
