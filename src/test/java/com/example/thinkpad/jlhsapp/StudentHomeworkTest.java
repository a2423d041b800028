/*
 * Follows student s1001 from the app's start through login until the background downloads have
 * filled Transaction.homeworkList. Homework 302 is still open and carries its question card with
 * the answer lines of each page. Homework 301 is corrected and carries s1001's score, a marked
 * answer page and that page's image, which is downloaded and checked against its checksum.
 */
package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface.DbHomework;
import com.ralvitec.packet.DbInterface.DbHomeworkAnswerCard;
import com.ralvitec.packet.DbInterface.DbHomeworkSubmit;
import com.ralvitec.packet.DbInterface.DbQuestionAnswer;
import com.ralvitec.packet.Transaction;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** s1001's homework list, question cards, corrected answer pages and their images, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StudentHomeworkTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void studentGetsHomeworkCardsAndCorrectedPages() {
        Robolectric.buildActivity(HomePageActivity.class).setup();
        // Setting up the home screen first starts the session that login waits for.
        SessionTest.login("s1001", "123456");
        // Exactly two homeworks are expected, each with its question card and s1001's submit with
        // its answer cards. Submits are keyed by user id as a Long, hence 1001L.
        StandInRule.waitFor("homework with cards and answer cards", () -> {
            if (Transaction.homeworkList.size() != 2) return false;
            for (DbHomework h : Transaction.homeworkList) {
                DbHomeworkSubmit s = h.hashHomeworkSubmit.get(1001L);
                if (h.getQuestionCardState != 2 || s == null || s.getAnswerCardState != 2) return false;
            }
            return true;
        });
        // The list holds 302 first and 301 second.
        DbHomework open = Transaction.homeworkList.get(0), corrected = Transaction.homeworkList.get(1);
        assertEquals(302, open.homeworkID);
        assertEquals(3, open.questionCard.questionCardPageList.get(0).answerLines);
        assertEquals(2, open.questionCard.questionCardPageList.get(1).answerLines);
        // s1001 did not hand in 302, so its submit has no answer cards.
        assertEquals(0, open.hashHomeworkSubmit.get(1001L).answerCardList.size());
        // The homework screen builds one row per held homework.
        assertEquals(2, Robolectric.buildActivity(HomeworkActivity.class).setup().get().homeworkItemList.size());

        DbHomeworkSubmit submit = corrected.hashHomeworkSubmit.get(1001L);
        assertEquals(2, submit.state);
        assertEquals(24f, submit.score, 0f);
        DbHomeworkAnswerCard page = submit.answerCardList.get(0);
        assertEquals(3, page.questionAnswerList.size());
        assertEquals(4, page.questionAnserLineList.size());
        DbQuestionAnswer adjusted = page.questionAnswerList.get(1);
        // The page image downloads separately from its answer card, so it needs its own wait.
        StandInRule.waitFor("the corrected page image", () -> adjusted.downloadFileState == 2);
        assertEquals(JlhsApp.savePath + "homework/answer_301_1001_2_1.jpg", adjusted.localFile);
        assertEquals(adjusted.checkSum, CommFuncs.getFileChecksum(adjusted.localFile));
    }
}
