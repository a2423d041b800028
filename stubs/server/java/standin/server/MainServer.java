// Part of the stand-in for the app's backend, which can't be had: the main server on port 18080
// - framing, the LOGIN digest handshake, the user bound to each connection,
// and dispatch of every other command through a command -> handler map.
package standin.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MainServer {
    static final String REALM = "MainServer";
    private static final int MAX_HEADER = 64 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Integer, String> REASONS = Map.ofEntries(
            Map.entry(200, "OK"), Map.entry(400, "Bad Request"), Map.entry(401, "Unauthorized"),
            Map.entry(403, "Forbidden"), Map.entry(404, "Not Found"), Map.entry(410, "Gone"),
            Map.entry(500, "Internal Server Error"), Map.entry(501, "Not Implemented"), Map.entry(510, "Not Extended"));

    /** One command's work: the connection's session (with its user) and the request in, a reply out. */
    interface Handler {
        Reply handle(Session s, Request r) throws Exception;
    }

    record Request(Map<String, String> headers, String body) {
        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        String command() {
            String c = header("Command");
            return c == null ? "" : c.trim();
        }
    }

    record Reply(int status, String body, List<String> headers) {
        static Reply ok(String body) {
            return new Reply(200, body, List.of());
        }

        static Reply status(int status) {
            return new Reply(status, "", List.of());
        }
    }

    /** A main-server connection; userId is set by a successful LOGIN and stays for the connection's life. */
    final class Session {
        final Socket sock;
        final OutputStream out;
        volatile long userId = -1;
        volatile String account;
        String nonce;

        Session(Socket sock) throws IOException {
            this.sock = sock;
            this.out = sock.getOutputStream();
        }

        boolean loggedIn() {
            return userId >= 0;
        }

        void close() {
            try {
                sock.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final StandIn standIn;
    private final Db db;
    private final ServerSocket server;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final Map<Long, Session> byUser = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    MainServer(StandIn standIn, int port) throws IOException {
        this.standIn = standIn;
        this.db = standIn.db;
        new Commands(standIn).register(handlers);
        new StudentCommands(standIn).register(handlers);
        new PaperCommands(standIn).register(handlers);
        new TeacherCommands(standIn).register(handlers);
        server = new ServerSocket(port, 50, StandIn.bindAddress());
        Thread t = new Thread(this::acceptLoop, "standin-main-accept");
        t.setDaemon(true);
        t.start();
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket sock = server.accept();
                sock.setTcpNoDelay(true);
                Session s = new Session(sock);
                sessions.add(s);
                Thread t = new Thread(() -> serve(s), "standin-main-" + sock.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) StandIn.log("main: accept failed: " + e);
            }
        }
    }

    /** Reads pipelined requests one after another and answers each once; the client closes, we don't. */
    private void serve(Session s) {
        try (InputStream in = new BufferedInputStream(s.sock.getInputStream())) {
            while (running) {
                Request r = read(in);
                if (r == null) break;
                Reply rep;
                try {
                    rep = dispatch(s, r);
                } catch (Exception e) {
                    StandIn.log("main: " + r.command() + " failed: " + e);
                    if (StandIn.VERBOSE) e.printStackTrace();
                    rep = Reply.status(500);
                }
                write(s, r, rep);
                StandIn.log("main: " + (s.account == null ? "-" : s.account) + " " + r.command()
                        + (r.header("Trans") == null ? "" : " trans=" + r.header("Trans")) + " -> " + rep.status());
            }
        } catch (IOException e) {
            if (running && !s.sock.isClosed()) StandIn.log("main: connection dropped: " + e.getMessage());
        } finally {
            sessions.remove(s);
            if (s.userId >= 0) byUser.remove(s.userId, s);
            s.close();
        }
    }

    private Reply dispatch(Session s, Request r) throws Exception {
        String cmd = r.command();
        if (cmd.equals("LOGIN")) return login(s, r);
        if (!s.loggedIn()) return Reply.status(401);
        Handler h = handlers.get(cmd);
        return h == null ? Reply.status(501) : h.handle(s, r);
    }

    // ---- LOGIN ----

    private static final Pattern DIGEST_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");

    private Reply login(Session s, Request r) throws Exception {
        if (compareVersions(r.header("ClientVersion"), standIn.servedVersion()) < 0) return Reply.status(410);
        String auth = r.header("Authorization");
        if (auth == null || !auth.trim().startsWith("Digest") || s.nonce == null) return challenge(s);

        Map<String, String> p = new HashMap<>();
        Matcher m = DIGEST_PARAM.matcher(auth.trim().substring(6));
        while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        String nonce = s.nonce;
        s.nonce = null; // one try per challenge
        String account = p.get("username");
        if (account == null || !nonce.equals(p.get("nonce")) || p.get("response") == null) return challenge(s);

        List<Object[]> u = db.rows("select user_id, password from dbuser.t_user where account = ? and state = 1", account);
        if (u.isEmpty()) return challenge(s);
        String nc = p.getOrDefault("nc", "00000001");
        String cnonce = p.getOrDefault("cnonce", "");
        // NetInterface: user:realm:password + nonce:nc:cnonce:qop + "GET:MainServer", one MD5, upper hex
        String digested = account + ":" + REALM + ":" + u.get(0)[1] + nonce + ":" + nc + ":" + cnonce + ":" + "auth" + "GET:MainServer";
        String expected = HexFormat.of().withUpperCase().formatHex(
                MessageDigest.getInstance("MD5").digest(digested.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equalsIgnoreCase(p.get("response"))) return challenge(s);

        long userId = ((Number) u.get(0)[0]).longValue();
        String cookie = cookie(userId);
        if (s.userId >= 0 && s.userId != userId) byUser.remove(s.userId, s);
        s.userId = userId;
        s.account = account;
        standIn.authCodes.put(cookie, userId);
        Session old = byUser.put(userId, s);
        if (old != null && old != s && !account.equals("guest")) {
            StandIn.log("main: " + account + " logged in again, closing the older connection");
            old.close(); // the client shows "logged in on another terminal"
        }
        return new Reply(200, "", List.of("Set-Cookie: " + cookie));
    }

    private Reply challenge(Session s) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        s.nonce = HexFormat.of().withUpperCase().formatHex(b);
        return new Reply(401, "", List.of(
                "WWW-Authenticate: Digest realm=\"" + REALM + "\",nonce=\"" + s.nonce + "\",qop=\"auth\""));
    }

    /** The 12 colon-separated fields of the login cookie, GBK-encoded, as upper-case hex. */
    private String cookie(long userId) throws Exception {
        Object[] u = db.rows("select account, user_name, user_type, certificate, phone, sex from dbuser.t_user where user_id = ?", userId).get(0);
        Object parent = db.one("select min(parent_user_id) from dbuser.t_user_parent where child_user_id = ?", userId);
        Object child = db.one("select min(child_user_id) from dbuser.t_user_parent where parent_user_id = ?", userId);
        byte[] sid = new byte[4];
        RANDOM.nextBytes(sid);
        String[] f = {
                HexFormat.of().formatHex(sid), Long.toString(userId), Db.text(u[0]), Db.text(u[1]), Db.text(u[2]),
                Db.text(u[3]), Db.text(u[4]), Db.text(u[5]), parent == null ? "0" : Db.text(parent),
                child == null ? "0" : Db.text(child),
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")), "2"};
        for (int i = 0; i < f.length; i++) f[i] = f[i].replace(':', '-');
        return HexFormat.of().withUpperCase().formatHex(String.join(":", f).getBytes(Charset.forName("GBK")));
    }

    /** Dotted versions compared number by number ("1.9" < "1.11"); a missing version is the oldest. */
    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "0" : a.trim()).split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? parseOr0(x[i]) : 0, q = i < y.length ? parseOr0(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long parseOr0(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- framing ----

    /** Next request, or null at end of stream. Header names are kept lower-case. */
    private static Request read(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int state = 0;
        while (state < 4) {
            int c = in.read();
            if (c < 0) {
                if (head.size() == 0) return null;
                throw new EOFException("end of stream inside a request header");
            }
            head.write(c);
            state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1
                    : c == '\r' ? 1 : 0;
            if (head.size() > MAX_HEADER) throw new IOException("request header too long");
        }
        String[] lines = head.toString(StandardCharsets.UTF_8).split("\r\n");
        Map<String, String> h = new LinkedHashMap<>();
        h.put(":request-line", lines[0]);
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) h.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
        }
        int len = (int) parseOr0(h.getOrDefault("contentlength", "0"));
        byte[] body = in.readNBytes(Math.max(len, 0));
        if (body.length < len) throw new EOFException("end of stream inside a request body");
        return new Request(h, new String(body, StandardCharsets.UTF_8));
    }

    private void write(Session s, Request r, Reply rep) throws IOException {
        byte[] body = rep.body().getBytes(standIn.replyCharset());
        StringBuilder b = new StringBuilder();
        b.append("HTTP/1.1 ").append(rep.status()).append(' ').append(REASONS.getOrDefault(rep.status(), "Error")).append("\r\n");
        b.append("Command: ").append(r.command()).append("\r\n");
        if (r.header("Trans") != null) b.append("Trans: ").append(r.header("Trans")).append("\r\n");
        for (String extra : rep.headers()) b.append(extra).append("\r\n");
        b.append("ContentType: HTML\r\n");
        b.append("ContentLength: ").append(body.length).append("\r\n\r\n");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.writeBytes(b.toString().getBytes(StandardCharsets.US_ASCII));
        all.writeBytes(body);
        synchronized (s.out) {
            s.out.write(all.toByteArray());
            s.out.flush();
        }
    }

    void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Session s : sessions) s.close();
    }
}
