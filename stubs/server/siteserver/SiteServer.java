// Stand-in for the site's server: answers the app's requests from a site description file (site.json).
package siteserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Serves one or more sites described by a JSON file, re-read on every request so a test may
 * rewrite it. Each entry of "sites" is served under its "path" prefix and may override the
 * top-level keys (title, version, hashes, theme, requireLocation, continuousGeolocation). A file
 * entry may give a maxAge (seconds) and a delay (milliseconds before it is answered).
 * Registrations for push notifications are kept in memory.
 */
public final class SiteServer {
    /**
     * Runs a local HTTP server with one handler for all requests. The handler logs each request,
     * merges query and POST body parameters, and rereads the site file. It then passes everything
     * to route, which picks a site by longest path prefix and sends the request to a static file,
     * a kurogo request, push registration or a module page. Every answer becomes a Reply, which
     * handle turns into a status, headers and a body after any configured delay. Page answers are
     * either the bare JSON envelope or HTML with that envelope embedded in a trailing comment.
     * Requests run on many threads, so the log is locked and registrations use a concurrent map.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    // Keys whose site-relative values ("/news/index") are made absolute in answers.
    private static final Set<String> URL_KEYS = new HashSet<>(Arrays.asList("url", "image", "actionURL"));

    private final HttpServer server;
    private final File siteFile;
    /**
     * Handler threads append to this list, so every read and write synchronizes on the list
     * itself.
     */
    private final List<String> requests = new ArrayList<>();
    // device_id -> pass_key
    private final Map<String, String> registrations = new ConcurrentHashMap<>();

    private SiteServer(HttpServer server, File siteFile) {
        this.server = server;
        this.siteFile = siteFile;
    }

    public static void main(String[] args) throws IOException {
        // Optional arguments are the port and then the site file path, which is resolved against
        // the working directory.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File file = new File(args.length > 1 ? args[1] : "stubs/server/site.json");
        System.out.println("Site server at " + start(port, file).baseUrl() + " serving " + file);
    }

    /** Binds 127.0.0.1 only; port 0 picks any free port. */
    public static SiteServer start(int port, File siteFile) throws IOException {
        // A backlog of 0 leaves the length of the connection queue to the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        SiteServer siteServer = new SiteServer(http, siteFile);
        // The single context at the root sends every path to handle, so all routing happens in
        // route.
        http.createContext("/", siteServer::handle);
        // A cached pool gives each exchange its own thread, so a reply sleeping for its delay does
        // not hold up other requests.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return siteServer;
    }

    public void stop() {
        // A delay of 0 closes the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    public String baseUrl() {
        // Reports the port actually bound, which is correct even when start was given port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Every request so far as "METHOD /path?rawquery". */
    public List<String> requests() {
        synchronized (requests) {
            // The copy is made under the lock, so callers can iterate it while handlers keep
            // appending.
            return new ArrayList<>(requests);
        }
    }

    public Set<String> registeredDevices() {
        // Returns a snapshot of device ids only; the pass keys never leave the map.
        return new HashSet<>(registrations.keySet());
    }

    /**
     * Mutable answer built by route and its helpers; maxAge and delay stay 0 unless set, which
     * means no Cache-Control header and no wait.
     */
    private static final class Reply {
        int status = 200;
        String type;
        byte[] body;
        int maxAge;
        long delay;

        Reply(int status, String type, String text) {
            this.status = status;
            this.type = type;
            // Text bodies are encoded as UTF-8; file overwrites body afterwards with PNG bytes.
            this.body = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Any exception from parsing, routing or sleeping becomes a 500 whose body is the exception
     * text, so a response is always sent.
     */
    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (requests) {
                // The request is logged before any parsing, so requests that end in a 500 still
                // appear in requests().
                requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            }
            Map<String, String> params = parseQuery(query);
            if ("POST".equals(exchange.getRequestMethod())) {
                // Body fields are merged after the query with putAll, so a POST field overrides a
                // query parameter of the same name.
                params.putAll(parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            reply = route(MAPPER.readTree(siteFile), "http://" + (host != null ? host : baseUrl().substring(7)), path, params);
            // The sleep comes after routing, so the reply is fully built first; for example, a
            // delay of 1500 holds a finished answer back for 1.5 s.
            Thread.sleep(reply.delay);
        } catch (Exception e) {
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.maxAge > 0) {
            exchange.getResponseHeaders().set("Cache-Control", "max-age=" + reply.maxAge);
        }
        // A length of -1 tells HttpServer there is no body, since 0 would select chunked encoding
        // instead.
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    /**
     * Splits on '&' and on the first '=' of each part, then URL-decodes both halves. A part
     * without '=' maps to an empty value. putIfAbsent keeps the first of repeated names, so
     * "a=1&a=2" gives a=1.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && query.length() > 0) {
            for (String part : query.split("&")) {
                int eq = part.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
                params.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private Reply route(JsonNode doc, String origin, String path, Map<String, String> params) throws IOException {
        JsonNode site = null;
        for (JsonNode candidate : doc.path("sites")) {
            String prefix = candidate.path("path").asText("");
            // The longest matching prefix wins, and an empty prefix matches every path. A match
            // must end at a segment boundary: prefix "/north" matches "/north" and "/north/news"
            // but not "/northwest". On equal lengths, the earlier entry in the file is kept.
            if ((prefix.isEmpty() || path.equals(prefix) || path.startsWith(prefix + "/"))
                    && (site == null || prefix.length() > site.path("path").asText("").length())) {
                site = candidate;
            }
        }
        if (site == null) {
            return status(404, "Not Found");
        }
        ((ObjectNode) site).put("base", origin + site.path("path").asText(""));
        // The base just written into the parsed tree is origin plus prefix, and abs prepends it to
        // relative URLs. rest is the path after the prefix, so "/north/news/index" with prefix
        // "/north" leaves "/news/index".
        String rest = path.substring(site.path("path").asText("").length());
        // Files are keyed by this remainder, are shared by all sites, and take precedence over
        // modules.
        JsonNode file = doc.path("files").get(rest);
        if (file != null) {
            Reply reply = file(file);
            reply.maxAge = file.path("maxAge").asInt(0);
            reply.delay = file.path("delay").asLong(0);
            return reply;
        }
        // The path is split into at most two parts: "/news/a/b" gives module "news" and page
        // "a/b", while "/news" gives an empty page that later becomes "index".
        String[] segments = (rest.startsWith("/") ? rest.substring(1) : rest).split("/", 2);
        String module = segments[0];
        String page = segments.length > 1 ? segments[1] : "";
        // A ".json" suffix selects the bare envelope instead of HTML; "index.json" becomes page
        // "index" with json set to true.
        boolean json = page.endsWith(".json");
        if (json) {
            page = page.substring(0, page.length() - 5);
        }
        if (page.isEmpty()) {
            page = "index";
        }
        // kurogo requests exist only in JSON form; a kurogo path without .json falls through to
        // the module lookup.
        if (module.equals("kurogo") && json) {
            switch (page) {
                case "hello": return hello(doc, site, params);
                case "siteconfig": return envelope(doc, site, siteConfig(doc, site), null);
                case "locatesite": return envelope(doc, site, locateSite(doc, site, params), null);
                default: return envelope(doc, site, null, error(404, "Unknown request", "The site has no request \"" + page + "\"."));
            }
        }
        JsonNode mod = doc.path("modules").get(module);
        if (mod == null) {
            return json ? envelope(doc, site, null, error(404, "Module not found", "The site has no module \"" + module + "\"."))
                    : status(404, "Not Found");
        }
        // Only modules whose parentId is modo_notifications handle register and unregister; in
        // other modules these names are looked up as ordinary pages.
        if (json && "modo_notifications".equals(mod.path("parentId").asText())) {
            if (page.equals("register")) {
                return register(doc, site, module, params);
            } else if (page.equals("unregister")) {
                String passKey = params.get("pass_key");
                // The two-argument remove drops the entry only when the stored pass key matches. A
                // missing device_id becomes the string "null", and the response is the true or
                // false result.
                boolean matched = passKey != null && registrations.remove(String.valueOf(params.get("device_id")), passKey);
                return envelope(doc, site, BooleanNode.valueOf(matched), null);
            }
        }
        JsonNode pageSpec = mod.path("pages").get(page);
        // A page marked gone answers 410 even for JSON requests, before any content is built.
        if (pageSpec != null && pageSpec.path("gone").asBoolean()) {
            return status(410, "Gone");
        }
        // A missing page spec and an items page whose parameter names no item both end as a 404.
        ObjectNode content = pageSpec == null ? null : content(doc, site, module, mod, pageSpec, params);
        if (content == null) {
            return json ? envelope(doc, site, null, error(404, "Page not found", "The module \"" + module + "\" has no page \"" + page + "\"."))
                    : status(404, "Not Found");
        }
        // The config carries the title from content, which already falls back to the module title.
        ObjectNode config = pageConfig(doc, site, module, mod, pageSpec, content.path("title").asText());
        if (json) {
            return envelope(doc, site, config, null);
        }
        // HTML answers embed the same envelope the JSON form would return, and only HTML answers
        // get the page's maxAge.
        Reply reply = new Reply(200, "text/html; charset=utf-8", html(site, mod, content, envelopeJson(doc, site, config, null)));
        reply.maxAge = pageSpec.path("maxAge").asInt(0);
        return reply;
    }

    // A site entry's own key wins over the top-level one.
    private static JsonNode setting(JsonNode doc, JsonNode site, String key) {
        // Because the check uses has, a site key set to JSON null still wins. A key missing from
        // both gives a missing node, whose asBoolean is false.
        return site.has(key) ? site.get(key) : doc.path(key);
    }

    private static String abs(JsonNode site, String url) {
        return url.startsWith("/") ? site.path("base").asText() + url : url;
    }

    /**
     * Walks objects and arrays in place, replacing textual values under url, image or actionURL
     * and descending into every other value. It returns the same node, so a call can be nested
     * inside set.
     */
    private static JsonNode absolutize(JsonNode site, JsonNode node) {
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                if (field.getValue().isTextual() && URL_KEYS.contains(field.getKey())) {
                    field.setValue(MAPPER.getNodeFactory().textNode(abs(site, field.getValue().asText())));
                } else {
                    absolutize(site, field.getValue());
                }
            }
        } else if (node.isArray()) {
            for (JsonNode child : node) {
                absolutize(site, child);
            }
        }
        return node;
    }

    /**
     * Error object that goes in the envelope's error slot; the response slot is then null.
     */
    private static ObjectNode error(int code, String title, String message) {
        ObjectNode error = MAPPER.createObjectNode();
        error.put("code", code);
        error.put("title", title);
        error.put("message", message);
        return error;
    }

    /**
     * The envelope shape shared by JSON answers and the HTML comment: response and error, one of
     * them null, plus stateHash and deployHash resolved through setting.
     */
    private static String envelopeJson(JsonNode doc, JsonNode site, JsonNode response, JsonNode error) throws IOException {
        ObjectNode envelope = MAPPER.createObjectNode();
        envelope.set("response", response);
        envelope.set("error", error);
        envelope.put("stateHash", setting(doc, site, "stateHash").asText());
        envelope.put("deployHash", setting(doc, site, "deployHash").asText());
        // "-->" can only occur inside a string, where an escaped '>' keeps an HTML comment open.
        return MAPPER.writeValueAsString(envelope).replace("-->", "--\\u003e");
    }

    private static Reply envelope(JsonNode doc, JsonNode site, JsonNode response, JsonNode error) throws IOException {
        return new Reply(200, "application/json; charset=utf-8", envelopeJson(doc, site, response, error));
    }

    /**
     * Plain HTML page for non-JSON misses and for 410; no cache header is ever set on it.
     */
    private static Reply status(int code, String text) {
        return new Reply(code, "text/html; charset=utf-8", "<html><body><h1>" + code + " " + text + "</h1></body></html>");
    }

    /**
     * Without png, the entry's text is served with its type (text/plain by default) plus a UTF-8
     * charset. With png, a solid square of side size (default 24) is drawn in the hex color after
     * removing any '#'. For example, "#00ff00" parses to 0x00ff00 and fills all 24 × 24 = 576
     * pixels.
     */
    private static Reply file(JsonNode file) throws IOException {
        if (!file.has("png")) {
            return new Reply(200, file.path("type").asText("text/plain") + "; charset=utf-8", file.path("text").asText());
        }
        int size = file.path("size").asInt(24);
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, Integer.parseInt(file.get("png").asText().replace("#", ""), 16));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // The Reply is built with empty text only to set status and type; its body is then
        // replaced with the PNG bytes.
        Reply reply = new Reply(200, "image/png", "");
        reply.body = png.toByteArray();
        return reply;
    }

    private static Reply hello(JsonNode doc, JsonNode site, Map<String, String> params) throws IOException {
        // When requireLocation is set, only the presence of _kgourl_lat is checked, not its value.
        // Without it, the answer is error code 9 instead of the hello payload.
        if (setting(doc, site, "requireLocation").asBoolean() && !params.containsKey("_kgourl_lat")) {
            return envelope(doc, site, null, error(9, "Location required",
                    setting(doc, site, "title").asText() + " needs your location to pick the nearest campus."));
        }
        String base = site.path("base").asText();
        ObjectNode hello = MAPPER.createObjectNode();
        hello.put("appURL", base.substring(0, base.length() - site.path("path").asText("").length()));
        hello.put("rootURL", base);
        hello.put("homeURL", abs(site, setting(doc, site, "homePage").asText()));
        hello.put("version", setting(doc, site, "version").asText());
        hello.put("title", setting(doc, site, "title").asText());
        ArrayNode modules = hello.putArray("modules");
        // Every module in the file is listed for every site, with its asset URLs made absolute
        // under this site's base.
        Iterator<Map.Entry<String, JsonNode>> it = doc.path("modules").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> entry = it.next();
            ObjectNode module = modules.addObject();
            module.put("id", entry.getKey());
            if (entry.getValue().has("parentId")) {
                module.put("parentId", entry.getValue().get("parentId").asText());
            }
            ArrayNode assets = module.putObject("payload").putArray("assets");
            for (JsonNode asset : entry.getValue().path("assets")) {
                assets.addObject().put("url", abs(site, asset.asText()));
            }
        }
        // continuous-geolocation is false when neither the site nor the top level sets it.
        hello.putObject("capabilities").put("continuous-geolocation", setting(doc, site, "continuousGeolocation").asBoolean());
        return envelope(doc, site, hello, null);
    }

    private static ObjectNode siteConfig(JsonNode doc, JsonNode site) {
        ObjectNode config = MAPPER.createObjectNode();
        config.put("title", setting(doc, site, "title").asText());
        config.set("theme", setting(doc, site, "theme"));
        return config;
    }

    /**
     * Haversine distance, where 12742 is twice a mean Earth radius of 6371 km, so the result is in
     * kilometres. One degree of latitude along a meridian gives about 111.2 km.
     */
    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    /** Offers the nearest site when it is not the one asked; "@" or no position gives no prompt. */
    private static ObjectNode locateSite(JsonNode doc, JsonNode site, Map<String, String> params) {
        ObjectNode answer = MAPPER.createObjectNode();
        double lat;
        double lon;
        // A missing coordinate makes parseDouble throw NullPointerException and a malformed one
        // such as "@" NumberFormatException. Both are caught here and produce only a summary.
        try {
            lat = Double.parseDouble(params.get("_kgourl_lat"));
            lon = Double.parseDouble(params.get("_kgourl_lon"));
        } catch (RuntimeException e) {
            answer.put("summary", "No location given.");
            return answer;
        }
        // Starts from the requested site and switches only on a strictly shorter distance, so a
        // tie keeps the current site and gives no prompt. A site without lat or lon counts as 0,0.
        JsonNode nearest = site;
        for (JsonNode candidate : doc.path("sites")) {
            if (km(lat, lon, candidate.path("lat").asDouble(), candidate.path("lon").asDouble())
                    < km(lat, lon, nearest.path("lat").asDouble(), nearest.path("lon").asDouble())) {
                nearest = candidate;
            }
        }
        String here = setting(doc, site, "title").asText();
        String there = setting(doc, nearest, "title").asText();
        String distance = String.format("%.1f km", km(lat, lon, nearest.path("lat").asDouble(), nearest.path("lon").asDouble()));
        answer.put("summary", "Nearest site: " + there + " (" + distance + ")");
        // Identity comparison works because site and every candidate are nodes of the same parsed
        // tree.
        if (nearest != site) {
            // origin is this site's base with its prefix removed, so the nearest site's prefix can
            // be appended to it.
            String origin = site.path("base").asText().substring(0, site.path("base").asText().length() - site.path("path").asText("").length());
            // The raw coordinates are encoded again so both buttons repeat the hello request with
            // the same position, which also satisfies requireLocation.
            String location = "?_kgourl_lat=" + URLEncoder.encode(params.get("_kgourl_lat"), StandardCharsets.UTF_8)
                    + "&_kgourl_lon=" + URLEncoder.encode(params.get("_kgourl_lon"), StandardCharsets.UTF_8);
            ObjectNode prompt = answer.putObject("prompt");
            prompt.put("title", "Switch to " + there + "?");
            prompt.put("message", there + " is " + distance + " away. Switch from " + here + "?");
            prompt.put("cancelButtonTitle", "Stay at " + here);
            prompt.put("cancelButtonURL", site.path("base").asText() + "/kurogo/hello.json" + location);
            prompt.put("confirmButtonTitle", "Switch");
            prompt.put("confirmButtonURL", origin + nearest.path("path").asText("") + "/kurogo/hello.json" + location);
        }
        return answer;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // Produces lowercase hex of the SHA-256 digest of the UTF-8 text, 64 characters long.
            // Every Java platform must provide SHA-256, so the catch below only rethrows.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply register(JsonNode doc, JsonNode site, String module, Map<String, String> params) throws IOException {
        String token = params.get("device_token");
        if (token == null || token.isEmpty()) {
            return envelope(doc, site, null, error(400, "Registration failed", "The device_token parameter is missing."));
        }
        // A new token from an earlier registration replaces that registration.
        String oldId = params.get("device_id");
        // The old entry is removed only when both id and pass key are given and match; a stale or
        // wrong pass key leaves it in place.
        if (oldId != null && params.get("pass_key") != null) {
            registrations.remove(oldId, params.get("pass_key"));
        }
        // Ids are derived, not random: the same module, app_id and token always give the same
        // 16-hex-digit device_id and 24-hex-digit pass_key, so a repeated registration overwrites
        // its own entry. A missing app_id hashes as "null".
        String deviceId = sha256(module + ":" + params.get("app_id") + ":" + token).substring(0, 16);
        String passKey = sha256("pass:" + deviceId + ":" + token).substring(0, 24);
        registrations.put(deviceId, passKey);
        ObjectNode answer = MAPPER.createObjectNode();
        answer.put("device_id", deviceId);
        answer.put("pass_key", passKey);
        return envelope(doc, site, answer, null);
    }

    private static ObjectNode link(String title, String url) {
        ObjectNode link = MAPPER.createObjectNode();
        link.put("title", title);
        link.put("url", url);
        return link;
    }

    /** Title, body and links of a page; null when its item parameter names no item. */
    private static ObjectNode content(JsonNode doc, JsonNode site, String module, JsonNode mod, JsonNode pageSpec,
            Map<String, String> params) {
        ObjectNode content = MAPPER.createObjectNode();
        JsonNode source = pageSpec;
        if (pageSpec.has("items")) {
            // The item is chosen by the parameter that param names, defaulting to id.
            // String.valueOf turns an absent parameter into "null", which matches only an item
            // keyed "null".
            source = pageSpec.get("items").get(String.valueOf(params.get(pageSpec.path("param").asText("id"))));
            if (source == null) {
                return null;
            }
        }
        // An item or page without a title takes the module's title.
        content.put("title", source.path("title").asText(mod.path("title").asText()));
        content.put("body", source.path("body").asText(""));
        ArrayNode links = content.putArray("links");
        // list names another page of the same module whose items become links; list "detail" with
        // item key 7 gives "/news/detail?id=7" in module news.
        if (pageSpec.has("list")) {
            String target = pageSpec.get("list").asText();
            JsonNode targetSpec = mod.path("pages").path(target);
            Iterator<Map.Entry<String, JsonNode>> items = targetSpec.path("items").fields();
            while (items.hasNext()) {
                Map.Entry<String, JsonNode> item = items.next();
                links.add(link(item.getValue().path("title").asText(),
                        "/" + module + "/" + target + "?" + targetSpec.path("param").asText("id") + "=" + item.getKey()));
            }
        }
        if (pageSpec.has("searchParam")) {
            String query = params.getOrDefault(pageSpec.get("searchParam").asText(), "");
            Iterator<Map.Entry<String, JsonNode>> modules = doc.path("modules").fields();
            // An empty query skips the whole search, so no search links are added.
            while (modules.hasNext() && !query.isEmpty()) {
                Map.Entry<String, JsonNode> entry = modules.next();
                Iterator<Map.Entry<String, JsonNode>> pages = entry.getValue().path("pages").fields();
                while (pages.hasNext()) {
                    Map.Entry<String, JsonNode> page = pages.next();
                    JsonNode spec = page.getValue();
                    // A page with items is searched item by item, each reached through its parameter.
                    Iterator<Map.Entry<String, JsonNode>> found = spec.has("items") ? spec.get("items").fields()
                            : Map.of("", spec).entrySet().iterator();
                    // Gone pages are skipped entirely; the check is repeated for each item but
                    // depends only on the page.
                    while (found.hasNext() && !spec.path("gone").asBoolean()) {
                        Map.Entry<String, JsonNode> item = found.next();
                        String text = item.getValue().path("title").asText() + " " + item.getValue().path("body").asText();
                        // Case-insensitive substring match against the title and body joined by a
                        // space.
                        if (text.toLowerCase().contains(query.toLowerCase())) {
                            links.add(link(item.getValue().path("title").asText(), "/" + entry.getKey() + "/" + page.getKey()
                                    + (item.getKey().isEmpty() ? "" : "?" + spec.path("param").asText("id") + "=" + item.getKey())));
                        }
                    }
                }
            }
            // This replaces any body text. The count includes list links added above but not the
            // fixed links appended below.
            content.put("body", links.size() + " results for \"" + query + "\".");
        }
        for (JsonNode link : pageSpec.path("links")) {
            links.add(link.deepCopy());
        }
        // Only the links are made absolute; fixed links were deep-copied first, so the page spec
        // itself is left unchanged.
        absolutize(site, links);
        return content;
    }

    /** The page config that the app's PageConfig.parse reads. */
    private static ObjectNode pageConfig(JsonNode doc, JsonNode site, String module, JsonNode mod, JsonNode pageSpec, String title) {
        ObjectNode config = MAPPER.createObjectNode();
        // The app shows its own nav bar for pages that have native navigation.
        ObjectNode options = pageSpec.has("options") ? pageSpec.get("options").deepCopy() : MAPPER.createObjectNode();
        // navigation defaults to true, so a page must set it to false to opt out.
        options.put("hasNavigation", pageSpec.path("navigation").asBoolean(true));
        config.set("options", options);
        ObjectNode fields = config.putObject("fields");
        fields.put("title", title);
        if (doc.has("menuImage")) {
            fields.putObject("menuImageURL").put("formatted", abs(site, doc.get("menuImage").asText()));
        }
        if (pageSpec.path("navigation").asBoolean(true) && doc.has("navigation")) {
            // The shared navigation block is copied for each request and gets a home link to this
            // module's index before its URLs are made absolute.
            ObjectNode navigation = doc.get("navigation").deepCopy();
            ObjectNode group = navigation.putObject("navigationGroupHomeLink");
            group.put("title", mod.path("title").asText());
            group.put("url", "/" + module + "/index");
            if (mod.has("icon")) {
                group.put("image", mod.get("icon").asText());
            }
            fields.putObject("navigation").putObject("value").set("kgoDeflatedData", absolutize(site, navigation));
        }
        return config;
    }

    private static String escape(String text) {
        // '&' is replaced first so the entities added afterwards are not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String html(JsonNode site, JsonNode mod, JsonNode content, String envelope) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">");
        html.append("<title>").append(escape(content.path("title").asText())).append("</title>");
        for (JsonNode asset : mod.path("assets")) {
            String url = escape(abs(site, asset.asText()));
            // Assets ending in .css become stylesheet links; all others become scripts.
            html.append(url.endsWith(".css") ? "<link rel=\"stylesheet\" href=\"" + url + "\">" : "<script src=\"" + url + "\"></script>");
        }
        html.append("</head>\n<body><h1>").append(escape(content.path("title").asText())).append("</h1>\n");
        html.append("<p>").append(escape(content.path("body").asText())).append("</p>\n<ul>\n");
        for (JsonNode link : content.path("links")) {
            html.append("<li><a href=\"").append(escape(link.path("url").asText())).append("\">")
                    .append(escape(link.path("title").asText())).append("</a></li>\n");
        }
        // The envelope sits inside an HTML comment between marker lines, so the page renders
        // normally and the JSON can be cut back out of it; envelopeJson has already escaped any
        // "-->".
        html.append("</ul>\n<!-- KUROGO_API_JSON_START\n").append(envelope).append("\nKUROGO_API_JSON_END -->\n</body></html>\n");
        return html.toString();
    }
}
