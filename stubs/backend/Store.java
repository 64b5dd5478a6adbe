package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * In-memory records of the backend stand-in (one per server instance): collections of JSON
 * records keyed by "<collection>_id", plus the uploaded photo bytes.
 */
public class Store {

    /** {collection, field, target collection}: the references that _expand resolves. */
    private static final String[][] REFS = {
            {"imprifyalbum", "photos", "imprifyphoto"},
            {"imprifymagnet", "photos", "imprifyphoto"},
            {"imprifylargeprint", "photos", "imprifyphoto"},
            {"imprifyphotoprint", "photos", "imprifyphoto"},
            {"imprifyorder", "album", "imprifyalbum"},
            {"imprifyorder", "magnet", "imprifymagnet"},
            {"imprifyorder", "largeprint", "imprifylargeprint"},
            {"imprifyorder", "photoprint", "imprifyphotoprint"},
            {"imprifyorder", "campaign", "imprifycampaign"},
            {"imprifyorder", "partner", "imprifypartners"},
            {"imprifycoupons", "campaign", "imprifycampaign"}};

    private final Map<String, LinkedHashMap<String, JsonObject>> collections = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    private int nextAutonum = 1001;

    static String idKey(String collection) {
        return collection + "_id";
    }

    private LinkedHashMap<String, JsonObject> coll(String collection) {
        LinkedHashMap<String, JsonObject> c = collections.get(collection);
        if (c == null) {
            c = new LinkedHashMap<>();
            collections.put(collection, c);
        }
        return c;
    }

    /** Seed insert: the record is kept as given. */
    public void put(String collection, JsonObject rec) {
        coll(collection).put(rec.get(idKey(collection)).getAsString(), rec);
    }

    public JsonObject get(String collection, String id) {
        return coll(collection).get(id);
    }

    public List<JsonObject> all(String collection) {
        return new ArrayList<>(coll(collection).values());
    }

    public JsonObject delete(String collection, String id) {
        return coll(collection).remove(id);
    }

    /**
     * Upsert with merge: an absent or unknown id creates the record (the client's id is kept),
     * keys that were sent replace the stored ones and absent keys keep their values. createddate,
     * the order's id_autonum and the user's albums_view_token (the token its mailed links carry,
     * random as the ids are) are set on create and kept; lastmoddate is set on every save.
     */
    public JsonObject save(String collection, JsonObject in) {
        String key = idKey(collection);
        String id = in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        long now = System.currentTimeMillis();
        JsonObject rec = coll(collection).get(id);
        if (rec == null) {
            rec = new JsonObject();
            rec.addProperty("createddate", now);
            if (collection.equals("imprifyorder")) {
                rec.addProperty("id_autonum", nextAutonum++);
                rec.addProperty("upload_try", 0);
            }
            if (collection.equals("imprifyuser")) {
                rec.addProperty("albums_view_token", UUID.randomUUID().toString());
            }
            if (isProduct(collection)) {
                rec.add("photos", new JsonArray());
            }
            coll(collection).put(id, rec);
        }
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (e.getValue().isJsonNull() || e.getKey().equals("createddate") || e.getKey().equals("id_autonum")
                    || e.getKey().equals("albums_view_token")) {
                continue;
            }
            rec.add(e.getKey(), e.getValue());
        }
        rec.addProperty(key, id);
        rec.addProperty("lastmoddate", now);
        return rec;
    }

    static boolean isProduct(String collection) {
        return collection.equals("imprifyalbum") || collection.equals("imprifymagnet")
                || collection.equals("imprifylargeprint") || collection.equals("imprifyphotoprint");
    }

    /**
     * Records whose fields equal every given filter (ANDed). A "field[in]" filter holds a comma
     * list of accepted values; an empty one filters nothing. _expand, order and orderType are not
     * filters.
     */
    public List<JsonObject> query(String collection, Map<String, String> params) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject rec : coll(collection).values()) {
            boolean match = true;
            for (Map.Entry<String, String> p : params.entrySet()) {
                String name = p.getKey();
                if (name.equals("_expand") || name.equals("order") || name.equals("orderType")) {
                    continue;
                }
                if (name.endsWith("[in]")) {
                    if (p.getValue().isEmpty()) {
                        continue;
                    }
                    Set<String> set = new HashSet<>();
                    for (String v : p.getValue().split(",")) {
                        set.add(v);
                    }
                    match &= set.contains(text(rec, name.substring(0, name.length() - 4)));
                } else {
                    match &= p.getValue().equals(text(rec, name));
                }
            }
            if (match) {
                out.add(rec);
            }
        }
        return out;
    }

    static String text(JsonObject rec, String field) {
        JsonElement v = rec.get(field);
        return v != null && v.isJsonPrimitive() ? v.getAsString() : null;
    }

    /**
     * A copy of the record with its references replaced by the referenced records, level deep.
     * References that resolve to nothing are dropped.
     */
    public JsonObject expand(String collection, JsonObject rec, int level) {
        JsonObject out = new JsonParser().parse(rec.toString()).getAsJsonObject();
        if (level <= 0) {
            return out;
        }
        for (String[] ref : REFS) {
            JsonElement v = out.get(ref[1]);
            if (!ref[0].equals(collection) || v == null) {
                continue;
            }
            if (v.isJsonArray()) {
                JsonArray list = new JsonArray();
                for (JsonElement e : v.getAsJsonArray()) {
                    JsonObject target = e.isJsonPrimitive() ? get(ref[2], e.getAsString()) : null;
                    if (target != null) {
                        list.add(expand(ref[2], target, level - 1));
                    }
                }
                out.add(ref[1], list);
            } else if (v.isJsonPrimitive()) {
                JsonObject target = get(ref[2], v.getAsString());
                if (target != null) {
                    out.add(ref[1], expand(ref[2], target, level - 1));
                } else {
                    out.remove(ref[1]);
                }
            }
        }
        return out;
    }
}
