// Stand-in for the client service (the server behind ServiceUtils.BASE_URL, which can't be had
// here): a small HTTP server on 127.0.0.1 that serves every ClientService call from data.json.
// register "sends" the SMS code by printing it; state (codes, tokens, read marks, votes, push
// tokens) lives in memory for as long as the server runs.
package clientservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientServiceStub {

    public static final Path DATA = Path.of("stubs/jvm/clientservice/data.json");

    private final Path dataDir;
    private final JsonObject data;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();
    /** What the server did, one line each: SMS codes, opened locks, stored push tokens. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    public ClientServiceStub(Path dataFile, int port) throws IOException {
        dataDir = dataFile.toAbsolutePath().getParent();
        data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void record(String line) {
        System.out.println("[client service] " + line);
        log.add(line);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String[] path = ex.getRequestURI().getPath().substring(1).split("/");
        boolean post = ex.getRequestMethod().equals("POST");

        if (post && path[0].equals("register")) {
            String phone = params.get("phone");
            if (user(phone) == null) {
                result(ex, "nophone");
                return;
            }
            String code = String.format("%05d", random.nextInt(100000));
            codes.put(phone, code);
            record("SMS to " + phone + ": code " + code);
            result(ex, "success");
            return;
        }
        if (post && path[0].equals("confirm")) {
            String phone = params.get("phone");
            String code = codes.get(phone);
            if (code == null) {
                result(ex, "noreq");
            } else if (!code.equals(params.get("code"))) {
                result(ex, "otperr");
            } else {
                codes.remove(phone);
                String token = "client-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
                tokens.put(token, user(phone));
                result(ex, token);
            }
            return;
        }

        String auth = ex.getRequestHeaders().getFirst("Authorization");
        JsonObject user = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (user == null) {
            send(ex, 401, "text/plain", "no valid token");
            return;
        }

        String id = path.length > 1 ? path[1] : null;
        switch (path[0]) {
            case "info":
                JsonObject info = user.deepCopy();
                info.remove("phone");
                json(ex, info);
                return;
            case "license":
                send(ex, 200, "text/plain; charset=utf-8", data.get("license").getAsString());
                return;
            case "token":
                user.addProperty("push_token", params.get("token"));
                record("push token of " + phone(user) + ": " + params.get("token"));
                result(ex, "success");
                return;
            case "lock":
                openLock(ex, user, params);
                return;
            case "calls":
                if (id == null) {
                    json(ex, data.get("calls"));
                    return;
                }
                JsonObject call = find("calls", id);
                if (call == null) {
                    send(ex, 404, "text/plain", "no such call");
                } else {
                    result(ex, call.get("state").getAsString());
                }
                return;
            case "votes":
                if (post && id != null) {
                    vote(ex, id, params);
                    return;
                }
                // fall through: a poll is read like the other items
            case "messages":
            case "informs":
            case "cameras":
                if (id == null) {
                    json(ex, data.get(path[0]));
                    return;
                }
                JsonObject item = find(path[0], id);
                if (item == null) {
                    send(ex, 404, "text/plain", "no such item");
                    return;
                }
                item.addProperty("is_new", false);
                JsonObject reply = item.deepCopy();
                reply.remove("audio_file");
                if ("true".equals(params.get("with_audio")) && item.has("audio_file")) {
                    byte[] audio = Files.readAllBytes(dataDir.resolve(item.get("audio_file").getAsString()));
                    reply.addProperty("audio", Base64.getEncoder().encodeToString(audio));
                }
                json(ex, reply);
                return;
            default:
                send(ex, 404, "text/plain", "unknown call");
        }
    }

    /**
     * Without panel_id the user's first panel opens; a panel or device the user does not have is
     * refused.
     */
    private void openLock(HttpExchange ex, JsonObject user, Map<String, String> params) throws IOException {
        JsonArray panels = user.getAsJsonArray("panels");
        String panelId = params.get("panel_id");
        for (JsonElement e : panels) {
            JsonObject panel = e.getAsJsonObject();
            if (panelId != null && !panel.get("panel_id").getAsString().equals(panelId)) {
                continue;
            }
            String deviceId = params.get("device_id");
            if (deviceId != null && !deviceId.equals(panel.has("device_id") ? panel.get("device_id").getAsString() : null)) {
                break;
            }
            record("lock opened for " + phone(user) + ": panel " + panel.get("panel_id").getAsString()
                    + (deviceId == null ? "" : " device " + deviceId));
            send(ex, 200, "text/plain", "");
            return;
        }
        if (panels.size() == 0 && panelId == null) {
            record("lock opened for " + phone(user) + ": the house's door");
            send(ex, 200, "text/plain", "");
            return;
        }
        send(ex, 404, "text/plain", "no such panel or device");
    }

    private void vote(HttpExchange ex, String id, Map<String, String> params) throws IOException {
        JsonObject poll = find("votes", id);
        if (poll == null || !poll.get("active").getAsBoolean()) {
            send(ex, poll == null ? 404 : 403, "text/plain", "poll is not open");
            return;
        }
        poll.addProperty("choice", Integer.parseInt(params.get("choice")));
        send(ex, 200, "text/plain", "");
    }

    private JsonObject user(String phone) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("phone").getAsString().equals(phone)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String phone(JsonObject user) {
        return user.get("phone").getAsString();
    }

    private JsonObject find(String list, String id) {
        for (JsonElement e : data.getAsJsonArray(list)) {
            if (e.getAsJsonObject().has("id") && e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void result(HttpExchange ex, String result) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", result);
        json(ex, reply);
    }

    private static void json(HttpExchange ex, JsonElement body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", new Gson().toJson(body));
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
