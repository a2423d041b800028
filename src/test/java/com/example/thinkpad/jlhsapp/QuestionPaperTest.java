/*
 * Runs teacher t3001's question-paper screens against the StandIn server, starting from the app's
 * home screen. Each test first calls openPapers, which logs in through SessionTest.login and
 * stores the opened screen in the papers field that shown, row and upload read. Tests then poll
 * with StandInRule.waitFor until the app's background downloads have filled
 * Transaction.myquestionPaperList. Expected ids and their order come from SQL run on the same
 * server. Rows are matched by the "questionPaperID" value of the adapter's maps.
 */
package com.example.thinkpad.jlhsapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.DbInterface.DbQuestionAnswer;
import com.ralvitec.packet.DbInterface.DbQuestionPaper;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.SystemPerm;
import com.ralvitec.packet.Transaction;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandIn;

/** t3001's question papers from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class QuestionPaperTest {
    /**
     * After each test the rule stops the app's worker threads and clears the shared transaction
     * list and saved credentials, so static app state from one test does not carry into the next.
     */
    @Rule
    public StandInRule rule = new StandInRule();

    /**
     * Set only by openPapers, so every helper that reads it needs openPapers to have run first in
     * the same test.
     */
    private QuestionPaperActivity papers;

    @Test
    public void teacherListsPapersLoadsTheNextRangeAndOpensThePageListOfADownloadedPaper() {
        openPapers();
        // The first page holds ten papers. Also waiting for ready(0, 10) keeps the checks below
        // from reading a card or answer image that is still downloading.
        StandInRule.waitFor("first page, its cards and the uploaded answer image", () -> shown().size() == 10 && ready(0, 10));
        List<Object> all = new ArrayList<>();
        // This query gives the list's order: newest create_time first, with ties broken by the
        // higher id. That makes all every paper of user 3001 in display order.
        for (Map<String, Object> r : StandInRule.standIn().query("select question_paper_id from dbuser.t_question_paper "
                + "where user_id = 3001 order by create_time desc, question_paper_id desc"))
            all.add(((Number) r.get("question_paper_id")).longValue());
        // Only the first ten are shown before the list is pulled up.
        assertEquals(all.subList(0, 10), shown());
        View first = row(101);
        assertEquals("Unit 3: Linear equations", ((TextView) first.findViewById(R.id.textViewQuestionPaperName)).getText().toString());
        assertEquals("Math", ((TextView) first.findViewById(R.id.textViewCourseName)).getText().toString());

        // Pulled up at its end, the list asks for records 11..15: the two oldest papers.
        HomeworkScreensTest.pull(papers.ptlvQuestionPaperItems, true);
        // A size of 12 alone could be reached while the pull-up is still refreshing, so the wait
        // also needs isRefreshing false and the two new papers ready.
        StandInRule.waitFor("next range", () -> shown().size() == 12 && !papers.ptlvQuestionPaperItems.isRefreshing() && ready(10, 12));
        assertEquals(all, shown());

        // 102's answer sheet came down where the paper screens read it; its page list opens.
        DbQuestionAnswer image = DbInterface.getMyQuestionPaper(102).answerCardList.get(0).questionAnswerList.get(0);
        // The local file name is built under JlhsApp.savePath from the paper, user and page.
        // Matching its checksum shows that the file on disk is the answer the server described.
        assertEquals(JlhsApp.savePath + "homework/paperanswer_102_3001_2_1.jpg", image.localFile);
        assertEquals(image.checkSum, CommFuncs.getFileChecksum(image.localFile));
        // Opened directly with processType 2 and the paper id, the viewer shows the single answer
        // page of paper 102.
        Intent see = new Intent(JlhsApp.getContext(), SeeHomeworkActivity.class).putExtra("processType", 2).putExtra("questionPaperID", 102L);
        assertEquals(1, Robolectric.buildActivity(SeeHomeworkActivity.class, see).setup().get().homeworkCommitItemList.size());
        // upload taps the row's button, checks that the started intent carries 102 and builds the
        // page-list screen from that intent.
        UploadQuestionPaperAnswerActivity pages = upload(102);
        assertEquals(3001, pages.userID);
        assertEquals("第1页", pages.uploadQuestionPaperAnswerItemList.get(0).get("pageNOStr"));
        assertEquals(1, pages.uploadQuestionPaperAnswerItemList.size());
    }

    @Test
    public void seeAnswerOpensThePaperAnswerPageWithTheSessionCookie() throws Exception {
        openPapers();
        // Only the row has to exist here, since the button under test builds a URL and starts a
        // screen.
        StandInRule.waitFor("the list", () -> shown().contains(102L));
        row(102).findViewById(R.id.seeQuestionPaperAnswerBtn).performClick();
        Intent intent = shadowOf(papers).getNextStartedActivity();
        String url = intent.getStringExtra("webUrl");
        // The session cookie goes in as authCode, so the URL must match NetInterface.cookie as it
        // stands after login.
        assertEquals(SystemPerm.urlPrev + "showQuestionPaperAnswer.jsp?questionPaperID=102&authCode=" + NetInterface.cookie, url);
        MyWebActivity web = Robolectric.buildActivity(MyWebActivity.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        // Fetching the URL from the server checks that it renders paper 102's name and answer
        // image path for that authCode.
        String page = new String(new URL(url).openStream().readAllBytes(), UTF_8);
        assertTrue(page, page.contains("Unit 2 quiz: Rational numbers") && page.contains("qp/102/3001/1_7010_2.jpg"));
    }

    /** A card request that fails marks its own paper, so the next pull-down asks again. */
    @Test
    public void uploadWaitsForACardThatFailedUntilAPullDownFetchesIt() {
        StandIn standIn = StandInRule.standIn();
        // With the constraint off, paper 101 can point at card 299, which has no row, so the
        // request for its card fails. The finally block puts back card 201 and the constraint even
        // when an assertion fails, because later tests share the server.
        standIn.execute("alter table dbuser.t_question_paper set referential_integrity false");
        standIn.execute("update dbuser.t_question_paper set question_card_id = 299 where question_paper_id = 101");
        try {
            openPapers();
            // ready(1, 10) skips index 0, paper 101, whose card never arrives. State 3 is the mark
            // that the failed reply leaves on that paper.
            StandInRule.waitFor("the card replies", () -> shown().size() == 10 && ready(1, 10) && DbInterface.getMyQuestionPaper(101).getQuestionCardState == 3);
            row(101).findViewById(R.id.uploadQuestionPaperAnswerBtn).performClick();
            // Without its card, the tap starts no screen and shows a toast instead.
            assertNull(shadowOf(papers).getNextStartedActivity());
            assertEquals("对不起，试卷信息正在下载中,请稍后再上传答案！", ShadowToast.getTextOfLatestToast());
        } finally {
            standIn.execute("update dbuser.t_question_paper set question_card_id = 201 where question_paper_id = 101");
            standIn.execute("alter table dbuser.t_question_paper set referential_integrity true");
        }
        // Passing false pulls down from the top, which requests the card again now that 101 points
        // back at 201.
        HomeworkScreensTest.pull(papers.ptlvQuestionPaperItems, false);
        StandInRule.waitFor("card 201", () -> DbInterface.getMyQuestionPaper(101).getQuestionCardState == 2);
        // Card 201 arrived, so the upload screen lists two pages.
        assertEquals(2, upload(101).uploadQuestionPaperAnswerItemList.size());
    }

    /** Logs t3001 in and opens the paper screen from the home screen's button. */
    private void openPapers() {
        // The home screen is set up before login so that the launcher's session thread, which
        // login waits for, is running.
        ActivityController<HomePageActivity> home = Robolectric.buildActivity(HomePageActivity.class).setup();
        SessionTest.login("t3001", "teacher1");
        home.get().findViewById(R.id.btnQuestionPaper).performClick();
        home.pause();
        // The paper screen is built from the intent that the home button actually started, so it
        // gets the extras the app passes.
        papers = Robolectric.buildActivity(QuestionPaperActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
    }

    /**
     * Ids are collected in adapter order as stored in the maps, so they compare equal to lists of
     * Long.
     */
    private List<Object> shown() {
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> r : papers.questionPaperItemList)
            ids.add(r.get("questionPaperID"));
        return ids;
    }

    /** Papers from..to-1 of the held list have their card, answer cards and answer images. */
    private static boolean ready(int from, int to) {
        // Copied first because app threads can add to the list while this runs. Iterating a
        // subList of the live list could then throw.
        List<DbQuestionPaper> held = new ArrayList<>(Transaction.myquestionPaperList);
        // Math.min keeps a short list from throwing, and the size check at the end then fails it.
        // For example, with from 10, to 12 and 11 held, only index 10 is checked and the result is
        // false. A paper with no answer cards passes the image check.
        for (DbQuestionPaper p : held.subList(from, Math.min(to, held.size())))
            if (p.getQuestionCardState != 2 || p.getAnswerCardState != 2
                    || !p.answerCardList.isEmpty() && p.answerCardList.get(0).questionAnswerList.get(0).downloadFileState != 2)
                return false;
        return held.size() >= to;
    }

    /** The row of this paper, scrolled into view. */
    private View row(long id) {
        ListView list = papers.ptlvQuestionPaperItems.getRefreshableView();
        int i = 0;
        // Positions whose item is not a Map are skipped. The id is boxed to Long, so it only
        // equals a Long value in the map.
        while (!(list.getItemAtPosition(i) instanceof Map) || !((Map<?, ?>) list.getItemAtPosition(i)).get("questionPaperID").equals(id))
            i++;
        // setSelection scrolls the row into view and idling lays it out. ListView keeps views only
        // for visible rows, so the child index is the position minus the first visible position.
        list.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    /** Taps the paper's upload button and opens the screen it starts. */
    private UploadQuestionPaperAnswerActivity upload(long id) {
        row(id).findViewById(R.id.uploadQuestionPaperAnswerBtn).performClick();
        Intent intent = shadowOf(papers).getNextStartedActivity();
        // The default of 0 makes the check fail when the extra is missing.
        assertEquals(id, intent.getLongExtra("questionPaperID", 0));
        return Robolectric.buildActivity(UploadQuestionPaperAnswerActivity.class, intent).setup().get();
    }
}
