// Part of the stand-in for the app's backend, which can't be had: the main server's commands
// - one handler method each, registered by name in register().
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.MainServer.Handler;
import standin.server.MainServer.Reply;
import standin.server.MainServer.Request;
import standin.server.MainServer.Session;

final class Commands {
    private final StandIn standIn;
    private final Db db;

    Commands(StandIn standIn) {
        this.standIn = standIn;
        this.db = standIn.db;
    }

    /** Command name on the wire -> handler. To add a command: write one method below and put it here. */
    void register(Map<String, Handler> m) {
        m.put("SQL", this::sql);
        m.put("GETPUSHTAG", this::getPushTag);
        m.put("GETHOMENEWS", (s, r) -> homeNews(1, "Homenews", 5));
        m.put("GETHOMENOTICE", (s, r) -> homeNews(2, "Homenotice", 20));
        m.put("GETMYNOTICE", this::getMyNotice);
        m.put("SETMYNOTICESTATE", this::setMyNoticeState);
    }

    // ---- SQL (labels FIRSTLOGIN and GETMYNOTICERECORD) ----

    private static final Pattern SQL_ELEMENT = Pattern.compile(
            "<sql\\s+id\\s*=\\s*[\"']?(\\w+)[\"']?\\s*>(.*?)</sql>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern USER_ID_LITERAL = Pattern.compile("\\buser_id\\s*=\\s*(\\d+)");
    /** H2 functions that touch files, other databases or Java; a client query has no use for them. */
    private static final Pattern FORBIDDEN = Pattern.compile(
            "\\b(file_read|file_write|csvread|csvwrite|link_schema|runscript|script|java_object|set|call)\\b|;");

    /**
     * Runs each {@code <sql id=N>} statement as sent and answers one {@code <sqlres id=N>} per statement:
     * {@code <line>} per row, {@code <column>} per value. Only single SELECTs are run, and every
     * {@code user_id = <n>} literal in them must be the connection's own user; a statement that breaks
     * this gets an empty result (status 403), one that fails gets an empty result (status 500).
     */
    private Reply sql(Session s, Request r) {
        StringBuilder body = new StringBuilder();
        int status = 200;
        Matcher m = SQL_ELEMENT.matcher(r.body());
        while (m.find()) {
            String id = m.group(1), text = m.group(2);
            List<Object[]> rows = List.of();
            String low = text.trim().toLowerCase(Locale.ROOT);
            boolean allowed = low.startsWith("select") && !FORBIDDEN.matcher(low).find();
            Matcher u = USER_ID_LITERAL.matcher(low);
            while (allowed && u.find()) allowed = Long.parseLong(u.group(1)) == s.userId;
            if (!allowed) {
                StandIn.log("main: SQL id=" + id + " refused for user " + s.userId);
                status = 403;
            } else {
                try {
                    rows = db.rawQuery(text);
                } catch (Exception e) {
                    StandIn.log("main: SQL id=" + id + " failed: " + e.getMessage());
                    status = 500;
                }
            }
            body.append(Xml.lines("sqlres id=" + id, rows));
        }
        return new Reply(body.length() == 0 ? 400 : status, body.toString(), List.of());
    }

    // ---- GETPUSHTAG ----

    private Reply getPushTag(Session s, Request r) throws Exception {
        return Reply.ok(Xml.lines("PUSHTAG",
                db.rows("select tag from dbuser.t_user_pushtag where user_id = ? order by tag", s.userId)));
    }

    // ---- GETHOMENEWS / GETHOMENOTICE ----

    private Reply homeNews(int kind, String root, int max) throws Exception {
        return Reply.ok(Xml.lines(root, db.rows(
                "select news_id, nvl(img_file, ?), title, content, url, to_char(create_time, 'yyyy-mm-dd hh24:mi:ss') "
                        + "from dbuser.t_home_news where news_kind = ? and state = 1 "
                        + "order by create_time desc, news_id desc fetch first ? rows only",
                StandIn.DEFAULT_IMAGE, kind, max)));
    }

    // ---- GETMYNOTICE and SETMYNOTICESTATE ----

    /** The 14 columns of GETMYNOTICE / GETMYNOTICERECORD, in order, for rows b of dbuser.t_notice_user. */
    private static final String NOTICE_COLUMNS = "select b.notice_id, a.user_id, dbuser.fun_get_username(a.user_id), "
            + "c.notice_type, c.name, c.transaction, b.user_id, dbuser.fun_get_username(b.user_id), b.client_type, "
            + "b.state, a.title, a.content, to_char(nvl(b.send_time, sysdate), 'yyyy-mm-dd hh24:mi:ss'), "
            + "to_char(nvl(b.read_time, sysdate), 'yyyy-mm-dd hh24:mi:ss') "
            + "from dbuser.t_notice a join dbuser.t_notice_user b on a.notice_id = b.notice_id "
            + "join dbuser.t_notice_type c on a.notice_type = c.notice_type ";

    /**
     * Delivers this user's Android notices that are due and not yet delivered (state 0): marks them
     * delivered (state 1, send_time = when they became due) and answers them, oldest first.
     */
    private Reply getMyNotice(Session s, Request r) throws Exception {
        List<Object[]> rows;
        synchronized (db) {
            List<Object[]> due = db.rows("select notice_id from dbuser.t_notice_user where user_id = ? and client_type = 2 "
                    + "and state = 0 and should_notice_time <= sysdate", s.userId);
            List<Object> ids = new ArrayList<>();
            for (Object[] d : due) ids.add(d[0]);
            if (ids.isEmpty()) return Reply.ok("<MyNotice></MyNotice>");
            for (Object id : ids) {
                db.update("update dbuser.t_notice_user set state = 1, send_time = nvl(send_time, should_notice_time) "
                        + "where notice_id = ? and user_id = ? and client_type = 2", id, s.userId);
            }
            rows = db.rows(NOTICE_COLUMNS + "where b.user_id = ? and b.client_type = 2 and b.notice_id in ("
                    + String.join(",", ids.stream().map(Db::text).toList()) + ") order by b.should_notice_time",
                    s.userId);
        }
        return Reply.ok(Xml.lines("MyNotice", rows));
    }

    /** {@code <NoticeID id=N state=S>}: 2 = read (read_time set once), 99 = deleted; a deleted notice stays deleted. */
    private Reply setMyNoticeState(Session s, Request r) throws Exception {
        Xml.Node q = HomeworkData.root(r, "NoticeID");
        if (q == null) return Reply.status(400);
        long noticeId;
        int state;
        try {
            noticeId = Long.parseLong(q.attrs.getOrDefault("id", "").trim());
            state = Integer.parseInt(q.attrs.getOrDefault("state", "").trim());
        } catch (NumberFormatException e) {
            return Reply.status(400);
        }
        if (state != 2 && state != 99) return Reply.status(400);
        int n = db.update("update dbuser.t_notice_user set state = ?"
                        + (state == 2 ? ", read_time = nvl(read_time, sysdate)" : "")
                        + " where notice_id = ? and user_id = ? and client_type = 2 and state < 90",
                state, noticeId, s.userId);
        if (n == 0 && db.zero("select count(*) from dbuser.t_notice_user where notice_id = ? and user_id = ? and client_type = 2",
                noticeId, s.userId)) return Reply.status(404);
        return Reply.ok("");
    }
}
