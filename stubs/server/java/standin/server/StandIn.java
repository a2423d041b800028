// Part of the stand-in for the app's backend, which can't be had: the entry point. Starts the
// database, the main server (18080), the file server (20000) and the HTTP side (80, 8080), and
// offers tests a start()/stop() API, database access and the served client version.
package standin.server;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

/**
 * The stand-in server. Settings come from system properties (all optional):
 * standin.data (data folder, default target/standin-data), standin.db (JDBC URL, default a fresh
 * in-memory H2 in MODE=Oracle), standin.clientVersion (lowest ClientVersion that may log in, default
 * 1.11), standin.charset (reply bodies, default GBK), standin.mainPort / filePort / httpPort / webPort
 * (18080 / 20000 / 80 / 8080; 0 skips the HTTP ports), standin.quiet=true (no log).
 */
public final class StandIn {
    /** The client's "no image" URL (DbInterface), used for news without an image of their own. */
    public static final String DEFAULT_IMAGE = "http://www.school-portal.example/images/default.jpg";
    static final boolean QUIET = Boolean.getBoolean("standin.quiet");
    static final boolean VERBOSE = Boolean.getBoolean("standin.verbose");
    private static final AtomicInteger DB_COUNT = new AtomicInteger();

    final Db db;
    /** Cookies handed out at LOGIN (the web pages' authCode) -> user id. */
    final Map<String, Long> authCodes = new ConcurrentHashMap<>();
    private final Path dataDir;
    private volatile String servedVersion = System.getProperty("standin.clientVersion", "1.11");
    private final Charset replyCharset = Charset.forName(System.getProperty("standin.charset", "GBK"));
    private MainServer main;
    private FileServer files;
    private final List<WebServer> webs = new ArrayList<>();

    private StandIn(Path dataDir, String dbUrl) throws SQLException, IOException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        Files.createDirectories(this.dataDir);
        this.db = new Db(dbUrl);
    }

    /** The loopback address to listen on (standin.bind, default 127.0.0.1); the hosts file points the app's names at it. */
    static java.net.InetAddress bindAddress() throws java.net.UnknownHostException {
        return java.net.InetAddress.getByName(System.getProperty("standin.bind", "127.0.0.1"));
    }

    /** Starts everything with the settings from system properties; throws if a port can't be had. */
    public static StandIn start() {
        return start(Paths.get(System.getProperty("standin.data", "target/standin-data")));
    }

    /** Starts everything with files kept under dataDir. */
    public static StandIn start(Path dataDir) {
        String url = System.getProperty("standin.db",
                "jdbc:h2:mem:standin" + DB_COUNT.incrementAndGet() + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        StandIn s = null;
        try {
            s = new StandIn(dataDir, url);
            s.makeNewsImages();
            AnswerSheets.makeAnswerImages(s.db, s.dataDir.resolve("files"));
            int mainPort = Integer.getInteger("standin.mainPort", 18080), filePort = Integer.getInteger("standin.filePort", 20000);
            int http = Integer.getInteger("standin.httpPort", 80), web = Integer.getInteger("standin.webPort", 8080);
            s.main = new MainServer(s, mainPort);
            s.files = new FileServer(s, filePort);
            s.startWeb(http, "www", false);
            s.startWeb(web, "web", true);
            log("started: main " + mainPort + ", files " + filePort + ", http " + http + ", web " + web
                    + ", data " + s.dataDir + ", serving client version " + s.servedVersion);
            return s;
        } catch (IOException | SQLException e) {
            if (s != null) s.stop();
            throw new IllegalStateException("stand-in failed to start: " + e, e);
        }
    }

    /** The HTTP side is optional: a port that can't be bound (80 needs root) is reported and skipped. */
    private void startWeb(int port, String folder, boolean pages) throws IOException {
        if (port <= 0) return;
        try {
            webs.add(new WebServer(this, port, dataDir.resolve(folder), pages));
        } catch (BindException e) {
            System.err.println("[stand-in] HTTP port " + port + " not available (" + e.getMessage() + "); serving without it");
        }
    }

    public synchronized void stop() {
        if (main != null) main.stop();
        if (files != null) files.stop();
        for (WebServer w : webs) w.stop();
        webs.clear();
        db.close();
        log("stopped");
    }

    /** Lowest ClientVersion that may log in; an older client gets 410 on LOGIN. */
    public String servedVersion() {
        return servedVersion;
    }

    public void setServedVersion(String version) {
        servedVersion = version;
    }

    public Charset replyCharset() {
        return replyCharset;
    }

    public Path dataDir() {
        return dataDir;
    }

    /** Test faults: every FILETRANS download pauses pauseMillis after its 200 header; the next `cuts` of them end after cutAfter bytes. */
    public void setDownloadFaults(long pauseMillis, int cuts, long cutAfter) {
        files.pauseMillis = pauseMillis;
        files.cutAfter = cutAfter;
        files.cuts.set(cuts);
    }

    /** How many of the cut downloads set by setDownloadFaults are still to come. */
    public int downloadCutsLeft() {
        return files.cuts.get();
    }

    /** Where the file server keeps a FILETRANS file name (null for an unsafe name). */
    public Path serverFile(String name) {
        return files.resolve(name);
    }

    public Db db() {
        return db;
    }

    /** Rows of a query, each a map from lower-case column label to value. */
    public List<Map<String, Object>> query(String sql, Object... args) {
        try {
            return db.query(sql, args);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs an insert/update/delete; returns the row count. */
    public int execute(String sql, Object... args) {
        try {
            return db.update(sql, args);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static void log(String msg) {
        if (!QUIET) System.out.println("[stand-in " + LocalTime.now().format(java.time.format.DateTimeFormatter.ISO_LOCAL_TIME).substring(0, 8) + "] " + msg);
    }

    /** Each news image URL on www.school-portal.example gets a file under <data>/www if it has none yet. */
    private void makeNewsImages() throws SQLException, IOException {
        List<Object[]> rows = db.rows("select news_id, img_file from dbuser.t_home_news");
        rows.add(new Object[] {0, DEFAULT_IMAGE});
        for (Object[] r : rows) {
            if (r[1] == null) continue;
            URI u = URI.create(r[1].toString());
            if (!"www.school-portal.example".equals(u.getHost()) || !u.getPath().endsWith(".jpg")) continue;
            Path file = dataDir.resolve("www").resolve(u.getPath().substring(1)).normalize();
            if (Files.exists(file) || !file.startsWith(dataDir)) continue;
            Files.createDirectories(file.getParent());
            int id = ((Number) r[0]).intValue();
            BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            Color a = id == 0 ? Color.LIGHT_GRAY : Color.getHSBColor((id * 0.17f) % 1f, 0.55f, 0.85f);
            g.setPaint(new GradientPaint(0, 0, a, 320, 180, a.darker().darker()));
            g.fillRect(0, 0, 320, 180);
            g.dispose();
            ImageIO.write(img, "jpg", file.toFile());
        }
    }

    /** Starts the stand-in and blocks until the JVM is stopped. */
    public static void main(String[] args) throws InterruptedException {
        StandIn s = start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        new CountDownLatch(1).await();
    }
}
