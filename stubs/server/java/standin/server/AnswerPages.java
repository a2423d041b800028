// Part of the stand-in for the app's backend, which can't be had: writing answered pages
// (t_question_answer and its layers, rows, items and options) for COMMITHOMEWORKSUBMIT and
// UPLOADQUESTIONPAPERANSWER, and checking their uploaded files for SETSTUDENTQUESTIONANSWERSTATE
// and SETUPLOADQUESTIONPAPERANSWERSTATE.
package standin.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class AnswerPages {
    private AnswerPages() {
    }

    /** Homework page files: hw/<homeworkID>/<userID>/<page>_<questionAnswerID>_<answerType>.jpg; paper answers qp/... */
    static String fileName(String kind, long owner, long user, long page, long questionAnswerId, int answerType) {
        return kind + "/" + owner + "/" + user + "/" + page + "_" + questionAnswerId + "_" + answerType + ".jpg";
    }

    /**
     * Stores one answered page in a single database transaction: the page row (a new
     * question_answer_id, or the given one emptied and reused), its file layers (answer type ->
     * QuestionAnswerOriginal/Adjust node with fileSize and an upper-case hex MD5; file names by
     * fileName) and the rows, items and options of the QuestionAnswerAdjust node. Every ID must be
     * of this card page and each layer's questionCardID the card; otherwise nothing is written and
     * null is returned. Returns the question_answer_id; the page stays incomplete (state 0) until
     * its files are checked.
     */
    static Long store(Db db, Long questionAnswerId, Long homeworkId, Long paperId, long user, long card, long page,
                      Map<Integer, Xml.Node> layers, Xml.Node adjust) throws SQLException {
        List<Object[]> rows = new ArrayList<>(), items = new ArrayList<>(), selects = new ArrayList<>();
        try {
            for (Xml.Node n : adjust.children) {
                if (n.name.equals("QuestionAnswerLine")) {
                    rows.add(new Object[] {id(n, "questionCardLineID"), id(n, "realAreaLeft"), id(n, "realAreaTop"),
                            id(n, "realAreaWidth"), id(n, "realAreaHeight")});
                } else if (n.name.equals("QuestionAnswerItem")) {
                    items.add(new Object[] {id(n, "questionCardItemID"), id(n, "questionCardLineID"), id(n, "realAreaLeft"),
                            id(n, "realAreaTop"), id(n, "realAreaWidth"), id(n, "realAreaHeight")});
                } else if (n.name.equals("QuestionAnswerSelect")) {
                    long selected = id(n, "isSelected");
                    if (selected != 0 && selected != 1) return null;
                    selects.add(new Object[] {id(n, "questionCardSelectID"), id(n, "questionCardItemID"), id(n, "questionCardLineID"),
                            id(n, "realAreaCenterX"), id(n, "realAreaCenterY"), selected});
                }
            }
            for (Xml.Node l : layers.values()) {
                String sum = l.get("checkSum");
                if (id(l, "questionCardID") != card || id(l, "fileSize") <= 0 || sum == null || !sum.trim().matches("[0-9A-F]{32}"))
                    return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        synchronized (db) {
            for (Object[] r : rows)
                if (db.zero("select count(*) from dbuser.t_question_card_line where question_card_line_id = ? and question_card_id = ? "
                        + "and page_no = ?", r[0], card, page)) return null;
            for (Object[] i : items)
                if (db.zero("select count(*) from dbuser.t_question_card_item ci join dbuser.t_question_card_line cl on "
                        + "cl.question_card_line_id = ci.question_card_line_id where ci.question_card_item_id = ? "
                        + "and ci.question_card_line_id = ? and cl.question_card_id = ? and cl.page_no = ?", i[0], i[1], card, page)) return null;
            for (Object[] s : selects)
                if (db.zero("select count(*) from dbuser.t_question_card_select cs join dbuser.t_question_card_item ci on "
                        + "ci.question_card_item_id = cs.question_card_item_id join dbuser.t_question_card_line cl on "
                        + "cl.question_card_line_id = ci.question_card_line_id where cs.question_card_select_id = ? "
                        + "and ci.question_card_item_id = ? and cl.question_card_line_id = ? and cl.question_card_id = ? and cl.page_no = ?",
                        s[0], s[1], s[2], card, page)) return null;
            boolean auto = db.conn.getAutoCommit();
            db.conn.setAutoCommit(false);
            try {
                long qa = questionAnswerId != null ? questionAnswerId
                        : ((Number) db.one("select dbuser.seq_question_answer.nextval from dual")).longValue();
                if (questionAnswerId == null) {
                    db.update("insert into dbuser.t_question_answer (question_answer_id, homework_id, question_paper_id, answer_user_id, "
                            + "question_card_id, page_no, state) values (?, ?, ?, ?, ?, ?, 0)", qa, homeworkId, paperId, user, card, page);
                } else {
                    for (String t : new String[] {"select", "item", "line", "layer"})
                        db.update("delete from dbuser.t_question_answer_" + t + " where question_answer_id = ?", qa);
                    db.update("update dbuser.t_question_answer set state = 0, commit_time = localtimestamp(0) where question_answer_id = ?", qa);
                }
                for (Map.Entry<Integer, Xml.Node> l : layers.entrySet())
                    db.update("insert into dbuser.t_question_answer_layer (question_answer_id, answer_type, user_id, save_file, file_size, "
                                    + "check_sum) values (?, ?, ?, ?, ?, ?)", qa, l.getKey(), user,
                            fileName(homeworkId != null ? "hw" : "qp", homeworkId != null ? homeworkId : paperId, user, page, qa, l.getKey()),
                            id(l.getValue(), "fileSize"), l.getValue().get("checkSum").trim());
                for (Object[] r : rows)
                    db.update("insert into dbuser.t_question_answer_line (question_answer_id, question_card_line_id, real_area_left, "
                            + "real_area_top, real_area_width, real_area_height) values (?, ?, ?, ?, ?, ?)", qa, r[0], r[1], r[2], r[3], r[4]);
                for (Object[] i : items)
                    db.update("insert into dbuser.t_question_answer_item (question_answer_id, question_card_item_id, question_card_line_id, "
                            + "real_area_left, real_area_top, real_area_width, real_area_height) values (?, ?, ?, ?, ?, ?, ?)",
                            qa, i[0], i[1], i[2], i[3], i[4], i[5]);
                for (Object[] s : selects)
                    db.update("insert into dbuser.t_question_answer_select (question_answer_id, question_card_select_id, question_card_item_id, "
                            + "question_card_line_id, real_area_center_x, real_area_center_y, is_selected) values (?, ?, ?, ?, ?, ?, ?)",
                            qa, s[0], s[1], s[2], s[3], s[4], s[5]);
                db.conn.commit();
                return qa;
            } catch (SQLException e) {
                db.conn.rollback();
                StandIn.log("main: answer page not stored: " + e.getMessage());
                return null;
            } finally {
                db.conn.setAutoCommit(auto);
            }
        }
    }

    private static long id(Xml.Node n, String tag) {
        String v = n.get(tag);
        if (v == null) throw new NumberFormatException(tag + " missing");
        return Long.parseLong(v.trim());
    }

    /**
     * Whether every file layer of the page has arrived whole on the file server (size and MD5 as
     * declared). An upload's last bytes may still be on their way when the client, which does not
     * wait for the file server, asks to finish the page, so this waits up to 5 s for them.
     */
    static boolean filesArrived(Db db, long questionAnswerId) throws SQLException, InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            if (db.zero("select count(*) from dbuser.t_question_answer_layer l left join dbuser.t_server_file f "
                    + "on f.file_name = l.save_file and f.file_size = l.file_size and f.check_sum = l.check_sum "
                    + "where l.question_answer_id = ? and l.answer_type in (1, 2) and f.file_name is null", questionAnswerId)) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    /** Marks a page whose files arrived complete (state 1), as of now. */
    static void complete(Db db, long questionAnswerId) throws SQLException {
        db.update("update dbuser.t_question_answer set state = 1, commit_time = localtimestamp(0) where question_answer_id = ?", questionAnswerId);
        db.update("update dbuser.t_question_answer_layer set answer_time = localtimestamp(0) where question_answer_id = ? and answer_type in (1, 2)",
                questionAnswerId);
    }

    /** Whether a file name is one of an incomplete page's layers: the only files the file server takes uploads for. */
    static boolean awaited(Db db, String fileName) throws SQLException {
        return !db.zero("select count(*) from dbuser.t_question_answer_layer l join dbuser.t_question_answer qa on "
                + "qa.question_answer_id = l.question_answer_id where l.save_file = ? and qa.state = 0", fileName);
    }
}
