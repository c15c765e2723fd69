/*
 * STAND-IN for the app's REST API, which can't be had here. A small working server on the JDK's
 * com.sun.net.httpserver, with the seed data of stubs/api-data.json and the image of stubs/:
 * it checks client and user credentials and Bearer tokens, issues random tokens, honours refresh
 * tokens, filters tracking periods, links a pending clinic on its link code, and stores and prints
 * each crisis report. Everything lives in memory for as long as the server runs.
 *
 * Alone on port 8000 (from the project's root):
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.ApiStandIn
 */
package standin;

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
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStandIn {

    private static final Path DIR = Paths.get("stubs");
    private static final Pattern REPORT = Pattern.compile("/api/trackingperiods/(\\d+)/report_crisis");
    private static final Pattern ACCEPT = Pattern.compile("/api/patients/(\\d+)/accept_invitation");

    private final HttpServer server;
    private final JsonObject data;
    /** Access token -> user, refresh token -> user. */
    private final Map<String, JsonObject> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> refreshTokens = new ConcurrentHashMap<>();
    /** Every crisis report received, in order. */
    public final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<>());

    private ApiStandIn(int port) throws IOException {
        data = JsonParser.parseString(Files.readString(DIR.resolve("api-data.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on port (0: any free one). */
    public static ApiStandIn start(int port) throws IOException {
        return new ApiStandIn(port);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println("API stand-in on " + start(8000).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/$", "");
            boolean post = ex.getRequestMethod().equals("POST");
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));

            if (post && path.equals("/oauth/token")) {
                token(ex, form);
            } else if (post && path.equals("/api/user/login")) {
                JsonObject user = userByCredentials(form);
                if (user == null) {
                    send(ex, 401, detail("Invalid username or password."));
                } else {
                    ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + UUID.randomUUID() + "; Path=/");
                    send(ex, 200, publicUser(user));
                }
            } else if (path.startsWith("/media/")) {
                byte[] image = Files.readAllBytes(DIR.resolve(path.substring("/media/".length())));
                ex.getResponseHeaders().add("Content-Type", "image/png");
                ex.sendResponseHeaders(200, image.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(image);
                }
            } else if (path.startsWith("/api/")) {
                String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
                JsonObject user = accessTokens.get(auth.replaceFirst("^Bearer ", ""));
                if (user == null) {
                    send(ex, 401, detail("Invalid token."));
                } else {
                    api(ex, post, path, query, form, user);
                }
            } else {
                send(ex, 404, detail("Not found."));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, detail(e.toString()));
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String basic = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Basic ", "");
        String client = new String(Base64.getUrlDecoder().decode(basic.trim().replace('+', '-').replace('/', '_')),
                StandardCharsets.UTF_8);
        if (!client.equals(data.get("client_id").getAsString() + ":" + data.get("client_secret").getAsString())) {
            send(ex, 401, detail("Invalid client."));
            return;
        }
        JsonObject user;
        if ("password".equals(form.get("grant_type"))) {
            if (form.getOrDefault("username", "").isEmpty() || form.getOrDefault("password", "").isEmpty()) {
                send(ex, 400, field("error", "invalid_request"));
                return;
            }
            user = userByCredentials(form);
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            user = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
        } else {
            send(ex, 400, field("error", "unsupported_grant_type"));
            return;
        }
        if (user == null) {
            JsonObject error = new JsonObject();
            JsonArray messages = new JsonArray();
            messages.add("Unable to log in with provided credentials.");
            error.add("non_field_errors", messages);
            send(ex, 401, error);
            return;
        }
        JsonObject tokens = new JsonObject();
        tokens.addProperty("access_token", UUID.randomUUID().toString());
        tokens.addProperty("refresh_token", UUID.randomUUID().toString());
        tokens.addProperty("token_type", "Bearer");
        tokens.addProperty("expires_in", 36000);
        accessTokens.put(tokens.get("access_token").getAsString(), user);
        refreshTokens.put(tokens.get("refresh_token").getAsString(), user);
        send(ex, 200, tokens);
    }

    private void api(HttpExchange ex, boolean post, String path, Map<String, String> query,
                     Map<String, String> form, JsonObject user) throws IOException {
        int id = user.get("id").getAsInt();
        Matcher report = REPORT.matcher(path);
        Matcher accept = ACCEPT.matcher(path);
        if (!post && path.equals("/api/user")) {
            send(ex, 200, publicUser(user));
        } else if (!post && path.equals("/api/user/profile")) {
            JsonObject profile = user.getAsJsonObject("profile").deepCopy();
            String host = ex.getRequestHeaders().getFirst("Host");
            profile.addProperty("image", "http://" + host + "/media/" + profile.get("image").getAsString());
            profile.addProperty("user", id);
            send(ex, 200, profile);
        } else if (!post && path.equals("/api/clinics")) {
            JsonArray clinics = new JsonArray();
            for (JsonElement clinic : data.getAsJsonArray("clinics")) {
                if (clinic.getAsJsonObject().get("user").getAsInt() == id) {
                    clinics.add(publicClinic(clinic.getAsJsonObject()));
                }
            }
            send(ex, 200, clinics);
        } else if (post && accept.matches()) {
            for (JsonElement element : data.getAsJsonArray("clinics")) {
                JsonObject clinic = element.getAsJsonObject();
                if (clinic.get("user").getAsInt() == id && clinic.get("patient").getAsString().equals(accept.group(1))
                        && clinic.get("pending").getAsBoolean()
                        && clinic.get("link_code").getAsString().equals(form.get("link_code"))) {
                    clinic.addProperty("pending", false);
                    send(ex, 200, publicClinic(clinic));
                    return;
                }
            }
            send(ex, 400, detail("Wrong link code."));
        } else if (!post && path.equals("/api/trackingperiods")) {
            JsonArray results = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("trackingperiods")) {
                JsonObject period = element.getAsJsonObject();
                if (period.get("user").getAsInt() == id
                        && (!query.containsKey("type") || period.get("type").getAsString().equals(query.get("type")))
                        && (!query.containsKey("note") || period.get("note").getAsString().equals(query.get("note")))) {
                    results.add(period);
                }
            }
            JsonObject page = new JsonObject();
            page.addProperty("count", results.size());
            page.add("results", results);
            send(ex, 200, page);
        } else if (!post && path.equals("/api/preferences/patientapp")) {
            JsonElement settings = user.getAsJsonObject("preferences").get(query.getOrDefault("app_slug", ""));
            JsonObject current = new JsonObject();
            current.add("settings", settings == null ? new JsonObject() : settings);
            JsonObject preferences = new JsonObject();
            preferences.add("current", current);
            send(ex, 200, preferences);
        } else if (post && report.matches()) {
            for (JsonElement element : data.getAsJsonArray("trackingperiods")) {
                JsonObject period = element.getAsJsonObject();
                if (period.get("user").getAsInt() == id && period.get("id").getAsString().equals(report.group(1))) {
                    JsonObject crisis = new JsonObject();
                    crisis.addProperty("id", reports.size() + 1);
                    crisis.addProperty("tracking_period", period.get("id").getAsInt());
                    crisis.addProperty("latitude", form.get("latitude"));
                    crisis.addProperty("longitude", form.get("longitude"));
                    crisis.addProperty("timestamp", form.get("timestamp"));
                    reports.add(crisis);
                    System.out.println("crisis report: " + crisis);
                    send(ex, 201, crisis);
                    return;
                }
            }
            send(ex, 404, detail("Not found."));
        } else {
            send(ex, 404, detail("Not found."));
        }
    }

    private JsonObject userByCredentials(Map<String, String> form) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("username").getAsString().equals(form.get("username"))
                    && user.get("password").getAsString().equals(form.get("password"))) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject shown = new JsonObject();
        for (String key : new String[]{"id", "username", "first_name", "last_name", "email", "date_joined"}) {
            shown.add(key, user.get(key));
        }
        return shown;
    }

    private static JsonObject publicClinic(JsonObject clinic) {
        JsonObject shown = clinic.deepCopy();
        shown.remove("user");
        shown.remove("link_code");
        return shown;
    }

    private static JsonObject detail(String message) {
        return field("detail", message);
    }

    private static JsonObject field(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void send(HttpExchange ex, int code, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
