/*
 * Stand-in for the driver app's back-end, which can't be had here. It answers the form posts that
 * the app sends to api_url + "drivermanage/..." with JSON, keeps drivers, sessions, shops, can
 * types, journeys, drum records and positions in memory, seeded from stubs/seed.txt, and prints
 * one line a request. Start it from the project root: java stubs/BackendStub.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class BackendStub {
    /** The port that R.string.api_url names. */
    public static final int PORT = 8089;

    public static class Driver {
        public int id;
        public String email, password, name;
        public boolean enabled;
    }

    public static class Shop {
        public int id;
        public String name, contact1, location;
        public double latitude, longitude;
    }

    public static class Journey {
        public int id, driver;
        public List<Integer> shops = new ArrayList<>();
        public boolean active = true;
        /** {latitude, longitude}, oldest first. */
        public List<double[]> positions = new ArrayList<>();
        /** {shop, can, count}: a positive count delivered, a negative one collected. */
        public List<int[]> drums = new ArrayList<>();
    }

    public final Map<Integer, Driver> drivers = new TreeMap<>();
    public final Map<Integer, Shop> shops = new TreeMap<>();
    public final Map<Integer, String> cans = new TreeMap<>();
    public final Map<String, Integer> sessions = new HashMap<>();
    public final List<Journey> journeys = new ArrayList<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        new BackendStub().start(PORT);
        System.out.println("Back-end stand-in on http://localhost:" + PORT + "/");
    }

    public BackendStub() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "seed.txt"))) {
            String[] f = line.split("\\|");
            if (f[0].equals("driver")) {
                Driver d = new Driver();
                d.id = Integer.parseInt(f[1]);
                d.email = f[2];
                d.password = f[3];
                d.name = f[4];
                d.enabled = f[5].equals("1");
                drivers.put(d.id, d);
            } else if (f[0].equals("shop")) {
                Shop s = new Shop();
                s.id = Integer.parseInt(f[1]);
                s.name = f[2];
                s.contact1 = f[3];
                s.location = f[4];
                s.latitude = Double.parseDouble(f[5]);
                s.longitude = Double.parseDouble(f[6]);
                shops.put(s.id, s);
            } else if (f[0].equals("can")) {
                cans.put(Integer.parseInt(f[1]), f[2]);
            }
        }
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/drivermanage/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/drivermanage/".length());
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        Object reply;
        try {
            reply = answer(path, form);
        } catch (RuntimeException e) {
            reply = fail("Bad request: " + e.getMessage());
        }
        String json = reply == null ? "" : json(reply);
        System.out.println("stub: " + path + " user=" + form.get("user") + " -> "
                + (json.length() > 100 ? json.substring(0, 100) + "..." : json));
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(String path, Map<String, String> f) {
        if (path.equals("login")) {
            for (Driver d : drivers.values()) {
                if (d.email.equalsIgnoreCase(f.getOrDefault("email", "")) && d.password.equals(f.get("password"))) {
                    String key = UUID.randomUUID().toString();
                    sessions.put(key, d.id);
                    return obj("status", 1, "ID", d.id, "key", key, "name", d.name, "email", d.email);
                }
            }
            return fail("Wrong email or password");
        }
        if (path.equals("save_inst_location")) {
            Journey j = journey(Integer.parseInt(f.get("user")), f.get("journey"), false);
            if (j == null) return fail("No such journey");
            j.positions.add(new double[]{Double.parseDouble(f.get("latitude")), Double.parseDouble(f.get("longitude"))});
            return obj("status", 1);
        }
        Integer user = sessions.get(f.get("key"));
        if (user == null || !String.valueOf(user).equals(f.get("user"))) return fail("Session expired, log in again");
        Driver d = drivers.get(user);
        List<Object> list = new ArrayList<>();
        switch (path) {
            case "get_me":
                for (Journey j : journeys) if (j.driver == d.id && j.active) list.add(obj("ID", j.id));
                return obj("status", 1, "user", obj("ID", d.id, "name", d.name, "email", d.email,
                        "status", d.enabled ? 1 : 0), "active_journeys", list);
            case "get_all_routes":
                String q = f.getOrDefault("qstr", "").toLowerCase();
                for (Shop s : shops.values()) {
                    if (s.name.toLowerCase().contains(q) || s.location.toLowerCase().contains(q)) {
                        list.add(obj("ID", s.id, "name", s.name, "contact1", s.contact1, "location", s.location));
                    }
                }
                return obj("status", 1, "shops", list);
            case "start_journey":
                Journey started = new Journey();
                for (String id : f.getOrDefault("shops", "").split(",")) {
                    if (id.isEmpty()) continue;
                    Shop s = shop(id);
                    if (s == null) return fail("Unknown shop " + id);
                    started.shops.add(s.id);
                }
                if (started.shops.isEmpty()) return fail("Add at least one shop to the route");
                started.id = journeys.size() + 1;
                started.driver = d.id;
                journeys.add(started);
                return obj("status", 1, "ID", started.id, "msg", "Journey started");
            case "end_journey":
                Journey ended = journey(d.id, f.get("journey"), true);
                if (ended == null) return fail("No active journey to end");
                ended.active = false;
                return obj("status", 1, "msg", "Journey ended");
            case "change_pass":
                if (!d.password.equals(f.get("password"))) return fail("Old password is wrong");
                d.password = f.get("newpassword");
                return obj("status", 1, "msg", "Password changed");
            case "pre_collect_setup":
                Journey current = journey(d.id, f.get("journey"), true);
                if (current == null) return fail("No active journey");
                for (Map.Entry<Integer, String> c : cans.entrySet()) list.add(obj("ID", c.getKey(), "name", c.getValue()));
                if (f.containsKey("shopid")) {
                    Shop s = shop(f.get("shopid"));
                    return s == null ? fail("Unknown shop") : obj("status", 1, "shop", s.name, "cans", list);
                }
                List<Shop> nearby = new ArrayList<>(shops.values());
                if (!current.positions.isEmpty()) {
                    double[] p = current.positions.get(current.positions.size() - 1);
                    double east = Math.cos(Math.toRadians(p[0]));
                    nearby.sort(Comparator.comparingDouble(s -> Math.hypot(s.latitude - p[0], (s.longitude - p[1]) * east)));
                }
                List<Object> near = new ArrayList<>();
                for (Shop s : nearby) near.add(obj("ID", s.id, "name", s.name));
                return obj("status", 1, "nearby_shops", near, "cans", list);
            default:
                if (!path.startsWith("deliver_cans/")) return null;
                Journey on = journey(d.id, f.get("journey"), true);
                Shop to = shop(f.get("ID_shop"));
                int can = Integer.parseInt(f.get("ID_can"));
                int count = Integer.parseInt(f.get("count"));
                if (on == null) return fail("No active journey");
                if (to == null || !cans.containsKey(can)) return fail("Unknown shop or can");
                on.drums.add(new int[]{to.id, can, count});
                return obj("status", 1, "msg", Math.abs(count) + " x " + cans.get(can)
                        + (path.endsWith("/1") ? " delivered to " : " collected from ") + to.name);
        }
    }

    /** The driver's journey of that ID, if it is active when active is asked. */
    private Journey journey(int driver, String id, boolean active) {
        for (Journey j : journeys) {
            if (String.valueOf(j.id).equals(id) && j.driver == driver && (j.active || !active)) return j;
        }
        return null;
    }

    private Shop shop(String id) {
        try {
            return shops.get(Integer.parseInt(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, Object> fail(String msg) {
        return obj("status", 0, "msg", msg);
    }

    private static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    private static String json(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (o instanceof Collection) {
            for (Object item : (Collection<?>) o) b.append(b.length() == 0 ? "[" : ",").append(json(item));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        if (o instanceof String) {
            return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
        }
        return String.valueOf(o);
    }
}
