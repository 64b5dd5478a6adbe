package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stands in for the app maker's backend: a small local HTTP server that stores what the app saves
 * and answers from it. RestService paths are served under /api, BackendRestService and the Volley
 * PHP paths under /backend, uploaded photos under /files. Seed data (countries, prices, coupons,
 * the update check's lowest build and page)
 * comes from the folder named by the system property backend.data (default stubs/backend/data).
 * The Stripe paths stand in for a billing service: they decline unless setPaymentsApproved(true).
 * Under /backend/instagram it also stands in for the Instagram API (token exchange, the user, the
 * recent photos page by page), serving the JPEGs of the folder instagram/ in the data folder.
 * /stripe-api/v1/tokens stands in for Stripe's own token server (the Stripe SDK's API base can be
 * pointed at it): it turns card details into a token and keeps only the card's last digits.
 */
public class BackendServer {

    /** Statuses listed by the drawer's "my photobooks" screen (bought tab + saved tab). */
    private static final List<String> LISTED_STATUSES =
            Arrays.asList("NEW", "DELIVERED", "SENT", "CHECKED", "MODIFYING", "SAVED");

    /** Photos per page of the Instagram stand-in's recent media. */
    public static final int INSTAGRAM_PAGE_SIZE = 4;

    private final Gson gson = new Gson();
    private final File dataDir;
    private HttpServer server;
    private ExecutorService pool;
    private int port;

    private Store store;
    private JsonObject prices;
    private JsonObject checkUpdate;
    private List<JsonObject> outbox;
    private boolean paymentsApproved;

    public BackendServer() {
        this(new File(System.getProperty("backend.data", "stubs/backend/data")));
    }

    public BackendServer(File dataDir) {
        this.dataDir = dataDir;
        reset();
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("Backend stand-in on http://127.0.0.1:" + backend.getPort() + " (data " + backend.dataDir + ")");
        Thread.currentThread().join();
    }

    /** Listens on 127.0.0.1:port (0 picks a free port, see getPort). */
    public BackendServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        this.port = server.getAddress().getPort();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return port;
    }

    /** Forgets everything stored and every setting, and reloads the seed data. */
    public synchronized void reset() {
        store = new Store();
        outbox = new ArrayList<>();
        paymentsApproved = false;
        try {
            for (JsonElement c : read("countries.json").getAsJsonArray()) {
                store.put("imprifycountry", c.getAsJsonObject());
            }
            prices = read("prices.json").getAsJsonObject();
            checkUpdate = read("checkupdate.json").getAsJsonObject();
            JsonObject coupons = read("coupons.json").getAsJsonObject();
            for (String collection : new String[]{"imprifypartners", "imprifycampaign", "imprifycoupons"}) {
                for (JsonElement e : coupons.getAsJsonArray(collection)) {
                    store.put(collection, e.getAsJsonObject());
                }
            }
            // The Instagram account: one user whose photos are the folder's JPEGs, by file name.
            JsonObject user = new JsonObject();
            user.addProperty("instagramuser_id", "17841400000000001");
            store.put("instagramuser", user);
            File[] images = new File(dataDir, "instagram").listFiles();
            Arrays.sort(images);
            for (File image : images) {
                if (image.getName().endsWith(".jpg")) {
                    JsonObject media = new JsonObject();
                    media.addProperty("instagrammedia_id", image.getName().replace(".jpg", ""));
                    store.put("instagrammedia", media);
                    store.files.put("instagram-" + media.get("instagrammedia_id").getAsString(), Files.readAllBytes(image.toPath()));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("backend seed data not readable in " + dataDir.getAbsolutePath(), e);
        }
    }

    private JsonElement read(String name) throws IOException {
        return new JsonParser().parse(new String(Files.readAllBytes(new File(dataDir, name).toPath()), "UTF-8"));
    }

    // ---- settings and views for tests ----

    /** Only this call lets the Stripe stand-in answer a paid charge. */
    public synchronized void setPaymentsApproved(boolean approved) {
        paymentsApproved = approved;
    }

    /** Mails received: {"path":"/sendgrid/email" or "/sendgrid/savedemail","body":{...}}. */
    public synchronized List<JsonObject> getOutbox() {
        return new ArrayList<>(outbox);
    }

    public synchronized JsonObject record(String collection, String id) {
        return store.get(collection, id);
    }

    public synchronized List<JsonObject> records(String collection) {
        return store.all(collection);
    }

    /** Saves as the app does (upsert + merge); e.g. the back office moving an order to SENT. */
    public synchronized JsonObject save(String collection, JsonObject rec) {
        return store.save(collection, rec);
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        String method = exchange.getRequestMethod();
        int status = 200;
        String type = "application/json; charset=UTF-8";
        byte[] out;
        synchronized (this) {
            JsonElement reply = null;
            if (path.startsWith("/files/")) {
                out = store.files.get(path.substring(7).replace(".jpg", ""));
                type = "image/jpeg";
            } else {
                if (path.startsWith("/api/")) {
                    reply = api(method, path.substring(4), query, body);
                } else if (path.startsWith("/backend/")) {
                    reply = backend(method, path.substring(8), query, params(body));
                } else if (path.equals("/stripe-api/v1/tokens")) {
                    reply = stripeToken(params(body));
                }
                out = reply == null ? null : gson.toJson(reply).getBytes("UTF-8");
            }
            if (out == null) {
                status = 404;
                type = "application/json; charset=UTF-8";
                out = "{\"error\":\"not found\"}".getBytes("UTF-8");
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    /** RestService paths (base api_url). */
    private JsonElement api(String method, String path, Map<String, String> query, String body) {
        String[] parts = path.substring(1).split("/");
        String collection = parts[0];
        if (method.equals("POST") && path.equals("/products/price")) {
            return prices;
        }
        if (method.equals("POST") && path.startsWith("/sendgrid/")) {
            JsonObject mail = new JsonObject();
            mail.addProperty("path", path);
            mail.add("body", new JsonParser().parse(body));
            outbox.add(mail);
            return new JsonParser().parse("{\"response\":{\"status\":\"ok\",\"code\":200}}");
        }
        if (!collection.startsWith("imprify")) {
            return null;
        }
        if (method.equals("DELETE") && parts.length == 2) {
            JsonObject gone = store.delete(collection, parts[1]);
            return gone != null ? gone : new JsonObject();
        }
        if (method.equals("POST")) {
            JsonElement in = new JsonParser().parse(body);
            if (collection.equals("imprifyphoto") && in.isJsonArray()) {
                JsonArray saved = new JsonArray();
                for (JsonElement photo : in.getAsJsonArray()) {
                    saved.add(savePhoto(photo.getAsJsonObject()));
                }
                return saved;
            }
            if (collection.equals("imprifyphoto")) {
                return savePhoto(in.getAsJsonObject());
            }
            JsonObject rec = in.getAsJsonObject();
            if (collection.equals("imprifyalbum") && rec.has("titlePortada")) {
                // The save body says titlePortada, the album model reads titleportada.
                rec.add("titleportada", rec.remove("titlePortada"));
            }
            return store.expand(collection, store.save(collection, rec), 0);
        }
        if (method.equals("GET")) {
            return find(collection, query);
        }
        return null;
    }

    private JsonArray find(String collection, Map<String, String> query) {
        List<JsonObject> found = store.query(collection, query);
        if (collection.equals("imprifyuser")) {
            // A user lookup needs a non-empty id or email: never every user.
            boolean keyed = false;
            for (Map.Entry<String, String> q : query.entrySet()) {
                keyed |= !q.getValue().isEmpty();
            }
            if (!keyed) {
                found.clear();
            }
        }
        if (collection.equals("imprifyorder")) {
            // Newest first (the app always asks order=createddate, orderType=desc).
            Collections.reverse(found);
            Collections.sort(found, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Long.compare(b.get("createddate").getAsLong(), a.get("createddate").getAsLong());
                }
            });
        }
        int level = query.containsKey("_expand") ? Integer.parseInt(query.get("_expand")) : 0;
        JsonArray out = new JsonArray();
        for (JsonObject rec : found) {
            out.add(store.expand(collection, rec, level));
        }
        return out;
    }

    /**
     * An uploaded photo carries its JPEG in "photo" as a MIME-style part (headers, blank line,
     * base64). The bytes are kept and "photo" becomes the URL that serves them.
     */
    private JsonObject savePhoto(JsonObject photo) {
        String id = Store.text(photo, "imprifyphoto_id");
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            photo.addProperty("imprifyphoto_id", id);
        }
        String blob = Store.text(photo, "photo");
        if (blob != null && blob.startsWith("Content-Type:")) {
            int cut = blob.replace("\r\n", "\n").indexOf("\n\n");
            if (cut >= 0) {
                String data = blob.replace("\r\n", "\n").substring(cut + 2);
                store.files.put(id, Base64.getMimeDecoder().decode(data));
                photo.addProperty("photo", "http://127.0.0.1:" + port + "/files/" + id + ".jpg");
            }
        }
        return store.expand("imprifyphoto", store.save("imprifyphoto", photo), 0);
    }

    /** BackendRestService paths and the Volley PHP URLs (base backend_url). */
    private JsonElement backend(String method, String path, Map<String, String> query, Map<String, String> form) {
        JsonObject reply = new JsonObject();
        if (path.equals("/checkupdate.php")) {
            reply.addProperty("status", "ok");
            // a build lower than the lowest one that may go on is asked to update
            int build = form.containsKey("app_build") ? Integer.parseInt(form.get("app_build")) : 0;
            reply.addProperty("alert", build < checkUpdate.get("lowest_build").getAsInt());
            reply.add("url", checkUpdate.get("url"));
            return reply;
        }
        if (path.equals("/getcountries.php")) {
            return find("imprifycountry", new LinkedHashMap<String, String>());
        }
        if (path.equals("/getalbumscount.php")) {
            // The badge sits on the drawer's "my photobooks" entry, which opens the user's orders:
            // the bought tab (NEW, DELIVERED, SENT, CHECKED, MODIFYING) and the saved tab (SAVED).
            // So it counts the user's orders in those statuses, of any product type.
            String user = query.containsKey("user") ? query.get("user") : "";
            int count = 0;
            for (JsonObject order : store.all("imprifyorder")) {
                if (!user.isEmpty() && user.equals(Store.text(order, "user"))
                        && LISTED_STATUSES.contains(Store.text(order, "order_status"))) {
                    count++;
                }
            }
            reply.addProperty("count", count);
            return reply;
        }
        if (path.startsWith("/instagram/")) {
            return instagram(method, path.substring(10), query, form);
        }
        if (path.startsWith("/stripe/")) {
            return stripe(path.substring(7), form);
        }
        return null;
    }

    /**
     * Instagram API stand-in: POST /oauth/access_token turns a code (each usable once) into a token;
     * GET /v1/users/self/ gives the token's user and photo count; GET /v1/users/{self|id}/media/recent/
     * gives a page of photos after max_id, with pagination.next_url while more remain. An unknown
     * token or a spent code gets no reply (404).
     */
    private JsonObject instagram(String method, String path, Map<String, String> query, Map<String, String> form) {
        JsonObject stored = store.all("instagramuser").get(0);
        JsonObject user = new JsonObject();
        user.add("id", stored.get("instagramuser_id"));
        JsonObject reply = new JsonObject();
        if (method.equals("POST") && path.equals("/oauth/access_token")) {
            String code = form.get("code");
            if (code == null || code.isEmpty() || !store.query("instagramtoken", Collections.singletonMap("code", code)).isEmpty()) {
                return null;
            }
            JsonObject token = new JsonObject();
            token.addProperty("code", code);
            reply.addProperty("access_token", store.save("instagramtoken", token).get("instagramtoken_id").getAsString());
            return reply;
        }
        String token = query.get("access_token");
        if (token == null || store.get("instagramtoken", token) == null) {
            return null;
        }
        List<JsonObject> media = store.all("instagrammedia");
        if (path.equals("/v1/users/self/")) {
            JsonObject counts = new JsonObject();
            counts.addProperty("media", media.size());
            user.add("counts", counts);
            reply.add("data", user);
            return reply;
        }
        if (!path.equals("/v1/users/self/media/recent/") && !path.equals("/v1/users/" + user.get("id").getAsString() + "/media/recent/")) {
            return null;
        }
        int from = 0;
        for (int i = 0; i < media.size(); i++) {
            if (media.get(i).get("instagrammedia_id").getAsString().equals(query.get("max_id"))) {
                from = i + 1;
            }
        }
        int to = Math.min(from + INSTAGRAM_PAGE_SIZE, media.size());
        JsonArray data = new JsonArray();
        for (JsonObject m : media.subList(from, to)) {
            JsonObject image = new JsonObject();
            image.addProperty("url", "http://127.0.0.1:" + port + "/files/instagram-" + m.get("instagrammedia_id").getAsString() + ".jpg");
            JsonObject images = new JsonObject();
            images.add("thumbnail", image);
            images.add("standard_resolution", image);
            JsonObject item = new JsonObject();
            item.add("id", m.get("instagrammedia_id"));
            item.add("images", images);
            data.add(item);
        }
        JsonObject pagination = new JsonObject();
        if (to < media.size()) {
            String last = media.get(to - 1).get("instagrammedia_id").getAsString();
            pagination.addProperty("next_url", "http://127.0.0.1:" + port + "/backend/instagram" + path
                    + "?access_token=" + token + "&max_id=" + last);
        }
        reply.add("pagination", pagination);
        reply.add("data", data);
        return reply;
    }

    /** Billing service stand-in: declined/unpaid unless a test called setPaymentsApproved(true). */
    private JsonObject stripe(String script, Map<String, String> form) {
        JsonObject reply = new JsonObject();
        if (script.equals("/charge_v2.php") || script.equals("/chargecustomer_v2.php")) {
            reply.addProperty("paid", paymentsApproved);
            if (paymentsApproved) {
                reply.addProperty("id", "ch_" + UUID.randomUUID().toString().replace("-", ""));
            } else {
                reply.addProperty("message", "card declined");
            }
            return reply;
        }
        if (script.equals("/customer.php")) {
            if (paymentsApproved) {
                JsonObject customer = new JsonObject();
                customer.addProperty("stripecustomer_id", "cus_" + UUID.randomUUID().toString().replace("-", ""));
                JsonObject token = form.containsKey("card") ? store.get("stripetoken", form.get("card")) : null;
                if (token != null) {
                    customer.add("card_details", token.get("card"));
                }
                reply.addProperty("customer", store.save("stripecustomer", customer).get("stripecustomer_id").getAsString());
            }
            return reply;
        }
        if (script.equals("/getcard.php")) {
            // The card details are known when customer.php got a token made by stripeToken.
            JsonObject customer = form.containsKey("customerId") ? store.get("stripecustomer", form.get("customerId")) : null;
            reply.addProperty("statuts", customer != null ? "ok" : "error");
            if (customer != null) {
                reply.add("card", customer.has("card_details") ? customer.get("card_details") : new JsonObject());
            }
            return reply;
        }
        return null;
    }

    /** A Stripe card token (no charge): only the last digits, brand and expiry are kept. */
    private JsonObject stripeToken(Map<String, String> form) {
        String number = form.containsKey("card[number]") ? form.get("card[number]") : "";
        JsonObject card = new JsonObject();
        card.addProperty("id", "card_" + UUID.randomUUID().toString().replace("-", ""));
        card.addProperty("object", "card");
        card.addProperty("last4", number.length() >= 4 ? number.substring(number.length() - 4) : number);
        card.addProperty("brand", number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard" : "Unknown");
        card.addProperty("exp_month", Integer.parseInt(form.get("card[exp_month]")));
        card.addProperty("exp_year", Integer.parseInt(form.get("card[exp_year]")));
        JsonObject token = new JsonObject();
        token.addProperty("stripetoken_id", "tok_" + UUID.randomUUID().toString().replace("-", ""));
        token.add("card", card);
        store.put("stripetoken", token);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", token.get("stripetoken_id").getAsString());
        reply.addProperty("object", "token");
        reply.addProperty("livemode", false);
        reply.addProperty("created", System.currentTimeMillis() / 1000);
        reply.addProperty("used", false);
        reply.addProperty("type", "card");
        reply.add("card", card);
        return reply;
    }

    // ---- helpers ----

    /** key=value&... with both sides URL-decoded (so order_status%5Bin%5D and %2C are read). */
    private static Map<String, String> params(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }
}
