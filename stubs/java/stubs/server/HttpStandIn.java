// Stands in for the Bazar.KG HTTP API with its image store (/api/, /uploads/), the Google Directions web service
// (/maps/api/directions/json) and the Twitter endpoints twitter4j calls (/oauth/, /1.1/). Directions has no routing
// engine: the route is the straight line between the two points and its distance the great-circle distance.
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpStandIn implements HttpHandler {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String TWITTER_DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";
    private static final String TWITTER_DEFAULT_SCREEN_NAME = "bazar_user";
    private static final double EARTH_RADIUS = 6371008.8;
    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private static class TwitterUser {
        long id;
        String screenName, name, lastStatus;
        Date created = new Date();
        int statusesCount;
    }

    private static class RequestToken {
        String token, secret, pin;
        TwitterUser user;
    }

    private final BazarState state;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, TwitterUser> twitterUsers = new HashMap<>();
    private final Map<String, RequestToken> requestTokens = new HashMap<>();
    private final Map<String, TwitterUser> accessTokens = new HashMap<>();
    private long nextTwitterUserId = 4200000001L;
    private long nextStatusId = System.currentTimeMillis() << 22;

    private HttpStandIn(BazarState state) {
        this.state = state;
    }

    public static HttpServer start(BazarState state, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpStandIn(state));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "http-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            List<String> path = new ArrayList<>();
            for (String segment : exchange.getRequestURI().getPath().split("/")) {
                if (!segment.isEmpty()) {
                    path.add(segment);
                }
            }
            String first = path.isEmpty() ? "" : path.get(0);
            if (first.equals("api")) {
                api(exchange, path.subList(1, path.size()));
            } else if (first.equals("uploads") && path.size() == 3
                    && (path.get(1).equals("thumb") || path.get(1).equals("compressed"))) {
                upload(exchange, path.get(1), path.get(2));
            } else if (path.equals(Arrays.asList("maps", "api", "directions", "json"))) {
                directions(exchange);
            } else if (first.equals("oauth") || first.equals("1.1") || first.equals("twitter")) {
                twitter(exchange, path);
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", ("Internal error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // ---- Bazar API ----

    private void api(HttpExchange exchange, List<String> path) throws IOException {
        String method = exchange.getRequestMethod();
        String command = path.isEmpty() ? "" : path.get(0);
        boolean post = command.equals("register") || command.equals("login") || command.equals("star")
                || path.equals(Arrays.asList("add", "comments"));
        if (!method.equals(post ? "POST" : "GET")) {
            sendJson(exchange, 405, envelope("ERROR", "Метод не поддерживается", null));
            return;
        }
        JsonNode answer;
        if (path.isEmpty()) {
            answer = ok(MAPPER.valueToTree(state.organizations()));
        } else if (command.equals("countries") && path.size() == 1) {
            ObjectNode dto = MAPPER.createObjectNode();
            dto.set("countries", MAPPER.valueToTree(state.countries()));
            answer = ok(MAPPER.createArrayNode().add(dto));
        } else if (command.equals("register") && path.size() == 1) {
            answer = register(exchange);
        } else if (command.equals("login") && path.size() == 1) {
            Map<String, String> form = form(body(exchange), "mail", "password");
            String token = state.login(form.get("mail"), form.get("password"));
            answer = token == null ? error("Неверная почта или пароль")
                    : ok(MAPPER.createObjectNode().put("token", token));
        } else if (command.equals("user") && path.size() <= 2) {
            String id = path.size() == 2 ? path.get(1) : "";
            BazarState.Account account = state.byToken(id);
            if (account == null) {
                account = state.byId(id);
            }
            answer = account == null ? error("Пользователь не найден") : ok(userJson(account));
        } else if (command.equals("star") && path.size() == 1) {
            answer = putStar(form(body(exchange), "_id", "value", "user"));
        } else if (command.equals("getstar") && path.size() == 2) {
            answer = state.organizationByOid(path.get(1)) == null ? error("Контейнер не найден")
                    : ok(MAPPER.getNodeFactory().numberNode(state.averageStar(path.get(1))));
        } else if (command.equals("isstared") && (path.size() == 2 || path.size() == 3)) {
            String token = path.size() == 3 ? path.get(2) : "";
            if (state.organizationByOid(path.get(1)) == null) {
                answer = error("Контейнер не найден");
            } else if (state.byToken(token) == null) {
                answer = error("Необходимо войти");
            } else {
                Integer star = state.myStar(path.get(1), token);
                answer = ok(star == null ? null : MAPPER.getNodeFactory().numberNode(star));
            }
        } else if (path.equals(Arrays.asList("add", "comments"))) {
            answer = addComment(form(body(exchange), "cont_id", "text", "token"));
        } else if (path.size() == 3 && command.equals("get") && path.get(1).equals("comments")) {
            answer = comments(path.get(2));
        } else if (path.size() == 1) {
            List<JsonNode> organizations = state.organizations(command);
            answer = organizations.isEmpty() ? error("Категория не найдена") : ok(MAPPER.valueToTree(organizations));
        } else {
            sendJson(exchange, 404, envelope("ERROR", "Неизвестный запрос", null));
            return;
        }
        sendJson(exchange, 200, answer);
    }

    private JsonNode register(HttpExchange exchange) throws IOException {
        byte[] body = body(exchange);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form;
        byte[] avatar = null;
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            Map<String, byte[]> parts = multipart(body, boundary(contentType));
            form = form(parts.getOrDefault("data", new byte[0]), "name", "password", "mail", "file");
            avatar = parts.get("file");
        } else {
            form = form(body, "name", "password", "mail", "file");
        }
        String name = form.getOrDefault("name", "").trim();
        String mail = form.getOrDefault("mail", "").trim();
        String password = form.getOrDefault("password", "");
        if (name.isEmpty() || mail.isEmpty() || password.isEmpty()) {
            return error("Заполните имя, почту и пароль");
        }
        if (state.register(name, mail, password, avatar) == null) {
            return error("Пользователь с такой почтой уже существует");
        }
        return ok(null);
    }

    private JsonNode putStar(Map<String, String> form) {
        String oid = form.get("_id");
        String token = form.get("user");
        int value;
        try {
            value = Integer.parseInt(form.getOrDefault("value", "").trim());
        } catch (NumberFormatException e) {
            value = 0;
        }
        if (state.byToken(token) == null) {
            return error("Необходимо войти");
        }
        if (oid == null || state.organizationByOid(oid) == null) {
            return error("Контейнер не найден");
        }
        if (value < 1 || value > 3) {
            return error("Оценка должна быть от 1 до 3");
        }
        state.putStar(oid, token, value);
        return ok(null);
    }

    private JsonNode addComment(Map<String, String> form) {
        String oid = form.get("cont_id");
        String text = form.getOrDefault("text", "").trim();
        if (state.byToken(form.get("token")) == null) {
            return error("Необходимо войти");
        }
        if (oid == null || state.organizationByOid(oid) == null) {
            return error("Контейнер не найден");
        }
        if (text.isEmpty()) {
            return error("Пустой комментарий");
        }
        state.addComment(oid, form.get("token"), text);
        return ok(null);
    }

    private JsonNode comments(String oid) {
        if (state.organizationByOid(oid) == null) {
            return error("Контейнер не найден");
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        ArrayNode list = MAPPER.createArrayNode();
        for (BazarState.CommentRecord comment : state.comments(oid)) {
            list.addObject()
                    .put("text", comment.text)
                    .put("user_id", comment.userOid)
                    .put("cont_id", comment.orgOid)
                    .put("date", dateFormat.format(comment.date));
        }
        return ok(list);
    }

    private static ObjectNode userJson(BazarState.Account account) {
        ObjectNode user = MAPPER.createObjectNode();
        user.putObject("_id").put("$oid", account.oid);
        user.put("name", account.name);
        user.put("mail", account.mail == null ? "" : account.mail);
        user.put("avatar", account.avatar);
        return user;
    }

    private static ObjectNode ok(JsonNode data) {
        return envelope("OK", "", data);
    }

    private static ObjectNode error(String message) {
        return envelope("ERROR", message, null);
    }

    private static ObjectNode envelope(String status, String message, JsonNode data) {
        ObjectNode envelope = MAPPER.createObjectNode();
        envelope.putObject("meta").put("status", status).put("message", message);
        envelope.set("data", data == null ? MAPPER.getNodeFactory().nullNode() : data);
        return envelope;
    }

    /** Splits an unencoded key=value&... body at "&" followed by one of the expected keys, so values may hold "&". */
    private static Map<String, String> form(byte[] body, String... keys) {
        String text = new String(body, StandardCharsets.UTF_8);
        List<Integer> starts = new ArrayList<>();
        List<String> startKeys = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            if (i == 0 || text.charAt(i - 1) == '&') {
                for (String key : keys) {
                    if (text.startsWith(key + "=", i)) {
                        starts.add(i);
                        startKeys.add(key);
                        break;
                    }
                }
            }
        }
        Map<String, String> form = new HashMap<>();
        for (int k = 0; k < starts.size(); k++) {
            int from = starts.get(k) + startKeys.get(k).length() + 1;
            int to = k + 1 < starts.size() ? starts.get(k + 1) - 1 : text.length();
            form.putIfAbsent(startKeys.get(k), text.substring(from, Math.max(from, to)));
        }
        return form;
    }

    private static String boundary(String contentType) {
        for (String parameter : contentType.split(";")) {
            parameter = parameter.trim();
            if (parameter.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                return parameter.substring("boundary=".length()).replace("\"", "");
            }
        }
        return "*****";
    }

    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int partStart = at + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            if (headersEnd < 0) {
                break;
            }
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + 4;
            int next = indexOf(body, nextDelimiter, contentStart);
            int contentEnd = next >= 0 ? next : body.length;
            if (next < 0 && contentEnd - 2 >= contentStart && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n') {
                contentEnd -= 2;
            }
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.putIfAbsent(name.group(1), Arrays.copyOfRange(body, contentStart, contentEnd));
            }
            at = next >= 0 ? next + 2 : -1;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- image store ----

    private void upload(HttpExchange exchange, String kind, String name) throws IOException {
        byte[] bytes = null;
        if (!name.startsWith(".")) {
            File file = new File(new File(new File(state.dataDir(), "uploads"), kind), name);
            if (file.isFile()) {
                bytes = Files.readAllBytes(file.toPath());
            } else {
                BazarState.Account account = state.byAvatar(name);
                if (account != null) {
                    bytes = account.avatarBytes;
                }
            }
        }
        if (bytes == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        String type = lower.endsWith(".png") ? "image/png"
                : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                : lower.endsWith(".gif") ? "image/gif" : "application/octet-stream";
        send(exchange, 200, type, bytes);
    }

    // ---- Directions ----

    private void directions(HttpExchange exchange) throws IOException {
        // Only origin, destination and mode are read here. The key, waypoints, alternatives,
        // language, units and avoid parameters are ignored. So this stub never answers
        // REQUEST_DENIED for a missing key, and it always returns exactly one route with one leg.
        // The Google Directions service needs an API key, adds a leg for each waypoint and can
        // return several routes when alternatives=true.
        Map<String, String> query = query(exchange);
        double[] origin = latLng(query.get("origin"));
        double[] destination = latLng(query.get("destination"));
        ObjectNode answer = MAPPER.createObjectNode();
        if (origin == null || destination == null) {
            answer.put("error_message", "Invalid request. Missing or malformed 'origin' or 'destination' parameter.");
            answer.putArray("routes");
            answer.put("status", "INVALID_REQUEST");
            sendJson(exchange, 200, answer);
            return;
        }
        String mode = query.getOrDefault("mode", "driving").toLowerCase(Locale.ROOT);
        // Travel time is the straight-line distance divided by a fixed speed in km/h: walking 5,
        // bicycling 15, transit 25, anything else 40. There is no traffic or timetable, as the
        // Google service uses. For example, 10000 m driving gives 10000 / (40 * 1000 / 3600) = 900
        // s, shown as "15 mins".
        double speed = mode.equals("walking") ? 5 : mode.equals("bicycling") ? 15 : mode.equals("transit") ? 25 : 40;
        long metres = Math.round(greatCircle(origin, destination));
        long seconds = Math.round(metres / (speed * 1000 / 3600));
        String points = encodePolyline(origin, destination);

        ObjectNode route = answer.putArray("routes").addObject();
        ObjectNode bounds = route.putObject("bounds");
        latLngNode(bounds.putObject("northeast"), Math.max(origin[0], destination[0]), Math.max(origin[1], destination[1]));
        latLngNode(bounds.putObject("southwest"), Math.min(origin[0], destination[0]), Math.min(origin[1], destination[1]));
        route.put("copyrights", "Bazar.KG stand-in: straight line, no routing");
        ObjectNode leg = route.putArray("legs").addObject();
        leg.putObject("distance").put("text", distanceText(metres)).put("value", metres);
        leg.putObject("duration").put("text", durationText(seconds)).put("value", seconds);
        leg.put("end_address", query.get("destination"));
        latLngNode(leg.putObject("end_location"), destination[0], destination[1]);
        leg.put("start_address", query.get("origin"));
        latLngNode(leg.putObject("start_location"), origin[0], origin[1]);
        ObjectNode step = leg.putArray("steps").addObject();
        step.putObject("distance").put("text", distanceText(metres)).put("value", metres);
        step.putObject("duration").put("text", durationText(seconds)).put("value", seconds);
        latLngNode(step.putObject("end_location"), destination[0], destination[1]);
        step.put("html_instructions", "Двигайтесь к точке назначения");
        step.putObject("polyline").put("points", points);
        latLngNode(step.putObject("start_location"), origin[0], origin[1]);
        step.put("travel_mode", mode.toUpperCase(Locale.ROOT));
        leg.putArray("via_waypoint");
        route.putObject("overview_polyline").put("points", points);
        route.put("summary", "");
        route.putArray("warnings");
        route.putArray("waypoint_order");
        answer.put("status", "OK");
        sendJson(exchange, 200, answer);
    }

    /**
     * Only a "lat,lng" pair is accepted, with each part inside the coordinate ranges. The Google
     * service also takes an address or a place ID and geocodes it, but this stub answers
     * INVALID_REQUEST for any such text.
     */
    private static double[] latLng(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lng = Double.parseDouble(parts[1].trim());
            if (!(lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180)) {
                return null;
            }
            return new double[]{lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void latLngNode(ObjectNode node, double lat, double lng) {
        node.put("lat", lat).put("lng", lng);
    }

    private static double greatCircle(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]);
        double lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static String distanceText(long metres) {
        return metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0);
    }

    private static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        String hours = minutes / 60 == 0 ? "" : (minutes / 60) + (minutes / 60 == 1 ? " hour" : " hours");
        minutes %= 60;
        if (minutes == 0) {
            return hours;
        }
        return (hours.isEmpty() ? "" : hours + " ") + minutes + (minutes == 1 ? " min" : " mins");
    }

    /** The encoded polyline algorithm format of the Google Maps services. */
    private static String encodePolyline(double[]... points) {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, encoded);
            encodeValue(lng - lastLng, encoded);
            lastLat = lat;
            lastLng = lng;
        }
        return encoded.toString();
    }

    private static void encodeValue(long value, StringBuilder encoded) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            encoded.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        encoded.append((char) (v + 63));
    }

    // ---- Twitter ----

    private synchronized void twitter(HttpExchange exchange, List<String> path) throws IOException {
        String method = exchange.getRequestMethod();
        String route = String.join("/", path);
        byte[] body = body(exchange);
        if (route.equals("oauth/request_token") && method.equals("POST")) {
            // Only the presence of oauth_consumer_key is checked. No signature, nonce or timestamp
            // is verified, whereas Twitter answers 401 to a request with a bad OAuth signature.
            // The oauth_callback value is never read, and authorize never redirects, so only the
            // PIN flow works against this stub.
            if (oauth(exchange, body).get("oauth_consumer_key") == null) {
                sendText(exchange, 401, "Missing oauth_consumer_key");
                return;
            }
            RequestToken requestToken = new RequestToken();
            requestToken.token = randomHex(16);
            requestToken.secret = randomHex(20);
            requestTokens.put(requestToken.token, requestToken);
            sendText(exchange, 200, "oauth_token=" + requestToken.token + "&oauth_token_secret=" + requestToken.secret
                    + "&oauth_callback_confirmed=true");
        } else if (route.equals("oauth/authorize") && method.equals("GET")) {
            authorize(exchange);
        } else if (route.equals("oauth/access_token") && method.equals("POST")) {
            Map<String, String> oauth = oauth(exchange, body);
            RequestToken requestToken = requestTokens.get(oauth.get("oauth_token"));
            if (requestToken == null) {
                sendText(exchange, 401, "Invalid request token.");
            } else if (requestToken.pin == null || !requestToken.pin.equals(oauth.get("oauth_verifier"))) {
                sendText(exchange, 401, "Error processing your OAuth request: Invalid oauth_verifier parameter");
            } else {
                requestTokens.remove(requestToken.token);
                TwitterUser user = requestToken.user;
                String token = user.id + "-" + randomHex(16);
                accessTokens.put(token, user);
                // The access token secret is random and never stored, so requests signed with it
                // are never checked against it.
                sendText(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + randomHex(20)
                        + "&user_id=" + user.id + "&screen_name=" + user.screenName);
            }
        } else if (route.equals("1.1/users/show.json") && method.equals("GET")) {
            // Only a user access token issued by oauth/access_token is accepted here. Twitter's
            // users/show endpoint also accepts app-only bearer authentication.
            if (accessTokens.get(oauth(exchange, body).get("oauth_token")) == null) {
                twitterError(exchange, 401, 89, "Invalid or expired token.");
                return;
            }
            Map<String, String> query = query(exchange);
            TwitterUser user = null;
            for (TwitterUser u : twitterUsers.values()) {
                if (String.valueOf(u.id).equals(query.get("user_id")) || u.screenName.equalsIgnoreCase(query.get("screen_name"))) {
                    user = u;
                }
            }
            if (user == null) {
                twitterError(exchange, 404, 50, "User not found.");
            } else {
                sendJson(exchange, 200, twitterUserJson(exchange, user));
            }
        } else if (route.equals("1.1/statuses/update.json") && method.equals("POST")) {
            updateStatus(exchange, body);
        } else if (path.size() == 3 && path.get(0).equals("twitter") && path.get(1).equals("profile_images") && method.equals("GET")) {
            profileImage(exchange, path.get(2));
        } else {
            twitterError(exchange, 404, 34, "Sorry, that page does not exist.");
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        RequestToken requestToken = requestTokens.get(query.get("oauth_token"));
        if (requestToken == null) {
            sendHtml(exchange, 401, "<!DOCTYPE html><html lang=\"ru\"><head><meta charset=\"utf-8\"><title>Twitter</title></head>"
                    + "<body><p>Недействительный или устаревший oauth_token.</p></body></html>");
            return;
        }
        if (requestToken.pin == null) {
            // No sign-in or approval page is shown, as Twitter would show. The account comes from
            // the screen_name query parameter, or bazar_user when it is missing or empty, and is
            // created on first use. The PIN is issued at once. Opening the page again for the same
            // request token shows the same PIN and user.
            String screenName = query.getOrDefault("screen_name", TWITTER_DEFAULT_SCREEN_NAME);
            requestToken.user = twitterUser(screenName.isEmpty() ? TWITTER_DEFAULT_SCREEN_NAME : screenName);
            requestToken.pin = String.format("%07d", random.nextInt(10000000));
        }
        TwitterUser user = requestToken.user;
        sendHtml(exchange, 200, "<!DOCTYPE html><html lang=\"ru\"><head><meta charset=\"utf-8\">"
                + "<title>Twitter / Авторизация приложения</title></head><body><div id=\"oauth_pin\">"
                + "<p><span id=\"code-desc\">Чтобы завершить вход, введите этот PIN-код в приложении:</span> "
                + "<kbd aria-labelledby=\"code-desc\"><code>" + requestToken.pin + "</code></kbd></p>"
                + "<p>Вы вошли в Twitter как @" + escapeHtml(user.screenName) + " (" + escapeHtml(user.name) + ").</p>"
                + "</div></body></html>");
    }

    private void updateStatus(HttpExchange exchange, byte[] body) throws IOException {
        TwitterUser user = accessTokens.get(oauth(exchange, body).get("oauth_token"));
        if (user == null) {
            twitterError(exchange, 401, 89, "Invalid or expired token.");
            return;
        }
        Map<String, String> params = query(exchange);
        params.putAll(urlEncoded(new String(body, StandardCharsets.UTF_8)));
        String text = params.getOrDefault("status", "");
        if (text.trim().isEmpty()) {
            twitterError(exchange, 403, 170, "Missing required parameter: status.");
        } else if (text.codePointCount(0, text.length()) > 280) {
            twitterError(exchange, 403, 186, "Tweet needs to be a bit shorter.");
        } else if (text.equals(user.lastStatus)) {
            twitterError(exchange, 403, 187, "Status is a duplicate.");
        } else {
            user.lastStatus = text;
            user.statusesCount++;
            long id = ++nextStatusId;
            ObjectNode status = MAPPER.createObjectNode();
            status.put("created_at", twitterDate(new Date()));
            status.put("id", id);
            status.put("id_str", String.valueOf(id));
            status.put("text", text);
            status.put("truncated", false);
            // The entity lists are always empty, and lang is always "ru", whatever the text holds.
            // Twitter parses hashtags, mentions, symbols and URLs out of the text and detects the
            // language.
            ObjectNode entities = status.putObject("entities");
            entities.putArray("hashtags");
            entities.putArray("symbols");
            entities.putArray("user_mentions");
            entities.putArray("urls");
            status.put("source", "Bazar.KG");
            status.putNull("in_reply_to_status_id");
            status.putNull("in_reply_to_user_id");
            status.putNull("in_reply_to_screen_name");
            status.set("user", twitterUserJson(exchange, user));
            status.putNull("geo");
            status.putNull("coordinates");
            status.putNull("place");
            status.put("is_quote_status", false);
            status.put("retweet_count", 0);
            status.put("favorite_count", 0);
            status.put("favorited", false);
            status.put("retweeted", false);
            status.put("lang", "ru");
            sendJson(exchange, 200, status);
        }
    }

    private void profileImage(HttpExchange exchange, String file) throws IOException {
        TwitterUser user = null;
        for (TwitterUser u : twitterUsers.values()) {
            if (file.equals(u.id + "_normal.png")) {
                user = u;
            }
        }
        if (user == null) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The image is a flat 48x48 square whose hue comes from the user id. It is not a picture
        // the user uploaded.
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((user.id % 360) / 360f, 0.5f, 0.9f);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private TwitterUser twitterUser(String screenName) {
        TwitterUser user = twitterUsers.get(screenName.toLowerCase(Locale.ROOT));
        if (user == null) {
            user = new TwitterUser();
            user.id = nextTwitterUserId++;
            user.screenName = screenName;
            StringBuilder name = new StringBuilder();
            for (String word : screenName.split("[_.\\-]+")) {
                if (!word.isEmpty()) {
                    name.append(name.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
            }
            user.name = name.length() > 0 ? name.toString() : screenName;
            twitterUsers.put(screenName.toLowerCase(Locale.ROOT), user);
        }
        return user;
    }

    private static ObjectNode twitterUserJson(HttpExchange exchange, TwitterUser user) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String image = "http://" + (host != null ? host : "127.0.0.1") + "/twitter/profile_images/" + user.id + "_normal.png";
        ObjectNode json = MAPPER.createObjectNode();
        json.put("id", user.id);
        json.put("id_str", String.valueOf(user.id));
        json.put("name", user.name);
        json.put("screen_name", user.screenName);
        json.put("location", "");
        json.put("description", "");
        json.putNull("url");
        json.put("protected", false);
        json.put("followers_count", 0);
        json.put("friends_count", 0);
        json.put("listed_count", 0);
        json.put("created_at", twitterDate(user.created));
        json.put("favourites_count", 0);
        json.putNull("utc_offset");
        json.putNull("time_zone");
        json.put("geo_enabled", false);
        json.put("verified", false);
        json.put("statuses_count", user.statusesCount);
        json.putNull("lang");
        json.put("contributors_enabled", false);
        json.put("is_translator", false);
        json.put("profile_background_color", "F5F8FA");
        json.putNull("profile_background_image_url");
        json.putNull("profile_background_image_url_https");
        json.put("profile_background_tile", false);
        json.put("profile_image_url", image);
        json.put("profile_image_url_https", image);
        json.put("profile_link_color", "1DA1F2");
        json.put("profile_sidebar_border_color", "C0DEED");
        json.put("profile_sidebar_fill_color", "DDEEF6");
        json.put("profile_text_color", "333333");
        json.put("profile_use_background_image", true);
        json.put("default_profile", true);
        json.put("default_profile_image", false);
        json.put("following", false);
        json.put("follow_request_sent", false);
        json.put("notifications", false);
        return json;
    }

    private static String twitterDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(TWITTER_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static void twitterError(HttpExchange exchange, int code, int errorCode, String message) throws IOException {
        ObjectNode error = MAPPER.createObjectNode();
        error.putArray("errors").addObject().put("code", errorCode).put("message", message);
        sendJson(exchange, code, error);
    }

    /** OAuth parameters from the Authorization header (where twitter4j sends them), the query and a form body. */
    private static Map<String, String> oauth(HttpExchange exchange, byte[] body) {
        Map<String, String> oauth = query(exchange);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            oauth.putAll(urlEncoded(new String(body, StandardCharsets.UTF_8)));
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = OAUTH_PARAM.matcher(header);
            while (m.find()) {
                oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
            }
        }
        return oauth;
    }

    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String randomHex(int bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            s.append(String.format("%02x", random.nextInt(256)));
        }
        return s.toString();
    }

    // ---- plumbing ----

    private static byte[] body(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return urlEncoded(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> urlEncoded(String text) {
        Map<String, String> params = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    if (eq > 0) {
                        params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                } catch (IllegalArgumentException e) {
                    // a malformed %-escape: the pair is left out
                }
            }
        }
        return params;
    }

    private static void sendJson(HttpExchange exchange, int code, JsonNode json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(json));
    }

    private static void sendText(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange exchange, int code, String html) throws IOException {
        send(exchange, code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
