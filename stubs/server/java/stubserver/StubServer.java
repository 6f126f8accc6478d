// Stand-in server for every host the app calls (their names are pointed at this machine by
// stubs/hosts, and its certificate is trusted through the test JVM's trust store). One
// in-process server on ports 443 (https) and 80 (http); each answer is computed from the data
// files in stubs/server/data and from the request. Requests are recorded for the tests.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    private static StubServer instance;

    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());
    private final List<Service> services = new ArrayList<>();
    final UserService users = new UserService();
    private HttpsServer https;
    private HttpServer http;

    /** One part of the server: answers a request or returns null to pass it on. */
    interface Service {
        Response answer(Request request) throws Exception;
    }

    /** The parts of a request the services read. */
    static final class Request {
        final String method, host, path;
        final Map<String, String> query;
        final Map<String, String> form;

        Request(String method, String host, String path, Map<String, String> query, Map<String, String> form) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.form = form;
        }

        String param(String name, String fallback) {
            String v = query.get(name);
            return v == null ? fallback : v;
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(query.get(name));
            } catch (RuntimeException e) {
                return fallback;
            }
        }
    }

    static final class Response {
        final int status;
        final String type;
        final byte[] body;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response json(Object json) {
            return new Response(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response text(int status, String type, String text) {
            return new Response(status, type, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static synchronized StubServer start() throws Exception {
        if (instance == null) {
            StubServer server = new StubServer();
            server.listen();
            instance = server;
        }
        return instance;
    }

    private StubServer() throws Exception {
        services.add(users);
        services.add(new NewsService());
        services.add(new ArticleService(users));
        services.add(new ArchiveService(users));
        services.add(new HbbTvService());
        services.add(new LiveService());
        services.add(new WeatherService());
        services.add(new ScheduleService());
        services.add(new StaticService());
    }

    private void listen() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream("target/stub-server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /** Every request so far, as "METHOD host/path?query", with the body after a space. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** While on, every request whose path starts with the prefix answers 503 (a failing server). */
    public void fail(String pathPrefix, boolean on) {
        if (on) failing.add(pathPrefix); else failing.remove(pathPrefix);
    }

    private boolean failing(String path) {
        synchronized (failing) {
            for (String prefix : failing) if (path.startsWith(prefix)) return true;
        }
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            String path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            requests.add(exchange.getRequestMethod() + " " + host + path + (rawQuery == null ? "" : "?" + rawQuery)
                    + (body.isEmpty() ? "" : " " + body));
            Request request = new Request(exchange.getRequestMethod(), host, path, parse(rawQuery, false), parse(body, true));
            // A failing prefix answers 503 before any service is asked, including on paths no
            // service would otherwise answer.
            response = failing(path) ? Response.text(503, "text/plain", "unavailable") : null;
            for (int i = 0; response == null && i < services.size(); i++) {
                response = services.get(i).answer(request);
            }
            if (response == null) response = Response.text(404, "text/plain", "not found");
        } catch (Exception e) {
            // Any exception from a service, such as a missing JSON key or an unparseable number,
            // comes back as 500 with the exception text as the body.
            response = Response.text(500, "text/plain", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /**
     * Parameters of a query or a form body. In a form "+" is a space; in a query it is kept as it
     * stands.
     */
    static Map<String, String> parse(String encoded, boolean plusIsSpace) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(plusIsSpace ? value : value.replace("+", "%2B"), "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                map.put(key, value);
            }
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
