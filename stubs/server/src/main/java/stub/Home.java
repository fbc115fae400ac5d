// Stand-in server, start and home: app info, ads, nearest city, suggestions, the user's info, the blog feed.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/** What the splash and the home screen ask for beyond the bootstrap calls. */
class Home {
    static void register(StubServer server) {
        server.route("GET", "app/info", call -> server.data.get("appInfo"));
        server.route("GET", "ads", call -> server.data.get("ads"));
        server.route("GET", "cities/nearest", call -> String.valueOf(nearestCity(server.data.getAsJsonArray("cities"),
                Double.parseDouble(call.get("lat")), Double.parseDouble(call.get("lng")))));
        server.route("GET", "suggests", call -> suggests(server.data, call.get("text")));
        server.route("GET", "blog/rss", call -> rss(server.data.getAsJsonArray("posts")));
    }

    /** The id of the city whose centre is nearest to the point (great-circle distance). */
    static int nearestCity(JsonArray cities, double lat, double lng) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : cities) {
            JsonObject city = e.getAsJsonObject();
            double distance = distance(lat, lng, city.get("lat").getAsDouble(), city.get("lng").getAsDouble());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = city.get("id").getAsInt();
            }
        }
        return best;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Specialities, doctors (one row per centre they work at) and centres whose name holds the text. */
    static JsonArray suggests(JsonObject data, String text) {
        String query = text == null ? "" : text.trim().toLowerCase();
        JsonArray result = new JsonArray();
        if (query.isEmpty())
            return result;
        for (JsonElement e : data.getAsJsonArray("specialities")) {
            JsonObject sp = e.getAsJsonObject();
            String name = sp.get("sp_name").getAsString();
            if (name.toLowerCase().contains(query))
                result.add(suggest(name, name.replaceAll(" ", "-") + "-icon", "spec", "تخصص", sp.get("id").getAsLong(), -1, ""));
        }
        for (JsonElement e : data.getAsJsonArray("doctors")) {
            JsonObject doc = e.getAsJsonObject();
            String name = doc.get("doc_name").getAsString() + " " + doc.get("doc_family").getAsString();
            if (!name.toLowerCase().contains(query))
                continue;
            for (JsonElement nodeId : doc.getAsJsonArray("nodes")) {
                JsonObject node = StubServer.find(data, "nodes", nodeId.getAsLong());
                if (node == null)
                    continue;
                result.add(suggest("دکتر " + name, null, nodeType(node),
                        node.get("node_title").getAsString() + " (" + doc.get("speciality").getAsString() + ")",
                        node.get("id").getAsLong(), doc.get("id").getAsLong(), "Content/images/avatars/" + doc.get("doc_avatar").getAsString()));
            }
        }
        for (JsonElement e : data.getAsJsonArray("nodes")) {
            JsonObject node = e.getAsJsonObject();
            if (node.get("node_title").getAsString().toLowerCase().contains(query))
                result.add(suggest(node.get("node_title").getAsString(), null, nodeType(node), node.get("type_caption").getAsString(),
                        node.get("id").getAsLong(), -1, "Content/images/Files/" + node.get("avatar").getAsString()));
        }
        return result;
    }

    private static JsonObject suggest(String title, String slug, String nodeType, String type, long id, long docId, String img) {
        JsonObject s = new JsonObject();
        s.addProperty("title", title);
        if (slug != null)
            s.addProperty("slug", slug);
        s.addProperty("node_type", nodeType);
        s.addProperty("type", type);
        s.addProperty("id", id);
        s.addProperty("docId", docId);
        s.addProperty("img", img);
        return s;
    }

    private static String nodeType(JsonObject node) {
        switch (node.get("type_name").getAsString()) {
            case "Clinic":
                return "clinic";
            case "Drugstore":
                return "drugstore";
            default:
                return "node";
        }
    }

    /** The posts as an RSS 2.0 feed: title, link, and the image as an enclosure. */
    static String rss(JsonArray posts) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>اخبار سلامت</title>");
        for (JsonElement e : posts) {
            JsonObject post = e.getAsJsonObject();
            xml.append("<item><title>").append(escape(post.get("title").getAsString()))
                    .append("</title><link>").append(escape(post.get("link").getAsString()))
                    .append("</link><enclosure url=\"").append(escape(post.get("image").getAsString()))
                    .append("\" type=\"image/jpeg\"/></item>");
        }
        return xml.append("</channel></rss>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
