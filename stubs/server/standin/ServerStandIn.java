// Stand-in of the app's server for this project: see README.md "Stand-ins". JDK only; it does the server's work for the paths the app calls, on loopback.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ServerStandIn {
    static final int API_VERSION = 4;
    static final long DETAILS_TTL_MS = 7L * 24 * 60 * 60 * 1000;
    static final Path DEFAULT_DATA = Path.of("stubs", "server", "app-details.json");

    private final HttpServer server;
    private final ExecutorService executor;
    private final boolean log;
    private final Map<String, Object> apps;
    private final List<Object> cannotFilter;
    private final List<Object> weatecCannotFilter;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();

    static final class Device {
        final String id;
        final Map<String, Object> info;
        final Map<String, Object> state = new ConcurrentHashMap<>();
        final Map<String, Object> payment = new ConcurrentHashMap<>();
        volatile String purchaseToken;
        volatile boolean subscribed;

        Device(String id, Map<String, Object> info) { this.id = id; this.info = info; }
    }

    /** Thrown by handlers to answer with a JSON error. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = args.length > 1 ? Path.of(args[1]) : DEFAULT_DATA;
        ServerStandIn s = new ServerStandIn(port, data, true);
        System.out.println("Server stand-in listening on " + s.getRootUrl());
    }

    public static ServerStandIn start(int port) { return start(port, DEFAULT_DATA); }

    public static ServerStandIn start(int port, Path dataFile) { return new ServerStandIn(port, dataFile, false); }

    @SuppressWarnings("unchecked")
    private ServerStandIn(int port, Path dataFile, boolean log) {
        this.log = log;
        try {
            Object data = Json.parse(Files.readString(dataFile, StandardCharsets.UTF_8));
            Map<String, Object> root = data instanceof Map ? (Map<String, Object>) data : Map.of();
            apps = root.get("apps") instanceof Map ? (Map<String, Object>) root.get("apps") : Map.of();
            cannotFilter = root.get("cannot_filter") instanceof List
                    ? (List<Object>) root.get("cannot_filter") : List.of();
            weatecCannotFilter = root.get("weatec_cannot_filter") instanceof List
                    ? (List<Object>) root.get("weatec_cannot_filter") : List.of();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getRootUrl() { return "http://127.0.0.1:" + getPort(); }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        int status;
        try {
            status = route(ex);
        } catch (Fail f) {
            status = sendJson(ex, f.status, error(f.code, f.getMessage()));
        } catch (RuntimeException e) {
            status = sendJson(ex, 500, error("server_error", String.valueOf(e)));
        } finally {
            ex.close();
        }
        if (log) {
            String q = ex.getRequestURI().getRawQuery();
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath()
                    + (q == null ? "" : "?" + q) + " -> " + status);
        }
    }

    private int route(HttpExchange ex) throws IOException {
        List<String> p = new ArrayList<>();
        for (String s : ex.getRequestURI().getPath().split("/")) if (!s.isEmpty()) p.add(s);
        String m = ex.getRequestMethod();
        int n = p.size();
        String a = n > 0 ? p.get(0) : "", b = n > 1 ? p.get(1) : "", c = n > 2 ? p.get(2) : "";
        if (a.equals("userprofile") && b.equals("v4")) {
            if (n == 3 && c.equals("create_device")) return post(m) ? createDevice(ex) : notAllowed(ex, "POST");
            if (n == 4 && c.equals("update_device"))
                return post(m) ? updateDevice(ex, p.get(3)) : notAllowed(ex, "POST");
            if (n == 4 && c.equals("check_subscription_is_good"))
                return post(m) ? checkSubscription(ex, p.get(3)) : notAllowed(ex, "POST");
            if (n == 4 && c.equals("post_device_purchase_token"))
                return post(m) ? postPurchaseToken(ex, p.get(3)) : notAllowed(ex, "POST");
            if (n == 5 && c.equals("webview") && p.get(3).equals("start_page"))
                return get(m) ? startPage(ex, p.get(4)) : notAllowed(ex, "GET");
        }
        if (a.equals("userprofile") && n == 3 && b.equals("screenshot-explainer"))
            return get(m) ? screenshotExplainer(ex, c) : notAllowed(ex, "GET");
        if (a.equals("classifier")) {
            if (n == 3 && b.equals("get-app-details-v2")) return get(m) ? appDetails(ex) : notAllowed(ex, "GET");
            if (n == 2 && b.equals("get-cannot-filter-package-names"))
                return get(m) ? sendJson(ex, 200, cannotFilter) : notAllowed(ex, "GET");
            if (n == 2 && b.equals("get-weatec-cannot-filter-package-names"))
                return get(m) ? sendJson(ex, 200, weatecCannotFilter) : notAllowed(ex, "GET");
        }
        return sendJson(ex, 404, Map.of("error_code", "not_found"));
    }

    private static boolean post(String m) { return m.equals("POST"); }

    private static boolean get(String m) { return m.equals("GET"); }

    private int notAllowed(HttpExchange ex, String allow) throws IOException {
        ex.getResponseHeaders().set("Allow", allow);
        return sendJson(ex, 405, error("method_not_allowed", "use " + allow));
    }

    // ---- endpoints ----

    private int createDevice(HttpExchange ex) throws IOException {
        Map<String, Object> info = innerJson(ex);
        String id = "dev-" + UUID.randomUUID().toString().replace("-", "");
        devices.put(id, new Device(id, info));
        return sendJson(ex, 200, obj("device_id", id, "server_api_version", API_VERSION));
    }

    private int updateDevice(HttpExchange ex, String id) throws IOException {
        Device d = device(id);
        Map<String, Object> state = innerJson(ex);
        if (!(state.get("locked_status") instanceof String))
            throw new Fail(400, "bad_request", "locked_status (string) is required");
        synchronized (d) {
            state.forEach((k, v) -> { if (v == null) d.state.remove(k); else d.state.put(k, v); });
        }
        return sendJson(ex, 200, obj("locked_status", d.state.get("locked_status"), "server_api_version", API_VERSION));
    }

    private int checkSubscription(HttpExchange ex, String id) throws IOException {
        Device d = device(id);
        ex.getRequestBody().readAllBytes();
        return sendJson(ex, 200, obj("status", d.subscribed));
    }

    @SuppressWarnings("unchecked")
    private int postPurchaseToken(HttpExchange ex, String id) throws IOException {
        Device d = device(id);
        Map<String, Object> body = innerJson(ex);
        Object tokenText = body.get("device_purchase_token");
        if (!(tokenText instanceof String))
            throw new Fail(400, "invalid_purchase_token", "device_purchase_token (JSON text) is required");
        Object purchase;
        try {
            purchase = Json.parse((String) tokenText);
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "invalid_purchase_token", "purchase is not JSON: " + e.getMessage());
        }
        if (!(purchase instanceof Map)) throw new Fail(400, "invalid_purchase_token", "purchase is not a JSON object");
        Map<String, Object> pm = (Map<String, Object>) purchase;
        for (String k : List.of("orderId", "productId", "purchaseToken"))
            if (!(pm.get(k) instanceof String) || ((String) pm.get(k)).isEmpty())
                throw new Fail(400, "invalid_purchase_token", k + " is missing or empty");
        Object state = pm.get("purchaseState");
        if (!(state instanceof Number) || ((Number) state).doubleValue() != 1)
            throw new Fail(400, "invalid_purchase_token", "purchaseState is not 1 (purchased)");
        synchronized (d) {
            for (String k : List.of("interval", "amount", "formatted_amount", "currency_code"))
                if (body.get(k) != null) d.payment.put(k, body.get(k));
            d.purchaseToken = (String) pm.get("purchaseToken");
            d.subscribed = true;
        }
        return sendJson(ex, 200, obj("status", "ok", "subscribed", true));
    }

    @SuppressWarnings("unchecked")
    private int appDetails(HttpExchange ex) throws IOException {
        String pkg = query(ex).get("package_name");
        if (pkg == null || pkg.isEmpty()) throw new Fail(400, "bad_request", "package_name is required");
        Map<String, Object> app = apps.get(pkg) instanceof Map ? (Map<String, Object>) apps.get(pkg) : Map.of();
        return sendJson(ex, 200, obj("package_name", pkg,
                "app_name", app.getOrDefault("app_name", "null"),
                "icon_url", app.getOrDefault("icon_url", "null"),
                "default_monitoring_state", app.getOrDefault("default_monitoring_state", "monitored_by_default"),
                "default_filtering_state", app.getOrDefault("default_filtering_state", "filtered_by_default"),
                "expires", System.currentTimeMillis() + DETAILS_TTL_MS));
    }

    private int startPage(HttpExchange ex, String id) throws IOException {
        Device d = devices.get(id);
        String q = ex.getRequestURI().getQuery();
        String sub = d == null ? "unknown device" : d.subscribed ? "active" : "not active";
        String body = "<h1>ZenroRel</h1>\n<p>Device: " + (d == null ? "unknown device (" + esc(id) + ")" : esc(id))
                + "</p>\n<p>Subscription: " + sub + "</p>\n<p>Page: " + esc(q == null ? "" : q) + "</p>\n";
        return sendHtml(ex, "ZenroRel", body);
    }

    private int screenshotExplainer(HttpExchange ex, String id) throws IOException {
        String body = "<h1>ZenroRel: screenshots</h1>\n<p>Device: " + esc(id) + "</p>\n"
                + "<p>Some apps can only be monitored with screenshots. When screenshot monitoring is on, ZenroRel "
                + "takes screenshots of those apps while they are in use and checks them for content that should "
                + "be reported. Screenshots are used only for this check.</p>\n";
        return sendHtml(ex, "ZenroRel: screenshots", body);
    }

    // ---- helpers ----

    private Device device(String id) {
        Device d = devices.get(id);
        if (d == null) throw new Fail(404, "unknown_device", "no device with id " + id);
        return d;
    }

    /** Reads a body of the form {"json": "<JSON object text>"} and returns the inner object. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> innerJson(HttpExchange ex) throws IOException {
        String text;
        try (InputStream in = ex.getRequestBody()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try {
            Object outer = Json.parse(text);
            if (!(outer instanceof Map) || !(((Map<String, Object>) outer).get("json") instanceof String))
                throw new Fail(400, "bad_request", "body must be a JSON object with a \"json\" string");
            Object inner = Json.parse((String) ((Map<String, Object>) outer).get("json"));
            if (!(inner instanceof Map)) throw new Fail(400, "bad_request", "\"json\" must hold a JSON object");
            return (Map<String, Object>) inner;
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "bad_request", "malformed JSON: " + e.getMessage());
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return out;
        for (String part : q.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            out.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> error(String code, String message) {
        return obj("error_code", code, "message", message);
    }

    private static int sendJson(HttpExchange ex, int status, Object value) throws IOException {
        return send(ex, status, "application/json; charset=utf-8", Json.write(value));
    }

    private static int sendHtml(HttpExchange ex, String title, String body) throws IOException {
        return send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head>\n"
                + "<body>\n" + body + "</body></html>\n");
    }

    private static int send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        return status;
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '<' -> b.append("&lt;");
                case '>' -> b.append("&gt;");
                case '&' -> b.append("&amp;");
                case '"' -> b.append("&quot;");
                case '\'' -> b.append("&#39;");
                default -> b.append(ch);
            }
        }
        return b.toString();
    }

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            if (text == null) throw new IllegalArgumentException("no text");
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i != text.length()) throw j.err("trailing characters");
            return v;
        }

        private IllegalArgumentException err(String what) {
            return new IllegalArgumentException(what + " at offset " + i);
        }

        private void ws() {
            while (i < s.length() && " \t\r\n".indexOf(s.charAt(i)) >= 0) i++;
        }

        private char peek() {
            if (i >= s.length()) throw err("unexpected end");
            return s.charAt(i);
        }

        private void expect(char c) {
            if (peek() != c) throw err("expected '" + c + "'");
            i++;
        }

        private Object value() {
            ws();
            char c = peek();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (peek() == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (peek() == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (peek() == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (peek() == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            return number();
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = peek();
                i++;
                if (c == '"') return b.toString();
                if (c < 0x20) throw err("control character in string");
                if (c != '\\') { b.append(c); continue; }
                char e = peek();
                i++;
                switch (e) {
                    case '"', '\\', '/' -> b.append(e);
                    case 'b' -> b.append('\b');
                    case 'f' -> b.append('\f');
                    case 'n' -> b.append('\n');
                    case 'r' -> b.append('\r');
                    case 't' -> b.append('\t');
                    case 'u' -> {
                        if (i + 4 > s.length()) throw err("bad \\u escape");
                        try {
                            b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        } catch (NumberFormatException x) {
                            throw err("bad \\u escape");
                        }
                        i += 4;
                    }
                    default -> throw err("bad escape");
                }
            }
        }

        private Object number() {
            int start = i;
            if (i < s.length() && s.charAt(i) == '-') i++;
            int digits = i;
            while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            if (i == digits) throw err("unexpected character");
            boolean whole = true;
            if (i < s.length() && s.charAt(i) == '.') {
                whole = false;
                i++;
                int f = i;
                while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
                if (i == f) throw err("bad number");
            }
            if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
                whole = false;
                i++;
                if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) i++;
                int x = i;
                while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
                if (i == x) throw err("bad number");
            }
            String t = s.substring(start, i);
            if (whole) {
                try {
                    return Long.parseLong(t);
                } catch (NumberFormatException ignored) {
                    // too big for a long: fall through to double
                }
            }
            return Double.parseDouble(t);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v == null) b.append("null");
            else if (v instanceof String str) quote(str, b);
            else if (v instanceof Boolean || v instanceof Integer || v instanceof Long) b.append(v);
            else if (v instanceof Number num) {
                double d = num.doubleValue();
                if (!Double.isFinite(d)) b.append("null");
                else b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
            } else if (v instanceof Map<?, ?> m) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof Iterable<?> it) {
                b.append('[');
                boolean first = true;
                for (Object o : it) {
                    if (!first) b.append(',');
                    first = false;
                    write(o, b);
                }
                b.append(']');
            } else quote(String.valueOf(v), b);
        }

        private static void quote(String str, StringBuilder b) {
            b.append('"');
            for (char c : str.toCharArray()) {
                switch (c) {
                    case '"' -> b.append("\\\"");
                    case '\\' -> b.append("\\\\");
                    case '\n' -> b.append("\\n");
                    case '\r' -> b.append("\\r");
                    case '\t' -> b.append("\\t");
                    default -> {
                        if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                        else b.append(c);
                    }
                }
            }
            b.append('"');
        }
    }
}
