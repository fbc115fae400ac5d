// Stand-in server, centre calls: node info, doctors, images, services, sub-centres, drugstore staff, comments, likes, bookmarks and slot alarms.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** The pages of clinics, drugstores and other centres, and the user's bookmarks and slot alarms. */
class Centres {
    static final String[] DEGREES = {"هیات علمی", "دانشیار", "استادیار", "استاد", "ندارد"};

    static void register(StubServer server) {
        server.route("GET", "nodes/info", call -> {
            JsonObject node = byId(server.data, "nodes", call.getLong("nodeId"));
            JsonObject info = new JsonObject();
            info.add("images", images(node));
            info.add("tell", node.get("tell"));
            JsonObject location = new JsonObject();
            location.add("map_latitude", node.get("map_latitude"));
            location.add("map_longitude", node.get("map_longitude"));
            info.add("location", location);
            info.add("node_description", node.get("node_description"));
            info.add("address", node.get("address"));
            info.add("worktime", node.get("worktime"));
            // slot alarms are offered where doctors work
            info.addProperty("resTimeAlarmStatus", !doctorsOf(server.data, node.get("id").getAsLong()).isEmpty());
            info.add("foundation", node.get("foundation"));
            return info;
        });
        server.route("GET", "nodes/images", call -> images(byId(server.data, "nodes", call.getLong("nodeId"))));
        server.route("GET", "nodes/doctors", call -> {
            long nodeId = call.getLong("nodeId");
            JsonArray result = new JsonArray();
            for (JsonElement e : doctorsOf(server.data, nodeId)) {
                JsonObject doctor = e.getAsJsonObject();
                // with a day (from = to), only the doctors with slots at this centre that day
                if (call.get("from") != null && !hasSlotBetween(server.data, nodeId, doctor.get("id").getAsLong(),
                        LocalDate.parse(call.get("from")), LocalDate.parse(call.get("to"))))
                    continue;
                result.add(nodeDoctor(server.data, nodeId, doctor));
            }
            return result;
        });
        server.route("GET", "nodes/services", call -> {
            long nodeId = call.getLong("nodeId");
            JsonArray result = new JsonArray();
            for (JsonElement e : server.data.getAsJsonArray("services")) {
                JsonObject service = e.getAsJsonObject();
                if (!contains(service.getAsJsonArray("nodes"), nodeId)) continue;
                JsonObject row = new JsonObject();
                row.add("id", service.get("id"));
                row.add("service_caption", service.get("service_caption"));
                row.add("avatar", service.get("avatar"));
                row.add("description", service.get("description"));
                int status = reserveStatus(server.data, nodeId, "service_id", service.get("id").getAsLong());
                row.addProperty("reservation_status", status > 0);
                row.addProperty("has_capacity", status == 2);
                result.add(row);
            }
            return result;
        });
        server.route("GET", "nodes/subNodes", call -> {
            long nodeId = call.getLong("nodeId");
            JsonArray result = new JsonArray();
            for (JsonElement e : server.data.getAsJsonArray("nodes")) {
                JsonObject node = e.getAsJsonObject();
                if (!node.has("parent_id") || node.get("parent_id").getAsLong() != nodeId) continue;
                JsonObject row = new JsonObject();
                row.add("node_id", node.get("id"));
                for (String key : new String[]{"type_caption", "node_title", "avatar", "likes", "type_name", "address", "worktime", "tell"})
                    row.add(key, node.get(key));
                boolean slots = false;
                for (JsonElement s : server.data.getAsJsonArray("slots"))
                    slots |= s.getAsJsonObject().get("node_id").getAsLong() == node.get("id").getAsLong();
                row.addProperty("reservation_status", slots);
                result.add(row);
            }
            return result;
        });
        server.route("GET", "nodes/staff", call -> {
            JsonObject node = byId(server.data, "nodes", call.getLong("nodeId"));
            JsonObject staff = node.has("staff") ? node.getAsJsonObject("staff").deepCopy() : new JsonObject();
            for (String key : new String[]{"manager", "technical_staffs"})
                if (!staff.has(key)) staff.add(key, JsonNull.INSTANCE);
            if (!staff.has("employees")) staff.add("employees", new JsonArray());
            return staff;
        });
        server.route("GET", "comments", call -> {
            JsonObject result = new JsonObject();
            result.add("Comments", replies(server.data, call.getLong("docId"), 0));
            return result;
        });
        server.route("POST", "comments/add", call -> {
            JsonObject user = server.user(call);
            long docId = call.getLong("docId");
            long parentId = call.getLong("parentId");
            String text = call.get("text") == null ? "" : call.get("text").trim();
            if (text.isEmpty() || StubServer.find(server.data, "doctors", docId) == null) return "false";
            JsonObject parent = parentId == 0 ? null : StubServer.find(server.data, "comments", parentId);
            if (parentId != 0 && (parent == null || parent.get("doc_id").getAsLong() != docId)) return "false";
            long id = 1;
            for (JsonElement e : comments(server.data))
                id = Math.max(id, e.getAsJsonObject().get("id").getAsLong() + 1);
            JsonObject comment = new JsonObject();
            comment.addProperty("id", id);
            comment.addProperty("doc_id", docId);
            comment.addProperty("parent_id", parentId);
            comment.add("client_name", user.get("client_name"));
            comment.add("client_family", user.get("client_family"));
            comment.addProperty("comment_date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
            comment.addProperty("comment_msg", text);
            comments(server.data).add(comment);
            return String.valueOf(id);
        });
        server.route("GET", "client/bookmarks", call -> {
            JsonArray result = new JsonArray();
            for (JsonElement id : server.user(call).getAsJsonArray("bookmarks")) {
                JsonObject doctor = StubServer.find(server.data, "doctors", id.getAsLong());
                if (doctor != null) result.add(bookmark(server.data, doctor));
            }
            return result;
        });
        server.route("POST", "client/bookmarks/add", call -> {
            JsonArray bookmarks = server.user(call).getAsJsonArray("bookmarks");
            long docId = call.getLong("docId");
            if (StubServer.find(server.data, "doctors", docId) == null) return "false";
            if (!contains(bookmarks, docId)) bookmarks.add(docId);
            return "true";
        });
        server.route("POST", "client/bookmarks/remove", call -> {
            JsonArray bookmarks = server.user(call).getAsJsonArray("bookmarks");
            long docId = call.getLong("docId");
            for (int i = bookmarks.size() - 1; i >= 0; i--)
                if (bookmarks.get(i).getAsLong() == docId) bookmarks.remove(i);
            return "true";
        });
        server.route("GET", "client/resTimeAlarms", call -> {
            JsonArray result = new JsonArray();
            for (JsonElement e : server.user(call).getAsJsonArray("res_time_alarms")) {
                JsonObject alarm = e.getAsJsonObject();
                JsonObject doctor = StubServer.find(server.data, "doctors", alarm.get("docId").getAsLong());
                JsonObject node = StubServer.find(server.data, "nodes", alarm.get("nodeId").getAsLong());
                if (doctor == null || node == null) continue;
                JsonObject row = new JsonObject();
                row.add("doc_id", doctor.get("id"));
                row.add("doc_type_caption", doctor.get("doc_type_caption"));
                row.add("doc_name", doctor.get("doc_name"));
                row.add("doc_family", doctor.get("doc_family"));
                row.add("doc_avatar", doctor.get("doc_avatar"));
                row.add("node_id", node.get("id"));
                row.add("type_caption", node.get("type_caption"));
                row.add("node_title", node.get("node_title"));
                result.add(row);
            }
            return result;
        });
        server.route("POST", "client/resTimeAlarms/add", call -> {
            JsonArray alarms = server.user(call).getAsJsonArray("res_time_alarms");
            long nodeId = call.getLong("nodeId");
            long docId = call.getLong("docId");
            if (StubServer.find(server.data, "nodes", nodeId) == null || StubServer.find(server.data, "doctors", docId) == null) return "false";
            if (indexOfAlarm(alarms, nodeId, docId) < 0) {
                JsonObject alarm = new JsonObject();
                alarm.addProperty("nodeId", nodeId);
                alarm.addProperty("docId", docId);
                alarms.add(alarm);
            }
            return "true";
        });
        server.route("POST", "client/resTimeAlarms/remove", call -> {
            JsonArray alarms = server.user(call).getAsJsonArray("res_time_alarms");
            int i = indexOfAlarm(alarms, call.getLong("nodeId"), call.getLong("docId"));
            if (i >= 0) alarms.remove(i);
            return "true";
        });
    }
    static JsonObject byId(JsonObject data, String list, long id) {
        JsonObject found = StubServer.find(data, list, id);
        if (found == null) throw new IllegalArgumentException("no " + list + " " + id);
        return found;
    }

    static boolean contains(JsonArray ids, long id) {
        for (JsonElement e : ids)
            if (e.getAsLong() == id) return true;
        return false;
    }

    static JsonArray images(JsonObject node) {
        JsonArray images = new JsonArray();
        for (JsonElement e : node.getAsJsonArray("images")) {
            JsonObject image = new JsonObject();
            image.add("image_url", e);
            images.add(image);
        }
        return images;
    }

    static JsonArray doctorsOf(JsonObject data, long nodeId) {
        JsonArray doctors = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("doctors"))
            if (contains(e.getAsJsonObject().getAsJsonArray("nodes"), nodeId)) doctors.add(e);
        return doctors;
    }

    /** A slot's day: its "date" is "+N", N days from today. */
    static LocalDate slotDate(JsonObject slot) {
        return LocalDate.now().plusDays(Long.parseLong(slot.get("date").getAsString().replace("+", "")));
    }

    static boolean hasSlotBetween(JsonObject data, long nodeId, long docId, LocalDate from, LocalDate to) {
        for (JsonElement e : data.getAsJsonArray("slots")) {
            JsonObject slot = e.getAsJsonObject();
            if (slot.get("node_id").getAsLong() != nodeId || !slot.has("doc_id") || slot.get("doc_id").getAsLong() != docId)
                continue;
            LocalDate date = slotDate(slot);
            if (!date.isBefore(from) && !date.isAfter(to)) return true;
        }
        return false;
    }

    /** 0: no slots from today on, 1: all of them full, 2: reservable. key is doc_id or service_id. */
    static int reserveStatus(JsonObject data, long nodeId, String key, long id) {
        int status = 0;
        for (JsonElement e : data.getAsJsonArray("slots")) {
            JsonObject slot = e.getAsJsonObject();
            if (slot.get("node_id").getAsLong() != nodeId || !slot.has(key) || slot.get(key).getAsLong() != id
                    || slotDate(slot).isBefore(LocalDate.now()))
                continue;
            status = Math.max(status, slot.get("capacity").getAsInt() > 0 ? 2 : 1);
        }
        return status;
    }

    /** One doctor as getDocsOfNode and filterNodeDocs answer it. */
    static JsonObject nodeDoctor(JsonObject data, long nodeId, JsonObject doctor) {
        JsonObject doc = new JsonObject();
        for (String key : new String[]{"id", "doc_type_name", "doc_type_caption", "doc_name", "doc_family", "doc_avatar"})
            doc.add(key, doctor.get(key));
        JsonObject row = new JsonObject();
        row.add("doc", doc);
        row.add("sp", specialities(data, doctor, true));
        row.add("Taxo", new JsonArray());
        row.add("like", doctor.get("likes"));
        JsonObject meta = new JsonObject();
        meta.add("degree", doctor.get("degree"));
        meta.add("profiency", doctor.get("profiency"));
        meta.add("fellowship", doctor.get("fellowship"));
        meta.add("board_certification", doctor.get("board_certification"));
        row.add("meta", meta);
        row.addProperty("reserveStatus", reserveStatus(data, nodeId, "doc_id", doctor.get("id").getAsLong()));
        return row;
    }

    static JsonArray specialities(JsonObject data, JsonObject doctor, boolean withIds) {
        JsonArray result = new JsonArray();
        for (JsonElement id : doctor.getAsJsonArray("sp_ids")) {
            JsonObject sp = byId(data, "specialities", id.getAsLong());
            JsonObject row = new JsonObject();
            if (withIds) row.add("id", sp.get("id"));
            row.add("sp_name", sp.get("sp_name"));
            result.add(row);
        }
        return result;
    }

    /** One bookmarked doctor with the centres he works at. */
    static JsonObject bookmark(JsonObject data, JsonObject doctor) {
        JsonObject row = new JsonObject();
        JsonObject degree = new JsonObject();
        degree.addProperty("name", DEGREES[doctor.get("degree").getAsInt()]);
        row.add("degree", degree);
        for (String key : new String[]{"doc_type_name", "doc_type_caption", "education", "fellowship", "profiency", "doc_name", "doc_family", "id", "doc_avatar"})
            row.add(key, doctor.get(key));
        row.add("board_certifaction", doctor.get("board_certification"));
        row.add("sp", specialities(data, doctor, false));
        JsonArray nodes = new JsonArray();
        for (JsonElement id : doctor.getAsJsonArray("nodes")) {
            JsonObject node = byId(data, "nodes", id.getAsLong());
            JsonObject n = new JsonObject();
            n.add("type_caption", node.get("type_caption"));
            n.add("node_title", node.get("node_title"));
            n.add("node_id", node.get("id"));
            n.add("city_id", node.get("city_id"));
            n.add("type_name", node.get("type_name"));
            nodes.add(n);
        }
        row.add("nodes", nodes);
        return row;
    }

    static JsonArray comments(JsonObject data) {
        return StubServer.list(data, "comments");
    }

    /** The comments on a doctor answering parentId (0: the top level), each with its replies. */
    static JsonArray replies(JsonObject data, long docId, long parentId) {
        JsonArray result = new JsonArray();
        for (JsonElement e : comments(data)) {
            JsonObject comment = e.getAsJsonObject();
            if (comment.get("doc_id").getAsLong() != docId || comment.get("parent_id").getAsLong() != parentId) continue;
            JsonObject row = new JsonObject();
            for (String key : new String[]{"id", "client_name", "client_family", "comment_date", "comment_msg"})
                row.add(key, comment.get(key));
            row.add("replies", replies(data, docId, comment.get("id").getAsLong()));
            result.add(row);
        }
        return result;
    }

    static int indexOfAlarm(JsonArray alarms, long nodeId, long docId) {
        for (int i = 0; i < alarms.size(); i++) {
            JsonObject alarm = alarms.get(i).getAsJsonObject();
            if (alarm.get("nodeId").getAsLong() == nodeId && alarm.get("docId").getAsLong() == docId) return i;
        }
        return -1;
    }
}
