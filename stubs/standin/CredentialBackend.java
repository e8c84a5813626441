/*
 * Stand-in for the credential backend, a server that can't be had: a small local HTTP server that
 * serves what the data file it is started with holds. Every call but the sign-in needs a user's
 * token ("Authorization: Bearer <token>"), else 401.
 *
 *   POST .auth/login/ict/token                   {"user": id, "token": token} of the user whose
 *                                                invitation code the InvitationCode header gives
 *   GET  .auth/refresh                           the same for the caller
 *   POST v1.2/mobilecredential                   the caller's credentials (a JSON array); one with
 *                                                status "New" is "Active" from the next call on
 *   GET  userkey?keynumber=N                     the caller's key N (a JSON string, hex)
 *   POST v1.0/wirelesslocks/blekey  [vendorId]   [salt, key] of the first vendor known
 *
 * Data file: {"invitations": {code: userId},
 *             "users": {userId: {"token": t, "keys": {"1": hex}, "credentials": [...]}},
 *             "vendorKeys": {vendorId: [salt, key]}}
 *
 * Run: java -cp <classpath> standin.CredentialBackend data.json [port, default 8090]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class CredentialBackend {
    private final JsonObject data;
    private final HttpServer server;

    private CredentialBackend(JsonObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CredentialBackend start(String dataFile, int port) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        return new CredentialBackend(new Gson().fromJson(text, JsonObject.class), port);
    }

    public static void main(String[] args) throws IOException {
        CredentialBackend backend = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("Credential backend at " + backend.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonElement body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonElement.class);
        JsonObject users = data.getAsJsonObject("users");

        if (path.equals("/.auth/login/ict/token")) {
            JsonElement userId = data.getAsJsonObject("invitations").get(String.valueOf(exchange.getRequestHeaders().getFirst("InvitationCode")));
            if (userId == null) {
                send(exchange, 401, new JsonPrimitive("Unknown invitation"));
            } else {
                send(exchange, 200, signIn(userId.getAsString(), users.getAsJsonObject(userId.getAsString())));
            }
            return;
        }

        String userId = null;
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        for (Entry<String, JsonElement> user : users.entrySet()) {
            if (("Bearer " + user.getValue().getAsJsonObject().get("token").getAsString()).equals(auth)) {
                userId = user.getKey();
            }
        }
        if (userId == null) {
            send(exchange, 401, new JsonPrimitive("Not signed in"));
            return;
        }
        JsonObject user = users.getAsJsonObject(userId);
        JsonElement answer = null;
        switch (path) {
            case "/.auth/refresh":
                answer = signIn(userId, user);
                break;
            case "/v1.2/mobilecredential":
                answer = user.get("credentials").deepCopy();
                // A credential is new until it has been handed out once.
                for (JsonElement credential : user.getAsJsonArray("credentials")) {
                    if ("New".equals(credential.getAsJsonObject().get("status").getAsString())) {
                        credential.getAsJsonObject().addProperty("status", "Active");
                    }
                }
                break;
            case "/userkey":
                answer = user.getAsJsonObject("keys").get(String.valueOf(query.get("keynumber")));
                break;
            case "/v1.0/wirelesslocks/blekey":
                if (body != null && body.isJsonArray()) {
                    for (JsonElement vendorId : body.getAsJsonArray()) {
                        answer = answer != null ? answer : data.getAsJsonObject("vendorKeys").get(vendorId.getAsString());
                    }
                }
                break;
        }
        if (answer == null) {
            send(exchange, 404, new JsonPrimitive("Not found"));
        } else {
            send(exchange, 200, answer);
        }
    }

    private static JsonObject signIn(String userId, JsonObject user) {
        JsonObject result = new JsonObject();
        result.addProperty("user", userId);
        result.add("token", user.get("token"));
        return result;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
