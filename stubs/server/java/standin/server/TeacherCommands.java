// Part of the stand-in for the app's backend, which can't be had: the teacher side of homework
// over the tables of schema.sql. A teacher reads and writes only the
// homework he assigned (t_homework.teacher_id), and the items of papers he set or assigned.
//
//   GETASSIGNMENTHOMEWORKLIST          t_homework + counts over HomeworkData.SUBMIT_COLUMNS
//   GETQUESTIONPAPERITEM               t_question_item (item_seq 1..N, stand_answer)
//   GETASSIGNMENTHOMEWORKSUBMIT        HomeworkData.SUBMIT_COLUMNS for the whole class
//   GETHOMEWORKQUESTIONANSWERCARD      HomeworkData.answerCardBody(..., "homeworkID", true)
//   SETQUESTIONITEMSTANDARDANSWER      t_question_item.stand_answer, has_stand_answer, stand_answer_user_id/time
//   CORRECTQUESTIONITEMSTUDENTANSWER   t_question_answer_item is_correct, score, student_answer, correct_user_id/time
//                                      (and t_homework_submit.score = the sum of the marked items)
//   ADDQUESTIONANSWERTASK              t_question_answer_layer answer_type 3 (one per page)
//   SETHOMEWORKITEMCLASSTOTAL          t_homework_item_class_total
//   SETHOMEWORKCORRECTSTATE            t_homework.correct_state
//   SETHOMEWORKSUBMITCORRECTSTATE      t_homework_submit score, state, correct_time
// A write request is checked whole before anything is stored: one bad line refuses it all (400,
// or 404 for a page, item or submit that is not the teacher's).
package standin.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import standin.server.MainServer.Handler;
import standin.server.MainServer.Reply;
import standin.server.MainServer.Request;
import standin.server.MainServer.Session;

final class TeacherCommands {
    private final Db db;

    TeacherCommands(StandIn standIn) {
        this.db = standIn.db;
    }

    void register(Map<String, Handler> m) {
        m.put("GETASSIGNMENTHOMEWORKLIST", this::assignmentList);
        m.put("GETQUESTIONPAPERITEM", this::paperItems);
        m.put("GETASSIGNMENTHOMEWORKSUBMIT", this::submits);
        m.put("GETHOMEWORKQUESTIONANSWERCARD", this::answerCards);
        m.put("SETQUESTIONITEMSTANDARDANSWER", this::setStandardAnswer);
        m.put("CORRECTQUESTIONITEMSTUDENTANSWER", this::correctItems);
        m.put("ADDQUESTIONANSWERTASK", this::addCorrectionLayer);
        m.put("SETHOMEWORKITEMCLASSTOTAL", this::setItemClassTotal);
        m.put("SETHOMEWORKCORRECTSTATE", this::setCorrectState);
        m.put("SETHOMEWORKSUBMITCORRECTSTATE", this::setSubmitCorrectState);
    }

    /** A request that is refused as a whole. */
    private static final class Refused extends Exception {
        final int status;

        Refused(int status) {
            super(null, null, false, false);
            this.status = status;
        }
    }

    private static Xml.Node rootOrRefuse(Request r, String name) throws Refused {
        Xml.Node q = HomeworkData.root(r, name);
        if (q == null) throw new Refused(400);
        return q;
    }

    private static long id(Xml.Node n, String tag) throws Refused {
        Long v = HomeworkData.number(n.get(tag));
        if (v == null) throw new Refused(400);
        return v;
    }

    /** A decimal score or figure; NaN and infinities are refused. */
    private static BigDecimal decimal(Xml.Node n, String tag) throws Refused {
        try {
            return new BigDecimal(n.get(tag).trim());
        } catch (RuntimeException e) {
            throw new Refused(400);
        }
    }

    /** A figure the client computed as a float: NaN and infinities (an item worth 0) are stored as NULL. */
    private static Double figure(Xml.Node n, String tag) throws Refused {
        try {
            double d = Double.parseDouble(n.get(tag).trim());
            return Double.isFinite(d) ? d : null;
        } catch (RuntimeException e) {
            throw new Refused(400);
        }
    }

    /** The homework's class and full score if the session's user assigned it, else 404. */
    private Object[] ownHomework(Session s, long homeworkId) throws Exception {
        List<Object[]> h = db.rows("select class_id, full_score, question_paper_id from dbuser.t_homework where homework_id = ? and teacher_id = ?",
                homeworkId, s.userId);
        if (h.isEmpty()) throw new Refused(404);
        return h.get(0);
    }

    private Reply run(Work w) throws Exception {
        try {
            synchronized (db) {
                return w.run();
            }
        } catch (Refused e) {
            return Reply.status(e.status);
        }
    }

    private interface Work {
        Reply run() throws Exception;
    }

    // ---- GETASSIGNMENTHOMEWORKLIST ----

    /**
     * The user's assigned homework, newest first, records begRecord..endRecord, by course and class
     * (0 = all), with the class size and how many students handed in (state >= 1) and are corrected
     * (state 2). teacherID is the user (or 0).
     */
    private Reply assignmentList(Session s, Request r) throws Exception {
        return run(() -> {
            Xml.Node q = rootOrRefuse(r, "AssignmentHomework");
            long teacher = HomeworkData.number(q, "teacherID", 0);
            long course = HomeworkData.number(q, "courseID", 0), cls = HomeworkData.number(q, "classID", 0);
            if (teacher != 0 && teacher != s.userId) throw new Refused(403);
            int[] range = HomeworkData.range(q);
            List<Object[]> homework = db.rows("select h.homework_id, h.homework_name, h.question_card_id, h.question_paper_id, "
                    + "p.question_paper_name, p.course_id, c.course_name, h.class_id, cl.class_name, h.teacher_id, t.user_name, "
                    + "h.assignment_time, h.full_score, h.pages, h.correct_state, h.remark "
                    + "from dbuser.t_homework h join dbuser.t_question_paper p on p.question_paper_id = h.question_paper_id "
                    + "join dbuser.t_course c on c.course_id = p.course_id join dbuser.t_class cl on cl.class_id = h.class_id "
                    + "join dbuser.t_user t on t.user_id = h.teacher_id where h.teacher_id = ? and (? = 0 or p.course_id = ?) "
                    + "and (? = 0 or h.class_id = ?) order by h.assignment_time desc, h.homework_id desc offset ? rows fetch next ? rows only",
                    s.userId, course, course, cls, cls, range[0], range[1]);
            List<Object[]> lines = new ArrayList<>();
            for (Object[] h : homework) {
                Object[] n = db.rows("select count(*), nvl(sum(case when st >= 1 then 1 else 0 end), 0), "
                        + "nvl(sum(case when st = 2 then 1 else 0 end), 0) from (" + HomeworkData.SUBMIT_COLUMNS
                        + "where h.homework_id = ?) x(hid, uid, uname, sno, score, st, stime)", h[0]).get(0);
                Object[] line = Arrays.copyOf(h, 19);
                System.arraycopy(n, 0, line, 16, 3);
                lines.add(line);
            }
            return Reply.ok(HomeworkData.section("ASSIGNMENTHOMEWORK", new String[] {"homeworkID", "homeworkName", "questionCardID",
                    "questionPaperID", "questionPaperName", "courseID", "courseName", "classID", "className", "teacherID", "teacherName",
                    "assignmentTime", "fullScore", "pages", "correctState", "remark", "shouldSubmitstudents", "alreadySubmitStudents",
                    "alreadyCorrectedStudents"}, lines));
        });
    }

    // ---- GETQUESTIONPAPERITEM ----

    /** Paper p is the teacher's own or one they assigned as homework; takes the teacher's user ID twice. */
    private static final String PAPER_OF_TEACHER = "(p.user_id = ? or exists (select 1 from dbuser.t_homework h "
            + "where h.question_paper_id = p.question_paper_id and h.teacher_id = ?))";

    /** The paper's items in item_seq order with their standard answers, for its setter and the teachers who assigned it. */
    private Reply paperItems(Session s, Request r) throws Exception {
        return run(() -> {
            Xml.Node q = rootOrRefuse(r, "QuestionItem");
            long paper = id(q, "questionPaperID"), card = HomeworkData.number(q, "questionCardID", 0);
            if (db.zero("select count(*) from dbuser.t_question_paper p where p.question_paper_id = ? and " + PAPER_OF_TEACHER,
                    paper, s.userId, s.userId)) throw new Refused(404);
            if (card != 0 && db.zero("select count(*) from dbuser.t_question_card where question_card_id = ? and question_paper_id = ?",
                    card, paper)) throw new Refused(404);
            StringBuilder b = new StringBuilder("<QUESTIONPAPERITEM>").append(Xml.el("questionCardID", card));
            for (Object[] i : db.rows("select question_item_id, question_id, root_question_id, item_type, item_seq, full_score, "
                    + "stand_answer from dbuser.t_question_item where question_paper_id = ? order by item_seq", paper))
                b.append(Xml.line(new String[] {"questionItemID", "questionID", "rootQuestionID", "itemType", "itemSeq", "fullScore",
                        "standAnswer"}, i));
            return Reply.ok(b.append("</QUESTIONPAPERITEM>").toString());
        });
    }

    // ---- GETASSIGNMENTHOMEWORKSUBMIT ----

    /** A submit row for every student of the homework's class (state 0 for those who did not hand in), by student number. */
    private Reply submits(Session s, Request r) throws Exception {
        return run(() -> {
            long homework = id(rootOrRefuse(r, "HomeworkSubmit"), "homeworkID");
            ownHomework(s, homework);
            return Reply.ok(HomeworkData.section("ASSIGNMENTHOMEWORKSUBMIT", HomeworkData.SUBMIT_TAGS,
                    db.rows(HomeworkData.SUBMIT_COLUMNS + "where h.homework_id = ? order by 4, 2", homework)));
        });
    }

    // ---- GETHOMEWORKQUESTIONANSWERCARD ----

    /** The complete pages handed in for the homework, of one student or all (userID 0), one page or all (pageNO 0), with their marks. */
    private Reply answerCards(Session s, Request r) throws Exception {
        return run(() -> {
            Xml.Node q = rootOrRefuse(r, "HomeworkQuestionAnswerCard");
            long homework = id(q, "homeworkID"), user = HomeworkData.number(q, "userID", 0), page = HomeworkData.number(q, "pageNO", 0);
            ownHomework(s, homework);
            String body = HomeworkData.answerCardBody(db, HomeworkData.answerIds(db, "select question_answer_id from dbuser.t_question_answer "
                    + "where homework_id = ? and state = 1 and (? = 0 or answer_user_id = ?) and (? = 0 or page_no = ?) "
                    + "order by answer_user_id, page_no", homework, user, user, page, page), "homeworkID", true);
            String open = "<ANSWERCARDBODY>";
            return Reply.ok(open + Xml.el("requestHomeworkID", homework) + body.substring(open.length()));
        });
    }

    // ---- SETQUESTIONITEMSTANDARDANSWER ----

    /** Option numbers 1..26, ascending, joined by ','. */
    private static final Pattern CHOICE = Pattern.compile("[1-9][0-9]?(,[1-9][0-9]?)*");

    /**
     * Stores the answer (the "ANSWER=" prefix stripped; "null" or empty clears it) as the item's
     * standard answer, with the teacher and the time. A choice item takes only ascending option
     * numbers 1..26 and a true/false item only 1 or 0 (what GETQUESTIONPAPERITEM's reader parses).
     */
    private Reply setStandardAnswer(Session s, Request r) throws Exception {
        return run(() -> {
            Xml.Node q = rootOrRefuse(r, "AnswerBody");
            long item = id(q, "questionItemID");
            if (id(q, "userID") != s.userId) throw new Refused(403);
            String answer = q.get("standardAnswer");
            if (answer == null || !answer.startsWith("ANSWER=")) throw new Refused(400);
            answer = answer.substring(7);
            if (answer.isEmpty() || answer.equals("null")) answer = null;
            List<Object[]> it = db.rows("select qi.item_type from dbuser.t_question_item qi join dbuser.t_question_paper p "
                    + "on p.question_paper_id = qi.question_paper_id where qi.question_item_id = ? and " + PAPER_OF_TEACHER,
                    item, s.userId, s.userId);
            if (it.isEmpty()) throw new Refused(404);
            int type = ((Number) it.get(0)[0]).intValue();
            if (type == 1 && !(answer != null && CHOICE.matcher(answer).matches() && ascending(answer))) throw new Refused(400);
            if (type == 2 && !("1".equals(answer) || "0".equals(answer))) throw new Refused(400);
            db.update("update dbuser.t_question_item set stand_answer = ?, has_stand_answer = ?, stand_answer_user_id = ?, "
                    + "stand_answer_time = localtimestamp(0) where question_item_id = ?", answer, answer == null ? 0 : 1, s.userId, item);
            return Reply.ok("");
        });
    }

    private static boolean ascending(String choice) {
        int last = 0;
        for (String p : choice.split(",")) {
            int n = Integer.parseInt(p);
            if (n <= last || n > 26) return false;
            last = n;
        }
        return true;
    }

    // ---- CORRECTQUESTIONITEMSTUDENTANSWER ----

    /**
     * Stores each line's mark (0 none, 1 right, 2 wrong, 3 half), score (0..the item's full score)
     * and the student's answer ("ANSWER=" stripped, "null" = none) on the page's item, with the
     * teacher and the time, then sets each student's submit score to the sum of his marked items.
     */
    private Reply correctItems(Session s, Request r) throws Exception {
        return run(() -> {
            List<Object[]> updates = new ArrayList<>();
            List<Object[]> students = new ArrayList<>();
            for (Xml.Node l : rootOrRefuse(r, "AnswerBody").all("line")) {
                long answerId = id(l, "questionAnswerID"), cardItem = id(l, "questionCardItemID");
                long mark = id(l, "isCorrect");
                BigDecimal score = decimal(l, "score");
                String answer = l.get("answer");
                if (mark < 0 || mark > 3 || answer == null || !answer.startsWith("ANSWER=")) throw new Refused(400);
                answer = answer.substring(7);
                List<Object[]> it = db.rows("select qi.full_score, qa.homework_id, qa.answer_user_id from dbuser.t_question_answer_item ai "
                        + "join dbuser.t_question_answer qa on qa.question_answer_id = ai.question_answer_id "
                        + "join dbuser.t_homework h on h.homework_id = qa.homework_id "
                        + "join dbuser.t_question_card_item ci on ci.question_card_item_id = ai.question_card_item_id "
                        + "join dbuser.t_question_item qi on qi.question_item_id = ci.question_item_id "
                        + "where ai.question_answer_id = ? and ai.question_card_item_id = ? and h.teacher_id = ?", answerId, cardItem, s.userId);
                if (it.isEmpty()) throw new Refused(404);
                if (score.signum() < 0 || score.compareTo((BigDecimal) it.get(0)[0]) > 0) throw new Refused(400);
                updates.add(new Object[] {mark, score, answer.isEmpty() || answer.equals("null") ? null : answer, s.userId, answerId, cardItem});
                students.add(new Object[] {it.get(0)[1], it.get(0)[2]});
            }
            for (Object[] u : updates) {
                db.update("update dbuser.t_question_answer_item set is_correct = ?, score = ?, student_answer = ?, correct_user_id = ?, "
                        + "correct_time = localtimestamp(0) where question_answer_id = ? and question_card_item_id = ?", u);
            }
            for (Object[] st : students) {
                db.update("update dbuser.t_homework_submit s set score = (select nvl(sum(ai.score), 0) from dbuser.t_question_answer_item ai "
                        + "join dbuser.t_question_answer qa on qa.question_answer_id = ai.question_answer_id where qa.homework_id = s.homework_id "
                        + "and qa.answer_user_id = s.user_id and ai.is_correct <> 0) where homework_id = ? and user_id = ?", st);
            }
            return Reply.ok("");
        });
    }

    // ---- ADDQUESTIONANSWERTASK ----

    /** Gives each named page of the teacher's homework its one correction layer (answer type 3, no file), dated now. */
    private Reply addCorrectionLayer(Session s, Request r) throws Exception {
        return run(() -> {
            List<Long> pages = new ArrayList<>();
            for (Xml.Node l : rootOrRefuse(r, "TaskBody").all("line")) {
                long answerId = id(l, "questionAnswerID");
                if (id(l, "answerType") != 3 || id(l, "teacherID") != s.userId) throw new Refused(400);
                if (db.zero("select count(*) from dbuser.t_question_answer qa join dbuser.t_homework h on h.homework_id = qa.homework_id "
                        + "where qa.question_answer_id = ? and qa.answer_user_id = ? and qa.question_card_id = ? and qa.page_no = ? "
                        + "and h.teacher_id = ?", answerId, id(l, "answerUserID"), id(l, "questionCardID"), id(l, "pageNO"), s.userId)) throw new Refused(404);
                pages.add(answerId);
            }
            for (long answerId : pages) {
                db.update("merge into dbuser.t_question_answer_layer (question_answer_id, answer_type, user_id, answer_time, save_file, "
                        + "file_size, check_sum) key (question_answer_id, answer_type) values (?, 3, ?, localtimestamp(0), '-', 0, '-')",
                        answerId, s.userId);
            }
            return Reply.ok("");
        });
    }

    // ---- SETHOMEWORKITEMCLASSTOTAL ----

    private static final String[] TOTAL_FIGURES = {"fullScore", "maxScore", "minScore", "averageScore", "correctUsers", "errorUsers",
            "halfUsers", "scoreRate", "lossRate", "fullScoreStudents", "zeroScoreStudents", "fullScoreRate", "zeroScoreRate",
            "aStudents", "bStudents", "cStudents", "dStudents", "eStudents", "fStudents", "gStudents"};

    /** Keeps the class figures the teacher's client computed per item of his homework (for reference; GETHOMEWORKITEMCLASSTOTAL computes its own). */
    private Reply setItemClassTotal(Session s, Request r) throws Exception {
        return run(() -> {
            List<Object[]> rows = new ArrayList<>();
            for (Xml.Node l : rootOrRefuse(r, "SetHomeworkItemClassTotalBody").all("line")) {
                long homework = id(l, "homeworkID"), item = id(l, "questionItemID");
                Object[] h = ownHomework(s, homework);
                if (id(l, "classID") != ((Number) h[0]).longValue() || db.zero("select count(*) from dbuser.t_question_item "
                        + "where question_item_id = ? and question_paper_id = ?", item, h[2])) throw new Refused(404);
                Object[] row = new Object[5 + TOTAL_FIGURES.length + 1];
                row[0] = homework;
                row[1] = h[0];
                row[2] = item;
                row[3] = id(l, "questionID");
                row[4] = id(l, "itemSeq");
                for (int i = 0; i < TOTAL_FIGURES.length; i++) {
                    Double d = figure(l, TOTAL_FIGURES[i]);
                    boolean count = TOTAL_FIGURES[i].endsWith("Users") || TOTAL_FIGURES[i].endsWith("Students");
                    row[5 + i] = count && d != null ? Long.valueOf(Math.round(d)) : d;
                }
                row[row.length - 1] = s.userId;
                rows.add(row);
            }
            for (Object[] row : rows) {
                db.update("merge into dbuser.t_homework_item_class_total (homework_id, class_id, question_item_id, question_id, item_seq, "
                        + "full_score, max_score, min_score, average_score, correct_users, error_users, half_users, score_rate, loss_rate, "
                        + "full_score_students, zero_score_students, full_score_rate, zero_score_rate, a_students, b_students, c_students, "
                        + "d_students, e_students, f_students, g_students, update_user_id, update_time) key (homework_id, class_id, "
                        + "question_item_id) values (" + HomeworkData.marks(row.length) + ", localtimestamp(0))", row);
            }
            return Reply.ok("");
        });
    }

    // ---- SETHOMEWORKCORRECTSTATE ----

    /** 0 none, 1 in progress, 2 all corrected, on the teacher's homework. */
    private Reply setCorrectState(Session s, Request r) throws Exception {
        return run(() -> {
            Xml.Node q = rootOrRefuse(r, "SetHomeworkCorrectStateBody");
            long homework = id(q, "homeworkID"), state = id(q, "correctState");
            if (state < 0 || state > 2) throw new Refused(400);
            ownHomework(s, homework);
            db.update("update dbuser.t_homework set correct_state = ? where homework_id = ?", state, homework);
            return Reply.ok("");
        });
    }

    // ---- SETHOMEWORKSUBMITCORRECTSTATE ----

    /** Each handed-in submit's state (1 handed in, 2 corrected, dated now) and total score (0..the homework's full score). */
    private Reply setSubmitCorrectState(Session s, Request r) throws Exception {
        return run(() -> {
            List<Object[]> rows = new ArrayList<>();
            for (Xml.Node l : rootOrRefuse(r, "SetHomeworkSubmitCorrectStateBody").all("line")) {
                long homework = id(l, "homeworkID"), user = id(l, "userID"), state = id(l, "state");
                BigDecimal score = decimal(l, "score");
                Object[] h = ownHomework(s, homework);
                if ((state != 1 && state != 2) || score.signum() < 0 || score.compareTo((BigDecimal) h[1]) > 0) throw new Refused(400);
                if (db.zero("select count(*) from dbuser.t_homework_submit where homework_id = ? and user_id = ? and state >= 1",
                        homework, user)) throw new Refused(404);
                rows.add(new Object[] {score, state, state, homework, user});
            }
            for (Object[] row : rows) {
                db.update("update dbuser.t_homework_submit set score = ?, state = ?, correct_time = case when ? = 2 then localtimestamp(0) end "
                        + "where homework_id = ? and user_id = ?", row);
            }
            return Reply.ok("");
        });
    }
}
