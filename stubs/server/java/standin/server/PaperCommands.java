// Part of the stand-in for the app's backend, which can't be had: a teacher's question papers
// (PROTOCOL.md §3.15-3.18) over the tables of schema.sql.
//
// Holds: GETMYQUESTIONPAPERLIST (3.15), GETQUESTIONPAPERQUESTIONANSWERCARD (3.16).
// To come here: UPLOADQUESTIONPAPERANSWER (3.17) and SETUPLOADQUESTIONPAPERANSWERSTATE (3.18),
// which write t_question_answer with question_paper_id (+ _layer type 2, _line, _item, _select)
// and, once the file checks out, the objective items' stand_answer in t_question_item.
package standin.server;

import java.util.ArrayList;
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
    }


    // ---- GETMYQUESTIONPAPERLIST (§3.15) ----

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

    // ---- GETQUESTIONPAPERQUESTIONANSWERCARD (§3.16) ----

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
}
