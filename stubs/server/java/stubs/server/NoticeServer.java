// A local replacement for the game's notice server, which can't be had here. It serves on
// 127.0.0.1 what the notice module asks of it: GET /api/notice/initNotice (is there a notice for
// the game and language, and is one of them unread by the player) and GET /notice (the notice
// page, whose links /reloadWindow and /closeWindow the notice window handles; showing it marks its
// notices read for the player). For the universal notice it serves POST /sdk/announce (the body's
// "data" is the request, AES/CBC/PKCS5Padding with the game's apiKey and apiIV below, in Base64:
// is there an announcement for the game and language, and its md5) and the announcement page at
// its root (GET /?game_project=..&lang=..). It answers from its own board of notices, kept in memory.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class NoticeServer {

    /** Notices by game id: {id, lang, title, text}. */
    private static final Map<String, List<String[]>> BOARD = new HashMap<>();
    /** "fpid/noticeId" of the notices each player has seen. */
    private static final Set<String> READ = new HashSet<>();
    private static HttpServer sServer;
    /** The game's key and IV for /sdk/announce: the jsonData's apiKey and apiIV at init. */
    public static final String API_KEY = "ww2-notice-key-1";
    public static final String API_IV = "ww2-notice-iv-01";

    static {
        post("1001", "en", "Server maintenance", "The servers go down for maintenance on Monday, 02:00-04:00 UTC.");
        post("1001", "en", "Winter offensive", "The winter event starts this week: win battles to earn supplies.");
        post("1001", "ru", "Технические работы", "Серверы будут недоступны в понедельник с 02:00 до 04:00 UTC.");
    }

    private NoticeServer() {
    }

    /**
     * Starts the server on 127.0.0.1 (port 0: any free port) and returns its base URL, the
     * config's noticeBaseUrl. A running server is kept.
     */
    public static synchronized String start(int port) throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            sServer.createContext("/api/notice/initNotice", NoticeServer::initNotice);
            sServer.createContext("/notice", NoticeServer::page);
            sServer.createContext("/sdk/announce", NoticeServer::announce);
            sServer.createContext("/", NoticeServer::announcePage);
            sServer.start();
        }
        return "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    public static void stop() {
        HttpServer server;
        // the lock is let go before stopping, which waits for a request in flight that needs it
        synchronized (NoticeServer.class) {
            server = sServer;
            sServer = null;
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Adds a notice to the board; it is unread for every player. */
    public static synchronized void post(String gameId, String lang, String title, String text) {
        List<String[]> notices = BOARD.computeIfAbsent(gameId, k -> new ArrayList<>());
        notices.add(new String[]{gameId + "-" + (notices.size() + 1), lang, title, text});
    }

    private static synchronized void initNotice(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        String gameId = q.getOrDefault("gameid", "");
        if (gameId.isEmpty()) {
            send(exchange, "application/json", "{\"errCode\":1001,\"errMsg\":\"gameid is required\"}");
            return;
        }
        List<String[]> notices = notices(gameId, q.get("lang"));
        boolean dot = false;
        for (String[] n : notices) {
            dot |= !READ.contains(q.get("fpid") + "/" + n[0]);
        }
        send(exchange, "application/json", "{\"errCode\":0,\"errMsg\":\"\",\"data\":{\"is_notice\":" + !notices.isEmpty()
                + ",\"is_dot\":" + dot + ",\"path\":\"/notice\"}}");
    }

    private static synchronized void page(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        List<String[]> notices = notices(q.getOrDefault("gameid", ""), q.get("lang"));
        for (String[] n : notices) {
            READ.add(q.get("fpid") + "/" + n[0]);
        }
        StringBuilder html = html("Notice", notices);
        html.append("<a href=\"/reloadWindow\">Reload</a> <a href=\"/closeWindow\">Close</a></body></html>");
        send(exchange, "text/html; charset=utf-8", html.toString());
    }

    private static synchronized void announce(HttpExchange exchange) throws IOException {
        JSONObject request;
        try {
            String data = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getString("data");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(API_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(API_IV.getBytes(StandardCharsets.UTF_8)));
            request = new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, "application/json", "{\"code\":1002,\"msg\":\"bad request: " + e.getClass().getSimpleName() + "\"}");
            return;
        }
        List<String[]> notices = notices(request.optString("game_project"), request.optString("lang"));
        StringBuilder all = new StringBuilder();
        for (String[] n : notices) {
            all.append(String.join("\n", n)).append('\n');
        }
        String md5;
        try {
            md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(all.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, "application/json", "{\"code\":0,\"msg\":\"\",\"data\":{\"open\":" + !notices.isEmpty()
                + ",\"announce_md5\":\"" + md5 + "\"}}");
    }

    private static synchronized void announcePage(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        StringBuilder html = html("Announcement", notices(q.getOrDefault("game_project", ""), q.get("lang")));
        send(exchange, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    /** A page of these notices, its body left open. */
    private static StringBuilder html(String title, List<String[]> notices) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>");
        for (String[] n : notices) {
            html.append("<h2>").append(escape(n[2])).append("</h2><p>").append(escape(n[3])).append("</p>");
        }
        return html;
    }

    /** The game's notices in the player's language, else in English. */
    private static List<String[]> notices(String gameId, String lang) {
        List<String[]> all = BOARD.getOrDefault(gameId, new ArrayList<>());
        for (String want : new String[]{lang, "en"}) {
            List<String[]> found = new ArrayList<>();
            for (String[] n : all) {
                if (n[1].equals(want)) {
                    found.add(n);
                }
            }
            if (!found.isEmpty()) {
                return found;
            }
        }
        return new ArrayList<>();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
