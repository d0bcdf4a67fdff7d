// Stand-in for the app's backend server (HTTP API + XMPP), which can't be had: a small working
// replacement with its state in memory, listening on 127.0.0.1 only.
//
// HTTP: KRClient.postAPI posts a form (multipart when it carries files) to API_URL + "/" + method,
// or SANDBOX_API_URL + "/" + method; here API_URL is http://127.0.0.1:PORT and the sandbox URL
// that + "/sandbox". Files it serves (avatars, uploaded photos) are under /files/.
// XMPP: see Xmpp (TLS, SASL X-ROOM-PLATFORM, bind, and the event stanzas of KRClient.processStanza).
//
// Start: java -cp target/test-classes stubserver.StandInServer [httpPort] [xmppPort]
// (0 or nothing = free ports); it prints the ports and the JVM options that point the app at it:
// -Dklassroom.server=127.0.0.1:HTTP_PORT:XMPP_PORT:localhost and the trust store of its certificate.
// Tests: StandInServer.start(0, 0), useInThisJvm(), lastSmsCode(phone), reset(), stop().
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** The XMPP domain (the TLS certificate names it, and the setting passes it to the app). */
    static final String DOMAIN = "localhost";

    Store store = new Store();
    private final Api.Table table = new Api.Table();
    private final HttpServer http;
    private final ExecutorService pool;
    private final Xmpp xmpp;

    private StandInServer(int httpPort, int xmppPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        xmpp = new Xmpp(this, loopback, xmppPort);
        Accounts.register(table);
        Klasses.register(table);
        Chats.register(table);
        Calls.register(table);
        Notifications.register(table);
        Tracking.register(table);
        Plans.register(table);
        Offers.register(table);
        Yearbook.register(table);
        Books.register(table);
        Students.register(table);
        Joins.register(table);
        Attendance.register(table);
        Profiles.register(table);
        Posts.register(table);
        Klassworks.register(table);
        Requests.register(table);
        Accounts.seed(this);
    }

    /** Starts the stand-in on these ports (0 = a free port). */
    public static StandInServer start(int httpPort, int xmppPort) throws IOException {
        StandInServer server = new StandInServer(httpPort, xmppPort);
        server.http.start();
        server.xmpp.start();
        log("HTTP on http://127.0.0.1:" + server.httpPort() + ", XMPP on 127.0.0.1:" + server.xmppPort() + " (domain " + DOMAIN + ")");
        return server;
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int xmppPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        StandInServer server = start(httpPort, xmppPort);
        System.out.println("HTTP port " + server.httpPort());
        System.out.println("XMPP port " + server.xmppPort());
        System.out.println("App JVM options: -Dklassroom.server=" + server.setting()
                + " -Djavax.net.ssl.trustStore=" + Tls.trustStore() + " -Djavax.net.ssl.trustStorePassword=" + Tls.PASSWORD
                + " -Djavax.net.ssl.trustStoreType=PKCS12");
        Thread.currentThread().join();
    }

    public void stop() {
        http.stop(0);
        xmpp.stop();
        pool.shutdownNow();
        log("stopped");
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int xmppPort() {
        return xmpp.port();
    }

    /** The value of the app's setting "klassroom.server": HOST:HTTP_PORT:XMPP_PORT:XMPP_DOMAIN. */
    public String setting() {
        return "127.0.0.1:" + httpPort() + ":" + xmppPort() + ":" + DOMAIN;
    }

    /** Points this JVM's app code at the stand-in: the setting and the trust store of its certificate. */
    public void useInThisJvm() {
        System.setProperty("klassroom.server", setting());
        System.setProperty("javax.net.ssl.trustStore", Tls.trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", Tls.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    /** The verification code last sent by SMS to this phone (as the app sends it: digits, no "+"). */
    public synchronized String lastSmsCode(String phone) {
        return store.codes.get(phone);
    }

    /** The user whose device registered this push token (app.add_notification), or null. */
    public synchronized String pushTokenUser(String token) {
        Map<String, Object> device = store.notifications.pushTokens.get(token);
        return device == null ? null : (String) device.get("userID");
    }

    /** Adds an organisation's request (as the klassboard site would) to link a klass (or, with null, one of the user's klasses) to it. */
    public synchronized String addOrgKlassRequest(String phone, String organization, String klassId) {
        return Joins.addOrgRequest(this, phone, organization, klassId);
    }

    /** The app store's records, which the server asks whether a purchase was paid. */
    public interface StoreRecords {
        boolean paid(String productId, String purchaseToken);
    }

    /**
     * Test hook: the app store's records that the server asks about a receipt (user.subscribe,
     * app.validate_subscription_android). The stand-in has no store of its own to ask, so until a
     * test hands it records, every receipt is refused as unpaid.
     */
    public synchronized void useStoreRecords(StoreRecords records) {
        store.plans.storeRecords = records;
    }

    /** Test hook: the text of the served file whose path starts with this (e.g. a report that it would e-mail), or null. */
    public synchronized String fileText(String pathPrefix) {
        for (Map.Entry<String, Store.StoredFile> file : store.files.entrySet()) {
            if (file.getKey().startsWith(pathPrefix)) return new String(file.getValue().data, StandardCharsets.UTF_8);
        }
        return null;
    }

    /** Forgets all accounts, tokens and data, and ends the XMPP sessions. */
    public void reset() {
        synchronized (this) {
            store = new Store();
            Accounts.seed(this);
        }
        xmpp.closeAll();
    }

    /** Sends an event (the JSON body that KRClient.processStanza reads) to the users' connected devices. */
    public void notifyUsers(Collection<String> userIds, Map<String, Object> event) {
        xmpp.send(userIds, Json.write(event));
    }

    String url(String path) {
        return "http://127.0.0.1:" + httpPort() + path;
    }

    static void log(String line) {
        System.out.println("[stand-in server] " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(exchange, path);
                return;
            }
            boolean sandbox = path.startsWith("/sandbox/");
            String method = path.substring(sandbox ? "/sandbox/".length() : 1);
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, Api.Upload> files = new HashMap<>();
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            readBody(exchange, params, files);
            Object answer = call(new Api.Call(this, method, params, files, sandbox));
            if (answer instanceof Api.Download) {
                Api.Download download = (Api.Download) answer;
                exchange.getResponseHeaders().add("Attachment-Name", download.fileName);
                send(exchange, 200, download.contentType, download.data);
            } else {
                send(exchange, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Object call(Api.Call call) {
        Api.Method method = table.methods.get(call.method);
        try {
            if (method == null) throw new Api.Error(404, "unknown_method", "Unknown method " + call.method + ".");
            synchronized (this) {
                Store.Token token = call.param("auth_token") == null ? null : store.tokens.get(call.param("auth_token"));
                if (token != null) {
                    call.token = token;
                    call.user = store.users.get(token.userId);
                }
                if (table.needsUser.get(call.method) && call.user == null) {
                    throw new Api.Error(401, "invalid_token", "Your session has ended. Please sign in again.");
                }
                Object answer = method.call(call);
                if (answer instanceof Api.Download) {
                    log(call.method + " -> file " + ((Api.Download) answer).fileName);
                    return answer;
                }
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("ok", true);
                if (answer instanceof Map) {
                    @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) answer;
                    json.putAll(map);
                }
                log(call.method + " -> ok");
                return json;
            }
        } catch (Api.Error e) {
            log(call.method + " -> " + e.code + " " + e.error);
            return Json.obj("ok", false, "errco", e.code, "error", e.error, "message", e.getMessage());
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        Store.StoredFile file;
        synchronized (this) {
            file = store.files.get(path);
            // A document is opened at its address lowercased, with ".EXT" turned into "/NAME" (the app's FileAdapter).
            for (Map.Entry<String, Store.StoredFile> stored : store.files.entrySet()) {
                String key = stored.getKey().toLowerCase(Locale.ROOT);
                int dot = key.lastIndexOf('.');
                if (file == null && dot > key.lastIndexOf('/') && path.startsWith(key.substring(0, dot) + "/")) file = stored.getValue();
            }
        }
        if (file == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, file.contentType, file.data);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseQuery(String raw, Map<String, String> params) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void readBody(HttpExchange exchange, Map<String, String> params, Map<String, Api.Upload> files) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
            int semicolon = boundary.indexOf(';');
            if (semicolon >= 0) boundary = boundary.substring(0, semicolon);
            parseMultipart(body, boundary.trim(), params, files);
        } else {
            parseQuery(new String(body, StandardCharsets.ISO_8859_1), params);
        }
    }

    /** multipart/form-data as loopj's RequestParams writes it: text fields and files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, Api.Upload> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
            if (next < 0) break;
            byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            String contentType = "application/octet-stream";
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) contentType = line.substring(13).trim();
            }
            if (name != null) {
                if (fileName != null) {
                    // loopj sends the files of one array under the same name: later ones as "name#1", "name#2"...
                    String key = name;
                    for (int n = 1; files.containsKey(key); n++) key = name + "#" + n;
                    files.put(key, new Api.Upload(fileName, contentType, data));
                }
                else params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static String headerParam(String headers, String key) {
        String marker = key + "=\"";
        int at = -1;
        int from = 0;
        while ((at = headers.indexOf(marker, from)) > 0 && Character.isLetter(headers.charAt(at - 1))) from = at + 1;
        if (at < 0) return null;
        int end = headers.indexOf('"', at + marker.length());
        return end < 0 ? null : headers.substring(at + marker.length(), end);
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
