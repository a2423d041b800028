/*
 * Drives the app under Robolectric against the StandIn database: openCamera logs in and clicks
 * from the home screen through a list screen to HomeworkCameraActivity for page 1. photograph
 * renders an answer-sheet image, hands its JPEG to the PhotoCamera shadow and presses the shutter,
 * so the app reads the marks and submits or uploads the page. storedPage then checks the stored
 * page, its file layers and its selected options against what was drawn. forgetPages runs after
 * each test and deletes those rows, so every test starts from the same data.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.AnswerSheets;
import standin.server.StandIn;

/** A photographed answer-sheet page, read by the app's OpenCV step, submitted and uploaded to the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoCamera.class)
public class AnswerPhotoTest {
    /**
     * Each test gets the StandInRule, and standIn is the same StandIn server that the app talks
     * to, so the queries here see what the app stored.
     */
    @Rule
    public StandInRule rule = new StandInRule();
    private final StandIn standIn = StandInRule.standIn();
    private ActivityController<HomePageActivity> home;
    private HomeworkActivity homework;
    /**
     * Set only by the teacher test, and set before it clears any answers, so forgetPages restores
     * items 1-9 even when that test fails partway.
     */
    private List<Map<String, Object>> seeded;

    /** The stand-in as the other tests find it: no page of homework 302 by s1001, no answer sheet of paper 101, its seeded answers. */
    @After
    public void forgetPages() {
        // seeded was read in item_seq order for items 1-9, so row i is written back to item i + 1.
        for (int i = 0; seeded != null && i < seeded.size(); i++)
            standIn.execute("update dbuser.t_question_item set stand_answer = ?, has_stand_answer = 1 where question_paper_id = 101 and item_seq = ?",
                    seeded.get(i).get("stand_answer"), i + 1);
        String pages = "select question_answer_id from dbuser.t_question_answer where (homework_id = 302 and answer_user_id = 1001) "
                + "or (question_paper_id = 101 and answer_user_id = 3001)";
        // The child tables are emptied first: their rows are found through the t_question_answer
        // subquery, which would match nothing once the parent rows were gone.
        for (String t : new String[] {"select", "item", "line", "layer"})
            standIn.execute("delete from dbuser.t_question_answer_" + t + " where question_answer_id in (" + pages + ")");
        standIn.execute("delete from dbuser.t_question_answer where question_answer_id in (" + pages + ")");
        standIn.execute("delete from dbuser.t_homework_submit where homework_id = 302 and user_id = 1001");
    }

    /** From the launcher, s1001's camera screen for page 1 of homework 302, or t3001's for page 1 of paper 101's answer sheet. */
    private HomeworkCameraActivity openCamera(boolean student) {
        home = Robolectric.buildActivity(HomePageActivity.class).setup();
        SessionTest.login(student ? "s1001" : "t3001", student ? "123456" : "teacher1");
        Activity list;
        if (student) {
            // Polls until the app has loaded homework 302 and judges its answer card open for a
            // commit (1), so the list rows exist before they are clicked.
            StandInRule.waitFor("homework 302 ready", () -> DbInterface.getHomework(302) != null && DbInterface.checkHomeworkAnswerCardCanCommit(
                    DbInterface.getHomework(302), DbInterface.getHomeworkSubmit(DbInterface.getHomework(302), 1001)) == 1);
            homework = HomeworkScreensTest.homeworkList(home.get());
            row(homework, R.id.homeworkItems, R.id.textViewHomeworkName, "Unit 3 exercise").findViewById(R.id.commitHomeworkBtn).performClick();
            // Robolectric does not start the activity a click asks for; the started intent is
            // taken and the screen is built from it.
            list = Robolectric.buildActivity(HomeworkCommitActivity.class, shadowOf(homework).getNextStartedActivity()).setup().get();
            row(list, R.id.pageItems, R.id.textViewPageNO, "第1页").findViewById(R.id.btnCommitHomework).performClick();
        } else {
            StandInRule.waitFor("paper 101 ready", () -> DbInterface.getMyQuestionPaper(101) != null
                    && DbInterface.checkQuestionPaperAnswerCardCanUploadAnswer(DbInterface.getMyQuestionPaper(101)) == 1);
            home.get().findViewById(R.id.btnQuestionPaper).performClick();
            Activity papers = Robolectric.buildActivity(QuestionPaperActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup().get();
            row(papers, R.id.homeworkItems, R.id.textViewQuestionPaperName, "Unit 3: Linear equations")
                    .findViewById(R.id.uploadQuestionPaperAnswerBtn).performClick();
            list = Robolectric.buildActivity(UploadQuestionPaperAnswerActivity.class, shadowOf(papers).getNextStartedActivity()).setup().get();
            row(list, R.id.pageItems, R.id.textViewPageNO, "第1页").findViewById(R.id.btnUploadQuestionPaperAnswer).performClick();
        }
        // Camera permission is granted before the camera screen is set up, so it is already
        // granted when the screen starts.
        shadowOf(JlhsApp.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(HomeworkCameraActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** The row of a list screen whose text view reads text. */
    private static View row(Activity screen, int listId, int textId, String text) {
        // Runs the main looper's pending tasks so the list has its rows before they are searched.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the ListView's current child views are searched, so the wanted row must be among
        // them.
        ListView list = ((PullToRefreshListView) screen.findViewById(listId)).getRefreshableView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(textId);
            if (t != null && t.getText().toString().equals(text))
                return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    /** Photographs a sheet of card 201 (paper 101) page 1 with these options filled, or of card 202 (paper 102), or no sheet at all (0). */
    private void photograph(HomeworkCameraActivity camera, long card, Set<Long> marked) throws Exception {
        BufferedImage photo;
        if (card == 0) {
            // A white page with a 40-pixel border and nothing else on it: no code or mark for the
            // app to find, which leads to the shift toast in the second test.
            photo = new BufferedImage(1140, 1660, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = photo.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(40, 40, 1060, 1580);
            g.dispose();
        } else {
            // Draws page 1 of the given card with only the options in marked filled, then turns
            // the sheet into a photo.
            photo = AnswerSheets.photo(AnswerSheets.drawSheet(standIn.db(), card, 1, marked, Map.of()));
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(photo, "jpg", jpeg);
        // The JPEG goes into a static field of PhotoCamera, the shadow named in @Config, before
        // the shutter button is clicked.
        PhotoCamera.jpeg = jpeg.toByteArray();
        camera.findViewById(R.id.btnTakePic).performClick();
    }

    private static void waitForToast(String text) {
        StandInRule.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Of the stand-in's page, the selected options, after checking each file layer holds the upload of the app's file. */
    private Set<Long> storedPage(String where, DbInterface.DbQuestionAnswer... local) {
        // get(0) throws if no page matches, which fails the test; a stored page must have state 1.
        Map<String, Object> page = standIn.query("select question_answer_id, state from dbuser.t_question_answer where " + where).get(0);
        assertEquals(1, ((Number) page.get("state")).intValue());
        List<Map<String, Object>> layers = standIn.query("select save_file, check_sum from dbuser.t_question_answer_layer "
                + "where question_answer_id = ? order by answer_type", page.get("question_answer_id"));
        // Layers are ordered by answer_type and compared index by index with local, so the files
        // must be passed in that order.
        assertEquals(local.length, layers.size());
        for (int i = 0; i < local.length; i++) {
            assertEquals(CommFuncs.getFileChecksum(local[i].localFile), layers.get(i).get("check_sum"));
            // The local file, the stored checksum and the file on the server all agree, so the
            // upload arrived whole.
            assertEquals(layers.get(i).get("check_sum"), CommFuncs.getFileChecksum(standIn.serverFile((String) layers.get(i).get("save_file")).toString()));
        }
        Set<Long> selected = new HashSet<>();
        for (Map<String, Object> s : standIn.query("select question_card_select_id from dbuser.t_question_answer_select "
                + "where question_answer_id = ? and is_selected = 1", page.get("question_answer_id")))
            selected.add(((Number) s.get("question_card_select_id")).longValue());
        return selected;
    }

    @Test
    public void studentPhotographsAPageAndSubmitsIt() throws Exception {
        HomeworkCameraActivity camera = openCamera(true);
        // Items 1-6 choice A-D (item 3 two answers), 7-9 true/false: select ID = card item (20100 + item) * 10 + option.
        Set<Long> marks = Set.of(201012L, 201021L, 201031L, 201034L, 201042L, 201053L, 201061L, 201071L, 201082L, 201092L);
        photograph(camera, 201, marks);
        // The camera screen finishing is the sign that the submission went through.
        StandInRule.waitFor("submitted", camera::isFinishing);
        assertEquals("您好,交作业成功!", ShadowToast.getTextOfLatestToast());

        DbInterface.DbHomework submitted = DbInterface.getHomework(302);
        DbInterface.DbHomeworkSubmit submit = DbInterface.getHomeworkSubmit(submitted, 1001);
        // The student's page has two file layers, files 0 and 1, and both are checked against the
        // server.
        List<DbInterface.DbQuestionAnswer> files = submit.answerCardList.get(0).questionAnswerList;
        assertEquals(marks, storedPage("homework_id = 302 and answer_user_id = 1001 and page_no = 1", files.get(0), files.get(1)));
        assertEquals(1, standIn.query("select state from dbuser.t_homework_submit where homework_id = 302 and user_id = 1001").get(0).get("state"));

        // The parent's phone gets the page back from the stand-in, marks and image, and shows it.
        assertTrue(new File(files.get(1).localFile).delete());
        SessionTest.login("p1001", "111111");
        // Waits for a freshly loaded homework object, not the one kept from before, whose layer 1
        // file has downloadFileState 2.
        StandInRule.waitFor("the child's page", () -> DbInterface.getHomework(302) != null && DbInterface.getHomework(302) != submitted
                && DbInterface.getHomeworkSubmit(DbInterface.getHomework(302), 1001).answerCardList.size() == 1
                && DbInterface.getHomeworkSubmit(DbInterface.getHomework(302), 1001).answerCardList.get(0).questionAnswerList.get(1).downloadFileState == 2);
        DbInterface.DbHomeworkAnswerCard card = DbInterface.getHomeworkSubmit(DbInterface.getHomework(302), 1001).answerCardList.get(0);
        Set<Long> read = new HashSet<>();
        for (DbInterface.DbQuestionAnswerLine line : card.questionAnserLineList)
            for (DbInterface.DbQuestionAnswerItem item : line.questionAnserItemList)
                for (DbInterface.DbQuestionAnswerSelect select : item.questionAnserSelectList)
                    if (select.isSelected == 1)
                        read.add(select.questionCardSelectID);
        // The marks the parent's app gets back from the server are exactly the ones that were
        // drawn.
        assertEquals(marks, read);
        homework = HomeworkScreensTest.homeworkList(home.get());
        View row = row(homework, R.id.homeworkItems, R.id.textViewHomeworkName, "Unit 3 exercise");
        // A page that is submitted but not yet graded shows this text in the score column.
        assertEquals("作业已交暂未批改", ((TextView) row.findViewById(R.id.textViewScore)).getText().toString());
        row.findViewById(R.id.seeHomeworkBtn).performClick();
        SeeHomeworkActivity see = Robolectric.buildActivity(SeeHomeworkActivity.class, shadowOf(homework).getNextStartedActivity()).setup().get();
        assertEquals(1, see.homeworkCommitItemList.size());
        assertEquals("第1页", see.homeworkCommitItemList.get(0).get("pageNOStr"));
    }

    @Test
    public void pagesThatAreNotSubmittedAsPhotographed() throws Exception {
        HomeworkCameraActivity camera = openCamera(true);
        // Item 2 left blank: the student is asked, and "取消" sends nothing.
        photograph(camera, 201, Set.of(201012L, 201031L, 201042L, 201053L, 201061L, 201071L, 201082L, 201092L));
        // ProgressDialog is a subclass of AlertDialog, so progress dialogs are skipped and only
        // the question dialog is taken.
        StandInRule.waitFor("confirm dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // No 20102x option is in the set, so the dialog names item 2.
        assertEquals("您好,您有客观题(第2题)可能没有选择答案,请规范填涂再拍照上传,确定要继续交作业吗？", shadowOf(ask).getMessage().toString());
        // The negative button is the "取消" choice, after which nothing may be sent.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // Card 202 belongs to paper 102, so the app rejects the sheet as the wrong one for this
        // homework.
        photograph(camera, 202, Set.of());
        waitForToast("对不起,答题纸不正确,请使用正确答题纸交作业!");
        photograph(camera, 0, Set.of());
        waitForToast("对不起,拍照偏移可能过大,请正常对准二维码和定位码再交作业!");
        // After all three refusals the camera stays open, no page is stored and the submit state
        // is still 0.
        assertFalse(camera.isFinishing());
        assertTrue(standIn.query("select 1 from dbuser.t_question_answer where homework_id = 302 and answer_user_id = 1001").isEmpty());
        assertEquals(0, DbInterface.getHomeworkSubmit(DbInterface.getHomework(302), 1001).state);
    }

    @Test
    public void teacherPhotographsTheAnswerSheetAndItsMarksBecomeTheStandardAnswers() throws Exception {
        seeded = standIn.query("select stand_answer from dbuser.t_question_item where question_paper_id = 101 "
                + "and item_seq <= 9 order by item_seq");
        // Clears the standard answers of items 1-9, so any that are stored later can only come
        // from the photographed sheet.
        standIn.execute("update dbuser.t_question_item set stand_answer = null, has_stand_answer = 0 where question_paper_id = 101 and item_seq <= 9");
        HomeworkCameraActivity camera = openCamera(false);
        // The seeded answers 3,1,4,2,2,1 / 1,0,1; item 5 left blank at first is refused.
        photograph(camera, 201, Set.of(201013L, 201021L, 201034L, 201042L, 201061L, 201071L, 201082L, 201091L));
        // No 20105x option is in the first set, so the upload is refused for item 5 and nothing is
        // stored.
        waitForToast("您好,您有客观题(第5题)没有答案,请规范填涂后再拍照上传答案!");
        assertTrue(standIn.query("select 1 from dbuser.t_question_answer where question_paper_id = 101").isEmpty());

        // Item 5 now gets option 2 (201052); the other marks are unchanged.
        Set<Long> marks = Set.of(201013L, 201021L, 201034L, 201042L, 201052L, 201061L, 201071L, 201082L, 201091L);
        photograph(camera, 201, marks);
        StandInRule.waitFor("uploaded", camera::isFinishing);
        assertEquals("您好,上传答案成功!", ShadowToast.getTextOfLatestToast());
        List<DbInterface.DbQuestionAnswer> files = DbInterface.getMyQuestionPaper(101).answerCardList.get(0).questionAnswerList;
        // The teacher's page has a single file layer.
        assertEquals(marks, storedPage("question_paper_id = 101 and answer_user_id = 3001 and page_no = 1", files.get(0)));
        // Items 1-9 read back equal the seeded answers, and the stand_answer_user_id filter shows
        // that t3001's upload wrote each of them.
        assertEquals(seeded, standIn.query("select stand_answer from dbuser.t_question_item where question_paper_id = 101 "
                + "and item_seq <= 9 and stand_answer_user_id = 3001 order by item_seq"));
    }
}
