// Not the product's server: a local replacement of the account server, which can't be had here.
// It serves on 127.0.0.1 what com.obterex.sdk.account.api.FPAccountAPI asks of it, with accounts
// and sessions of its own, kept in memory. Every API call is a POST of {app_id, timestamp, data,
// sign}: the app must be one it knows, sign the hex HMAC-SHA256 of app_id\ntimestamp\ndata keyed
// with the app's secret, data the request's JSON AES/CBC/PKCS5Padding-encrypted with the app's
// key and IV, base64-encoded. Answers are {code, msg, data}:
//   POST /v1/account/config     {}                                      -> the account config
//   POST /v1/account/session    {fp_uid, session_key}                   -> the user, or 110002
//   POST /v1/account/bind_role  {fp_uid, session_key, nick_name, avatar} -> the user, or 110002
//   POST /v1/account/logout     {fp_uid, session_key}                   -> {} (the session ends)
//   POST /v1/account/send_code  {type (101 phone, 102 e-mail), target}  -> {} (the code is "sent":
//                               kept for sentCode, as the phone or mailbox would show it)
//   POST /v1/account/phone_login {target, code}                         -> the user (made on its first login)
//   POST /v1/account/pwd_login  {account, password}                     -> the user
//   POST /v1/account/bind       {fp_uid, session_key, type, target, code} -> the user, now bound to it
//   POST /v1/account/captcha    {}                                      -> {captcha_id, question}
//   POST /v1/account/captcha_verify {captcha_id, answer}                -> {rid} when answer is the question
//   POST /v1/account/social_login {type (11 WeChat), data (WeChat's user info: openid, nickname)}
//                               -> the user of that WeChat account (made on its first login)
//   POST /v1/account/social_bind {fp_uid, session_key, type, data}     -> the user, now bound to it
// A wrong code or password counts against its phone or account; from the third, its logins get
// 110011 until a request carries a passed check's rid (captcha_rid, good once).
//   GET  /agreement/user, /agreement/privacy                            -> the agreement pages
// The game's baseUrl (FPInfo.ServerUrl) points at it. signIn hands out a session for a phone
// number, as the phone login would: the runner and tests store it as the app would have.
// addAccount makes an account with a password (the game account the password login signs in).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AccountServer {

    /** The config's default country code of phone numbers. */
    private static final String DEFAULT_CSC = "+86";
    /** The apps it serves: app id -> {app secret, api key, api IV}. */
    public static final Map<String, String[]> APPS = new HashMap<>();
    /** An account: what it signs in with and the role bound to it. */
    private static final class Account {
        String phone = "";
        String email = "";
        String name = "";
        String password = "";
        String nickName = "";
        String avatar = "";
        /** The WeChat account bound to it: openid and nickname. */
        String weChat = "";
        String weChatName = "";
    }

    /** Accounts by fp_uid. */
    private static final Map<Long, Account> ACCOUNTS = new HashMap<>();
    /** The last code sent to each phone or e-mail. */
    private static final Map<String, String> CODES = new HashMap<>();
    /** Wrong codes or passwords by phone or account name. */
    private static final Map<String, Integer> FAILURES = new HashMap<>();
    /** Checks handed out: captcha_id -> question; passes (rids) not used yet. */
    private static final Map<String, String> CAPTCHAS = new HashMap<>();
    private static final Set<String> PASSES = new HashSet<>();
    private static final Random RANDOM = new SecureRandom();
    /** Sessions: session_key -> fp_uid. */
    private static final Map<String, Long> SESSIONS = new HashMap<>();
    private static long sNextUid = 100001;
    private static HttpServer sServer;
    private static String sBase;

    static {
        APPS.put("1001", new String[]{"ww2-app-secret", "ww2-api-key-0016", "ww2-api-iv-00016"});
    }

    private AccountServer() {
    }

    /** Starts the server on 127.0.0.1 (port 0: any free port), once; returns its base URL. */
    public static synchronized String start(int port) throws IOException {
        if (sServer == null) {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            sServer.createContext("/v1/account/", AccountServer::api);
            sServer.createContext("/agreement/", AccountServer::agreement);
            sServer.start();
            sBase = "http://127.0.0.1:" + sServer.getAddress().getPort();
        }
        return sBase;
    }

    public static void stop() {
        HttpServer server;
        // the lock is let go before stopping, which waits for a request in flight that needs it
        synchronized (AccountServer.class) {
            server = sServer;
            sServer = null;
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Signs in the account of the phone (a number of the default country code, stored with it as
     * the phone login does; made on first use) with a new session; returns the user.
     */
    public static synchronized String signIn(String number) {
        String phone = DEFAULT_CSC + number;
        long uid = find(a -> a.phone.equals(phone));
        if (uid == 0) {
            uid = sNextUid++;
            ACCOUNTS.put(uid, new Account());
            ACCOUNTS.get(uid).phone = phone;
        }
        return user(uid, newSession(uid)).toString();
    }

    /** Makes an account that signs in with that name and password; returns its fp_uid. */
    public static synchronized long addAccount(String name, String password) {
        long uid = sNextUid++;
        Account account = new Account();
        account.name = name;
        account.password = password;
        ACCOUNTS.put(uid, account);
        return uid;
    }

    /** The code last sent to that phone (country code and number) or e-mail, or null. */
    public static synchronized String sentCode(String target) {
        return CODES.get(target);
    }

    private static long find(Predicate<Account> match) {
        for (Map.Entry<Long, Account> account : ACCOUNTS.entrySet()) {
            if (match.test(account.getValue())) {
                return account.getKey();
            }
        }
        return 0;
    }

    private static String newSession(long uid) {
        String session = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(session, uid);
        return session;
    }

    /** Ends a session, as when the account signs in elsewhere. */
    public static synchronized void endSession(String sessionKey) {
        SESSIONS.remove(sessionKey);
    }

    /** The role bound to the account: {nick_name, avatar}. */
    public static synchronized JSONObject role(long fpUid) throws Exception {
        Account account = ACCOUNTS.get(fpUid);
        return new JSONObject().put("nick_name", account.nickName).put("avatar", account.avatar);
    }

    private static JSONObject user(long uid, String session) {
        Account account = ACCOUNTS.get(uid);
        String phone = account.phone;
        String masked = phone.length() > 4 ? "****" + phone.substring(phone.length() - 4) : phone;
        try {
            JSONArray bindInfo = new JSONArray();
            if (!phone.isEmpty()) {
                bindInfo.put(new JSONObject().put("type", 101).put("display_name", masked));
            }
            if (!account.email.isEmpty()) {
                bindInfo.put(new JSONObject().put("type", 102).put("display_name", account.email));
            }
            if (!account.weChat.isEmpty()) {
                bindInfo.put(new JSONObject().put("type", 11).put("display_name", account.weChatName));
            }
            return new JSONObject().put("fp_uid", uid).put("session_key", session)
                    .put("user_display_name", !account.name.isEmpty() ? account.name : phone.isEmpty() ? account.weChatName : masked).put("bind_info", bindInfo);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static synchronized void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] app = APPS.get(body.optString("app_id"));
            String data = body.optString("data");
            if (app == null) {
                answer = answer(100001, "unknown app", null);
            } else if (!sign(app[0], body.optString("app_id") + "\n" + body.optString("timestamp") + "\n" + data).equals(body.optString("sign"))) {
                answer = answer(100002, "bad sign", null);
            } else {
                answer = handle(path.substring("/v1/account/".length()), new JSONObject(decrypt(app, data)));
            }
        } catch (Exception e) {
            answer = answer(100003, "bad request: " + e.getMessage(), null);
        }
        System.out.println("AccountServer: " + path + " -> " + answer.optInt("code"));
        send(exchange, "application/json", answer.toString());
    }

    private static JSONObject handle(String api, JSONObject request) throws Exception {
        if (api.equals("config")) {
            String base = sBase;
            return answer(0, "", new JSONObject()
                    .put("csc_list", new JSONArray().put("+86").put("+852").put("+1").put("+44"))
                    .put("default_mobile_csc", DEFAULT_CSC)
                    .put("user_agreement", base + "/agreement/user")
                    .put("privacy_agreement", base + "/agreement/privacy")
                    .put("enable_quick_login", false).put("is_korea", false).put("is_cn_ban_shu", false)
                    .put("login_types", new JSONArray().put(101).put(114).put(11))
                    .put("bind_types", new JSONArray().put(101).put(102).put(11)));
        }
        switch (api) {
            case "send_code":
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                CODES.put(request.optString("target"), code);
                System.out.println("AccountServer: code sent to " + request.optString("target"));
                return answer(0, "", new JSONObject());
            case "phone_login":
            case "pwd_login":
                return login(api.equals("phone_login"), request);
            case "captcha":
                String id = UUID.randomUUID().toString();
                StringBuilder question = new StringBuilder();
                for (int i = 0; i < 4; i++) {
                    question.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
                }
                CAPTCHAS.put(id, question.toString());
                return answer(0, "", new JSONObject().put("captcha_id", id).put("question", question));
            case "captcha_verify":
                String asked = CAPTCHAS.remove(request.optString("captcha_id"));
                if (asked == null || !asked.equalsIgnoreCase(request.optString("answer"))) {
                    return answer(110012, "The check failed, try again", null);
                }
                String rid = UUID.randomUUID().toString();
                PASSES.add(rid);
                return answer(0, "", new JSONObject().put("rid", rid));
            case "social_login":
                String openId = request.getJSONObject("data").getString("openid");
                long owner = find(a -> a.weChat.equals(openId));
                if (owner == 0) {
                    owner = addAccount("", "");
                    weChat(ACCOUNTS.get(owner), request);
                }
                return answer(0, "", user(owner, newSession(owner)));
            default:
        }
        long uid = request.optLong("fp_uid");
        String session = request.optString("session_key");
        Long owner = SESSIONS.get(session);
        if (owner == null || owner != uid) {
            return answer(110002, "session expired, please log in again", null);
        }
        switch (api) {
            case "session":
                return answer(0, "", user(uid, session));
            case "bind_role":
                Account account = ACCOUNTS.get(uid);
                account.nickName = request.optString("nick_name");
                account.avatar = request.optString("avatar");
                return answer(0, "", user(uid, session));
            case "bind":
                String target = request.optString("target");
                if (!takeCode(target, request.optString("code"))) {
                    return answer(110003, "Wrong verification code", null);
                }
                if (request.optInt("type") == 102) {
                    ACCOUNTS.get(uid).email = target;
                } else {
                    ACCOUNTS.get(uid).phone = target;
                }
                return answer(0, "", user(uid, session));
            case "social_bind":
                weChat(ACCOUNTS.get(uid), request);
                return answer(0, "", user(uid, session));
            case "logout":
                SESSIONS.remove(session);
                return answer(0, "", new JSONObject());
            default:
                return answer(100004, "no such api: " + api, null);
        }
    }

    /**
     * A phone (code) or password login. From the third wrong code or password of a phone or
     * account on, it needs a passed check first.
     */
    private static JSONObject login(boolean byPhone, JSONObject request) {
        String key = byPhone ? request.optString("target") : request.optString("account");
        if (FAILURES.getOrDefault(key, 0) >= 3 && !PASSES.remove(request.optString("captcha_rid"))) {
            return answer(110011, "Too many attempts: pass the security check", null);
        }
        long uid;
        if (byPhone) {
            if (!takeCode(key, request.optString("code"))) {
                FAILURES.merge(key, 1, Integer::sum);
                return answer(110003, "Wrong verification code", null);
            }
            uid = find(a -> a.phone.equals(key));
            if (uid == 0) {
                uid = addAccount("", "");
                ACCOUNTS.get(uid).phone = key;
            }
        } else {
            String password = request.optString("password");
            uid = find(a -> !a.name.isEmpty() && a.name.equals(key) && a.password.equals(password));
            if (uid == 0) {
                FAILURES.merge(key, 1, Integer::sum);
                return answer(110004, "Wrong account or password", null);
            }
        }
        FAILURES.remove(key);
        return answer(0, "", user(uid, newSession(uid)));
    }

    /** Binds the WeChat account of the request's data to that account. */
    private static void weChat(Account account, JSONObject request) throws Exception {
        JSONObject data = request.getJSONObject("data");
        account.weChat = data.getString("openid");
        account.weChatName = data.optString("nickname");
    }

    /** The code sent to target is that one; it is good once. */
    private static boolean takeCode(String target, String code) {
        if (code.isEmpty() || !code.equals(CODES.get(target))) {
            return false;
        }
        CODES.remove(target);
        return true;
    }

    private static void agreement(HttpExchange exchange) throws IOException {
        String which = exchange.getRequestURI().getPath().endsWith("privacy") ? "Privacy policy" : "User agreement";
        send(exchange, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + which
                + "</title></head><body><h1>" + which + "</h1><p>The terms of the game's account.</p></body></html>");
    }

    private static JSONObject answer(int code, String msg, JSONObject data) {
        try {
            JSONObject json = new JSONObject().put("code", code).put("msg", msg);
            return data == null ? json : json.put("data", data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decrypt(String[] app, String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(app[1].getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(app[2].getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
    }

    private static String sign(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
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
