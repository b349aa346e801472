// Stands in for the app's servers api.example, forms.example and downloads.example: the gateways and
// file downloads listed in stubs/backend/README.md, over TLS on 127.0.0.1:443, worked out from
// stubs/backend/data/ (copied at start into target/backend/store/, where all runtime writes go).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend implements HttpHandler {
    static final File DATA = new File("stubs/backend/data");
    static final File HOME = new File("target/backend");
    static final File STORE = new File(HOME, "store");
    static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    static final String MEDIA_URL = "https://downloads.example/safies/";
    private static HttpsServer server;

    public static void main(String[] args) {
        start();
        System.out.println("Backend: api.example, forms.example, downloads.example on 127.0.0.1:443; store " + STORE);
    }

    /** Starts the server once per JVM (any class loader); waits up to 60 s while port 443 is taken. */
    public static synchronized void start() {
        if (System.getProperty("backend.started") != null) return;
        try {
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(HOME, "keystore.p12"))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, pass);
            // the first provider's TLS: under Robolectric that is Conscrypt, whose presence breaks the JDK's own
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("api.example"), 443);
            long end = System.currentTimeMillis() + 60000;
            while (true) {
                try {
                    server = HttpsServer.create(address, 0);
                    break;
                } catch (BindException e) {
                    if (System.currentTimeMillis() > end) throw e;
                    Thread.sleep(1000);
                }
            }
            deleteTree(STORE.toPath());
            try (Stream<Path> s = Files.walk(DATA.toPath())) {
                for (Path p : s.collect(Collectors.toList())) {
                    Path to = STORE.toPath().resolve(DATA.toPath().relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(to);
                    else Files.copy(p, to);
                }
            }
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", new Backend());
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            System.setProperty("backend.started", "true");
        } catch (Exception e) {
            throw new IllegalStateException("Backend did not start", e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        int code = 500;
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) body.write(buf, 0, n);
            if (path.startsWith("/gateway/")) {
                code = gateway(ex, host + path, new String(body.toByteArray(), StandardCharsets.UTF_8));
            } else {
                code = file(ex, host, path.substring(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", Json.write(error(String.valueOf(e))));
        } finally {
            System.out.println("backend: " + ex.getRequestMethod() + " " + host + path + " -> " + code);
            ex.close();
        }
    }

    private int gateway(HttpExchange ex, String route, String body) throws Exception {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        Map<String, Object> req;
        try {
            req = obj(request(body));
        } catch (RuntimeException e) {
            if (route.equals("forms.example/gateway/form.php")) return formPage(ex, query, form(body));
            return send(ex, 400, "application/json; charset=utf-8", Json.write(error("No JSON: " + e.getMessage())));
        }
        String log = Json.write(req);
        System.out.println("backend: " + route + " " + (log.length() > 300 ? log.substring(0, 300) + "..." : log));
        Object answer;
        synchronized (Backend.class) {
            switch (route) {
                case "api.example/gateway/divisions.php": answer = divisions(req); break;
                case "downloads.example/gateway/files.php": answer = files(req); break;
                case "api.example/gateway/likesafie.php": answer = likeSafie(req); break;
                case "forms.example/gateway/savesafie.php": answer = saveSafie(req); break;
                case "api.example/gateway/login.php": answer = login(req); break;
                case "api.example/gateway/notifications.php": answer = notifications(req); break;
                case "api.example/gateway/statistics.php": answer = statistics(req); break;
                case "forms.example/gateway/form.php": answer = formAnswer(req); break;
                default: answer = error("Unknown gateway");
            }
        }
        if (answer == null) return send(ex, 404, "application/json; charset=utf-8", Json.write(error("Unknown division")));
        return send(ex, 200, "application/json; charset=utf-8", Json.write(answer));
    }

    /** The body is json=<raw JSON> or a URL-encoded form with the field json. */
    static Object request(String body) {
        String b = body.trim();
        if (b.startsWith("json={") || b.startsWith("json=[")) return Json.parse(b.substring(5));
        String json = form(b).get("json");
        if (json == null) throw new IllegalArgumentException("no field json");
        return Json.parse(json);
    }

    private Object divisions(Map<String, Object> req) throws IOException {
        Map<String, Object> meta = obj(load("divisions.json"));
        meta.put("divisions", visibleDivisions(str(req, "device_id")));
        return meta;
    }

    private List<Object> visibleDivisions(String device) throws IOException {
        boolean loggedIn = !device.isEmpty() && obj(load("logins.json")).containsKey(device);
        List<Object> divisions = new ArrayList<>();
        for (Object d : arr(obj(load("divisions.json")).get("divisions"))) {
            if (loggedIn || !"Yes".equals(str(obj(d), "private"))) divisions.add(d);
        }
        return divisions;
    }

    /** Every file of the division's folder, with md5 and size of its bytes; null for an unknown division. */
    private Object files(Map<String, Object> req) throws Exception {
        long division = num(req, "division_id");
        Path dir = new File(STORE, "content/" + division).toPath();
        if (division <= 0 || !Files.isDirectory(dir)) return null;
        List<Object> items = new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String path = division + "/" + dir.relativize(p).toString().replace(File.separatorChar, '/');
                byte[] bytes = Files.readAllBytes(p);
                StringBuilder md5 = new StringBuilder();
                for (byte x : MessageDigest.getInstance("MD5").digest(bytes)) md5.append(String.format("%02x", x));
                items.add(map("path", path, "url", "content/" + path.replace(" ", "%20"), "md5", md5.toString(),
                        "size", (long) bytes.length));
            }
        }
        return items;
    }

    private int file(HttpExchange ex, String host, String path) throws IOException {
        boolean served = host.equals("downloads.example")
                && (path.startsWith("content/") || path.startsWith("media/") || path.startsWith("safies/"))
                || host.equals("forms.example") && path.startsWith("pages/");
        File f = new File(STORE, path), top = new File(STORE, path.substring(0, Math.max(0, path.indexOf('/'))));
        if (!served || !f.getCanonicalPath().startsWith(top.getCanonicalPath() + File.separator) || !f.isFile()) {
            return send(ex, 404, "text/plain", "Not Found");
        }
        String ext = path.substring(path.lastIndexOf('.') + 1);
        String type = ext.equals("json") ? "application/json" : ext.equals("pdf") ? "application/pdf"
                : ext.equals("png") ? "image/png" : ext.equals("jpg") ? "image/jpeg" : ext.equals("mp4") ? "video/mp4"
                : ext.equals("html") ? "text/html; charset=utf-8" : "application/octet-stream";
        return send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private Object likeSafie(Map<String, Object> req) throws IOException {
        long division = num(req, "division_id");
        String id = str(req, "safie_id"), device = str(req, "device_id"), email = str(req, "email");
        if (device.isEmpty() && email.isEmpty()) return error("Missing device_id");
        List<Object> menu = menu(division);
        if (menu == null) return error("Unknown division");
        Map<String, Object> root = obj(menu.get(0)), safie = null;
        for (Object o : arr(root.get("safies.data"))) {
            if (str(obj(o), "id").equals(id)) safie = obj(o);
        }
        if (safie == null || "Yes".equals(str(safie, "archive"))) return refuse(0, "Unknown safie");
        long likes = num(safie, "likes");
        Map<String, Object> settings = obj(root.get("safies.settings"));
        String now = now();
        if (now.compareTo(str(settings, "datefrom")) <= 0 || now.compareTo(str(settings, "datetill")) >= 0) {
            return refuse(likes, "Voting is closed");
        }
        List<Object> votes = list("votes.json");
        int used = 0;
        for (Object o : votes) {
            Map<String, Object> v = obj(o);
            if (!device.isEmpty() && device.equals(str(v, "device_id")) || !email.isEmpty() && email.equals(str(v, "email"))) {
                if (id.equals(str(v, "safie_id"))) return refuse(likes, "Already voted");
                if (num(v, "division_id") == division) used++;
            }
        }
        if (used >= num(settings, "maxvotes")) return refuse(likes, "No votes left");
        votes.add(map("safie_id", id, "division_id", division, "device_id", device, "email", email, "date", now));
        save("votes.json", votes);
        safie.put("likes", likes + 1);
        save("content/" + division + "/menu.json", menu);
        return map("code", "OK", "liked", true, "selfie_likes", likes + 1);
    }

    private static Map<String, Object> refuse(long likes, String message) {
        return map("code", "OK", "liked", false, "selfie_likes", likes, "message", message);
    }

    private Object saveSafie(Map<String, Object> req) throws IOException {
        long division = num(req, "division_id");
        Map<String, Object> data = obj(req.get("data"));
        List<Object> menu = menu(division);
        if (menu == null) return error("Unknown division");
        for (String key : new String[]{"name", "email", "title", "body"}) {
            if (str(data, key).isEmpty()) return error("Missing " + key);
        }
        if (!str(data, "email").matches(EMAIL)) return error("Invalid email");
        String type = str(data, "type");
        if (!type.equals("image") && !type.equals("video")) return error("Invalid type");
        Map<String, Object> root = obj(menu.get(0)), company = null;
        for (Object c : arr(root.get("safies.companies"))) {
            if (num(obj(c), "id") == num(data, "company_id")) company = obj(c);
        }
        if (company == null) return error("Unknown company");
        byte[] media = base64(str(data, "file"));
        if (media == null || media.length == 0) return error("Missing file");
        long id = 1;
        List<Object> safies = arr(root.get("safies.data"));
        for (Object o : safies) id = Math.max(id, num(obj(o), "id") + 1);
        String name = id + "." + extension(media), fileweb = MEDIA_URL + (type.equals("image") ? name : "video.png");
        Files.write(new File(STORE, "safies/" + name).toPath(), media);
        for (int n = 1; n <= 2; n++) {
            byte[] original = base64(str(data, "file_original_" + n));
            if (original == null || original.length == 0) continue;
            String originalName = id + "_" + n + "." + extension(original);
            Files.write(new File(STORE, "safies/" + originalName).toPath(), original);
            if (n == 1 && type.equals("video")) fileweb = MEDIA_URL + originalName;
        }
        Map<String, Object> safie = map("id", id, "content_id", id, "company_id", num(company, "id"),
                "company", str(company, "title"), "type", type, "fileweb", fileweb, "file", MEDIA_URL + name,
                "name", str(data, "name"), "title", str(data, "title"), "body", str(data, "body"),
                "description", str(data, "description"), "date", now(), "likes", 0L, "archive", "No");
        safies.add(safie);
        save("content/" + division + "/menu.json", menu);
        List<Object> uploads = list("uploads.json");
        uploads.add(map("safie_id", id, "division_id", division, "device_id", str(req, "device_id"),
                "email", str(data, "email"), "file", name, "date", now()));
        save("uploads.json", uploads);
        return map("code", "OK", "safie_id", id);
    }

    private static byte[] base64(String s) {
        String b = s.replaceAll("\\s", "");
        try {
            return Base64.getDecoder().decode(b + "===".substring(0, (4 - b.length() % 4) % 4));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String extension(byte[] b) {
        String head = new String(b, 0, Math.min(12, b.length), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u00ff\u00d8\u00ff")) return "jpg";
        if (head.startsWith("\u0089PNG")) return "png";
        if (head.startsWith("GIF8")) return "gif";
        if (head.startsWith("RIFF") && head.endsWith("WEBP")) return "webp";
        if (head.length() >= 8 && head.substring(4, 8).equals("ftyp")) return "mp4";
        return "bin";
    }

    private Object login(Map<String, Object> req) throws IOException {
        String device = str(req, "device_id");
        if (device.isEmpty()) return error("Missing device_id");
        Map<String, Object> logins = obj(load("logins.json"));
        if (Boolean.TRUE.equals(req.get("logout"))) {
            logins.remove(device);
            save("logins.json", logins);
            return map("code", "OK", "logged_in", false);
        }
        String email = str(req, "email"), name = str(req, "name");
        if (req.containsKey("username")) {
            Map<String, Object> user = null;
            for (Object u : list("users.json")) {
                if (str(obj(u), "username").equals(str(req, "username")) && str(obj(u), "password").equals(str(req, "password"))) {
                    user = obj(u);
                }
            }
            if (user == null) return error("Invalid username or password");
            email = str(user, "email");
            name = str(user, "name");
        } else if (!email.matches(EMAIL)) {
            return error(email.isEmpty() ? "Missing email" : "Invalid email");
        }
        logins.put(device, map("email", email, "name", name, "date", now()));
        save("logins.json", logins);
        return map("code", "OK", "logged_in", true, "email", email, "name", name);
    }

    private Object notifications(Map<String, Object> req) throws IOException {
        List<String> divisions = new ArrayList<>();
        for (Object d : visibleDivisions(str(req, "device_id"))) divisions.add(str(obj(d), "division_id"));
        List<Object> out = new ArrayList<>();
        for (Object n : list("notifications.json")) {
            if (divisions.contains(str(obj(n), "division_id"))) out.add(n);
        }
        out.sort(Comparator.comparing((Object n) -> str(obj(n), "date")).reversed());
        return map("code", "OK", "notifications", out);
    }

    private Object statistics(Map<String, Object> req) throws IOException {
        String device = str(req, "device_id");
        if (str(req, "event").isEmpty()) return error("Missing event");
        Map<String, Object> event = map("event", str(req, "event"), "date", now(), "device_id", device);
        event.putAll(obj(req.get("values")));
        List<Object> all = list("statistics.json");
        all.add(event);
        save("statistics.json", all);
        long count = all.stream().filter(e -> device.equals(str(obj(e), "device_id"))).count();
        return map("code", "OK", "count", count);
    }

    private Object formAnswer(Map<String, Object> req) throws IOException {
        String name = str(req, "form");
        Map<String, Object> fields = obj(req.get("fields"));
        String problem = check(name, fields);
        if (problem != null) return error(problem);
        List<Object> answers = list("answers.json");
        answers.add(map("form", name, "device_id", str(req, "device_id"), "date", now(), "fields", fields));
        save("answers.json", answers);
        return map("code", "OK");
    }

    /** The message for the first missing or invalid field of form `name`, or null. */
    private String check(String name, Map<String, Object> fields) throws IOException {
        Map<String, Object> definition = obj(obj(load("forms.json")).get(name));
        if (definition.isEmpty()) return "Unknown form";
        for (Object f : arr(definition.get("fields"))) {
            String value = str(fields, str(obj(f), "name"));
            if (value.isEmpty() && Boolean.TRUE.equals(obj(f).get("required"))) return "Missing " + str(obj(f), "label");
            if (!value.isEmpty() && str(obj(f), "type").equals("email") && !value.matches(EMAIL)) return "Invalid e-mail";
        }
        return null;
    }

    /** The HTML poll or survey of menu_id; a post stores the answer and shows the counts of the choices. */
    private int formPage(HttpExchange ex, Map<String, String> query, Map<String, String> post) throws IOException {
        String form = query.containsKey("menu_id") ? query.get("menu_id") : String.valueOf(post.get("menu_id"));
        StringBuilder h = new StringBuilder();
        synchronized (Backend.class) {
            Map<String, Object> definition = obj(obj(load("forms.json")).get(form));
            if (definition.isEmpty() || form.equals("feedback")) return send(ex, 404, "text/plain", "Not Found");
            String title = html(str(definition, "title"));
            h.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>")
                    .append(title).append("</title></head>\n<body><h1>").append(title).append("</h1>\n");
            String problem = null;
            if (ex.getRequestMethod().equals("POST")) {
                problem = check(form, new LinkedHashMap<String, Object>(post));
                if (problem == null) {
                    List<Object> answers = list("answers.json");
                    answers.add(map("form", form, "division_id", String.valueOf(query.get("division_id")), "date", now(),
                            "fields", new LinkedHashMap<String, Object>(post)));
                    save("answers.json", answers);
                    h.append("<p>Thank you.</p>\n");
                    for (Object f : arr(definition.get("fields"))) {
                        if (!str(obj(f), "type").equals("choice")) continue;
                        h.append("<p>").append(html(str(obj(f), "label"))).append("</p><ul>\n");
                        for (Object option : arr(obj(f).get("options"))) {
                            int count = 0;
                            for (Object a : answers) {
                                if (str(obj(a), "form").equals(form) && str(obj(obj(a).get("fields")), str(obj(f), "name")).equals(option)) count++;
                            }
                            h.append("<li>").append(html(String.valueOf(option))).append(": ").append(count).append("</li>\n");
                        }
                        h.append("</ul>\n");
                    }
                } else {
                    h.append("<p>").append(html(problem)).append("</p>\n");
                }
            }
            if (problem != null || !ex.getRequestMethod().equals("POST")) {
                h.append("<form method=\"post\">\n");
                for (Object f : arr(definition.get("fields"))) {
                    String name = html(str(obj(f), "name")), type = str(obj(f), "type");
                    h.append("<p>").append(html(str(obj(f), "label"))).append("<br>\n");
                    if (type.equals("choice")) {
                        for (Object option : arr(obj(f).get("options"))) {
                            String o = html(String.valueOf(option));
                            h.append("<label><input type=\"radio\" name=\"").append(name).append("\" value=\"").append(o)
                                    .append("\"> ").append(o).append("</label><br>\n");
                        }
                    } else if (type.equals("textarea")) {
                        h.append("<textarea name=\"").append(name).append("\"></textarea>\n");
                    } else {
                        h.append("<input type=\"").append(type.equals("email") ? "email" : "text").append("\" name=\"").append(name).append("\">\n");
                    }
                    h.append("</p>\n");
                }
                h.append("<button type=\"submit\">Send</button>\n</form>\n");
            }
        }
        return send(ex, 200, "text/html; charset=utf-8", h.append("</body></html>\n").toString());
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static List<Object> menu(long division) throws IOException {
        List<Object> menu = arr(load("content/" + division + "/menu.json"));
        return menu.isEmpty() ? null : menu;
    }

    static Object load(String name) throws IOException {
        File f = new File(STORE, name);
        return f.isFile() ? Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : null;
    }

    static List<Object> list(String name) throws IOException {
        return arr(load(name));
    }

    static void save(String name, Object value) throws IOException {
        Path tmp = new File(STORE, ".tmp").toPath();
        Files.write(tmp, Json.write(value).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, new File(STORE, name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                m.put(pair, "");
            }
        }
        return m;
    }

    private static int send(HttpExchange ex, int code, String type, String body) throws IOException {
        return send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        return code;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static Map<String, Object> error(String message) {
        return map("code", "ERROR", "message", message);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<Object>();
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v).trim();
    }

    static long num(Map<String, Object> m, String key) {
        Object v = m.get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
