package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * Stand-in for the app's server (which can't be had here), on a loopback port. It speaks
 * AsyncHttpPost's protocol: a POST whose form field JsonData holds the signed request map,
 * answered by the JSON array [errcode, errmsg, function id, the request's nonce, payload].
 * Each address under /v2/ has a Function that computes the payload from the request and the
 * data files in stubs/server/data; placeholder media are served from stubs/server/files.
 * Users and orders are kept while it runs. Nothing is paid unless a test calls markPaid.
 */
public class StubServer {
    /** Computes a reply's payload; null answers with an empty body. */
    public interface Function {
        Object handle(Request request) throws Exception;
    }

    /** A refusal: answered as [code, message, ...] with no payload. */
    public static class Fail extends Exception {
        final int code;

        public Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static class Request {
        public final String path;
        public final Map<String, String> fields;
        public final byte[] file;
        public final String fileText;
        /** The function id the reply carries; the request's own unless a Function changes it. */
        public int replyFunc;

        Request(String path, Map<String, String> fields, byte[] file, String fileText) {
            this.path = path;
            this.fields = fields;
            this.file = file;
            this.fileText = fileText;
            this.replyFunc = parse(fields.get("funcid"));
        }

        public String get(String key) {
            String value = fields.get(key);
            return value == null ? "" : value;
        }

        public int getInt(String key) {
            return parse(fields.get(key));
        }

        static int parse(String value) {
            try {
                return Integer.parseInt(value);
            } catch (RuntimeException e) {
                return 0;
            }
        }
    }

    /** Signing key; the same constant as the app's MyConstants.APP_KEY. */
    public static final String APP_KEY = "YOUR_APP_KEY";
    public static final String DATA_DIR = "stubs/server/data";
    public static final String FILES_DIR = "stubs/server/files";

    public final JSONObject data = new JSONObject();
    private final Map<String, Function> functions = new HashMap<>();
    /** Addresses under /v2/ that don't speak the JsonData protocol (e.g. the WeChat token). */
    private final Map<String, HttpHandler> contexts = new HashMap<>();
    /** device id -> user record {id, logins, ...}. */
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /**
     * trade number -> order record {tradeno, userid, bookid, price (cents), paid, channel (0 WeChat,
     * 1 Alipay), time, deviceid}; a paid one also has the account that paid, and may have a test's dvcount.
     */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final File filesDir;
    private HttpServer http;
    private String root;

    public StubServer(File projectDir) throws IOException {
        File[] files = new File(projectDir, DATA_DIR).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".json")) {
                    data.putAll(JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
                }
            }
        }
        filesDir = new File(projectDir, FILES_DIR);
        UserApi.register(this);
        CourseApi.register(this);
        CentreApi.register(this);
        PayApi.register(this);
        MarketApi.register(this);
    }

    public void register(String path, Function function) {
        functions.put(path, function);
    }

    public void registerContext(String path, HttpHandler handler) {
        contexts.put(path, handler);
    }

    /** Starts on a free loopback port; returns the root that replaces the app's ApirootUrl. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        root = "http://127.0.0.1:" + http.getAddress().getPort() + "/v2/";
        http.createContext("/v2/", this::serveApi);
        http.createContext("/files/", this::serveFile);
        contexts.forEach((path, handler) -> http.createContext("/v2/" + path, handler));
        http.start();
        return root;
    }

    public String root() {
        return root;
    }

    /** Address of a placeholder file; the app appends "&filename=<name>". */
    public String fileUrl() {
        return root.replace("/v2/", "/files/") + "get?type=media";
    }

    /** A book of the data file; an unknown id is refused. */
    public JSONObject book(String bookId) throws Fail {
        JSONObject book = data.getJSONObject("books").getJSONObject(bookId);
        if (book == null) {
            throw new Fail(3, "课本不存在");
        }
        return book;
    }

    /** The paid orders that match, oldest first. */
    public List<JSONObject> paidOrders(Predicate<JSONObject> match) {
        List<JSONObject> paid = new ArrayList<>();
        for (JSONObject order : orders.values()) {
            if (order.getBooleanValue("paid") && match.test(order)) {
                paid.add(order);
            }
        }
        paid.sort(Comparator.comparing((JSONObject o) -> o.getString("time")).thenComparing(o -> o.getString("tradeno")));
        return paid;
    }

    /** The user's paid order for the book, or null. */
    public JSONObject paidOrder(int userId, String bookId) {
        List<JSONObject> paid = paidOrders(o -> o.getIntValue("userid") == userId && bookId.equals(o.getString("bookid")));
        return paid.isEmpty() ? null : paid.get(0);
    }

    /** The end of a paid order's term: its time plus the data file's validDays. */
    public String validDate(String time) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(new Date(format.parse(time).getTime() + data.getJSONObject("pay").getLongValue("validDays") * 86400000L));
    }

    /** Test-only: marks an order paid by the account (WeChat open id or Alipay user id), as the payment service would report it. */
    public void markPaid(String tradeNo, String account) {
        JSONObject order = orders.get(tradeNo);
        order.put("paid", true);
        order.put("account", account);
    }

    /** The request signature: sorted k=v pairs joined by '&', then "&key=" + APP_KEY, MD5 upper-case hex. */
    public static String sign(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
            if (!e.getKey().equals("signal")) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("key=").append(APP_KEY);
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, md5));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serveApi(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = type != null && type.startsWith("multipart/")
                ? Multipart.parse(body, type) : urlEncoded(body);
        byte[] json = parts.get("JsonData");
        Map<String, String> fields = new TreeMap<>();
        if (json != null) {
            for (Map.Entry<String, Object> e : JSON.parseObject(new String(json, StandardCharsets.UTF_8)).entrySet()) {
                fields.put(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        byte[] text = parts.get("FileText");
        Request request = new Request(exchange.getRequestURI().getPath().substring("/v2/".length()), fields,
                parts.get("AudioScore"), text == null ? "" : new String(text, StandardCharsets.UTF_8));
        JSONArray reply = new JSONArray();
        Function function = functions.get(request.path);
        try {
            if (function == null) {
                throw new Fail(404, "未知接口：" + request.path);
            }
            if (!sign(fields).equals(fields.get("signal"))) {
                throw new Fail(401, "签名错误");
            }
            Object payload = function.handle(request);
            if (payload == null) {
                send(exchange, 200, new byte[0], "text/plain");
                return;
            }
            reply.add(0);
            reply.add("");
            reply.add(request.replyFunc);
            reply.add(request.get("nonce"));
            reply.add(payload);
        } catch (Fail f) {
            reply.add(f.code);
            reply.add(f.getMessage());
            reply.add(request.replyFunc);
            reply.add(request.get("nonce"));
        } catch (Exception e) {
            reply.add(500);
            reply.add(String.valueOf(e));
        }
        send(exchange, 200, reply.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String name = query == null ? "" : urlEncodedString(query).getOrDefault("filename", "");
        File file = new File(filesDir, new File(name).getName());
        if (name.isEmpty() || !file.isFile()) {
            send(exchange, 404, new byte[0], "text/plain");
            return;
        }
        send(exchange, 200, Files.readAllBytes(file.toPath()), "application/octet-stream");
    }

    static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, byte[]> urlEncoded(byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        for (Map.Entry<String, String> e : urlEncodedString(new String(body, StandardCharsets.ISO_8859_1)).entrySet()) {
            parts.put(e.getKey(), e.getValue().getBytes(StandardCharsets.UTF_8));
        }
        return parts;
    }

    private static Map<String, String> urlEncodedString(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException ignored) {
                }
            }
        }
        return map;
    }

    /** Runs the stand-in alone: prints its root and serves until stopped. */
    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File(args.length > 0 ? args[0] : "."));
        System.out.println("app.server.root=" + server.start());
        Thread.currentThread().join();
    }
}
