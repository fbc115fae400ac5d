// Stand-in server, chat side: chat users, chats, messages, uploads, and a socket.io endpoint that relays messages.
package stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The chat service: HTTP calls under /api/chat/ and /api/upload/ (the caller's chat token in the
 * Authorization header), stored files under /api/files/, and the socket: "setup" (user id) marks a
 * user online, "join chat" joins a chat's room, "new message" (a stored message's JSON) goes to the
 * chat's other users as "message recieved"; "onlineUsers" / "offlineUsers" report who is connected.
 */
public class Chat {
    private static String socketAddress;

    /** The socket's address, for the app's "shafadoc.chat.socket" setting. */
    public static String socketAddress() {
        return socketAddress;
    }

    static void register(StubServer server) {
        server.route("GET", "chat/user", call -> {
            long id = server.user(call).get("id").getAsLong();
            for (JsonElement e : server.data.getAsJsonArray("chat_users")) {
                JsonObject user = e.getAsJsonObject();
                if (user.has("user_id") && user.get("user_id").getAsLong() == id) {
                    JsonObject reply = new JsonObject();
                    reply.add("userId", user.get("_id"));
                    reply.add("username", user.get("username"));
                    reply.add("token", user.get("token"));
                    reply.add("type", user.get("type"));
                    return reply;
                }
            }
            throw new IllegalArgumentException("no chat user");
        });
        server.route("GET", "chat/validate", call -> {
            JsonObject user = chatUser(server, call.token);
            JsonObject reply = new JsonObject();
            reply.add("id", user.get("_id"));
            reply.add("userId", user.get("_id"));
            reply.add("username", user.get("username"));
            reply.add("type", user.get("type"));
            return reply;
        });
        server.route("GET", "chat/list", call -> {
            String me = chatUser(server, call.token).get("_id").getAsString();
            JsonArray chats = new JsonArray();
            for (JsonElement e : server.data.getAsJsonArray("chats"))
                if (e.getAsJsonObject().getAsJsonArray("users").contains(new JsonPrimitive(me)))
                    chats.add(chatModel(server, e.getAsJsonObject(), me));
            return chats;
        });
        server.route("POST", "chat/specific", call -> {
            String me = chatUser(server, call.token).get("_id").getAsString();
            return chatModel(server, chat(server, call.get("chatId"), me), me);
        });
        server.route("POST", "chat/messages", call -> {
            String me = chatUser(server, call.token).get("_id").getAsString();
            JsonObject chat = chat(server, call.get("chatId"), me);
            JsonArray messages = new JsonArray();
            for (JsonElement e : server.data.getAsJsonArray("chat_messages"))
                if (e.getAsJsonObject().get("chat").getAsString().equals(chat.get("_id").getAsString()))
                    messages.add(message(server, e.getAsJsonObject()));
            return messages;
        });
        server.route("POST", "chat/send", call -> send(server, call, null));
        server.route("POST", "chat/reply", call -> send(server, call, call.get("replyTo")));
        server.route("POST", "chat/read", call -> {
            String me = chatUser(server, call.token).get("_id").getAsString();
            JsonObject chat = chat(server, call.get("chatId"), me);
            for (JsonElement e : server.data.getAsJsonArray("chat_messages")) {
                JsonObject m = e.getAsJsonObject();
                if (m.get("chat").getAsString().equals(chat.get("_id").getAsString()) && !m.get("sender").getAsString().equals(me)
                        && !m.getAsJsonArray("readBy").contains(new JsonPrimitive(me)))
                    m.getAsJsonArray("readBy").add(me);
            }
            return "true";
        });
        server.route("POST", "upload/message", call -> upload(server, call));
        server.route("POST", "upload/document", call -> upload(server, call));
        startSocket(server);
    }

    private static JsonObject chatUser(StubServer server, String token) {
        for (JsonElement e : server.data.getAsJsonArray("chat_users"))
            if (e.getAsJsonObject().get("token").getAsString().equals(token))
                return e.getAsJsonObject();
        throw new IllegalArgumentException("not a chat user");
    }

    private static JsonObject chatUserById(StubServer server, String id) {
        for (JsonElement e : server.data.getAsJsonArray("chat_users"))
            if (e.getAsJsonObject().get("_id").getAsString().equals(id))
                return e.getAsJsonObject();
        throw new IllegalArgumentException("no chat user " + id);
    }

    /** The chat with this id, when the user takes part in it. */
    private static JsonObject chat(StubServer server, String chatId, String me) {
        for (JsonElement e : server.data.getAsJsonArray("chats")) {
            JsonObject chat = e.getAsJsonObject();
            if (chat.get("_id").getAsString().equals(chatId) && chat.getAsJsonArray("users").contains(new JsonPrimitive(me)))
                return chat;
        }
        throw new IllegalArgumentException("no such chat");
    }

    private static JsonObject sender(StubServer server, String id) {
        JsonObject user = chatUserById(server, id);
        JsonObject sender = new JsonObject();
        sender.add("_id", user.get("_id"));
        sender.add("username", user.get("username"));
        sender.add("email", user.get("email"));
        sender.add("avatar", user.get("avatar"));
        sender.addProperty("v", 0);
        return sender;
    }

    private static List<JsonObject> messagesOf(StubServer server, String chatId) {
        List<JsonObject> messages = new ArrayList<>();
        for (JsonElement e : server.data.getAsJsonArray("chat_messages"))
            if (e.getAsJsonObject().get("chat").getAsString().equals(chatId))
                messages.add(e.getAsJsonObject());
        return messages;
    }

    /** "+N" / "-N" in seed.json: N days from now, in the app's "yyyy/MM/dd HH:mm:ss". */
    private static String time(String value) {
        if (value.matches("[+-]\\d+"))
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(System.currentTimeMillis() + Long.parseLong(value) * 86_400_000L));
        return value;
    }

    /** A chat as the chat list shows it: the other users first, the latest message, the messages not yet read. */
    private static JsonObject chatModel(StubServer server, JsonObject chat, String me) {
        JsonObject model = new JsonObject();
        String chatId = chat.get("_id").getAsString();
        model.addProperty("_id", chatId);
        model.add("isGroupChat", chat.get("isGroupChat"));
        JsonArray users = new JsonArray();
        for (JsonElement u : chat.getAsJsonArray("users"))
            if (!u.getAsString().equals(me))
                users.add(sender(server, u.getAsString()));
        users.add(sender(server, me));
        model.add("users", users);
        model.add("chatName", chat.get("chatName"));
        model.add("createdAt", chat.get("createdAt"));
        model.add("updatedAt", chat.get("createdAt"));
        model.addProperty("__v", 0);
        model.addProperty("startTime", time(chat.get("startTime").getAsString()));
        model.addProperty("endTime", time(chat.get("endTime").getAsString()));
        model.add("defaultMessage", chat.get("defaultMessage"));
        List<JsonObject> messages = messagesOf(server, chatId);
        JsonArray unread = new JsonArray();
        for (JsonObject m : messages)
            for (JsonElement u : chat.getAsJsonArray("users"))
                if (!u.equals(m.get("sender")) && !m.getAsJsonArray("readBy").contains(u)) {
                    unread.add(m.get("_id"));
                    break;
                }
        model.add("unreadMessages", unread);
        if (!messages.isEmpty()) {
            JsonObject last = messages.get(messages.size() - 1);
            JsonObject latest = new JsonObject();
            latest.add("id", last.get("_id"));
            latest.add("readBy", last.get("readBy"));
            latest.add("sender", sender(server, last.get("sender").getAsString()));
            latest.add("content", last.get("content"));
            latest.addProperty("chat", chatId);
            latest.add("time", last.get("time"));
            latest.add("type", last.get("type"));
            latest.add("replyTo", last.get("replyTo"));
            latest.add("createdAt", last.get("createdAt"));
            latest.add("updatedAt", last.get("createdAt"));
            model.add("latestMessage", latest);
        }
        return model;
    }

    /** A stored message as the chat screen reads it: sender and chat as objects, the quoted message. */
    private static JsonObject message(StubServer server, JsonObject m) {
        JsonObject message = new JsonObject();
        message.add("_id", m.get("_id"));
        message.add("readBy", m.get("readBy"));
        message.add("sender", sender(server, m.get("sender").getAsString()));
        JsonObject chat = null;
        for (JsonElement e : server.data.getAsJsonArray("chats"))
            if (e.getAsJsonObject().get("_id").equals(m.get("chat")))
                chat = e.getAsJsonObject();
        JsonObject inner = new JsonObject();
        inner.add("_id", chat.get("_id"));
        inner.add("isGroupChat", chat.get("isGroupChat"));
        inner.add("users", chat.get("users"));
        inner.add("chatName", chat.get("chatName"));
        inner.add("createdAt", chat.get("createdAt"));
        inner.add("updatedAt", chat.get("createdAt"));
        List<JsonObject> messages = messagesOf(server, chat.get("_id").getAsString());
        inner.add("latestMessage", messages.get(messages.size() - 1).get("_id"));
        message.add("chat", inner);
        message.add("content", m.get("content"));
        message.add("time", m.get("time"));
        message.add("type", m.get("type"));
        JsonElement replyTo = JsonNull.INSTANCE;
        if (!m.get("replyTo").isJsonNull())
            for (JsonObject quoted : messages)
                if (quoted.get("_id").equals(m.get("replyTo"))) {
                    JsonObject r = new JsonObject();
                    r.add("_id", quoted.get("_id"));
                    r.add("content", quoted.get("content"));
                    r.add("type", quoted.get("type"));
                    r.add("sender", sender(server, quoted.get("sender").getAsString()));
                    replyTo = r;
                }
        message.add("replyTo", replyTo);
        message.add("createdAt", m.get("createdAt"));
        message.add("updatedAt", m.get("createdAt"));
        return message;
    }

    private static Object send(StubServer server, StubServer.Call call, String replyTo) {
        String me = chatUser(server, call.token).get("_id").getAsString();
        JsonObject chat = chat(server, call.get("chatId"), me);
        String content = call.get("content");
        if (content == null || content.isEmpty())
            throw new IllegalArgumentException("empty message");
        if (replyTo != null)
            messagesOf(server, chat.get("_id").getAsString()).stream().filter(m -> m.get("_id").getAsString().equals(replyTo))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("no such message"));
        JsonObject m = new JsonObject();
        m.addProperty("_id", "m" + (server.data.getAsJsonArray("chat_messages").size() + 1));
        m.add("chat", chat.get("_id"));
        m.addProperty("sender", me);
        m.addProperty("content", content);
        m.addProperty("time", call.get("time"));
        m.addProperty("type", call.get("type") == null ? "text" : call.get("type"));
        m.addProperty("replyTo", replyTo);
        m.add("readBy", new JsonArray());
        m.addProperty("createdAt", Instant.now().toString());
        server.data.getAsJsonArray("chat_messages").add(m);
        return message(server, m);
    }

    /** Stores the multipart "file" part and answers its path, bare. */
    private static Object upload(StubServer server, StubServer.Call call) {
        chatUser(server, call.token);
        String body = new String(call.body, StandardCharsets.ISO_8859_1);
        int part = body.indexOf("name=\"file\"");
        if (part < 0)
            throw new IllegalArgumentException("no file");
        int nameStart = body.indexOf("filename=\"", part) + 10;
        String name = body.substring(nameStart, body.indexOf('"', nameStart)).replaceAll("[^A-Za-z0-9._-]", "_");
        int start = body.indexOf("\r\n\r\n", part) + 4;
        String boundary = body.substring(0, body.indexOf("\r\n"));
        int end = body.indexOf("\r\n" + boundary, start);
        byte[] bytes = Arrays.copyOfRange(call.body, start, end);
        String stored = UUID.randomUUID().toString().substring(0, 8) + "-" + name;
        String type = URLConnection.guessContentTypeFromName(name);
        StubServer.Raw file = new StubServer.Raw(bytes, type == null ? "application/octet-stream" : type);
        server.route("GET", "files/" + stored, get -> file);
        return "/api/files/" + stored;
    }

    private static void startSocket(StubServer server) {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        SocketIOServer io = new SocketIOServer(config);
        Map<UUID, String> online = new ConcurrentHashMap<>();
        io.addEventListener("setup", String.class, (client, userId, ack) -> {
            // in the user's room before the user is reported online: whoever sees the user online can reach it
            client.joinRoom(userId);
            online.put(client.getSessionId(), userId);
            io.getBroadcastOperations().sendEvent("onlineUsers", users(online));
        });
        io.addEventListener("join chat", String.class, (client, chatId, ack) -> client.joinRoom(chatId));
        io.addEventListener("new message", String.class, (client, raw, ack) -> {
            JsonObject message = JsonParser.parseString(raw).getAsJsonObject();
            String sender = message.getAsJsonObject("sender").get("_id").getAsString();
            JsonArray users;
            synchronized (server) {
                users = chat(server, message.getAsJsonObject("chat").get("_id").getAsString(), sender).getAsJsonArray("users").deepCopy();
            }
            for (JsonElement u : users)
                if (!u.getAsString().equals(sender))
                    io.getRoomOperations(u.getAsString()).sendEvent("message recieved", raw);
        });
        io.addDisconnectListener(client -> {
            String userId = online.remove(client.getSessionId());
            if (userId != null) {
                io.getBroadcastOperations().sendEvent("offlineUsers", users(Map.of(client.getSessionId(), userId)));
                io.getBroadcastOperations().sendEvent("onlineUsers", users(online));
            }
        });
        io.start();
        socketAddress = "http://127.0.0.1:" + port;
    }

    /** [{id, socket}] of the connected users. */
    private static List<Map<String, Object>> users(Map<UUID, String> online) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (Map.Entry<UUID, String> e : online.entrySet()) {
            Map<String, Object> user = new HashMap<>();
            user.put("id", Integer.parseInt(e.getValue()));
            user.put("socket", e.getKey().toString());
            users.add(user);
        }
        return users;
    }
}
