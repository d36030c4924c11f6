// Part of the stand-in for the app's server (stubs/server, test code): the real server cannot be had here.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server (test code; the app never calls it directly). JDK HttpServer on
 * 127.0.0.1, data in a {@link Store} loaded from stubs/server/data at every start.
 *
 * <pre>
 * StubServer server = new StubServer().start();   // port 8089
 * ... server.store().user(1).optInt("balance") ...
 * server.stop();
 * </pre>
 *
 * Routes: POST /api/&lt;group&gt;/&lt;method&gt; (handlers registered with {@link #post} / {@link #open}),
 * GET /push/lp?sid=, POST /ape/, GET /vk/method/database.getCities, GET /photos/*, /gifts/*.
 */
public class StubServer {

    public static final int DEFAULT_PORT = 8089;

    /** Handler classes, each with "public static void register(StubServer server)"; missing ones are skipped. */
    static final String[] HANDLER_CLASSES = {
            "stubserver.GuestHandlers",
            "stubserver.UserHandlers",
            "stubserver.ProfileHandlers",
            "stubserver.ChatHandlers",
            "stubserver.ModerationHandlers",
            "stubserver.SpamHandlers",
            "stubserver.PurchaseHandlers",
            "stubserver.ContentHandlers",
    };

    /** A route's code: returns a JSONObject, JSONArray, String (sent as HTML) or byte[] (PNG). */
    @FunctionalInterface
    public interface Handler {
        Object handle(Req req, JSONObject user) throws Exception;
    }

    private static final class Route {
        final Handler handler;
        final boolean open;

        Route(Handler handler, boolean open) {
            this.handler = handler;
            this.open = open;
        }
    }

    private final int port;
    private final Path dataDir;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private volatile Store store;
    private HttpServer http;
    private ExecutorService pool;
    private volatile long longPollMillis = 25000;

    public StubServer() {
        this(DEFAULT_PORT);
    }

    public StubServer(int port) {
        this(port, findDataDir());
    }

    public StubServer(int port, Path dataDir) {
        this.port = port;
        this.dataDir = dataDir;
        for (String name : HANDLER_CLASSES) {
            try {
                Class<?> c = Class.forName(name, true, StubServer.class.getClassLoader());
                c.getMethod("register", StubServer.class).invoke(null, this);
            } catch (ClassNotFoundException e) {
                // not written yet
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot register " + name, e);
            }
        }
    }

    // ------------------------------------------------------------------ registration

    /**
     * Registers "group/method" (e.g. "user/getUsers" = POST /api/user/getUsers). Routes of the
     * groups user and upload need a valid X-Token; without one the answer is {error:true,msg}.
     */
    public StubServer post(String route, Handler handler) {
        routes.put(route, new Route(handler, route.startsWith("guest/")));
        return this;
    }

    /** Registers a route that works without a session (user is then null), like user/getPage. */
    public StubServer open(String route, Handler handler) {
        routes.put(route, new Route(handler, true));
        return this;
    }

    public boolean hasRoute(String route) {
        return routes.containsKey(route);
    }

    // ------------------------------------------------------------------ life cycle

    /** Loads a fresh store from the data files and starts listening. */
    public synchronized StubServer start() throws IOException {
        if (http != null) return this;
        try {
            store = Store.load(dataDir, baseUrl());
        } catch (org.json.JSONException e) {
            throw new IOException("Bad data file in " + dataDir, e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", this::dispatch);
        http.setExecutor(pool);
        http.start();
        return this;
    }

    /** Stops listening and ends waiting long polls. The store stays readable. */
    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }

    public Store store() {
        return store;
    }

    public int port() {
        return port;
    }

    /** "http://127.0.0.1:&lt;port&gt;/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** How long lp and APE CHECK wait for an event (default 25 s). */
    public void setLongPollMillis(long millis) {
        longPollMillis = millis;
    }

    /** Calls a route in-process, as the app would, with form fields; for tests. */
    public Object call(String route, JSONObject user, Map<String, String> form) throws Exception {
        Route r = routes.get(route);
        if (r == null) throw new IllegalArgumentException("No route " + route);
        synchronized (store) {
            return r.handler.handle(new Req(route, form), user);
        }
    }

    // ------------------------------------------------------------------ dispatch

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/api/")) {
                api(ex, path.substring(5).replaceAll("/+$", ""));
            } else if (path.equals("/push/lp") || path.equals("/push/lp/")) {
                lp(ex);
            } else if (path.equals("/ape") || path.equals("/ape/")) {
                ape(ex);
            } else if (path.startsWith("/vk/method/")) {
                vk(ex, path.substring("/vk/method/".length()));
            } else if (ex.getRequestMethod().equals("GET") && store.file(path) != null) {
                byte[] data = store.file(path);
                send(ex, 200, data.length > 3 && data[1] == 'P' && data[2] == 'N' ? "image/png" : "image/jpeg", data);
            } else {
                send(ex, 404, "application/json", Json.error("Not found: " + path).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "application/json", Json.error(String.valueOf(t)).toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // client gone
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String route) throws Exception {
        Req req = new Req(ex, route);
        Route r = routes.get(route);
        if (r == null) {
            System.err.println("stubserver: no handler for " + route);
            send(ex, 404, "application/json", Json.error("No handler for " + route).toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        Object result;
        synchronized (store) {
            JSONObject user = store.userByToken(req.header("X-Token"));
            store.logCall(route, user, req);
            if (user == null && !r.open) {
                result = Json.error("Сессия истекла. Войдите снова.");
            } else {
                if (user != null) user.put("last_activity", Store.now());
                result = r.handler.handle(req, user);
            }
        }
        if (result == null) result = new JSONObject();
        if (result instanceof byte[]) {
            send(ex, 200, "image/png", (byte[]) result);
        } else if (result instanceof String) {
            send(ex, 200, "text/html; charset=utf-8", ((String) result).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** nginx push-stream style long poll: a JSON array of {id, channel, text:{raw, data}}. */
    private void lp(HttpExchange ex) throws Exception {
        String sid = Req.parseUrlEncoded(ex.getRequestURI().getRawQuery()).get("sid");
        JSONObject user = store.userBySid(sid);
        JSONArray out = new JSONArray();
        if (user == null) {
            Thread.sleep(1000);
        } else {
            int n = 0;
            for (JSONObject ev : store.takeEvents(user.optInt("id"), longPollMillis)) {
                out.put(Json.obj("id", ++n, "channel", sid, "text", ev));
            }
        }
        send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** APE: CONNECT (+JOIN) gives a session id, CHECK waits for events or answers CLOSE. */
    private void ape(HttpExchange ex) throws Exception {
        Req req = new Req(ex, "ape");
        String text = req.bodyText().trim();
        if (text.startsWith("data=") || req.form.containsKey("data")) text = req.str("data", text.substring(5));
        JSONArray cmds = new JSONArray(text);
        JSONArray out = new JSONArray();
        JSONObject first = cmds.optJSONObject(0);
        String cmd = first == null ? "" : first.optString("cmd");
        long time = System.currentTimeMillis() / 1000;
        if (cmd.equals("CONNECT")) {
            JSONObject params = first.optJSONObject("params");
            JSONObject user = store.userBySid(params == null ? null : params.optString("name"));
            if (user == null) {
                Thread.sleep(1000);
                out.put(Json.obj("time", time, "raw", "ERR", "data", Json.obj("code", "001", "value", "BAD_PARAMS")));
            } else {
                String sessid = UUID.randomUUID().toString().replace("-", "");
                store.apeSessions().put(sessid, user.optInt("id"));
                out.put(Json.obj("time", time, "raw", "LOGIN", "data", Json.obj("sessid", sessid)));
                out.put(Json.obj("time", time, "raw", "IDENT", "data", Json.obj("user", Json.obj("pubid", sessid))));
            }
        } else if (cmd.equals("CHECK")) {
            Integer userId = store.apeSessions().get(first.optString("sessid"));
            if (userId == null) {
                Thread.sleep(1000);
                out.put(Json.obj("time", time, "raw", "ERR", "data", Json.obj("code", "004", "value", "BAD_SESSID")));
            } else {
                List<JSONObject> events = store.takeEvents(userId, longPollMillis);
                for (JSONObject ev : events) {
                    JSONObject e = Json.copy(ev);
                    e.put("time", time);
                    out.put(e);
                }
                if (events.isEmpty()) out.put(Json.obj("time", time, "raw", "CLOSE", "data", new JSONObject()));
            }
        } else {
            out.put(Json.obj("time", time, "raw", "ERR", "data", Json.obj("code", "003", "value", "BAD_CMD")));
        }
        send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** VK API stand-in: database.getCities from the cities data. */
    private void vk(HttpExchange ex, String method) throws Exception {
        Req req = new Req(ex, "vk/" + method);
        JSONObject answer;
        synchronized (store) {
            // Any method other than database.getCities gets error 3 in this stub, unlike the VK
            // API, which serves many other methods.
            if (!method.equals("database.getCities")) {
                answer = Json.obj("error", Json.obj("error_code", 3, "error_msg", "Unknown method passed"));
            } else if (!req.str("access_token", "").equals(store.settings().optString("vk_api_access_token"))) {
                answer = Json.obj("error", Json.obj("error_code", 5, "error_msg", "User authorization failed: invalid access_token"));
            } else {
                answer = Json.obj("response", Vk.getCities(store, req.integer("country_id"), req.str("q", ""),
                        req.integer("offset"), req.integer("count", 20), req.str("lang", "ru")));
            }
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    // ------------------------------------------------------------------ start-up

    /** System property stubserver.data, else stubs/server/data in the working directory or a parent. */
    static Path findDataDir() {
        String prop = System.getProperty("stubserver.data");
        if (prop != null) return Paths.get(prop);
        Path dir = Paths.get("").toAbsolutePath();
        while (dir != null) {
            Path candidate = dir.resolve("stubs/server/data");
            if (Files.isDirectory(candidate)) return candidate;
            dir = dir.getParent();
        }
        return Paths.get("stubs/server/data");
    }

    /** java stubserver.StubServer [port] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = new StubServer(port).start();
        List<String> names = new ArrayList<>(server.routes.keySet());
        java.util.Collections.sort(names);
        System.out.println("Stub server on " + server.baseUrl() + " (" + names.size() + " routes, data " + server.dataDir + ")");
        new CountDownLatch(1).await();
    }
}
