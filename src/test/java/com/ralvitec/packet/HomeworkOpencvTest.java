/*
 * Builds a one-page answer card in memory, draws photos of it with AnswerSheetDrawer and runs them
 * through HomeworkOpencv's homework and question-paper parsers, checking the return code and which
 * selects come back marked. setUp fills the flat line, item and select lists through line() and
 * only then hands them with the card to caculateQuestionCardInfo, which builds the card's page
 * list that drawing and parsing read. The last test rebuilds those lists to check how
 * caculateQuestionCardInfo keeps two lines that share a row.
 */
package com.ralvitec.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvitec.common.JlhsApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

/** A photographed answer sheet goes through the app's own OpenCV recognition. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkOpencvTest {
    /**
     * Question paper ID put on the card, the homework, the paper and the drawn QR texts; PAPER + 1
     * makes readable codes whose text does not match.
     */
    private static final long PAPER = 3001;
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * DbQuestionCard and the other records are inner classes, so each is created through this
     * enclosing instance (db.new ...).
     */
    private final DbInterface db = new DbInterface();
    /**
     * Flat lists that line() appends to and caculateQuestionCardInfo groups into the card's pages.
     */
    private final ArrayList<DbInterface.DbQuestionCardLine> lines = new ArrayList<>();
    private final ArrayList<DbInterface.DbQuestionCardItem> items = new ArrayList<>();
    private final ArrayList<DbInterface.DbQuestionCardSelect> selects = new ArrayList<>();
    private DbInterface.DbQuestionCard card;
    private String photo;

    /** One page: choice items 1-3 (A-D, select IDs 11..34), true/false item 4 (41, 42), written item 5. */
    @Before
    public void setUp() {
        JlhsApp.savePath = tmp.getRoot() + "/";
        // drawPhoto throws if imwrite fails, so this folder must exist before any photo is drawn
        // into it.
        assertTrue(new File(JlhsApp.savePath, "homework").mkdir());
        // homeworkID 7 and userID 42 here match homework() and submit().
        photo = JlhsApp.savePath + "homework/answer_7_42_1_1.jpg";
        card = db.new DbQuestionCard();
        card.questionCardID = 501;
        card.cardType = 2;
        card.questionPaperID = PAPER;
        card.pages = 1;
        // Three rows, tops 260, 330 and 400: marks at least 30 px apart, all tops at or above 200,
        // and 400 + 300 = 700 stays inside the 1522 px page.
        line(1, 1, 260, 30, 1, 2, 3);
        line(2, 2, 330, 30, 4);
        line(3, 3, 400, 300, 5);
        DbInterface.caculateQuestionCardInfo(new ArrayList<>(Collections.singletonList(card)), lines, items, selects);
    }

    /**
     * Adds one line and its items and selects. Choice item k starts at x 70 + 220k with options at
     * areaLeft + 40 * seq, so item 2 (k = 1) has A..D centred at x 330, 370, 410, 450 and y 260 +
     * 30 / 2 = 275. Written lines get one full-width item and no selects.
     */
    private void line(int id, int itemType, int top, int height, int... itemSeqs) {
        DbInterface.DbQuestionCardLine line = db.new DbQuestionCardLine();
        line.questionCardLineID = id;
        line.questionCardID = card.questionCardID;
        line.itemType = itemType;
        line.pageNO = 1;
        // begLineNO follows id, and ids grow with areaTop, so the i-th mark from the top pairs
        // with the i-th line.
        line.begLineNO = line.endLineNO = id;
        line.areaLeft = 60;
        line.areaTop = top;
        line.areaWidth = 944;
        line.areaHeight = height;
        lines.add(line);
        for (int k = 0; k < itemSeqs.length; k++) {
            DbInterface.DbQuestionCardItem item = db.new DbQuestionCardItem();
            item.questionCardItemID = item.itemSeq = itemSeqs[k];
            item.questionCardLineID = id;
            item.questionCardID = card.questionCardID;
            item.areaLeft = itemType > 2 ? 60 : 70 + 220 * k;
            item.areaWidth = itemType > 2 ? 944 : 200;
            item.areaTop = top;
            item.areaHeight = height;
            items.add(item);
            // The loop condition also filters by type: four selects (A-D) for choice, two for
            // true/false, none for written lines.
            for (int seq = 1; itemType <= 2 && seq <= (itemType == 1 ? 4 : 2); seq++) {
                DbInterface.DbQuestionCardSelect select = db.new DbQuestionCardSelect();
                // IDs are itemSeq * 10 + seq, e.g. item 2 option D is 24; they stay unique while
                // an item has fewer than 10 options.
                select.questionCardSelectID = item.itemSeq * 10 + seq;
                select.questionCardItemID = item.questionCardItemID;
                select.questionCardID = card.questionCardID;
                select.selectSeq = seq;
                select.areaCenterX = item.areaLeft + 40 * seq;
                select.areaCenterY = top + height / 2;
                selects.add(select);
            }
        }
    }

    private static Set<Long> marks(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** IDs of the selects the recognition set isSelected on, checking each item's flag agrees. */
    private static Set<Long> recognised(List<DbInterface.DbQuestionAnswerLine> answerLines) {
        Set<Long> ids = new HashSet<>();
        for (DbInterface.DbQuestionAnswerLine line : answerLines)
            for (DbInterface.DbQuestionAnswerItem item : line.questionAnserItemList) {
                // An item counts as marked if its selects grew the set; this relies on select IDs
                // being unique across items.
                int before = ids.size();
                for (DbInterface.DbQuestionAnswerSelect select : item.questionAnserSelectList)
                    if (select.isSelected == 1)
                        ids.add(select.questionCardSelectID);
                assertEquals("item " + item.itemSeq, ids.size() > before ? 1 : 0, item.isSelected);
            }
        return ids;
    }

    private DbInterface.DbHomework homework() {
        DbInterface.DbHomework homework = db.new DbHomework();
        homework.homeworkID = 7;
        homework.questionPaperID = PAPER;
        homework.questionCardID = card.questionCardID;
        homework.questionCard = card;
        return homework;
    }

    private DbInterface.DbHomeworkSubmit submit() {
        DbInterface.DbHomeworkSubmit submit = db.new DbHomeworkSubmit();
        submit.homeworkID = 7;
        submit.userID = 42;
        return submit;
    }

    @Test
    public void homeworkPhotoYieldsTheFilledOptions() throws Exception {
        DbInterface.DbHomework homework = homework();
        DbInterface.DbHomeworkSubmit submit = submit();
        // Item 2 gets two marks (A and D) and every choice or true/false item has at least one, so
        // the parse returns 0.
        Set<Long> all = marks(12L, 21L, 24L, 33L, 42L);
        AnswerSheetDrawer.drawPhoto(card, 1, PAPER, all, photo);
        assertEquals(0, HomeworkOpencv.parseHomeworkQuestionCardPage(photo, homework, submit, 1));
        DbInterface.DbHomeworkAnswerCard answerCard = submit.answerCardList.get(0);
        assertEquals(all, recognised(answerCard.questionAnserLineList));
        // Each answer's localFile must name a file that now exists.
        for (DbInterface.DbQuestionAnswer answer : answerCard.questionAnswerList)
            assertTrue(answer.localFile, new File(answer.localFile).isFile());

        // Items 2 and 3 left blank, photographed again for the same submit.
        Set<Long> some = marks(12L, 42L);
        // The second parse reuses the same submit, and answerCard is still the object taken after
        // the first parse, so the new result must land in that card.
        AnswerSheetDrawer.drawPhoto(card, 1, PAPER, some, photo);
        assertEquals(1, HomeworkOpencv.parseHomeworkQuestionCardPage(photo, homework, submit, 1));
        assertEquals(some, recognised(answerCard.questionAnserLineList));
    }

    @Test
    public void questionPaperPhotoYieldsTheFilledOptions() throws Exception {
        DbInterface.DbQuestionPaper paper = db.new DbQuestionPaper();
        paper.questionPaperID = PAPER;
        paper.questionCardID = card.questionCardID;
        paper.questionCard = card;
        // Item 2 again carries two marks (B and C), item 4 is marked right.
        Set<Long> all = marks(11L, 22L, 23L, 34L, 41L);
        AnswerSheetDrawer.drawPhoto(card, 1, PAPER, all, photo);
        assertEquals(0, HomeworkOpencv.parseQuestionPaperQuestionCardPage(photo, paper, 1));
        assertEquals(all, recognised(paper.answerCardList.get(0).questionAnserLineList));
    }

    @Test
    public void otherPapersAndNonSheetsAreRefused() throws Exception {
        Set<Long> all = marks(12L, 21L, 33L, 42L);
        // Codes are readable but name another paper, giving -7.
        AnswerSheetDrawer.drawPhoto(card, 1, PAPER + 1, all, photo);
        assertEquals(-7, HomeworkOpencv.parseHomeworkQuestionCardPage(photo, homework(), submit(), 1));

        // Without a question paper ID no QR codes are drawn, so neither is readable: -5.
        AnswerSheetDrawer.drawPhoto(card, 1, null, all, photo);
        assertEquals(-5, HomeworkOpencv.parseHomeworkQuestionCardPage(photo, homework(), submit(), 1));

        // A plain light sheet on the grey table has no corner marks: -4.
        Mat blank = new Mat(1754, 1240, CvType.CV_8UC3, new Scalar(95, 105, 110));
        Imgproc.rectangle(blank, new Point(80, 90), new Point(1160, 1670), new Scalar(250, 250, 250), -1);
        Imgcodecs.imwrite(photo, blank);
        assertEquals(-4, HomeworkOpencv.parseHomeworkQuestionCardPage(photo, homework(), submit(), 1));
    }

    @Test
    public void aBlockBesideTheLastOneOnItsRowStaysOnThePage() {
        // Row 3 holds the written item 5 and, beside it, a second written block with item 6.
        card.questionCardPageList.clear();
        lines.clear();
        items.clear();
        selects.clear();
        line(1, 1, 260, 30, 1, 2, 3);
        line(3, 3, 400, 300, 5);
        line(4, 3, 400, 300, 6);
        lines.get(2).begLineNO = 3;
        DbInterface.caculateQuestionCardInfo(new ArrayList<>(Collections.singletonList(card)), lines, items, selects);
        DbInterface.DbQuestionCardPage page = card.questionCardPageList.get(0);
        // All three lines stay on the page, in the order they were given.
        assertEquals(3, page.answerLines);
        assertEquals(lines, page.questionCardLineList);
    }
}
