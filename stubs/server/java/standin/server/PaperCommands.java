// Part of the stand-in for the app's backend, which can't be had: a teacher's question papers
// over the tables of schema.sql.
//
// Holds: GETMYQUESTIONPAPERLIST, GETQUESTIONPAPERQUESTIONANSWERCARD,
// UPLOADQUESTIONPAPERANSWER and SETUPLOADQUESTIONPAPERANSWERSTATE, which write
// t_question_answer with question_paper_id (+ _layer type 2, _line, _item, _select) and, once the
// file checks out, the objective items' stand_answer in t_question_item.
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.server.MainServer.Handler;
import standin.server.MainServer.Reply;
import standin.server.MainServer.Request;
import standin.server.MainServer.Session;

final class PaperCommands {
    private final Db db;

    PaperCommands(StandIn standIn) {
        this.db = standIn.db;
    }

    void register(Map<String, Handler> m) {
        m.put("GETMYQUESTIONPAPERLIST", this::myPaperList);
        m.put("GETQUESTIONPAPERQUESTIONANSWERCARD", this::paperAnswerCards);
        m.put("UPLOADQUESTIONPAPERANSWER", this::uploadPaperAnswer);
        m.put("SETUPLOADQUESTIONPAPERANSWERSTATE", this::setUploadPaperAnswerState);
    }


    // ---- GETMYQUESTIONPAPERLIST ----

    /**
     * The papers the user set that have an answer card, newest first, records begRecord..endRecord,
     * filtered by course and grade (0 = all) and by a part of the name (case-insensitive).
     */
    private Reply myPaperList(Session s, Request r) throws Exception {
        Xml.Node q = HomeworkData.root(r, "MyQuestionPaper");
        if (q == null) return Reply.status(400);
        long course = HomeworkData.number(q, "courseID", 0), grade = HomeworkData.number(q, "gradeID", 0);
        String name = q.get("name") == null ? "" : q.get("name").trim();
        int[] range = HomeworkData.range(q);
        List<Object> args = new ArrayList<>(List.of(s.userId, course, course, grade, grade));
        if (!name.isEmpty()) args.add(name);
        args.add(range[0]);
        args.add(range[1]);
        return Reply.ok(HomeworkData.section("MYQUESTIONPAPERBODY", new String[] {"questionPaperID", "questionPaperName",
                "questionCardID", "courseID", "courseName", "gradeID", "gradeName", "userID", "setName", "createTime", "pages",
                "supportState"}, db.rows("select p.question_paper_id, p.question_paper_name, p.question_card_id, p.course_id, "
                + "c.course_name, p.grade_id, g.grade_name, p.user_id, u.user_name, p.create_time, p.pages, p.support_state "
                + "from dbuser.t_question_paper p join dbuser.t_course c on c.course_id = p.course_id "
                + "join dbuser.t_grade g on g.grade_id = p.grade_id join dbuser.t_user u on u.user_id = p.user_id "
                + "where p.user_id = ? and p.question_card_id is not null and (? = 0 or p.course_id = ?) and (? = 0 or p.grade_id = ?) "
                + (name.isEmpty() ? "" : "and instr(upper(p.question_paper_name), upper(?)) > 0 ")
                + "order by p.create_time desc, p.question_paper_id desc offset ? rows fetch next ? rows only", args.toArray())));
    }

    // ---- GETQUESTIONPAPERQUESTIONANSWERCARD ----

    /** The user's complete uploaded answer pages of these papers, all pages or one; items without isCorrect/score. */
    private Reply paperAnswerCards(Session s, Request r) throws Exception {
        Xml.Node q = HomeworkData.root(r, "QuestionPaperQuestionAnswerCard");
        List<Long> papers = q == null ? null : HomeworkData.ids(q, "questionPaperID");
        if (papers == null) return Reply.status(400);
        if (papers.isEmpty()) return Reply.ok("<ANSWERCARDBODY></ANSWERCARDBODY>");
        long page = HomeworkData.number(q, "pageNO", 0);
        List<Object> args = new ArrayList<>(papers);
        args.add(s.userId);
        args.add(page);
        args.add(page);
        return Reply.ok(HomeworkData.answerCardBody(db, HomeworkData.answerIds(db, "select qa.question_answer_id from dbuser.t_question_answer qa "
                + "where qa.question_paper_id in (" + HomeworkData.marks(papers.size()) + ") and qa.state = 1 and qa.answer_user_id = ? "
                + "and (? = 0 or qa.page_no = ?) order by qa.question_paper_id, qa.page_no", args.toArray()), "questionPaperID", false));
    }

    // ---- UPLOADQUESTIONPAPERANSWER ----

    /**
     * One page of the answer sheet of a paper the user set, filled in by the user (403 otherwise):
     * stored as sent (AnswerPages.store, one questionAnswerID per paper, user and page, replaced on
     * a new upload) with the name of the page image to upload.
     */
    private Reply uploadPaperAnswer(Session s, Request r) throws Exception {
        Xml.Node q = HomeworkData.root(r, "UploadQuestionPaperAnswerBody");
        Xml.Node head = q == null ? null : q.child("QuestionPaperAnswer"), answer = q == null ? null : q.child("QuestionAnswer");
        Xml.Node adjust = answer == null ? null : answer.child("QuestionAnswerAdjust");
        Long paperId = head == null ? null : HomeworkData.number(head.get("questionPaperID"));
        Long userId = head == null ? null : HomeworkData.number(head.get("userID"));
        Long page = head == null ? null : HomeworkData.number(head.get("pageNO"));
        if (paperId == null || userId == null || page == null || adjust == null) return Reply.status(400);
        Long qa;
        synchronized (db) {
            List<Object[]> p = db.rows("select c.question_card_id, c.pages from dbuser.t_question_paper p join dbuser.t_question_card c "
                    + "on c.question_card_id = p.question_card_id where p.question_paper_id = ? and p.user_id = ? and p.user_id = ?",
                    paperId, userId, s.userId);
            if (p.isEmpty()) return Reply.status(403);
            if (page < 1 || page > ((Number) p.get(0)[1]).longValue()) return Reply.status(400);
            Object old = db.one("select question_answer_id from dbuser.t_question_answer where question_paper_id = ? and answer_user_id = ? "
                    + "and page_no = ?", paperId, userId, page);
            qa = AnswerPages.store(db, old == null ? null : ((Number) old).longValue(), null, paperId, userId,
                    ((Number) p.get(0)[0]).longValue(), page, Map.of(2, adjust), adjust);
        }
        if (qa == null) return Reply.status(400);
        return Reply.ok("<ResUploadQuestionPaperAnswerBody>" + Xml.el("questionPaperID", paperId) + Xml.el("userID", userId)
                + Xml.el("pageNO", page) + Xml.el("questionAnswerID", qa)
                + Xml.el("AnswerAdjustSaveFile", AnswerPages.fileName("qp", paperId, userId, page, qa, 2)) + "</ResUploadQuestionPaperAnswerBody>");
    }

    // ---- SETUPLOADQUESTIONPAPERANSWERSTATE ----

    /**
     * Finishes an uploaded answer-sheet page once its image is on the file server as declared (409
     * if not), and makes its marks the standard answers of the page's objective items that have
     * one marked: a choice item the marked option numbers joined by ',' ascending, a true/false
     * item "1" if its first option (true) is marked, else "0".
     */
    private Reply setUploadPaperAnswerState(Session s, Request r) throws Exception {
        Xml.Node q = HomeworkData.root(r, "SetUploadQuestionPaperAnswerStateBody");
        Long paperId = q == null ? null : HomeworkData.number(q.get("questionPaperID"));
        Long qa = q == null ? null : HomeworkData.number(q.get("questionAnswerID"));
        Long userId = q == null ? null : HomeworkData.number(q.get("userID"));
        if (paperId == null || qa == null || userId == null) return Reply.status(400);
        if (userId != s.userId || db.rows("select 1 from dbuser.t_question_answer where question_answer_id = ? and question_paper_id = ? "
                + "and answer_user_id = ?", qa, paperId, userId).isEmpty()) return Reply.status(404);
        if (!AnswerPages.filesArrived(db, qa)) return Reply.status(409);
        synchronized (db) {
            AnswerPages.complete(db, qa);
            Map<Long, String> answers = new LinkedHashMap<>();
            for (Object[] o : db.rows("select ci.question_item_id, cl.item_type, cs.select_seq from dbuser.t_question_answer_select s "
                    + "join dbuser.t_question_card_select cs on cs.question_card_select_id = s.question_card_select_id "
                    + "join dbuser.t_question_card_item ci on ci.question_card_item_id = s.question_card_item_id "
                    + "join dbuser.t_question_card_line cl on cl.question_card_line_id = ci.question_card_line_id "
                    + "where s.question_answer_id = ? and s.is_selected = 1 and cl.item_type in (1, 2) "
                    + "order by ci.question_item_id, cs.select_seq", qa)) {
                long item = ((Number) o[0]).longValue();
                String seq = o[2].toString();
                if (((Number) o[1]).intValue() == 2) answers.putIfAbsent(item, seq.equals("1") ? "1" : "0");
                else answers.merge(item, seq, (a, b) -> a + "," + b);
            }
            for (Map.Entry<Long, String> a : answers.entrySet())
                db.update("update dbuser.t_question_item set stand_answer = ?, has_stand_answer = 1, stand_answer_user_id = ?, "
                        + "stand_answer_time = localtimestamp(0) where question_item_id = ?", a.getValue(), userId, a.getKey());
        }
        return Reply.ok("");
    }
}
