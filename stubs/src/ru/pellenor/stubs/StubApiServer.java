// Stand-in for the PELLENOR site's API, which cannot be had here (README.md, "Stand-ins").
package ru.pellenor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the PELLENOR site's API, which cannot be had here: a plain HTTP server on loopback
 * that answers the calls the app makes, from stubs/seed.json and from what the app sent before.
 * All state is in memory. Start it by itself with the port as the argument (see README.md).
 */
public final class StubApiServer {
    private static final Pattern EVENT = Pattern.compile("/api/app/events/(\\d+)");
    private static final Pattern PARTICIPANTS = Pattern.compile("/api/app/events/(\\d+)/participants");
    private static final Pattern FOLLOW = Pattern.compile("/api/app/feed/follows/(\\d+)");
    private static final Pattern POST = Pattern.compile("/api/app/feed/posts/([\\w-]+)");
    private static final Pattern PUBLISH = Pattern.compile("/api/app/feed/rides/([\\w-]+)/publish");
    private static final Pattern RIDE_MEDIA = Pattern.compile("/api/app/feed/rides/([\\w-]+)/media");
    private static final Pattern MEDIA = Pattern.compile("/media/([\\w-]+)");
    private static final Pattern PROTOCOL_EVENT = Pattern.compile("/api/app/protocols/events/(\\d+)");
    private static final Pattern PROTOCOL_RACE = Pattern.compile("/api/app/protocols/events/(\\d+)/races/(\\d+)/results");
    private static final Pattern SERIES = Pattern.compile("/api/app/protocols/results/([a-z0-9-]+)");
    private static final Pattern ARCHIVE = Pattern.compile("/api/app/protocols/archives/([a-z0-9-]+)");
    private static final Pattern ARCHIVE_TABLE = Pattern.compile("/api/app/protocols/archives/([a-z0-9-]+)/(\\d+)/(\\d+)");
    static final int MEDIA_PER_RIDE = 10;
    static final int MEDIA_MAX_BYTES = 25 * 1024 * 1024;
    static final int POSTS_PER_DAY = 10;

    private final JSONObject seed;
    private final LocalDate today = LocalDate.now();
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<JSONObject> posts = new ArrayList<>();
    private final Map<String, byte[]> mediaBytes = new HashMap<>();
    private final Map<String, String> mediaTypes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private int nextId = 1;

    public StubApiServer(JSONObject seed) throws Exception {
        this.seed = seed;
        for (JSONObject account : objects(seed.getJSONArray("accounts"))) {
            accounts.put(account.getString("email"), account);
            for (JSONObject ride : objects(account.getJSONArray("rides"))) {
                ride.put("startedAt", instant(ride.getInt("daysAgo")));
                for (JSONObject file : objects(ride.getJSONArray("media"))) {
                    String id = "m" + nextId++;
                    mediaBytes.put(id, Base64.getDecoder().decode((String) file.remove("base64")));
                    mediaTypes.put(id, file.getString("contentType"));
                    file.put("id", id);
                }
            }
        }
        for (JSONObject post : objects(seed.getJSONArray("posts"))) posts.add(post.put("at", instant(post.getInt("daysAgo"))));
    }

    /** Loads stubs/seed.json from the class path, or from the working folder. */
    public static JSONObject loadSeed() throws Exception {
        InputStream input = StubApiServer.class.getResourceAsStream("/seed.json");
        if (input == null) input = new java.io.FileInputStream("stubs/seed.json");
        try (InputStream in = input) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = new StubApiServer(loadSeed()).start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in API on http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Reply reply;
            synchronized (this) {
                reply = route(exchange);
            }
            byte[] body = reply.bytes != null ? reply.bytes : reply.json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            if (reply.cookie != null) exchange.getResponseHeaders().add("Set-Cookie", reply.cookie);
            exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception error) {
            byte[] body = "{\"error\":\"server_error\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher m;
        if (method.equals("GET") && path.equals("/api/app/events")) return calendar(query);
        if (method.equals("GET") && (m = EVENT.matcher(path)).matches()) return detail(Long.parseLong(m.group(1)));
        if (method.equals("GET") && (m = PARTICIPANTS.matcher(path)).matches()) return participants(Long.parseLong(m.group(1)), query);
        if (method.equals("GET") && path.equals("/api/search")) return search(query);
        if (method.equals("GET") && path.startsWith("/api/app/protocols")) return protocols(path, query);
        if (method.equals("GET") && (m = MEDIA.matcher(path)).matches()) {
            byte[] bytes = mediaBytes.get(m.group(1));
            return bytes == null ? error(404, "not_found") : new Reply(200, mediaTypes.get(m.group(1)), bytes);
        }
        if (method.equals("POST") && path.equals("/api/app/auth/email")) {
            boolean known = accounts.containsKey(body(exchange).optString("email").trim().toLowerCase(Locale.ROOT));
            return new Reply(known ? 200 : 404, new JSONObject().put("", known));
        }
        if (method.equals("POST") && path.equals("/api/app/auth/session")) return signIn(body(exchange));

        JSONObject account = account(exchange);
        if (path.startsWith("/api/app/feed") || path.startsWith("/api/account")) {
            if (account == null) return error(401, "unauthorized");
        } else {
            return error(404, "not_found");
        }
        if (method.equals("GET") && path.equals("/api/app/feed")) return feed(account, exchange.getRequestHeaders().getFirst("Host"));
        if (method.equals("GET") && path.equals("/api/app/feed/my-rides")) return myRides(account);
        if (method.equals("GET") && path.equals("/api/app/feed/racers")) return racers(account, query.getOrDefault("q", ""));
        if (method.equals("POST") && path.equals("/api/app/feed/follows")) return follow(account, body(exchange).optInt("racerId"));
        if (method.equals("DELETE") && (m = FOLLOW.matcher(path)).matches()) {
            JSONArray following = account.getJSONArray("following");
            for (int i = following.length() - 1; i >= 0; i--) if (following.getInt(i) == Integer.parseInt(m.group(1))) following.remove(i);
            return ok();
        }
        if (method.equals("POST") && path.equals("/api/app/feed/posts")) return publishPost(account, body(exchange).optString("body").trim());
        if (method.equals("DELETE") && (m = POST.matcher(path)).matches()) {
            String id = m.group(1);
            boolean removed = account.getInt("racerId") > 0 && posts.removeIf(post ->
                post.optString("id").equals(id) && post.optInt("racerId") == account.optInt("racerId"));
            return removed ? ok() : error(404, "not_found");
        }
        if ((m = PUBLISH.matcher(path)).matches() && (method.equals("POST") || method.equals("DELETE"))) {
            JSONObject ride = ride(account, m.group(1));
            if (ride == null) return error(404, "not_found");
            if (account.getInt("racerId") <= 0) return error(403, "racer_profile_required");
            ride.put("published", method.equals("POST"));
            return ok();
        }
        if (method.equals("PUT") && (m = RIDE_MEDIA.matcher(path)).matches()) return upload(exchange, account, m.group(1));
        if (method.equals("GET") && path.equals("/api/account/intervals/status")) {
            JSONObject intervals = account.optJSONObject("intervals");
            return new Reply(200, new JSONObject().put("connected", intervals != null)
                .put("athleteId", intervals == null ? JSONObject.NULL : intervals.getString("athleteId")));
        }
        if (method.equals("POST") && path.equals("/api/account/intervals")) {
            JSONObject sent = body(exchange);
            String athlete = sent.optString("athleteId");
            String key = sent.optString("apiKey");
            if (!athlete.matches("[0-9]{1,12}") || key.trim().length() < 10) return error(400, "invalid_credentials");
            account.put("intervals", new JSONObject().put("athleteId", athlete).put("apiKey", key));
            return ok();
        }
        if (method.equals("DELETE") && path.equals("/api/account/intervals")) {
            account.put("intervals", JSONObject.NULL);
            return ok();
        }
        if (method.equals("GET") && path.equals("/api/account/trainer-profile")) return trainer(account);
        if (method.equals("PUT") && path.equals("/api/account/trainer-profile")) return saveTrainer(account, body(exchange));
        return error(404, "not_found");
    }

    // Calendar and event cards

    private Reply calendar(Map<String, String> query) throws Exception {
        boolean past = "past".equals(query.get("period"));
        List<JSONObject> period = new ArrayList<>();
        for (JSONObject event : objects(seed.getJSONArray("events"))) {
            if (past == date(event).isBefore(today)) period.add(event);
        }
        Comparator<JSONObject> byDate = Comparator.comparing(this::date);
        period.sort(past ? byDate.reversed() : byDate);
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject event : period) {
            JSONObject city = find(seed.getJSONArray("cities"), "slug", event.getString("city"));
            if (query.containsKey("month") && !date(event).toString().startsWith(query.get("month") + "-")) continue;
            if (query.containsKey("year") && date(event).getYear() != Integer.parseInt(query.get("year"))) continue;
            if (query.containsKey("category") && !strings(event.getJSONArray("categories")).contains(query.get("category"))) continue;
            if (query.containsKey("organizer") && !event.getString("organizer").equals(query.get("organizer"))) continue;
            if (query.containsKey("district") && !city.getString("district").equals(query.get("district"))) continue;
            if (query.containsKey("region") && !city.getString("region").equals(query.get("region"))) continue;
            if (query.containsKey("city") && !event.getString("city").equals(query.get("city"))) continue;
            matching.add(event);
        }
        int limit = Math.max(1, Math.min(100, intParam(query, "limit", 30)));
        int offset = Math.max(0, intParam(query, "offset", 0));
        JSONArray events = new JSONArray();
        for (int i = offset; i < Math.min(matching.size(), offset + limit); i++) events.put(listing(matching.get(i)));
        boolean more = offset + limit < matching.size();

        Set<String> categories = new LinkedHashSet<>(), organizers = new LinkedHashSet<>(), cities = new LinkedHashSet<>();
        Map<Integer, Integer> years = new LinkedHashMap<>();
        for (JSONObject event : period) {
            categories.addAll(strings(event.getJSONArray("categories")));
            organizers.add(event.getString("organizer"));
            cities.add(event.getString("city"));
            years.merge(date(event).getYear(), 1, Integer::sum);
        }
        JSONArray districts = new JSONArray(), regions = new JSONArray(), cityOptions = new JSONArray();
        Set<String> seenDistricts = new LinkedHashSet<>(), seenRegions = new LinkedHashSet<>();
        for (String slug : cities) {
            JSONObject city = find(seed.getJSONArray("cities"), "slug", slug);
            cityOptions.put(new JSONObject().put("slug", slug).put("name", city.getString("name")));
            if (seenRegions.add(city.getString("region"))) regions.put(new JSONObject().put("name", city.getString("region")));
            if (seenDistricts.add(city.getString("district"))) {
                districts.put(new JSONObject(find(seed.getJSONArray("districts"), "slug", city.getString("district")).toString()));
            }
        }
        JSONArray pastYears = new JSONArray();
        if (past) {
            for (Map.Entry<Integer, Integer> year : years.entrySet()) {
                pastYears.put(new JSONObject().put("year", String.valueOf(year.getKey())).put("total", year.getValue()));
            }
        }
        JSONObject filters = new JSONObject()
            .put("categories", pick(seed.getJSONArray("categories"), "slug", categories))
            .put("organizers", pick(seed.getJSONArray("organizers"), "key", organizers))
            .put("geography", new JSONObject().put("districts", districts).put("regions", regions).put("cities", cityOptions))
            .put("pastYears", pastYears);
        return new Reply(200, new JSONObject().put("events", events)
            .put("page", new JSONObject().put("offset", offset).put("nextOffset", more ? offset + limit : JSONObject.NULL).put("hasMore", more))
            .put("filters", filters));
    }

    private JSONObject listing(JSONObject event) throws Exception {
        JSONObject details = seed.getJSONObject("details").optJSONObject(String.valueOf(event.getLong("id")));
        JSONObject item = new JSONObject()
            .put("id", event.getLong("id"))
            .put("title", event.getString("title"))
            .put("startDate", date(event).toString())
            .put("startTime", event.getString("startTime"))
            .put("city", find(seed.getJSONArray("cities"), "slug", event.getString("city")).getString("name"))
            .put("location", event.getString("location"))
            .put("organizer", find(seed.getJSONArray("organizers"), "key", event.getString("organizer")).getString("label"))
            .put("categories", pick(seed.getJSONArray("categories"), "slug", strings(event.getJSONArray("categories"))));
        if (details != null) item.put("participantsCount", details.getJSONArray("participants").length());
        return item;
    }

    private Reply detail(long id) throws Exception {
        JSONObject event = find(seed.getJSONArray("events"), "id", id);
        if (event == null) return error(404, "not_found");
        JSONObject details = seed.getJSONObject("details").optJSONObject(String.valueOf(id));
        if (details == null) details = new JSONObject().put("description", new JSONArray()).put("distances", new JSONArray())
            .put("program", new JSONArray()).put("groups", new JSONArray()).put("participants", new JSONArray());
        JSONObject card = listing(event)
            .put("canonicalUrl", "https://events.example/events/" + id)
            .put("endDate", date(event).plusDays(event.getInt("length") - 1).toString());
        card.remove("participantsCount");
        JSONArray description = new JSONArray(), distances = new JSONArray(), program = new JSONArray(), groups = new JSONArray();
        for (String text : strings(details.getJSONArray("description"))) description.put(new JSONObject().put("type", "text").put("text", text));
        for (String title : strings(details.getJSONArray("distances"))) distances.put(new JSONObject().put("title", title));
        for (int i = 0; i < details.getJSONArray("program").length(); i++) {
            JSONArray row = details.getJSONArray("program").getJSONArray(i);
            program.put(new JSONObject().put("time", row.getString(0)).put("title", row.getString(1)));
        }
        for (JSONObject group : objects(details.getJSONArray("groups"))) groups.put(new JSONObject(group.toString()));
        boolean upcoming = !date(event).isBefore(today);
        JSONObject registration = details.optJSONObject("registration");
        if (registration == null) {
            registration = upcoming
                ? new JSONObject().put("mode", "internal").put("state", "open").put("url", "/events/" + id + "#registration")
                : new JSONObject().put("mode", "internal").put("state", "closed").put("url", JSONObject.NULL);
        }
        JSONObject protocolEvent = find(seed.getJSONObject("protocols").getJSONArray("events"), "eventId", id);
        JSONObject protocol;
        if (protocolEvent == null) {
            protocol = new JSONObject().put("status", "empty").put("hasResults", false).put("races", new JSONArray())
                .put("resultCount", JSONObject.NULL).put("url", JSONObject.NULL);
        } else {
            JSONArray races = new JSONArray();
            int count = 0;
            for (JSONObject race : objects(protocolEvent.getJSONArray("races"))) {
                races.put(new JSONObject().put("id", race.getInt("id")).put("title", race.getString("title")));
                count += race.getJSONArray("results").length();
            }
            protocol = new JSONObject().put("status", "available").put("hasResults", true).put("races", races)
                .put("resultCount", count).put("url", "/events/" + id + "/protocol");
        }
        boolean listed = details.getJSONArray("participants").length() > 0;
        return new Reply(200, new JSONObject()
            .put("event", card)
            .put("description", description)
            .put("distances", distances)
            .put("program", program)
            .put("schedule", new JSONObject().put("status", groups.length() > 0 ? "available" : "empty").put("items", groups))
            .put("links", details.optJSONArray("links") == null ? new JSONArray() : details.getJSONArray("links"))
            .put("media", new JSONObject().put("videos", new JSONArray())
                .put("albums", new JSONObject().put("status", "empty").put("items", new JSONArray())))
            .put("registration", registration)
            .put("protocol", protocol)
            .put("participants", new JSONObject().put("status", listed ? "available" : "empty")
                .put("url", listed ? "/events/" + id + "#participants" : JSONObject.NULL)));
    }

    private Reply participants(long id, Map<String, String> query) throws Exception {
        if (find(seed.getJSONArray("events"), "id", id) == null) return error(404, "not_found");
        JSONObject details = seed.getJSONObject("details").optJSONObject(String.valueOf(id));
        JSONArray rows = details == null ? new JSONArray() : details.getJSONArray("participants");
        JSONArray groupList = details == null ? new JSONArray() : details.getJSONArray("groups");
        String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        String category = query.getOrDefault("category", "").toLowerCase(Locale.ROOT);
        String startGroup = query.getOrDefault("startGroup", "");
        List<JSONObject> people = new ArrayList<>();
        int ungrouped = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            JSONObject person = new JSONObject().put("bibNumber", row.getString(0)).put("name", row.getString(1))
                .put("team", row.getString(2)).put("city", row.getString(3)).put("distance", row.getString(4))
                .put("ageCategory", row.getString(5)).put("position", i + 1);
            JSONObject group = find(groupList, "id", row.getString(6));
            if (group != null) {
                person.put("startGroup", new JSONObject().put("id", group.getString("id")).put("title", group.getString("title"))
                    .put("startTime", group.getString("startTime")));
            } else {
                ungrouped++;
            }
            String text = (row.getString(0) + " " + row.getString(1) + " " + row.getString(2) + " " + row.getString(3)).toLowerCase(Locale.ROOT);
            String kind = (row.getString(4) + " " + row.getString(5)).toLowerCase(Locale.ROOT);
            if (!text.contains(search) || !kind.contains(category)) continue;
            if (!startGroup.isEmpty() && (group == null || !startGroup.equals(group.getString("id")))) continue;
            people.add(person);
        }
        String sort = query.getOrDefault("sort", "default");
        if (!sort.equals("default")) {
            Comparator<JSONObject> order = sort.equals("position")
                ? Comparator.comparingInt(person -> person.optInt("position"))
                : Comparator.comparing(person -> person.optString(sort).toLowerCase(Locale.ROOT));
            people.sort("desc".equals(query.get("order")) ? order.reversed() : order);
        }
        JSONArray groups = new JSONArray();
        for (JSONObject group : objects(groupList)) {
            groups.put(new JSONObject().put("id", group.getString("id")).put("title", group.getString("title")).put("startTime", group.getString("startTime")));
        }
        Reply reply = page("participants", people, query, 50, 100);
        reply.json.put("section", new JSONObject().put("status", rows.length() > 0 ? "available" : "empty"))
            .put("groups", groups).put("ungroupedCount", ungrouped);
        return reply;
    }

    // Protocols

    private Reply protocols(String path, Map<String, String> query) throws Exception {
        JSONObject protocols = seed.getJSONObject("protocols");
        Matcher m;
        if (path.equals("/api/app/protocols")) {
            String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
            List<JSONObject> items = new ArrayList<>();
            for (JSONObject entry : objects(protocols.getJSONArray("events"))) {
                JSONObject event = find(seed.getJSONArray("events"), "id", entry.getLong("eventId"));
                if (!event.getString("title").toLowerCase(Locale.ROOT).contains(search)) continue;
                if (query.containsKey("category") && !strings(event.getJSONArray("categories")).contains(query.get("category"))) continue;
                if (query.containsKey("year") && date(event).getYear() != Integer.parseInt(query.get("year"))) continue;
                items.add(new JSONObject().put("type", "event").put("id", event.getLong("id")).put("title", event.getString("title"))
                    .put("date", date(event).toString()).put("url", "/events/" + event.getLong("id") + "/protocol"));
            }
            for (JSONObject archive : objects(protocols.getJSONArray("archives"))) {
                JSONArray years = new JSONArray();
                for (JSONObject year : objects(archive.getJSONArray("years"))) years.put(year.getInt("year"));
                if (!archive.getString("title").toLowerCase(Locale.ROOT).contains(search)) continue;
                if (query.containsKey("category") && !archive.getString("category").equals(query.get("category"))) continue;
                if (query.containsKey("year") && !has(years, query.get("year"))) continue;
                items.add(new JSONObject().put("type", "archive").put("slug", archive.getString("slug"))
                    .put("title", archive.getString("title")).put("years", years).put("url", "/results/" + archive.getString("slug")));
            }
            return page("items", items, query);
        }
        if ((m = PROTOCOL_RACE.matcher(path)).matches()) {
            JSONObject entry = find(protocols.getJSONArray("events"), "eventId", Long.parseLong(m.group(1)));
            JSONObject race = entry == null ? null : find(entry.getJSONArray("races"), "id", Long.parseLong(m.group(2)));
            return race == null ? error(404, "not_found") : page("results", results(race.getJSONArray("results"), query), query);
        }
        if ((m = PROTOCOL_EVENT.matcher(path)).matches()) {
            JSONObject entry = find(protocols.getJSONArray("events"), "eventId", Long.parseLong(m.group(1)));
            if (entry == null) return error(404, "not_found");
            JSONObject event = find(seed.getJSONArray("events"), "id", entry.getLong("eventId"));
            JSONArray races = new JSONArray();
            for (JSONObject race : objects(entry.getJSONArray("races"))) {
                races.put(new JSONObject().put("id", race.getInt("id")).put("title", race.getString("title"))
                    .put("resultCount", race.getJSONArray("results").length()));
            }
            return new Reply(200, new JSONObject().put("type", "event").put("races", races)
                .put("event", new JSONObject().put("id", event.getLong("id")).put("title", event.getString("title")).put("date", date(event).toString())));
        }
        if ((m = ARCHIVE_TABLE.matcher(path)).matches()) {
            JSONObject archive = find(protocols.getJSONArray("archives"), "slug", m.group(1));
            JSONObject year = archive == null ? null : find(archive.getJSONArray("years"), "year", Long.parseLong(m.group(2)));
            int index = Integer.parseInt(m.group(3));
            if (year == null || index >= year.getJSONArray("tables").length()) return error(404, "not_found");
            return page("results", results(year.getJSONArray("tables").getJSONObject(index).getJSONArray("results"), query), query);
        }
        boolean series = (m = SERIES.matcher(path)).matches();
        if (series || (m = ARCHIVE.matcher(path)).matches()) {
            JSONObject archive = find(protocols.getJSONArray("archives"), "slug", m.group(1));
            if (archive == null) return error(404, "not_found");
            JSONArray years = new JSONArray(), races = new JSONArray();
            for (JSONObject year : objects(archive.getJSONArray("years"))) {
                JSONArray tables = new JSONArray();
                for (int i = 0; i < year.getJSONArray("tables").length(); i++) {
                    JSONObject table = year.getJSONArray("tables").getJSONObject(i);
                    JSONObject summary = new JSONObject().put("year", year.getInt("year")).put("index", i)
                        .put("title", table.getString("title")).put("resultCount", table.getJSONArray("results").length());
                    tables.put(summary);
                    races.put(summary);
                }
                years.put(new JSONObject().put("year", year.getInt("year")).put("tables", tables));
            }
            if (!series) return new Reply(200, new JSONObject().put("title", archive.getString("title")).put("years", years));
            return new Reply(200, new JSONObject().put("type", "archive-event").put("races", races)
                .put("event", new JSONObject().put("id", archive.getString("slug")).put("title", archive.getString("title"))));
        }
        return error(404, "not_found");
    }

    private List<JSONObject> results(JSONArray rows, Map<String, String> query) throws Exception {
        String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
        List<JSONObject> results = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            if (!(row.getString(1) + " " + row.getString(2)).toLowerCase(Locale.ROOT).contains(search)) continue;
            if (query.containsKey("category") && !row.getString(3).equals(query.get("category"))) continue;
            results.add(new JSONObject().put("position", row.getInt(0)).put("name", row.getString(1))
                .put("team", row.getString(2)).put("category", row.getString(3)).put("time", row.getString(4)));
        }
        return results;
    }

    private Reply page(String key, List<JSONObject> all, Map<String, String> query) throws Exception {
        return page(key, all, query, 20, 50);
    }

    private Reply page(String key, List<JSONObject> all, Map<String, String> query, int fallbackLimit, int maxLimit) throws Exception {
        int limit = Math.max(1, Math.min(maxLimit, intParam(query, "limit", fallbackLimit)));
        int offset = Math.max(0, intParam(query, "offset", 0));
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) items.put(all.get(i));
        boolean more = offset + limit < all.size();
        return new Reply(200, new JSONObject().put(key, items).put("page", new JSONObject().put("limit", limit)
            .put("offset", offset).put("totalCount", all.size()).put("hasMore", more).put("nextOffset", more ? offset + limit : JSONObject.NULL)));
    }

    // Site search

    private Reply search(Map<String, String> query) throws Exception {
        String q = query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        int limit = Math.max(1, Math.min(50, intParam(query, "limit", 20)));
        JSONArray items = new JSONArray();
        if (q.length() >= 2) {
            for (JSONObject entry : objects(seed.getJSONArray("search"))) {
                String text = (entry.getString("title") + " " + entry.getString("subtitle") + " " + entry.getString("keywords")).toLowerCase(Locale.ROOT);
                if (text.contains(q) && items.length() < limit) {
                    items.put(new JSONObject().put("url", entry.getString("url")).put("typeLabel", entry.getString("typeLabel"))
                        .put("title", entry.getString("title")).put("subtitle", entry.getString("subtitle")));
                }
            }
            for (JSONObject event : objects(seed.getJSONArray("events"))) {
                String url = "/events/" + event.getLong("id");
                if (event.getString("title").toLowerCase(Locale.ROOT).contains(q) && items.length() < limit
                    && !items.toString().contains("\"" + url + "\"")) {
                    items.put(new JSONObject().put("url", url).put("typeLabel", "Гонка").put("title", event.getString("title"))
                        .put("subtitle", date(event).toString()));
                }
            }
        }
        return new Reply(200, new JSONObject().put("items", items)
            .put("moreUrl", "/search?q=" + URLEncoder.encode(q, StandardCharsets.UTF_8).replace("+", "%20")));
    }

    // Sign-in

    private Reply signIn(JSONObject sent) throws Exception {
        JSONObject account = accounts.get(sent.optString("email").trim().toLowerCase(Locale.ROOT));
        if (account == null || !account.getString("password").equals(sent.optString("password"))) {
            return new Reply(401, new JSONObject().put("", false));
        }
        byte[] id = new byte[24];
        random.nextBytes(id);
        String session = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
        sessions.put(session, account.getString("email"));
        Reply reply = new Reply(200, new JSONObject().put("", true));
        reply.cookie = "landing_session_id=" + session + "; Path=/; HttpOnly";
        return reply;
    }

    private JSONObject account(HttpExchange exchange) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("landing_session_id") && sessions.containsKey(pair[1])) {
                return accounts.get(sessions.get(pair[1]));
            }
        }
        return null;
    }

    // Feed

    private Reply feed(JSONObject account, String host) throws Exception {
        int own = account.getInt("racerId");
        Set<Integer> following = new LinkedHashSet<>();
        for (int i = 0; i < account.getJSONArray("following").length(); i++) following.add(account.getJSONArray("following").getInt(i));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject post : posts) {
            int racer = post.getInt("racerId");
            if (racer != own && !following.contains(racer)) continue;
            items.add(new JSONObject().put("type", "post").put("id", post.getString("id")).put("racerId", racer)
                .put("author", racerName(racer)).put("at", post.getString("at")).put("body", post.getString("body")).put("own", racer == own));
        }
        for (JSONObject other : accounts.values()) {
            int racer = other.getInt("racerId");
            if (racer <= 0 || !following.contains(racer)) continue;
            for (JSONObject ride : objects(other.getJSONArray("rides"))) {
                if (!ride.getBoolean("published")) continue;
                JSONArray media = new JSONArray();
                for (JSONObject file : objects(ride.getJSONArray("media"))) {
                    media.put(new JSONObject().put("type", file.getString("type")).put("url", "http://" + host + "/media/" + file.getString("id")));
                }
                items.add(new JSONObject().put("type", "ride").put("id", ride.getString("id")).put("racerId", racer)
                    .put("author", racerName(racer)).put("at", ride.getString("startedAt")).put("distanceM", ride.getDouble("distanceM"))
                    .put("durationSec", ride.getInt("durationSec")).put("media", media));
            }
        }
        for (JSONObject racer : objects(seed.getJSONArray("racers"))) {
            if (!following.contains(racer.getInt("id"))) continue;
            for (JSONObject result : objects(racer.getJSONArray("results"))) {
                items.add(new JSONObject(result.toString()).put("type", "result").put("racerId", racer.getInt("id"))
                    .put("author", racer.getString("name")).put("at", instant(result.getInt("daysAgo"))));
            }
        }
        items.sort(Comparator.comparing((JSONObject item) -> item.optString("at")).reversed());
        JSONArray follows = new JSONArray();
        for (int racer : following) follows.put(new JSONObject().put("racerId", racer).put("name", racerName(racer)));
        return new Reply(200, new JSONObject().put("ownRacerId", own).put("items", new JSONArray(items)).put("following", follows));
    }

    private Reply myRides(JSONObject account) throws Exception {
        JSONArray rides = new JSONArray();
        for (JSONObject ride : objects(account.getJSONArray("rides"))) {
            rides.put(new JSONObject().put("id", ride.getString("id")).put("startedAt", ride.getString("startedAt"))
                .put("distanceM", ride.getDouble("distanceM")).put("durationSec", ride.getInt("durationSec"))
                .put("published", ride.getBoolean("published")).put("mediaCount", ride.getJSONArray("media").length()));
        }
        return new Reply(200, new JSONObject().put("rides", rides));
    }

    private Reply racers(JSONObject account, String q) throws Exception {
        String needle = q.trim().toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        if (needle.length() >= 2) {
            for (JSONObject racer : objects(seed.getJSONArray("racers"))) {
                int id = racer.getInt("id");
                if (id == account.getInt("racerId") || !racer.getString("name").toLowerCase(Locale.ROOT).contains(needle)) continue;
                found.put(new JSONObject().put("id", id).put("name", racer.getString("name"))
                    .put("following", has(account.getJSONArray("following"), id)));
            }
        }
        return new Reply(200, new JSONObject().put("racers", found));
    }

    private Reply follow(JSONObject account, int racerId) throws Exception {
        if (find(seed.getJSONArray("racers"), "id", racerId) == null || racerId == account.getInt("racerId")) return error(404, "not_found");
        JSONArray following = account.getJSONArray("following");
        if (!has(following, racerId)) following.put(racerId);
        return ok();
    }

    private Reply publishPost(JSONObject account, String text) throws Exception {
        int racer = account.getInt("racerId");
        if (racer <= 0) return error(403, "racer_profile_required");
        if (text.isEmpty() || text.length() > 2000) return error(400, "invalid_body");
        String dayAgo = Instant.now().minus(1, ChronoUnit.DAYS).toString();
        long recent = posts.stream().filter(post -> post.optInt("racerId") == racer && post.optString("at").compareTo(dayAgo) > 0).count();
        if (recent >= POSTS_PER_DAY) return error(429, "daily_limit");
        JSONObject post = new JSONObject().put("id", "post-" + nextId++).put("racerId", racer).put("body", text).put("at", Instant.now().toString());
        posts.add(post);
        return new Reply(201, new JSONObject().put("ok", true).put("post", post));
    }

    private Reply upload(HttpExchange exchange, JSONObject account, String rideId) throws Exception {
        JSONObject ride = ride(account, rideId);
        if (ride == null) return error(404, "not_found");
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !(type.startsWith("image/") || type.startsWith("video/"))) return error(415, "unsupported_media_type");
        if (ride.getJSONArray("media").length() >= MEDIA_PER_RIDE) return error(409, "media_limit_reached");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        long total = 0;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            // The whole body is read, so the client gets the answer after sending all of it.
            while ((read = in.read(buffer)) >= 0) {
                total += read;
                if (total <= MEDIA_MAX_BYTES) bytes.write(buffer, 0, read);
            }
        }
        if (total > MEDIA_MAX_BYTES) return error(413, "file_too_large");
        String name;
        try {
            name = new String(Base64.getUrlDecoder().decode(exchange.getRequestHeaders().getFirst("X-File-Name")), StandardCharsets.UTF_8);
        } catch (Exception invalid) {
            return error(400, "invalid_file_name");
        }
        String id = "m" + nextId++;
        mediaBytes.put(id, bytes.toByteArray());
        mediaTypes.put(id, type);
        JSONObject media = new JSONObject().put("id", id).put("type", type.startsWith("image/") ? "image" : "video")
            .put("name", name).put("contentType", type).put("size", bytes.size());
        ride.getJSONArray("media").put(media);
        return new Reply(201, new JSONObject().put("media", new JSONObject(media.toString())
            .put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/media/" + id)));
    }

    private JSONObject ride(JSONObject account, String id) throws Exception {
        return find(account.getJSONArray("rides"), "id", id);
    }

    // Account settings

    private Reply trainer(JSONObject account) throws Exception {
        JSONObject saved = account.optJSONObject("trainer");
        String source = saved != null && !saved.isNull("ftp") ? "saved" : account.optJSONObject("intervals") != null ? "intervals" : null;
        return new Reply(200, new JSONObject().put("profile", new JSONObject()
            .put("saved", saved == null ? JSONObject.NULL : saved)
            .put("sources", new JSONObject().put("ftp", source == null ? JSONObject.NULL : source))));
    }

    private Reply saveTrainer(JSONObject account, JSONObject sent) throws Exception {
        Object ftp = sent.opt("ftp");
        Object weight = sent.opt("weight");
        boolean ftpValid = ftp == null || ftp == JSONObject.NULL
            || ftp instanceof Number && ((Number) ftp).doubleValue() % 1 == 0 && ((Number) ftp).intValue() >= 50 && ((Number) ftp).intValue() <= 600;
        boolean weightValid = weight == null || weight == JSONObject.NULL
            || weight instanceof Number && ((Number) weight).doubleValue() >= 35 && ((Number) weight).doubleValue() <= 180;
        if (!ftpValid || !weightValid) return error(400, "out_of_range");
        boolean empty = (ftp == null || ftp == JSONObject.NULL) && (weight == null || weight == JSONObject.NULL);
        account.put("trainer", empty ? JSONObject.NULL : new JSONObject()
            .put("ftp", ftp == null ? JSONObject.NULL : ftp).put("weight", weight == null ? JSONObject.NULL : weight));
        return ok();
    }

    // Helpers

    private String racerName(int id) throws Exception {
        JSONObject racer = find(seed.getJSONArray("racers"), "id", id);
        return racer == null ? "Гонщик" : racer.getString("name");
    }

    private LocalDate date(JSONObject event) {
        return today.plusDays(event.optInt("inDays"));
    }

    private String instant(int daysAgo) throws Exception {
        return Instant.now().minus(daysAgo, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.isBlank() ? new JSONObject() : new JSONObject(text);
        } catch (org.json.JSONException invalid) {
            return new JSONObject();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null) return values;
        for (String part : raw.split("&")) {
            String[] pair = part.split("=", 2);
            if (pair[0].isEmpty()) continue;
            values.putIfAbsent(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                pair.length < 2 ? "" : URLDecoder.decode(pair[1].replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static int intParam(Map<String, String> query, String key, int fallback) {
        try {
            return Integer.parseInt(query.getOrDefault(key, String.valueOf(fallback)));
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    private static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    private static JSONObject find(JSONArray array, String key, Object value) throws Exception {
        Predicate<JSONObject> match = item -> String.valueOf(item.opt(key)).equals(String.valueOf(value));
        for (JSONObject item : objects(array)) if (match.test(item)) return item;
        return null;
    }

    private static boolean has(JSONArray array, Object value) {
        for (int i = 0; i < array.length(); i++) if (String.valueOf(array.opt(i)).equals(String.valueOf(value))) return true;
        return false;
    }

    private static JSONArray pick(JSONArray options, String key, Iterable<String> values) throws Exception {
        JSONArray picked = new JSONArray();
        for (String value : values) {
            JSONObject option = find(options, key, value);
            if (option != null) picked.put(new JSONObject(option.toString()));
        }
        return picked;
    }

    private static Reply ok() throws Exception {
        return new Reply(200, new JSONObject().put("ok", true));
    }

    private static Reply error(int status, String code) throws Exception {
        return new Reply(status, new JSONObject().put("ok", false).put("error", code));
    }

    private static final class Reply {
        final int status;
        final String type;
        final JSONObject json;
        final byte[] bytes;
        String cookie;

        Reply(int status, JSONObject json) {
            this.status = status;
            this.type = "application/json; charset=utf-8";
            this.json = json;
            this.bytes = null;
        }

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.json = null;
            this.bytes = bytes;
        }
    }
}
