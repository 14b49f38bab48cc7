// Part of the stand-in server (see StubServer): the sport sites the app connects to and uploads
// workouts to. Each site lives under a path of its own, /strava, /garmin, /runtastic, /endomondo,
// /mapmyrun, and the app reaches it when the preference "<app>Site" is set to
// http://<server>/<app> (the real site is the default).
//
// Sign-in is a plain stand-in: one account, USER / PASSWORD, is known to every site; a right
// log-in gets a fresh token (40 hex characters), which the later calls of that site must carry
// ("Authorization: Bearer <token>", Endomondo: authToken=<token>). Strava takes the tokens that
// auth.example issued (WebSites.isStravaToken).
// An uploaded file is kept under a new id, with the type and name sent, when it is of the format
// it claims (gpx: <gpx, tcx: <TrainingCenterDatabase, fit: ".FIT" at byte 8) and holds track
// points (<trkpt or <Trackpoint; a FIT file counts as having them); otherwise it is refused with
// "Improperly formatted data." or "No track points.". latest(site) shows what a site kept last.
//
// /strava     POST /api/v3/uploads (multipart: file, data_type, activity_type, name)
//               -> 201 {"id":U,...,"error":null,"status":"Your activity is still being processed.","activity_id":null}
//             GET  /api/v3/uploads/U -> {"id":U,...,"activity_id":A,"error":null} or {...,"error":"<file>: <reason>"}
//             no or unknown token -> 401 {"message":"Authorization Error",...}
// /garmin     POST /sso/signin (form username, password)
//               -> {"access_token":T,"userId":..,"displayName":..,"fullName":..} | 401 {"error":..}
//             POST /modern/proxy/upload-service/upload/.<ext> (body: file)
//               -> 201 {"detailedImportResult":{"successes":[{"internalId":A}],"failures":[]}}
//                | 409 {"detailedImportResult":{"successes":[],"failures":[{"messages":[{"content":<reason>}]}]}}
//             PUT  /modern/proxy/activity-service/activity/A (JSON activityName, activityTypeDTO.typeKey) -> 204
// /runtastic  POST /en/d/users/sign_in (form user[email], user[password])
//               -> {"success":true,"access_token":T,"current_user":{"id":..,"slug":..}} | 401 {"success":false,"error":..}
//             POST /import/upload_session?sport_type_id=&file_name=&notes= (body: file)
//               -> {"success":true,"sport_session_id":"A"} | 422 {"success":false,"error":<reason>}
//             GET  /api/sport-sessions/A -> {"id":"A",...,"link":"http://<host>/runtastic/en/users/<slug>/sport-sessions/A"}
//             GET  /api/sport-sessions?file_name=F -> {"sport_sessions":[{"id":"A",...}, ...]}
//             PUT  /api/sport-sessions/A (form sport_type_id) -> {"success":true}
// /endomondo  GET  /mobile/auth?action=PAIR&email=&password=&deviceId=...
//               -> "OK\naction=PAIRED\nauthToken=T\n...userId=..\n" | "USER_UNKNOWN" | "PASSWORD_INCORRECT"
//             POST /mobile/api/workout/import?authToken=&sport=&format=&name= (body: file)
//               -> "OK\nworkoutId=A\n" | "ERROR\nerror=<reason>\n" | "AUTH_FAILED"
// /mapmyrun   POST /v7.1/oauth2/access_token/ (form grant_type=password, username, password)
//               -> {"access_token":T,"token_type":"Bearer","user_id":..} | 400 {"error":"invalid_grant"}
//             POST /v7.1/workout/file/?activity_type=&format= (body: file) -> 201 {"id":"A",...} | 400 {"error":<reason>}
//             PUT  /v7.1/workout/A/ (JSON name, activity_type) -> {"id":"A","name":..,"activity_type":..}
// Unknown ids answer 404, wrong tokens 401, other paths 404.
package com.lanmelix.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SportSites {
    public static final String USER = "athlete@example.com";
    public static final String PASSWORD = "run-2020";
    static final String USER_ID = "1001";
    static final String FULL_NAME = "Pat Runner";
    static final String SLUG = "pat-runner";

    /** One kept upload. */
    public static class Workout {
        public final String id;
        public final String fileName;
        public final String file;
        public volatile String type;
        public volatile String name;

        Workout(String id, String fileName, String file, String type, String name) {
            this.id = id;
            this.fileName = fileName;
            this.file = file;
            this.type = type;
            this.name = name;
        }
    }

    private interface Site {
        void handle(HttpExchange ex, String path, String body) throws IOException;
    }

    private static final Map<String, Workout> workouts = new ConcurrentHashMap<>();
    private static final Map<String, Workout> latest = new ConcurrentHashMap<>();
    private static final Map<String, String> stravaUploads = new ConcurrentHashMap<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final AtomicLong ids = new AtomicLong(5000);
    private static final SecureRandom random = new SecureRandom();

    static void register(HttpServer server) {
        add(server, "strava", SportSites::strava);
        add(server, "garmin", SportSites::garmin);
        add(server, "runtastic", SportSites::runtastic);
        add(server, "endomondo", SportSites::endomondo);
        add(server, "mapmyrun", SportSites::mapmyrun);
    }

    /** The upload a site kept last, or null. */
    public static Workout latest(String site) {
        return latest.get(site);
    }

    private static Workout workout(String site, String id) {
        return workouts.get(site + "/" + id);
    }

    private static void add(HttpServer server, String site, Site handler) {
        server.createContext("/" + site + "/", ex -> {
            try {
                String path = ex.getRequestURI().getPath().substring(site.length() + 1);
                // ISO-8859-1 keeps every byte, so a FIT file's header can be checked
                handler.handle(ex, ex.getRequestMethod() + " " + path,
                        new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            } catch (RuntimeException e) {
                StubServer.send(ex, 500, "text/plain", String.valueOf(e));
            }
        });
    }

    private static void strava(HttpExchange ex, String path, String body) throws IOException {
        String token = bearer(ex);
        if (!WebSites.isStravaToken(token)) {
            StubServer.send(ex, 401, "application/json", "{\"message\":\"Authorization Error\",\"errors\":"
                    + "[{\"resource\":\"Athlete\",\"field\":\"access_token\",\"code\":\"invalid\"}]}");
        } else if (path.equals("POST /api/v3/uploads")) {
            Map<String, String> parts = multipart(ex, body);
            String fileName = parts.getOrDefault("file.filename", "");
            String file = parts.getOrDefault("file", "");
            String upload = String.valueOf(ids.incrementAndGet());
            String reason = refusal(parts.get("data_type"), file);
            String head = "{\"id\":" + upload + ",\"id_str\":" + q(upload) + ",\"external_id\":" + q(fileName) + ",";
            // Strava handles an upload asynchronously after it answers, but here the outcome is
            // decided and stored at once. The POST reply still says the activity is being
            // processed, while the first GET of uploads/U already returns the final activity_id or
            // error.
            stravaUploads.put(upload, head + (reason == null
                    ? "\"error\":null,\"status\":\"Your activity is ready.\",\"activity_id\":"
                            + keep("strava", fileName, file, parts.get("activity_type"), parts.get("name")).id + "}"
                    : "\"error\":" + q(fileName + ": " + reason)
                            + ",\"status\":\"There was an error processing your activity.\",\"activity_id\":null}"));
            StubServer.send(ex, 201, "application/json", head
                    + "\"error\":null,\"status\":\"Your activity is still being processed.\",\"activity_id\":null}");
        } else if (path.startsWith("GET /api/v3/uploads/")
                && stravaUploads.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
            StubServer.send(ex, 200, "application/json", stravaUploads.get(path.substring(path.lastIndexOf('/') + 1)));
        } else {
            StubServer.send(ex, 404, "application/json", "{\"message\":\"Record Not Found\"}");
        }
    }

    private static void garmin(HttpExchange ex, String path, String body) throws IOException {
        if (path.equals("POST /sso/signin")) {
            Map<String, String> form = params(body);
            if (account(form.get("username"), form.get("password")))
                StubServer.send(ex, 200, "application/json", "{\"access_token\":" + q(token("garmin")) + ",\"userId\":"
                        + q(USER_ID) + ",\"displayName\":" + q(SLUG) + ",\"fullName\":" + q(FULL_NAME) + "}");
            else
                StubServer.send(ex, 401, "application/json", "{\"error\":\"Invalid username or password.\"}");
        } else if (!"garmin".equals(tokens.get(bearer(ex)))) {
            StubServer.send(ex, 401, "application/json", "{\"error\":\"Unauthorized\"}");
        } else if (path.startsWith("POST /modern/proxy/upload-service/upload/.")) {
            String format = path.substring(path.lastIndexOf('.') + 1);
            String reason = refusal(format, body);
            String head = "{\"detailedImportResult\":{\"uploadId\":" + ids.incrementAndGet() + ",";
            if (reason == null)
                StubServer.send(ex, 201, "application/json", head + "\"successes\":[{\"internalId\":"
                        + keep("garmin", "upload." + format, body, null, null).id + ",\"messages\":null}],\"failures\":[]}}");
            else
                StubServer.send(ex, 409, "application/json", head + "\"successes\":[],\"failures\":[{\"internalId\":null,"
                        + "\"messages\":[{\"code\":202,\"content\":" + q(reason) + "}]}]}}");
        } else if (path.startsWith("PUT /modern/proxy/activity-service/activity/")
                && workout("garmin", path.substring(path.lastIndexOf('/') + 1)) != null) {
            Workout w = workout("garmin", path.substring(path.lastIndexOf('/') + 1));
            w.name = field(body, "activityName");
            // Any activityName and typeKey found in the body are stored as given, with no check
            // against a list of known activity types; a missing key stores null.
            w.type = field(body, "typeKey");
            StubServer.send(ex, 204, "application/json", "");
        } else {
            StubServer.send(ex, 404, "application/json", "{\"error\":\"Not found\"}");
        }
    }

    private static void runtastic(HttpExchange ex, String path, String body) throws IOException {
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        String id = path.substring(path.lastIndexOf('/') + 1);
        Workout w = workout("runtastic", id);
        if (path.equals("POST /en/d/users/sign_in")) {
            Map<String, String> form = params(body);
            if (account(form.get("user[email]"), form.get("user[password]")))
                StubServer.send(ex, 200, "application/json", "{\"success\":true,\"access_token\":" + q(token("runtastic"))
                        + ",\"current_user\":{\"id\":" + q(USER_ID) + ",\"slug\":" + q(SLUG) + "}}");
            else
                StubServer.send(ex, 401, "application/json", "{\"success\":false,\"error\":\"Invalid email or password.\"}");
        } else if (!"runtastic".equals(tokens.get(bearer(ex)))) {
            StubServer.send(ex, 401, "application/json", "{\"success\":false,\"error\":\"Unauthorized\"}");
        } else if (path.equals("POST /import/upload_session")) {
            String fileName = query.getOrDefault("file_name", "");
            String reason = refusal(fileName.substring(fileName.lastIndexOf('.') + 1), body);
            if (reason == null)
                StubServer.send(ex, 200, "application/json", "{\"success\":true,\"sport_session_id\":" + q(keep("runtastic",
                        fileName, body, query.get("sport_type_id"), query.get("notes")).id) + "}");
            else
                StubServer.send(ex, 422, "application/json", "{\"success\":false,\"error\":" + q(reason) + "}");
        } else if (path.equals("GET /api/sport-sessions")) {
            StringBuilder list = new StringBuilder();
            for (Map.Entry<String, Workout> e : workouts.entrySet())
                if (e.getKey().startsWith("runtastic/") && e.getValue().fileName.equals(query.get("file_name")))
                    list.append(list.length() == 0 ? "" : ",").append(session(ex, e.getValue()));
            StubServer.send(ex, 200, "application/json", "{\"sport_sessions\":[" + list + "]}");
        } else if (w != null && path.startsWith("GET /api/sport-sessions/")) {
            StubServer.send(ex, 200, "application/json", session(ex, w));
        } else if (w != null && path.startsWith("PUT /api/sport-sessions/")) {
            // Any sport_type_id string is accepted and stored, with no check that it names a sport
            // type; a missing field stores null.
            w.type = params(body).get("sport_type_id");
            StubServer.send(ex, 200, "application/json", "{\"success\":true}");
        } else {
            StubServer.send(ex, 404, "application/json", "{\"success\":false,\"error\":\"Sport session not found\"}");
        }
    }

    private static String session(HttpExchange ex, Workout w) {
        return "{\"id\":" + q(w.id) + ",\"file_name\":" + q(w.fileName) + ",\"sport_type_id\":" + q(w.type)
                + ",\"notes\":" + q(w.name) + ",\"link\":" + q("http://" + ex.getRequestHeaders().getFirst("Host")
                + "/runtastic/en/users/" + SLUG + "/sport-sessions/" + w.id) + "}";
    }

    private static void endomondo(HttpExchange ex, String path, String body) throws IOException {
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        if (path.equals("GET /mobile/auth")) {
            if (!USER.equals(query.get("email")))
                StubServer.send(ex, 200, "text/plain", "USER_UNKNOWN\n");
            else if (!account(query.get("email"), query.get("password")))
                StubServer.send(ex, 200, "text/plain", "PASSWORD_INCORRECT\n");
            else
                StubServer.send(ex, 200, "text/plain", "OK\naction=PAIRED\nauthToken=" + token("endomondo")
                        + "\nmeasure=METRIC\ndisplayName=" + FULL_NAME + "\nuserId=" + USER_ID + "\n");
        } else if (!path.equals("POST /mobile/api/workout/import")) {
            StubServer.send(ex, 404, "text/plain", "NOT_FOUND\n");
        } else if (!"endomondo".equals(tokens.get(query.get("authToken")))) {
            StubServer.send(ex, 200, "text/plain", "AUTH_FAILED\n");
        } else {
            String reason = refusal(query.get("format"), body);
            StubServer.send(ex, 200, "text/plain", reason != null ? "ERROR\nerror=" + reason + "\n" : "OK\nworkoutId="
                    + keep("endomondo", "workout." + query.get("format"), body, query.get("sport"), query.get("name")).id + "\n");
        }
    }

    private static void mapmyrun(HttpExchange ex, String path, String body) throws IOException {
        Map<String, String> query = params(ex.getRequestURI().getRawQuery());
        Workout w = workout("mapmyrun", path.replaceAll(".*/v7.1/workout/([^/]*)/$", "$1"));
        if (path.equals("POST /v7.1/oauth2/access_token/")) {
            Map<String, String> form = params(body);
            if ("password".equals(form.get("grant_type")) && account(form.get("username"), form.get("password")))
                StubServer.send(ex, 200, "application/json", "{\"access_token\":" + q(token("mapmyrun"))
                        + ",\"token_type\":\"Bearer\",\"expires_in\":5184000,\"user_id\":" + q(USER_ID) + "}");
            else
                StubServer.send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
        } else if (!"mapmyrun".equals(tokens.get(bearer(ex)))) {
            StubServer.send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
        } else if (path.equals("POST /v7.1/workout/file/")) {
            String reason = refusal(query.get("format"), body);
            if (reason == null)
                StubServer.send(ex, 201, "application/json", "{\"id\":" + q(keep("mapmyrun", "workout." + query.get("format"), body,
                        query.get("activity_type"), null).id) + ",\"activity_type\":" + q(query.get("activity_type")) + "}");
            else
                StubServer.send(ex, 400, "application/json", "{\"error\":" + q(reason) + "}");
        } else if (w != null && path.startsWith("PUT ")) {
            w.name = field(body, "name");
            w.type = field(body, "activity_type");
            StubServer.send(ex, 200, "application/json", "{\"id\":" + q(w.id) + ",\"name\":" + q(w.name)
                    + ",\"activity_type\":" + q(w.type) + "}");
        } else {
            StubServer.send(ex, 404, "application/json", "{\"error\":\"not_found\"}");
        }
    }

    /**
     * Every site signs in against this one fixed pair, not a store of real accounts, so any other
     * username or password fails everywhere.
     */
    private static boolean account(String user, String password) {
        return USER.equals(user) && PASSWORD.equals(password);
    }

    private static String token(String site) {
        byte[] b = new byte[20];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x", x));
        // Tokens are kept in memory with no expiry and no link to a user, so a token stays valid
        // until the process ends. This holds even though the MapMyRun reply announces an
        // expires_in, which a real OAuth token would honour.
        tokens.put(s.toString(), site);
        return s.toString();
    }

    private static String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
    }

    /** Null when the file is of the format named and has track points, else the reason. */
    private static String refusal(String format, String file) {
        // The file is only searched for marker strings, not parsed as the real sites do. A "gpx"
        // body that contains "<gpx" and "<trkpt" anywhere passes even when it is not well-formed
        // XML, and a body of more than 12 characters with ".FIT" at offset 8 counts as FIT without
        // any check of its records.
        boolean fit = file.length() > 12 && file.startsWith(".FIT", 8);
        if (!("gpx".equals(format) && file.contains("<gpx") || "fit".equals(format) && fit
                || "tcx".equals(format) && file.contains("<TrainingCenterDatabase")))
            return "Improperly formatted data.";
        if (!fit && !file.contains("<trkpt") && !file.contains("<Trackpoint"))
            return "No track points.";
        return null;
    }

    private static Workout keep(String site, String fileName, String file, String type, String name) {
        Workout w = new Workout(String.valueOf(ids.incrementAndGet()), fileName, utf8(file), type, name);
        workouts.put(site + "/" + w.id, w);
        latest.put(site, w);
        return w;
    }

    /** Form fields of a multipart body; a file part's name is under "<field>.filename". */
    private static Map<String, String> multipart(HttpExchange ex, String body) {
        Map<String, String> parts = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]*)\"?.*", "$1");
        for (String part : body.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (end < 0 || !name.find())
                continue;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, end));
            boolean isFile = file.find();
            if (isFile)
                parts.put(name.group(1) + ".filename", file.group(1));
            String value = part.substring(end + 4);
            value = value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value;
            parts.put(name.group(1), isFile ? value : utf8(value));
        }
        return parts;
    }

    /** A string field of a JSON body, found by its key wherever it is. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? utf8(m.group(1)).replace("\\/", "/").replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    /** Text of a body read byte for byte (ISO-8859-1) as the UTF-8 it was sent in. */
    private static String utf8(String bytes) {
        return new String(bytes.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null)
            return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String q(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

}
