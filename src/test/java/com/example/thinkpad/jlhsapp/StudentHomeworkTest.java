package com.example.thinkpad.jlhsapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface.DbHomework;
import com.ralvitec.packet.DbInterface.DbHomeworkAnswerCard;
import com.ralvitec.packet.DbInterface.DbHomeworkSubmit;
import com.ralvitec.packet.DbInterface.DbQuestionAnswer;
import com.ralvitec.packet.DbInterface.DbQuestionAnswerItem;
import com.ralvitec.packet.DbInterface.DbQuestionAnswerLine;
import com.ralvitec.packet.DbInterface.DbQuestionAnswerSelect;
import com.ralvitec.packet.HomeworkOpencv;
import com.ralvitec.packet.Transaction;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.AnswerSheets;

/** J8, J10, J11: s1001's homework list, question cards, corrected answer pages and their images, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StudentHomeworkTest {
    @Rule
    public StandInRule standIn = new StandInRule();

    @Test
    public void studentGetsHomeworkCardsAndCorrectedPages() throws Exception {
        Robolectric.buildActivity(HomePageActivity.class).setup();
        SessionTest.login("s1001", "123456");
        StandInRule.waitFor("homework with cards and answer cards", () -> {
            if (Transaction.homeworkList.size() != 2) return false;
            for (DbHomework h : Transaction.homeworkList) {
                DbHomeworkSubmit s = h.hashHomeworkSubmit.get(1001L);
                if (h.getQuestionCardState != 2 || s == null || s.getAnswerCardState != 2) return false;
            }
            return true;
        });
        DbHomework open = Transaction.homeworkList.get(0), corrected = Transaction.homeworkList.get(1);
        assertEquals(302, open.homeworkID);
        assertEquals(3, open.questionCard.questionCardPageList.get(0).answerLines);
        assertEquals(2, open.questionCard.questionCardPageList.get(1).answerLines);
        assertEquals(0, open.hashHomeworkSubmit.get(1001L).answerCardList.size());
        assertEquals(2, Robolectric.buildActivity(HomeworkActivity.class).setup().get().homeworkItemList.size());

        DbHomeworkSubmit submit = corrected.hashHomeworkSubmit.get(1001L);
        assertEquals(2, submit.state);
        assertEquals(24f, submit.score, 0f);
        DbHomeworkAnswerCard page = submit.answerCardList.get(0);
        assertEquals(3, page.questionAnswerList.size());
        assertEquals(4, page.questionAnserLineList.size());
        DbQuestionAnswer adjusted = page.questionAnswerList.get(1);
        StandInRule.waitFor("the corrected page image", () -> adjusted.downloadFileState == 2);
        assertEquals(JlhsApp.savePath + "homework/answer_301_1001_2_1.jpg", adjusted.localFile);
        assertEquals(adjusted.checkSum, CommFuncs.getFileChecksum(adjusted.localFile));
        for (int answerType = 2; answerType <= 3; answerType++) {
            Intent intent = new Intent(JlhsApp.getContext(), SeeHomeworkActivity.class).putExtra("processType", 1)
                    .putExtra("homeworkID", 301L).putExtra("userID", 1001L).putExtra("answerType", answerType);
            assertEquals(1, Robolectric.buildActivity(SeeHomeworkActivity.class, intent).setup().get().homeworkCommitItemList.size());
        }

        // The card's geometry is what the app's recogniser reads: a sheet drawn from it, options marked.
        Set<Long> marked = Set.of(201013L, 201021L, 201054L, 201071L, 201082L);
        String photo = JlhsApp.savePath + "homework/photo_302_1.jpg";
        ImageIO.write(AnswerSheets.photo(AnswerSheets.drawSheet(StandInRule.standIn().db(), 201, 1, marked, Map.of())), "jpg", new File(photo));
        assertEquals(1, HomeworkOpencv.parseHomeworkQuestionCardPage(photo, open, open.hashHomeworkSubmit.get(1001L), 1));
        Set<Long> read = new HashSet<>();
        for (DbQuestionAnswerLine line : open.hashHomeworkSubmit.get(1001L).answerCardList.get(0).questionAnserLineList)
            for (DbQuestionAnswerItem item : line.questionAnserItemList)
                for (DbQuestionAnswerSelect select : item.questionAnserSelectList)
                    if (select.isSelected == 1) read.add(select.questionCardSelectID);
        assertEquals(marked, read);
    }
}
