// Part of the stand-in for the app's backend, which can't be had: reads of the homework and
// question-paper tables (schema.sql) shared by StudentCommands, PaperCommands and TeacherCommands -
// request lists and record ranges, the named-tag reply sections and the ANSWERCARDBODY of the
// answer-card replies.
package standin.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class HomeworkData {
    private HomeworkData() {
    }

    /** Students whose homework a user sees: the user if a student (has a class), else the user's children. Takes (user, user). */
    static final String STUDENTS = "select u.user_id from dbuser.t_user u where u.class_id is not null and (u.user_id = ? "
            + "or u.user_id in (select p.child_user_id from dbuser.t_user_parent p where p.parent_user_id = ?))";

    /** The 7 submit columns of GETSTUDENTHOMEWORKLIST/GETASSIGNMENTHOMEWORKSUBMIT for (homework h, student u); a missing submit row is state 0, score 0. */
    static final String SUBMIT_COLUMNS = "select h.homework_id, u.user_id, u.user_name, nvl(u.student_no, to_char(u.user_id)), "
            + "nvl(s.score, 0), nvl(s.state, 0), nvl(s.submit_time, h.assignment_time) "
            + "from dbuser.t_homework h join dbuser.t_user u on u.class_id = h.class_id "
            + "left join dbuser.t_homework_submit s on s.homework_id = h.homework_id and s.user_id = u.user_id ";
    static final String[] SUBMIT_TAGS = {"homeworkID", "userID", "userName", "studentID", "score", "state", "submitTime"};

    /** Default page of a list asked for with begRecord/endRecord 0/0 (login, pull-down). */
    static final int DEFAULT_PAGE = 10;

    /** The request's root element if it has that name, else null. */
    static Xml.Node root(MainServer.Request r, String name) {
        List<Xml.Node> roots = Xml.parse(r.body());
        return roots.isEmpty() || !roots.get(0).name.equals(name) ? null : roots.get(0);
    }

    /** The numbers of every child element with that name (a repeated ID list); null if one is not a number. */
    static List<Long> ids(Xml.Node root, String tag) {
        List<Long> out = new ArrayList<>();
        for (Xml.Node n : root.all(tag)) {
            Long v = number(n.text);
            if (v == null) return null;
            out.add(v);
        }
        return out;
    }

    static Long number(String s) {
        try {
            return s == null ? null : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The number in a child element, or dflt if it is missing or not a number. */
    static long number(Xml.Node root, String tag, long dflt) {
        Long v = number(root.get(tag));
        return v == null ? dflt : v;
    }

    /** The 1-based inclusive range begRecord..endRecord as {offset, count}; 0/0 or a bad range is the default first page. */
    static int[] range(Xml.Node root) {
        long b = number(root, "begRecord", 0), e = number(root, "endRecord", 0);
        if (b < 1 || e < b) return new int[] {0, DEFAULT_PAGE};
        return new int[] {(int) Math.min(b - 1, Integer.MAX_VALUE), (int) Math.min(e - b + 1, 1000)};
    }

    /** "?,?,?" for n values (n >= 1). */
    static String marks(int n) {
        return String.join(",", Collections.nCopies(Math.max(n, 1), "?"));
    }

    /** {@code <name><line><tag>v</tag>...</line>...</name>}. */
    static String section(String name, String[] tags, List<Object[]> rows) {
        StringBuilder b = new StringBuilder("<").append(name).append('>');
        for (Object[] r : rows) b.append(Xml.line(tags, r));
        return b.append("</").append(name).append('>').toString();
    }

    // ---- ANSWERCARDBODY ----

    private static final String[] CARD_TAGS = {"answerUserID", "questionAnswerID", "questionCardID", "pageNO", "userID",
            "userName", "answerType", "answerTime", "saveFile", "fileSize", "checkSum"};
    private static final String[] LINE_TAGS = {"questionCardLineID", "questionAnswerID", "questionCardID", "itemType", "pageNO",
            "begLineNO", "endLineNO", "realAreaLeft", "realAreaTop", "realAreaWidth", "realAreaHeight"};
    private static final String[] ITEM_TAGS = {"questionCardItemID", "questionCardLineID", "questionAnswerID", "realAreaLeft",
            "realAreaTop", "realAreaWidth", "realAreaHeight", "itemSeq", "isCorrect", "score"};
    private static final String[] SELECT_TAGS = {"questionCardSelectID", "questionCardItemID", "questionCardLineID",
            "questionAnswerID", "realAreaCenterX", "realAreaCenterY", "isSelected", "selectSeq"};

    /**
     * The answer cards of these answered pages: one ANSWERCARD line per layer, then their rows, items and
     * options with the fields the client does not send (item type, page, line numbers, item and
     * option order) joined from the question card. keyTag is "homeworkID" (homework pages) or
     * "questionPaperID" (paper answer sheets); graded adds isCorrect and score to the items.
     */
    static String answerCardBody(Db db, List<Long> questionAnswerIds, String keyTag, boolean graded) throws SQLException {
        if (questionAnswerIds.isEmpty()) return "<ANSWERCARDBODY></ANSWERCARDBODY>";
        Object[] ids = questionAnswerIds.toArray();
        String in = " in (" + marks(ids.length) + ") ";
        String[] cardTags = new String[CARD_TAGS.length + 1];
        cardTags[0] = keyTag;
        System.arraycopy(CARD_TAGS, 0, cardTags, 1, CARD_TAGS.length);
        StringBuilder b = new StringBuilder("<ANSWERCARDBODY>");
        b.append(section("ANSWERCARD", cardTags, db.rows(
                "select nvl(qa.homework_id, qa.question_paper_id), qa.answer_user_id, qa.question_answer_id, qa.question_card_id, "
                        + "qa.page_no, l.user_id, au.user_name, l.answer_type, l.answer_time, l.save_file, l.file_size, l.check_sum "
                        + "from dbuser.t_question_answer qa join dbuser.t_question_answer_layer l on l.question_answer_id = qa.question_answer_id "
                        + "join dbuser.t_user au on au.user_id = l.user_id where qa.question_answer_id" + in
                        + "order by qa.question_answer_id, l.answer_type", ids)));
        b.append(section("ANSWERCARDLINE", LINE_TAGS, db.rows(
                "select al.question_card_line_id, al.question_answer_id, cl.question_card_id, cl.item_type, cl.page_no, cl.beg_line_no, "
                        + "cl.end_line_no, al.real_area_left, al.real_area_top, al.real_area_width, al.real_area_height "
                        + "from dbuser.t_question_answer_line al join dbuser.t_question_card_line cl on cl.question_card_line_id = al.question_card_line_id "
                        + "where al.question_answer_id" + in + "order by al.question_answer_id, cl.beg_line_no", ids)));
        String[] itemTags = graded ? ITEM_TAGS : Arrays.copyOf(ITEM_TAGS, 8);
        b.append(section("ANSWERCARDITEM", itemTags, db.rows(
                "select ai.question_card_item_id, ai.question_card_line_id, ai.question_answer_id, ai.real_area_left, ai.real_area_top, "
                        + "ai.real_area_width, ai.real_area_height, ci.item_seq" + (graded ? ", ai.is_correct, ai.score " : " ")
                        + "from dbuser.t_question_answer_item ai join dbuser.t_question_card_item ci on ci.question_card_item_id = ai.question_card_item_id "
                        + "where ai.question_answer_id" + in + "order by ai.question_answer_id, ci.item_seq", ids)));
        b.append(section("ANSWERCARDSELECT", SELECT_TAGS, db.rows(
                "select s.question_card_select_id, s.question_card_item_id, s.question_card_line_id, s.question_answer_id, "
                        + "s.real_area_center_x, s.real_area_center_y, s.is_selected, cs.select_seq "
                        + "from dbuser.t_question_answer_select s join dbuser.t_question_card_select cs on cs.question_card_select_id = s.question_card_select_id "
                        + "where s.question_answer_id" + in + "order by s.question_answer_id, s.question_card_item_id, cs.select_seq", ids)));
        return b.append("</ANSWERCARDBODY>").toString();
    }

    /** The question_answer_id values a query selects (first column). */
    static List<Long> answerIds(Db db, String sql, Object... args) throws SQLException {
        List<Long> out = new ArrayList<>();
        for (Object[] r : db.rows(sql, args)) out.add(((Number) r[0]).longValue());
        return out;
    }
}
