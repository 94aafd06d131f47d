// Stands in for the hosts the app names: Google Photos Library API, Picker API, Google OAuth (token, consent, userinfo),
// the media host of each baseUrl, the TV login relay (/device, /check, /import-code), the log form, and the IP,
// time, geolocation and weather hosts. One HTTPS server on 127.0.0.1:443; its state lives in memory.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static stubserver.Json.map;

public class StubServer {
    public static final String LIBRARY_SCOPE = "https://www.googleapis.com/auth/photoslibrary";
    public static final String PICKER_SCOPE = "https://www.googleapis.com/auth/photospicker.mediaitems.readonly";
    public static final String EMAIL_SCOPE = "https://www.googleapis.com/auth/userinfo.email";
    public static final String ALL_SCOPES = LIBRARY_SCOPE + " " + PICKER_SCOPE + " " + EMAIL_SCOPE;
    static final String MEDIA = "https://lh3.googleusercontent.com/stub/";
    static final String DEVICE_GRANT = "http://oauth.net/grant_type/device/1.0";

    static final class Item { String id, owner, filename, mimeType, description; Instant created; byte[] bytes; int width, height; }
    static final class Album { String id, owner, title; boolean writeable; final List<String> items = new ArrayList<>(); }
    /** An authorization code, refresh token or access token (then with its refresh token as parent). */
    static final class Grant {
        final String email, scope; final Grant parent; long expires = Long.MAX_VALUE; boolean revoked;
        Grant(String email, String scope, Grant parent) { this.email = email; this.scope = scope; this.parent = parent; }
        boolean valid() { return !revoked && expires > System.currentTimeMillis() && (parent == null || parent.valid()); }
    }
    static final class Session { String id, owner; List<String> picked; }
    /** A code shown on the TV: the sign-in address it stands for, and once confirmed the account and its authorization code. */
    static final class Relay { String url, email, authCode; }
    static final class Reply {
        final int status; final String type; final byte[] body; String location;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private final Set<String> accounts = new LinkedHashSet<>();
    private final Map<String, Album> albums = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Item> uploads = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>(), refreshTokens = new HashMap<>(), accessTokens = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Relay> tvCodes = new LinkedHashMap<>();
    private final Map<String, String> importCodes = new LinkedHashMap<>();
    private final List<Map<String, String>> formResponses = new ArrayList<>();
    private String lastTvCode, lastSession;
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;
    private ExecutorService executor;

    // ---- start, stop and the Java API for tests ----

    /** Port from -Dstubserver.port (443), key store from -Dstubserver.keystore (target/stub-keystore.p12). */
    public static StubServer start() throws Exception {
        return start(Integer.getInteger("stubserver.port", 443));
    }

    public static StubServer start(int port) throws Exception {
        System.setProperty("java.awt.headless", "true");
        char[] pass = System.getProperty("stubserver.storepass", "stubpass").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("stubserver.keystore", "target/stub-keystore.p12")))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        StubServer s = new StubServer();
        // the port is this machine's: wait while another run holds it
        for (long end = System.currentTimeMillis() + 300_000; s.server == null; ) {
            try {
                s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(500);
            }
        }
        s.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.server.createContext("/", s::handle);
        s.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubserver"); t.setDaemon(true); return t; });
        s.server.setExecutor(s.executor);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the server for the start command: args[0], if given, is a folder to seed from, else sample albums are made. */
    public static void main(String[] args) throws Exception {
        StubServer s = start();
        String email = System.getProperty("stubserver.email", "user@example.com");
        if (args.length > 0) s.seedFolder(email, Path.of(args[0]));
        else s.seedSamples(email);
        System.out.println("stub server on 127.0.0.1:" + s.server.getAddress().getPort() + " for " + email);
    }

    public synchronized StubServer addAccount(String email) { accounts.add(email); return this; }

    /** Albums that tests seed are not writable by the app, as albums made elsewhere; albums the app creates are. */
    public synchronized String addAlbum(String email, String title, boolean writeable) {
        addAccount(email);
        Album a = new Album();
        a.id = id(); a.owner = email; a.title = title; a.writeable = writeable;
        albums.put(a.id, a);
        return a.id;
    }

    /** Adds a media item to the account's library and, when albumId is given, to that album; creationTime as 2024-05-01T10:00:00Z. */
    public synchronized String addItem(String email, String albumId, String filename, byte[] bytes, String creationTime) {
        addAccount(email);
        Item it = newItem(email, filename, bytes, Instant.parse(creationTime));
        items.put(it.id, it);
        if (albumId != null) albums.get(albumId).items.add(it.id);
        return it.id;
    }

    /** Each sub-folder becomes an album holding its files; files at the top stand in the library alone. */
    public synchronized void seedFolder(String email, Path dir) throws IOException {
        File[] files = dir.toFile().listFiles();
        if (files == null) throw new IOException("not a folder: " + dir);
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                String album = addAlbum(email, f.getName(), false);
                File[] inner = f.listFiles(File::isFile);
                java.util.Arrays.sort(inner);
                for (File g : inner) addItem(email, album, g.getName(), Files.readAllBytes(g.toPath()), Instant.ofEpochMilli(g.lastModified()).toString());
            } else {
                addItem(email, null, f.getName(), Files.readAllBytes(f.toPath()), Instant.ofEpochMilli(f.lastModified()).toString());
            }
        }
    }

    /** Two albums of plain coloured pictures taken in the last weeks and two years back, and one picture outside any album. */
    public synchronized void seedSamples(String email) {
        int year = LocalDate.now(ZoneOffset.UTC).getYear();
        String holidays = addAlbum(email, "Holidays", false), family = addAlbum(email, "Family", false);
        int[] colours = {0xC0392B, 0x2980B9, 0x27AE60, 0xF39C12, 0x8E44AD};
        for (int k = 0; k < colours.length; k++)
            addItem(email, k < 3 ? holidays : family, "IMG_" + (1001 + k) + ".jpg", sampleImage(640 + 160 * (k % 2), 480, colours[k]),
                    k % 2 == 0 ? Instant.now().minus(k * 9 + 1, ChronoUnit.DAYS).toString() : (year - 2) + "-0" + (k + 1) + "-1" + k + "T10:00:00Z");
        addItem(email, null, "IMG_2001.jpg", sampleImage(480, 640, 0x16A085), (year - 1) + "-07-04T18:30:00Z");
    }

    /** A JPEG of the given size in one colour (0xRRGGBB). */
    public static byte[] sampleImage(int width, int height, int rgb) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return jpeg(img);
    }

    /** A one-second 64x64 H.264 MP4 (five frames of one colour), the smallest video the media bytes serve. */
    public static byte[] sampleVideo() {
        try (InputStream in = StubServer.class.getResourceAsStream("clip.mp4")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the consent page hands back: an authorization code for the account and scopes (space separated). */
    public synchronized String authorize(String email, String scope) {
        addAccount(email);
        String code = "4/" + id();
        codes.put(code, new Grant(email, scope, null));
        return code;
    }

    /** The user confirms the code shown on the TV on another device and signs in with this account. */
    public synchronized void confirmTvCode(String code, String email) {
        Relay r = tvCodes.get(code);
        if (r == null) throw new IllegalArgumentException("unknown TV code " + code);
        String scope = query(r.url.contains("?") ? r.url.substring(r.url.indexOf('?') + 1) : "").getOrDefault("scope", ALL_SCOPES);
        r.email = email;
        r.authCode = authorize(email, scope);
    }

    /** The user picks these items (ids of the session owner's library) in the picker opened for the session. */
    public synchronized void pick(String sessionId, String... itemIds) {
        Session s = sessions.get(sessionId);
        if (s == null) throw new IllegalArgumentException("unknown session " + sessionId);
        for (String id : itemIds)
            if (!items.containsKey(id) || !items.get(id).owner.equals(s.owner)) throw new IllegalArgumentException("not in " + s.owner + "'s library: " + id);
        s.picked = List.of(itemIds);
    }

    public synchronized void revokeRefreshToken(String token) { refreshTokens.get(token).revoked = true; }

    /** Revokes every refresh token of the account, and with them its access tokens. */
    public synchronized void revokeRefreshTokens(String email) {
        for (Grant g : refreshTokens.values()) if (g.email.equals(email)) g.revoked = true;
    }

    /** Every access token issued so far expires now: the APIs answer 401 until the app refreshes. */
    public synchronized void expireAccessTokens() { for (Grant g : accessTokens.values()) g.expires = 0; }

    public synchronized String lastTvCode() { return lastTvCode; }
    public synchronized String lastSession() { return lastSession; }
    public synchronized List<Map<String, String>> formResponses() { return new ArrayList<>(formResponses); }

    public synchronized String albumId(String email, String title) {
        for (Album a : albums.values()) if (a.owner.equals(email) && a.title.equals(title)) return a.id;
        return null;
    }

    /** The file names of an album's items, in album order. */
    public synchronized List<String> filenames(String albumId) {
        List<String> out = new ArrayList<>();
        for (String id : albums.get(albumId).items) out.add(items.get(id).filename);
        return out;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
            String method = "HEAD".equals(ex.getRequestMethod()) ? "GET" : ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (this) {
                r = route(host, method, ex.getRequestURI().getRawPath(), query(ex.getRequestURI().getRawQuery()), body, ex.getRequestHeaders());
            }
        } catch (IllegalArgumentException | ClassCastException | NullPointerException e) {
            r = error(400, String.valueOf(e.getMessage()), "INVALID_ARGUMENT");
        } catch (Throwable t) {
            t.printStackTrace();
            r = error(500, String.valueOf(t), "INTERNAL");
        }
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        ex.getResponseHeaders().set("Content-Type", r.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.status, head || r.body.length == 0 ? -1 : r.body.length);
        if (!head) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private Reply route(String host, String method, String path, Map<String, String> q, byte[] body, Headers h) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        switch (host) {
            case "photoslibrary.googleapis.com": return library(method, path, q, body, h);
            case "photospicker.googleapis.com": return picker(method, path, q, h);
            case "accounts.google.com":
            case "www.googleapis.com":
                if (method.equals("POST") && (path.equals("/o/oauth2/token") || path.equals("/oauth2/v4/token"))) return token(query(text));
                if (path.equals("/o/oauth2/auth")) return consent(q);
                if (path.startsWith("/oauth2/v1/userinfo") || path.startsWith("/oauth2/v2/userinfo")) {
                    Grant t = bearer(h);
                    if (t == null) return unauthenticated();
                    // The account id is worked out from the email's hash, so the same address
                    // always gets the same number, whereas Google issues its own account ids.
                    return json(200, map("id", String.valueOf(Math.abs((long) t.email.hashCode()) + 100000000000L), "email", t.email, "verified_email", true));
                }
                break;
            case "lh3.googleusercontent.com": return media(path);
            case "www.tvlogin.example":
            case "www.app-host.example":
            case "www.oauth.example": return relay(method, path, method.equals("POST") ? query(text) : q);
            case "photos.google.com":
                // One GET here finishes the picking, with the items named in pick (comma
                // separated) or else the owner's whole library, newest first. The real picker is a
                // page where the user selects the items.
                if (path.startsWith("/picker/") && sessions.containsKey(path.substring(8))) {
                    Session s = sessions.get(path.substring(8));
                    List<String> ids = new ArrayList<>();
                    if (q.containsKey("pick")) ids.addAll(List.of(q.get("pick").split(",")));
                    else for (Item it : library(s.owner)) ids.add(it.id);
                    pick(s.id, ids.toArray(new String[0]));
                    return text(200, "text/plain", ids.size() + " items picked; return to the app.");
                }
                break;
            case "docs.google.com":
                if (method.equals("POST") && path.endsWith("/formResponse")) {
                    formResponses.add(query(text));
                    return text(200, "text/html", "<html><body>Your response has been recorded.</body></html>");
                }
                break;
            // Every caller gets the loopback address, whereas the real service answers with the
            // caller's public IP.
            case "api.ipify.org": return text(200, "text/plain", "127.0.0.1");
            case "google.com":
            case "www.google.com": return text(200, "text/html", "<html></html>");
            case "geoip.maxmind.com":
                // Any Basic credentials pass, whereas the real service checks the account id and
                // licence key. The answer ignores the IP in the path, since Weather.geoip() takes
                // no argument.
                if (h.getFirst("Authorization") == null || !h.getFirst("Authorization").startsWith("Basic "))
                    return json(401, map("code", "AUTHORIZATION_INVALID", "error", "You have supplied an invalid MaxMind account ID and/or license key."));
                if (path.startsWith("/geoip/v2.1/city/")) return json(200, Weather.geoip());
                break;
            case "api.openweathermap.org":
                // Any non-empty appid is accepted, whereas the real service answers this 401 for
                // unknown keys.
                if (q.getOrDefault("appid", "").isEmpty()) return json(401, map("cod", 401, "message", "Invalid API key."));
                int limit = Integer.parseInt(q.getOrDefault("limit", "5"));
                switch (path) {
                    case "/geo/1.0/direct": return json(200, Weather.direct(q.getOrDefault("q", ""), limit));
                    case "/geo/1.0/reverse": return json(200, Weather.reverse(num(q, "lat"), num(q, "lon"), limit));
                    case "/data/2.5/weather": return json(200, Weather.current(num(q, "lat"), num(q, "lon"), q.get("units")));
                    case "/data/2.5/forecast": return json(200, Weather.forecast(num(q, "lat"), num(q, "lon"), q.get("units")));
                }
                break;
        }
        return error(404, "Not found: " + host + path, "NOT_FOUND");
    }

    // ---- Photos Library API ----

    private Reply library(String method, String path, Map<String, String> q, byte[] body, Headers h) {
        Grant t = bearer(h);
        if (t == null) return unauthenticated();
        // The scope is matched as a substring, so a token with any photoslibrary scope passes
        // every call below, read-only and append-only ones included. The real API allows each call
        // only for the scopes that cover it.
        if (!t.scope.contains("photoslibrary")) return insufficientScope();
        String email = t.email;
        Map<String, Object> b = method.equals("POST") && !path.equals("/v1/uploads") ? Json.obj(new String(body, StandardCharsets.UTF_8)) : Map.of();
        if (path.equals("/v1/albums") && method.equals("GET")) {
            List<Object> out = new ArrayList<>();
            for (Album a : albums.values()) if (a.owner.equals(email)) out.add(albumJson(a));
            return json(200, page("albums", out, q.get("pageSize"), q.get("pageToken"), 20, 50));
        }
        if (path.equals("/v1/albums") && method.equals("POST")) {
            @SuppressWarnings("unchecked") Map<String, Object> album = (Map<String, Object>) b.get("album");
            if (album == null || album.get("title") == null) return error(400, "Album title is required.", "INVALID_ARGUMENT");
            return json(200, albumJson(albums.get(addAlbum(email, (String) album.get("title"), true))));
        }
        if (path.startsWith("/v1/albums/") && method.equals("GET")) {
            Album a = albums.get(path.substring(11));
            return a == null || !a.owner.equals(email) ? error(404, "Requested entity was not found.", "NOT_FOUND") : json(200, albumJson(a));
        }
        if (path.equals("/v1/mediaItems") && method.equals("GET"))
            return json(200, page("mediaItems", itemsJson(library(email)), q.get("pageSize"), q.get("pageToken"), 25, 100));
        if (path.equals("/v1/mediaItems:search") && method.equals("POST")) {
            String albumId = (String) b.get("albumId");
            Map<?, ?> filters = (Map<?, ?>) b.get("filters");
            if (albumId != null && filters != null) return error(400, "Cannot set both albumId and filters.", "INVALID_ARGUMENT");
            List<Item> found = new ArrayList<>();
            if (albumId != null) {
                Album a = albums.get(albumId);
                if (a == null || !a.owner.equals(email)) return error(400, "Invalid album ID.", "INVALID_ARGUMENT");
                for (String id : a.items) found.add(items.get(id));
            } else {
                // Only dateFilter is applied. Content, media type and feature filters are ignored
                // and match every item, whereas the real API applies them.
                for (Item it : library(email)) if (filters == null || dateMatch((Map<?, ?>) filters.get("dateFilter"), it.created)) found.add(it);
            }
            return json(200, page("mediaItems", itemsJson(found), b.get("pageSize"), b.get("pageToken"), 25, 100));
        }
        if (path.startsWith("/v1/mediaItems/") && method.equals("GET")) {
            Item it = items.get(path.substring(15));
            return it == null || !it.owner.equals(email) ? error(404, "Requested entity was not found.", "NOT_FOUND") : json(200, itemJson(it));
        }
        if (path.equals("/v1/uploads") && method.equals("POST")) {
            if (body.length == 0) return error(400, "Empty upload.", "INVALID_ARGUMENT");
            String name = h.getFirst("X-Goog-Upload-File-Name");
            Item up = newItem(email, name == null ? "upload" : name, body, Instant.now());
            String token = "CAIS" + id() + id();
            uploads.put(token, up);
            return text(200, "text/plain", token);
        }
        if (path.equals("/v1/mediaItems:batchCreate") && method.equals("POST")) {
            Album a = null;
            if (b.get("albumId") != null) {
                a = albums.get((String) b.get("albumId"));
                if (a == null || !a.owner.equals(email)) return error(400, "Invalid album ID.", "INVALID_ARGUMENT");
                if (!a.writeable) return error(400, "No permission to add media items to this album.", "INVALID_ARGUMENT");
            }
            List<Object> results = new ArrayList<>();
            // No limit is put on the number of newMediaItems per call, whereas the real API
            // accepts at most 50.
            for (Object o : (List<?>) b.get("newMediaItems")) {
                Map<?, ?> n = (Map<?, ?>) o, simple = (Map<?, ?>) n.get("simpleMediaItem");
                String token = (String) simple.get("uploadToken");
                Item up = uploads.get(token);
                if (up == null || !up.owner.equals(email)) {
                    results.add(map("uploadToken", token, "status", map("code", 3, "message", "NOT_FOUND: upload token not found")));
                    continue;
                }
                uploads.remove(token);
                if (simple.get("fileName") != null) up.filename = (String) simple.get("fileName");
                up.description = (String) n.get("description");
                items.put(up.id, up);
                if (a != null) a.items.add(up.id);
                results.add(map("uploadToken", token, "status", map("message", "Success"), "mediaItem", itemJson(up)));
            }
            return json(200, map("newMediaItemResults", results));
        }
        return error(404, "Not found: " + method + " " + path, "NOT_FOUND");
    }

    private List<Item> library(String email) {
        List<Item> out = new ArrayList<>();
        for (Item it : items.values()) if (it.owner.equals(email)) out.add(it);
        out.sort(Comparator.comparing((Item it) -> it.created).reversed());
        return out;
    }

    /** A date filter: any of its dates (0 in year, month or day matches any) or its ranges (inclusive) takes the item. */
    private static boolean dateMatch(Map<?, ?> f, Instant created) {
        if (f == null) return true;
        LocalDate d = created.atZone(ZoneOffset.UTC).toLocalDate();
        for (Object o : f.get("dates") == null ? List.of() : (List<?>) f.get("dates")) {
            Map<?, ?> m = (Map<?, ?>) o;
            int y = part(m, "year"), mo = part(m, "month"), day = part(m, "day");
            if ((y == 0 || y == d.getYear()) && (mo == 0 || mo == d.getMonthValue()) && (day == 0 || day == d.getDayOfMonth())) return true;
        }
        for (Object o : f.get("ranges") == null ? List.of() : (List<?>) f.get("ranges")) {
            Map<?, ?> m = (Map<?, ?>) o, s = (Map<?, ?>) m.get("startDate"), e = (Map<?, ?>) m.get("endDate");
            LocalDate from = LocalDate.of(part(s, "year"), part(s, "month"), part(s, "day")), to = LocalDate.of(part(e, "year"), part(e, "month"), part(e, "day"));
            if (!d.isBefore(from) && !d.isAfter(to)) return true;
        }
        return f.get("dates") == null && f.get("ranges") == null;
    }

    private static int part(Map<?, ?> m, String key) { return m.get(key) == null ? 0 : ((Number) m.get(key)).intValue(); }

    private Map<String, Object> albumJson(Album a) {
        Map<String, Object> m = map("id", a.id, "title", a.title, "productUrl", "https://photos.google.com/lr/album/" + a.id,
                "mediaItemsCount", String.valueOf(a.items.size()), "isWriteable", a.writeable ? true : null);
        if (!a.items.isEmpty()) {
            m.put("coverPhotoBaseUrl", MEDIA + a.items.get(0));
            m.put("coverPhotoMediaItemId", a.items.get(0));
        }
        return m;
    }

    private List<Object> itemsJson(List<Item> list) {
        List<Object> out = new ArrayList<>();
        for (Item it : list) out.add(itemJson(it));
        return out;
    }

    private Map<String, Object> itemJson(Item it) {
        boolean video = it.mimeType.startsWith("video");
        return map("id", it.id, "description", it.description, "productUrl", "https://photos.google.com/lr/photo/" + it.id,
                "baseUrl", MEDIA + it.id, "mimeType", it.mimeType,
                "mediaMetadata", map("creationTime", it.created.toString(), "width", String.valueOf(it.width), "height", String.valueOf(it.height),
                        video ? "video" : "photo", video ? map("fps", 30.0, "status", "READY") : map()),
                "filename", it.filename);
    }

    /** A page of a list: pageToken is the offset of its first entry; an empty page leaves the key out. */
    private static Map<String, Object> page(String key, List<Object> all, Object size, Object token, int def, int max) {
        int n = size == null ? def : Integer.parseInt(size.toString());
        n = n <= 0 ? def : Math.min(n, max);
        // Page tokens are plain offsets. For example, with 45 albums and pageSize 20, pages start
        // at 0, 20 and 40, and the last page has no nextPageToken. The real API's tokens are
        // opaque strings.
        int from = token == null || token.toString().isEmpty() ? 0 : Integer.parseInt(token.toString());
        if (from < 0 || from > all.size()) throw new IllegalArgumentException("Invalid page token.");
        List<Object> sub = all.subList(from, Math.min(from + n, all.size()));
        return map(key, sub.isEmpty() ? null : sub, "nextPageToken", from + n < all.size() ? String.valueOf(from + n) : null);
    }

    // ---- Picker API ----

    private Reply picker(String method, String path, Map<String, String> q, Headers h) {
        Grant t = bearer(h);
        if (t == null) return unauthenticated();
        if (!t.scope.contains("photospicker")) return insufficientScope();
        if (path.equals("/v1/sessions") && method.equals("POST")) {
            Session s = new Session();
            s.id = java.util.UUID.randomUUID().toString();
            s.owner = t.email;
            sessions.put(s.id, s);
            lastSession = s.id;
            return json(200, sessionJson(s));
        }
        if (path.startsWith("/v1/sessions/")) {
            Session s = sessions.get(path.substring(13));
            if (s == null || !s.owner.equals(t.email)) return error(404, "Session not found.", "NOT_FOUND");
            if (method.equals("DELETE")) {
                sessions.remove(s.id);
                return json(200, map());
            }
            return json(200, sessionJson(s));
        }
        if (path.equals("/v1/mediaItems") && method.equals("GET")) {
            Session s = sessions.get(q.get("sessionId"));
            if (s == null || !s.owner.equals(t.email)) return error(404, "Session not found.", "NOT_FOUND");
            if (s.picked == null) return error(400, "The user has not finished picking media items.", "FAILED_PRECONDITION");
            List<Object> out = new ArrayList<>();
            for (String id : s.picked) {
                Item it = items.get(id);
                boolean video = it.mimeType.startsWith("video");
                out.add(map("id", it.id, "createTime", it.created.toString(), "type", video ? "VIDEO" : "PHOTO",
                        "mediaFile", map("baseUrl", MEDIA + it.id, "mimeType", it.mimeType, "filename", it.filename,
                                "mediaFileMetadata", map("width", it.width, "height", it.height))));
            }
            return json(200, page("mediaItems", out, q.get("pageSize"), q.get("pageToken"), 50, 100));
        }
        return error(404, "Not found: " + method + " " + path, "NOT_FOUND");
    }

    private static Map<String, Object> sessionJson(Session s) {
        return map("id", s.id, "pickerUri", "https://photos.google.com/picker/" + s.id,
                "pollingConfig", map("pollInterval", "5s", "timeoutIn", "1800s"), "mediaItemsSet", s.picked != null);
    }

    // ---- media bytes at each baseUrl: =wW-hH[-c][-no] scales (or crops) to fit, =sN to a square, =d and =dv the original ----

    private static final Pattern SIZE = Pattern.compile("(?:^|-)([whs])(\\d+)");

    private Reply media(String path) throws IOException {
        String rest = path.startsWith("/stub/") ? path.substring(6) : "";
        int eq = rest.indexOf('=');
        // The bytes are served for as long as the item exists, whereas real baseUrls stop working
        // after about an hour.
        Item it = items.get(eq < 0 ? rest : rest.substring(0, eq));
        if (it == null) return text(404, "text/plain", "Not found");
        String opts = eq < 0 ? "" : rest.substring(eq + 1);
        if (opts.equals("dv") && !it.mimeType.startsWith("video")) return text(404, "text/plain", "Not a video");
        int w = 0, h = 0;
        for (Matcher m = SIZE.matcher(opts); m.find(); ) {
            int v = Integer.parseInt(m.group(2));
            if (!m.group(1).equals("h")) w = v;
            if (!m.group(1).equals("w")) h = v;
        }
        if (w == 0 && h == 0) return new Reply(200, it.mimeType, it.bytes);
        BufferedImage src = it.mimeType.startsWith("image") ? ImageIO.read(new ByteArrayInputStream(it.bytes)) : null;
        // A sized request for a video, or for an image ImageIO cannot read, gets a black picture
        // of the item's size (at least 16 by 9) scaled as asked, whereas the real host returns a
        // thumbnail of the content.
        if (src == null) src = new BufferedImage(Math.max(it.width, 16), Math.max(it.height, 9), BufferedImage.TYPE_INT_RGB);
        w = w == 0 ? Integer.MAX_VALUE : w;
        h = h == 0 ? Integer.MAX_VALUE : h;
        boolean crop = List.of(opts.split("-")).contains("c") && w != Integer.MAX_VALUE && h != Integer.MAX_VALUE;
        double f = crop ? Math.max(w / (double) src.getWidth(), h / (double) src.getHeight()) : Math.min(w / (double) src.getWidth(), h / (double) src.getHeight());
        f = Math.min(f, 1);
        int tw = Math.max(1, (int) Math.round(src.getWidth() * f)), th = Math.max(1, (int) Math.round(src.getHeight() * f));
        BufferedImage out = new BufferedImage(crop ? Math.min(w, tw) : tw, crop ? Math.min(h, th) : th, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, (out.getWidth() - tw) / 2, (out.getHeight() - th) / 2, tw, th, null);
        g.dispose();
        return new Reply(200, "image/jpeg", jpeg(out));
    }

    // ---- OAuth ----

    private Reply token(Map<String, String> f) {
        String type = f.get("grant_type");
        // Only the presence of client_id is checked, and no client_secret at all, whereas Google
        // rejects unknown clients with invalid_client.
        if (f.get("client_id") == null) return json(400, map("error", "invalid_request", "error_description", "Could not determine client ID from request."));
        Grant g;
        String refresh = null;
        if ("authorization_code".equals(type) || DEVICE_GRANT.equals(type)) {
            Relay r = DEVICE_GRANT.equals(type) ? tvCodes.get(f.get("code")) : null;
            if (r != null && r.email == null) return json(428, map("error", "authorization_pending", "error_description", "Precondition Required"));
            if (r != null) tvCodes.remove(f.get("code"));
            Grant code = r != null ? codes.remove(r.authCode) : codes.remove(f.get("code"));
            if (code == null) return json(400, map("error", "invalid_grant", "error_description", "Malformed auth code."));
            refresh = "1//" + id() + id();
            g = new Grant(code.email, code.scope, null);
            refreshTokens.put(refresh, g);
        } else if ("refresh_token".equals(type)) {
            g = refreshTokens.get(f.get("refresh_token"));
            if (g == null || !g.valid()) return json(400, map("error", "invalid_grant", "error_description", "Token has been expired or revoked."));
        } else {
            return json(400, map("error", "unsupported_grant_type", "error_description", "Invalid grant_type: " + type));
        }
        String access = "ya29." + id() + id();
        Grant a = new Grant(g.email, g.scope, g);
        a.expires = System.currentTimeMillis() + 3600_000;
        accessTokens.put(access, a);
        return json(200, map("access_token", access, "expires_in", 3599, "refresh_token", refresh, "scope", g.scope, "token_type", "Bearer"));
    }

    /** The consent page, approved at once for login_hint or the first account: back to redirect_uri with a code. */
    private Reply consent(Map<String, String> q) {
        // The client_id and response_type parameters are never read, whereas Google's consent page
        // rejects unknown clients.
        String email = accounts.contains(q.get("login_hint")) ? q.get("login_hint") : accounts.stream().findFirst().orElse(null);
        String redirect = q.get("redirect_uri");
        if (email == null || redirect == null) return text(400, "text/plain", "No account to sign in with, or no redirect_uri.");
        String to = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(authorize(email, q.getOrDefault("scope", ALL_SCOPES)))
                + (q.get("state") != null ? "&state=" + enc(q.get("state")) : "");
        return redirect(to);
    }

    private Grant bearer(Headers h) {
        String auth = h.getFirst("Authorization");
        Grant g = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7).trim()) : null;
        return g != null && g.valid() ? g : null;
    }

    // ---- the relay named by tv_login_domain, and the OAuth callback it receives ----

    private Reply relay(String method, String path, Map<String, String> f) {
        if (path.equals("/device") && method.equals("POST")) {
            if (f.get("url") == null) return text(400, "text/plain", "url missing");
            Relay r = new Relay();
            r.url = f.get("url");
            lastTvCode = shortCode();
            tvCodes.put(lastTvCode, r);
            return text(200, "text/plain", lastTvCode);
        }
        if (path.equals("/device") && method.equals("GET")) {
            Relay r = tvCodes.get(String.valueOf(f.get("code")).toUpperCase());
            return r == null ? text(404, "text/plain", "Unknown code") : redirect(r.url + "&state=" + enc(f.get("code").toUpperCase()));
        }
        if (path.startsWith("/oauth-callback")) {
            Relay r = tvCodes.get(String.valueOf(f.get("state")));
            if (r == null || f.get("code") == null) return text(400, "text/plain", "Unknown sign-in");
            r.authCode = f.get("code");
            r.email = codes.get(r.authCode) != null ? codes.get(r.authCode).email : null;
            return text(200, "text/plain", "Signed in: return to your TV.");
        }
        if (path.equals("/check") && method.equals("POST")) {
            Relay r = tvCodes.get(f.get("code"));
            if (r == null) return text(404, "text/plain", "Unknown code");
            if (r.authCode == null) return text(200, "text/plain", "");
            tvCodes.remove(f.get("code"));
            return text(200, "text/plain", "code=" + enc(r.authCode));
        }
        if (path.equals("/import-code") && method.equals("POST")) {
            if (f.get("url") == null) return text(400, "text/plain", "url missing");
            String code = shortCode();
            importCodes.put(code, f.get("url"));
            return text(200, "text/plain", code);
        }
        if (path.equals("/import-code") && method.equals("GET")) {
            String url = importCodes.get(String.valueOf(f.get("code")).toUpperCase());
            return url == null ? text(404, "text/plain", "Unknown code") : redirect(url);
        }
        return text(404, "text/plain", "Not found");
    }

    // ---- helpers ----

    private Item newItem(String email, String filename, byte[] bytes, Instant created) {
        Item it = new Item();
        it.id = id(); it.owner = email; it.filename = filename; it.bytes = bytes;
        it.created = created.truncatedTo(ChronoUnit.SECONDS);
        String mime = URLConnection.guessContentTypeFromName(filename.toLowerCase());
        it.mimeType = mime != null ? mime : filename.toLowerCase().matches(".*\\.(mp4|m4v|mov|3gp|mkv|webm)") ? "video/mp4" : "image/jpeg";
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            if (img != null) { it.width = img.getWidth(); it.height = img.getHeight(); }
        } catch (IOException ignored) {
        }
        return it;
    }

    private static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String id() {
        byte[] b = new byte[15];
        random.nextBytes(b);
        return "A" + Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private String shortCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
        do {
            StringBuilder b = new StringBuilder();
            for (int k = 0; k < 6; k++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
            code = b.toString();
        } while (tvCodes.containsKey(code) || importCodes.containsKey(code));
        return code;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static double num(Map<String, String> q, String key) {
        if (q.get(key) == null) throw new IllegalArgumentException("Nothing to geocode: " + key + " missing");
        return Double.parseDouble(q.get(key));
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=UTF-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String type, String body) {
        return new Reply(status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply redirect(String url) {
        Reply r = text(302, "text/plain", "");
        r.location = url;
        return r;
    }

    private static Reply error(int code, String message, String status) {
        return json(code, map("error", map("code", code, "message", message, "status", status)));
    }

    private static Reply unauthenticated() {
        return error(401, "Request had invalid authentication credentials. Expected OAuth 2 access token.", "UNAUTHENTICATED");
    }

    private static Reply insufficientScope() {
        return json(403, map("error", map("code", 403, "message", "Request had insufficient authentication scopes.", "status", "PERMISSION_DENIED",
                "details", List.of(map("@type", "type.googleapis.com/google.rpc.ErrorInfo", "reason", "ACCESS_TOKEN_SCOPE_INSUFFICIENT")))));
    }
}
