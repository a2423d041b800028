// Part of the stand-in for the app's backend, which can't be had: the HTTP side. Port 80 serves
// <data>/www (downloads.example/app.apk, www.school-portal.example/images/...); port 8080 serves
// app.school.example's pages: <data>/web files if present, the file server's files under their
// own names (answer-sheet images), else pages made from the database.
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
            String relative = path.replaceFirst("^/+", "");
            Path file = root.resolve(relative).normalize();
            Path stored = pages ? standIn.serverFile(relative) : null;
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                serveFile(x, file);
            } else if (stored != null && Files.isRegularFile(stored)) {
                serveFile(x, stored);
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

    /**
     * A page of app.school.example: a news article, a paper, the answers of a question, of a card
     * item or of a paper, or a module page naming its menu, its user and its parameters.
     */
    private String page(String name, Map<String, String> q) throws Exception {
        Db db = standIn.db;
        String items = "select qi.item_seq, qi.item_type, qi.full_score, qi.stand_answer, qi.has_stand_answer, p.question_paper_name "
                + "from dbuser.t_question_item qi join dbuser.t_question_paper p on p.question_paper_id = qi.question_paper_id ";
        if (name.equals("previewQuestionPaper.jsp") || name.equals("showQuestionPaperAnswer.jsp")) {
            long id = parseLong(q.get("questionPaperID"));
            List<Object[]> p = db.rows("select p.question_paper_name, c.course_name, g.grade_name, p.pages from dbuser.t_question_paper p "
                    + "join dbuser.t_course c on c.course_id = p.course_id join dbuser.t_grade g on g.grade_id = p.grade_id "
                    + "where p.question_paper_id = ?", id);
            if (p.isEmpty()) return html("Paper not found", "<p>No paper with this ID.</p>");
            boolean answers = name.equals("showQuestionPaperAnswer.jsp");
            StringBuilder b = new StringBuilder("<p>" + Xml.esc(p.get(0)[1]) + ", " + Xml.esc(p.get(0)[2]) + ", pages: " + Xml.esc(p.get(0)[3]) + "</p>");
            b.append(itemList(db.rows(items + "where qi.question_paper_id = ? order by qi.item_seq", id), answers));
            if (answers) {
                for (Object[] sheet : db.rows("select qa.page_no, l.save_file from dbuser.t_question_answer qa join dbuser.t_question_answer_layer l "
                        + "on l.question_answer_id = qa.question_answer_id and l.answer_type = 2 "
                        + "where qa.question_paper_id = ? and qa.state = 1 order by qa.page_no, qa.commit_time", id))
                    b.append("<p>Answer sheet, page ").append(Xml.esc(sheet[0])).append("</p><p><img src=\"").append(Xml.esc(sheet[1]))
                            .append("\" alt=\"\" style=\"max-width:100%\"></p>");
            }
            return html(Db.text(p.get(0)[0]), b.toString());
        }
        if (name.equals("previewQuestionApp.jsp") || name.equals("previewQuestionItemAnswer.jsp")) {
            List<Object[]> rows = name.equals("previewQuestionApp.jsp")
                    ? db.rows(items + "where qi.root_question_id = ? order by qi.item_seq", parseLong(q.get("questionID")))
                    : db.rows(items + "join dbuser.t_question_card_item ci on ci.question_item_id = qi.question_item_id "
                            + "where ci.question_card_item_id = ?", parseLong(q.get("questionCardItemID")));
            if (rows.isEmpty()) return html("Question not found", "<p>No question with this ID.</p>");
            return html(Db.text(rows.get(0)[5]), itemList(rows, true));
        }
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

    /** Question items in order: 第n题, kind, full score and, with answers, the standard answer. */
    private static String itemList(List<Object[]> items, boolean answers) {
        StringBuilder b = new StringBuilder("<ul>");
        for (Object[] i : items) {
            int type = ((Number) i[1]).intValue();
            b.append("<li>第").append(Xml.esc(i[0])).append("题 ").append(type == 1 ? "选择题" : type == 2 ? "判断题" : "主观题")
                    .append(", ").append(Xml.esc(i[2])).append("分");
            if (answers) b.append("<div>").append(standardAnswer(type, i[3], i[4])).append("</div>");
            b.append("</li>");
        }
        return b.append("</ul>").toString();
    }

    /** A standard answer as the app reads it: options 1..7 as letters A..G, true/false "1" as 正确, else as it is (text or HTML). */
    private static String standardAnswer(int type, Object answer, Object has) {
        if (answer == null || ((Number) has).intValue() != 1) return "No standard answer yet.";
        String a = answer.toString();
        if (type == 2) return a.equals("1") ? "正确" : "错误";
        if (type != 1) return a;
        StringBuilder letters = new StringBuilder();
        for (String option : a.split(",")) {
            long n = parseLong(option.trim());
            if (n >= 1 && n <= 7) letters.append(letters.length() > 0 ? "," : "").append((char) ('A' + n - 1));
        }
        return letters.toString();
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
