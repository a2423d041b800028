/*
 * Drives teacher t3001's homework correction screens against the StandIn server and checks both
 * what the screens show and the rows written to the database. seededHomework302 runs before and
 * after every test, so each test and other classes start from the same homework 302. Helpers chain
 * the screens in order: homework logs in and opens the entry screen, correctList opens the list,
 * items opens the question items, and mark opens the marking screen. Each step waits via
 * StandInRule.next for the intent that the previous screen started. stored, submit and marks read
 * results back with SQL, so assertions see what reached the server rather than the app's memory.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.column.Column;
import com.ralvitec.common.CommFuncs;
import com.ralvitec.packet.DbInterface.DbHomeworkAnswerCard;
import com.ralvitec.packet.DbInterface.DbHomeworkSubmit;
import com.ralvitec.packet.DbInterface.DbQuestionAnswerItem;
import com.ralvitec.packet.Transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandIn;

/**
 * t3001 from the app's start corrects homework 302 (handed in by s1002, s1004 and s1005,
 * not by s1001 and s1006) and looks at the corrected homework 301 on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TeacherHomeworkTest {
    @Rule
    public StandInRule rule = new StandInRule();
    StandIn standIn = StandInRule.standIn();
    /**
     * Kept per test instance so that a second login in the same test, such as s1004 after the
     * teacher, goes through the same home screen.
     */
    HomePageActivity home;

    /** Homework 302 as seeded, for these tests and the others: the three students' pages unmarked, nobody else's pages, the seeded standard answers. */
    @Before
    @After
    public void seededHomework302() {
        // 7021 to 7026 are the seeded answers. Any other answer under 302 was added by a test.
        String others = "(select question_answer_id from dbuser.t_question_answer where homework_id = 302 and question_answer_id not between 7021 and 7026)";
        // The four child tables are cleared before the answer rows they refer to.
        for (String table : new String[] {"select", "item", "line", "layer"})
            standIn.execute("delete from dbuser.t_question_answer_" + table + " where question_answer_id in " + others);
        standIn.execute("delete from dbuser.t_question_answer where homework_id = 302 and question_answer_id not between 7021 and 7026");
        // Type 3 layers are the ones the automatic marking adds to the seeded answers, as the
        // first test checks.
        standIn.execute("delete from dbuser.t_question_answer_layer where answer_type = 3 and question_answer_id between 7021 and 7026");
        // All item marks go back to unmarked with score 0 and no student answer.
        standIn.execute("update dbuser.t_question_answer_item set is_correct = 0, score = 0, student_answer = null where question_answer_id between 7021 and 7026");
        // Only the three seeded submitters keep a submit row, and each is reset to state 1 with
        // score 0.
        standIn.execute("delete from dbuser.t_homework_submit where homework_id = 302 and user_id not in (1002, 1004, 1005)");
        standIn.execute("update dbuser.t_homework_submit set score = 0, state = 1 where homework_id = 302");
        standIn.execute("update dbuser.t_homework set correct_state = 0 where homework_id = 302");
        // decode gives item 5 the answer '2' and the other listed item 'x = 4'. This restores both
        // standard answers that standardAnswersSetFromStudentsAnswers replaces.
        standIn.execute("update dbuser.t_question_item set stand_answer = decode(item_seq, 5, '2', 'x = 4') where question_item_id in (10105, 10110)");
        // Puts back s1002's answer position from its card item, undoing the 4 px edge that two
        // tests set.
        standIn.execute("update dbuser.t_question_answer_item ai set real_area_left = (select area_left from dbuser.t_question_card_item ci "
                + "where ci.question_card_item_id = ai.question_card_item_id) where question_answer_id = 7022");
    }

    /** The app's start, a login, then 作业 on the home screen. */
    HomeworkEntryActivity homework(String account, String password) {
        if (home == null)
            home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        SessionTest.login(account, password);
        home.findViewById(R.id.btnHomework).performClick();
        // StandInRule.next waits until the click has actually started a screen.
        return Robolectric.buildActivity(HomeworkEntryActivity.class, StandInRule.next(home)).setup().get();
    }

    /** 批改作业: the assigned homework, 302 first. */
    HomeworkCorrectActivity correctList(HomeworkEntryActivity entry, int count) {
        entry.findViewById(R.id.btnCorrectHomework).performClick();
        HomeworkCorrectActivity list = Robolectric.buildActivity(HomeworkCorrectActivity.class, StandInRule.next(entry)).setup().get();
        // The teacher expects 2 rows and a student 0, since the adapter fills in the background.
        StandInRule.waitFor(count + " homework", () -> list.myCorrectHomeworkAdapter.getCount() == count);
        return list;
    }

    HomeworkCorrectActivity teacher() {
        return correctList(homework("t3001", "teacher1"), 2);
    }

    /**
     * The three row helpers build a fresh view with getView and no recycled view, so any position
     * can be read whether or not it is on screen.
     */
    static View row(HomeworkCorrectActivity list, int position) {
        return list.myCorrectHomeworkAdapter.getView(position, null, list.ptlvCorrectHomeworkItems.getRefreshableView());
    }

    static View row(HomeworkItemCorrectActivity items, int position) {
        return items.myHomeworkItemCorrectAdapter.getView(position, null, items.ptlvQuestionItems.getRefreshableView());
    }

    static View row(HomeworkItemCorrectDoActivity marks, int position) {
        return marks.myHomeworkItemCorrectAdapter.getView(position, null, marks.mlist);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void confirm() {
        // Idling after the positive button lets the handlers it posts run before the test goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A row button of the homework list, then the screen it opens once the homework's data is in (message 501). */
    static Intent open(HomeworkCorrectActivity list, int position, int button) {
        row(list, position).findViewById(button).performClick();
        return StandInRule.next(list);
    }

    static HomeworkItemCorrectActivity items(HomeworkCorrectActivity list) {
        return Robolectric.buildActivity(HomeworkItemCorrectActivity.class, open(list, 0, R.id.btnDoCorrect)).setup().get();
    }

    static HomeworkItemCorrectDoActivity mark(HomeworkItemCorrectActivity items, int position) {
        row(items, position).findViewById(R.id.btnDoCorrect).performClick();
        return Robolectric.buildActivity(HomeworkItemCorrectDoActivity.class, StandInRule.next(items)).setup().get();
    }

    /** "mark/score" of item itemSeq of the student's homework-302 page on the stand-in, e.g. "3/5". */
    String stored(long user, int itemSeq) {
        Map<String, Object> r = standIn.query("select ai.is_correct, ai.score from dbuser.t_question_answer_item ai "
                + "join dbuser.t_question_answer qa on qa.question_answer_id = ai.question_answer_id "
                + "join dbuser.t_question_card_item ci on ci.question_card_item_id = ai.question_card_item_id "
                + "where qa.homework_id = 302 and qa.answer_user_id = ? and ci.item_seq = ?", user, itemSeq).get(0);
        // The first character is the mark, which marks() collects.
        return r.get("is_correct") + "/" + CommFuncs.floatToString(((Number) r.get("score")).floatValue());
    }

    /** "state/score" of the student's homework-302 submit on the stand-in. */
    String submit(long user) {
        Map<String, Object> r = standIn.query("select state, score from dbuser.t_homework_submit where homework_id = 302 and user_id = ?", user).get(0);
        return r.get("state") + "/" + CommFuncs.floatToString(((Number) r.get("score")).floatValue());
    }

    String marks(long user) {
        StringBuilder b = new StringBuilder();
        // Joins the marks of items 1 to 11 into one string, such as "11111111100" for eleven
        // items.
        for (int i = 1; i <= 11; i++) b.append(stored(user, i).charAt(0));
        return b.toString();
    }

    /** 刷新 on a homework of the list, then its 我要批阅: the question items with their progress. */
    static HomeworkItemCorrectActivity refreshAndOpen(HomeworkCorrectActivity list) {
        // The reset makes the wait below see this refresh's toast and not an earlier one.
        ShadowToast.reset();
        row(list, 0).findViewById(R.id.btnRefresh).performClick();
        // The progress dialog shows while the refresh runs.
        assertEquals("刷新", shadowOf(list.progressDialog).getTitle().toString());
        StandInRule.waitFor("refreshed", () -> "您好,作业刷新完成!".equals(ShadowToast.getTextOfLatestToast()));
        HomeworkItemCorrectActivity items = items(list);
        // Row 0 counts 3 of 5 students handed in and 3 of 3 corrected. Row 9, item 10, has 0 of 3
        // corrected.
        assertEquals("交作业进度:3/5人", text(row(items, 0), R.id.textViewCommitProgress));
        assertEquals("批阅进度:3/3人", text(row(items, 0), R.id.textViewCorrectProgress));
        assertEquals("批阅进度:0/3人", text(row(items, 9), R.id.textViewCorrectProgress));
        return items;
    }

    @Test
    public void listShowsProgressAutoGradesObjectiveItemsAndRefreshKeepsTheCounts() {
        HomeworkCorrectActivity list = teacher();
        assertEquals("Unit 3 exercise", text(row(list, 0), R.id.textViewHomeworkName));
        assertEquals("交作业进度:3/5人", text(row(list, 0), R.id.textViewCommitProgress));
        assertEquals("批阅进度:0/5人", text(row(list, 0), R.id.textViewCorrectProgress));
        assertEquals("批阅进度:4/5人", text(row(list, 1), R.id.textViewCorrectProgress));

        // The first 刷新 downloads the homework, the pages through the file server, and grades choice and
        // true/false items against the standard answers; the second loads it again.
        HomeworkItemCorrectActivity items = refreshAndOpen(list);
        // Each handed-in page image was downloaded intact through the file server.
        for (DbHomeworkSubmit s : items.homework.homeworkSubmitList)
            for (DbHomeworkAnswerCard card : s.answerCardList)
                assertEquals(card.questionAnswerList.get(1).checkSum, CommFuncs.getFileChecksum(card.questionAnswerList.get(1).localFile));
        // The automatic marks reach the server in the background, so the test waits for s1005's
        // total and the three type 3 layers.
        StandInRule.waitFor("automatic marks on the stand-in", () -> submit(1005).equals("1/13") && standIn.query(
                "select * from dbuser.t_question_answer_layer where answer_type = 3 and question_answer_id in (7021, 7023, 7025)").size() == 3);
        assertEquals("11111111100", marks(1002));
        assertEquals("12112121100", marks(1004));
        assertEquals("21121212100", marks(1005));
        assertEquals("1/24 1/16", submit(1002) + " " + submit(1004));
        // Closing the items screen and refreshing again shows that a second load keeps the same
        // counts.
        items.finish();
        refreshAndOpen(list);
    }

    @Test
    public void questionTenMarkedForAllStudentsRightHalfWrongAndATypedScore() {
        // s1002's answer lies 4 px from the page's left edge: the crop's margin stops there.
        standIn.execute("update dbuser.t_question_answer_item set real_area_left = 4 where question_answer_id = 7022");
        HomeworkItemCorrectDoActivity marks = mark(items(teacher()), 9);
        assertEquals(3, marks.correctQuestionItemList.size());
        DbQuestionAnswerItem edge = (DbQuestionAnswerItem) marks.correctQuestionItemList.get(0).get("answerItem");
        // The 14 extra pixels are the margins around the answer area, with the left one cut short
        // by the page edge at 4 px.
        assertEquals(edge.realAreaWidth + 14, edge.bmp.getWidth());
        // The rows were built twice (create, start); only the crops stay, no page scan.
        for (DbHomeworkSubmit s : marks.homework.homeworkSubmitList)
            for (DbHomeworkAnswerCard card : s.answerCardList)
                assertNull(card.questionAnswerList.get(1).bmp);
        View first = row(marks, 0);
        // A tap on the crop opens a full-size dialog, and a tap on its content closes it.
        first.findViewById(R.id.ivAnswerCard).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        ((ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertFalse(full.isShowing());
        first.findViewById(R.id.rbCorrect).performClick();
        View half = row(marks, 1);
        half.findViewById(R.id.rbHalfCorrect).performClick();
        // Half correct gives half of the full 8 points, so the score is 4.
        assertEquals("得分:4/8分", text(half, R.id.textViewScore));
        half.findViewById(R.id.btnScore).performClick();
        AlertDialog pad = ShadowAlertDialog.getLatestAlertDialog();
        // Backspace clears the digit. 9 is over the full 8 and is refused with a toast, then 5 is
        // accepted.
        pad.findViewById(R.id.btBackspace).performClick();
        pad.findViewById(R.id.btScore9).performClick();
        pad.findViewById(R.id.btSure).performClick();
        assertEquals("对不起，不能超过满分！", ShadowToast.getTextOfLatestToast());
        pad.findViewById(R.id.btBackspace).performClick();
        pad.findViewById(R.id.btScore5).performClick();
        pad.findViewById(R.id.btSure).performClick();
        assertEquals("得分:5/8分", text(half, R.id.textViewScore));
        row(marks, 2).findViewById(R.id.rbError).performClick();
        // Leaving the screen sends the marks, which the wait below reads back from the server.
        marks.findViewById(R.id.toolbar_back).performClick();
        assertTrue(marks.isFinishing());

        StandInRule.waitFor("the marks on the stand-in", () -> submit(1004).equals("1/21"));
        // Each stored value is mark/score: s1002 right with 8, s1004 half with the typed 5, and
        // s1005 wrong with 0.
        assertEquals("1/8 3/5 2/0", stored(1002, 10) + " " + stored(1004, 10) + " " + stored(1005, 10));
        assertEquals("1/32 1/13", submit(1002) + " " + submit(1005));
    }

    @Test
    public void studentsMarkedOneByOneAndTheStudentSeesMarksAndScore() {
        standIn.execute("update dbuser.t_question_answer_item set real_area_left = 4 where question_answer_id = 7022");
        HomeworkItemCorrectActivity items = items(teacher());
        // Switches the list to one row per student. Row 0 is a student who did not hand in.
        items.textViewStudent.performClick();
        View absent = row(items, 0);
        assertEquals("得分:未交作业", text(absent, R.id.textViewCommitProgress));
        absent.findViewById(R.id.btnDoCorrect).performClick();
        assertEquals("对不起，该生作为没有提交!", ShadowToast.getTextOfLatestToast());
        assertEquals("得分:24/40分", text(row(items, 1), R.id.textViewCommitProgress));
        // Row 1 shows s1002's automatic total of 24 out of 40 and nine of eleven items marked.
        assertEquals("批改进度:9/11/11题", text(row(items, 1), R.id.textViewCorrectProgress));

        // s1002: question 10 right, then 下一人 with question 11 left; s1004: 全部正确.
        HomeworkItemCorrectDoActivity marks = mark(items, 1);
        assertEquals("Li Na", text(marks.findViewById(android.R.id.content), R.id.textViewQuestionItemNO));
        assertEquals(11, marks.correctQuestionItemList.size());
        row(marks, 0).findViewById(R.id.rbCorrect).performClick();
        // s1002's item 11 is still unmarked, so moving on asks for confirmation first.
        marks.findViewById(R.id.textViewNextQuestion).performClick();
        assertEquals("您好,还有学生题目没有批改,确定要批改下一人吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertEquals("Wang Lei", text(marks.findViewById(android.R.id.content), R.id.textViewQuestionItemNO));
        // 全部正确 marks all of s1004's items right after confirming.
        marks.findViewById(R.id.buttonAllCorrect).performClick();
        confirm();
        marks.findViewById(R.id.toolbar_back).performClick();
        // s1004's items 10 and 11 are now marked right, raising the total to 32 with state 2.
        StandInRule.waitFor("s1004 corrected on the stand-in", () -> marks(1004).equals("12112121111"));
        assertEquals("2/32", submit(1004));
        // s1002 keeps item 11 unmarked, so the submit stays in state 1 with 32 points.
        assertEquals("11111111110 1/32", marks(1002) + " " + submit(1002));

        // s1004 sees the score and both marked pages; the teacher's list is gone with the teacher.
        HomeworkEntryActivity entry = homework("s1004", "246810");
        // A student has no homework to correct, so the list stays at 0 rows.
        correctList(entry, 0);
        // Both of s1004's marked pages and their images must be in before the score and pages are
        // read.
        StandInRule.waitFor("s1004's pages", () -> {
            if (Transaction.homeworkList.size() != 2) return false;
            DbHomeworkSubmit s = Transaction.homeworkList.get(0).hashHomeworkSubmit.get(1004L);
            if (s == null || s.getAnswerCardState != 2 || s.answerCardList.size() != 2) return false;
            for (DbHomeworkAnswerCard card : s.answerCardList)
                if (card.questionAnswerList.get(1).downloadFileState != 2) return false;
            return true;
        });
        entry.findViewById(R.id.btnCommitHomework).performClick();
        HomeworkActivity mine = Robolectric.buildActivity(HomeworkActivity.class, StandInRule.next(entry)).setup().get();
        View own = mine.myHomeworkAdapter.getView(0, null, mine.ptlvHomeworkItems.getRefreshableView());
        assertEquals("32/40", text(own, R.id.textViewScore));
        own.findViewById(R.id.seeHomeworkCorrectBtn).performClick();
        SeeHomeworkActivity pages = Robolectric.buildActivity(SeeHomeworkActivity.class, StandInRule.next(mine)).setup().get();
        assertEquals(2, pages.homeworkCommitItemList.size());
    }

    @Test
    public void standardAnswersSetFromStudentsAnswers() {
        HomeworkItemCorrectActivity items = items(teacher());
        // Item 5 (standard B): s1004 marked A and B; 正确 on it makes "1,2" the standard and re-marks the others.
        HomeworkItemCorrectDoActivity marks = mark(items, 4);
        // Row 1 is s1004's answer A and B. Marking it right, after confirming, makes "1,2" the
        // standard answer.
        row(marks, 1).findViewById(R.id.rbCorrect).performClick();
        confirm();
        StandInRule.waitFor("the new standard answer", () -> "1,2".equals(standIn.query(
                "select stand_answer from dbuser.t_question_item where question_item_id = 10105").get(0).get("stand_answer")));
        marks.findViewById(R.id.toolbar_back).performClick();
        // The three strings are concatenated mark/score pairs: s1002 2/0, s1004 1/3 and s1005 2/0.
        StandInRule.waitFor("item 5 marked again", () -> (stored(1002, 5) + stored(1004, 5) + stored(1005, 5)).equals("2/01/32/0"));

        // Item 10: 设置标准答案 makes s1002's written answer (the crop of the page) the standard.
        marks = mark(items, 9);
        row(marks, 0).findViewById(R.id.btnSetAnswer).performClick();
        confirm();
        // The new standard is a div pointing at the crop of s1002's answer image for answer 7022.
        StandInRule.waitFor("the written standard answer", () -> String.valueOf(standIn.query(
                "select stand_answer from dbuser.t_question_item where question_item_id = 10110").get(0).get("stand_answer"))
                .matches("<div id=\"divStandItemAnswer_510110_10110_3001\".*src=\"hw/302/1002/2_7022_2.jpg\".*</div>"));
    }

    /**
     * Formats each row's cells column by column and joins them with "|", giving strings such as
     * "满分|30".
     */
    static List<String> table(SmartTable<?> table) {
        List<String> rows = new ArrayList<>();
        for (Object r : table.getTableData().getT()) {
            StringBuilder b = new StringBuilder();
            for (Column<?> c : table.getTableData().getColumns()) b.append(b.length() == 0 ? "" : "|").append(c.format(r));
            rows.add(b.toString());
        }
        return rows;
    }

    @Test
    public void statisticsOfTheCorrectedHomework() {
        HomeworkCorrectParseActivity parse = Robolectric.buildActivity(HomeworkCorrectParseActivity.class,
                open(teacher(), 1, R.id.btnDoParse)).setup().get();
        SmartTable<?> t = parse.findViewById(R.id.table);
        assertEquals(List.of("满分|30", "最高分|24", "最低分|20", "平均分|22.25", "得分率|74.17", "失分率|25.83", "满分人数|0",
                "零分人数|0", "满分率|0", "零分率|0"), table(t));
        // A tap on 最高分's value lists the students with that score.
        Column<String> value = (Column<String>) t.getTableData().getColumns().get(1);
        value.getOnColumnItemClickListener().onClick(value, "24", "24", 1);
        assertEquals(List.of("Zhang Wei|20240701"), table(ShadowDialog.getLatestDialog().findViewById(R.id.correctParseDlgtable)));
        // The student view has one row per assigned student. The absent fifth has no time and a
        // blank score.
        parse.textViewStudentParse.performClick();
        List<String> students = table(t);
        assertEquals(5, students.size());
        assertTrue(students.get(0).matches("Zhang Wei\\|20240701\\|\\d\\d-\\d\\d \\d\\d:\\d\\d\\|24"));
        assertEquals("Sun Qiang|20240705|未交作业| ", students.get(4));
        // The question view has one row per question, nine rows in total.
        parse.textViewQuestionParse.performClick();
        List<String> questions = table(t);
        assertEquals(9, questions.size());
        assertEquals("第4题|D|1|0|0|3|0|0|0|3|3|0|2.25|3|0|1|75|25|3|1|75|25", questions.get(3));
        assertEquals("第9题||0|0|0|0|0|0|0|8|8|0|4.25|1|2|1|53.13|46.88|1|1|25|25", questions.get(8));
    }

    @Test
    public void markedCardOfOneStudent() {
        HomeworkCorrectActivity list = teacher();
        HomeworkCorrectSeeAnswerCard students = Robolectric.buildActivity(HomeworkCorrectSeeAnswerCard.class,
                open(list, 1, R.id.btnSeeAnswerCard)).setup().get();
        View first = students.myCorrectHomeworkStudentAdapter.getView(0, null, students.ptlvQuestionItems.getRefreshableView());
        // Row 0 shows s1001's 24 out of 30, and row 4 shows a student who did not hand in.
        assertEquals("得分:24/30分", text(first, R.id.textViewScore));
        assertEquals("得分:未交作业", text(students.myCorrectHomeworkStudentAdapter.getView(4, null,
                students.ptlvQuestionItems.getRefreshableView()), R.id.textViewScore));
        first.findViewById(R.id.btnDoSeeAnswerCard).performClick();
        SeeHomeworkActivity card = Robolectric.buildActivity(SeeHomeworkActivity.class, StandInRule.next(students)).setup().get();
        assertEquals(1, card.homeworkCommitItemList.size());
        // The marks are drawn on the page: item 4 (wrong) at x 70..370 of the row at y 320..376.
        Bitmap marked = (Bitmap) card.homeworkCommitItemList.get(0).get("image");
        // The downloaded scan is the same page without the drawn marks, so pixel differences
        // inside item 4's box show the mark was drawn.
        Bitmap page = CommFuncs.loadImage(card.homework.hashHomeworkSubmit.get(1001L).answerCardList.get(0).questionAnswerList.get(1).localFile);
        int changed = 0;
        for (int x = 70; x < 370; x++)
            for (int y = 320; y < 376; y++)
                if (marked.getPixel(x, y) != page.getPixel(x, y)) changed++;
        // More than 50 changed pixels counts as a drawn mark, leaving room for small differences.
        assertTrue("changed " + changed, changed > 50);
    }
}
