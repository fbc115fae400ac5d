// Stand-in server, reservation calls: bookable days and times, reserve, attachments, my reservations, cancel; and the billing stand-in.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * A slot's "capacity" is the places still free: reserving takes one, cancelling gives it back.
 * Reservations are kept under "reservations", attachments under "attachments", upload tokens
 * under "upload_tokens". A node may set "time_def_h" (cutoff hour), "time_def_day" (lead days),
 * "paymentMode", "excluded_insurances", "protocol" (its rules) and "cancellable".
 */
class Reservations {
    static final String[] ONLINE_TYPES = {"video_adv", "voice_adv", "text_adv"};
    static final int PAGE_SIZE = 10;

    static void register(StubServer server) {
        server.route("GET", "reservation/nodeTime", call -> {
            JsonObject node = StubServer.find(server.data, "nodes", call.getLong("nodeId"));
            JsonObject result = new JsonObject();
            result.addProperty("time_def_h", node.has("time_def_h") ? node.get("time_def_h").getAsInt() : 23);
            result.addProperty("time_def_day", node.has("time_def_day") ? node.get("time_def_day").getAsInt() : 0);
            result.addProperty("time_now", LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            return result;
        });
        server.route("GET", "reservation/dates", call ->
                days(server, call, "doc_id", call.getLong("docId"), null));
        server.route("GET", "reservation/serviceDates", call ->
                days(server, call, "service_id", call.getLong("serviceId"), null));
        server.route("GET", "reservation/onlineDates", call ->
                days(server, call, "doc_id", call.getLong("docId"), chosenTypes(call)));
        server.route("GET", "reservation/times", call -> {
            String owner = Boolean.parseBoolean(call.get("isService")) ? "service_id" : "doc_id";
            List<String> types = call.get("voice_adv") != null ? chosenTypes(call) : null;
            LocalDate day = LocalDate.parse(call.get("date").substring(0, 10));
            JsonArray times = new JsonArray();
            for (JsonObject slot : slots(server, owner, call.getLong("id"), call.getLong("nodeId"), types)) {
                if (!date(slot).equals(day)) continue;
                JsonObject time = new JsonObject();
                time.add("id", slot.get("id"));
                time.add("ft_capacity", slot.get("capacity"));
                time.add("ft_of_time", slot.get("of_time"));
                time.add("ft_to_time", slot.get("to_time"));
                time.add("ft_description", slot.get("description"));
                time.add("ft_type", slot.get("type"));
                times.add(time);
            }
            return times;
        });
        server.route("GET", "reservation/paymentMode", call -> {
            JsonObject node = StubServer.find(server.data, "nodes", call.getLong("nodeId"));
            JsonObject patient = patient(server, call.getLong("userId"));
            boolean excluded = false;
            if (node.has("excluded_insurances") && patient != null)
                for (JsonElement id : node.getAsJsonArray("excluded_insurances"))
                    excluded |= id.getAsInt() == patient.get("client_insur").getAsInt();
            JsonObject result = new JsonObject();
            result.addProperty("CExI", excluded);
            result.addProperty("paymentMode", node.has("paymentMode") ? node.get("paymentMode").getAsString() : "Offline");
            return result;
        });
        server.route("GET", "reservation/nodeProtocol", call -> {
            JsonObject node = StubServer.find(server.data, "nodes", call.getLong("nodeId"));
            JsonArray rules = new JsonArray();
            if (node.has("protocol"))
                for (JsonElement rule : node.getAsJsonArray("protocol")) {
                    JsonObject item = new JsonObject();
                    item.add("fild_value", rule);
                    rules.add(item);
                }
            return rules;
        });
        server.route("POST", "reservation/reserve", call -> {
            JsonObject user = user(server, call.token);
            if (user == null)
                return "ابتدا وارد حساب کاربری خود شوید.";
            long patientId = call.getLong("userId");
            if (!belongs(user, patientId))
                return "این بیمار در حساب کاربری شما نیست.";
            JsonObject result = new JsonObject();
            result.addProperty("return", book(server, call.getLong("ftId"), patientId, user.get("id").getAsLong()) != null);
            return result;
        });
        server.route("GET", "reservation/uploadToken", call -> {
            JsonObject user = user(server, call.token);
            if (user == null)
                throw new IllegalStateException("not logged in");
            String token = UUID.randomUUID().toString();
            if (!server.data.has("upload_tokens"))
                server.data.add("upload_tokens", new JsonObject());
            server.data.getAsJsonObject("upload_tokens").add(token, user.get("id"));
            return "\"" + token + "\"";
        });
        server.route("POST", "reservation/upload", call -> {
            JsonObject tokens = server.data.getAsJsonObject("upload_tokens");
            if (call.token == null || tokens == null || !tokens.has(call.token))
                return "{\"status\":401}";
            JsonObject user = StubServer.find(server.data, "users", tokens.remove(call.token).getAsLong());
            Multipart form = new Multipart(call);
            long patientId = Long.parseLong(form.field("userId"));
            if (!belongs(user, patientId))
                return "{\"status\":403}";
            JsonObject attachment = new JsonObject();
            attachment.addProperty("ft_id", Long.parseLong(form.field("ftId")));
            attachment.addProperty("user_id", patientId);
            attachment.addProperty("caption", form.field("caption"));
            attachment.addProperty("file_name", form.fileName);
            attachment.addProperty("size", form.file.length);
            array(server, "attachments").add(attachment);
            return "{\"status\":201}";
        });
        server.route("GET", "reservation/reserved", call -> {
            JsonObject user = user(server, call.token);
            long patientId = call.getLong("userId");
            JsonArray rows = new JsonArray();
            if (user == null || !belongs(user, patientId))
                return rows;
            List<JsonObject> matching = new ArrayList<>();
            for (JsonElement e : array(server, "reservations")) {
                JsonObject reservation = e.getAsJsonObject();
                if (reservation.get("user_id").getAsLong() == patientId
                        && reservation.get("status").getAsString().equals(call.get("type")))
                    matching.add(0, reservation);
            }
            int page = call.getInt("page");
            for (int i = page * PAGE_SIZE; i < Math.min(matching.size(), (page + 1) * PAGE_SIZE); i++)
                rows.add(row(server, matching.get(i)));
            return rows;
        });
        server.route("POST", "reservation/cancel", call -> {
            JsonObject user = user(server, call.token);
            if (user == null)
                return "false";
            for (JsonElement e : array(server, "reservations")) {
                JsonObject reservation = e.getAsJsonObject();
                if (reservation.get("id").getAsLong() != call.getLong("resId")
                        || reservation.get("ft_id").getAsLong() != call.getLong("ftId")
                        || reservation.get("owner_id").getAsLong() != user.get("id").getAsLong()
                        || !reservation.get("status").getAsString().equals("Reserved"))
                    continue;
                JsonObject node = StubServer.find(server.data, "nodes", StubServer.find(server.data, "slots", reservation.get("ft_id").getAsLong()).get("node_id").getAsLong());
                if (!reservation.get("cancellable").getAsBoolean() || node.has("cancellable") && !node.get("cancellable").getAsBoolean())
                    return "-1";
                reservation.addProperty("status", "Cancelled");
                JsonObject slot = StubServer.find(server.data, "slots", reservation.get("ft_id").getAsLong());
                slot.addProperty("capacity", slot.get("capacity").getAsInt() + 1);
                return "true";
            }
            return "false";
        });
        // Billing stand-in: the online payment page for a slot and a patient. It answers with the
        // link back into the app, and the payment is never made.
        server.route("GET", "/fa/mobilePayment/*", call -> "shafadoc://payment/unsuccessful");
        // The receipt pages (/fa/Print/, /fa/PrintService/, /fa/PrintV3/ + the reservation's id).
        server.route("GET", "/fa/Print*", call -> {
            String[] parts = call.path.split("/");
            JsonObject reservation = StubServer.find(server.data, "reservations", Long.parseLong(parts[parts.length - 1]));
            return reservation == null ? "\"no such reservation\"" : row(server, reservation);
        });
    }

    /** The days from..to (not before today) with slots of that doctor or service at the node. */
    private static JsonArray days(StubServer server, StubServer.Call call, String owner, long ownerId, List<String> types) {
        LocalDate from = LocalDate.parse(call.get("from"));
        LocalDate to = LocalDate.parse(call.get("to"));
        TreeMap<LocalDate, Boolean> full = new TreeMap<>();
        for (JsonObject slot : slots(server, owner, ownerId, call.getLong("nodeId"), types)) {
            LocalDate day = date(slot);
            if (day.isBefore(from) || day.isAfter(to) || day.isBefore(LocalDate.now())) continue;
            full.merge(day, slot.get("capacity").getAsInt() == 0, Boolean::logicalAnd);
        }
        JsonArray days = new JsonArray();
        full.forEach((day, isFull) -> {
            JsonObject item = new JsonObject();
            item.addProperty("start", day + "T00:00:00");
            item.addProperty("IsFull", isFull);
            days.add(item);
        });
        return days;
    }

    /** Slots of the doctor or service at the node, of the given types when types isn't null. */
    private static List<JsonObject> slots(StubServer server, String owner, long ownerId, long nodeId, List<String> types) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonElement e : array(server, "slots")) {
            JsonObject slot = e.getAsJsonObject();
            if (slot.has(owner) && slot.get(owner).getAsLong() == ownerId && slot.get("node_id").getAsLong() == nodeId
                    && (types == null || types.contains(slot.get("type").getAsString())))
                result.add(slot);
        }
        return result;
    }

    private static List<String> chosenTypes(StubServer.Call call) {
        List<String> types = new ArrayList<>();
        for (String type : ONLINE_TYPES)
            if ("true".equalsIgnoreCase(call.get(type)))
                types.add(type);
        return types;
    }

    /** Stores a reservation of the slot for the patient and takes a place; null when it's full. */
    private static JsonObject book(StubServer server, long ftId, long patientId, long ownerId) {
        JsonObject slot = StubServer.find(server.data, "slots", ftId);
        if (slot == null || slot.get("capacity").getAsInt() <= 0)
            return null;
        slot.addProperty("capacity", slot.get("capacity").getAsInt() - 1);
        JsonObject node = StubServer.find(server.data, "nodes", slot.get("node_id").getAsLong());
        JsonArray reservations = array(server, "reservations");
        JsonObject reservation = new JsonObject();
        reservation.addProperty("id", 900 + reservations.size());
        reservation.addProperty("ft_id", ftId);
        reservation.addProperty("user_id", patientId);
        reservation.addProperty("owner_id", ownerId);
        reservation.addProperty("status", "Reserved");
        reservation.addProperty("cancellable", !node.has("cancellable") || node.get("cancellable").getAsBoolean());
        reservations.add(reservation);
        return reservation;
    }

    /** A reservation as the "my reservations" list shows it. */
    private static JsonObject row(StubServer server, JsonObject reservation) {
        JsonObject slot = StubServer.find(server.data, "slots", reservation.get("ft_id").getAsLong());
        JsonObject node = StubServer.find(server.data, "nodes", slot.get("node_id").getAsLong());
        JsonObject row = new JsonObject();
        row.add("id", slot.get("id"));
        row.add("resId", reservation.get("id"));
        row.addProperty("ft_date", date(slot) + "T00:00:00");
        row.add("typename", node.get("type_name"));
        row.add("type_caption", node.get("type_caption"));
        row.add("node_title", node.get("node_title"));
        row.add("ft_of_time", slot.get("of_time"));
        row.add("ft_to_time", slot.get("to_time"));
        row.add("res_status", reservation.get("status"));
        row.add("ft_type", slot.get("type"));
        row.add("node_id", node.get("id"));
        row.add("cancellable", reservation.get("cancellable"));
        if (slot.has("service_id")) {
            row.add("service", StubServer.find(server.data, "services", slot.get("service_id").getAsLong()).get("service_caption"));
        } else {
            JsonObject doc = StubServer.find(server.data, "doctors", slot.get("doc_id").getAsLong());
            row.addProperty("doc", doc.get("doc_name").getAsString() + " " + doc.get("doc_family").getAsString());
        }
        return row;
    }

    /** "date": "+N" is N days from today. */
    private static LocalDate date(JsonObject slot) {
        return LocalDate.now().plusDays(Long.parseLong(slot.get("date").getAsString().replace("+", "")));
    }

    static JsonObject user(StubServer server, String token) {
        if (token == null) return null;
        for (JsonElement e : array(server, "users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.has("token") && user.get("token").getAsString().equals(token))
                return user;
        }
        return null;
    }

    /** The account itself or one of its sub-users. */
    private static boolean belongs(JsonObject user, long patientId) {
        if (user.get("id").getAsLong() == patientId)
            return true;
        if (user.has("sub_users"))
            for (JsonElement sub : user.getAsJsonArray("sub_users"))
                if ((sub.isJsonObject() ? sub.getAsJsonObject().get("id") : sub).getAsLong() == patientId)
                    return true;
        return false;
    }

    /** An account or a sub-user with the id, as stored. */
    private static JsonObject patient(StubServer server, long id) {
        for (JsonElement e : array(server, "users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("id").getAsLong() == id)
                return user;
            if (user.has("sub_users"))
                for (JsonElement sub : user.getAsJsonArray("sub_users"))
                    if (sub.isJsonObject() && sub.getAsJsonObject().get("id").getAsLong() == id)
                        return sub.getAsJsonObject();
        }
        return null;
    }

    static JsonArray array(StubServer server, String key) {
        if (!server.data.has(key))
            server.data.add(key, new JsonArray());
        return server.data.getAsJsonArray(key);
    }

    /** The parts of a multipart/form-data body: text fields, and one file. */
    static class Multipart {
        private final JsonObject fields = new JsonObject();
        String fileName;
        byte[] file = new byte[0];

        Multipart(StubServer.Call call) {
            String body = new String(call.body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + body.substring(2, body.indexOf("\r\n"));
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) continue;
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4, part.length() - 2);
                String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=\"")) {
                    fileName = new String(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1")
                            .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    file = content.getBytes(StandardCharsets.ISO_8859_1);
                } else {
                    fields.add(name, new JsonPrimitive(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
                }
            }
        }

        String field(String name) {
            return fields.has(name) ? fields.get(name).getAsString() : null;
        }
    }
}
