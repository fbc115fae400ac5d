// Stand-in server, bootstrap calls: config, cities, insurances.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** What the splash loads before home. */
class Bootstrap {
    static void register(StubServer server) {
        server.route("GET", "app/config", call -> server.data.get("config"));
        server.route("GET", "cities", call -> {
            JsonArray cities = new JsonArray();
            for (JsonElement e : server.data.getAsJsonArray("cities")) {
                JsonObject city = new JsonObject();
                city.add("id", e.getAsJsonObject().get("id"));
                city.add("city_name", e.getAsJsonObject().get("city_name"));
                cities.add(city);
            }
            return cities;
        });
        server.route("GET", "insurances", call -> server.data.get("insurances"));
    }
}
