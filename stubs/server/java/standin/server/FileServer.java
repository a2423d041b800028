// Part of the stand-in for the app's backend, which can't be had: the file server on port 20000
// (StFileTrans) - FILETRANS download and upload, resumable at an offset, files kept
// under <data>/files and recorded in dbuser.t_server_file. Uploads are taken only for the files of
// pages committed and not yet finished (COMMITHOMEWORKSUBMIT, UPLOADQUESTIONPAPERANSWER).
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class FileServer {
    private static final Pattern FILE_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.\\-]*(/[A-Za-z0-9_][A-Za-z0-9_.\\-]*)*");

    private final Db db;
    private final Path root;
    private final ServerSocket server;
    private volatile boolean running = true;
    /** Test faults (StandIn.setDownloadFaults): each download pauses after its header; the next `cuts` end after cutAfter bytes. */
    volatile long pauseMillis, cutAfter;
    final AtomicInteger cuts = new AtomicInteger();

    FileServer(StandIn standIn, int port) throws IOException {
        this.db = standIn.db;
        this.root = standIn.dataDir().resolve("files");
        Files.createDirectories(root);
        server = new ServerSocket(port, 50, StandIn.bindAddress());
        Thread t = new Thread(this::acceptLoop, "standin-file-accept");
        t.setDaemon(true);
        t.start();
    }

    /** Where the file server keeps a file name, or null if the name is not a plain relative path. */
    Path resolve(String name) {
        if (name == null || !SAFE_NAME.matcher(name).matches() || name.contains("..")) return null;
        Path p = root.resolve(name).normalize();
        return p.startsWith(root) ? p : null;
    }

    private void acceptLoop() {
        while (running) {
            try {
                Socket sock = server.accept();
                Thread t = new Thread(() -> serve(sock), "standin-file-" + sock.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) StandIn.log("file: accept failed: " + e);
            }
        }
    }

    /** One transfer per connection: header, then "200" and the bytes; a download ends by our close. */
    private void serve(Socket sock) {
        try (sock) {
            sock.setSoTimeout(30_000);
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            String head = readHeader(in);
            if (head == null) return;
            Map<String, String> p = new HashMap<>();
            for (String line : head.split("\r\n")) {
                if (line.regionMatches(true, 0, "FILE:", 0, 5)) {
                    Matcher m = FILE_PARAM.matcher(line);
                    while (m.find()) p.put(m.group(1), m.group(2));
                }
            }
            String type = p.get("transType"), name = p.get("filename");
            long offset = parse(p.get("offset")), size = parse(p.get("size"));
            Path file = resolve(name);
            if (!head.contains("Command: FILETRANS") || file == null || offset < 0 || size < 0) {
                reply(out, 400, "Bad Request");
            } else if ("0".equals(type)) {
                download(out, name, file, offset);
            } else if ("1".equals(type) && !AnswerPages.awaited(db, name)) {
                reply(out, 403, "Forbidden");
                StandIn.log("file: upload " + name + " -> 403 (not a file of a page being submitted)");
            } else if ("1".equals(type)) {
                upload(in, out, name, file, offset, size);
            } else {
                reply(out, 400, "Bad Request");
            }
        } catch (Exception e) {
            if (running) StandIn.log("file: transfer failed: " + e);
        }
    }

    private void download(OutputStream out, String name, Path file, long offset) throws IOException, InterruptedException {
        if (!Files.isRegularFile(file)) {
            reply(out, 404, "Not Found");
            StandIn.log("file: download " + name + " -> 404");
            return;
        }
        try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "r")) {
            if (offset > f.length()) {
                reply(out, 416, "Range Not Satisfiable");
                return;
            }
            reply(out, 200, "OK");
            f.seek(offset);
            Thread.sleep(pauseMillis);
            long end = cuts.getAndUpdate(n -> Math.max(n - 1, 0)) > 0 ? cutAfter : Long.MAX_VALUE;
            byte[] buf = new byte[16384];
            long sent = 0;
            for (int n; sent < end && (n = f.read(buf, 0, (int) Math.min(buf.length, end - sent))) > 0; sent += n) out.write(buf, 0, n);
            out.flush();
            StandIn.log("file: download " + name + " offset=" + offset + " sent=" + sent);
        }
    }

    /**
     * Accepts bytes [offset, size) and writes them at offset; offset 0 starts the file anew, a larger
     * offset resumes and must not lie beyond what is already stored.
     */
    private void upload(InputStream in, OutputStream out, String name, Path file, long offset, long size) throws Exception {
        long have = Files.isRegularFile(file) ? Files.size(file) : 0;
        if (offset > have || offset > size) {
            reply(out, 409, "Conflict");
            StandIn.log("file: upload " + name + " offset=" + offset + " but stored " + have + " -> 409");
            return;
        }
        Files.createDirectories(file.getParent());
        long got = 0;
        try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "rw")) {
            f.setLength(offset);
            f.seek(offset);
            reply(out, 200, "OK");
            byte[] buf = new byte[16384];
            long want = size - offset;
            while (got < want) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, want - got));
                if (n < 0) break;
                f.write(buf, 0, n);
                got += n;
            }
        } finally {
            record(name, file, size);
        }
        StandIn.log("file: upload " + name + " offset=" + offset + " received=" + got + " of " + (size - offset));
    }

    /** Stores the file's present size and MD5 (upper-case hex, as the client computes it) next to the size the client declared. */
    private void record(String name, Path file, long declared) throws Exception {
        db.update("merge into dbuser.t_server_file (file_name, file_size, declared_size, check_sum, update_time) "
                        + "key (file_name) values (?, ?, ?, ?, localtimestamp(0))",
                name, Files.size(file), declared, AnswerSheets.md5(file));
    }

    private static void reply(OutputStream out, int code, String reason) throws IOException {
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nCommand: FILETRANS\r\nContentType: HTML\r\nContentLength: 0\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int last4 = 0;
        for (int c; (c = in.read()) >= 0; ) {
            b.write(c);
            last4 = (last4 << 8) | c;
            if (last4 == 0x0d0a0d0a) return b.toString(StandardCharsets.UTF_8);
            if (b.size() > 16384) return null;
        }
        return null;
    }

    private static long parse(String s) {
        Long v = HomeworkData.number(s);
        return v == null ? -1 : v;
    }

    void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }
}
