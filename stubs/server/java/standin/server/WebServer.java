// Part of the stand-in for the app's backend, which can't be had: the HTTP side. Port 80 serves
// <data>/www (downloads.example/app.apk, www.school-portal.example/images/...); port 8080 serves
// app.school.example's pages: <data>/web files if present, else pages made from the database.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

final class WebServer {
    private static final Map<String, String> TYPES = Map.of(
            "apk", "application/vnd.android.package-archive", "jpg", "image/jpeg", "jpeg", "image/jpeg",
            "png", "image/png", "gif", "image/gif", "html", "text/html; charset=utf-8", "jsp", "text/html; charset=utf-8",
            "css", "text/css", "js", "application/javascript", "txt", "text/plain; charset=utf-8");

    private final StandIn standIn;
    private final HttpServer server;
    private final Path root;
    private final boolean pages;

    /** pages=false: static files only (port 80); pages=true: app.school.example pages (port 8080). */
    WebServer(StandIn standIn, int port, Path root, boolean pages) throws IOException {
        this.standIn = standIn;
        this.root = root.toAbsolutePath().normalize();
        this.pages = pages;
        Files.createDirectories(this.root);
        server = HttpServer.create(new InetSocketAddress(StandIn.bindAddress(), port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http-" + port);
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String method = x.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(x, 405, "text/plain", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String path = x.getRequestURI().getPath();
            Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                serveFile(x, file);
            } else if (pages && path.endsWith(".jsp")) {
                byte[] html = page(path.substring(path.lastIndexOf('/') + 1), query(x.getRequestURI().getRawQuery()))
                        .getBytes(StandardCharsets.UTF_8);
                send(x, 200, TYPES.get("html"), html);
            } else {
                send(x, 404, "text/plain", ("not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
            }
            StandIn.log("http: " + x.getRequestHeaders().getFirst("Host") + " " + method + " " + x.getRequestURI()
                    + " -> " + x.getResponseCode());
        } catch (Exception e) {
            StandIn.log("http: failed: " + e);
        }
    }

    private void serveFile(HttpExchange x, Path file) throws IOException {
        String name = file.getFileName().toString();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        x.getResponseHeaders().set("Content-Type", TYPES.getOrDefault(ext, "application/octet-stream"));
        long len = Files.size(file);
        if (x.getRequestMethod().equals("HEAD")) {
            x.getResponseHeaders().set("Content-Length", Long.toString(len));
            x.sendResponseHeaders(200, -1);
            return;
        }
        x.sendResponseHeaders(200, len == 0 ? -1 : len); // fixed length: the client's progress bar uses it
        try (InputStream in = Files.newInputStream(file); OutputStream out = x.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        boolean head = x.getRequestMethod().equals("HEAD");
        x.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A page of app.school.example: a news article, or a module page naming its menu, its user and its parameters. */
    private String page(String name, Map<String, String> q) throws Exception {
        Db db = standIn.db;
        if (name.equals("showNews.jsp")) {
            List<Object[]> n = db.rows("select title, content, img_file, to_char(create_time, 'yyyy-mm-dd hh24:mi:ss') "
                    + "from dbuser.t_home_news where news_id = ? and state = 1", parseLong(q.get("newsID")));
            if (n.isEmpty()) return html("News not found", "<p>No news with this ID.</p>");
            Object[] r = n.get(0);
            String img = r[2] == null ? "" : "<p><img src=\"" + Xml.esc(r[2]) + "\" alt=\"\"></p>";
            return html(Db.text(r[0]), "<p><small>" + Xml.esc(r[3]) + "</small></p>" + img + "<p>" + Xml.esc(r[1]) + "</p>");
        }
        Object menu = db.one("select menu_name from dbuser.t_perm_menu where url = ?", name);
        Long userId = q.containsKey("authCode") ? standIn.authCodes.get(q.get("authCode")) : null;
        StringBuilder b = new StringBuilder();
        b.append("<p>Page: ").append(Xml.esc(name)).append("</p>");
        b.append("<p>User: ").append(userId == null ? "not signed in"
                : Xml.esc(db.one("select user_name || ' (' || account || ')' from dbuser.t_user where user_id = ?", userId)))
                .append("</p><ul>");
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (!e.getKey().equals("authCode")) b.append("<li>").append(Xml.esc(e.getKey())).append(" = ").append(Xml.esc(e.getValue())).append("</li>");
        }
        b.append("</ul><p>This module is served by the stand-in as a placeholder page.</p>");
        return html(menu == null ? name : Db.text(menu), b.toString());
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + Xml.esc(title) + "</title></head><body><h1>" + Xml.esc(title) + "</h1>" + body + "</body></html>";
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return -1;
        }
    }

    void stop() {
        server.stop(0);
    }
}
