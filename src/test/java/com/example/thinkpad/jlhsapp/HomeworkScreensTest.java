/*
 * Tests the homework screens under Robolectric for a student, for a parent, and for a parent of
 * two children. It reaches each screen the way a user would, from the home screen, and compares
 * what the adapters bind with rows queried from the StandIn database. The helpers open the list
 * once login and card downloads are done, build a row by homework and user ID, wait for a
 * corrected page to download, simulate pull gestures, and switch course tabs. Tests that insert or
 * alter rows undo them in finally blocks. classFigures recomputes the analysis table from raw
 * answer items with explicit rounding.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.common.CommFuncs;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.DbInterface.DbHomework;
import com.ralvitec.packet.DbInterface.DbHomeworkSubmit;
import com.ralvitec.packet.DbInterface.DbQuestionAnswer;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.SystemPerm;
import com.ralvitec.packet.Transaction;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandIn;

/** The homework screens and the download of answer pages for the student s1001 and the parent p1001, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkScreensTest {
    @Rule
    public StandInRule rule = new StandInRule();
    private final StandIn standIn = StandInRule.standIn();

    /** Starts the app, logs in and opens 交作业 once the first page of homework has its question cards. */
    private static HomeworkActivity openHomework(String account, String password, int homework) {
        // The home activity must exist before login, because the list is opened through its
        // homework button.
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        SessionTest.login(account, password);
        // Waits for the given number of homework, each with its question card in state 2. Opening
        // the list earlier could show a row whose card is still pending; the failed-card test
        // shows that such a row answers with a toast.
        StandInRule.waitFor("homework and their cards", () -> Transaction.homeworkList.size() == homework
                && Transaction.homeworkList.stream().allMatch(h -> h.getQuestionCardState == 2));
        return homeworkList(home);
    }

    /** 作业, then 交作业: the homework list, opened from the home screen. */
    static HomeworkActivity homeworkList(Activity home) {
        home.findViewById(R.id.btnHomework).performClick();
        // Each step builds the next activity from the intent the previous one started, so a wrong
        // target or extra fails here.
        HomeworkEntryActivity entry = Robolectric.buildActivity(HomeworkEntryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        entry.findViewById(R.id.btnCommitHomework).performClick();
        return Robolectric.buildActivity(HomeworkActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
    }

    /** The list row of a homework of s1001 (or of another student), bound by the screen's adapter. */
    private static View row(HomeworkActivity screen, long homeworkID) {
        // Defaults to user 1001, the account s1001.
        return row(screen, homeworkID, 1001L);
    }

    private static View row(HomeworkActivity screen, long homeworkID, Long userID) {
        // The match uses both homework and user ID, because a parent of two has one row per child
        // for the same homework. The row is built through the adapter's getView with no recycled
        // view and no parent.
        for (int i = 0; i < screen.homeworkItemList.size(); i++)
            if (screen.homeworkItemList.get(i).get("homeworkID").equals(homeworkID) && screen.homeworkItemList.get(i).get("userID").equals(userID))
                return screen.myHomeworkAdapter.getView(i, null, null);
        throw new AssertionError("no row for homework " + homeworkID + " of " + userID);
    }

    /** The adjusted image of a student's corrected page of homework 301, once its download has ended. */
    private static DbQuestionAnswer correctedPage(long userID) {
        // A one-element array lets the lambda pass the found page back out.
        DbQuestionAnswer[] page = {null};
        StandInRule.waitFor("the corrected page's download to end", () -> {
            DbHomework h = DbInterface.getHomework(301);
            // The homework, the user's submit and its answer card may each still be missing. Null,
            // or a card state other than 2, keeps the wait going.
            DbHomeworkSubmit s = h == null ? null : h.hashHomeworkSubmit.get(userID);
            if (s == null || s.getAnswerCardState != 2) return false;
            // The page examined is the second entry of the first answer card's list.
            page[0] = s.answerCardList.get(0).questionAnswerList.get(1);
            // Any state of 2 or more counts as ended; callers that need success assert state 2
            // themselves.
            return page[0].downloadFileState >= 2;
        });
        return page[0];
    }

    private static List<Long> shown(HomeworkActivity screen) {
        List<Long> ids = new ArrayList<>();
        for (HashMap<String, Object> row : screen.homeworkItemList) {
            // Every row must carry the single seeded child's name, so the list shows no other
            // student's homework.
            assertEquals("Zhang Wei", row.get("studentName"));
            ids.add((Long) row.get("homeworkID"));
        }
        return ids;
    }

    /** A finger pulling the list's end up (or its top down) until it refreshes. */
    static void pull(PullToRefreshListView list, boolean up) {
        ListView view = list.getRefreshableView();
        // Selects the second-to-last item for a pull up, or the top for a pull down. It then idles
        // 100 ms so the list is laid out before the touches.
        view.setSelection(up ? view.getCount() - 2 : 0);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // A pull up starts at 80% of the height and moves up by 60 px; a pull down starts at 20%
        // and moves down. Ten moves cover 600 px, and the finger lifts at t+300 ms at the last
        // point.
        float x = list.getWidth() / 2f, y = list.getHeight() * (up ? 0.8f : 0.2f), dy = up ? -60 : 60;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dy * 10, 0));
    }

    private static void tab(HomeworkActivity screen, String course) {
        LinearLayout bar = screen.findViewById(R.id.linearLayoutCourse);
        List<TextView> titles = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Each tab is a container whose first child is the title TextView. The bar must read
            // 全部, Math, English in that order.
            titles.add((TextView) ((ViewGroup) bar.getChildAt(i)).getChildAt(0));
            names.add(titles.get(i).getText().toString());
        }
        assertEquals(Arrays.asList("全部", "Math", "English"), names);
        titles.get(names.indexOf(course)).performClick();
    }

    @Test
    public void parentPagesHomeworkOfAllCoursesAndOfOne() {
        // 20 English homework more for Class 7-1, 1 to 20 days (and an hour) old.
        standIn.execute("insert into dbuser.t_question_paper (question_paper_id, question_paper_name, course_id, grade_id, user_id, create_time, pages) "
                + "values (1903, 'Reading 1', 3, 7, 3002, localtimestamp(0), 1)");
        standIn.execute("insert into dbuser.t_question_card (question_card_id, question_paper_id, pages) values (2903, 1903, 1)");
        // system_range(1, 20) makes homework 39001 to 39020, each x days and an hour old, so a
        // larger x is older.
        standIn.execute("insert into dbuser.t_homework (homework_id, homework_name, question_paper_id, question_card_id, class_id, teacher_id, "
                + "assignment_time, full_score, pages) select 39000 + x, 'Reading ' || x, 1903, 2903, 701, 3002, "
                + "localtimestamp(0) - x * interval '1' day - interval '1' hour, 10, 1 from system_range(1, 20)");
        try {
            List<Long> all = new ArrayList<>(), english = new ArrayList<>();
            // The expected order is assignment time, then ID, both descending. english keeps the
            // IDs whose paper is course 3, in the same order.
            for (Map<String, Object> h : standIn.query("select h.homework_id, p.course_id from dbuser.t_homework h join dbuser.t_question_paper p "
                    + "on p.question_paper_id = h.question_paper_id where h.class_id = 701 order by h.assignment_time desc, h.homework_id desc")) {
                all.add(((Number) h.get("homework_id")).longValue());
                if (((Number) h.get("course_id")).intValue() == 3) english.add(all.get(all.size() - 1));
            }
            // The parent first sees ten homework, the first page.
            HomeworkActivity screen = openHomework("p1001", "111111", 10);
            PullToRefreshListView list = screen.findViewById(R.id.homeworkItems);
            assertEquals(all.subList(0, 10), shown(screen));
            // Homework 301 shows score over full score; 302 shows the not-handed-in text.
            assertEquals("24/30", ((TextView) row(screen, 301).findViewById(R.id.textViewScore)).getText().toString());
            assertEquals("作业未交", ((TextView) row(screen, 302).findViewById(R.id.textViewScore)).getText().toString());

            pull(list, true);
            // Pulling up appends five more rows, taking the list from 10 to 15.
            StandInRule.waitFor("the next five", () -> screen.homeworkItemList.size() == 15);
            assertEquals(all.subList(0, 15), shown(screen));

            tab(screen, "English");
            // The English tab shows the English homework already among the first 15. For example,
            // if 12 of them are English, the tab shows those 12, and one pull brings 12 + 5 = 17.
            int loadedEnglish = (int) all.subList(0, 15).stream().filter(english::contains).count();
            assertEquals(english.subList(0, loadedEnglish), shown(screen));
            pull(list, true);
            StandInRule.waitFor("the next five in English", () -> screen.homeworkItemList.size() == loadedEnglish + 5);
            assertEquals(english.subList(0, loadedEnglish + 5), shown(screen));

            tab(screen, "全部");
            // Back on 全部, the list holds the first 15 plus the five English ones fetched on the
            // tab, merged into the overall order.
            List<Long> loaded = new ArrayList<>(all.subList(0, 15));
            loaded.addAll(english.subList(loadedEnglish, loadedEnglish + 5));
            loaded.sort((a, b) -> Integer.compare(all.indexOf(a), all.indexOf(b)));
            assertEquals(loaded, shown(screen));
        } finally {
            // Rows that reference the paper and card are deleted before the paper itself.
            standIn.execute("delete from dbuser.t_homework where question_paper_id = 1903");
            standIn.execute("delete from dbuser.t_question_card where question_card_id = 2903");
            standIn.execute("delete from dbuser.t_question_paper where question_paper_id = 1903");
        }
    }

    @Test
    public void studentSeesHisPageAndTheTeachersMarksOnIt() {
        HomeworkActivity screen = openHomework("s1001", "123456", 2);
        // Waiting for the corrected page first means its local file exists before the buttons are
        // tapped.
        DbQuestionAnswer page = correctedPage(1001);
        row(screen, 301).findViewById(R.id.seeHomeworkBtn).performClick();
        SeeHomeworkActivity mine = Robolectric.buildActivity(SeeHomeworkActivity.class, StandInRule.next(screen)).setup().get();
        assertEquals(1, mine.homeworkCommitItemList.size());
        // The student's own submission is one page, labelled 第1页.
        assertEquals("第1页", mine.homeworkCommitItemList.get(0).get("pageNOStr"));
        seesTheTeachersMarks(screen, 1001, 7001);

        // With the page image gone from the phone (a cleared cache) the screen opens without the page.
        new File(page.localFile).delete();
        row(screen, 301).findViewById(R.id.seeHomeworkCorrectBtn).performClick();
        SeeHomeworkActivity see = Robolectric.buildActivity(SeeHomeworkActivity.class, StandInRule.next(screen)).setup().get();
        // Once the local file is gone, the screen opens with no page rather than failing.
        assertEquals(0, see.homeworkCommitItemList.size());
    }

    /** 查看批改 on a student's row of homework 301 shows the page with each stored mark of the page. */
    private void seesTheTeachersMarks(HomeworkActivity screen, long userID, long questionAnswerID) {
        // Homework 301 row of the given user; StandInRule.next supplies the intent the screen
        // started.
        row(screen, 301, userID).findViewById(R.id.seeHomeworkCorrectBtn).performClick();
        SeeHomeworkActivity see = Robolectric.buildActivity(SeeHomeworkActivity.class, StandInRule.next(screen)).setup().get();
        assertEquals(1, see.homeworkCommitItemList.size());
        Bitmap marked = (Bitmap) see.homeworkCommitItemList.get(0).get("image");
        // Indexed by is_correct: 1, 2 and 3 pick the correct, wrong and half-correct symbols, and
        // 0 has no symbol.
        Bitmap[] symbols = {null, CommFuncs.correctSymbolBmp20, CommFuncs.errorSymbolBmp20, CommFuncs.halfCorrectSymbolBmp20};
        // Each mark's expected centre takes x from the item's area and y from its line's area. The
        // join matches the line on both answer and card line.
        List<Map<String, Object>> items = standIn.query("select ai.real_area_left + ai.real_area_width / 2 x, "
                + "l.real_area_top + l.real_area_height / 2 y, ai.is_correct from dbuser.t_question_answer_item ai "
                + "join dbuser.t_question_answer_line l on l.question_answer_id = ai.question_answer_id "
                + "and l.question_card_line_id = ai.question_card_line_id where ai.question_answer_id = ?", questionAnswerID);
        assertEquals(9, items.size());
        // Pixel (10, 10) of a symbol is compared with the marked image at the mark's centre. This
        // holds only if each symbol is drawn centred on its mark.
        for (Map<String, Object> item : items)
            assertEquals("mark at " + item, symbols[((Number) item.get("is_correct")).intValue()].getPixel(10, 10),
                    marked.getPixel(((Number) item.get("x")).intValue(), ((Number) item.get("y")).intValue()));
        // Leaving through back lets the caller tap the next row of the same screen.
        see.findViewById(R.id.toolbar_back).performClick();
    }

    /**
     * A parent whose two children handed in homework 301 gets both pages of its one card in one
     * reply, and sees each child's own marks and, with the class figures, each child's own answers.
     */
    @Test
    public void parentOfTwoSeesEachChildsMarksAndTheClassFiguresOfEachQuestion() {
        // Links parent 2001 to a second child, 1002, for this test only; the link is removed in
        // finally.
        standIn.execute("insert into dbuser.t_user_parent (parent_user_id, child_user_id) values (2001, 1002)");
        try {
            HomeworkActivity screen = openHomework("p1001", "111111", 2);
            for (long child : new long[] {1001, 1002}) {
                correctedPage(child);
                Map<String, Object> page = standIn.query("select qa.question_answer_id, s.score from dbuser.t_question_answer qa join dbuser.t_homework_submit s "
                        + "on s.homework_id = qa.homework_id and s.user_id = qa.answer_user_id where qa.homework_id = 301 and qa.answer_user_id = ?", child).get(0);
                seesTheTeachersMarks(screen, child, ((Number) page.get("question_answer_id")).longValue());
                row(screen, 301, child).findViewById(R.id.parseHomeworkBtn).performClick();
                HomeworkParseActivity parse = Robolectric.buildActivity(HomeworkParseActivity.class, StandInRule.next(screen)).setup().get();
                // The score comes from the submit row, formatted by floatToString, over a full
                // score of 30.
                assertEquals("我的得分: " + CommFuncs.floatToString(((BigDecimal) page.get("score")).floatValue()) + "/30",
                        ((TextView) parse.findViewById(R.id.textViewMyScore)).getText().toString());
                // TeacherHomeworkTest.table flattens the SmartTable into one string per row, which
                // is compared with the recomputed figures.
                assertEquals(classFigures(child), TeacherHomeworkTest.table((SmartTable<?>) parse.findViewById(R.id.table)));
                parse.findViewById(R.id.toolbar_back).performClick();
            }
        } finally {
            standIn.execute("delete from dbuser.t_user_parent where parent_user_id = 2001 and child_user_id = 1002");
        }
    }

    /** The rows of 作业分析 for homework 301: a student's own score, mark and answer beside the class figures. */
    private List<String> classFigures(long userID) {
        // Expected: the graded answers of Class 7-1 stored for each question.
        Map<Integer, List<Map<String, Object>>> graded = new HashMap<>();
        // Only items marked 1, 2 or 3 by students of class 701 count. Rows are grouped by question
        // number.
        for (Map<String, Object> a : standIn.query("select ci.item_seq, qi.item_type, qi.full_score, ai.score, ai.is_correct, "
                + "qa.answer_user_id, ai.student_answer from dbuser.t_question_answer qa "
                + "join dbuser.t_user u on u.user_id = qa.answer_user_id and u.class_id = 701 "
                + "join dbuser.t_question_answer_item ai on ai.question_answer_id = qa.question_answer_id and ai.is_correct in (1, 2, 3) "
                + "join dbuser.t_question_card_item ci on ci.question_card_item_id = ai.question_card_item_id "
                + "join dbuser.t_question_item qi on qi.question_item_id = ci.question_item_id where qa.homework_id = 301"))
            graded.computeIfAbsent(((Number) a.get("item_seq")).intValue(), k -> new ArrayList<>()).add(a);
        List<String> expected = new ArrayList<>();
        // The loop runs from 1 up to the number of groups, so questions must be numbered 1..n
        // without gaps, or graded.get returns null.
        for (int seq = 1; seq <= graded.size(); seq++) {
            // The full score is read from the first answer of the question; sum and max start at
            // zero.
            BigDecimal full = (BigDecimal) graded.get(seq).get(0).get("full_score"), sum = BigDecimal.ZERO, max = BigDecimal.ZERO;
            int n = graded.get(seq).size(), correct = 0;
            List<String> mine = null;
            for (Map<String, Object> a : graded.get(seq)) {
                BigDecimal score = (BigDecimal) a.get("score");
                sum = sum.add(score);
                max = max.max(score);
                int mark = ((Number) a.get("is_correct")).intValue(), type = ((Number) a.get("item_type")).intValue();
                // Only mark 1 counts as correct. Wrong and half marks still add their score to
                // sum.
                correct += mark == 1 ? 1 : 0;
                if (((Number) a.get("answer_user_id")).longValue() == userID) {
                    String answer = (String) a.get("student_answer");
                    // For type 1, comma-separated option numbers become letters, so "1,3" becomes
                    // "A,C". Type 3 shows no answer. Any other type shows 正确 for "1" and 错误
                    // otherwise.
                    if (type == 1) {
                        StringBuilder letters = new StringBuilder();
                        for (String option : answer.split(","))
                            letters.append(letters.length() > 0 ? "," : "").append((char) ('A' + Integer.parseInt(option) - 1));
                        answer = letters.toString();
                    } else {
                        answer = type == 3 ? "" : answer.equals("1") ? "正确" : "错误";
                    }
                    // This gives the user's score, mark word and answer. The user needs a graded
                    // answer for every question; otherwise mine stays null and addAll throws.
                    mine = Arrays.asList(CommFuncs.floatToString(score.floatValue()), new String[] {"", "正确", "错误", "半对"}[mark], answer);
                }
            }
            List<String> cells = new ArrayList<>(Arrays.asList("第" + seq + "题", CommFuncs.floatToString(full.floatValue())));
            cells.addAll(mine);
            // The average is sum / n to two places, rounded half up. For example, scores 3, 2 and
            // 2 give 7 / 3 = 2.33.
            cells.add(CommFuncs.floatToString(sum.divide(BigDecimal.valueOf(n), 2, RoundingMode.HALF_UP).floatValue()));
            cells.add(CommFuncs.floatToString(max.floatValue()));
            // The score rate is sum × 100 / (full × n). For example, 7 points over three answers
            // with a full score of 3 give 700 / 9 = 77.78%.
            cells.add(CommFuncs.floatToString(sum.multiply(BigDecimal.valueOf(100)).divide(full.multiply(BigDecimal.valueOf(n)), 2, RoundingMode.HALF_UP).floatValue()) + "%");
            // The correct rate is computed in float: 2 correct out of 3 gives 200 / 3 before
            // floatToString formats it.
            cells.add(CommFuncs.floatToString(correct * 100f / n) + "%");
            // Cells are joined with | to match the flattened table rows.
            expected.add(String.join("|", cells));
        }
        return expected;
    }

    @Test
    public void studentOpensThePaperAndEachQuestionsReferenceAnswer() {
        HomeworkActivity screen = openHomework("s1001", "123456", 2);
        row(screen, 301).findViewById(R.id.seeQuestionPaperBtn).performClick();
        // Homework 301's paper is 102, and the preview URL carries the session cookie as authCode.
        assertEquals(SystemPerm.urlPrev + "previewQuestionPaper.jsp?questionPaperID=102&authCode=" + NetInterface.cookie,
                StandInRule.next(screen).getStringExtra("webUrl"));

        row(screen, 301).findViewById(R.id.seeQuestionAnswerBtn).performClick();
        HomeworkItemActivity items = Robolectric.buildActivity(HomeworkItemActivity.class, StandInRule.next(screen)).setup().get();
        // The questions of paper 102 in item order. Each adapter row must show its number and open
        // its root question's preview.
        List<Map<String, Object>> questions = standIn.query("select item_seq, root_question_id from dbuser.t_question_item "
                + "where question_paper_id = 102 order by item_seq");
        assertEquals(questions.size(), items.questionPaperItemList.size());
        for (int i = 0; i < questions.size(); i++) {
            View question = items.myQuestionPaperItemAdapter.getView(i, null, null);
            assertEquals("第" + questions.get(i).get("item_seq") + "题", ((TextView) question.findViewById(R.id.textViewQuestionItemNO)).getText().toString());
            question.findViewById(R.id.btnSeeQuestionAnswer).performClick();
            assertEquals(SystemPerm.urlPrev + "previewQuestionApp.jsp?questionID=" + questions.get(i).get("root_question_id")
                    + "&authCode=" + NetInterface.cookie, StandInRule.next(items).getStringExtra("webUrl"));
        }
    }

    /** A card request that fails marks its own homework, so the next pull-down asks again. */
    @Test
    public void aHomeworksCardThatFailedIsFetchedAgainOnPullDown() {
        // With integrity off, homework 302 can point at card 299, and the wait expects that card
        // request to end in state 3 while 301 reaches 2.
        standIn.execute("alter table dbuser.t_homework set referential_integrity false");
        standIn.execute("update dbuser.t_homework set question_card_id = 299 where homework_id = 302");
        try {
            Robolectric.buildActivity(HomePageActivity.class).setup();
            SessionTest.login("s1001", "123456");
            StandInRule.waitFor("the card replies", () -> Transaction.homeworkList.size() == 2
                    && DbInterface.getHomework(301).getQuestionCardState == 2 && DbInterface.getHomework(302).getQuestionCardState == 3);
        } finally {
            // The real card and integrity are restored before the screen opens, so the later
            // pull-down asks for a card that exists.
            standIn.execute("update dbuser.t_homework set question_card_id = 201 where homework_id = 302");
            standIn.execute("alter table dbuser.t_homework set referential_integrity true");
        }
        HomeworkActivity screen = Robolectric.buildActivity(HomeworkActivity.class).setup().get();
        row(screen, 302).findViewById(R.id.commitHomeworkBtn).performClick();
        // Tapping commit on a row whose card failed shows the downloading toast instead of opening
        // the commit screen.
        assertEquals("对不起，作业信息正在下载中,请稍后再交作业！", ShadowToast.getTextOfLatestToast());
        pull(screen.findViewById(R.id.homeworkItems), false);
        // After the pull-down, homework 302's card reaches state 2, and commit then opens
        // HomeworkCommitActivity.
        StandInRule.waitFor("card 201", () -> DbInterface.getHomework(302).getQuestionCardState == 2);
        row(screen, 302).findViewById(R.id.commitHomeworkBtn).performClick();
        assertEquals(HomeworkCommitActivity.class.getName(), StandInRule.next(screen).getComponent().getClassName());
    }

    @Test
    public void parentsPageDownloadStalledAndCutResumesAtItsOffset() {
        // The expected size of the file for answer 7001, layer type 2; the downloaded file must
        // end at exactly this length.
        long size = ((Number) standIn.query("select file_size from dbuser.t_question_answer_layer where question_answer_id = 7001 "
                + "and answer_type = 2").get(0).get("file_size")).longValue();
        standIn.setDownloadFaults(2500, 1, size / 2);
        try {
            Robolectric.buildActivity(HomePageActivity.class).setup();
            SessionTest.login("p1001", "111111");
            DbQuestionAnswer page = correctedPage(1001);
            // After the faults, the download must end in state 2, with no cuts left, the full size
            // on disk and a matching checksum.
            assertEquals(2, page.downloadFileState);
            assertEquals(0, standIn.downloadCutsLeft());
            assertEquals(size, new File(page.localFile).length());
            assertEquals(page.checkSum, CommFuncs.getFileChecksum(page.localFile));
        } finally {
            // Clears the faults even if an assertion failed.
            standIn.setDownloadFaults(0, 0, 0);
        }
    }
}
