// Stand-in server, accounts: log in, captcha, SMS codes (printed to stdout), registration, password reset, profile, sub-users, insurance.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Clients live in data "users": an account has a "password"; a sub-user is a client without one,
 * linked by id from its owner's "sub_users". Birth dates are kept as Gregorian "yyyy-MM-ddT00:00:00";
 * the app sends Iranian "y/m/d". Pending codes are kept in data: "captchas" (token → answer),
 * "activations" (national code → code, mobile), "pending" (national code → form), "resets" (code →
 * national code), "verified" (national codes that passed the identity check), "sms" (what was sent).
 * An account keeps what its push calls send: "patient" (patients/upsert's fields) and "player_ids".
 */
class Accounts {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] CLIENT_KEYS = {"id", "client_name", "client_family", "client_father", "client_codemeli",
            "client_mobile", "client_username", "client_status", "client_birthdate", "client_insur", "client_insur_num",
            "client_sex", "client_insur_box"};

    static void register(StubServer server) {
        server.route("POST", "client/login", call -> {
            JsonObject user = client(server, call.get("username"));
            if (user == null || !user.has("password") || !user.get("password").getAsString().equals(call.get("password")))
                return "false";
            if (!"Active".equals(user.get("client_status").getAsString()))
                return "-3";
            String token = UUID.randomUUID().toString();
            user.addProperty("token", token);
            JsonObject reply = clientObject(user);
            reply.addProperty("Token", token);
            return reply;
        });
        server.route("POST", "client/check", call -> String.valueOf(account(server, call.get("codemeli")) != null));
        server.route("GET", "captcha", call -> {
            String answer = digits(5);
            String token = UUID.randomUUID().toString();
            pending(server, "captchas").addProperty(token, answer);
            JsonObject reply = new JsonObject();
            reply.addProperty("token", token);
            reply.addProperty("image", Base64.getEncoder().encodeToString(drawCaptcha(answer)));
            return reply;
        });
        server.route("POST", "client/checkMobile", call -> checkMobile(server, call));
        server.route("POST", "client/phone", call -> {
            JsonObject user = account(server, call.get("codemeli"));
            if (user == null)
                return "false";
            // The parts come last first; the app joins them back to front.
            String mobile = user.get("client_mobile").getAsString();
            JsonArray parts = new JsonArray();
            parts.add(mobile.substring(mobile.length() - 4));
            parts.add("***");
            parts.add(mobile.substring(0, 4));
            return parts;
        });
        server.route("POST", "client/register", call -> {
            String code = english(call.get("codemeli"));
            if (account(server, code) != null)
                return "-1";
            if (server.data.getAsJsonObject("config").get("confirmMobileNumberOnRegister").getAsBoolean()) {
                JsonElement activation = pending(server, "activations").get(code);
                if (activation == null || !activation.getAsJsonObject().get("code").getAsString().equals(english(call.get("smsCode"))))
                    return "-6";
            }
            pending(server, "activations").remove(code);
            createAccount(server, call);
            return "true";
        });
        server.route("POST", "client/registerPending", call -> {
            String code = english(call.get("codemeli"));
            if (account(server, code) != null)
                return "-1";
            JsonObject form = new JsonObject();
            call.fields.forEach(form::addProperty);
            String smsCode = digits(6);
            form.addProperty("smsCode", smsCode);
            pending(server, "pending").add(code, form);
            sms(server, english(call.get("mobile")), "شفاداک\nکد فعال سازی: " + smsCode);
            return "true";
        });
        server.route("POST", "client/confirm", call -> {
            String code = english(call.get("codemeli"));
            JsonElement form = pending(server, "pending").get(code);
            if (form == null || !form.getAsJsonObject().get("smsCode").getAsString().equals(english(call.get("code"))))
                return "false";
            StubServer.Call registration = new StubServer.Call("POST", "client/confirm", null, new byte[0]);
            form.getAsJsonObject().entrySet().forEach(e -> registration.fields.put(e.getKey(), e.getValue().getAsString()));
            createAccount(server, registration);
            pending(server, "pending").remove(code);
            return "true";
        });
        server.route("POST", "client/forget/identity", call -> {
            JsonObject user = account(server, english(call.get("codemeli")));
            if (user == null || !user.get("client_father").getAsString().equals(call.get("father").trim())
                    || !user.get("client_birthdate").getAsString().startsWith(gregorian(english(call.get("birthdate")))))
                return "false";
            pending(server, "verified").addProperty(user.get("client_codemeli").getAsString(), true);
            return "true";
        });
        server.route("POST", "client/forget/reset", call -> {
            JsonElement code = pending(server, "resets").remove(english(call.get("code")));
            if (code == null)
                return "0";
            account(server, code.getAsString()).addProperty("password", call.get("password"));
            return "true";
        });
        server.route("POST", "client/forget", call -> {
            JsonObject user = account(server, english(call.get("codemeli")));
            if (user == null)
                return "false";
            String password = digits(6);
            user.addProperty("password", password);
            sms(server, user.get("client_mobile").getAsString(), "شفاداک\nرمز عبور جدید\nنام کاربری: " + user.get("client_codemeli").getAsString() + "\nرمز: " + password);
            return "true";
        });
        server.route("GET", "client/info", call -> {
            JsonObject user = server.user(call);
            JsonObject reply = clientObject(user);
            reply.add("ProfileImageUrl", user.get("ProfileImageUrl"));
            reply.add("bookmarks", user.has("bookmarks") ? user.get("bookmarks") : new JsonArray());
            reply.add("resTimeAlarms", user.has("res_time_alarms") ? user.get("res_time_alarms") : new JsonArray());
            return reply;
        });
        server.route("POST", "client/info", call -> {
            JsonObject user = server.user(call);
            String code = english(call.get("codemeli"));
            JsonObject other = client(server, code);
            if (other != null && other != user)
                return "-1";
            fill(user, call);
            user.addProperty("client_username", code);
            if (call.get("password") != null)
                user.addProperty("password", call.get("password"));
            return "true";
        });
        server.route("POST", "client/image", call -> {
            JsonObject user = server.user(call);
            byte[] image = Base64.getDecoder().decode(call.get("image"));
            JsonObject reply = new JsonObject();
            // Only a JPEG is taken, as the app sends.
            if (image.length < 2 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8) {
                reply.addProperty("IsSuccess", false);
                reply.addProperty("Error", "فرمت تصویر معتبر نیست");
                return reply;
            }
            String path = "Content/images/avatars/c" + user.get("id").getAsString() + ".jpg";
            String url = server.address() + path;
            user.addProperty("ProfileImageUrl", url);
            // Served at the address it gets; a new upload replaces it.
            StubServer.Raw file = new StubServer.Raw(image, "image/jpeg");
            server.route("GET", path, get -> file);
            reply.addProperty("IsSuccess", true);
            reply.add("Message", null);
            reply.add("Error", null);
            reply.addProperty("Data", url);
            return reply;
        });
        server.route("GET", "client/subUsers", call -> {
            JsonObject user = server.user(call);
            JsonArray list = new JsonArray();
            for (JsonElement id : subUsers(user)) {
                JsonObject subUser = StubServer.find(server.data, "users", id.getAsLong());
                if (subUser == null) continue;
                JsonObject row = clientObject(subUser);
                row.addProperty("client_birthdate", iranian(subUser.get("client_birthdate").getAsString()));
                list.add(row);
            }
            return list;
        });
        server.route("POST", "client/subUsers/add", call -> {
            JsonObject user = server.user(call);
            String code = english(call.get("codemeli"));
            if (client(server, code) != null)
                return "\"کاربری با این کد ملی قبلاً ثبت شده است.\"";
            JsonObject subUser = newClient(server, code);
            fill(subUser, call);
            subUsers(user).add(subUser.get("id"));
            return "true";
        });
        server.route("POST", "client/subUsers/remove", call -> {
            JsonObject user = server.user(call);
            JsonArray subUsers = subUsers(user);
            for (int i = 0; i < subUsers.size(); i++)
                if (subUsers.get(i).getAsLong() == call.getLong("id")) {
                    subUsers.remove(i);
                    return "true";
                }
            return "false";
        });
        server.route("POST", "client/subUsers/link", call -> {
            JsonObject user = server.user(call);
            JsonObject other = client(server, english(call.get("codemeli")));
            JsonObject reply = new JsonObject();
            JsonObject data = new JsonObject();
            reply.add("Data", data);
            data.addProperty("IsValidToRegister", other == null);
            if (other == null) {
                reply.addProperty("IsSuccess", false);
                reply.add("Message", null);
            } else if (other == user || subUsers(user).contains(other.get("id"))) {
                reply.addProperty("IsSuccess", false);
                reply.addProperty("Message", "این کاربر قبلاً در فهرست شما وجود دارد.");
            } else {
                subUsers(user).add(other.get("id"));
                reply.addProperty("IsSuccess", true);
                reply.addProperty("Message", other.get("client_name").getAsString() + " " + other.get("client_family").getAsString() + " به کاربران زیرمجموعه اضافه شد.");
            }
            return reply;
        });
        server.route("POST", "client/insurance", call -> {
            JsonObject user = server.user(call);
            long userId = call.getLong("userId");
            JsonObject patient = StubServer.find(server.data, "users", userId);
            if (patient == null || (patient != user && !subUsers(user).contains(patient.get("id"))))
                return "false";
            patient.addProperty("client_insur", Integer.parseInt(call.get("insuranceId")));
            patient.addProperty("client_insur_num", call.get("insurNum"));
            patient.addProperty("client_insur_box", call.getInt("insuranceBox"));
            return "true";
        });
        server.route("POST", "patients/upsert", call -> {
            JsonObject patient = new JsonObject();
            call.fields.forEach(patient::addProperty);
            server.user(call).add("patient", patient);
            return "true";
        });
        server.route("POST", "client/playerId/add", call -> {
            JsonArray ids = StubServer.list(server.user(call), "player_ids");
            if (!ids.contains(new JsonPrimitive(call.get("playerId"))))
                ids.add(call.get("playerId"));
            return "true";
        });
        server.route("POST", "client/playerId/remove", call -> {
            StubServer.list(server.user(call), "player_ids").remove(new JsonPrimitive(call.get("playerId")));
            return "true";
        });
    }

    /** Checks the captcha, then sends the registration code (new national code) or the reset code (account). */
    private static JsonObject checkMobile(StubServer server, StubServer.Call call) {
        JsonObject reply = new JsonObject();
        JsonElement answer = call.get("captchaToken") == null ? null : pending(server, "captchas").remove(call.get("captchaToken"));
        if (answer == null || !answer.getAsString().equals(english(call.get("captcha")).trim())) {
            reply.addProperty("IsSuccess", false);
            reply.addProperty("Message", "کد امنیتی اشتباه است.");
            return reply;
        }
        String code = english(call.get("codemeli"));
        String mobile = english(call.get("mobile"));
        JsonObject user = account(server, code);
        String smsCode = digits(6);
        if (user == null) {
            JsonObject activation = new JsonObject();
            activation.addProperty("code", smsCode);
            activation.addProperty("mobile", mobile);
            pending(server, "activations").add(code, activation);
        } else {
            String onFile = user.get("client_mobile").getAsString();
            String masked = onFile.substring(0, 4) + "***" + onFile.substring(onFile.length() - 4);
            boolean verified = pending(server, "verified").has(code);
            if (!mobile.equals(onFile) && !mobile.equals(masked) && !verified) {
                reply.addProperty("IsSuccess", false);
                reply.addProperty("Message", "شماره موبایل با اطلاعات ثبت شده مطابقت ندارد.");
                return reply;
            }
            if (mobile.equals(masked))
                mobile = onFile;
            pending(server, "verified").remove(code);
            pending(server, "resets").addProperty(smsCode, code);
        }
        sms(server, mobile, "شفاداک\nکد فعال سازی: " + smsCode);
        reply.addProperty("IsSuccess", true);
        reply.addProperty("Message", "");
        return reply;
    }

    /** The stand-in has no SMS gateway: each message is printed to stdout and kept in data "sms". */
    private static void sms(StubServer server, String mobile, String text) {
        System.out.println("SMS to " + mobile + ": " + text.replace('\n', ' '));
        JsonObject message = new JsonObject();
        message.addProperty("mobile", mobile);
        message.addProperty("text", text);
        StubServer.list(server.data, "sms").add(message);
    }

    private static void createAccount(StubServer server, StubServer.Call call) {
        String code = english(call.get("codemeli"));
        JsonObject user = client(server, code);
        if (user == null)
            user = newClient(server, code);
        fill(user, call);
        user.addProperty("client_username", code);
        user.addProperty("client_status", "Active");
        // The first password is the mobile number.
        user.addProperty("password", english(call.get("mobile")));
        if (!user.has("bookmarks")) user.add("bookmarks", new JsonArray());
        if (!user.has("res_time_alarms")) user.add("res_time_alarms", new JsonArray());
    }

    private static JsonObject newClient(StubServer server, String code) {
        long id = 1;
        for (JsonElement e : server.data.getAsJsonArray("users"))
            id = Math.max(id, e.getAsJsonObject().get("id").getAsLong() + 1);
        JsonObject client = new JsonObject();
        client.addProperty("id", id);
        client.addProperty("client_codemeli", code);
        client.addProperty("client_username", code);
        client.addProperty("client_status", "Active");
        client.add("sub_users", new JsonArray());
        server.data.getAsJsonArray("users").add(client);
        return client;
    }

    /** Copies the form fields the app sends (register, profile, sub-user) into a client record. */
    private static void fill(JsonObject client, StubServer.Call call) {
        client.addProperty("client_name", call.get("fname"));
        client.addProperty("client_family", call.get("lname"));
        client.addProperty("client_father", call.get("father"));
        client.addProperty("client_codemeli", english(call.get("codemeli")));
        client.addProperty("client_mobile", english(call.get("mobile")));
        client.addProperty("client_birthdate", gregorian(english(call.get("birthdate"))) + "T00:00:00");
        client.addProperty("client_insur", Integer.parseInt(call.get("insuranceId")));
        client.addProperty("client_insur_num", call.get("insurNum") == null ? "" : call.get("insurNum"));
        client.addProperty("client_insur_box", call.get("insuranceBox") == null ? -1 : call.getInt("insuranceBox"));
        client.addProperty("client_sex", "1".equals(call.get("sex")));
    }

    private static JsonObject clientObject(JsonObject user) {
        JsonObject reply = new JsonObject();
        for (String key : CLIENT_KEYS)
            reply.add(key, user.get(key));
        return reply;
    }

    private static JsonArray subUsers(JsonObject user) {
        return StubServer.list(user, "sub_users");
    }

    private static JsonObject client(StubServer server, String code) {
        if (code == null) return null;
        for (JsonElement e : server.data.getAsJsonArray("users"))
            if (e.getAsJsonObject().get("client_codemeli").getAsString().equals(english(code).trim()))
                return e.getAsJsonObject();
        return null;
    }

    private static JsonObject account(StubServer server, String code) {
        JsonObject client = client(server, code);
        return client != null && client.has("password") ? client : null;
    }
    private static JsonObject pending(StubServer server, String key) {
        if (!server.data.has(key))
            server.data.add(key, new JsonObject());
        return server.data.getAsJsonObject(key);
    }

    private static String digits(int count) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count; i++)
            s.append(RANDOM.nextInt(10));
        return s.toString();
    }

    private static String english(String s) {
        if (s == null) return null;
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray())
            out.append(c >= '۰' && c <= '۹' ? (char) ('0' + c - '۰') : c);
        return out.toString();
    }

    /** Draws the answer's digits on a noisy background and returns the PNG. */
    private static byte[] drawCaptcha(String answer) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 150, 50);
        for (int i = 0; i < 8; i++) {
            g.setColor(new Color(RANDOM.nextInt(200), RANDOM.nextInt(200), RANDOM.nextInt(200)));
            g.drawLine(RANDOM.nextInt(150), RANDOM.nextInt(50), RANDOM.nextInt(150), RANDOM.nextInt(50));
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        for (int i = 0; i < answer.length(); i++) {
            g.setColor(new Color(RANDOM.nextInt(120), RANDOM.nextInt(120), RANDOM.nextInt(120)));
            g.drawString(String.valueOf(answer.charAt(i)), 12 + i * 26, 36 + RANDOM.nextInt(8) - 4);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    /** Iranian "y/m/d" → Gregorian "yyyy-MM-dd". */
    static String gregorian(String iranian) {
        String[] parts = iranian.split("/");
        int jy = Integer.parseInt(parts[0].trim()) + 1595;
        int jm = Integer.parseInt(parts[1].trim());
        int jd = Integer.parseInt(parts[2].trim());
        int days = -355668 + 365 * jy + (jy / 33) * 8 + ((jy % 33) + 3) / 4 + jd + (jm < 7 ? (jm - 1) * 31 : (jm - 7) * 30 + 186);
        int gy = 400 * (days / 146097);
        days %= 146097;
        if (days > 36524) {
            days--;
            gy += 100 * (days / 36524);
            days %= 36524;
            if (days >= 365) days++;
        }
        gy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            gy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int gd = days + 1;
        boolean leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0;
        int[] monthDays = {31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int gm = 0;
        while (gd > monthDays[gm]) gd -= monthDays[gm++];
        return String.format("%04d-%02d-%02d", gy, gm + 1, gd);
    }

    /** Gregorian "yyyy-MM-dd…" → Iranian "yyyy/MM/dd". */
    static String iranian(String gregorian) {
        int gy = Integer.parseInt(gregorian.substring(0, 4));
        int gm = Integer.parseInt(gregorian.substring(5, 7));
        int gd = Integer.parseInt(gregorian.substring(8, 10));
        int gy2 = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + DAYS_BEFORE_MONTH[gm - 1];
        int jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30;
        int jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        return String.format("%04d/%02d/%02d", jy, jm, jd);
    }
}
