/*
 * Stand-in for the shop's backend (shop.api.example, shop-api.example, bookstore.example) and the
 * COIM API (<coim_app_code>.coimapi.tw), which can't be had here. Facebook's Graph "me" call and
 * the sws/* sign-in calls are plain stand-ins: sign-in services are not rebuilt, and neither is
 * the card gateway. State is seeded from stubs/seed.json and changed by the requests.
 * Listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, key made with keytool in target/);
 * stubs/hosts points the code's host names here. It notes each call that carries a session token
 * over plain http.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.conscrypt.Conscrypt;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShopServer {
    static final int FREIGHT = 60;
    static final int FREE_FREIGHT_FROM = 600;

    static class Account {
        String name;
        String hash;
        String fbID;
        String googleID;
        Map<String, Integer> cart = new LinkedHashMap<>();
        LinkedList<JSONObject> receivers = new LinkedList<>();
        boolean discount;
        int payMethod = 5;
        List<JSONObject> posts = new ArrayList<>();
    }

    private static ShopServer running;

    private final Map<String, JSONObject> books = new LinkedHashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final LinkedList<JSONObject> orders = new LinkedList<>();
    private final List<JSONObject> uploads = new ArrayList<>();
    private final List<String> tokensInClear = new ArrayList<>();
    private int nextPoID = 1001;
    private HttpServer http;
    private HttpsServer https;

    /** Starts a fresh server from the seed; a running one is stopped first. */
    public static synchronized void start() throws Exception {
        stop();
        running = new ShopServer();
        running.seed(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8)));
        running.listen();
    }

    /** The paths of the calls that carried a session token over plain http. */
    public static synchronized List<String> tokensSentInClear() {
        synchronized (running) {
            return new ArrayList<>(running.tokensInClear);
        }
    }

    /** Sockets that trust this server's certificate, as a device trusts the real server's. */
    public static SSLSocketFactory trustingSocketFactory() throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("stub", store().getCertificate("stub"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.https.stop(0);
            running = null;
        }
    }

    // ---- seed ----

    private void seed(JSONObject seed) throws Exception {
        JSONArray list = seed.getJSONArray("books");
        for (int i = 0; i < list.length(); i++) {
            books.put(list.getJSONObject(i).getString("pdID"), list.getJSONObject(i));
        }
        list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            Account account = addAccount(a.getString("accName"), null);
            account.hash = sha1(sha1(account.name) + a.getString("passwd"));
            account.cart.putAll(intMap(a.getJSONObject("cart")));
            JSONArray receivers = a.getJSONArray("receivers");
            for (int j = 0; j < receivers.length(); j++) {
                account.receivers.add(receivers.getJSONObject(j));
            }
        }
        list = seed.getJSONArray("orders");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            JSONObject order = makeOrder(accounts.get(o.getString("account")), intMap(o.getJSONObject("lines")), false, o.getInt("pmID"),
                    o.getString("receiver"), o.getString("receiverAddr"), o.getString("receiverPhone"));
            for (String key : new String[] {"createTime", "paidTime", "shipTime"}) {
                order.put(key, o.getString(key));
            }
        }
    }

    private static Map<String, Integer> intMap(JSONObject obj) throws Exception {
        Map<String, Integer> map = new LinkedHashMap<>();
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, obj.getInt(key));
        }
        return map;
    }

    private Account addAccount(String name, String hash) {
        Account account = new Account();
        account.name = name;
        account.hash = hash;
        accounts.put(name, account);
        return account;
    }

    // ---- network ----

    private void listen() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store(), "stubpass".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static synchronized KeyStore store() throws Exception {
        File store = new File("target/stub-server-hosts.p12");
        if (!store.exists()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "stub",
                    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=shop.api.example", "-validity", "3650",
                    "-ext", "SAN=dns:shop.api.example,dns:shop-api.example,dns:bookstore.example,dns:bramelio.coimapi.tw",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "stubpass", "-keypass", "stubpass")
                    .inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "stubpass".toCharArray());
        }
        return ks;
    }

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/book/icon/")) {
                cover(ex, path.substring(11));
                return;
            }
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            JSONObject reply;
            synchronized (this) {
                if (!(ex instanceof HttpsExchange)
                        && sessions.keySet().stream().anyMatch(new String(body, StandardCharsets.ISO_8859_1)::contains)) {
                    tokensInClear.add(path);
                }
                if ("GET".equals(ex.getRequestMethod())) {
                    reply = path.equals("/me") ? graphMe(ex.getRequestURI().getQuery()) : null;
                } else if (type != null && type.startsWith("multipart/form-data")) {
                    reply = attach(type.substring(type.indexOf("boundary=") + 9), body);
                } else {
                    String text = new String(body, StandardCharsets.UTF_8).trim();
                    reply = route(path, text.isEmpty() ? new JSONObject() : new JSONObject(text));
                }
            }
            byte[] out = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    /** bookstore.example's covers: one placeholder image for the icon of any seeded book, else 404. */
    private synchronized void cover(HttpExchange ex, String icon) throws Exception {
        boolean known = false;
        for (JSONObject book : books.values()) {
            known |= book.getString("icon").equals(icon);
        }
        byte[] out = known ? Files.readAllBytes(Paths.get("stubs/cover.png")) : new byte[0];
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(known ? 200 : 404, known ? out.length : -1);
        ex.getResponseBody().write(out);
    }

    // ---- replies ----

    private static JSONObject ok(Object value) throws Exception {
        return new JSONObject().put("errCode", 0).put("message", "OK").put("value", value == null ? new JSONObject() : value);
    }

    private static JSONObject fail(int errCode, String message) throws Exception {
        return new JSONObject().put("errCode", errCode).put("message", message);
    }

    private static JSONObject list(List<JSONObject> items) throws Exception {
        return new JSONObject().put("list", new JSONArray(items));
    }

    private JSONObject route(String path, JSONObject req) throws Exception {
        String[] p = path.substring(1).split("/");
        String call = p.length > 2 ? p[0] + "/" + p[1] + "/" + p[2] : path;
        String arg = p.length > 3 ? p[3] : "";
        if (!call.startsWith("epay/") && !call.equals("core/user/logout") && req.optString("_key").isEmpty()) {
            return fail(-1, "app key required");
        }
        switch (call) {
            case "core/user/register": return register(req);
            case "core/user/login": return login(req);
            case "core/user/logout":
                sessions.remove(req.optString("token"));
                return ok(null);
            case "coimZD/product/inventory": return inventory(req);
            case "sws/fb/setLogin": return socialLogin("fb:" + req.getString("userID"), req.getString("userID"), null);
            case "sws/google/setLogin": return socialLogin("gl:" + req.getString("code"), null, "gl" + Math.abs(req.getString("code").hashCode()));
        }
        Account account = sessions.get(req.optString("token"));
        if (call.startsWith("core/") || call.startsWith("sws/")) {
            if (account == null && !req.optString("token").isEmpty()) {
                // the COIM way of telling a client that its token is no longer valid
                return fail(-3, "invalid token").put("token", "");
            }
            if (call.equals("core/user/profile")) {
                return profile(account);
            }
            if (account == null) {
                return fail(-2, "login required");
            }
            switch (call) {
                case "core/user/updPasswd": return updatePasswd(account, req);
                case "sws/fb/postUserFeed": return fbPost(account, req);
                case "sws/fb/postUserPhoto": return fbPost(account, req);
                case "sws/fb/graph": return fbGraph(account);
                case "sws/google/plus": return googlePlus(account);
            }
            return null;
        }
        if (account == null) {
            return fail(-2, "請先登入");
        }
        switch (call) {
            case "epay/cart/view": return ok(list(lines(account.cart, account.discount)));
            case "epay/cart/deleteItem":
                return account.cart.remove(arg) != null ? ok(null) : fail(1, "購物車沒有這項商品");
            case "epay/cart/setPayMethod":
                if (!arg.equals("2") && !arg.equals("5")) {
                    return fail(1, "不支援的付款方式");
                }
                account.payMethod = Integer.parseInt(arg);
                return ok(null);
            case "epay/cart/addDiscount":
                account.discount = true;
                return ok(null);
            case "epay/cart/checkOut": return checkOut(account, req);
            case "epay/cart/payment": return payment(account, arg);
            case "epay/cart/receiver": return ok(list(account.receivers.subList(0, Math.min(req.optInt("_ps", 5), account.receivers.size()))));
            case "epay/order/list": return orderList(account);
            case "epay/order/view": return orderView(account, arg);
        }
        return null;
    }

    // ---- COIM accounts ----

    private JSONObject register(JSONObject req) throws Exception {
        String name = req.optString("accName");
        if (name.isEmpty() || accounts.containsKey(name)) {
            return fail(1, "account exists or is empty");
        }
        if (!req.optString("passwd").equals(req.optString("passwd2"))) {
            return fail(2, "passwords differ");
        }
        addAccount(name, req.getString("passwd"));
        return ok(new JSONObject().put("accName", name));
    }

    private JSONObject login(JSONObject req) throws Exception {
        Account account = accounts.get(req.optString("accName"));
        if (account == null || account.hash == null || !account.hash.equals(req.optString("passwd"))) {
            return fail(1, "wrong account or password");
        }
        return session(account);
    }

    private JSONObject session(Account account) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return ok(new JSONObject().put("accName", account.name)).put("token", token);
    }

    private JSONObject updatePasswd(Account account, JSONObject req) throws Exception {
        if (!req.optString("oldPasswd").equals(account.hash)) {
            return fail(1, "wrong password");
        }
        if (!req.optString("passwd").equals(req.optString("passwd2"))) {
            return fail(2, "passwords differ");
        }
        account.hash = req.getString("passwd");
        return ok(null);
    }

    private JSONObject profile(Account account) throws Exception {
        JSONObject value = new JSONObject().put("isGuest", account == null);
        if (account != null) {
            value.put("accName", account.name).putOpt("fbID", account.fbID).putOpt("googleID", account.googleID);
        }
        return ok(value);
    }

    private JSONObject inventory(JSONObject req) throws Exception {
        for (JSONObject book : books.values()) {
            if (book.getString("bkID").equals(req.optString("bkID"))) {
                return ok(new JSONObject().put("qty", book.getInt("stock")));
            }
        }
        return fail(1, "no such book");
    }

    private JSONObject attach(String boundary, byte[] body) throws Exception {
        // byte-for-byte text, so file sizes are counted in bytes
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int close = text.lastIndexOf("--" + boundary + "--");
        text = close < 0 ? text : text.substring(0, close);
        List<JSONObject> files = new ArrayList<>();
        JSONObject fields = new JSONObject();
        Pattern name = Pattern.compile("name=\"([^\"]*)\"(?:;\\s*filename=\"([^\"]*)\")?");
        for (String part : text.split("--" + Pattern.quote(boundary) + "\r\n")) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            Matcher m = name.matcher(part.substring(0, split));
            String data = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            if (!m.find()) {
                continue;
            }
            if (m.group(2) != null) {
                JSONObject file = new JSONObject().put("name", m.group(2)).put("size", data.length());
                uploads.add(file);
                files.add(file);
            } else {
                fields.put(m.group(1), new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (files.isEmpty()) {
            return fail(1, "no file");
        }
        // the value answers the plain fields that came with the files, and the files
        return ok(fields.put("list", new JSONArray(files)));
    }

    // ---- sign-in stand-ins ----

    private JSONObject graphMe(String query) throws Exception {
        // Facebook's Graph API checks the access token and answers an unknown or expired one with
        // an error. Here any non-empty token is accepted and its hash becomes the user id, and the
        // token is read only when the query begins with access_token=.
        String token = query != null && query.startsWith("access_token=") ? query.substring(13) : "";
        if (token.isEmpty()) {
            return new JSONObject().put("error", new JSONObject().put("message", "An access token is required"));
        }
        return new JSONObject().put("id", "10" + Math.abs(token.hashCode()));
    }

    private JSONObject socialLogin(String name, String fbID, String googleID) throws Exception {
        Account account = accounts.get(name);
        if (account == null) {
            account = addAccount(name, null);
            account.fbID = fbID;
            account.googleID = googleID;
        }
        return session(account);
    }

    private JSONObject fbPost(Account account, JSONObject req) throws Exception {
        if (account.fbID == null) {
            return fail(3, "not a Facebook session");
        }
        JSONObject post = new JSONObject().put("id", account.fbID + "_" + (account.posts.size() + 1))
                .put("message", req.optString("message"));
        if (req.has("url")) {
            post.put("url", req.getString("url"));
        } else if (req.has("source")) {
            String source = req.getString("source");
            if (source.startsWith("http")) {
                post.put("url", source);
            } else {
                byte[] image = Base64.getMimeDecoder().decode(source);
                if (image.length < 2 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8) {
                    return fail(4, "source is not a JPEG image");
                }
                post.put("bytes", image.length);
            }
        }
        account.posts.add(post);
        return ok(post);
    }

    private JSONObject fbGraph(Account account) throws Exception {
        if (account.fbID == null) {
            return fail(3, "not a Facebook session");
        }
        return ok(new JSONObject().put("id", account.fbID).put("feed", new JSONArray(account.posts)));
    }

    private JSONObject googlePlus(Account account) throws Exception {
        if (account.googleID == null) {
            return fail(3, "not a Google session");
        }
        return ok(new JSONObject().put("id", account.googleID));
    }

    // ---- cart and orders ----

    private int productsTotal(Map<String, Integer> lines) throws Exception {
        int total = 0;
        for (Map.Entry<String, Integer> line : lines.entrySet()) {
            JSONObject book = books.get(line.getKey());
            total += (book.getInt("sales") + book.getInt("saleTax")) * line.getValue();
        }
        return total;
    }

    private List<JSONObject> lines(Map<String, Integer> cart, boolean freeFreight) throws Exception {
        List<JSONObject> lines = new ArrayList<>();
        for (Map.Entry<String, Integer> line : cart.entrySet()) {
            JSONObject book = books.get(line.getKey());
            JSONObject obj = new JSONObject().put("type", 0).put("qty", line.getValue());
            for (String key : new String[] {"pdID", "bkID", "title", "publisher", "icon", "sales", "saleTax"}) {
                obj.put(key, book.get(key));
            }
            lines.add(obj);
        }
        if (!freeFreight && productsTotal(cart) < FREE_FREIGHT_FROM) {
            lines.add(new JSONObject().put("type", 1).put("title", "運費").put("sales", FREIGHT).put("saleTax", 0).put("qty", 1));
        }
        return lines;
    }

    private JSONObject makeOrder(Account account, Map<String, Integer> cart, boolean freeFreight, int pmID,
                                 String receiver, String addr, String phone) throws Exception {
        List<JSONObject> lines = lines(cart, freeFreight);
        int sales = 0;
        int tax = 0;
        for (JSONObject line : lines) {
            sales += line.getInt("sales") * line.getInt("qty");
            tax += line.getInt("saleTax") * line.getInt("qty");
        }
        int poID = nextPoID++;
        JSONObject order = new JSONObject().put("poID", poID).put("poNo", "PO" + (20260000 + poID))
                .put("salesAmount", sales).put("taxAmount", tax).put("pmID", pmID)
                .put("receiver", receiver).put("receiverAddr", addr).put("receiverPhone", phone)
                .put("createTime", utc(new Date()))
                .put("account", account.name).put("lines", new JSONArray(lines));
        orders.addFirst(order);
        return order;
    }

    private static String utc(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private JSONObject checkOut(Account account, JSONObject req) throws Exception {
        if (account.cart.isEmpty()) {
            return fail(1, "購物車是空的");
        }
        for (Map.Entry<String, Integer> line : account.cart.entrySet()) {
            JSONObject book = books.get(line.getKey());
            if (book.getInt("stock") < line.getValue()) {
                return fail(2, book.getString("title") + " 庫存不足");
            }
        }
        for (Map.Entry<String, Integer> line : account.cart.entrySet()) {
            JSONObject book = books.get(line.getKey());
            book.put("stock", book.getInt("stock") - line.getValue());
        }
        JSONObject order = makeOrder(account, account.cart, account.discount, account.payMethod,
                req.optString("name"), req.optString("addr"), req.optString("phone"));
        order.put("note", req.optString("note"));
        account.receivers.addFirst(new JSONObject().put("receiver", req.optString("name"))
                .put("addr", req.optString("addr")).put("phone", req.optString("phone")));
        account.cart.clear();
        account.discount = false;
        return ok(new JSONObject().put("poID", order.getInt("poID")));
    }

    private JSONObject findOrder(Account account, String poID) {
        for (JSONObject order : orders) {
            if (String.valueOf(order.optInt("poID")).equals(poID) && order.optString("account").equals(account.name)) {
                return order;
            }
        }
        return null;
    }

    private JSONObject payment(Account account, String poID) throws Exception {
        JSONObject order = findOrder(account, poID);
        if (order == null) {
            return fail(1, "查無此訂單");
        }
        if (order.getInt("pmID") != 5) {
            return fail(2, "信用卡付款請經由刷卡頁面");
        }
        if (!order.has("remittance_no")) {
            order.put("remittance_no", String.format("9527%010d", order.getInt("poID")))
                    .put("remittance", "(822) 中國信託 0123-456-789012")
                    .put("deadline_time", utc(new Date(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L)));
        }
        return ok(new JSONObject().put("remittance_no", order.get("remittance_no")).put("remittance", order.get("remittance"))
                .put("deadline_time", order.get("deadline_time"))
                .put("amount", order.getInt("salesAmount") + order.getInt("taxAmount")));
    }

    private static JSONObject publicOrder(JSONObject order) throws Exception {
        JSONObject copy = new JSONObject(order.toString());
        copy.remove("account");
        copy.remove("lines");
        return copy;
    }

    private JSONObject orderList(Account account) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject order : orders) {
            if (order.getString("account").equals(account.name)) {
                list.add(publicOrder(order));
            }
        }
        return ok(list(list));
    }

    private JSONObject orderView(Account account, String poID) throws Exception {
        JSONObject order = findOrder(account, poID);
        if (order == null) {
            return fail(1, "查無此訂單");
        }
        return ok(publicOrder(order).put("list", order.getJSONArray("lines")));
    }

    static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
