// Part of the stand-in for the app's backend, which can't be had: the H2 database (MODE=Oracle)
// holding the school's data, the helpers the servers use on it, and the dbuser.fun_* functions the
// app's own SQL calls.
package standin.server;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One shared connection; every method locks on this object, so callers can group steps with synchronized (db). */
public final class Db implements AutoCloseable {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Connection conn;
    private final boolean inMemory;

    Db(String url) throws SQLException {
        conn = DriverManager.getConnection(url, "sa", "");
        inMemory = url.startsWith("jdbc:h2:mem:");
        if (zero("select count(*) from information_schema.schemata where schema_name = 'DBUSER'")) {
            execute("runscript from 'classpath:/standin/schema.sql' charset 'UTF-8'");
            execute("runscript from 'classpath:/standin/seed.sql' charset 'UTF-8'");
        }
    }

    /** Rows as arrays, in column order. */
    public synchronized List<Object[]> rows(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            return readRows(rs);
        }
    }

    /** Rows as maps keyed by lower-case column label (for tests and checks). */
    public synchronized List<Map<String, Object>> query(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> out = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) m.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                out.add(m);
            }
            return out;
        }
    }

    /** First column of the first row, or null. */
    public synchronized Object one(String sql, Object... args) throws SQLException {
        List<Object[]> r = rows(sql, args);
        return r.isEmpty() ? null : r.get(0)[0];
    }

    /** Whether the first column of the first row reads 0 (a count that found nothing). */
    public synchronized boolean zero(String sql, Object... args) throws SQLException {
        return one(sql, args).toString().equals("0");
    }

    public synchronized int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args)) {
            return ps.executeUpdate();
        }
    }

    synchronized void execute(String sql) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    /** Runs a query exactly as the client sent it (no parameters). */
    synchronized List<Object[]> rawQuery(String sql) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return readRows(rs);
        }
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
        return ps;
    }

    private static List<Object[]> readRows(ResultSet rs) throws SQLException {
        int n = rs.getMetaData().getColumnCount();
        List<Object[]> out = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) row[i] = rs.getObject(i + 1);
            out.add(row);
        }
        return out;
    }

    /** A value as the client reads it: numbers plain (42, 2.5), times yyyy-MM-dd HH:mm:ss, null empty. */
    static String text(Object v) {
        if (v == null) return "";
        if (v instanceof BigDecimal b) return b.signum() == 0 ? "0" : b.stripTrailingZeros().toPlainString();
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
        }
        if (v instanceof Timestamp t) return t.toLocalDateTime().format(TIME);
        if (v instanceof LocalDateTime t) return t.format(TIME);
        if (v instanceof Boolean b) return b ? "1" : "0";
        return v.toString();
    }

    @Override
    public synchronized void close() {
        try {
            if (inMemory) execute("shutdown");
            conn.close();
        } catch (SQLException ignored) {
        }
    }

    // ---- functions called by the app's SQL (CREATE ALIAS in schema.sql) ----

    /** dbuser.fun_get_username(user_id): the user's display name, or '' if unknown. */
    public static String funGetUsername(Connection c, Long userId) throws SQLException {
        if (userId == null) return "";
        try (PreparedStatement ps = c.prepareStatement("select user_name from dbuser.t_user where user_id = ?")) {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : "";
            }
        }
    }

    /** dbuser.fun_get_permmenuimgfile(menu_code, client_type): the client's menu image, else the menu's own, else ''. */
    public static String funGetPermMenuImgFile(Connection c, Long menuCode, Integer clientType) throws SQLException {
        if (menuCode == null) return "";
        try (PreparedStatement ps = c.prepareStatement(
                "select nvl(nullif(c.img_file, ''), m.img_file) from dbuser.t_perm_menu m "
                        + "left join dbuser.t_perm_menu_client c on c.menu_code = m.menu_code and c.client_type = ? "
                        + "where m.menu_code = ?")) {
            ps.setObject(1, clientType);
            ps.setLong(2, menuCode);
            try (ResultSet rs = ps.executeQuery()) {
                String s = rs.next() ? rs.getString(1) : null;
                return s == null ? "" : s;
            }
        }
    }
}
