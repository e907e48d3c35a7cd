/*
 * Stand-in for the SDK's account/pay server, which can't be had here. JDK only, everything kept in memory.
 * It serves what HttpManagerImpl posts (form fields in, JSON out):
 *   autoRegister, register, login, changePassword: accounts by code, with the password MD5 that the client sends
 *   saveOrder, getResult: the orders that the pay screen saves
 *   payGameInfo: the merchant data of the app_id, from stubs/server/merchants.properties
 * Start it by hand from the project's folder: java stubs/server/sdkserver/SdkServer.java [port]  (8360 by default)
 */
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class SdkServer {

    public static final String MERCHANTS = "stubs/server/merchants.properties";

    /** Accounts by code: the fields of the request that made them (code, password MD5, channel_id, ...). */
    public final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();

    /** Orders by order number: the fields that saveOrder sent. */
    public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();

    private final Properties merchants = new Properties();
    private final HttpServer server;
    private int nextCode = 100000;

    private SdkServer(int port) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(MERCHANTS), StandardCharsets.UTF_8)) {
            merchants.load(in);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SdkServer start(int port) throws IOException {
        return new SdkServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8360;
        start(port);
        System.out.println("SDK server stand-in on http://localhost:" + port + "/");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String answer = answer(exchange.getRequestURI().getPath().substring(1), fields);
        byte[] bytes = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> fields) {
        String code = fields.get("code");
        Map<String, String> account = code == null ? null : accounts.get(code);
        switch (path) {
        case "autoRegister":
            do {
                code = "lw" + nextCode++;
            } while (accounts.containsKey(code));
            fields.put("code", code);
            fields.put("password", md5(code));
            accounts.put(code, fields);
            return accountJson(fields);
        case "register":
            if (account != null) {
                return json("success", "false", "msg", "账号已存在");
            }
            accounts.put(code, fields);
            return accountJson(fields);
        case "login":
            if (account == null || !account.get("password").equals(fields.get("password"))) {
                return json("success", "false", "msg", "账号或密码错误");
            }
            return accountJson(account);
        case "changePassword":
            if (account == null) {
                return json("success", "false", "msg", "账号不存在");
            }
            account.put("password", fields.get("password"));
            return accountJson(account);
        case "saveOrder":
            orders.put(fields.get("order_no"), fields);
            return json("success", "true", "order_no", fields.get("order_no"));
        case "payGameInfo":
            String app = fields.get("app_id") + ".";
            if (merchants.getProperty(app + "mchID") == null) {
                return json("success", "false", "msg", "未知应用");
            }
            return "{\"success\":\"true\",\"data\":" + json("mchName", merchants.getProperty(app + "mchName"),
                    "mchKey", merchants.getProperty(app + "mchKey"), "notify", merchants.getProperty(app + "notify"),
                    "mchID", merchants.getProperty(app + "mchID")) + "}";
        case "getResult":
            String orderNo = fields.get("order_no");
            return json("success", String.valueOf(orders.containsKey(orderNo)), "order_no", orderNo);
        default:
            return null;
        }
    }

    private static String accountJson(Map<String, String> account) {
        return json("success", "true", "code", account.get("code"), "password", account.get("password"));
    }

    /** A flat JSON object of string values from name, value pairs. */
    private static String json(String... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            out.append(i == 0 ? "" : ",").append(quote(pairs[i])).append(':').append(quote(pairs[i + 1]));
        }
        return out.append('}').toString();
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
