/*
 * Small working replacement, on loopback, of the outside servers that the app calls, none of which
 * is reachable here: the platform API (conference database, change lists, legacy endpoint, SSO
 * sign-in, favorites), the EB proxy (auth, favs) and the MYS API (Authorize, Users). It keeps its
 * state in memory and builds its conference databases from the SQL in stubs/platform (version n is
 * 1.sql to n.sql). It runs inside the JVM of the tests or the launcher, under Robolectric, whose
 * android.database.sqlite writes the database files.
 */
package stubserver;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    /** The key that the app signs EB proxy requests with. */
    private static final String EB_PROXY_HMAC_KEY = "YOUR_EB_PROXY_HMAC_KEY";

    private static final File SQL_FOLDER = new File("stubs/platform");

    /** The newest conference database version. */
    public volatile int newestVersion = 1;

    /** Apps below this version code get error 4016, or a refusal from the legacy endpoint. */
    public volatile int minAppVersion = 0;

    /** What the platform API expects in front of an SSO id. */
    public volatile String ssoPrefix = "";

    /** The MYS show code and basic-auth credentials that Authorize accepts. */
    public volatile String showCode = "SHOW";
    public volatile String mysUser = "mys";
    public volatile String mysPassword = "secret";
    public volatile long mysTokenLifetimeMs = 3600_000;

    public final AtomicInteger authorizeCalls = new AtomicInteger();

    /** Users known to the EB proxy: email to password. */
    public final Map<String, String> users = new ConcurrentHashMap<>();

    /** Active favorites of each user at the EB proxy: email to "type object_id" to timestamp. */
    public final Map<String, Map<String, String>> proxyFavorites = new ConcurrentHashMap<>();

    /** Active favorites of each user at the platform API: email to "type serial" to date. */
    public final Map<String, Map<String, String>> platformFavorites = new ConcurrentHashMap<>();

    /** The body of the last favs request to the EB proxy. */
    public volatile JSONObject lastFavsRequest;

    private final Map<String, Long> mMysTokens = new ConcurrentHashMap<>();
    private final Map<String, String> mSsoIds = new ConcurrentHashMap<>();
    private final Map<String, String> mSsoTokens = new ConcurrentHashMap<>();
    private final Map<String, String> mPlatformTokens = new ConcurrentHashMap<>();
    private final AtomicInteger mRegIds = new AtomicInteger();
    private final File mFolder;
    private final HttpServer mServer;

    public StubServer(File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Lets every MYS token issued so far expire. */
    public void expireMysTokens() {
        mMysTokens.replaceAll((token, expiry) -> 0L);
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String route = path[0] + "/" + (path.length > 1 ? path[1] : "");
            switch (route) {
                case "api/database":
                    databaseAnswer(exchange, path[2], Integer.parseInt(query.get("version")),
                            Integer.parseInt(query.get("app_version")));
                    break;
                case "api/legacy":
                    legacyAnswer(exchange, path[2], path.length > 3, query.get("version"), query.get("app_version"));
                    break;
                case "api/auth":
                    platformSignIn(exchange, new JSONObject(body));
                    break;
                case "api/favorites":
                    platformFavorites(exchange, new JSONObject(body));
                    break;
                case "v1/auth":
                case "v1/favs":
                    proxy(exchange, path[1], path[2], new JSONObject(body));
                    break;
                case "mysRest/v1":
                    mys(exchange, path[2], query, body);
                    break;
                default:
                    if ("files".equals(path[0])) {
                        files(exchange, path[1], path[2], query);
                    } else {
                        send(exchange, 404, "");
                    }
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    // ---- platform API

    private void databaseAnswer(HttpExchange exchange, String pid, int version, int appVersion) throws IOException, JSONException {
        JSONObject answer = new JSONObject();
        if (appVersion < minAppVersion) {
            send(exchange, 400, answer.put("error_code", 4016).put("message", "update the app").toString());
            return;
        }
        if (version == 0) {
            answer.put("type", "sqlite").put("content", url() + "/files/" + pid + "/" + newestVersion + ".sqlite");
        } else if (version < newestVersion) {
            answer.put("type", "changelist").put("content", url() + "/files/" + pid + "/changes?from=" + version);
        } else {
            answer.put("type", "none").put("content", "");
        }
        send(exchange, 200, answer.toString());
    }

    private void legacyAnswer(HttpExchange exchange, String pid, boolean file, String version, String appVersion) throws IOException, JSONException {
        if (file) {
            File legacy = database(pid, newestVersion, true);
            sendFile(exchange, legacy);
        } else if (Integer.parseInt(appVersion) < minAppVersion) {
            send(exchange, 400, "update the app");
        } else if ("0".equals(version)) {
            send(exchange, 200, "FULL DOWNLOAD");
        } else if (Integer.parseInt(version) < newestVersion) {
            send(exchange, 200, changeList(Integer.parseInt(version)));
        } else {
            send(exchange, 200, "DO NOTHING");
        }
    }

    private void files(HttpExchange exchange, String pid, String name, Map<String, String> query) throws IOException, JSONException {
        if ("changes".equals(name)) {
            send(exchange, 200, changeList(Integer.parseInt(query.get("from"))));
        } else {
            sendFile(exchange, database(pid, Integer.parseInt(name.replace(".sqlite", "")), false));
        }
    }

    /**
     * @return the statements that bring a database at this version to the newest, ";;;;;"-separated
     */
    private String changeList(int fromVersion) throws IOException {
        List<String> statements = new ArrayList<>();
        for (int version = fromVersion + 1; version <= newestVersion; version++) {
            statements.addAll(statements(version));
        }
        return String.join("\n;;;;;\n", statements);
    }

    private static List<String> statements(int version) throws IOException {
        List<String> statements = new ArrayList<>();
        for (String statement : Files.readString(new File(SQL_FOLDER, version + ".sql").toPath()).split(";\n")) {
            if (!statement.trim().isEmpty()) {
                statements.add(statement.trim());
            }
        }
        return statements;
    }

    /**
     * Builds the conference database file of a version; the legacy one lacks the access restrictions.
     */
    public synchronized File database(String pid, int version, boolean legacy) throws IOException {
        File file = new File(mFolder, pid + "_" + version + (legacy ? "_legacy" : "") + ".sqlite");
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
            for (int v = 1; v <= version; v++) {
                for (String statement : statements(v)) {
                    db.execSQL(statement);
                }
            }
            if (legacy) {
                db.execSQL("DROP TABLE access_restrictions");
            }
            db.close();
        }
        return file;
    }

    private void platformSignIn(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String ssoId = request.optString("sso_id");
        String user = ssoId.startsWith(ssoPrefix) ? ssoUser(ssoId.substring(ssoPrefix.length()), request.optString("sso_token")) : null;
        if (user == null) {
            send(exchange, 401, "{\"error_code\":401}");
            return;
        }
        String token = UUID.randomUUID().toString();
        mPlatformTokens.put(token, user);
        send(exchange, 200, new JSONObject().put("token", token).toString());
    }

    private void platformFavorites(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null ? null : mPlatformTokens.get(authorization.replace("Bearer ", ""));
        if (user == null) {
            send(exchange, 401, "{\"error_code\":401}");
            return;
        }
        Map<String, String> favorites = platformFavorites.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        JSONArray items = request.getJSONArray("favorites");
        JSONArray accepted = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            apply(favorites, item.getString("type") + " " + item.getLong("serial"), item.getInt("active"), item.optString("date"));
            accepted.put(new JSONObject().put("type", item.getString("type")).put("serial", item.getLong("serial")));
        }
        send(exchange, 200, new JSONObject().put("accepted", accepted).toString());
    }

    // ---- EB proxy

    private void proxy(HttpExchange exchange, String method, String pid, JSONObject request) throws IOException, JSONException {
        String uuid = exchange.getRequestHeaders().getFirst("X-UUID");
        JSONObject answer = new JSONObject().put("request_id", UUID.randomUUID().toString());
        if (uuid == null || !hmac(uuid + ":" + pid).equals(exchange.getRequestHeaders().getFirst("X-EB-Authorization"))) {
            send(exchange, 403, answer.put("error_code", 403).put("msg", "Bad signature").toString());
            return;
        }
        if ("auth".equals(method)) {
            String user = request.optString("username");
            if (!request.optString("password").equals(users.get(user))) {
                send(exchange, 200, answer.put("error_code", 1001).put("msg", "Wrong username or password").toString());
                return;
            }
            String ssoId = mSsoIds.computeIfAbsent(user, u -> "sso" + (mSsoIds.size() + 1));
            String ssoToken = UUID.randomUUID().toString();
            mSsoTokens.put(ssoId, ssoToken);
            answer.put("error_code", 0).put("data", new JSONObject().put("sso_id", ssoId).put("sso_token", ssoToken));
            send(exchange, 200, answer.toString());
            return;
        }
        lastFavsRequest = request;
        String user = ssoUser(request.optString("sso_id"), request.optString("sso_token"));
        if (user == null) {
            send(exchange, 200, answer.put("error_code", 1002).put("msg", "Unknown SSO user").toString());
            return;
        }
        Map<String, String> favorites = proxyFavorites.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
        JSONArray items = request.getJSONArray("data");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            apply(favorites, item.getString("type") + " " + item.getString("object_id"), item.getInt("value"), item.optString("timestamp"));
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, String> favorite : favorites.entrySet()) {
            String[] key = favorite.getKey().split(" ");
            data.put(new JSONObject().put("object_id", key[1]).put("type", key[0]).put("timestamp", favorite.getValue())
                    .put("value", 1).put("error_code", 0));
        }
        send(exchange, 200, answer.put("error_code", 0).put("data", data).toString());
    }

    /** Value 0 removes a favorite, any other sets it. */
    private static void apply(Map<String, String> favorites, String key, int value, String date) {
        if (value == 0) {
            favorites.remove(key);
        } else {
            favorites.put(key, date);
        }
    }

    /**
     * @return the user that the EB proxy issued this SSO pair to, null when it issued none
     */
    private String ssoUser(String ssoId, String ssoToken) {
        if (ssoToken == null || !ssoToken.equals(mSsoTokens.get(ssoId))) {
            return null;
        }
        for (Map.Entry<String, String> entry : mSsoIds.entrySet()) {
            if (entry.getValue().equals(ssoId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private static String hmac(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(EB_PROXY_HMAC_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- MYS API

    private void mys(HttpExchange exchange, String method, Map<String, String> query, String body) throws IOException, JSONException {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if ("Authorize".equals(method)) {
            authorizeCalls.incrementAndGet();
            String credentials = Base64.getEncoder().encodeToString((mysUser + ":" + mysPassword).getBytes(StandardCharsets.UTF_8));
            if (!authorization.equals("Basic " + credentials) || !showCode.equals(query.get("showCode"))) {
                send(exchange, 401, "");
                return;
            }
            String token = UUID.randomUUID().toString();
            mMysTokens.put(token, System.currentTimeMillis() + mysTokenLifetimeMs);
            send(exchange, 200, new JSONArray().put(new JSONObject().put("mysGUID", token)).toString());
            return;
        }
        Long expiry = mMysTokens.get(authorization.replace("bearer ", ""));
        if (expiry == null || expiry < System.currentTimeMillis()) {
            send(exchange, 401, "");
            return;
        }
        JSONObject user = new JSONObject(body);
        String email = user.getString("emailAddress");
        if (users.putIfAbsent(email, user.getString("password")) != null) {
            send(exchange, 400, new JSONArray().put(new JSONObject().put("error", "EMAIL_EXISTS")).toString());
            return;
        }
        JSONObject created = new JSONObject().put("regid", mRegIds.incrementAndGet());
        send(exchange, 200, new JSONArray().put(new JSONObject().put("users", created)).toString());
    }

    // ---- HTTP

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }
}
