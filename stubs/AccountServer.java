/*
 * Stand-in for the account server, which cannot be had here, for the tests and a try of the app.
 * Serves /api from the data file given, read afresh on each request; devices live in memory.
 */
package net.cydedex.st.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountServer {
    private final Path data;
    private final HttpServer http;
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final Map<String, Integer> generations = new HashMap<>();

    /** Serves on the loopback port given, 0 for a free one. */
    public AccountServer(int port, Path data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api", this::handle);
        http.start();
    }

    public String origin() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Arguments: port [data file, stubs/accounts.json by default]. */
    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/accounts.json");
        System.out.println("serving " + data + " at " + new AccountServer(Integer.parseInt(args[0]), data).origin());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = null;
        int status = 401;
        try {
            answer = answer(exchange);
            if (answer != null) status = 200;
        } catch (Exception malformed) {
            status = 400;
        }
        byte[] body = String.valueOf(answer != null ? answer : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    /** The answer, or null when the credentials are refused. */
    private JSONObject answer(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        JSONObject file = new JSONObject(Files.readString(data)), users = file.getJSONObject("users");
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String action = query.get("action");
        if ("device-register".equals(action)) {
            String[] login = auth.startsWith("Basic ") ? new String(Base64.getDecoder()
                    .decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[] {""};
            JSONObject user = users.optJSONObject(login[0]);
            if (user == null || login.length < 2 || !user.getString("password").equals(login[1])) return null;
            JSONObject device = new JSONObject().put("token", UUID.randomUUID().toString())
                    .put("id", UUID.randomUUID().toString()).put("user_id", login[0])
                    .put("generation", generations.merge(login[0], 1, Integer::sum));
            devices.put(device.getString("token"), device);
            return device;
        }
        String token = auth.substring(auth.indexOf(' ') + 1);
        JSONObject device = auth.startsWith("Bearer ") ? devices.get(token) : null;
        if (device == null) return null;
        if ("device-self-revoke".equals(action)) {
            devices.remove(token);
            return new JSONObject();
        }
        if (!"device-snapshot".equals(action)) throw new IllegalArgumentException(action);
        JSONObject user = users.getJSONObject(device.getString("user_id"));
        long after = Long.parseLong(query.getOrDefault("community_after", "0")), cursor = 0;
        JSONArray all = file.getJSONArray("community"), alerts = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            long id = all.getJSONObject(i).getLong("id");
            cursor = Math.max(cursor, id);
            if (id > after) alerts.put(all.getJSONObject(i));
        }
        return new JSONObject().put("user_id", device.get("user_id")).put("device_id", device.get("id"))
                .put("generation", device.get("generation")).put("revision", user.get("revision"))
                .put("accounts", user.get("accounts")).put("accounts_tall", user.get("accounts_tall"))
                .put("notifications", user.get("notifications"))
                .put("community", new JSONObject().put("cursor", cursor).put("alerts", alerts));
    }
}
