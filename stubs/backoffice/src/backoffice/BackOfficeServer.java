package backoffice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Stand-in for the shop's back office, which can't be reached from here: a small HTTP server that
 * serves every path the app's BackOffice calls, computed from data.json beside it and from what
 * the app sends (users, tokens, addresses, orders with their status history, payments, read
 * reports), kept in memory. It also serves the placeholder images that the data names.
 * Start: java backoffice.BackOfficeServer [port] (default 8080), or start(port) in-process.
 */
public class BackOfficeServer {
    private static final String PLACEHOLDER = "stubs/backoffice/placeholder.png";
    private final Gson gson = new Gson();
    private final HttpServer server;
    /** The data file as loaded; tests may change it. */
    public final JsonObject data;
    private final Set<String> tokens = new HashSet<>();
    private final JsonArray users;
    private final JsonArray addresses = new JsonArray();
    private final JsonArray orders = new JsonArray();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Set<String> paymentIntents = new HashSet<>();
    private final Map<String, Set<Integer>> readNotifications = new HashMap<>();
    /** What the app sent that has no other effect: push tokens, mails, posted infos. */
    public final List<JsonObject> pushTokens = new ArrayList<>();
    public final List<String> passwordMails = new ArrayList<>();
    public final List<JsonObject> postedInfos = new ArrayList<>();
    private int nextId = 1000;

    public BackOfficeServer(int port, String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        users = data.getAsJsonArray("users");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backoffice");
            t.setDaemon(true);
            return t;
        }));
    }

    public static BackOfficeServer start(int port) throws IOException {
        BackOfficeServer s = new BackOfficeServer(port, System.getProperty("backoffice.data", "stubs/backoffice/data.json"));
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        BackOfficeServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("back office stand-in at " + s.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** An answer: HTTP code and body. */
    private static final class Reply extends RuntimeException {
        final int code;
        final String body;

        Reply(int code, String body) {
            super(null, null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private static Reply fail(int code, String message) {
        return new Reply(code, message == null ? "" : new Gson().toJson(message));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] raw = ex.getRequestBody().readAllBytes();
        String contentType = "application/json";
        byte[] out;
        int code = 200;
        try {
            if (path.startsWith("images/")) {
                byte[] img = uploads.containsKey(path) ? uploads.get(path) : Files.readAllBytes(Paths.get(PLACEHOLDER));
                contentType = "image/png";
                out = img;
            } else {
                if (path.equals("security/token")) {
                    out = token(query(new String(raw, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8);
                } else {
                    String auth = ex.getRequestHeaders().getFirst("Authorization");
                    if (auth == null || !tokens.contains(auth.replace("Bearer ", ""))) throw fail(401, "Unauthorized");
                    String body = new String(raw, StandardCharsets.UTF_8);
                    Object result = route(ex.getRequestMethod(), path, q, body.isEmpty() ? null : JsonParser.parseString(body), ex.getRequestHeaders().getFirst("user_hash"));
                    if (result instanceof String) contentType = "text/plain";
                    out = (result instanceof String ? (String) result : result == null ? "" : gson.toJson(localize((JsonElement) result, q.getOrDefault("lang", "pt")))).getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Reply r) {
            code = r.code;
            out = r.body.getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 400;
            out = gson.toJson("error: " + e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized String token(Map<String, String> form) {
        JsonObject client = data.getAsJsonObject("client");
        if (!"password".equals(form.get("grant_type")) || !client.get("username").getAsString().equals(form.get("username"))
                || !client.get("password").getAsString().equals(form.get("password"))) throw fail(400, "invalid_grant");
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", token);
        o.addProperty("expires_in", 3600);
        return o.toString();
    }

    private synchronized Object route(String method, String path, Map<String, String> q, JsonElement body, String userHash) {
        switch (method + " " + path) {
            case "GET User/GetUpdatePriority/1": {
                int version = Integer.parseInt(q.get("version"));
                JsonObject v = data.getAsJsonObject("versions");
                return String.valueOf(version < v.get("forced").getAsInt() ? 2 : version < v.get("latest").getAsInt() ? 1 : 0);
            }
            case "GET User/GetStoreLink/1": {
                JsonObject o = new JsonObject();
                o.addProperty("link", data.get("storeLink").getAsString());
                return o;
            }
            case "GET Info/GetUpdatesAndDeletes":
                return updates(data.getAsJsonArray("infos"), q, o -> q.get("theme").equals(str(o, "category")), "Info");
            case "GET Info/GetUpdatesAndDeletesHighlights/1":
                return updates(data.getAsJsonArray("infos"), q, o -> o.has("highlighted") && o.get("highlighted").getAsBoolean(), "Info");
            case "GET Publicity/GetUpdatesAndDeletes/1":
                return updates(data.getAsJsonArray("publicity"), q, o -> true, "Publicity");
            case "GET Product/GetProductCategories":
                return page(filter(data.getAsJsonArray("categories"), o -> true), q);
            case "GET Product/GetProductTodaysHighlights":
                return filter(data.getAsJsonArray("products"), o -> o.has("isTodaysHighlight") && o.get("isTodaysHighlight").getAsBoolean());
            case "GET Product/GetProducts": {
                int category = Integer.parseInt(q.get("category"));
                return page(filter(data.getAsJsonArray("products"), o -> o.getAsJsonObject("productCategory").get("id").getAsInt() == category), q);
            }
            case "GET Product/SearchProducts": {
                String search = q.getOrDefault("search", "").toLowerCase(Locale.ROOT);
                String lang = q.getOrDefault("lang", "pt");
                return page(filter(data.getAsJsonArray("products"), o -> localize(o, lang).getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT).contains(search)), q);
            }
            case "GET Product/SearchProductsByTag": {
                String tag = q.getOrDefault("search", "");
                return page(filter(data.getAsJsonArray("products"), o -> {
                    for (JsonElement t : o.getAsJsonArray("productTags")) {
                        if (tag.equalsIgnoreCase(str(t.getAsJsonObject(), "name")) || tag.equalsIgnoreCase(str(t.getAsJsonObject(), "key"))) return true;
                    }
                    return false;
                }), q);
            }
            case "GET Product/GetProductDeliveryFee":
                return data.get("deliveryFee").getAsString();
            case "GET Event/GetParameters":
                return data.getAsJsonArray("parameters");
            case "GET Experience/GetDynamicMenus/1":
                return data.getAsJsonArray("dynamicMenus");
            case "GET Event/GetWorkingHours":
                return data.getAsJsonArray("workingHours");
            case "POST AppUser/PostToken":
                pushTokens.add(body.getAsJsonObject());
                return null;
            case "GET User/GetLikesByUser/1": {
                JsonObject o = new JsonObject();
                JsonElement likes = data.getAsJsonObject("likes").get(q.get("user_id"));
                o.add("likes", likes != null ? likes : new JsonArray());
                return o;
            }
            case "POST AppUser/AppUserLogin":
                return login(body.getAsJsonObject());
            case "POST AppUser/RegisterAppUser":
                return register(body.getAsJsonObject());
            case "GET AppUser/GetAppUser": {
                JsonObject user = user(Integer.parseInt(q.get("appUserId")));
                if (user == null || !hash(str(user, "id") + str(user, "guid")).equals(userHash)) throw fail(404, null);
                return publicUser(user);
            }
            case "POST AppUser/UpdateAppUser":
                return updateUser(Integer.parseInt(q.get("appUserId")), body.getAsJsonObject());
            case "POST AppUser/UpdateAppUserPicture": {
                JsonObject o = body.getAsJsonObject();
                JsonObject user = existingUser(o.get("appUserId").getAsInt());
                String image = "images/user_" + str(user, "id") + "_" + (nextId++) + ".png";
                uploads.put(image, Base64.getMimeDecoder().decode(o.get("image").getAsString()));
                user.addProperty("image", image);
                return localize(new JsonPrimitive(image), "pt").getAsString();
            }
            case "PUT AppUser/AppUserLogout":
                pushTokens.removeIf(t -> q.get("token").equals(str(t, "token")));
                return null;
            case "DELETE AppUser/DeleteAppUser": {
                int id = Integer.parseInt(q.get("appUserId"));
                JsonObject user = existingUser(id);
                if (!filter(orders, o -> o.get("appUserId").getAsInt() == id && o.get("status").getAsInt() < 4).isEmpty()) throw fail(403, null);
                users.remove(user);
                for (JsonElement a : filter(addresses, a -> a.get("appUserId").getAsInt() == id)) addresses.remove(a);
                return null;
            }
            case "GET AppUser/RecoverAppUserPassword": {
                String email = q.getOrDefault("appUserEmail", "");
                if (filter(users, u -> email.equalsIgnoreCase(str(u, "email")) && "custom".equals(str(u, "loginType"))).isEmpty()) throw fail(400, "User not found.");
                passwordMails.add(email);
                return null;
            }
            case "GET AppUser/GetAppUserAddresses": {
                int id = Integer.parseInt(q.get("appUserId"));
                JsonObject o = new JsonObject();
                o.add("addresses", filter(addresses, a -> a.get("appUserId").getAsInt() == id));
                o.add("deliveryFee", data.get("deliveryFee"));
                return o;
            }
            case "POST AppUser/AddAppUserAddress": {
                JsonObject a = body.getAsJsonObject();
                existingUser(a.get("appUserId").getAsInt());
                a.addProperty("id", nextId++);
                addresses.add(a);
                saveAddress(a);
                return a;
            }
            case "POST AppUser/UpdateAppUserAddress": {
                JsonObject a = body.getAsJsonObject();
                JsonObject old = address(a.get("id").getAsInt(), a.get("appUserId").getAsInt());
                for (String key : a.keySet()) old.add(key, a.get(key));
                saveAddress(old);
                return old;
            }
            case "DELETE AppUser/DeleteAppUserAddress": {
                int id = Integer.parseInt(q.get("Id"));
                JsonObject a = address(id, Integer.parseInt(q.get("appUserId")));
                if (!filter(orders, o -> o.get("addressId").getAsInt() == id).isEmpty()) throw fail(403, null);
                addresses.remove(a);
                return null;
            }
            case "GET Paypal/ClientTokenHandler":
                return ("true".equals(q.get("sandbox")) ? "sandbox_" : "production_") + UUID.randomUUID();
            case "POST Stripe/CreatePaymentIntent": {
                JsonObject o = body.getAsJsonObject();
                existingUser(o.get("appUserId").getAsInt());
                if (o.get("total").getAsFloat() <= 0) throw fail(400, "error: total");
                String id = "pi_" + UUID.randomUUID().toString().replace("-", "");
                paymentIntents.add(id);
                return id;
            }
            case "POST Order/CreateProductOrder":
                return createOrder(body.getAsJsonObject());
            case "GET Order/GetAppUserOrders": {
                int id = Integer.parseInt(q.get("appUserId"));
                JsonArray list = filter(orders, o -> o.get("appUserId").getAsInt() == id);
                JsonArray newest = new JsonArray();
                for (int i = list.size() - 1; i >= 0; i--) newest.add(list.get(i));
                return newest;
            }
            case "GET Order/GetOrderProducts": {
                JsonObject order = order(Integer.parseInt(q.get("orderId")));
                if (order.get("appUserId").getAsInt() != Integer.parseInt(q.get("appUserId"))) throw fail(403, null);
                // The order's products as they are sold now.
                JsonArray current = new JsonArray();
                for (JsonElement p : order.getAsJsonArray("products")) {
                    int id = p.getAsJsonObject().get("id").getAsInt();
                    current.addAll(filter(data.getAsJsonArray("products"), o -> o.get("id").getAsInt() == id));
                }
                return current;
            }
            case "GET Order/GetOrderHistory":
                return order(Integer.parseInt(q.get("orderId"))).get("statusHistory");
            case "GET Notifications/NotificationHistory/1": {
                String device = q.getOrDefault("device_token", "");
                Set<Integer> read = readNotifications.getOrDefault(device, new HashSet<>());
                return filter(data.getAsJsonArray("notifications"), n -> !read.contains(n.get("ID").getAsInt())
                        && (!n.has("device_token") || device.equals(str(n, "device_token"))));
            }
            case "POST Notifications/ReadReport/1": {
                JsonObject o = body.getAsJsonObject();
                Set<Integer> read = readNotifications.computeIfAbsent(str(o, "device_token"), k -> new HashSet<>());
                for (JsonElement id : o.getAsJsonArray("ids")) read.add(id.getAsInt());
                return null;
            }
            case "POST Info/PostInfo/1": {
                JsonObject o = body.getAsJsonObject();
                o.addProperty("theme", q.get("theme"));
                postedInfos.add(o);
                return null;
            }
            default:
                throw fail(404, "No such path: " + method + " " + path);
        }
    }

    /** Items of a list changed since the date, paged, with the deletes since then. */
    private JsonObject updates(JsonArray all, Map<String, String> q, Predicate<JsonObject> which, String type) {
        String since = q.getOrDefault("date", "");
        JsonObject o = new JsonObject();
        o.addProperty("date", now());
        o.add("updates", page(filter(all, i -> which.test(i) && str(i, "lastUpdateAt").compareTo(since) > 0), q));
        o.add("deletes", filter(data.getAsJsonArray("deletes"), d -> type.equals(str(d, "objectType")) && str(d, "deletedAt").compareTo(since) > 0));
        return o;
    }

    private JsonObject login(JsonObject in) {
        String loginType = str(in, "loginType");
        JsonArray found = filter(users, u -> str(in, "email").equalsIgnoreCase(str(u, "email")) && loginType.equals(str(u, "loginType")));
        if (found.isEmpty()) {
            if ("custom".equals(loginType)) throw fail(400, "App User not found.");
            return register(in);
        }
        JsonObject user = found.get(0).getAsJsonObject();
        if ("custom".equals(loginType) && !str(user, "password").equals(str(in, "password"))) throw fail(400, "Invalid login.");
        return publicUser(user);
    }

    private JsonObject register(JsonObject in) {
        String loginType = str(in, "loginType");
        if (!filter(users, u -> str(in, "email").equalsIgnoreCase(str(u, "email")) && loginType.equals(str(u, "loginType"))).isEmpty())
            throw fail(400, "An App User already registered with that email address, with that login type.");
        JsonObject user = new JsonObject();
        user.addProperty("id", nextId++);
        user.addProperty("guid", UUID.randomUUID().toString());
        for (String key : new String[]{"email", "name", "password", "loginType", "vat"}) user.add(key, in.get(key));
        user.addProperty("image", in.has("image") ? str(in, "image") : str(in, "picture"));
        users.add(user);
        return publicUser(user);
    }

    private JsonObject updateUser(int id, JsonObject in) {
        JsonObject user = existingUser(id);
        if (in.has("Employee_ID") && in.get("Employee_ID").getAsInt() != id) throw fail(403, null);
        user.add("email", in.get("Email"));
        user.add("name", in.get("Name"));
        user.add("phoneNumber", in.get("PHONE"));
        user.add("isPublic", in.get("IS_PUBLIC"));
        user.add("vat", in.get("vat"));
        return publicUser(user);
    }

    private JsonObject publicUser(JsonObject user) {
        JsonObject o = user.deepCopy();
        o.remove("password");
        o.remove("loginType");
        return o;
    }

    private JsonObject user(int id) {
        JsonArray found = filter(users, u -> u.get("id").getAsInt() == id);
        return found.isEmpty() ? null : found.get(0).getAsJsonObject();
    }

    private JsonObject existingUser(int id) {
        JsonObject user = user(id);
        if (user == null) throw fail(404, null);
        return user;
    }

    private JsonObject address(int id, int appUserId) {
        JsonArray found = filter(addresses, a -> a.get("id").getAsInt() == id && a.get("appUserId").getAsInt() == appUserId);
        if (found.isEmpty()) throw fail(404, null);
        return found.get(0).getAsJsonObject();
    }

    /** Out of range unless the postal code starts with one the shop delivers to; one primary address a user. */
    private void saveAddress(JsonObject a) {
        boolean inRange = false;
        for (JsonElement prefix : data.getAsJsonArray("deliveryPostalCodes")) inRange |= str(a, "postalCode").startsWith(prefix.getAsString());
        a.addProperty("deliveryOutOfRange", !inRange);
        int user = a.get("appUserId").getAsInt();
        JsonArray mine = filter(addresses, o -> o.get("appUserId").getAsInt() == user);
        boolean primary = mine.size() == 1 || (a.has("isPrimary") && !a.get("isPrimary").isJsonNull() && a.get("isPrimary").getAsBoolean());
        if (primary) for (JsonElement o : mine) o.getAsJsonObject().addProperty("isPrimary", false);
        a.addProperty("isPrimary", primary);
    }

    private JsonObject order(int id) {
        JsonArray found = filter(orders, o -> o.get("id").getAsInt() == id);
        if (found.isEmpty()) throw fail(404, null);
        return found.get(0).getAsJsonObject();
    }

    /** Checks the user, address and payment, prices the products from the data, and keeps the order. */
    private String createOrder(JsonObject in) {
        int userId = in.get("appUserId").getAsInt();
        existingUser(userId);
        int delivery = in.get("deliveryMethod").getAsInt();
        if (delivery == 0) {
            JsonObject address = address(in.get("addressId").getAsInt(), userId);
            if (address.get("deliveryOutOfRange").getAsBoolean()) throw fail(403, null);
        }
        boolean paid = in.get("paymentType").getAsInt() == 0
                ? in.has("paymentMethodNonce") && !str(in, "paymentMethodNonce").isEmpty()
                : paymentIntents.remove(str(in, "paymentIntentId"));
        if (!paid) throw fail(400, "error: payment not confirmed");
        JsonArray products = new JsonArray();
        float total = 0;
        for (JsonElement p : in.getAsJsonArray("products")) {
            int id = p.getAsJsonObject().get("id").getAsInt();
            JsonArray known = filter(data.getAsJsonArray("products"), o -> o.get("id").getAsInt() == id);
            if (known.isEmpty()) throw fail(400, "error: unknown product " + id);
            JsonObject product = known.get(0).getAsJsonObject().deepCopy();
            product.add("quantity", p.getAsJsonObject().get("quantity"));
            total += product.get("price").getAsFloat() * product.get("quantity").getAsInt();
            products.add(product);
        }
        float fee = delivery == 0 ? data.get("deliveryFee").getAsFloat() : 0f;
        JsonObject order = in.deepCopy();
        order.addProperty("id", nextId++);
        order.addProperty("status", 0);
        order.addProperty("createdAt", now());
        order.addProperty("lastUpdateAt", now());
        order.addProperty("deliveryFee", fee);
        order.addProperty("total", total + fee);
        order.add("products", products);
        JsonObject status = new JsonObject();
        status.addProperty("id", nextId++);
        status.addProperty("description", "Pedido recebido");
        status.addProperty("oldStatus", -1);
        status.addProperty("newStatus", 0);
        status.addProperty("createdAt", now());
        JsonArray history = new JsonArray();
        history.add(status);
        order.add("statusHistory", history);
        orders.add(order);
        return String.valueOf(order.get("id").getAsInt());
    }

    /** What the shop does with an order: it moves to a new status, which its history keeps. */
    public synchronized void setOrderStatus(int orderId, int status, String description) {
        JsonObject order = order(orderId);
        JsonObject change = new JsonObject();
        change.addProperty("id", nextId++);
        change.addProperty("description", description);
        change.addProperty("oldStatus", order.get("status").getAsInt());
        change.addProperty("newStatus", status);
        change.addProperty("createdAt", now());
        order.getAsJsonArray("statusHistory").add(change);
        order.addProperty("status", status);
        order.addProperty("lastUpdateAt", now());
    }

    private static JsonArray filter(JsonArray all, Predicate<JsonObject> keep) {
        JsonArray out = new JsonArray();
        for (JsonElement e : all) if (keep.test(e.getAsJsonObject())) out.add(e);
        return out;
    }

    private static JsonArray page(JsonArray all, Map<String, String> q) {
        int records = Integer.parseInt(q.getOrDefault("records", String.valueOf(Integer.MAX_VALUE)));
        int from = Integer.parseInt(q.getOrDefault("page", "0")) * records;
        JsonArray out = new JsonArray();
        for (int i = from; i >= 0 && i < all.size() && i < from + records; i++) out.add(all.get(i));
        return out;
    }

    /**
     * A copy in the language asked: "name_en" takes the place of "name" for lang=en; other
     * languages' keys go. A path under images/ becomes this server's address.
     */
    private JsonElement localize(JsonElement e, String lang) {
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement i : e.getAsJsonArray()) out.add(localize(i, lang));
            return out;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("images/")) {
            return new JsonPrimitive(url() + e.getAsString());
        }
        if (!e.isJsonObject()) return e;
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
            String key = entry.getKey();
            if (key.matches(".*_(pt|en|es)")) continue;
            JsonElement translated = e.getAsJsonObject().get(key + "_" + lang);
            out.add(key, localize(translated != null ? translated : entry.getValue(), lang));
        }
        return out;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String hash(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
