// Stand-in for the app's JSON web service (used by the app's tests and for running the app locally).
// It answers the app's requests (a POST of JSON to /<request type>, see KJPDARequest) from an in-memory copy of data.json.
package server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;

public class StubServer {

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS").withResolverStyle(ResolverStyle.STRICT);

    private static final String[] VOZIDLO = {"ID", "Nazev", "Spz", "Druh", "MaTachometr", "MaMotohodiny",
            "Tachometr", "Motohodiny", "StavNadrze"};
    private static final String[] POZICE = {"VozidloID", "Misto", "Datum", "DatumGPSPlatna", "WGSDelka", "WGSSirka"};
    private static final String[] TRASA = {"ID", "VozidloID", "Vyjezd", "Prijezd", "MistoVyjezdu", "MistoPrijezdu",
            "Ukoncena", "Soukroma", "DelkaFiremni", "DelkaSoukroma", "MaxRychlost", "Ridic", "RidicID", "Ucel",
            "Zakazky", "Poznamka"};
    private static final String[] VYDAJ = {"ID", "Nazev", "Misto", "Datum", "Popis", "ServisniUkonID", "Soukromy",
            "MenaID", "SazbaDPH", "CastkaZaklad", "CastkaCelkem", "CastkaDPH", "Phm", "TypPalivaID", "TypPalivaNazev",
            "CenaLitr", "PocetLitru"};
    private static final String[] HLASENI = {"ID", "typ", "nadpis", "datum", "popis"};
    private static final String[] TRIP_TEXTS = {"Ridic", "RidicID", "Poznamka", "Zakazky", "Ucel"};
    private static final Set<String> COST_TEXTS =
            Set.of("Nazev", "Misto", "Datum", "Popis", "ServisniUkonID", "MenaID", "TypPalivaNazev");
    private static final JsonObject NOT_FOUND = new JsonObject();

    /** Reports posted to /crash/&lt;key&gt;, in arrival order. */
    public final List<JsonObject> crashReports = Collections.synchronizedList(new ArrayList<>());
    /** Bodies of the {@code log} requests, in arrival order. */
    public final List<JsonObject> logEntries = Collections.synchronizedList(new ArrayList<>());
    /** Names of the users to whom {@code heslozapomenute} "sent" a new password. */
    public final List<String> passwordResets = Collections.synchronizedList(new ArrayList<>());

    private final JsonObject data;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;

    private StubServer(int port) throws IOException {
        data = loadData();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with a fresh copy of data.json. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot start on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public void expireSessions() {
        sessions.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8780);
        System.out.println("Stub web service listening on http://127.0.0.1:" + s.port() + "/");
        Thread.currentThread().join();
    }

    private static JsonObject loadData() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("/data.json");
        if (in == null) in = Files.newInputStream(Path.of("stubs/server/data.json"));
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/geocode")) {
                reply(ex, 200, geocode(query(ex)));
            } else if (path.equals("/wms")) {
                wms(ex, query(ex));
            } else if (path.startsWith("/crash/")) {
                JsonObject report = body(ex);
                if (report != null) crashReports.add(report);
                reply(ex, report == null ? 400 : 200, report == null ? new JsonObject() : status(0));
            } else {
                JsonObject body = body(ex);
                JsonObject out = body == null ? null : answer(path.substring(1), body);
                reply(ex, body == null ? 400 : out == null ? 401 : out == NOT_FOUND ? 404 : 200,
                        out == null ? new JsonObject() : out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, new JsonObject());
        } finally {
            ex.close();
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (text.isBlank()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void reply(HttpExchange ex, int code, JsonObject out) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    /** Query parameters; keys upper-cased, a stray "amp;" (from an unescaped resource string) dropped. */
    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> m = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return m;
        for (String part : q.split("&")) {
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            if (k.startsWith("amp;")) k = k.substring(4);
            m.put(k.toUpperCase(Locale.ROOT), eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---- app requests ----

    /** The reply, or null when the request needs a session and has none (HTTP 401). */
    private JsonObject answer(String name, JsonObject body) {
        synchronized (data) {
            if (name.equals("login")) return login(body);
            if (name.equals("heslozapomenute")) return forgottenPassword(body);
            String sid = str(body, "session_id");
            String userName = sid.isEmpty() ? null : sessions.get(sid);
            JsonObject u = userName == null ? null : user(userName);
            if (u == null) return null;
            JsonObject v = owns(u, num(body, "vozidlo_id")) ? vehicle(num(body, "vozidlo_id")) : null;
            return switch (name) {
                case "odhlasit" -> {
                    sessions.remove(sid);
                    yield status(0);
                }
                case "nastaveniUzivatele" -> obj("Nastaveni", copy(u.get("Nastaveni")));
                case "heslozmena" -> {
                    String heslo = str(body, "heslo");
                    if (heslo.isEmpty()) yield obj("d", 1);
                    u.addProperty("Heslo", heslo);
                    u.addProperty("ValidniHeslo", true);
                    yield obj("d", 0);
                }
                case "seznamVozidel" -> {
                    JsonArray a = new JsonArray();
                    for (JsonElement id : arr(u, "Vozidla")) {
                        JsonObject veh = vehicle(asInt(id, 0));
                        if (veh != null) a.add(pick(veh, VOZIDLO));
                    }
                    yield obj("Vozidla", a);
                }
                case "vychoziVozidlo" -> obj("VozidloID", Math.max(0, num(u, "VychoziVozidlo")));
                case "posledniPoziceViceVozidel" -> lastPositions(u, body);
                case "ikona" -> {
                    JsonArray a = new JsonArray();
                    if (v != null) for (byte b : Png.icon(num(v, "Druh"))) a.add(b & 0xff);
                    yield obj("Data", a);
                }
                case "stavTachometru" -> v == null ? status(9)
                        : obj("Status", 0, "Stav", dbl(v, bool(v, "MaTachometr") ? "Tachometr" : "Motohodiny"));
                case "stavNadrze" -> v == null ? status(9) : obj("Status", 0, "Stav", dbl(v, "StavNadrze"));
                case "stavNadrzePosledniTrasa" -> {
                    if (v == null) yield status(9);
                    JsonObject t = lastTrip(v);
                    JsonArray tank = t == null ? new JsonArray() : arr(t, "StavyNadrze");
                    yield obj("Status", 0, "Stav",
                            tank.isEmpty() ? 0.0 : dbl(tank.get(tank.size() - 1).getAsJsonObject(), "Hodnota"));
                }
                case "setStavNadrze" -> {
                    if (v == null || num(v, "Druh") == 1) yield status(9);
                    double h = dbl(body, "hodnota");
                    if (!(h >= 0 && h <= dbl(v, "Nadrz"))) yield status(3);
                    v.addProperty("StavNadrze", h);
                    yield status(0);
                }
                case "setStavTachometru" -> {
                    if (v == null) yield status(9);
                    double h = dbl(body, "hodnota");
                    if (!(h >= 0 && h < Double.POSITIVE_INFINITY)) yield status(3);
                    v.addProperty(bool(v, "MaTachometr") ? "Tachometr" : "Motohodiny", h);
                    yield status(0);
                }
                case "posledniPozice" -> obj("Pozice", v == null ? null : position(v));
                case "posledniTrasa" -> {
                    JsonObject t = v == null ? null : lastTrip(v);
                    JsonObject out = obj("Trasa", t == null ? null : pick(t, TRASA));
                    yield t != null && bool(body, "body") ? addPoints(out, t) : out;
                }
                case "vratExterniZarizeni" -> obj("Zarizeni", v == null ? new JsonArray() : copy(arr(v, "Zarizeni")));
                case "seznamRidicu" -> obj("Seznam", copy(arr(data, "drivers")));
                case "seznamUceluTrasy" -> obj("Seznam", copy(arr(data, "tripPurposes")));
                case "seznamMen" -> obj("Seznam", copy(arr(data, "currencies")));
                case "seznamPaliv" -> obj("Seznam", v == null ? new JsonArray() : copy(arr(data, "fuels")));
                case "seznamServisnichUkonu" -> obj("Seznam", v == null ? new JsonArray() : copy(arr(data, "services")));
                case "vydaje" -> obj("VozidloID", num(body, "vozidlo_id"), "Vydaje", newestFirst(ofVehicle("costs", v), "Datum", VYDAJ));
                case "vydajVychoziHodnoty" -> data.getAsJsonObject("costDefaults").deepCopy();
                case "zapisVydaj" -> saveCost(v, body.get("vydaj"));
                case "trasy" -> obj("VozidloID", num(body, "vozidlo_id"), "Trasy", newestFirst(ofVehicle("trips", v), "Vyjezd", TRASA));
                case "zmenaTrasy" -> changeTrip(u, body);
                case "hlaseniNacist" -> obj("Hlaseni", newestFirst(objects(arr(u, "Hlaseni")), "datum", HLASENI));
                case "bodyTrasy" -> {
                    JsonObject t = byId("trips", num(body, "trasa_id"));
                    yield t == null || !owns(u, num(t, "VozidloID")) ? status(4) : addPoints(new JsonObject(), t);
                }
                case "log" -> {
                    logEntries.add(body.deepCopy());
                    yield status(0);
                }
                default -> NOT_FOUND;
            };
        }
    }

    private static JsonArray newestFirst(List<JsonObject> records, String dateKey, String[] keys) {
        records.sort(Comparator.comparing((JsonObject r) -> str(r, dateKey)).reversed());
        JsonArray a = new JsonArray();
        records.forEach(r -> a.add(pick(r, keys)));
        return a;
    }

    private JsonObject login(JsonObject body) {
        JsonObject u = user(str(body, "jmeno"));
        int code;
        if (u == null) code = 2;
        else if (!str(u, "Heslo").equals(str(body, "heslo"))) code = 1;
        else if (bool(u, "Blokovan")) code = 3;
        else if (bool(u, "FirmaBlokovana")) code = 4;
        else if (bool(u, "ZadnyTarif")) code = 5;
        else if (bool(u, "ZadnyTarifRozsireni")) code = 6;
        else code = 0;
        JsonObject out = obj("PrihlaseniVysledek", code);
        if (code == 0) {
            String sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sid, str(u, "Jmeno"));
            out.addProperty("SessionID", sid);
        }
        out.addProperty("ValidniHeslo", u != null && bool(u, "ValidniHeslo"));
        return out;
    }

    private JsonObject forgottenPassword(JsonObject body) {
        JsonObject u = user(str(body, "jmeno"));
        String email = str(body, "email").trim();
        if (u == null || email.isEmpty() || !email.equalsIgnoreCase(str(u, "Email"))) return status(1);
        passwordResets.add(str(u, "Jmeno"));
        return status(0);
    }

    private JsonObject lastPositions(JsonObject u, JsonObject body) {
        Set<Integer> ids = new LinkedHashSet<>();
        if (bool(body, "vse")) arr(u, "Vozidla").forEach(e -> ids.add(asInt(e, 0)));
        arr(body, "vozidla").forEach(e -> ids.add(asInt(e, 0)));
        JsonArray a = new JsonArray();
        for (int id : ids) {
            JsonObject p = owns(u, id) ? position(vehicle(id)) : null;
            if (p != null) a.add(p);
        }
        return obj("Pozice", a);
    }

    private JsonObject saveCost(JsonObject v, JsonElement given) {
        if (v == null) return obj("Status", 9, "Chyby", null);
        JsonObject in = given != null && given.isJsonObject() ? given.getAsJsonObject() : new JsonObject();
        JsonArray errors = new JsonArray();
        if (str(in, "Nazev").isBlank()) errors.add("Name is empty");
        double total = dbl(in, "CastkaCelkem");
        if (!(total > 0)) errors.add("Total amount must be greater than 0");
        if (!isDate(str(in, "Datum"))) errors.add("Date is not valid");
        if (listItem("currencies", str(in, "MenaID")) == null) errors.add("Unknown currency");
        if (!errors.isEmpty()) return obj("Status", 1, "Chyby", errors);
        double base = dbl(in, "CastkaZaklad"), vat = dbl(in, "CastkaDPH"), rate = dbl(in, "SazbaDPH");
        if (!(Math.abs(vat - Math.round(base * rate) / 100.0) <= 0.01 + 1e-9)
                || !(Math.abs(base + vat - total) <= 0.01 + 1e-9)) {
            return obj("Status", 18, "Chyby", null);
        }
        int vid = num(v, "ID");
        JsonObject cost = pick(in, VYDAJ);
        for (String k : VYDAJ) {
            if (cost.has(k)) continue;
            cost.add(k, k.equals("Soukromy") || k.equals("Phm") ? new JsonPrimitive(false)
                    : COST_TEXTS.contains(k) ? new JsonPrimitive("") : new JsonPrimitive(0));
        }
        cost.addProperty("VozidloID", vid);
        JsonObject fuel = listItem("fuels", str(in, "TypPalivaID"));
        if (bool(in, "Phm") && fuel != null && str(in, "TypPalivaNazev").isEmpty()) {
            cost.addProperty("TypPalivaNazev", str(fuel, "Hodnota"));
        }
        JsonArray costs = arr(data, "costs");
        int id = num(in, "ID"), max = 0;
        for (int i = 0; i < costs.size(); i++) {
            JsonObject c = costs.get(i).getAsJsonObject();
            if (id != 0 && num(c, "ID") == id && num(c, "VozidloID") == vid) {
                costs.set(i, cost);
                return obj("Status", 0, "Chyby", null);
            }
            max = Math.max(max, num(c, "ID"));
        }
        cost.addProperty("ID", max + 1);
        costs.add(cost);
        return obj("Status", 0, "Chyby", null);
    }

    private JsonObject changeTrip(JsonObject u, JsonObject body) {
        JsonObject t = byId("trips", num(body, "trasa_id"));
        if (t == null) return status(4);
        JsonObject v = vehicle(num(t, "VozidloID"));
        if (v == null || !owns(u, num(v, "ID"))) return status(5);
        if (bool(v, "Uzamcene")) return status(10);
        boolean wasPrivate = bool(t, "Soukroma");
        boolean isPrivate = body.has("Soukroma") ? bool(body, "Soukroma") : wasPrivate;
        String driverId = body.has("RidicID") ? str(body, "RidicID") : str(t, "RidicID");
        if (!bool(t, "Ukoncena") && (isPrivate != wasPrivate || !driverId.equals(str(t, "RidicID")))) return status(6);
        JsonObject driver = listItem("drivers", driverId);
        if (!driverId.isEmpty() && driver == null) return status(7);
        for (String k : TRIP_TEXTS) if (body.has(k)) t.addProperty(k, str(body, k));
        if (driver != null && str(t, "Ridic").isEmpty()) t.addProperty("Ridic", str(driver, "Hodnota"));
        if (isPrivate != wasPrivate) {
            double km = dbl(t, "DelkaFiremni") + dbl(t, "DelkaSoukroma");
            t.addProperty("DelkaFiremni", isPrivate ? 0.0 : km);
            t.addProperty("DelkaSoukroma", isPrivate ? km : 0.0);
        }
        t.addProperty("Soukroma", isPrivate);
        return status(0);
    }

    private static JsonObject addPoints(JsonObject out, JsonObject t) {
        out.addProperty("TrasaID", num(t, "ID"));
        for (String k : new String[]{"Polohy", "Otacky", "StavyNadrze"}) out.add(k, copy(arr(t, k)));
        return out;
    }

    // ---- data look-ups ----

    private JsonObject user(String name) {
        for (JsonObject u : objects(arr(data, "users"))) if (str(u, "Jmeno").equals(name)) return u;
        return null;
    }

    private static boolean owns(JsonObject u, int vehicleId) {
        if (vehicleId == 0) return false;
        for (JsonElement e : arr(u, "Vozidla")) if (asInt(e, 0) == vehicleId) return true;
        return false;
    }

    private JsonObject vehicle(int id) {
        return byId("vehicles", id);
    }

    private JsonObject byId(String list, int id) {
        for (JsonObject o : objects(arr(data, list))) if (num(o, "ID") == id) return o;
        return null;
    }

    private List<JsonObject> ofVehicle(String list, JsonObject v) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : objects(arr(data, list))) if (v != null && num(o, "VozidloID") == num(v, "ID")) out.add(o);
        return out;
    }

    private JsonObject listItem(String list, String id) {
        for (JsonObject o : objects(arr(data, list))) if (str(o, "ID").equalsIgnoreCase(id)) return o;
        return null;
    }

    private JsonObject lastTrip(JsonObject v) {
        return ofVehicle("trips", v).stream()
                .max(Comparator.comparing((JsonObject t) -> str(t, "Prijezd"))).orElse(null);
    }

    private static JsonObject position(JsonObject v) {
        JsonElement p = v.get("Pozice");
        if (p == null || !p.isJsonObject()) return null;
        JsonObject out = pick(p.getAsJsonObject(), POZICE);
        out.addProperty("VozidloID", num(v, "ID"));
        return out;
    }

    private static boolean isDate(String s) {
        try {
            return LocalDateTime.parse(s, DATE) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- plain-URL services ----

    private JsonObject geocode(Map<String, String> q) {
        double lat = parse(q.get("LAT")), lon = parse(q.get("LON"));
        if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) return obj("response", obj("error", -1));
        JsonObject best;
        synchronized (data) {
            best = objects(arr(data, "places")).stream()
                    .min(Comparator.comparingDouble(p -> Math.hypot(dbl(p, "lat") - lat, dbl(p, "lon") - lon)))
                    .orElse(null);
        }
        if (best == null) return obj("response", obj("error", -1));
        JsonArray items = new JsonArray();
        items.add(obj("city", str(best, "city"), "street", str(best, "street"), "housenumber", str(best, "housenumber")));
        return obj("response", obj("error", 0, "resultitems", items));
    }

    private static double parse(String s) {
        try {
            return s == null ? Double.NaN : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static void wms(HttpExchange ex, Map<String, String> q) throws IOException {
        double w = parse(q.get("WIDTH")), h = parse(q.get("HEIGHT"));
        // Only REQUEST, WIDTH and HEIGHT are checked here, and BBOX, LAYERS, CRS and FORMAT are
        // ignored, so every answer is the same grid as a PNG, while a WMS server's GetMap draws
        // the requested layers over the requested area in the requested format.
        if (!"GetMap".equalsIgnoreCase(q.get("REQUEST")) || !(w >= 1 && w <= 4096 && w == Math.rint(w))
                || !(h >= 1 && h <= 4096 && h == Math.rint(h))) {
            send(ex, 400, "text/plain", "REQUEST must be GetMap, WIDTH and HEIGHT 1..4096".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "image/png", Png.map((int) w, (int) h));
        }
    }

    // ---- JSON helpers ----

    private static JsonObject status(int code) {
        return obj("Status", code);
    }

    /** An object from key/value pairs; values are JsonElement, Number, Boolean, String or null. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            JsonElement e = v == null ? JsonNull.INSTANCE
                    : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v)
                    : v instanceof Boolean ? new JsonPrimitive((Boolean) v)
                    : new JsonPrimitive(v.toString());
            o.add((String) kv[i], e);
        }
        return o;
    }

    private static JsonObject pick(JsonObject src, String[] keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) if (src.has(k)) o.add(k, src.get(k).deepCopy());
        return o;
    }

    private static JsonElement copy(JsonElement e) {
        return e == null ? JsonNull.INSTANCE : e.deepCopy();
    }

    private static JsonArray arr(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject());
        return out;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static boolean bool(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    private static int num(JsonObject o, String k) {
        return asInt(o.get(k), 0);
    }

    private static int asInt(JsonElement e, int otherwise) {
        try {
            return e == null || !e.isJsonPrimitive() ? otherwise : e.getAsInt();
        } catch (RuntimeException x) {
            return otherwise;
        }
    }

    private static double dbl(JsonObject o, String k) {
        JsonElement e = o.get(k);
        try {
            return e == null || !e.isJsonPrimitive() ? Double.NaN : e.getAsDouble();
        } catch (RuntimeException x) {
            return Double.NaN;
        }
    }
}
