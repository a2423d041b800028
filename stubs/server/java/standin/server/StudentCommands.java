// Part of the stand-in for the app's backend, which can't be had: the student side of homework
// over the tables of schema.sql.
//
// Holds: GETHOMEWORKQUESTIONCARDINFO (also asked by the paper and teacher screens),
// GETHOMEWORKCOURSELIST, GETSTUDENTHOMEWORKLIST,
// GETSTUDENTHOMEWORKQUESTIONANSWERCARD, COMMITHOMEWORKSUBMIT,
// SETSTUDENTQUESTIONANSWERSTATE, GETHOMEWORKITEMCLASSTOTAL.
package standin.server;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.MainServer.Handler;
import standin.server.MainServer.Reply;
import standin.server.MainServer.Request;
import standin.server.MainServer.Session;

final class StudentCommands {
    private final Db db;

    StudentCommands(StandIn standIn) {
        this.db = standIn.db;
    }

    void register(Map<String, Handler> m) {
        m.put("GETHOMEWORKQUESTIONCARDINFO", this::questionCardInfo);
        m.put("GETHOMEWORKCOURSELIST", this::courseList);
        m.put("GETSTUDENTHOMEWORKLIST", this::homeworkList);
        m.put("GETSTUDENTHOMEWORKQUESTIONANSWERCARD", this::answerCards);
        m.put("GETHOMEWORKITEMCLASSTOTAL", this::itemClassTotal);
        m.put("COMMITHOMEWORKSUBMIT", this::commitHomeworkSubmit);
        m.put("SETSTUDENTQUESTIONANSWERSTATE", this::setStudentQuestionAnswerState);
    }


    // ---- GETHOMEWORKQUESTIONCARDINFO ----

    /** The whole geometry of every card asked for; 404 if one of them is unknown (the client then retries it). */
    private Reply questionCardInfo(Session s, Request r) throws Exception {
        Xml.Node q = HomeworkData.root(r, "HomeworkQuestionCard");
        List<Long> ids = q == null ? null : HomeworkData.ids(q, "questionCardID");
        if (ids == null) return Reply.status(400);
        if (ids.isEmpty()) return Reply.ok("<QUESTIONCARDBODY></QUESTIONCARDBODY>");
        Object[] a = ids.toArray();
        String in = " in (" + HomeworkData.marks(a.length) + ") ";
        List<Object[]> cards = db.rows("select c.question_card_id, c.card_type, c.question_paper_id, p.question_paper_name, c.pages, "
                + "c.save_file, c.file_size, c.check_sum from dbuser.t_question_card c "
                + "join dbuser.t_question_paper p on p.question_paper_id = c.question_paper_id where c.question_card_id" + in
                + "order by c.question_card_id", a);
        if (cards.size() != ids.stream().distinct().count()) return Reply.status(404);
        return Reply.ok("<QUESTIONCARDBODY>"
                + HomeworkData.section("QUESTIONCARD", new String[] {"questionCardID", "cardType", "questionPaperID",
                        "questionPaperName", "pages", "saveFile", "fileSize", "checkSum"}, cards)
                + HomeworkData.section("QUESTIONCARDLINE", new String[] {"questionCardLineID", "questionCardID", "itemType", "pageNO",
                        "begLineNO", "endLineNO", "areaLeft", "areaTop", "areaWidth", "areaHeight"}, db.rows(
                        "select question_card_line_id, question_card_id, item_type, page_no, beg_line_no, end_line_no, area_left, area_top, "
                                + "area_width, area_height from dbuser.t_question_card_line where question_card_id" + in
                                + "order by question_card_id, page_no, beg_line_no", a))
                + HomeworkData.section("QUESTIONCARDITEM", new String[] {"questionCardItemID", "questionCardLineID", "questionCardID",
                        "questionItemID", "areaLeft", "areaTop", "areaWidth", "areaHeight", "itemSeq"}, db.rows(
                        "select question_card_item_id, question_card_line_id, question_card_id, question_item_id, area_left, area_top, "
                                + "area_width, area_height, item_seq from dbuser.t_question_card_item where question_card_id" + in
                                + "order by question_card_id, item_seq", a))
                + HomeworkData.section("QUESTIONCARDSELECT", new String[] {"questionCardSelectID", "questionCardItemID", "questionCardID",
                        "questionSelectID", "areaCenterX", "areaCenterY", "selectSeq"}, db.rows(
                        "select question_card_select_id, question_card_item_id, question_card_id, question_select_id, area_center_x, "
                                + "area_center_y, select_seq from dbuser.t_question_card_select where question_card_id" + in
                                + "order by question_card_item_id, select_seq", a))
                + "</QUESTIONCARDBODY>");
    }

    // ---- GETHOMEWORKCOURSELIST ----

    /** The courses the user (or the user's children) has homework in, by seq. */
    private Reply courseList(Session s, Request r) throws Exception {
        return Reply.ok(HomeworkData.section("HOMEWORKCOURSEBODY", new String[] {"courseID", "courseName", "courseType", "state", "seq"},
                db.rows("select c.course_id, c.course_name, c.course_type, c.state, c.seq from dbuser.t_course c where c.course_id in ("
                        + "select p.course_id from dbuser.t_homework h join dbuser.t_question_paper p on p.question_paper_id = h.question_paper_id "
                        + "where h.class_id in (select su.class_id from dbuser.t_user su where su.user_id in (" + HomeworkData.STUDENTS + "))) "
                        + "order by c.seq, c.course_id", s.userId, s.userId)));
    }

    // ---- GETSTUDENTHOMEWORKLIST ----

    /**
     * The homework of the classes of the user's students (the user, or a parent's children), newest
     * first, records begRecord..endRecord, of one course or all (courseID 0); then a submit row for
     * each of those homework and each of the user's students in its class, submitted or not.
     */
    private Reply homeworkList(Session s, Request r) throws Exception {
        Xml.Node q = HomeworkData.root(r, "StudentHomework");
        if (q == null) return Reply.status(400);
        long course = HomeworkData.number(q, "courseID", 0);
        int[] range = HomeworkData.range(q);
        List<Object[]> homework = db.rows("select h.homework_id, h.homework_name, h.question_card_id, h.question_paper_id, "
                + "p.question_paper_name, p.course_id, c.course_name, h.class_id, cl.class_name, h.teacher_id, t.user_name, "
                + "h.assignment_time, h.full_score, h.pages, h.remark from dbuser.t_homework h "
                + "join dbuser.t_question_paper p on p.question_paper_id = h.question_paper_id "
                + "join dbuser.t_course c on c.course_id = p.course_id join dbuser.t_class cl on cl.class_id = h.class_id "
                + "join dbuser.t_user t on t.user_id = h.teacher_id "
                + "where h.class_id in (select su.class_id from dbuser.t_user su where su.user_id in (" + HomeworkData.STUDENTS + ")) "
                + "and (? = 0 or p.course_id = ?) order by h.assignment_time desc, h.homework_id desc "
                + "offset ? rows fetch next ? rows only", s.userId, s.userId, course, course, range[0], range[1]);
        List<Object[]> submits = List.of();
        if (!homework.isEmpty()) {
            List<Object> args = new ArrayList<>();
            for (Object[] h : homework) args.add(h[0]);
            args.add(s.userId);
            args.add(s.userId);
            submits = db.rows(HomeworkData.SUBMIT_COLUMNS + "where h.homework_id in (" + HomeworkData.marks(homework.size()) + ") "
                    + "and u.user_id in (" + HomeworkData.STUDENTS + ") order by h.homework_id, u.user_id", args.toArray());
        }
        return Reply.ok("<STUDENTHOMEWORKBODY>"
                + HomeworkData.section("STUDENTHOMEWORK", new String[] {"homeworkID", "homeworkName", "questionCardID", "questionPaperID",
                        "questionPaperName", "courseID", "courseName", "classID", "className", "teacherID", "teacherName",
                        "assignmentTime", "fullScore", "pages", "remark"}, homework)
                + HomeworkData.section("ASSIGNMENTHOMEWORKSUBMIT", HomeworkData.SUBMIT_TAGS, submits)
                + "</STUDENTHOMEWORKBODY>");
    }

    // ---- GETSTUDENTHOMEWORKQUESTIONANSWERCARD ----

    /** The complete pages of the user's students (the user, or a parent's children) for these homework, all pages or one. */
    private Reply answerCards(Session s, Request r) throws Exception {
        Xml.Node q = HomeworkData.root(r, "StudentHomeworkQuestionAnswerCard");
        List<Long> homework = q == null ? null : HomeworkData.ids(q, "homeworkID");
        if (homework == null) return Reply.status(400);
        if (homework.isEmpty()) return Reply.ok("<ANSWERCARDBODY></ANSWERCARDBODY>");
        long page = HomeworkData.number(q, "pageNO", 0);
        List<Object> args = new ArrayList<>(homework);
        args.add(s.userId);
        args.add(s.userId);
        args.add(page);
        args.add(page);
        return Reply.ok(HomeworkData.answerCardBody(db, HomeworkData.answerIds(db, "select qa.question_answer_id from dbuser.t_question_answer qa "
                + "where qa.homework_id in (" + HomeworkData.marks(homework.size()) + ") and qa.state = 1 "
                + "and qa.answer_user_id in (" + HomeworkData.STUDENTS + ") and (? = 0 or qa.page_no = ?) "
                + "order by qa.homework_id, qa.answer_user_id, qa.page_no", args.toArray()), "homeworkID", true));
    }

    // ---- COMMITHOMEWORKSUBMIT ----

    /**
     * One page of a student's homework (the user's own, or a parent's child's): stores the page as
     * sent (AnswerPages.store; a page already committed keeps its questionAnswerID and is replaced)
     * and names the two files to upload. 510 once the page is corrected (a teacher's layer or a
     * marked item); 403 for homework not of the student's class; 400 for a body that is not a page
     * of the homework's card.
     */
    private Reply commitHomeworkSubmit(Session s, Request r) throws Exception {
        Xml.Node q = HomeworkData.root(r, "CommitHomeworkSubmitBody");
        Xml.Node submit = q == null ? null : q.child("HomeworkSubmit"), answer = q == null ? null : q.child("QuestionAnswer");
        Xml.Node original = answer == null ? null : answer.child("QuestionAnswerOriginal");
        Xml.Node adjust = answer == null ? null : answer.child("QuestionAnswerAdjust");
        Long homeworkId = submit == null ? null : HomeworkData.number(submit.get("homeworkID"));
        Long userId = submit == null ? null : HomeworkData.number(submit.get("userID"));
        Long page = submit == null ? null : HomeworkData.number(submit.get("pageNO"));
        if (homeworkId == null || userId == null || page == null || original == null || adjust == null) return Reply.status(400);
        Long qa;
        synchronized (db) {
            List<Object[]> h = db.rows("select h.question_card_id, c.pages from dbuser.t_homework h "
                    + "join dbuser.t_question_card c on c.question_card_id = h.question_card_id "
                    + "join dbuser.t_user u on u.class_id = h.class_id and u.user_id = ? "
                    + "where h.homework_id = ? and u.user_id in (" + HomeworkData.STUDENTS + ")", userId, homeworkId, s.userId, s.userId);
            if (h.isEmpty()) return Reply.status(403);
            long card = ((Number) h.get(0)[0]).longValue();
            if (page < 1 || page > ((Number) h.get(0)[1]).longValue()) return Reply.status(400);
            Object old = db.one("select question_answer_id from dbuser.t_question_answer where homework_id = ? and answer_user_id = ? "
                    + "and page_no = ?", homeworkId, userId, page);
            if (old != null && !db.zero("select (select count(*) from dbuser.t_question_answer_layer where question_answer_id = ? and answer_type = 3) "
                    + "+ (select count(*) from dbuser.t_question_answer_item where question_answer_id = ? and is_correct <> 0) from dual", old, old)) return Reply.status(510);
            qa = AnswerPages.store(db, old == null ? null : ((Number) old).longValue(), homeworkId, null, userId, card, page,
                    Map.of(1, original, 2, adjust), adjust);
        }
        if (qa == null) return Reply.status(400);
        return Reply.ok("<ResCommitHomeworkSubmitBody>" + Xml.el("homeworkID", homeworkId) + Xml.el("userID", userId) + Xml.el("pageNO", page)
                + Xml.el("questionAnswerID", qa) + Xml.el("AnswerOriginalSaveFile", AnswerPages.fileName("hw", homeworkId, userId, page, qa, 1))
                + Xml.el("AnswerAdjustSaveFile", AnswerPages.fileName("hw", homeworkId, userId, page, qa, 2)) + "</ResCommitHomeworkSubmitBody>");
    }

    // ---- SETSTUDENTQUESTIONANSWERSTATE ----

    /**
     * Finishes a committed homework page once both its files are on the file server as declared
     * (409 if not): the page becomes complete and the student's submit goes from state 0 to 1
     * (a later state stays), submitted now.
     */
    private Reply setStudentQuestionAnswerState(Session s, Request r) throws Exception {
        Xml.Node q = HomeworkData.root(r, "SetCommitHomeworkQuestionAnswer");
        Long qa = q == null ? null : HomeworkData.number(q.get("questionAnswerID"));
        Long userId = q == null ? null : HomeworkData.number(q.get("userID"));
        if (qa == null || userId == null) return Reply.status(400);
        List<Object[]> page = db.rows("select homework_id from dbuser.t_question_answer where question_answer_id = ? and homework_id is not null "
                + "and answer_user_id = ? and answer_user_id in (" + HomeworkData.STUDENTS + ")", qa, userId, s.userId, s.userId);
        if (page.isEmpty()) return Reply.status(404);
        if (!AnswerPages.filesArrived(db, qa)) return Reply.status(409);
        synchronized (db) {
            AnswerPages.complete(db, qa);
            db.update("merge into dbuser.t_homework_submit t using (select cast(? as bigint) homework_id, cast(? as bigint) user_id from dual) v "
                    + "on (t.homework_id = v.homework_id and t.user_id = v.user_id) "
                    + "when matched then update set t.state = case when t.state = 0 then 1 else t.state end, t.submit_time = localtimestamp(0) "
                    + "when not matched then insert (homework_id, user_id, score, state, submit_time) values (v.homework_id, v.user_id, 0, 1, localtimestamp(0))",
                    page.get(0)[0], userId);
        }
        return Reply.ok("");
    }

    // ---- GETHOMEWORKITEMCLASSTOTAL ----

    /**
     * Per question item of the homework's paper, figures over the graded answers (isCorrect 1, 2 or
     * 3) of the students of the homework's class: counts by mark, max/min/average score and the
     * rates of the reply (0 when nobody was graded or the item is worth 0). For the class's students,
     * their parents and the homework's teacher.
     */
    private Reply itemClassTotal(Session s, Request r) throws Exception {
        Xml.Node q = HomeworkData.root(r, "HomeworkItemClassTotal");
        Long homeworkId = q == null ? null : HomeworkData.number(q.get("homeworkID"));
        if (homeworkId == null) return Reply.status(400);
        List<Object[]> h = db.rows("select h.class_id, cl.class_name, h.teacher_id, (select count(*) from dbuser.t_user su "
                + "where su.class_id = h.class_id and su.user_id in (" + HomeworkData.STUDENTS + ")) "
                + "from dbuser.t_homework h join dbuser.t_class cl on cl.class_id = h.class_id where h.homework_id = ?",
                s.userId, s.userId, homeworkId);
        if (h.isEmpty()) return Reply.status(404);
        Object classId = h.get(0)[0], className = h.get(0)[1];
        if (((Number) h.get(0)[3]).intValue() == 0 && ((Number) h.get(0)[2]).longValue() != s.userId) return Reply.status(403);
        List<Object[]> items = db.rows("select qi.question_item_id, qi.question_id, qi.root_question_id, qi.item_seq, qi.full_score, "
                + "count(g.score), sum(case when g.is_correct = 1 then 1 else 0 end), sum(case when g.is_correct = 3 then 1 else 0 end), "
                + "sum(case when g.is_correct = 2 then 1 else 0 end), max(g.score), min(g.score), sum(g.score), "
                + "sum(case when g.score = qi.full_score then 1 else 0 end), sum(case when g.score = 0 and qi.full_score <> 0 then 1 else 0 end) "
                + "from dbuser.t_homework h join dbuser.t_question_item qi on qi.question_paper_id = h.question_paper_id "
                + "left join (select ci.question_item_id, ai.is_correct, ai.score from dbuser.t_question_answer qa "
                + "join dbuser.t_user u on u.user_id = qa.answer_user_id and u.class_id = ? "
                + "join dbuser.t_question_answer_item ai on ai.question_answer_id = qa.question_answer_id and ai.is_correct in (1, 2, 3) "
                + "join dbuser.t_question_card_item ci on ci.question_card_item_id = ai.question_card_item_id "
                + "where qa.homework_id = ?) g on g.question_item_id = qi.question_item_id "
                + "where h.homework_id = ? group by qi.question_item_id, qi.question_id, qi.root_question_id, qi.item_seq, qi.full_score "
                + "order by qi.item_seq", classId, homeworkId, homeworkId);
        List<Object[]> lines = new ArrayList<>();
        for (Object[] i : items) {
            BigDecimal full = (BigDecimal) i[4], n = dec(i[5]), sum = dec(i[11]);
            BigDecimal fullN = dec(i[12]), zeroN = dec(i[13]);
            boolean none = n.signum() == 0;
            BigDecimal scoreRate = none || full.signum() == 0 ? BigDecimal.ZERO : rate(sum, n.multiply(full));
            lines.add(new Object[] {homeworkId, classId, className, i[0], i[1], i[2], i[3], full, none ? 0 : i[9], none ? 0 : i[10],
                    none ? BigDecimal.ZERO : sum.divide(n, 2, RoundingMode.HALF_UP), i[6], i[7], i[8], scoreRate,
                    none || full.signum() == 0 ? BigDecimal.ZERO : BigDecimal.valueOf(100).subtract(scoreRate), i[12], i[13],
                    none ? BigDecimal.ZERO : rate(fullN, n), none ? BigDecimal.ZERO : rate(zeroN, n)});
        }
        return Reply.ok(HomeworkData.section("HOMEWORKITEMCLASSTOTAL", new String[] {"homeworkID", "classID", "className",
                "questionItemID", "questionID", "rootQuestionID", "itemSeq", "fullScore", "maxScore", "minScore", "averageScore",
                "correctUsers", "halfUsers", "errorUsers", "scoreRate", "lossRate", "fullScoreStudents", "zeroScoreStudents",
                "fullScoreRate", "zeroScoreRate"}, lines));
    }

    private static BigDecimal dec(Object v) {
        return v == null ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    /** part * 100 / whole, two decimals. */
    private static BigDecimal rate(BigDecimal part, BigDecimal whole) {
        return part.multiply(BigDecimal.valueOf(100)).divide(whole, 2, RoundingMode.HALF_UP);
    }
}
