// Part of the stand-in for the app's backend, which can't be had: the teacher side of homework
// (PROTOCOL.md §3.19-3.28) over the tables of schema.sql.
//
// To come here (none is registered yet):
//   GETASSIGNMENTHOMEWORKLIST (3.19)          t_homework + counts over HomeworkData.SUBMIT_COLUMNS
//   GETQUESTIONPAPERITEM (3.20)               t_question_item (item_seq 1..N, stand_answer)
//   GETASSIGNMENTHOMEWORKSUBMIT (3.21)        HomeworkData.SUBMIT_COLUMNS for the whole class
//   GETHOMEWORKQUESTIONANSWERCARD (3.22)      HomeworkData.answerCardBody(..., "homeworkID", true)
//   SETQUESTIONITEMSTANDARDANSWER (3.23)      t_question_item.stand_answer, has_stand_answer, stand_answer_user_id/time
//   CORRECTQUESTIONITEMSTUDENTANSWER (3.24)   t_question_answer_item is_correct, score, student_answer, correct_user_id/time
//   ADDQUESTIONANSWERTASK (3.25)              t_question_answer_layer answer_type 3 (one per page)
//   SETHOMEWORKITEMCLASSTOTAL (3.26)          t_homework_item_class_total
//   SETHOMEWORKCORRECTSTATE (3.27)            t_homework.correct_state
//   SETHOMEWORKSUBMITCORRECTSTATE (3.28)      t_homework_submit score, state, correct_time
package standin.server;

import java.util.Map;

import standin.server.MainServer.Handler;

final class TeacherCommands {
    private final Db db;

    TeacherCommands(StandIn standIn) {
        this.db = standIn.db;
    }

    void register(Map<String, Handler> m) {
    }
}
