// Stands in for the company server (the app's WebService backend at <url_local>_v1.39/): a small HTTP server on
// 127.0.0.1 answering the app's calls, computed from its Store (seeded from
// stubs/server/data/*.json, plus what the app posts). Form POSTs and GETs under /afv_v1.39/; every POST but
// WebService/getDataHora and WebService/getLogin needs the session cookie getLogin gave.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CompanyServer {
    static final String ROOT = "/afv_v1.39/";
    static final String COOKIE = "AFVSESSID";

    private final Store store;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /**
     * Open sessions (token -> user row). Shared by every server of the JVM, as a real server's session store
     * outlives a restart: the app keeps its cookie and skips a new login for 3 minutes (AuthService.autoLogin).
     */
    private static final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();

    private CompanyServer() throws IOException {
        store = Store.load();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
    }

    /** Starts on 127.0.0.1 at a free port, with the data files loaded and every area's routes registered. */
    public static CompanyServer start() throws IOException {
        CompanyServer server = new CompanyServer();
        SyncRoutes.register(server);
        ClientRoutes.register(server);
        OrderRoutes.register(server);
        PortfolioRoutes.register(server);
        server.http.start();
        return server;
    }

    /** What the app stores as tb_conexao.url_local: it appends "_v1.39/WebService". */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/afv";
    }

    public Store store() {
        return store;
    }

    /**
     * Registers the handler of a path relative to /afv_v1.39/ (e.g. "WebService/getLogin"). A path ending in
     * '/' or '-' also takes every longer path (e.g. "EnviarEmail/gerarDocumento-boleto-"); Call.path() has it whole.
     */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Opens a session for the user; the reply's cookie text, as the app sends it back in its Cookie header. */
    String openSession(JSONObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user);
        return COOKIE + "=" + token;
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI().normalize();
            String full = uri.getRawPath();
            if (method.equals("HEAD")) { // the app's reachability check
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            String path = full.startsWith(ROOT) ? URLDecoder.decode(full.substring(ROOT.length()), "UTF-8") : null;
            Handler handler = path == null ? null : find(path);
            if (handler == null) {
                reply(exchange, 404, fail("Endereço desconhecido: " + full));
                return;
            }
            Map<String, String> form = method.equals("POST")
                    ? parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : new LinkedHashMap<>();
            JSONObject user = sessionUser(exchange.getRequestHeaders().getFirst("Cookie"));
            if (method.equals("POST") && user == null
                    && !path.equals("WebService/getDataHora") && !path.equals("WebService/getLogin")) {
                reply(exchange, 200, fail("Sessão expirada. Faça login novamente."));
                return;
            }
            Call call = new Call(path, form, parse(uri.getRawQuery()), user, store);
            Object result;
            try {
                result = handler.handle(call);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, fail("Erro no servidor: " + e));
                return;
            }
            if (call.setCookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", call.setCookie + "; Path=/");
            }
            reply(exchange, 200, result);
        } finally {
            exchange.close();
        }
    }

    private Handler find(String path) {
        Handler handler = routes.get(path);
        String best = null;
        if (handler == null) {
            for (String route : routes.keySet()) {
                if ((route.endsWith("/") || route.endsWith("-")) && path.startsWith(route)
                        && (best == null || route.length() > best.length())) {
                    best = route;
                }
            }
            handler = best == null ? null : routes.get(best);
        }
        return handler;
    }

    private JSONObject sessionUser(String cookieHeader) {
        if (cookieHeader != null) {
            for (String part : cookieHeader.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    static JSONObject fail(String msg) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("ok", false).put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    static void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes;
        String type;
        if (body instanceof byte[]) {
            bytes = (byte[]) body;
            type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(bytes));
            if (type == null) {
                type = bytes.length > 4 && new String(bytes, 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF")
                        ? "application/pdf" : "application/octet-stream";
            }
        } else {
            bytes = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            type = body instanceof JSONObject || body instanceof JSONArray
                    ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
