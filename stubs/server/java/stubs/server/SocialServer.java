// Not Twitter's or WeChat's servers: a local stand-in for the sign-in servers that the social logins
// call, which can't be had here, with apps, users and grants of its own, kept in memory. The code's
// URLs stay as written: every test and run has https.proxyHost 127.0.0.1 (pom.xml), start() points
// https.proxyPort at its own port and takes the CONNECTs for api.x.com, api.twitter.com and
// api.weixin.qq.com (port 443; any other is refused) into its HTTPS server, whose key is the one
// made at build time for these names (build/android.sh), the only one that the JVM trusts.
// Twitter, OAuth 2 (its apps: client id -> redirect URI):
//   twitterCode(authorizeUrl, user) is the authorize page: the user (a screen name) signs in and it
//   hands out a code for the URL's client, redirect URI and code challenge (method plain)
//   POST /2/oauth2/token {code, grant_type, redirect_uri, code_verifier, client_id}
//        -> {token_type, expires_in, access_token, scope, refresh_token}, or 400 for a code it did
//        not hand out (each is good once) or that the rest does not match
// Twitter, OAuth 1.0a (its apps: consumer key -> {consumer secret, callback URL}); every request's
// oauth_signature is checked: HMAC-SHA1 keyed with the consumer secret and the token's secret
//   GET  /oauth/request_token -> oauth_token, oauth_token_secret, oauth_callback_confirmed
//   twitterCallback(authorizeUrl, user) is the authorize page: the user signs in and it hands out a
//   verifier for the URL's request token; returns the app's callback URL with oauth_token, oauth_verifier
//   GET  /oauth/access_token {oauth_token, oauth_verifier} -> oauth_token, oauth_token_secret,
//        user_id, screen_name; 401 for a bad signature, token or verifier
// WeChat (its apps: appid -> app secret), answering errors as {errcode, errmsg}:
//   weChatCode(appId, openId, nickname) is the WeChat app: it hands out a code for the app to the
//   user signed in to it
//   GET  /sns/oauth2/access_token {appid, secret, code, grant_type}
//        -> {access_token, expires_in, refresh_token, openid, scope, unionid}
//   GET  /sns/userinfo {access_token, openid} -> {openid, nickname, ..., unionid}
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SocialServer {

    /** Twitter's OAuth 2 apps: client id -> redirect URI. */
    public static final Map<String, String> TWITTER_CLIENTS = new HashMap<>();
    /** Twitter's OAuth 1.0a apps: consumer key -> {consumer secret, callback URL}. */
    public static final Map<String, String[]> TWITTER_CONSUMERS = new HashMap<>();
    /** WeChat's apps: appid -> app secret. */
    public static final Map<String, String> WECHAT_APPS = new HashMap<>();
    private static final Set<String> HOSTS = Set.of("api.x.com:443", "api.twitter.com:443", "api.weixin.qq.com:443");
    /** What it handed out (kind:value) -> what for. */
    private static final Map<String, String[]> GRANTS = new HashMap<>();
    /** Twitter's users: screen name -> id. */
    private static final Map<String, Long> TWITTER_IDS = new HashMap<>();
    private static long sNextTwitterId = 1500000000000000001L;
    private static HttpsServer sServer;
    private static ServerSocket sProxy;
    private static String sProxyPort;

    static {
        TWITTER_CLIENTS.put("tw-app", "ww2game://twitter");
        // the app of the SDK's KGTwitterConfig.json, whose key and secret are empty as shipped
        TWITTER_CONSUMERS.put("", new String[]{"", "ww2game://twitter"});
        WECHAT_APPS.put("wx0123456789abcdef", "wechat-app-secret");
    }

    private SocialServer() {
    }

    /** Starts the server and takes the JVM's HTTPS proxy port, once. */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        // the JVM's first TLS provider (Conscrypt under Robolectric): the JDK's own TLS fails
        // there, as it takes its ciphers from that provider
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        sServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        sServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        sServer.createContext("/2/", SocialServer::twitter2);
        sServer.createContext("/oauth/", SocialServer::twitter1);
        sServer.createContext("/sns/", SocialServer::weChat);
        sServer.start();
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        int port = sServer.getAddress().getPort();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    Thread tunnel = new Thread(() -> tunnel(client, port));
                    tunnel.setDaemon(true);
                    tunnel.start();
                }
            } catch (IOException closed) {
                // stopped
            }
        });
        accept.setDaemon(true);
        accept.start();
        sProxy = proxy;
        sProxyPort = System.getProperty("https.proxyPort");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** Stops it and gives the HTTPS proxy port back. */
    public static void stop() throws IOException {
        HttpsServer server;
        // the lock is let go before stopping, which waits for a request in flight that needs it
        synchronized (SocialServer.class) {
            server = sServer;
            if (server != null) {
                System.setProperty("https.proxyPort", sProxyPort);
                sProxy.close();
                sServer = null;
            }
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Twitter's OAuth 2 authorize page: the code for the user who signs in, or null when it refuses the URL. */
    public static synchronized String twitterCode(String authorizeUrl, String user) {
        Map<String, String> asked = form(URI.create(authorizeUrl).getRawQuery());
        String redirect = TWITTER_CLIENTS.get(asked.get("client_id"));
        if (!"code".equals(asked.get("response_type")) || redirect == null || !redirect.equals(asked.get("redirect_uri"))
                || !"plain".equals(asked.get("code_challenge_method"))) {
            return null;
        }
        return grant("code", asked.get("client_id"), redirect, asked.get("code_challenge"), user, asked.get("scope"));
    }

    /** Twitter's OAuth 1.0a authorize page: the app's callback URL with the verifier, or null for a token it did not hand out. */
    public static synchronized String twitterCallback(String authorizeUrl, String user) {
        String token = form(URI.create(authorizeUrl).getRawQuery()).get("oauth_token");
        String[] request = GRANTS.get("request:" + token);
        if (request == null) {
            return null;
        }
        request[2] = newValue();
        request[3] = user;
        return TWITTER_CONSUMERS.get(request[0])[1] + "?oauth_token=" + token + "&oauth_verifier=" + request[2];
    }

    /** The WeChat app: the code for the app to the user signed in to it. */
    public static synchronized String weChatCode(String appId, String openId, String nickname) {
        return grant("wxcode", appId, openId, nickname);
    }

    private static synchronized void twitter2(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject answer = new JSONObject();
        int status = 200;
        if (path.equals("/2/oauth2/token")) {
            Map<String, String> asked = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] code = GRANTS.remove("code:" + asked.get("code"));
            if (code == null || !"authorization_code".equals(asked.get("grant_type")) || !code[0].equals(asked.get("client_id"))
                    || !code[1].equals(asked.get("redirect_uri")) || !code[2].equals(asked.get("code_verifier"))) {
                status = 400;
                put(answer, "error", "invalid_request", "error_description", "Value passed for the authorization code was invalid.");
            } else {
                put(answer, "token_type", "bearer", "expires_in", 7200, "access_token", grant("bearer", code[3]), "scope", code[4]);
                if (code[4].contains("offline.access")) {
                    put(answer, "refresh_token", grant("refresh", code[3]));
                }
            }
        } else {
            status = 404;
            put(answer, "title", "Not Found", "status", 404);
        }
        send(exchange, status, "application/json", answer.toString());
    }

    private static synchronized void twitter1(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> asked = form(uri.getRawQuery());
        String[] consumer = TWITTER_CONSUMERS.get(asked.get("oauth_consumer_key"));
        boolean access = uri.getPath().equals("/oauth/access_token");
        String[] request = access ? GRANTS.get("request:" + asked.get("oauth_token")) : null;
        String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + uri.getPath();
        String answer;
        if (consumer == null || (access && request == null) || !String.valueOf(asked.get("oauth_signature"))
                .equals(signature(exchange.getRequestMethod(), url, asked, consumer[0], request == null ? "" : request[1]))) {
            send(exchange, 401, "application/json", "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
            return;
        } else if (!access && uri.getPath().equals("/oauth/request_token")) {
            String token = grant("request", asked.get("oauth_consumer_key"), newValue(), "", "");
            answer = "oauth_token=" + token + "&oauth_token_secret=" + GRANTS.get("request:" + token)[1] + "&oauth_callback_confirmed=true";
        } else if (access && !request[2].isEmpty() && request[2].equals(asked.get("oauth_verifier"))) {
            GRANTS.remove("request:" + asked.get("oauth_token"));
            String secret = newValue();
            answer = "oauth_token=" + twitterId(request[3]) + "-" + grant("access", request[3], secret) + "&oauth_token_secret=" + secret
                    + "&user_id=" + twitterId(request[3]) + "&screen_name=" + request[3];
        } else {
            send(exchange, 401, "text/plain", "Error processing your OAuth request: Invalid oauth_verifier parameter");
            return;
        }
        send(exchange, 200, "text/plain", answer);
    }

    private static synchronized void weChat(HttpExchange exchange) throws IOException {
        Map<String, String> asked = form(exchange.getRequestURI().getRawQuery());
        JSONObject answer = new JSONObject();
        if (exchange.getRequestURI().getPath().equals("/sns/oauth2/access_token")) {
            String secret = WECHAT_APPS.get(asked.get("appid"));
            String[] code = GRANTS.remove("wxcode:" + asked.get("code"));
            if (secret == null) {
                put(answer, "errcode", 40013, "errmsg", "invalid appid");
            } else if (!secret.equals(asked.get("secret"))) {
                put(answer, "errcode", 40125, "errmsg", "invalid appsecret");
            } else if (code == null || !code[0].equals(asked.get("appid")) || !"authorization_code".equals(asked.get("grant_type"))) {
                put(answer, "errcode", 40029, "errmsg", "invalid code");
            } else {
                put(answer, "access_token", grant("wxtoken", code[1], code[2]), "expires_in", 7200, "refresh_token",
                        grant("wxrefresh", code[1]), "openid", code[1], "scope", "snsapi_userinfo", "unionid", unionId(code[1]));
            }
        } else {
            String[] token = GRANTS.get("wxtoken:" + asked.get("access_token"));
            if (token == null) {
                put(answer, "errcode", 40014, "errmsg", "invalid access_token");
            } else if (!token[0].equals(asked.get("openid"))) {
                put(answer, "errcode", 40003, "errmsg", "invalid openid");
            } else {
                put(answer, "openid", token[0], "nickname", token[1], "sex", 0, "province", "", "city", "", "country", "",
                        "headimgurl", "", "privilege", new JSONArray(), "unionid", unionId(token[0]));
            }
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    /** Hands out a new value of that kind for what it is for; returns the value. */
    private static String grant(String kind, String... what) {
        String value = newValue();
        GRANTS.put(kind + ":" + value, what);
        return value;
    }

    private static String newValue() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static long twitterId(String user) {
        return TWITTER_IDS.computeIfAbsent(user, name -> sNextTwitterId++);
    }

    private static String unionId(String openId) {
        return "u" + UUID.nameUUIDFromBytes(openId.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** OAuth 1.0a: base64 HMAC-SHA1 of METHOD&url&sorted parameters, keyed with both secrets. */
    private static String signature(String method, String url, Map<String, String> asked, String consumerSecret, String tokenSecret) {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> field : asked.entrySet()) {
            if (!field.getKey().equals("oauth_signature")) {
                pairs.add(encode(field.getKey()) + "=" + encode(field.getValue()));
            }
        }
        Collections.sort(pairs);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String base = encode(method) + "&" + encode(url) + "&" + encode(String.join("&", pairs));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static JSONObject put(JSONObject json, Object... namesAndValues) {
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            return json;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A CONNECT through the proxy: to one of its hosts, tunnelled into the HTTPS server; any other is refused. */
    private static void tunnel(Socket client, int port) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                head.append((char) c);
            }
            String[] line = head.toString().split(" ");
            OutputStream out = socket.getOutputStream();
            if (!line[0].equals("CONNECT") || !HOSTS.contains(line[1])) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), port)) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread up = new Thread(() -> pipe(in, server));
                up.setDaemon(true);
                up.start();
                pipe(server.getInputStream(), socket);
            }
        } catch (IOException e) {
            // the other side went away
        }
    }

    private static void pipe(InputStream from, Socket to) {
        try {
            from.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side went away
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
