// Stands in for the licence server (app/license/ApiClient, base URL = pref 209ec137...): it refuses every call,
// licence and APK paths alike, with a JSON array whose element 0 (the one the app reads) is {ok:false, msg}.
// It never grants, so the app's licence check stays in force.
package server;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;

public final class LicenseServer {
    private final HttpServer http;
    private final AtomicInteger calls = new AtomicInteger();

    private LicenseServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            try {
                calls.incrementAndGet();
                exchange.getRequestBody().readAllBytes();
                JSONArray reply = new JSONArray().put(CompanyServer.fail("Licença não autorizada para este dispositivo."));
                CompanyServer.reply(exchange, "GET".equals(exchange.getRequestMethod()) ? 403 : 200, reply); // APK file GETs
            } finally {
                exchange.close();
            }
        });
    }

    public static LicenseServer start() throws IOException {
        LicenseServer server = new LicenseServer();
        server.http.start();
        return server;
    }

    /** What the app stores as its licence server pref: it posts to <baseUrl>/Licenca/..., <baseUrl>/APK/... */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** How many requests it has answered. */
    public int calls() {
        return calls.get();
    }

    public void stop() {
        http.stop(0);
    }
}
