// Stand-in server, support messages: each user's messages with the support team.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The user's conversation with support: list and send. */
class Support {
    static void register(StubServer server) {
        server.route("GET", "support/messages", call -> {
            JsonObject user = server.user(call);
            JsonArray messages = new JsonArray();
            for (JsonElement e : messages(server)) {
                JsonObject message = e.getAsJsonObject();
                if (message.get("user_id").getAsLong() == user.get("id").getAsLong())
                    messages.add(message);
            }
            return messages;
        });
        server.route("POST", "support/messages/send", call -> {
            String body = call.get("message_body");
            if (body == null || body.trim().isEmpty())
                return "false";
            JsonObject message = new JsonObject();
            message.addProperty("id", messages(server).size() + 1);
            message.addProperty("user_id", server.user(call).get("id").getAsLong());
            message.addProperty("message_body", body);
            message.addProperty("is_read", false);
            message.addProperty("creator_type", "client");
            messages(server).add(message);
            return "true";
        });
    }

    private static JsonArray messages(StubServer server) {
        return StubServer.list(server.data, "support_messages");
    }
}
