// Stand-in server, search area: search, its ads, node locations for the map, likes.
package stub;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Search over the stored doctors, centres (nodes) and services: the query's words matched against
 * speciality, doctor, centre and service names; filtered by city, centre types and consultation;
 * sorted by the nearest free slot or by distance; paged.
 */
class Search {
    /** Liking "the node itself" sends this doctor id. */
    static final long NODE_ITSELF = 40775L;

    static void register(StubServer server) {
        // Sent with its nulls (missing certifications, no free slot), which the server's default JSON leaves out.
        server.route("GET", "search", call -> new GsonBuilder().serializeNulls().create().toJson(search(server.data, call)));
        server.route("GET", "search/ads", call -> {
            JsonArray ads = server.data.has("searchAds") ? server.data.getAsJsonArray("searchAds") : new JsonArray();
            int page = call.getInt("page");
            return page >= 1 && page <= ads.size() ? ads.get(page - 1) : new JsonObject();
        });
        server.route("GET", "nodes/locations", call -> {
            JsonArray result = new JsonArray();
            for (JsonElement e : server.data.getAsJsonArray("nodes")) {
                JsonObject node = e.getAsJsonObject();
                if (!node.has("map_latitude")) continue;
                JsonObject row = new JsonObject();
                row.add("id", node.get("id"));
                row.add("type_caption", node.get("type_caption"));
                row.add("node_title", node.get("node_title"));
                row.add("map_latitude", node.get("map_latitude"));
                row.add("map_longitude", node.get("map_longitude"));
                result.add(row);
            }
            return result;
        });
        server.route("POST", "like", call -> {
            long nodeId = call.getLong("nodeId");
            long docId = call.getLong("docId");
            // The node itself, else a doctor working there, else a service offered there.
            JsonObject target = docId == NODE_ITSELF ? StubServer.find(server.data, "nodes", nodeId) : atNode(StubServer.find(server.data, "doctors", docId), nodeId);
            if (target == null) target = atNode(StubServer.find(server.data, "services", docId), nodeId);
            if (target == null) return "false";
            String key = target.has("likes") ? "likes" : "like";
            target.addProperty(key, target.has(key) ? target.get(key).getAsInt() + 1 : 1);
            return "true";
        });
    }

    static JsonObject atNode(JsonObject doctorOrService, long nodeId) {
        if (doctorOrService == null) return null;
        for (JsonElement n : doctorOrService.getAsJsonArray("nodes"))
            if (n.getAsLong() == nodeId) return doctorOrService;
        return null;
    }

    /** A key such as "بینایی-سنجی-para-icon" becomes the words "بینایی", "سنجی". */
    static List<String> words(String query) {
        List<String> words = new ArrayList<>();
        if (query == null) return words;
        String text = query.replace("para-icon", " ").replace("icon", " ").replace("para", " ")
                .replace('-', ' ').replace("\u200c", "").replace("،", " ");
        for (String word : text.trim().split("\\s+"))
            if (word.length() > 1 && !word.equals("یا")) words.add(word);
        return words;
    }

    static int score(List<String> words, String text) {
        text = text.replace("\u200c", "");
        int score = 0;
        for (String word : words)
            if (text.contains(word)) score++;
        return score;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** The type code the app gives a node's type_name. */
    static int code(JsonObject node) {
        switch (str(node, "type_name")) {
            case "Lab": return 2;
            case "Clinic": return 3;
            case "CounCenter": return 4;
            case "HospitalClinic": return 5;
            case "Infirmary": return 7;
            case "Drugstore": return 8;
            case "HCCenter": return 9;
            case "ADV": return 10;
            default: return 1;
        }
    }

    static boolean typeAllowed(String types, int code) {
        return types.isEmpty() || (code < 10 && types.contains(String.valueOf(code)));
    }

    /** A consultation centre: an ADV node, or one whose advices offer voice, video or text. */
    static boolean consulting(JsonObject node) {
        if (code(node) == 10) return true;
        if (node.has("advices") && node.get("advices").isJsonObject())
            for (String key : node.getAsJsonObject("advices").keySet())
                if ("1".equals(node.getAsJsonObject("advices").get(key).getAsString())) return true;
        return false;
    }

    static int distance(JsonObject node, double lat, double lng) {
        if (!node.has("map_latitude")) return Integer.MAX_VALUE;
        double lat2 = node.get("map_latitude").getAsDouble(), lng2 = node.get("map_longitude").getAsDouble();
        double dLat = Math.toRadians(lat2 - lat), dLng = Math.toRadians(lng2 - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    static LocalDate slotDate(JsonObject slot) {
        String date = str(slot, "date");
        if (date.startsWith("+")) return LocalDate.now().plusDays(Integer.parseInt(date.substring(1)));
        return LocalDate.parse(date.substring(0, 10));
    }

    /** The slots of a doctor (key "doc_id") or a service ("service_id") at a node; id -1 = any. */
    static List<JsonObject> slots(JsonObject data, String key, long id, long nodeId) {
        List<JsonObject> slots = new ArrayList<>();
        if (!data.has("slots")) return slots;
        for (JsonElement e : data.getAsJsonArray("slots")) {
            JsonObject slot = e.getAsJsonObject();
            if (slot.get("node_id").getAsLong() != nodeId) continue;
            if (id != -1 && (!slot.has(key) || slot.get(key).getAsLong() != id)) continue;
            slots.add(slot);
        }
        return slots;
    }

    /** The earliest slot from today on with a place left, or null. */
    static JsonObject firstFree(List<JsonObject> slots) {
        JsonObject first = null;
        for (JsonObject slot : slots) {
            if (slot.get("capacity").getAsInt() <= 0 || slotDate(slot).isBefore(LocalDate.now())) continue;
            if (first == null || slotKey(slot).compareTo(slotKey(first)) < 0) first = slot;
        }
        return first;
    }

    static String slotKey(JsonObject slot) {
        return slotDate(slot) + "T" + str(slot, "of_time");
    }

    /** One row of search results, with what it is sorted by. */
    static class Row {
        JsonObject json;
        int score;
        int order;
        String firstFree;
        int distance = Integer.MAX_VALUE;
    }

    static JsonObject membership(JsonObject data, JsonObject node, String key, long id, boolean distanceSorting, double lat, double lng, Row row) {
        JsonObject m = new JsonObject();
        m.add("node_id", node.get("id"));
        for (String k : new String[]{"worktime", "tell", "type_caption", "node_title", "address", "type_name"})
            m.addProperty(k, str(node, k));
        List<JsonObject> slots = slots(data, key, id, node.get("id").getAsLong());
        JsonObject free = firstFree(slots);
        m.addProperty("reservation_status", free != null);
        m.addProperty("reservation_label", slots.isEmpty() ? 0 : free == null ? 1 : 2);
        if (free == null) {
            m.add("firstFreeTime", JsonNull.INSTANCE);
        } else {
            JsonObject time = new JsonObject();
            time.addProperty("ft_date", slotDate(free) + "T00:00:00");
            time.addProperty("ft_of_time", str(free, "of_time"));
            time.addProperty("ft_to_time", str(free, "to_time"));
            m.add("firstFreeTime", time);
            String when = slotKey(free);
            if (row.firstFree == null || when.compareTo(row.firstFree) < 0) row.firstFree = when;
        }
        if (node.has("advices") && node.get("advices").isJsonObject()) {
            JsonArray advices = new JsonArray();
            for (String k : node.getAsJsonObject("advices").keySet()) {
                JsonObject advice = new JsonObject();
                advice.addProperty("fild_name", k);
                advice.addProperty("fild_value", node.getAsJsonObject("advices").get(k).getAsString());
                advices.add(advice);
            }
            m.add("advices", advices);
        } else if (code(node) == 10) {
            m.add("advices", new JsonArray());
        }
        int dis = distance(node, lat, lng);
        if (distanceSorting) m.addProperty("dis", dis);
        row.distance = Math.min(row.distance, dis);
        return m;
    }

    static Object search(JsonObject data, StubServer.Call call) {
        List<String> words = words(call.get("query"));
        int page = Math.max(1, call.getInt("page"));
        int count = call.getInt("count");
        int cityId = call.getInt("cityId");
        boolean reserveSorting = "1".equals(call.get("reserveSorting"));
        boolean distanceSorting = "1".equals(call.get("distanceSorting"));
        double lat = Double.parseDouble(call.get("lat"));
        double lng = Double.parseDouble(call.get("lng"));
        String types = call.get("types") == null ? "" : call.get("types");
        boolean consultation = Boolean.parseBoolean(call.get("consultation"));

        List<Row> rows = new ArrayList<>();
        // Doctors: matched on speciality, name, kind and proficiency; one membership per centre that passes the filters.
        for (JsonElement e : data.getAsJsonArray("doctors")) {
            JsonObject doc = e.getAsJsonObject();
            Row row = new Row();
            row.score = score(words, str(doc, "speciality") + " " + str(doc, "doc_name") + " " + str(doc, "doc_family")
                    + " " + str(doc, "doc_type_caption") + " " + str(doc, "profiency"));
            if (!words.isEmpty() && row.score == 0) continue;
            JsonArray membership = new JsonArray();
            boolean typeMatch = typeAllowed(types, 6);
            for (JsonElement n : doc.getAsJsonArray("nodes")) {
                JsonObject node = StubServer.find(data, "nodes", n.getAsLong());
                if (node == null || (cityId != 0 && node.get("city_id").getAsInt() != cityId)) continue;
                if (consultation && !consulting(node)) continue;
                typeMatch |= typeAllowed(types, code(node));
                membership.add(membership(data, node, "doc_id", doc.get("id").getAsLong(), distanceSorting, lat, lng, row));
            }
            if (membership.size() == 0 || !typeMatch) continue;
            JsonObject json = new JsonObject();
            json.add("doc_code", doc.get("doc_code"));
            json.add("id", doc.get("id"));
            json.add("likes", doc.get("likes"));
            json.add("degree", doc.get("degree"));
            for (String k : new String[]{"doc_type_name", "doc_type_caption", "education", "profiency", "doc_name", "doc_family", "doc_avatar"})
                json.addProperty(k, str(doc, k));
            json.addProperty("AttributeNames", str(doc, "speciality"));
            // A missing certification or fellowship goes out as null.
            json.add("board_certifaction", doc.has("board_certification") ? doc.get("board_certification") : JsonNull.INSTANCE);
            json.add("fellowship", doc.has("fellowship") ? doc.get("fellowship") : JsonNull.INSTANCE);
            json.add("membership", membership);
            row.json = json;
            rows.add(row);
        }
        // Centres: matched on their kind, title, specialities and services.
        for (JsonElement e : data.getAsJsonArray("nodes")) {
            JsonObject node = e.getAsJsonObject();
            Row row = new Row();
            row.score = score(words, str(node, "type_caption") + " " + str(node, "node_title") + " "
                    + str(node, "AttributeNames") + " " + str(node, "services"));
            if (!words.isEmpty() && row.score == 0) continue;
            if (cityId != 0 && node.get("city_id").getAsInt() != cityId) continue;
            if (consultation ? !consulting(node) : !typeAllowed(types, code(node))) continue;
            JsonObject json = new JsonObject();
            json.add("node_id", node.get("id"));
            json.addProperty("likes", node.has("likes") ? node.get("likes").getAsInt() : 0);
            for (String k : new String[]{"address", "worktime", "type_caption", "node_title", "services", "AttributeNames", "avatar", "tell", "type_name"})
                json.addProperty(k, str(node, k));
            if (node.has("foundation")) json.add("foundation", node.get("foundation"));
            row.distance = distance(node, lat, lng);
            if (distanceSorting) json.addProperty("dis", row.distance);
            JsonObject free = firstFree(slots(data, "doc_id", -1, node.get("id").getAsLong()));
            if (free != null) row.firstFree = slotKey(free);
            row.json = json;
            rows.add(row);
        }
        // Services: matched on their names; one membership per centre offering them.
        if (!consultation) {
            for (JsonElement e : data.getAsJsonArray("services")) {
                JsonObject service = e.getAsJsonObject();
                Row row = new Row();
                row.score = score(words, str(service, "service_name") + " " + str(service, "service_caption"));
                if (!words.isEmpty() && row.score == 0) continue;
                JsonArray membership = new JsonArray();
                boolean typeMatch = typeAllowed(types, 0);
                for (JsonElement n : service.getAsJsonArray("nodes")) {
                    JsonObject node = StubServer.find(data, "nodes", n.getAsLong());
                    if (node == null || (cityId != 0 && node.get("city_id").getAsInt() != cityId)) continue;
                    typeMatch |= typeAllowed(types, code(node));
                    membership.add(membership(data, node, "service_id", service.get("id").getAsLong(), distanceSorting, lat, lng, row));
                }
                if (membership.size() == 0 || !typeMatch) continue;
                JsonObject json = new JsonObject();
                json.add("id", service.get("id"));
                for (String k : new String[]{"service_name", "service_caption", "avatar", "description"})
                    json.addProperty(k, str(service, k));
                json.addProperty("like", service.has("like") ? service.get("like").getAsInt() : 0);
                json.add("membership", membership);
                row.json = json;
                rows.add(row);
            }
        }

        for (int i = 0; i < rows.size(); i++) rows.get(i).order = i;
        Comparator<Row> order;
        if (distanceSorting)
            order = Comparator.comparingInt(r -> r.distance);
        else if (reserveSorting)
            order = Comparator.comparing((Row r) -> r.firstFree == null ? "~" : r.firstFree);
        else
            order = Comparator.comparingInt((Row r) -> -r.score);
        rows.sort(order.thenComparingInt(r -> r.order));

        JsonArray pageRows = new JsonArray();
        for (int i = (page - 1) * count; i < Math.min(rows.size(), page * count); i++)
            pageRows.add(rows.get(i).json);
        JsonObject result = new JsonObject();
        result.addProperty("filtered", rows.size());
        result.add("data", pageRows);
        return result;
    }
}
