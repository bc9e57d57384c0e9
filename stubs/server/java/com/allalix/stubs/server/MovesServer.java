/*
 * Stand-in for the app's own server, which cannot be had here. A small working HTTP server on
 * 127.0.0.1 for the endpoints that api/StandardMovesApi and place/search/FbSearchRequest call. It
 * keeps accounts, device registrations, sessions, profiles, attributes, places, A/B groups,
 * connected apps, feedback and uploads in memory, and answers each call from what it holds, with
 * the status codes and error codes the app's handlers read. Test code only; not part of the app.
 *
 *     new MovesServer().start(0)   (0 = a free port; see port() and baseUrl())
 *     mvn -B -o test-compile exec:java -Dexec.classpathScope=test
 *         -Dexec.mainClass=com.allalix.stubs.server.MovesServer [-Dmoves.server.port=8080]
 */
package com.allalix.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.InflaterInputStream;

public class MovesServer {

    /** A user: anonymous after device registration, an account once it has an email or Facebook id. */
    public static class User {
        public final long id;
        public final long created = System.currentTimeMillis();
        public String email;
        public String password;
        public boolean emailVerified;
        public String fbid;
        public int failedSignIns;
        /** the profile ("preferences", campaigns...): POST puts in each uploaded member, the rest stays; GET adds "firstDate" */
        public JsonObject profile = new JsonObject();
        /** null until uploaded: GET answers 404 */
        public JsonObject attributes;
        /** day "yyyyMMdd" -> {"summary":{...},"segments":[...]}, answered by api/v1/user/summary */
        public final Map<String, JsonObject> days = new TreeMap<>();
        /** place id -> place {id,type,name,location{lat,lon},extra} */
        public final Map<Long, JsonObject> places = new TreeMap<>();
        /** connected apps this user authorized: {client_id, scope, token} */
        public final List<JsonObject> authorizations = new ArrayList<>();
        public final List<JsonObject> activityEdits = new ArrayList<>();
        /** uploaded collections: part name -> text (deflated parts inflated) */
        public final List<Map<String, String>> collections = new ArrayList<>();
        /** uploaded client segments (inflated) */
        public final List<String> clientSegments = new ArrayList<>();

        User(long id) {
            this.id = id;
        }
    }

    /** A device registration: its user, auth key and session. */
    public static class Device {
        public final long userId;
        public final String authKey = UUID.randomUUID().toString();
        public final String model;
        public final String clientVersion;
        /** true from registration or sign-in until the device signs out */
        public boolean signedIn = true;

        Device(long userId, String model, String clientVersion) {
            this.userId = userId;
            this.model = model;
            this.clientVersion = clientVersion;
        }
    }

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmssX");
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    public final Map<Long, User> users = new LinkedHashMap<>();
    public final List<Device> devices = new ArrayList<>();
    /** catalogue searched by places/fbsearch: {id, name, category, location{latitude,longitude}} */
    public final List<JsonObject> searchPlaces = new ArrayList<>();
    /** connected apps by client id: {client_id, name, company, redirect_uri, info_url} */
    public final Map<String, JsonObject> apps = new LinkedHashMap<>();
    /** PIN codes waiting for approval: code -> {client_id, scope} */
    public final Map<String, JsonObject> pins = new HashMap<>();
    /** OAuth codes handed out by apps/authorize: code -> {user_id, client_id, scope, redirect_uri} */
    public final Map<String, JsonObject> oauthCodes = new HashMap<>();
    /** A/B groups by experiment code; 0 (control) when not set */
    public final Map<String, Integer> abGroups = new HashMap<>();
    public final List<JsonObject> feedback = new ArrayList<>();
    /** mails the server sent: {to, kind: "verify"|"reset"} */
    public final List<JsonObject> mails = new ArrayList<>();

    private long nextUserId = 1000;
    private long nextPlaceId = 1;
    private HttpServer http;
    private ExecutorService executor;

    public static void main(String[] args) throws IOException {
        MovesServer server = new MovesServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("moves.server.port", 8080));
        System.out.println("server stand-in listening on " + server.baseUrl());
    }

    public synchronized MovesServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:port/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    // ---- seeding and lookups for tests ----

    public synchronized User addUser() {
        User user = new User(nextUserId++);
        users.put(user.id, user);
        return user;
    }

    /** an account with a verified email and password */
    public synchronized User addAccount(String email, String password) {
        User user = addUser();
        user.email = email;
        user.password = password;
        user.emailVerified = true;
        return user;
    }

    /** a device signed in to the user, e.g. to make a sign-in conflict */
    public synchronized Device addDevice(User user, String model) {
        Device device = new Device(user.id, model, "1.0");
        devices.add(device);
        return device;
    }

    public synchronized User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    public synchronized User userByFbid(String fbid) {
        for (User user : users.values()) {
            if (fbid != null && fbid.equals(user.fbid)) return user;
        }
        return null;
    }

    public synchronized Device deviceByKey(String authKey) {
        for (Device device : devices) {
            if (device.authKey.equals(authKey)) return device;
        }
        return null;
    }

    /** day "yyyyMMdd", json {"summary":{...},"segments":[...]} */
    public synchronized void putDay(User user, String day, String json) {
        user.days.put(day, JsonParser.parseString(json).getAsJsonObject());
    }

    /** place json {type,name,location{lat,lon},extra}; returns it with its new id */
    public synchronized JsonObject addPlace(User user, String json) {
        JsonObject place = JsonParser.parseString(json).getAsJsonObject();
        place.addProperty("id", nextPlaceId++);
        user.places.put(place.get("id").getAsLong(), place);
        return place;
    }

    public synchronized void addSearchPlace(String id, String name, String category, double lat, double lon) {
        JsonObject place = new JsonObject();
        place.addProperty("id", id);
        place.addProperty("name", name);
        place.addProperty("category", category);
        JsonObject location = new JsonObject();
        location.addProperty("latitude", lat);
        location.addProperty("longitude", lon);
        place.add("location", location);
        searchPlaces.add(place);
    }

    public synchronized void addApp(String clientId, String name, String company, String redirectUri, String infoUrl) {
        JsonObject app = new JsonObject();
        app.addProperty("client_id", clientId);
        app.addProperty("name", name);
        app.addProperty("company", company);
        app.addProperty("redirect_uri", redirectUri);
        app.addProperty("info_url", infoUrl);
        apps.put(clientId, app);
    }

    /** a PIN code the app can exchange for the client's info and approve; scope e.g. "activity location" */
    public synchronized void addPin(String pin, String clientId, String scope) {
        JsonObject entry = new JsonObject();
        entry.addProperty("client_id", clientId);
        entry.addProperty("scope", scope);
        pins.put(pin, entry);
    }

    // ---- HTTP ----

    private static final class Reply extends RuntimeException {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private static final class Call {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        byte[] body;
        HttpExchange exchange;
        User user;
        Device device;

        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Call call = new Call();
        call.exchange = exchange;
        call.method = exchange.getRequestMethod();
        // The raw text: UrlBuilder may send "//api/...", which URI would read as an authority.
        String uri = exchange.getRequestURI().toString();
        int q = uri.indexOf('?');
        call.path = (q < 0 ? uri : uri.substring(0, q)).replaceAll("^/+", "");
        if (q >= 0) {
            for (String pair : uri.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) call.query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        call.body = exchange.getRequestBody().readAllBytes();
        int status;
        JsonElement body;
        try {
            synchronized (this) {
                route(call);
            }
            throw new Reply(404, error("not_found"));
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body;
        } catch (RuntimeException e) {
            status = 400;
            body = error("bad_request");
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private void route(Call c) {
        String p = c.path;
        boolean post = "POST".equals(c.method);
        if (p.startsWith("api/v2/accounts")) {
            if (basicAuth(c) == null) throw new Reply(401, error("unauthorized"));
            if (post && p.equals("api/v2/accounts")) register(c);
            if (post && p.equals("api/v2/accounts/signIn")) signIn(c);
            if (post && p.equals("api/v2/accounts/signInFB")) signInFacebook(c);
            if (post && p.equals("api/v2/accounts/existsFB")) existsFacebook(c);
            if (post && p.equals("api/v2/accounts/forgotPassword")) forgotPassword(c);
            return;
        }
        if (!p.startsWith("api/v1/") && !p.startsWith("api/v2/user/")) return;
        authenticate(c);
        User u = c.user;
        switch (c.method + " " + p) {
            case "GET api/v1/user/summary": summary(c); break;
            case "GET api/v1/user/profile": {
                JsonObject profile = u.profile.deepCopy();
                profile.addProperty("firstDate", ISO.format(Instant.ofEpochMilli(u.created).atOffset(ZoneOffset.UTC)));
                throw new Reply(200, profile);
            }
            case "POST api/v1/user/profile":
                for (Map.Entry<String, JsonElement> member : c.json().entrySet()) u.profile.add(member.getKey(), member.getValue());
                throw new Reply(200, ok());
            case "GET api/v1/user/attributes":
                throw u.attributes == null ? new Reply(404, new JsonObject()) : new Reply(200, u.attributes);
            case "POST api/v1/user/attributes": u.attributes = c.json(); throw new Reply(200, ok());
            case "POST api/v1/user/places/create": {
                JsonObject place = c.json().getAsJsonObject("place");
                place.addProperty("id", nextPlaceId++);
                u.places.put(place.get("id").getAsLong(), place);
                throw new Reply(201, place);
            }
            case "POST api/v1/user/places/update": {
                JsonObject place = c.json().getAsJsonObject("place");
                u.places.put(place.get("id").getAsLong(), place);
                throw new Reply(200, place);
            }
            case "POST api/v1/user/places/delete": {
                JsonObject body = c.json();
                JsonObject place = body.has("place") ? body.getAsJsonObject("place") : body;
                u.places.remove(place.get("id").getAsLong());
                throw new Reply(200, ok());
            }
            case "GET api/v1/user/places/list_all_minid": {
                long minId = Long.parseLong(c.query.getOrDefault("min_id", "0"));
                JsonArray list = new JsonArray();
                for (JsonObject place : u.places.values()) {
                    if (place.get("id").getAsLong() > minId) list.add(place);
                }
                JsonObject result = new JsonObject();
                result.add("places", list);
                throw new Reply(200, result);
            }
            case "GET api/v1/user/places/fbsearch": fbsearch(c); break;
            case "POST api/v1/user/activities": u.activityEdits.add(c.json()); throw new Reply(200, ok());
            case "POST api/v1/user/collections": {
                u.collections.add(multipart(c));
                JsonObject events = new JsonObject();
                events.add("events", ok());
                JsonObject result = new JsonObject();
                result.add("collections", events);
                throw new Reply(200, result);
            }
            case "POST api/v1/user/upload_client_segments": {
                u.clientSegments.add(multipart(c).get("segments"));
                throw new Reply(200, ok());
            }
            case "GET api/v1/user/credentials": throw new Reply(200, credentials(u));
            case "POST api/v1/user/signOut": c.device.signedIn = false; throw new Reply(200, credentials(u));
            case "POST api/v1/user/credentials/create": createCredentials(c); break;
            case "POST api/v1/user/credentials/createFB": {
                JsonObject body = c.json();
                String fbid = str(body, "fbid");
                if (fbid == null || str(body, "accessToken") == null) throw new Reply(400, error("invalid_token"));
                if (userByFbid(fbid) != null) throw new Reply(400, error("fbid_already_exists"));
                u.fbid = fbid;
                throw new Reply(200, credentials(u));
            }
            case "POST api/v1/user/credentials/changeEmail": changeEmail(c); break;
            case "POST api/v1/user/credentials/changePassword": {
                JsonObject body = c.json();
                if (u.password != null && !u.password.equals(str(body, "oldPassword"))) {
                    throw new Reply(400, error("incorrect_password"));
                }
                String newPassword = str(body, "newPassword");
                if (newPassword == null || newPassword.length() < 6) throw new Reply(400, error("invalid_password"));
                u.password = newPassword;
                throw new Reply(200, credentials(u));
            }
            case "POST api/v1/user/credentials/resendVerifyEmail":
                if (u.email == null) throw new Reply(400, error("no_email"));
                mail(u.email, "verify");
                throw new Reply(200, credentials(u));
            case "POST api/v1/user/credentials/validate":
                checkPassword(u, str(c.json(), "password"));
                throw new Reply(200, ok());
            case "POST api/v1/user/delete":
                checkPassword(u, str(c.json(), "password"));
                users.remove(u.id);
                devices.removeIf(d -> d.userId == u.id);
                throw new Reply(200, ok());
            case "GET api/v1/user/abgroup": {
                String code = c.query.get("experimentcode");
                JsonObject result = new JsonObject();
                result.addProperty("experimentcode", code);
                result.addProperty("group", abGroups.getOrDefault(code, 0));
                throw new Reply(200, result);
            }
            case "POST api/v2/user/feedback": {
                JsonObject body = c.json();
                body.addProperty("userId", u.id);
                feedback.add(body);
                throw new Reply(200, ok());
            }
            case "GET api/v1/apps/infoForCode": {
                JsonObject pin = pins.get(c.query.get("request_code"));
                if (pin == null || !apps.containsKey(str(pin, "client_id"))) throw new Reply(404, error("invalid_code"));
                JsonObject result = new JsonObject();
                result.add("client", apps.get(str(pin, "client_id")));
                result.addProperty("scope", str(pin, "scope"));
                throw new Reply(200, result);
            }
            case "GET api/v1/apps/info": {
                JsonObject app = apps.get(c.query.get("client_id"));
                throw app == null ? new Reply(404, error("invalid_client")) : new Reply(200, app);
            }
            case "GET api/v1/user/apps/list": {
                JsonArray list = new JsonArray();
                for (JsonObject auth : u.authorizations) {
                    JsonObject entry = new JsonObject();
                    entry.add("client", apps.get(str(auth, "client_id")));
                    entry.addProperty("scope", str(auth, "scope"));
                    list.add(entry);
                }
                throw new Reply(200, list);
            }
            case "POST api/v1/user/apps/authorize": authorizeApp(c); break;
            case "POST api/v1/user/apps/authorizeCode": {
                JsonObject pin = pins.remove(str(c.json(), "request_code"));
                if (pin == null) throw new Reply(400, error("invalid_code"));
                authorize(u, str(pin, "client_id"), str(pin, "scope"));
                throw new Reply(200, ok());
            }
            case "POST api/v1/user/apps/deauthorize": {
                JsonObject body = c.json();
                boolean removed = u.authorizations.removeIf(a -> str(a, "client_id").equals(str(body, "client_id"))
                        && str(a, "token").equals(str(body, "token")));
                JsonObject result = new JsonObject();
                result.addProperty("status", removed ? "OK" : "not_found");
                throw new Reply(removed ? 200 : 404, result);
            }
            default:
        }
    }

    // ---- accounts ----

    private void register(Call c) {
        JsonObject body = c.json();
        User user = addUser();
        Device device = new Device(user.id, str(body, "model"), str(body, "clientVersion"));
        devices.add(device);
        throw new Reply(201, registration(user, device));
    }

    private void signIn(Call c) {
        JsonObject body = c.json();
        User user = userByEmail(str(body, "email"));
        if (user == null) throw new Reply(400, error("email_not_found"));
        if (user.failedSignIns >= 5) throw new Reply(400, error("too_many_attempts"));
        if (user.password == null || !user.password.equals(str(body, "password"))) {
            user.failedSignIns++;
            throw new Reply(400, error("incorrect_password"));
        }
        user.failedSignIns = 0;
        startSession(user, body, body.has("confirmed") && body.get("confirmed").getAsBoolean());
    }

    private void signInFacebook(Call c) {
        JsonObject body = c.json();
        if (str(body, "accessToken") == null) throw new Reply(400, error("invalid_token"));
        User user = userByFbid(str(body, "fbid"));
        if (user == null) {
            // a Facebook id not held yet: the account is made for it (the app asked existsFB first)
            user = addUser();
            user.fbid = str(body, "fbid");
            Device device = new Device(user.id, str(body, "model"), str(body, "clientVersion"));
            devices.add(device);
            throw new Reply(201, registration(user, device));
        }
        startSession(user, body, body.has("confirmed") && body.get("confirmed").getAsBoolean());
    }

    /** 409 while another device is signed in, unless confirmed, which ends that device's registration */
    private void startSession(User user, JsonObject body, boolean confirmed) {
        for (Device other : devices) {
            if (other.userId == user.id && other.signedIn && !confirmed) {
                JsonObject conflict = new JsonObject();
                conflict.addProperty("status", "conflict");
                conflict.addProperty("model", other.model);
                throw new Reply(409, conflict);
            }
        }
        devices.removeIf(d -> d.userId == user.id && d.signedIn);
        Device device = new Device(user.id, str(body, "model"), str(body, "clientVersion"));
        devices.add(device);
        JsonObject result = registration(user, device);
        result.add("email", credentials(user).get("email"));
        result.addProperty("emailVerified", user.emailVerified);
        throw new Reply(200, result);
    }

    private void existsFacebook(Call c) {
        JsonObject result = ok();
        result.addProperty("exists", userByFbid(str(c.json(), "fbid")) != null);
        throw new Reply(200, result);
    }

    private void forgotPassword(Call c) {
        String email = str(c.json(), "email");
        if (!validEmail(email)) throw new Reply(400, error("invalid_email"));
        if (userByEmail(email) == null) throw new Reply(400, error("email_not_found"));
        mail(email, "reset");
        JsonObject result = ok();
        result.addProperty("email", email);
        throw new Reply(200, result);
    }

    private void createCredentials(Call c) {
        JsonObject body = c.json();
        String email = str(body, "email");
        String password = str(body, "password");
        if (c.user.email != null) throw new Reply(400, error("user_already_has_email"));
        if (!validEmail(email)) throw new Reply(400, error("invalid_email"));
        if (password == null || password.length() < 6) throw new Reply(400, error("invalid_password"));
        if (userByEmail(email) != null) throw new Reply(400, error("email_already_exists"));
        c.user.email = email;
        c.user.password = password;
        c.user.emailVerified = false;
        mail(email, "verify");
        throw new Reply(200, credentials(c.user));
    }

    /** a verified email needs the password; an unverified one can be changed without it */
    private void changeEmail(Call c) {
        JsonObject body = c.json();
        String email = str(body, "newEmail");
        if (!validEmail(email)) throw new Reply(400, error("invalid_email"));
        User owner = userByEmail(email);
        if (owner != null && owner != c.user) throw new Reply(400, error("email_already_exists"));
        if (c.user.emailVerified && c.user.password != null && !c.user.password.equals(str(body, "password"))) {
            throw new Reply(400, error("incorrect_password"));
        }
        c.user.email = email;
        c.user.emailVerified = false;
        mail(email, "verify");
        throw new Reply(200, credentials(c.user));
    }

    private void checkPassword(User user, String password) {
        if (user.password != null && !user.password.equals(password)) {
            throw new Reply(400, error("incorrect_password"));
        }
    }

    private JsonObject registration(User user, Device device) {
        JsonObject result = ok();
        result.addProperty("userId", user.id);
        result.addProperty("authKey", device.authKey);
        result.addProperty("server", "127.0.0.1:" + port());
        result.addProperty("created", user.created);
        return result;
    }

    private JsonObject credentials(User user) {
        JsonObject result = ok();
        if (user.email != null) result.addProperty("email", user.email);
        result.addProperty("emailVerified", user.emailVerified);
        if (user.fbid != null) result.addProperty("fbid", user.fbid);
        return result;
    }

    private void mail(String to, String kind) {
        JsonObject mail = new JsonObject();
        mail.addProperty("to", to);
        mail.addProperty("kind", kind);
        mails.add(mail);
    }

    /** Basic userId:authKey of a held device, else 401 {"status":"old"} (the app signs out) */
    private void authenticate(Call c) {
        String[] pair = basicAuth(c);
        Device device = pair == null ? null : deviceByKey(pair[1]);
        if (device == null || !String.valueOf(device.userId).equals(pair[0]) || !users.containsKey(device.userId)) {
            JsonObject old = new JsonObject();
            old.addProperty("status", "old");
            throw new Reply(401, old);
        }
        c.device = device;
        c.user = users.get(device.userId);
    }

    private static String[] basicAuth(Call c) {
        String header = c.exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? null : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
    }

    // ---- summaries, search, apps ----

    /**
     * One day: the held day with its ETag, 304 when If-None-Match matches, 403 when nothing is
     * held for it. A longer range (the bootstrap): the held days' segments in one list.
     */
    private void summary(Call c) {
        LocalDate from = day(c.query.get("from"));
        LocalDate to = day(c.query.get("to"));
        JsonObject result;
        if (!from.plusDays(1).isBefore(to)) {
            result = c.user.days.get(DAY.format(from));
            if (result == null) throw new Reply(403, error("no_data"));
            result = result.deepCopy();
        } else {
            JsonArray segments = new JsonArray();
            JsonArray summaries = new JsonArray();
            for (LocalDate d = from; d.isBefore(to); d = d.plusDays(1)) {
                JsonObject held = c.user.days.get(DAY.format(d));
                if (held != null) {
                    if (held.has("segments")) segments.addAll(held.getAsJsonArray("segments"));
                    if (held.has("summary")) summaries.add(held.get("summary"));
                }
            }
            result = new JsonObject();
            result.add("summaries", summaries);
            result.add("segments", segments);
        }
        String etag = "\"" + Integer.toHexString(result.toString().hashCode()) + "\"";
        c.exchange.getResponseHeaders().add("ETag", etag);
        boolean unchanged = etag.equals(c.exchange.getRequestHeaders().getFirst("If-None-Match"));
        throw new Reply(unchanged ? 304 : 200, unchanged ? null : result);
    }

    /** local day of an instant like 20240105T230000Z */
    private static LocalDate day(String iso) {
        return Instant.from(ISO.parse(iso)).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** the held catalogue within radius (m) of lat/lon, nearest first, names containing text */
    private void fbsearch(Call c) {
        double lat = Double.parseDouble(c.query.get("lat"));
        double lon = Double.parseDouble(c.query.get("lon"));
        double radius = Double.parseDouble(c.query.getOrDefault("radius", "1e9"));
        int limit = Integer.parseInt(c.query.getOrDefault("limit", "100"));
        String text = c.query.getOrDefault("text", "").toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject place : searchPlaces) {
            if (distance(lat, lon, place) <= radius && str(place, "name").toLowerCase().contains(text)) {
                found.add(place);
            }
        }
        found.sort((a, b) -> Double.compare(distance(lat, lon, a), distance(lat, lon, b)));
        JsonArray list = new JsonArray();
        found.stream().limit(limit).forEach(list::add);
        JsonObject result = new JsonObject();
        result.add("places", list);
        throw new Reply(200, result);
    }

    private static double distance(double lat, double lon, JsonObject place) {
        JsonObject location = place.getAsJsonObject("location");
        double lat2 = Math.toRadians(location.get("latitude").getAsDouble());
        double lat1 = Math.toRadians(lat);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(location.get("longitude").getAsDouble() - lon);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** OAuth approval: an authorization code on the app's redirect URI, or 400 with the error */
    private void authorizeApp(Call c) {
        JsonObject body = c.json();
        JsonObject app = apps.get(str(body, "client_id"));
        if (app == null) throw new Reply(400, error("invalid_client"));
        String redirect = body.has("redirect_uri") ? str(body, "redirect_uri") : str(app, "redirect_uri");
        if (!redirect.equals(str(app, "redirect_uri"))) throw new Reply(400, error("invalid_request"));
        String scope = body.has("scope") ? str(body, "scope") : "activity";
        String code = UUID.randomUUID().toString().replace("-", "");
        JsonObject grant = new JsonObject();
        grant.addProperty("user_id", c.user.id);
        grant.addProperty("client_id", str(app, "client_id"));
        grant.addProperty("scope", scope);
        grant.addProperty("redirect_uri", redirect);
        oauthCodes.put(code, grant);
        authorize(c.user, str(app, "client_id"), scope);
        String target = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + (body.has("state") ? "&state=" + URLEncoder.encode(str(body, "state"), StandardCharsets.UTF_8) : "");
        JsonObject result = new JsonObject();
        result.addProperty("redirect_uri", target);
        throw new Reply(200, result);
    }

    private void authorize(User user, String clientId, String scope) {
        user.authorizations.removeIf(a -> str(a, "client_id").equals(clientId));
        JsonObject auth = new JsonObject();
        auth.addProperty("client_id", clientId);
        auth.addProperty("scope", scope);
        auth.addProperty("token", UUID.randomUUID().toString());
        user.authorizations.add(auth);
    }

    // ---- helpers ----

    /** form parts by name; parts whose name has "deflated" and the "segments" part are inflated */
    private static Map<String, String> multipart(Call c) {
        String type = c.exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
        String all = new String(c.body, StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new LinkedHashMap<>();
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf(" name=\"") + 1;
            if (split < 0 || nameAt < 1 || nameAt > split) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            byte[] data = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (name.contains("deflated") || name.equals("segments")) {
                try {
                    data = new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
                } catch (IOException e) {
                    throw new Reply(400, error("bad_deflate"));
                }
            }
            parts.put(name, new String(data, StandardCharsets.UTF_8));
        }
        return parts;
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String str(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static JsonObject ok() {
        JsonObject result = new JsonObject();
        result.addProperty("status", "OK");
        return result;
    }

    private static JsonObject error(String code) {
        JsonObject result = new JsonObject();
        result.addProperty("status", "error");
        result.addProperty("error", code);
        return result;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
