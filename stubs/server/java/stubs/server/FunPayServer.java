// Not the product's server: a local replacement of the FunPay products server and pay domain,
// which can't be had here. It serves on 127.0.0.1, from its own products file (the file the system
// property "stubs.funpay.products" names, else "stubs/server/funpay-products.json"; read on every
// request, products listed by game project):
//   POST /api/sdk/inappproducts  {"game_project", "country"} -> {"code":0,"data":[products]},
//                                or code 1 with no data for a project the file doesn't list
//   GET  /sdk/pay?oid=...        the pay page of an order (its JS talks to the SDK's JsHandler)
//   GET  /                       the domain's answer to the SDK's reachability probe
// The config's server URLs (obterexIapProductsServer, obterexIapServer, backupDomains) point at it.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class FunPayServer {

    public static final String PROPERTY = "stubs.funpay.products";
    public static final String DEFAULT_PATH = "stubs/server/funpay-products.json";

    private static HttpServer server;

    private FunPayServer() {
    }

    /** Starts the server on the port (0: any free one), once; returns its base URL. */
    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", FunPayServer::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if ("POST".equals(method) && path.equals("/api/sdk/inappproducts")) {
                products(exchange);
            } else if ("GET".equals(method) && path.equals("/sdk/pay")) {
                payPage(exchange);
            } else if ("GET".equals(method) && path.equals("/")) {
                send(exchange, 200, "text/plain", "FunPay pay domain");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private static void products(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String path = System.getProperty(PROPERTY, DEFAULT_PATH);
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        JSONArray products = catalog.optJSONArray(request.optString("game_project"));
        JSONObject answer = new JSONObject();
        if (products == null) {
            answer.put("code", 1);
            answer.put("msg", "unknown game_project: " + request.optString("game_project"));
        } else {
            answer.put("code", 0);
            answer.put("msg", "ok");
            answer.put("data", products);
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    private static void payPage(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String order = query.get("oid");
        if (order == null || order.isEmpty() || !query.containsKey("openid")) {
            send(exchange, 400, "text/plain", "missing order or openid");
            return;
        }
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>FunPay</title></head>"
                + "<body onload=\"JsHandler.callSdk('close_loading')\">"
                + "<h1>Order " + escape(order) + "</h1><p>Game " + escape(query.get("g"))
                + ", language " + escape(query.get("l")) + "</p>"
                + "<p><a href=\"upi://pay?tr=" + escape(order) + "\">Pay with a wallet app</a></p>"
                + "<button onclick=\"JsHandler.callSdk('close_webview')\">Done</button>"
                + "</body></html>";
        send(exchange, 200, "text/html; charset=utf-8", html);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
