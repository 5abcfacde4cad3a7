/*
 * Stand-in for the bike-sharing operator's backend (OAuth token endpoint, stations, station status,
 * version check, problem reports, usage and invoice history, logout) and for Google's directions
 * service (/maps/api/directions/xml). A local HTTP server on the JDK's com.sun.net.httpserver that
 * answers from each request and from the JSON files in its data directory, read on every request:
 * clients.json, users.json, stations.json, status.json, version.json.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {

    private static final String JSON = "application/json";
    private static final String XML = "application/xml; charset=UTF-8";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Set<String> KINDS = Set.of("bicycle", "lostcard");

    /** An issued access token; user is null for a client-credentials token. */
    private record Token(String user, long expiresAt) {}

    private record Resp(int code, String type, String body) {}

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path dataDir;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Token> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>(); // refresh token -> user
    private final Map<String, String> incidences = new ConcurrentHashMap<>();
    private final AtomicLong tickets = new AtomicLong();

    private BackendServer(int port, Path dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public static BackendServer start(int port, Path dataDir) {
        try {
            return new BackendServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The body of the last problem report received for kind (e.g. "bicycle", "lostcard"), or null. */
    public String lastIncidence(String kind) {
        return incidences.get(kind);
    }

    private void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            r = route(ex);
        } catch (IllegalArgumentException e) {
            r = error(400, "invalid_request", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            r = error(500, "server_error", String.valueOf(e.getMessage()));
        }
        byte[] b = r.body().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.code(), b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
        System.out.println("backend: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + r.code());
    }

    private Resp route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        if (path.equals("/oauth/token")) {
            if (method.equals("POST")) q.putAll(form(body));
            return token(q);
        }
        if (path.equals("/maps/api/directions/xml")) return directions(q);
        if (path.equals("/api/v1/logout")) return json(200, Map.of("logout", true)); // the app sends no token here
        if (!path.startsWith("/api/v1/")) return error(404, "not_found", path);

        Token t = q.get("access_token") == null ? null : accessTokens.get(q.get("access_token"));
        if (t == null || t.expiresAt() < System.currentTimeMillis()) {
            if (t != null) accessTokens.remove(q.get("access_token"));
            return error(401, "invalid_token", "unknown or expired access token");
        }
        String sub = path.substring("/api/v1/".length());
        boolean incidence = sub.startsWith("incidences/");
        if ((incidence || sub.startsWith("user/")) && t.user() == null) {
            return error(401, "invalid_token", "a user token is required");
        }
        if (!method.equals(incidence ? "POST" : "GET")) return error(405, "method_not_allowed", method);
        switch (sub) {
            case "stations": return json(200, read("stations.json"));
            case "stations/status": return json(200, read("status.json"));
            case "version": return version(q.get("appVersion"));
            case "user/usage": return history(t.user(), "usageHistory");
            case "user/invoices": return history(t.user(), "invoiceHistory");
            default:
                String kind = sub.substring(sub.indexOf('/') + 1);
                if (incidence && KINDS.contains(kind)) return incidence(kind, body);
                return error(404, "not_found", path);
        }
    }

    // ---------------------------------------------------------------- OAuth

    private Resp token(Map<String, String> p) throws IOException {
        Map<String, Object> c = obj(read("clients.json"));
        if (!Objects.equals(c.get("clientId"), p.get("client_id")) || !Objects.equals(c.get("clientSecret"), p.get("client_secret"))) {
            return error(401, "invalid_client", "unknown client or wrong secret");
        }
        long expiresIn = ((Number) c.get("expiresIn")).longValue();
        String grant = String.valueOf(p.get("grant_type"));
        switch (grant) {
            case "client_credentials":
                return issue(null, expiresIn);
            case "password":
                Map<String, Object> u = user(p.get("username"));
                if (u == null || !Objects.equals(u.get("password"), p.get("password"))) {
                    return error(400, "invalid_grant", "wrong username or password");
                }
                return issue(p.get("username"), expiresIn);
            case "refresh_token":
                String user = p.get("refresh_token") == null ? null : refreshTokens.remove(p.get("refresh_token"));
                if (user == null) return error(400, "invalid_grant", "unknown or used refresh token");
                return issue(user, expiresIn);
            default:
                return error(400, "unsupported_grant_type", grant);
        }
    }

    private Resp issue(String user, long expiresIn) {
        String access = newToken();
        accessTokens.put(access, new Token(user, System.currentTimeMillis() + expiresIn * 1000));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("access_token", access);
        m.put("token_type", "bearer");
        m.put("expires_in", expiresIn);
        if (user != null) {
            String refresh = newToken();
            refreshTokens.put(refresh, user);
            m.put("refresh_token", refresh);
        }
        return json(200, m);
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    // ---------------------------------------------------------------- API

    private Resp version(String app) throws IOException {
        if (app == null || !app.matches("\\d+(\\.\\d+)*")) throw new IllegalArgumentException("appVersion missing or malformed");
        Map<String, Object> v = obj(read("version.json"));
        String action = "NONE";
        Object text = "";
        if (((List<?>) v.getOrDefault("blockedVersions", List.of())).stream().anyMatch(b -> compare(app, b.toString()) == 0)) {
            action = "BLOCKED";
            text = v.get("blockedText");
        } else if (compare(app, v.get("minimumVersion").toString()) < 0) {
            action = "FORCE_UPDATE";
            text = v.get("forceUpdateText");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("action", action);
        m.put("text", text);
        m.put("dynamic_contents", v.getOrDefault("dynamicContents", ""));
        return json(200, m);
    }

    /** Compares dotted versions numerically, missing parts as 0 ("1.5" == "1.5.0" < "1.10"). */
    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int k = 0; k < Math.max(x.length, y.length); k++) {
            int d = Integer.compare(k < x.length ? Integer.parseInt(x[k]) : 0, k < y.length ? Integer.parseInt(y[k]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    /**
     * The user's history under key: usage newest first, invoices oldest first (the app lists
     * invoices from the last one back, newest first). An entry's "daysAgo" + "time" (HH:mm) become
     * its date ("date"; for usage "dateStart", and "dateEnd" = start + "minutes"), counted from today.
     */
    @SuppressWarnings("unchecked")
    private Resp history(String username, String key) throws IOException {
        boolean usage = key.equals("usageHistory");
        String dateKey = usage ? "dateStart" : "date";
        List<Map<String, Object>> out = new ArrayList<>();
        Map<String, Object> u = user(username);
        for (Object o : (List<?>) (u == null ? List.of() : u.getOrDefault(key, List.of()))) {
            Map<String, Object> e = new LinkedHashMap<>((Map<String, Object>) o);
            Object days = e.remove("daysAgo");
            if (days != null) {
                LocalDateTime start = LocalDate.now().minusDays(((Number) days).longValue())
                        .atTime(LocalTime.parse(String.valueOf(e.remove("time"))));
                e.put(dateKey, DATE.format(start));
                if (usage) e.put("dateEnd", DATE.format(start.plusMinutes(((Number) e.remove("minutes")).longValue())));
            }
            out.add(e);
        }
        Comparator<Map<String, Object>> byDate = Comparator.comparing(e -> String.valueOf(e.get(dateKey)));
        out.sort(usage ? byDate.reversed() : byDate);
        return json(200, Map.of(key, out));
    }

    private Resp incidence(String kind, String body) {
        Object report;
        try {
            report = Json.parse(body);
        } catch (IllegalArgumentException e) {
            report = null;
        }
        if (!(report instanceof Map)) return error(400, "invalid_request", "the report must be a JSON object");
        incidences.put(kind, body);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ticketNumber", String.valueOf(tickets.incrementAndGet()));
        m.put("isProblemReported", true);
        return json(200, m);
    }

    // ---------------------------------------------------------------- directions

    /** Steps from origin to destination: along the latitude, then along the longitude, two steps each. */
    private Resp directions(Map<String, String> q) {
        // The real directions service routes along roads and gives each step a distance, a
        // duration, instructions and an encoded polyline, plus an overview polyline for the route.
        // Here a route is at most four straight steps with only start and end locations: first
        // along the latitude, then along the longitude. For example, origin 40,-3 to destination
        // 41,-2 goes through 40.5,-3, then 41,-3, then 41,-2.5, and ends at 41,-2.
        double[] o = latLng(q.get("origin")), d = latLng(q.get("destination"));
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n");
        if (o == null || d == null) {
            return new Resp(200, XML, x.append(" <status>INVALID_REQUEST</status>\n</DirectionsResponse>\n").toString());
        }
        List<double[]> pts = new ArrayList<>(List.of(o));
        if (o[0] != d[0]) {
            pts.add(new double[]{(o[0] + d[0]) / 2, o[1]});
            pts.add(new double[]{d[0], o[1]});
        }
        if (o[1] != d[1]) {
            pts.add(new double[]{d[0], (o[1] + d[1]) / 2});
            pts.add(d);
        }
        if (pts.size() == 1) pts.add(d);
        x.append(" <status>OK</status>\n <route>\n  <leg>\n");
        for (int k = 1; k < pts.size(); k++) {
            x.append("   <step>").append(loc("start_location", pts.get(k - 1)))
                    .append(loc("end_location", pts.get(k))).append("</step>\n");
        }
        return new Resp(200, XML, x.append("  </leg>\n </route>\n</DirectionsResponse>\n").toString());
    }

    private static String loc(String tag, double[] p) {
        return String.format(Locale.ROOT, "<%s><lat>%.7f</lat><lng>%.7f</lng></%s>", tag, p[0], p[1], tag);
    }

    /**
     * Only a "lat,lng" pair of numbers is read here; anything else makes the response
     * INVALID_REQUEST. The real service also takes addresses and place names, and it requires a
     * key, which this code never reads.
     */
    private static double[] latLng(String s) {
        String[] p = s == null ? new String[0] : s.split(",");
        try {
            double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            return p.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    @SuppressWarnings("unchecked")
    private Map<String, Object> user(String username) throws IOException {
        for (Object u : (List<?>) obj(read("users.json")).get("users")) {
            if (Objects.equals(((Map<String, Object>) u).get("username"), username)) return (Map<String, Object>) u;
        }
        return null;
    }

    private Object read(String name) throws IOException {
        try {
            return Json.parse(Files.readString(dataDir.resolve(name), UTF_8));
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException(name + ": " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            m.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), UTF_8));
        }
        return m;
    }

    private static Resp json(int code, Object body) {
        return new Resp(code, JSON, Json.write(body));
    }

    private static Resp error(int code, String error, String description) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", error);
        m.put("error_description", description);
        return json(code, m);
    }
}
