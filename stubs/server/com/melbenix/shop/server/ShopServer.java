/* Replacement for the shop's HTTP server (not served): a small working stand-in on the JDK's HttpServer.
 * Paths are base URL + api/<module>/<path> as the app's Retrofit interfaces declare; answers use the envelope
 * {"code":0,"message":"…","data":…}; code 5 = login missing or unknown token on the `authorization` header. */
package com.melbenix.shop.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShopServer {

    /** One endpoint: gets the request, returns the `data` of the envelope or throws {@link Fail}. */
    public interface Handler { Object handle(Req r); }

    /** A failed answer: its code, message and (rarely) data. */
    public static class Fail extends RuntimeException {
        final int code; final Object data;
        public Fail(int code, String message) { this(code, message, null); }
        public Fail(int code, String message, Object data) { super(message); this.code = code; this.data = data; }
    }

    /** The parameters of a call (query and form fields merged), the caller and the success message. */
    public static class Req {
        public final Map<String, String> p = new HashMap<>();
        public Store.User user;
        public String message = "操作成功";
        public String base;   // the base URL the caller used
        byte[] body; String contentType; String token;

        public String s(String k) { String v = p.get(k); return v == null || v.isEmpty() ? null : v; }
        public String need(String k) { String v = s(k); if (v == null) throw new Fail(1, "缺少参数" + k); return v; }
        public int i(String k, int def) {
            String v = s(k);
            try { return v == null ? def : Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return def; }
        }
        public Integer oi(String k) { return s(k) == null ? null : i(k, 0); }
        public Req msg(String m) { message = m; return this; }
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final Store store;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, Boolean> needsLogin = new HashMap<>();
    private HttpServer http;
    private ExecutorService pool;

    public ShopServer(Store store) {
        this.store = store;
        Routes.install(this);
    }

    /** Declares an endpoint at api/<path>; with login=true a call without a known token gets code 5. */
    void on(String path, boolean login, Handler h) { routes.put("api/" + path, h); needsLogin.put("api/" + path, login); }

    /** Starts on 127.0.0.1 at the port (0 = a free one); returns the port. */
    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** The base URL the app is given (ends with '/'). */
    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().toString();   // toString keeps a leading "//" the app may send
            int q = raw.indexOf('?');
            String path = (q < 0 ? raw : raw.substring(0, q)).replaceAll("/+", "/").replaceAll("^/", "");
            path = URLDecoder.decode(path, "UTF-8");
            Req r = new Req();
            if (q >= 0) parseForm(raw.substring(q + 1), r.p);
            r.body = readAll(ex.getRequestBody());
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            r.token = ex.getRequestHeaders().getFirst("authorization");
            r.base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            if (r.contentType != null && r.contentType.startsWith("application/x-www-form-urlencoded"))
                parseForm(new String(r.body, StandardCharsets.UTF_8), r.p);
            Handler h = routes.get(path);
            if (h == null) {
                byte[][] file;
                synchronized (store) { file = store.file(path); }
                if (file == null) { send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)); return; }
                send(ex, 200, new String(file[0], StandardCharsets.UTF_8), file[1]);
                return;
            }
            JsonObject env = new JsonObject();
            synchronized (store) {
                try {
                    store.base = r.base;
                    r.user = store.userByToken(r.token);
                    if (needsLogin.get(path) && r.user == null) throw new Fail(5, "登录失效，请重新登录");
                    Object data = h.handle(r);
                    env.addProperty("code", 0);
                    env.addProperty("message", r.message);
                    env.add("data", GSON.toJsonTree(data));
                } catch (Fail f) {
                    env.addProperty("code", f.code);
                    env.addProperty("message", f.getMessage());
                    env.add("data", GSON.toJsonTree(f.data));
                }
            }
            send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** For multipart uploads: the parts as name -> {filename, bytes}. */
    static Map<String, Object[]> multipart(Req r) {
        Map<String, Object[]> parts = new HashMap<>();
        if (r.contentType == null || !r.contentType.contains("boundary=")) return parts;
        String boundary = "--" + r.contentType.substring(r.contentType.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(r.body, StandardCharsets.ISO_8859_1);   // one char per byte, bytes kept
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) continue;
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            String fn = file.find() ? new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
            parts.put(name.group(1), new Object[]{fn, content.getBytes(StandardCharsets.ISO_8859_1)});
        }
        return parts;
    }

    static void parseForm(String s, Map<String, String> into) throws UnsupportedEncodingException {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), "UTF-8");
            into.put(k, e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** Starts the server: {@code ShopServer <port> [catalogue.json]} (default stubs/server/catalogue.json). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File cat = new File(args.length > 1 ? args[1] : "stubs/server/catalogue.json");
        ShopServer s = new ShopServer(Store.load(cat));
        s.start(port);
        System.out.println("shop server at " + s.baseUrl() + " (start the app with -Dshop.baseUrl=" + s.baseUrl() + ")");
    }
}
