/*
 * Stand-in for the app's backend server, which can't be had. A small working replacement built
 * on the JDK's com.sun.net.httpserver: it keeps everything in memory (Store), starts from the
 * catalogue in stubs/server/seed.json, and serves only the endpoints the app calls, in the JSON
 * shapes the app's parsers read: accounts and sign-in (UserRoutes), plans, places and the sync
 * (PlanRoutes), journals, place comments, comments, likes, feeds, discovery, topics and search
 * (ContentRoutes), products, orders, guides and the custom-trip api (ShopRoutes).
 *
 * It listens on 127.0.0.1, port 80 for http and 443 for https (TLS with the key in
 * target/stub-server.jks, made by the build with keytool), plus 88 for the one address that names
 * that port; each of these hands the request on to the HttpServer on a loopback port of its own
 * (see front). The app keeps its own host names: a run points them at this machine with the hosts
 * file stubs/server/hosts (-Djdk.net.hosts.file) and trusts the certificate through
 * target/stub-truststore.jks (-Djavax.net.ssl.trustStore). Requests are told apart by path only.
 * Signed request parameters (timestamp, token, sign) are not checked: the native secret that
 * makes them is not part of this project. Payment answers unpaid.
 */
package com.jalrarex.chufaba.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /**
     * The running server registers its controls here, JVM-wide, so a test in another class
     * loader (Robolectric gives each sandbox its own) reaches the one server rather than
     * starting a second one on the same ports.
     */
    private static final String CONTROL = "chufaba.stubServer.control";

    private static final List<Route> ROUTES = new ArrayList<>();
    private static final List<HttpServer> servers = new ArrayList<>();
    private static final List<ServerSocket> fronts = new ArrayList<>();
    private static ExecutorService executor;
    private static Store store;

    static {
        UserRoutes.register();
        PlanRoutes.register();
        ContentRoutes.register();
        ShopRoutes.register();
        // Literal paths first, then paths with {x} parts, then those with ** parts.
        ROUTES.sort((a, b) -> a.rank - b.rank);
    }

    private StubServer() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (control() != null || store != null) {
            return;
        }
        String host = System.getProperty("chufaba.server.host", "127.0.0.1");
        String seed = System.getProperty("chufaba.server.seed", "stubs/server/seed.json");
        store = Store.load(seed);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        try {
            InetAddress address = InetAddress.getByName(host);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
            listen(server);
            int inner = server.getAddress().getPort();
            for (String port : System.getProperty("chufaba.server.httpPorts", "80,88").split(",")) {
                front(new ServerSocket(Integer.parseInt(port.trim()), 50, address), inner);
            }
            front(sslContext().getServerSocketFactory().createServerSocket(httpsPort(), 50, address), inner);
        } catch (Exception e) {
            stopServers();
            store = null;
            throw new IllegalStateException("server stand-in could not start on " + host
                    + " (is another test JVM running it?): " + e, e);
        }
        Function<String, String> control = command -> {
            synchronized (StubServer.class) {
                if ("reset".equals(command)) {
                    store = Store.load(seed);
                } else if ("stop".equals(command)) {
                    stopServers();
                    store = null;
                    System.getProperties().remove(CONTROL);
                } else if (command.startsWith("sms:")) {
                    return store.smsCodes.get(command.substring(4));
                }
                return null;
            }
        };
        System.getProperties().put(CONTROL, control);
    }

    /** Stops the server and forgets what it held. */
    public static synchronized void stop() {
        Function<String, String> control = control();
        if (control != null) control.apply("stop");
    }

    /** Forgets everything stored since the start, back to the seed. */
    public static void reset() {
        Function<String, String> control = control();
        if (control != null) control.apply("reset");
    }

    /** The plain-http address of the server, for requests a test makes itself. */
    public static String baseUrl() {
        String ports = System.getProperty("chufaba.server.httpPorts", "80,88");
        return "http://" + System.getProperty("chufaba.server.host", "127.0.0.1") + ":" + ports.split(",")[0].trim();
    }

    /** The last verification code "sent" by SMS to the phone, or null: the SMS gateway's outbox. */
    public static String smsCode(String phone) {
        Function<String, String> control = control();
        return control == null ? null : control.apply("sms:" + phone);
    }

    @SuppressWarnings("unchecked")
    private static Function<String, String> control() {
        Object control = System.getProperties().get(CONTROL);
        return control instanceof Function ? (Function<String, String>) control : null;
    }

    private static int httpsPort() {
        return Integer.parseInt(System.getProperty("chufaba.server.httpsPort", "443"));
    }

    private static void listen(HttpServer server) {
        server.createContext("/", StubServer::serve);
        server.setExecutor(executor);
        server.start();
        servers.add(server);
    }

    /**
     * The public ports (http, and https through TLS here) take the requests and pass each one on
     * to the HttpServer, one request a connection. On the way, the request line is made valid:
     * the app sends some addresses with raw Chinese text or spaces in them (HttpURLConnection
     * sends them as they are), which com.sun.net.httpserver would refuse, so those bytes are
     * percent-encoded as UTF-8.
     */
    private static void front(ServerSocket listener, int inner) {
        fronts.add(listener);
        executor.execute(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    executor.execute(() -> relay(client, inner));
                } catch (IOException e) {
                    // closed by stop, or one failed accept
                }
            }
        });
    }

    private static void relay(Socket client, int inner) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), inner)) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int b;
            int last4 = 0;
            while ((b = in.read()) >= 0) {
                head.write(b);
                last4 = (last4 << 8) | b;
                if (last4 == 0x0d0a0d0a) break;
            }
            String[] lines = new String(head.toByteArray(), StandardCharsets.ISO_8859_1).split("\r\n");
            if (lines.length == 0 || lines[0].isEmpty()) return;
            String line = lines[0];
            int first = line.indexOf(' ');
            int last = line.lastIndexOf(' ');
            StringBuilder out = new StringBuilder();
            if (first > 0 && last > first) {
                out.append(line, 0, first + 1);
                for (char ch : line.substring(first + 1, last).toCharArray()) {
                    if (ch <= ' ' || ch >= 0x7f) out.append(String.format("%%%02X", (int) ch & 0xff));
                    else out.append(ch);
                }
                out.append(line.substring(last)).append("\r\n");
            } else {
                out.append(line).append("\r\n");
            }
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].isEmpty() && !lines[i].toLowerCase().startsWith("connection:")) out.append(lines[i]).append("\r\n");
            }
            out.append("Connection: close\r\n\r\n");
            OutputStream toServer = server.getOutputStream();
            toServer.write(out.toString().getBytes(StandardCharsets.ISO_8859_1));
            toServer.flush();
            executor.execute(() -> pump(in, toServer));
            pump(server.getInputStream(), c.getOutputStream());
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    private static void pump(InputStream from, OutputStream to) {
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = from.read(buffer)) > 0) {
                to.write(buffer, 0, n);
                to.flush();
            }
        } catch (IOException e) {
            // the other side closed
        }
    }

    private static void stopServers() {
        for (ServerSocket front : fronts) {
            try {
                front.close();
            } catch (IOException e) {
                // already closed
            }
        }
        fronts.clear();
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
        if (executor != null) executor.shutdownNow();
    }

    /**
     * Under Robolectric, Conscrypt is the first security provider, and the JDK's own TLS code
     * then fails to start (it asks the first provider for curves that Conscrypt lacks), so the
     * server's TLS comes from Conscrypt whenever it is installed, from the JDK otherwise.
     */
    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("chufaba.server.keystore", "target/stub-server.jks");
        char[] password = System.getProperty("chufaba.server.keystorePassword", "stubserver").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        java.security.Provider conscrypt = java.security.Security.getProvider("Conscrypt");
        SSLContext context = conscrypt != null ? SSLContext.getInstance("TLS", conscrypt) : SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Sets the TLS code up now, before a test can put Conscrypt first.
        context.createSSLEngine();
        return context;
    }

    // ---- routing ----

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;

        final Handler handler;
        final int rank;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.rank = path.split("\\{", -1).length - 1 + 100 * (path.split("\\*\\*", -1).length - 1);
            // "{x}" stands for one path segment, "**" for one or more segments.
            String regex = Pattern.quote(path).replace("**", "\\E(.+)\\Q").replaceAll("\\{\\w+\\}", "\\\\E([^/]+?)\\\\Q");
            this.pattern = Pattern.compile(regex);
            this.handler = handler;
        }
    }

    /** Adds a route: method GET, POST, PUT or "*"; path with {x} for a segment and ** for several. */
    static void route(String method, String path, Handler handler) {
        ROUTES.add(new Route(method, path, handler));
    }

    /**
     * An answer with its own status, content type or headers. A failure (status 400 and up) is
     * plain text, its error message: the app's loopj handlers hand a text failure body to the
     * failure callback they all override, but a JSON one to other callbacks that many leave out.
     */
    static final class Reply {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, Object body) {
            this.status = status;
            if (status >= 400 && body instanceof JSONObject) {
                body = ((JSONObject) body).optString("error", String.valueOf(body));
            }
            this.body = String.valueOf(body).getBytes(StandardCharsets.UTF_8);
            this.contentType = body instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8";
        }

        Reply(byte[] body, String contentType) {
            this.status = 200;
            this.body = body;
            this.contentType = contentType;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** One request: its path, the path parts a route matched, and every parameter sent. */
    static final class Req {
        final String method;
        final String path;
        final List<String> vars = new ArrayList<>();
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        /** Files of a multipart body, by part name. */
        final Map<String, byte[]> files = new HashMap<>();
        JSONObject json;
        Store store;

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String var(int i) {
            return vars.get(i);
        }

        String p(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? "" : values.get(0);
        }

        boolean has(String name) {
            return params.containsKey(name) && !p(name).isEmpty();
        }

        int i(String name, int fallback) {
            try {
                return Integer.parseInt(p(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        List<String> all(String name) {
            List<String> values = params.get(name);
            return values == null ? Collections.<String>emptyList() : values;
        }

        /**
         * The signed-in user: by auth_token, or by the custom-trip api's session cookie. Some
         * requests send the user's id in place of the token (getUserFeed), so a numeric token
         * that names no session names the user.
         */
        JSONObject user() {
            JSONObject u = store.userByToken(p("auth_token"));
            if (u == null && cookies.containsKey("znm_token")) u = store.userByToken(cookies.get("znm_token"));
            if (u == null && has("token")) u = store.userByToken(p("token"));
            return u;
        }

        void add(String name, String value) {
            List<String> values = params.get(name);
            if (values == null) {
                values = new ArrayList<>();
                params.put(name, values);
            }
            values.add(value);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            // A path that starts with "//" (some addresses in the app have one) reads as a host.
            java.net.URI uri = exchange.getRequestURI();
            String raw = uri.getScheme() == null && uri.getRawAuthority() != null
                    ? "/" + uri.getRawAuthority() + (uri.getRawPath() == null ? "" : uri.getRawPath()) : uri.getRawPath();
            String path = raw.replaceAll("/{2,}", "/");
            Req req = new Req(exchange.getRequestMethod(), URLDecoder.decode(path, "UTF-8"));
            parseForm(req, exchange.getRequestURI().getRawQuery());
            readBody(req, exchange);
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) req.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                }
            }
            reply = dispatch(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, Store.J.o("status", "error", "error", String.valueOf(e)));
        }
        byte[] bytes = reply.body;
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        // One request a connection (see front): the clients must not keep it for another.
        exchange.getResponseHeaders().set("Connection", "close");
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Reply dispatch(Req req) throws Exception {
        for (Route route : ROUTES) {
            if (!route.method.equals("*") && !route.method.equals(req.method)) continue;
            Matcher m = route.pattern.matcher(req.path);
            if (!m.matches()) continue;
            for (int i = 1; i <= m.groupCount(); i++) req.vars.add(m.group(i));
            Object result;
            synchronized (StubServer.class) {
                req.store = store;
                result = route.handler.handle(req);
            }
            if (result instanceof Reply) return (Reply) result;
            if (result == null) return new Reply(404, Store.J.o("status", "error", "error", "not found"));
            return new Reply(200, result instanceof JSONObject || result instanceof JSONArray ? result : String.valueOf(result));
        }
        if (!req.path.matches(".*\\.(jpg|jpeg|png|gif|webp|apk)")) {
            System.err.println("[server stand-in] no endpoint for " + req.method + " " + req.path);
        }
        return new Reply(404, Store.J.o("status", "error", "error", "unknown endpoint " + req.path));
    }

    private static void parseForm(Req req, String raw) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            req.add(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Form bodies join the parameters; a JSON object body is kept and its keys join them too. */
    private static void readBody(Req req, HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        }
        String body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (body.isEmpty()) return;
        if (type.contains("x-www-form-urlencoded")) {
            parseForm(req, body);
        } else if (type.contains("multipart/form-data")) {
            parseMultipart(req, new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1), type);
        } else if (body.trim().startsWith("{") || body.trim().startsWith("[")) {
            req.json = Store.J.obj(body);
            if (req.json != null) {
                for (java.util.Iterator<String> keys = req.json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    req.add(key, String.valueOf(req.json.opt(key)));
                }
            } else {
                req.add("body", body);
            }
        }
    }

    /** Text parts become parameters; a file part's bytes are kept in files, its file name as the parameter. */
    private static void parseMultipart(Req req, String body, String type) {
        int b = type.indexOf("boundary=");
        if (b < 0) return;
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            String value = part.substring(headEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) {
                req.files.put(name.group(1), bytes);
                req.add(name.group(1), file.group(1));
            } else {
                req.add(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    /** Runs the server alone until the process is stopped, for trying it with curl. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("server stand-in listening on " + baseUrl() + " and https port " + httpsPort());
        Thread.currentThread().join();
    }
}
