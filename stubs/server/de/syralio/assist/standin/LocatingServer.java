// Stand-in locating server: answers the app's JSON-RPC calls from a site data file and its own session state.
package de.syralio.assist.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-RPC 2.0 over HTTP POST on the loopback address. The site (receivers, one path of positions
 * per device, chirp parameters, installation) comes from a data file; see sample-site.json beside
 * this file. Each login starts a session on one device of the site: its cookie (the user id) and
 * slot id. Each getContext of a session moves its device one step along its path (the path
 * repeats). Calls with a cookie the server does not know get the status that makes the app log in
 * again.
 *
 * The data file (JSON):
 * "receivers": {name: {"x","y","z"}} in metres; "devices": [{"slot" (opt, default index + 1),
 * "description" (opt: the poll time in seconds that login hands out as its description, e.g.
 * "0.3"), "chirpParams" (opt), "singleChirp" (opt), "path": [{"x","y","z","sigma",
 * "received" (opt): {receiver name: value, below 0.5 = line of sight}, "muted" (opt)}]}];
 * "chirpParams": the parameters login and getParams hand out (keys of data.ChirpParams);
 * "singleChirp": {"count", "interval" (s), "waitMs" (how long getSingleChirp holds its answer)};
 * "installation": sent verbatim by extension "installation", a map "file" beside the data file is
 * served at /files/NAME and named in map "URL"; "connectionTimeout" (ms); "description" (the poll
 * time of devices without one);
 * "password" (opt, login checks it when not empty); "holdMs" (opt): {method: how long the server
 * holds its answer to that method before it looks up the session}.
 *
 * Run: java -cp CLASSES:android-all.jar de.syralio.assist.standin.LocatingServer [port] [data file]
 * or in-process: LocatingServer.start(port, dataFile) ... stop(), restart().
 */
public class LocatingServer {

    public static final int DEFAULT_PORT = 8383;

    /** The session is known and the call succeeded. */
    static final int STATUS_OK = 0;
    /**
     * Unknown cookie: getContext restarts locating (which pings), getParams and getSingleChirp
     * reach the service's status listener, which logs in again. On ping (with slotId): the device
     * did no getContext for longer than connectionTimeout, and the app restarts locating.
     */
    static final int STATUS_UNKNOWN_SESSION = 2;
    /** Unknown cookie on ping: an answer without slotId fails the ping, and the app logs in. */
    static final int STATUS_LOGIN = 3;

    private HttpServer http;
    private ExecutorService threads;
    private int port;
    private final JSONObject site;
    private final JSONArray devices;
    /** Files the installation refers to (map image), by lowercased name. */
    private final Map<String, File> files = new HashMap<String, File>();
    private final long startMillis = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
    private final List<JSONObject> bluetoothReadings = new ArrayList<JSONObject>();

    /** One login: a device of the site, the step it has reached and its latest belief. */
    private static class Session {
        final String cookie;
        final int slot;
        final JSONObject device;
        int step = -1;
        double[] last;
        double lastTime;
        JSONObject belief;
        long lastUsed = System.currentTimeMillis();
        long lastContext = lastUsed;

        Session(String cookie, int slot, JSONObject device) {
            this.cookie = cookie;
            this.slot = slot;
            this.device = device;
        }
    }

    /** A JSON-RPC error answer. */
    private static class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private LocatingServer(File dataFile) throws IOException {
        site = readSite(dataFile);
        devices = site.optJSONArray("devices");
    }

    private void listen(int port) throws IOException {
        threads = Executors.newFixedThreadPool(8, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "locating-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(threads);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if ("POST".equals(exchange.getRequestMethod())) {
                        answerCall(exchange);
                    } else {
                        answerFile(exchange);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        http.start();
        this.port = http.getAddress().getPort();
    }

    /** Starts a server on the loopback address; port 0 takes a free port. */
    public static LocatingServer start(int port, File dataFile) throws IOException {
        LocatingServer server = new LocatingServer(dataFile);
        server.listen(port);
        return server;
    }

    /** Stops listening. The sessions stay, so restart() goes on where the server stopped. */
    public void stop() {
        http.stop(0);
        threads.shutdownNow();
    }

    /** Listens again on the same port, with the same sessions. */
    public void restart() throws IOException {
        listen(getPort());
    }

    public int getPort() {
        return port;
    }

    /** The URL the app is given as its server, e.g. http://127.0.0.1:8383 */
    public String getUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
    }

    /**
     * The bt readings received through "extension", oldest first: {"slotId", "t", "bt": {address:
     * rssi}}.
     */
    public synchronized List<JSONObject> getBluetoothReadings() {
        return new ArrayList<JSONObject>(bluetoothReadings);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/sample-site.json");
        LocatingServer server = start(port, dataFile);
        System.out.println("Stand-in locating server on " + server.getUrl() + " with " + dataFile);
    }

    private JSONObject readSite(File dataFile) throws IOException {
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            json.getJSONObject("receivers");
            JSONArray list = json.getJSONArray("devices");
            if (list.length() == 0) {
                throw new IOException(dataFile + ": no devices");
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject device = list.getJSONObject(i);
                if (device.getJSONArray("path").length() == 0) {
                    throw new IOException(dataFile + ": device " + i + " has an empty path");
                }
                if (!device.has("chirpParams") && !json.has("chirpParams")) {
                    throw new IOException(dataFile + ": device " + i + " has no chirpParams");
                }
            }
            JSONObject map = json.has("installation") ? json.getJSONObject("installation").optJSONObject("map") : null;
            if (map != null && map.has("file")) {
                File image = new File(dataFile.getAbsoluteFile().getParentFile(), map.getString("file"));
                files.put(image.getName().toLowerCase(), image);
            }
            return json;
        } catch (JSONException e) {
            throw new IOException(dataFile + ": " + e.getMessage(), e);
        }
    }

    private void answerCall(HttpExchange exchange) throws IOException {
        Object id = JSONObject.NULL;
        JSONObject answer = new JSONObject();
        try {
            try {
                answer.put("jsonrpc", "2.0");
                JSONObject request;
                try {
                    // Only a JSON object is read, so a JSON-RPC 2.0 batch (an array of calls)
                    // fails here as a parse error -32700 instead of getting an array of answers.
                    request = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    throw new RpcError(-32700, "Parse error: " + e.getMessage());
                }
                id = request.opt("id");
                // The "jsonrpc" member is never checked, so a request without "2.0" is served,
                // where JSON-RPC 2.0 treats it as an invalid request.
                if (!request.has("method")) {
                    throw new RpcError(-32600, "Invalid request: no method");
                }
                // Params sent as an array (positional params, which JSON-RPC 2.0 allows) are not
                // an object, so they are dropped and the call runs with empty params.
                JSONObject params = request.optJSONObject("params");
                if (params == null) {
                    params = new JSONObject();
                }
                String host = exchange.getRequestHeaders().getFirst("Host");
                String base = host != null ? "http://" + host : getUrl();
                String path = exchange.getRequestURI().getPath();
                answer.put("result", call(request.getString("method"), params, base, "/".equals(path) ? base : base + path));
            } catch (RpcError e) {
                JSONObject error = new JSONObject();
                error.put("code", e.code);
                error.put("message", e.getMessage());
                answer.put("error", error);
            } catch (JSONException e) {
                JSONObject error = new JSONObject();
                error.put("code", -32603);
                error.put("message", "Internal error: " + e.getMessage());
                answer.put("error", error);
            }
            // A request without "id" still gets an answer, whereas JSON-RPC 2.0 sends nothing for
            // a notification. In that answer, id is a Java null, and org.json's put with null
            // leaves the "id" member out.
            answer.put("id", id);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void answerFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = path.startsWith("/files/") ? files.get(path.substring(7).toLowerCase()) : null;
        if (file == null || !file.isFile()) {
            send(exchange, 404, "text/plain", ("No " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(file.toPath());
        send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private Object call(String method, JSONObject params, String base, String url) throws RpcError, JSONException {
        if ("getSingleChirp".equals(method)) {
            // The app asks again as soon as it has an answer, so the answer waits a while.
            waitMillis(singleChirp(params).optLong("waitMs", 1000));
        }
        waitMillis(site.has("holdMs") ? site.getJSONObject("holdMs").optLong(method, 0) : 0);
        synchronized (this) {
            Session session = sessions.get(params.optString("cookie", ""));
            if (session != null) {
                session.lastUsed = System.currentTimeMillis();
            }
            switch (method) {
                case "login":
                    return login(params, url);
                case "ping":
                    if (session == null) {
                        return status(STATUS_LOGIN);
                    }
                    boolean silent = System.currentTimeMillis() - session.lastContext > site.optLong("connectionTimeout", 30000);
                    return status(silent ? STATUS_UNKNOWN_SESSION : STATUS_OK).put("slotId", session.slot);
                case "logout":
                    if (session == null) {
                        return status(STATUS_UNKNOWN_SESSION);
                    }
                    sessions.remove(session.cookie);
                    return status(STATUS_OK);
                case "getContext":
                    return session != null ? status(STATUS_OK).put("belief", step(session)) : status(STATUS_UNKNOWN_SESSION);
                case "getAllContexts":
                    return allContexts(params);
                case "getReceivers":
                    return session != null ? status(STATUS_OK).put("receiverPositions", site.getJSONObject("receivers")) : status(STATUS_UNKNOWN_SESSION);
                case "getParams":
                    return session != null ? status(STATUS_OK).put("chirpParams", chirpParams(session.device)) : status(STATUS_UNKNOWN_SESSION);
                case "getSingleChirp":
                    if (session == null) {
                        return status(STATUS_UNKNOWN_SESSION).put("count", 0).put("interval", 0);
                    }
                    JSONObject single = singleChirp(params);
                    return status(STATUS_OK)
                            .put("count", single.optInt("count", 0))
                            .put("interval", single.optDouble("interval", chirpParams(session.device).getDouble("checkInterval")));
                case "extension":
                    return session != null ? extension(session, params, base) : status(STATUS_UNKNOWN_SESSION);
                default:
                    throw new RpcError(-32601, "Method not found: " + method);
            }
        }
    }

    private JSONObject login(JSONObject params, String url) throws RpcError, JSONException {
        String password = site.isNull("password") ? "" : site.getString("password");
        if (!password.isEmpty() && !password.equals(params.isNull("password") ? "" : params.getString("password"))) {
            throw new RpcError(1, "Wrong password");
        }
        // A device without a session first; when all have one, the session unused the longest ends.
        int index = -1;
        Session oldest = null;
        for (int i = 0; i < devices.length() && index < 0; i++) {
            Session holder = sessionOf(devices.getJSONObject(i));
            if (holder == null) {
                index = i;
            } else if (oldest == null || holder.lastUsed < oldest.lastUsed) {
                oldest = holder;
            }
        }
        JSONObject device = index >= 0 ? devices.getJSONObject(index) : oldest.device;
        if (index < 0) {
            sessions.remove(oldest.cookie);
            index = indexOf(device);
        }
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder cookie = new StringBuilder();
        for (byte b : bytes) {
            cookie.append(String.format("%02x", b & 0xff));
        }
        Session session = new Session(cookie.toString(), device.optInt("slot", index + 1), device);
        sessions.put(session.cookie, session);
        return status(STATUS_OK)
                .put("userId", session.cookie)
                .put("serverUrl", url)
                .put("slotId", session.slot)
                .put("connectionTimeout", site.optLong("connectionTimeout", 30000))
                .put("description", device.optString("description", site.optString("description", "")))
                .put("chirpParams", chirpParams(device));
    }

    /** Moves the session's device one step along its path and returns its new belief. */
    private JSONObject step(Session session) throws JSONException {
        JSONArray path = session.device.getJSONArray("path");
        session.step = (session.step + 1) % path.length();
        JSONObject point = path.getJSONObject(session.step);
        double t = (System.currentTimeMillis() - startMillis) / 1000.0;
        double[] now = {point.getDouble("x"), point.getDouble("y"), point.getDouble("z")};
        double[] velocity = new double[3];
        if (session.last != null && t > session.lastTime) {
            for (int i = 0; i < 3; i++) {
                velocity[i] = (now[i] - session.last[i]) / (t - session.lastTime);
            }
        }
        session.last = now;
        session.lastTime = t;
        session.lastContext = System.currentTimeMillis();

        JSONObject position = new JSONObject()
                .put("x", now[0]).put("y", now[1]).put("z", now[2])
                .put("sigma", point.optDouble("sigma", 0.0))
                .put("t", t)
                .put("latestTime", t);
        JSONObject belief = new JSONObject()
                .put("position", position)
                .put("velocity", new JSONObject().put("x", velocity[0]).put("y", velocity[1]).put("z", velocity[2]))
                .put("beliefTime", t)
                .put("muted", point.optBoolean("muted", false) ? 1 : 0)
                .put("lastHeardTime", t);
        if (point.has("received")) {
            belief.put("received", point.getJSONObject("received"));
        }
        session.belief = belief;
        return belief;
    }

    private JSONObject allContexts(JSONObject params) throws JSONException {
        if (params.has("cookie") && !sessions.containsKey(params.getString("cookie"))) {
            return status(STATUS_UNKNOWN_SESSION);
        }
        JSONObject positions = new JSONObject();
        for (Session session : sessions.values()) {
            if (session.belief != null) {
                positions.put(String.valueOf(session.slot), session.belief);
            }
        }
        return status(STATUS_OK).put("positions", positions);
    }

    private JSONObject extension(Session session, JSONObject params, String base) throws JSONException {
        JSONObject result = status(STATUS_OK);
        JSONObject wanted = params.optJSONObject("extension");
        if (wanted == null) {
            return result;
        }
        if (wanted.has("installation") && site.has("installation")) {
            JSONObject installation = new JSONObject(site.getJSONObject("installation").toString());
            JSONObject map = installation.optJSONObject("map");
            if (map != null && map.has("file") && !map.has("URL")) {
                map.put("URL", base + "/files/" + new File(map.getString("file")).getName().toLowerCase());
            }
            result.put("installation", installation);
        }
        if (wanted.optJSONObject("bt") != null) {
            JSONObject reading = new JSONObject()
                    .put("slotId", session.slot)
                    .put("t", (System.currentTimeMillis() - startMillis) / 1000.0)
                    .put("bt", wanted.getJSONObject("bt"));
            bluetoothReadings.add(reading);
            result.put("bt", wanted.getJSONObject("bt").length());
        }
        return result;
    }

    private JSONObject chirpParams(JSONObject device) throws JSONException {
        return device.has("chirpParams") ? device.getJSONObject("chirpParams") : site.getJSONObject("chirpParams");
    }

    /** The single-chirp answer of the caller's device, else of the site: count, interval, waitMs. */
    private synchronized JSONObject singleChirp(JSONObject params) {
        Session session = sessions.get(params.optString("cookie", ""));
        JSONObject single = session != null ? session.device.optJSONObject("singleChirp") : null;
        if (single == null) {
            single = site.optJSONObject("singleChirp");
        }
        if (single == null) {
            single = new JSONObject();
        }
        return single;
    }

    private Session sessionOf(JSONObject device) {
        for (Session session : sessions.values()) {
            if (session.device == device) {
                return session;
            }
        }
        return null;
    }

    private int indexOf(JSONObject device) throws JSONException {
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i) == device) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static void waitMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
