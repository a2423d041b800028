package com.example.thinkpad.jlhsapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.style.FontStyle;
import com.bin.david.form.data.table.TableData;
import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.Transaction;

import java.util.ArrayList;

/**
 * The student's homework analysis, opened from HomeworkActivity's analysis button once
 * GETHOMEWORKITEMCLASSTOTAL has filled the homework's itemClassTotalList (message 402), with the
 * extras "homeworkID" and "userID" (both long).
 *
 * Above the table: the homework name and the student's total (HomeworkActivity's wording). The
 * table has one row per itemClassTotalList entry, in list order (ascending itemSeq): the
 * question's full score, the student's own score, correction result and answer (from the
 * student's submit: answer cards, answer lines, answer items with the same itemSeq), and the
 * class figures the server sent (average, highest score, score rate) plus the share of students
 * marked fully correct. HomeworkCorrectParseActivity is the teacher's version of these figures.
 */
public class HomeworkParseActivity extends AppCompatActivity {
    HomeworkParseActivity selfActivity;
    private int mScreenWidth;

    long homeworkID;
    long userID;
    DbInterface.DbHomework homework;
    DbInterface.DbHomeworkSubmit submit;

    SmartTable table;
    TextView textViewHomeworkName;
    TextView textViewMyScore;

    ArrayList<ParseItem> itemList = new ArrayList<ParseItem>();

    /**
     * One table row, held as display text. The Column field names below must match these names.
     */
    class ParseItem {
        public String columnItemSeq;
        public String columnFullScore;
        public String columnMyScore;
        public String columnMyResult;
        public String columnMyAnswer;
        public String columnAvgScore;
        public String columnMaxScore;
        public String columnScoreRate;
        public String columnCorrectRate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_parse);
        selfActivity = this;

        JlhsApp.addActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView) findViewById(R.id.toolbar_title);
        title.setText(R.string.app_name);
        TextView toolbar_back = (TextView) findViewById(R.id.toolbar_back);
        toolbar_back.setText("<返回");
        toolbar_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selfActivity.finish();
            }
        });

        Intent intent = getIntent();
        homeworkID = intent.getLongExtra("homeworkID", 0);
        userID = intent.getLongExtra("userID", 0);

        // The student's homework list (not the teacher's correct-homework list) holds the
        // homework whose itemClassTotalList GETHOMEWORKITEMCLASSTOTAL just filled.
        homework = DbInterface.getHomework(homeworkID);
        if (homework != null) {
            submit = DbInterface.getHomeworkSubmit(homework, userID);
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;

        textViewHomeworkName = (TextView) findViewById(R.id.textViewHomeworkName);
        textViewMyScore = (TextView) findViewById(R.id.textViewMyScore);
        table = (SmartTable) findViewById(R.id.table);

        initHomeworkParse();
    }

    @Override
    protected void onStart() {
        super.onStart();
        JlhsApp.atomicSetForeground(true);
    }

    /**
     * Fills the two header lines and rebuilds the table from itemClassTotalList and the student's
     * answers.
     */
    public void initHomeworkParse() {
        itemList.clear();

        if (homework == null) {
            textViewHomeworkName.setText("");
            textViewMyScore.setText("对不起,没有找到这份作业!");
        } else {
            textViewHomeworkName.setText(homework.homeworkName);

            // Same wording as the homework list in HomeworkActivity.
            if (submit == null) {
                textViewMyScore.setText("作业未交");
            } else if (submit.state == 2) {
                textViewMyScore.setText("我的得分: " + CommFuncs.floatToString(submit.score)
                        + "/" + CommFuncs.floatToString(homework.fullScore));
            } else if (submit.state == 1) {
                textViewMyScore.setText("作业已交暂未批改");
            } else {
                textViewMyScore.setText("作业未交");
            }

            // Read under the homework read lock, as HomeworkItemActivity does, so a writer cannot
            // change the lists mid-loop.
            Transaction.homeworkLock.readLock().lock();
            try {
                for (int i = 0; i < homework.itemClassTotalList.size(); ++i) {
                    DbInterface.DbHomeworkItemClassTotal total = homework.itemClassTotalList.get(i);

                    ParseItem item = new ParseItem();
                    item.columnItemSeq = "第" + total.itemSeq + "题";
                    item.columnFullScore = CommFuncs.floatToString(total.fullScore);

                    fillMyAnswer(item, total.itemSeq);

                    item.columnAvgScore = CommFuncs.floatToString(total.averageScore);
                    item.columnMaxScore = CommFuncs.floatToString(total.maxScore);
                    // scoreRate is already a percentage (score sum * 100 / (students * full score)).
                    item.columnScoreRate = CommFuncs.floatToString(total.scoreRate) + "%";
                    int corrected = total.correctUsers + total.halfUsers + total.errorUsers;
                    if (corrected > 0)
                        item.columnCorrectRate = CommFuncs.floatToString(total.correctUsers * 100f / corrected) + "%";
                    else
                        item.columnCorrectRate = "-";

                    itemList.add(item);
                }
            } finally {
                Transaction.homeworkLock.readLock().unlock();
            }
        }

        Column<String> columnItemSeq = new Column<>("题号", "columnItemSeq");
        // The question number stays in view while scrolling across the columns.
        columnItemSeq.setFixed(true);
        Column<String> columnFullScore = new Column<>("满分", "columnFullScore");
        Column<String> columnMyScore = new Column<>("我的得分", "columnMyScore");
        Column<String> columnMyResult = new Column<>("批改结果", "columnMyResult");
        Column<String> columnMyAnswer = new Column<>("我的答案", "columnMyAnswer");
        Column<String> columnAvgScore = new Column<>("班级平均分", "columnAvgScore");
        Column<String> columnMaxScore = new Column<>("班级最高分", "columnMaxScore");
        Column<String> columnScoreRate = new Column<>("班级得分率", "columnScoreRate");
        Column<String> columnCorrectRate = new Column<>("班级正确率", "columnCorrectRate");

        TableData<ParseItem> tableData = new TableData<>("作业分析表", itemList,
                columnItemSeq, columnFullScore, columnMyScore, columnMyResult, columnMyAnswer,
                columnAvgScore, columnMaxScore, columnScoreRate, columnCorrectRate);
        table.setTableData(tableData);

        table.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        table.getConfig().setMinTableWidth(mScreenWidth);
        table.getConfig().setShowXSequence(false);
        table.getConfig().setShowYSequence(false);
        table.getConfig().setShowTableTitle(false);
        table.getConfig().setFixedXSequence(true);
        table.setZoom(false);
    }

    /**
     * Fills the student's score, result and answer for question itemSeq from the first answer
     * item with that itemSeq in the student's answer cards (the same search as the teacher's
     * dialogs in HomeworkCorrectParseActivity). Without one the three cells show "-".
     */
    private void fillMyAnswer(ParseItem item, int itemSeq) {
        item.columnMyScore = "-";
        item.columnMyResult = "-";
        item.columnMyAnswer = "-";
        if (submit == null) {
            return;
        }
        for (int j = 0; j < submit.answerCardList.size(); ++j) {
            DbInterface.DbHomeworkAnswerCard answerCard = submit.answerCardList.get(j);
            for (int k = 0; k < answerCard.questionAnserLineList.size(); ++k) {
                DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(k);
                for (int m = 0; m < answerLine.questionAnserItemList.size(); ++m) {
                    DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(m);
                    if (answerItem.itemSeq != itemSeq) {
                        continue;
                    }
                    // isCorrect: 1 correct, 2 wrong, 3 half correct, anything else not corrected.
                    if (answerItem.isCorrect == 1 || answerItem.isCorrect == 2 || answerItem.isCorrect == 3) {
                        item.columnMyScore = CommFuncs.floatToString(answerItem.score);
                        if (answerItem.isCorrect == 1)
                            item.columnMyResult = "正确";
                        else if (answerItem.isCorrect == 2)
                            item.columnMyResult = "错误";
                        else
                            item.columnMyResult = "半对";
                    } else {
                        item.columnMyResult = "暂未批改";
                    }
                    item.columnMyAnswer = answerText(answerLine, answerItem);
                    return;
                }
            }
        }
    }

    /**
     * The student's marks as text: for a choice line (itemType 1) the selected options as letters,
     * selectSeq 1 to 7 giving A to G, comma separated, e.g. "A,C"; for a true/false line
     * (itemType 2) "正确" when option 1 is selected and "错误" for another selected option (the
     * teacher side reads standard answer "1" as 正确). Other items (written answers, kept as
     * images) and unmarked items give "".
     */
    private static String answerText(DbInterface.DbQuestionAnswerLine answerLine, DbInterface.DbQuestionAnswerItem answerItem) {
        boolean[] chosen = new boolean[8];
        for (int n = 0; n < answerItem.questionAnserSelectList.size(); ++n) {
            DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(n);
            if (answerSelect.isSelected != 1) {
                continue;
            }
            if (answerLine.itemType == 2) {
                return answerSelect.selectSeq == 1 ? "正确" : "错误";
            }
            if (answerLine.itemType == 1 && answerSelect.selectSeq >= 1 && answerSelect.selectSeq <= 7) {
                chosen[answerSelect.selectSeq] = true;
            }
        }
        // Letters in option order, whatever the order of the select list.
        StringBuilder sb = new StringBuilder();
        for (int seq = 1; seq <= 7; ++seq) {
            if (chosen[seq]) {
                if (sb.length() > 0)
                    sb.append(',');
                sb.append((char) ('A' + seq - 1));
            }
        }
        return sb.toString();
    }
}
