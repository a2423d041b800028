/*
 * Shows grading statistics for one homework in a single SmartTable with three switchable views: a
 * whole-homework summary, one row per student submission, and one row per question. onCreate loads
 * the homework record once and wires three tab labels. Each label sets m_curParseFlag and rebuilds
 * the shared table through initHomeworkAllParse, initHomeworkStudentParse or
 * initHomeworkItemParse; the summary view is shown first. Tapping certain cells opens a dialog
 * that lists the students behind a number. Each such dialog walks homework.homeworkSubmitList
 * again, keeps the submissions that meet a score or answer condition, and shows their names and
 * student IDs in its own small table. Click handlers find their row by position, so they depend on
 * allList and itemList keeping the same order as the rows on screen.
 */
package com.example.thinkpad.jlhsapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.style.FontStyle;
import com.bin.david.form.data.table.TableData;
import com.bin.david.form.listener.OnColumnItemClickListener;
import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;

import java.util.ArrayList;

/**
 * Expects to be started with a long extra named homeworkID. Every table and dialog here reads the
 * homework object that onCreate loads for that id, so nothing can be shown before onCreate has
 * run.
 */
public class HomeworkCorrectParseActivity extends AppCompatActivity {
    /**
     * Lets the anonymous listeners reach the activity. It is assigned in onCreate before any
     * listener is registered, so it is set by the time a click can arrive.
     */
    HomeworkCorrectParseActivity selfActivity;
    /**
     * Width of the display in physical pixels. Every table, main or dialog, uses it as its minimum
     * width so the columns stretch across the screen.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Id taken from the launching Intent. It is 0 when the caller did not put the extra.
     */
    long homeworkID;
    /**
     * Loaded once in onCreate and never reloaded in this class, so all three views and every
     * dialog show the data as it was when the activity opened.
     */
    DbInterface.DbHomework homework;

    /**
     * The one table the three tabs share. Each init method replaces its data and reapplies the
     * same display settings, because switching tabs reuses this view.
     */
    SmartTable table;
    /**
     * Tab labels for the summary, per-student and per-question views. The active one is colored
     * blue and the other two black.
     */
    TextView textViewAllParse;
    TextView textViewStudentParse;
    TextView textViewQuestionParse;

    /**
     * Which view is active: 1 summary, 2 students, 3 questions. The tab handlers compare against
     * it so that tapping the active tab again does not rebuild the table. It holds the field
     * default 0 until onCreate sets it to 1.
     */
    int m_curParseFlag;

    /**
     * Row lists are fields, not locals. The main table is given these lists directly, and the
     * question view's click handlers index itemList by row position. Each init method clears its
     * own list before refilling, so switching views repeatedly does not pile up duplicate rows.
     */
    ArrayList<HomeworkParseAll> allList = new ArrayList<HomeworkParseAll>();
    ArrayList<HomeworkParseStudent> studentList = new ArrayList<HomeworkParseStudent>();
    ArrayList<HomeworkParseItem> itemList = new ArrayList<HomeworkParseItem>();

    /**
     * One summary row: a label and its already formatted value. The field names name and value
     * must match the field-name strings passed to the Columns in initHomeworkAllParse.
     */
    class HomeworkParseAll{
        public String name;
        public String value;
    }

    /**
     * Row type for every student-list dialog. Only column1 (student name) and column2 (student ID)
     * are filled and shown; the dialogs bind them by the strings "column1" and "column2", so
     * renaming a field silently empties that column.
     */
    class DlgTableLine{
        public String column1;
        public String column2;
        public String column3;
        public String column4;
    }

    /**
     * One row of the per-student view. Every field is a display string because the table shows it
     * as-is. The field names must match the strings given to the Columns in
     * initHomeworkStudentParse.
     */
    class HomeworkParseStudent{
        public String studentName;
        public String studentID;
        public String submitTime;
        public String score;
    }

    /**
     * One row of the per-question view. It holds a few raw numbers for the click handlers plus
     * display strings for every column; the display strings are bound to Columns by their field
     * names.
     */
    class HomeworkParseItem{
        /**
         * Question number, kept numeric so the dialogs can match it against answerItem.itemSeq
         * inside each submission.
         */
        public int itemSeq;
        /**
         * Raw float scores, kept beside the formatted strings because the full, max and min
         * dialogs compare each answer's score to these with ==. A value parsed back from formatted
         * text might not compare equal.
         */
        public float fullScore;
        public float maxScore;
        public float minScore;

        /**
         * Question label. For example, itemSeq 3 becomes "第3题".
         */
        public String columnItemSeq;
        /**
         * Standard answer for display: option letters such as "A,C" for itemType 1, 正确 or 错误 for
         * itemType 2, and empty text otherwise. It stays null when an itemType 1 answer holds no
         * option number from 1 to 7.
         */
        public String columnAnswer;

        /**
         * Per-option counts, copied as text from total.aStudents through total.gStudents. Tapping
         * one opens the option dialog with selectSeq 1 for A through 7 for G.
         */
        public String columnAStudents;
        public String columnBStudents;
        public String columnCStudents;
        public String columnDStudents;
        public String columnEStudents;
        public String columnFStudents;
        public String columnGStudents;

        /**
         * Remaining per-question figures as text. Floats go through CommFuncs.floatToString and
         * counts through string concatenation.
         */
        public String columnFullScore;
        public String columnMaxScore;
        public String columnMinScore;
        public String columnAvgScore;
        public String columnCorrectUsers;
        public String columnHalfUsers;
        public String columnErrorUsers;
        public String columnScoreRate;
        public String columnLoseRate;
        public String columnFullStudents;
        public String columnZeroStudents;
        public String columnFullRate;
        public String columnZeroRate;
    }


    /**
     * The order of steps matters here. setContentView must run before any findViewById, and
     * homework must be loaded before the closing initHomeworkAllParse call, because that call and
     * every later handler read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_correct_parse);
        selfActivity = this;

        JlhsApp.addActivity(this);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar) ;
        setSupportActionBar(toolbar);
        // Turns off the action bar's own title, so the app name appears only through the
        // toolbar_title TextView set below.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView title = (TextView)findViewById(R.id.toolbar_title);
        title.setText(R.string.app_name);
        // The back label just finishes this activity, which returns to whichever screen started
        // it.
        TextView toolbar_back = (TextView)findViewById(R.id.toolbar_back);
        toolbar_back.setText("<返回");
        toolbar_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selfActivity.finish();
            }
        });

        Intent intent = getIntent();
        // Falls back to 0 when the extra is missing.
        this.homeworkID = intent.getLongExtra("homeworkID", 0);

        // The single data load for this screen. Every view, handler and dialog below reads this
        // object.
        homework = DbInterface.getCorrectHomework(homeworkID);

        // Display size in pixels. Only the width is used, as the minimum table width.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        table = (SmartTable)findViewById(R.id.table);
        textViewAllParse = (TextView)findViewById(R.id.textViewAllParse);
        textViewStudentParse = (TextView)findViewById(R.id.textViewStudentParse);
        textViewQuestionParse = (TextView)findViewById(R.id.textViewQuestionParse);
        // Summary tab. It acts only when another view is active: it sets the flag to 1, recolors
        // all three labels so that only this one is blue, then rebuilds the table.
        textViewAllParse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( m_curParseFlag != 1 ){
                    m_curParseFlag = 1;
                    textViewAllParse.setTextColor(getResources().getColor(R.color.blue));
                    textViewStudentParse.setTextColor(getResources().getColor(R.color.black));
                    textViewQuestionParse.setTextColor(getResources().getColor(R.color.black));

                    initHomeworkAllParse();
                }
            }
        });
        // Per-student tab. Same pattern with flag 2; tapping it while it is already active leaves
        // the table untouched.
        textViewStudentParse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( m_curParseFlag != 2 ){
                    m_curParseFlag = 2;
                    textViewAllParse.setTextColor(getResources().getColor(R.color.black));
                    textViewStudentParse.setTextColor(getResources().getColor(R.color.blue));
                    textViewQuestionParse.setTextColor(getResources().getColor(R.color.black));

                    initHomeworkStudentParse();
                }
            }
        });
        // Per-question tab. Same pattern with flag 3; the rebuild recomputes itemList and all of
        // its column listeners.
        textViewQuestionParse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( m_curParseFlag != 3 ){
                    m_curParseFlag = 3;
                    textViewAllParse.setTextColor(getResources().getColor(R.color.black));
                    textViewStudentParse.setTextColor(getResources().getColor(R.color.black));
                    textViewQuestionParse.setTextColor(getResources().getColor(R.color.blue));

                    initHomeworkItemParse();
                }
            }
        });

        // The flag is set to 1 to match the summary view built next, so tapping the summary label
        // first does nothing until another tab has been chosen.
        m_curParseFlag = 1;
        initHomeworkAllParse();
    }

    /**
     * Lists students whose corrected submission score equals homework.maxScore exactly, using
     * float ==. Submissions with isHasCorrected other than 1 are left out even if their score
     * field matches. It is opened by tapping summary row 1.
     */
    public void showAllParseMaxScoreDlg(){
        // The OK button has a null listener, so tapping it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置对话框的标题
        builder.setPositiveButton("确定", null).setTitle("最高分学生").create();

        LayoutInflater inflater = getLayoutInflater();
        // Inflated fresh on every call with no parent, so each dialog gets its own SmartTable and
        // never shares a table with another dialog.
        View layout = inflater.inflate(R.layout.homework_correctparse_dlg, null);

        SmartTable correctParseDlgtable = (SmartTable)layout.findViewById(R.id.correctParseDlgtable);

        // create table
        ArrayList<HomeworkCorrectParseActivity.DlgTableLine> lineList = new ArrayList<HomeworkCorrectParseActivity.DlgTableLine>();
        // Rows follow homeworkSubmitList order. For example, with maxScore 95 and corrected scores
        // 95, 80 and 95, the dialog lists the first and third students.
        for(int i = 0; i < homework.homeworkSubmitList.size(); ++i){
            DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);
            if( homeworkSubmit.isHasCorrected == 1 && homeworkSubmit.score == homework.maxScore) {
                HomeworkCorrectParseActivity.DlgTableLine line = new HomeworkCorrectParseActivity.DlgTableLine();
                line.column1 = homeworkSubmit.userName;
                line.column2 = homeworkSubmit.studentID;
                lineList.add(line);
            }
        }
        // The second argument names the DlgTableLine field each column reads: name in the first
        // column, student ID in the second.
        Column<String> columnStudentName = new Column<>("姓名", "column1");
        Column<String> columnStudentID = new Column<>("学号", "column2");

        // The table reads its rows while the dialog is up, so each dialog hands it a copy: lineList
        // is cleared right after show().
        TableData<HomeworkCorrectParseActivity.DlgTableLine> tableData = new TableData<>("对话框表", new ArrayList<>(lineList), columnStudentName, columnStudentID);
        correctParseDlgtable.setTableData(tableData);

        // Display settings match the main table: content text size 50 in blue, at least screen
        // width, no row or column numbering, no title, zoom off.
        correctParseDlgtable.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        correctParseDlgtable.getConfig().setMinTableWidth(mScreenWidth);
        correctParseDlgtable.getConfig().setShowXSequence(false);
        correctParseDlgtable.getConfig().setShowYSequence(false);
        correctParseDlgtable.getConfig().setShowTableTitle(false);
        correctParseDlgtable.getConfig().setFixedXSequence(true);  //序列是否固定
        correctParseDlgtable.setZoom(false);

        // Lets the user dismiss the dialog with back or an outside tap, as well as with OK.
        builder.setCancelable(true);
        builder.setView(layout);
        // show() builds the dialog from the builder's current state, so it includes the view set
        // just above.
        builder.show();

        lineList.clear();
    }

    /**
     * Same as the max-score dialog but matches homework.minScore exactly, again only for corrected
     * submissions. It is opened by tapping summary row 2.
     */
    public void showAllParseMinScoreDlg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置对话框的标题
        builder.setPositiveButton("确定", null).setTitle("最低分学生").create();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.homework_correctparse_dlg, null);

        SmartTable correctParseDlgtable = (SmartTable)layout.findViewById(R.id.correctParseDlgtable);

        // create table
        ArrayList<HomeworkCorrectParseActivity.DlgTableLine> lineList = new ArrayList<HomeworkCorrectParseActivity.DlgTableLine>();
        for(int i = 0; i < homework.homeworkSubmitList.size(); ++i){
            DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);
            // For example, with minScore 40 and corrected scores 40, 55 and 40, two students are
            // listed. An uncorrected submission is never listed, whatever its score field holds.
            if( homeworkSubmit.isHasCorrected == 1 && homeworkSubmit.score == homework.minScore) {
                HomeworkCorrectParseActivity.DlgTableLine line = new HomeworkCorrectParseActivity.DlgTableLine();
                line.column1 = homeworkSubmit.userName;
                line.column2 = homeworkSubmit.studentID;
                lineList.add(line);
            }
        }
        Column<String> columnStudentName = new Column<>("姓名", "column1");
        Column<String> columnStudentID = new Column<>("学号", "column2");

        TableData<HomeworkCorrectParseActivity.DlgTableLine> tableData = new TableData<>("对话框表", new ArrayList<>(lineList), columnStudentName, columnStudentID);
        correctParseDlgtable.setTableData(tableData);

        // Same display settings as the main table and the other dialogs.
        correctParseDlgtable.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        correctParseDlgtable.getConfig().setMinTableWidth(mScreenWidth);
        correctParseDlgtable.getConfig().setShowXSequence(false);
        correctParseDlgtable.getConfig().setShowYSequence(false);
        correctParseDlgtable.getConfig().setShowTableTitle(false);
        correctParseDlgtable.getConfig().setFixedXSequence(true);  //序列是否固定
        correctParseDlgtable.setZoom(false);

        builder.setCancelable(true);
        builder.setView(layout);
        builder.show();

        lineList.clear();
    }

    /**
     * Lists corrected submissions whose score equals homework.fullScore exactly. It is opened from
     * summary row 6, the full-score headcount, not from row 0, which shows the full score itself.
     */
    public void showAllParseFullScoreDlg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置对话框的标题
        builder.setPositiveButton("确定", null).setTitle("满分学生").create();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.homework_correctparse_dlg, null);

        SmartTable correctParseDlgtable = (SmartTable)layout.findViewById(R.id.correctParseDlgtable);

        // create table
        ArrayList<HomeworkCorrectParseActivity.DlgTableLine> lineList = new ArrayList<HomeworkCorrectParseActivity.DlgTableLine>();
        for(int i = 0; i < homework.homeworkSubmitList.size(); ++i){
            DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);
            // The match is exact. With fullScore 100, a corrected score of 99.5 is not listed.
            if( homeworkSubmit.isHasCorrected == 1 && homeworkSubmit.score == homework.fullScore) {
                HomeworkCorrectParseActivity.DlgTableLine line = new HomeworkCorrectParseActivity.DlgTableLine();
                line.column1 = homeworkSubmit.userName;
                line.column2 = homeworkSubmit.studentID;
                lineList.add(line);
            }
        }
        Column<String> columnStudentName = new Column<>("姓名", "column1");
        Column<String> columnStudentID = new Column<>("学号", "column2");

        TableData<HomeworkCorrectParseActivity.DlgTableLine> tableData = new TableData<>("对话框表", new ArrayList<>(lineList), columnStudentName, columnStudentID);
        correctParseDlgtable.setTableData(tableData);

        // Same display settings as every other table here.
        correctParseDlgtable.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        correctParseDlgtable.getConfig().setMinTableWidth(mScreenWidth);
        correctParseDlgtable.getConfig().setShowXSequence(false);
        correctParseDlgtable.getConfig().setShowYSequence(false);
        correctParseDlgtable.getConfig().setShowTableTitle(false);
        correctParseDlgtable.getConfig().setFixedXSequence(true);  //序列是否固定
        correctParseDlgtable.setZoom(false);

        builder.setCancelable(true);
        builder.setView(layout);
        builder.show();

        lineList.clear();

    }

    /**
     * Lists corrected submissions whose score is exactly 0. It is opened from summary row 7, the
     * zero-score headcount.
     */
    public void showAllParseZeroScoreDlg(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置对话框的标题
        builder.setPositiveButton("确定", null).setTitle("零分学生").create();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.homework_correctparse_dlg, null);

        SmartTable correctParseDlgtable = (SmartTable)layout.findViewById(R.id.correctParseDlgtable);

        // create table
        ArrayList<HomeworkCorrectParseActivity.DlgTableLine> lineList = new ArrayList<HomeworkCorrectParseActivity.DlgTableLine>();
        for(int i = 0; i < homework.homeworkSubmitList.size(); ++i){
            DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);
            // The isHasCorrected check keeps submissions that have not been graded out of this
            // list, even if their score field holds 0.
            if( homeworkSubmit.isHasCorrected == 1 && homeworkSubmit.score == 0) {
                HomeworkCorrectParseActivity.DlgTableLine line = new HomeworkCorrectParseActivity.DlgTableLine();
                line.column1 = homeworkSubmit.userName;
                line.column2 = homeworkSubmit.studentID;
                lineList.add(line);
            }
        }
        Column<String> columnStudentName = new Column<>("姓名", "column1");
        Column<String> columnStudentID = new Column<>("学号", "column2");

        TableData<HomeworkCorrectParseActivity.DlgTableLine> tableData = new TableData<>("对话框表", new ArrayList<>(lineList), columnStudentName, columnStudentID);
        correctParseDlgtable.setTableData(tableData);

        // Same display settings as every other table here.
        correctParseDlgtable.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        correctParseDlgtable.getConfig().setMinTableWidth(mScreenWidth);
        correctParseDlgtable.getConfig().setShowXSequence(false);
        correctParseDlgtable.getConfig().setShowYSequence(false);
        correctParseDlgtable.getConfig().setShowTableTitle(false);
        correctParseDlgtable.getConfig().setFixedXSequence(true);  //序列是否固定
        correctParseDlgtable.setZoom(false);

        builder.setCancelable(true);
        builder.setView(layout);
        builder.show();

        lineList.clear();
    }

    /**
     * Builds the ten summary rows from homework's overall fields. Row order is fixed: 0 full
     * score, 1 highest, 2 lowest, 3 average, 4 score rate, 5 loss rate, 6 full-score count, 7
     * zero-score count, 8 full-score rate, 9 zero-score rate. The click handler below relies on
     * those positions.
     */
    public void initHomeworkAllParse(){
        // Required because allList is reused. Without it, switching to another view and back would
        // append a second set of ten rows.
        allList.clear();

        HomeworkParseAll all = new HomeworkParseAll();
        all.name = "满分";
        // Float values go through CommFuncs.floatToString. Counts further down use string
        // concatenation instead.
        all.value = CommFuncs.floatToString(homework.fullScore);
        allList.add(all);

        all = new HomeworkParseAll();
        all.name = "最高分";
        all.value = CommFuncs.floatToString( homework.maxScore );
        allList.add(all);

        all = new HomeworkParseAll();
        all.name = "最低分";
        all.value = CommFuncs.floatToString(homework.minScore);
        allList.add(all);

        all = new HomeworkParseAll();
        all.name = "平均分";
        all.value = CommFuncs.floatToString(homework.averageScore);
        allList.add(all);

        all = new HomeworkParseAll();
        all.name = "得分率";
        all.value = CommFuncs.floatToString(homework.scoreRate);
        allList.add(all);

        all = new HomeworkParseAll();
        all.name = "失分率";
        all.value = CommFuncs.floatToString(homework.lossRate);
        allList.add(all);

        all = new HomeworkParseAll();
        all.name = "满分人数";
        // String concatenation turns the count into plain text without the float formatting used
        // for scores and rates.
        all.value = ""+homework.fullScoreStudents;
        allList.add(all);

        all = new HomeworkParseAll();
        all.name = "零分人数";
        all.value = ""+homework.zeroScoreStudents;
        allList.add(all);

        all = new HomeworkParseAll();
        all.name = "满分率";
        all.value = CommFuncs.floatToString(homework.fullScoreRate);
        allList.add(all);

        all = new HomeworkParseAll();
        all.name = "零分率";
        all.value = CommFuncs.floatToString(homework.zeroScoreRate);
        allList.add(all);

        // The strings "name" and "value" are the HomeworkParseAll field names each column reads.
        Column<String> columnName = new Column<>("类型", "name");
        Column<String> columnValue = new Column<>("值", "value");

        // Only the value column reacts to taps, and position is used as the row index into
        // allList. Rows 1, 2, 6 and 7 open the max, min, full-score and zero-score dialogs; taps
        // on every other row do nothing. Inserting or reordering rows above shifts which dialog
        // opens.
        columnValue.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                if( position == 1 )
                    showAllParseMaxScoreDlg();
                else if( position == 2 )
                    showAllParseMinScoreDlg();
                else if( position == 6 )
                    showAllParseFullScoreDlg();
                else if( position == 7 )
                    showAllParseZeroScoreDlg();
            }
        });
        // allList is handed over directly, not copied. It is next changed only when this method
        // clears it, just before building new table data.
        TableData<HomeworkParseAll> tableData = new TableData<>("整体分析表", allList, columnName, columnValue);
        table.setTableData(tableData);

        // The config is reapplied on every view switch because all three views share this table.
        table.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        table.getConfig().setMinTableWidth(mScreenWidth);
        table.getConfig().setShowXSequence(false);
        table.getConfig().setShowYSequence(false);
        table.getConfig().setShowTableTitle(false);
        table.getConfig().setFixedXSequence(true);  //序列是否固定
        table.setZoom(false);
    }

    /**
     * Builds one row per submission in homeworkSubmitList order, including students who have not
     * handed the homework in.
     */
    public void initHomeworkStudentParse(){
        studentList.clear();

        for(int i = 0; i < homework.homeworkSubmitList.size(); ++i){
            DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);

            HomeworkParseStudent student = new HomeworkParseStudent();
            student.studentName = homeworkSubmit.userName;
            student.studentID = homeworkSubmit.studentID;

            // State 0 is shown as not submitted, with a single space in the score cell rather than
            // a grade.
            if( homeworkSubmit.state == 0 ){
                student.submitTime = "未交作业";
                student.score = " ";
            }
            else{
                // Keeps the 11 characters at indices 5 to 15. For any other state, submitTime must
                // be non-null and at least 16 characters long, or substring throws
                // StringIndexOutOfBoundsException.
                student.submitTime = homeworkSubmit.submitTime.substring(5,16);
                // Only graded submissions show a number; handed in but ungraded ones show 暂未批改 in
                // the score column.
                if( homeworkSubmit.isHasCorrected == 1)
                    student.score = CommFuncs.floatToString(homeworkSubmit.score);
                else
                    student.score = "暂未批改";
            }

            studentList.add( student );
        }

        // Name and ID are marked fixed so they stay visible while the time and score columns
        // scroll sideways.
        Column<String> columnStudentName = new Column<>("姓名", "studentName");
        columnStudentName.setFixed(true);
        Column<String> columnStudentID = new Column<>("学号", "studentID");
        columnStudentID.setFixed(true);
        Column<String> columnSubmitTime = new Column<>("交作业时间", "submitTime");
        Column<String> columnScore = new Column<>("得分", "score");

        // studentList is passed directly. Like allList, it is only cleared when this method runs
        // again.
        TableData<HomeworkParseStudent> tableData = new TableData<>("个人分析表", studentList, columnStudentName, columnStudentID, columnSubmitTime, columnScore);
        table.setTableData(tableData);

        // Same display settings as the other views of this table.
        table.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        table.getConfig().setMinTableWidth(mScreenWidth);
        table.getConfig().setShowXSequence(false);
        table.getConfig().setShowYSequence(false);
        table.getConfig().setShowTableTitle(false);
        table.getConfig().setFixedXSequence(true);  //序列是否固定
        table.setZoom(false);
    }

    /**
     * Lists students who selected option selectSeq (1 for A through 7 for G) on question itemSeq.
     * It does not check isHasCorrected, so ungraded submissions count too.
     */
    public void showItemParseSelectStudentsDlg(final int itemSeq, final int selectSeq){
        // The title defaults to option A, so selectSeq 1 and any value outside 2 to 7 both get the
        // A title. For example, (4, 3) gives "第4题选C学生".
        String title = "第"+itemSeq + "题选A学生";
        if( selectSeq == 2 )
            title = "第"+itemSeq + "题选B学生";
        else if( selectSeq == 3 )
            title = "第"+itemSeq + "题选C学生";
        else if( selectSeq == 4 )
            title = "第"+itemSeq + "题选D学生";
        else if( selectSeq == 5 )
            title = "第"+itemSeq + "题选E学生";
        else if( selectSeq == 6 )
            title = "第"+itemSeq + "题选F学生";
        else if( selectSeq == 7 )
            title = "第"+itemSeq + "题选G学生";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置对话框的标题
        builder.setPositiveButton("确定", null).setTitle(title).create();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.homework_correctparse_dlg, null);

        SmartTable correctParseDlgtable = (SmartTable)layout.findViewById(R.id.correctParseDlgtable);

        // create table
        ArrayList<HomeworkCorrectParseActivity.DlgTableLine> lineList = new ArrayList<HomeworkCorrectParseActivity.DlgTableLine>();
        // For each submission, search its answer cards, then lines, then items for the first item
        // whose itemSeq matches. Only that first match is used, so each student appears at most
        // once. Submissions without the question add nothing.
        for(int i = 0; i < homework.homeworkSubmitList.size(); ++i){
            DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);

            // Set once the question is found. Every loop condition tests it, so the card and line
            // loops stop as soon as the item loop breaks.
            boolean flags = false;
            for(int j = 0; j < homeworkSubmit.answerCardList.size() && !flags; ++j) {
                DbInterface.DbHomeworkAnswerCard answerCard = homeworkSubmit.answerCardList.get(j);

                for (int ii = 0; ii < answerCard.questionAnserLineList.size() && !flags; ++ii) {
                    DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(ii);

                    for (int jj = 0; jj < answerLine.questionAnserItemList.size() && !flags; ++jj) {
                        DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(jj);
                        // The first item with this number decides for the whole submission, even
                        // if a later card or line repeats the number.
                        if (answerItem.itemSeq == itemSeq) {
                            flags = true;
                            //作业中有这道题
                            for (int kk = 0; kk < answerItem.questionAnserSelectList.size(); kk++) {
                                DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(kk);
                                if( answerSelect.selectSeq == selectSeq ){
                                    if( answerSelect.isSelected == 1){
                                        HomeworkCorrectParseActivity.DlgTableLine line = new HomeworkCorrectParseActivity.DlgTableLine();
                                        line.column1 = homeworkSubmit.userName;
                                        line.column2 = homeworkSubmit.studentID;
                                        lineList.add(line);
                                    }
                                    break;
                                }
                            }
                            // Leaves the item loop. The flag then ends the line and card loops.
                            break;
                        }
                    }
                }
            }
        }

        // Columns bind to DlgTableLine.column1 and column2, as in every dialog.
        Column<String> columnStudentName = new Column<>("姓名", "column1");
        Column<String> columnStudentID = new Column<>("学号", "column2");

        TableData<HomeworkCorrectParseActivity.DlgTableLine> tableData = new TableData<>("对话框表", new ArrayList<>(lineList), columnStudentName, columnStudentID);
        correctParseDlgtable.setTableData(tableData);

        // Same display settings as the other dialogs.
        correctParseDlgtable.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        correctParseDlgtable.getConfig().setMinTableWidth(mScreenWidth);
        correctParseDlgtable.getConfig().setShowXSequence(false);
        correctParseDlgtable.getConfig().setShowYSequence(false);
        correctParseDlgtable.getConfig().setShowTableTitle(false);
        correctParseDlgtable.getConfig().setFixedXSequence(true);  //序列是否固定
        correctParseDlgtable.setZoom(false);

        builder.setCancelable(true);
        builder.setView(layout);
        builder.show();

        lineList.clear();
    }

    /**
     * Lists students whose answer to question itemSeq has isCorrect above 0 and a score exactly
     * equal to fullScore. fullScore comes from the tapped row's raw HomeworkParseItem.fullScore.
     */
    public void showItemParseFullScoreStudentsDlg(final int itemSeq, final float fullScore){
        String title = "第"+itemSeq + "题满分学生";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置对话框的标题
        builder.setPositiveButton("确定", null).setTitle(title).create();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.homework_correctparse_dlg, null);

        SmartTable correctParseDlgtable = (SmartTable)layout.findViewById(R.id.correctParseDlgtable);

        // create table
        ArrayList<HomeworkCorrectParseActivity.DlgTableLine> lineList = new ArrayList<HomeworkCorrectParseActivity.DlgTableLine>();
        for(int i = 0; i < homework.homeworkSubmitList.size(); ++i){
            DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);

            // Same nested search as the option dialog: only the first item with this itemSeq in
            // each submission is checked.
            boolean flags = false;
            for(int j = 0; j < homeworkSubmit.answerCardList.size() && !flags; ++j) {
                DbInterface.DbHomeworkAnswerCard answerCard = homeworkSubmit.answerCardList.get(j);

                for (int ii = 0; ii < answerCard.questionAnserLineList.size() && !flags; ++ii) {
                    DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(ii);

                    for (int jj = 0; jj < answerLine.questionAnserItemList.size() && !flags; ++jj) {
                        DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(jj);
                        if (answerItem.itemSeq == itemSeq) {
                            flags = true;
                            //作业中有这道题
                            if( answerItem.isCorrect > 0 && answerItem.score == fullScore ){
                                HomeworkCorrectParseActivity.DlgTableLine line = new HomeworkCorrectParseActivity.DlgTableLine();
                                line.column1 = homeworkSubmit.userName;
                                line.column2 = homeworkSubmit.studentID;
                                lineList.add(line);
                            }
                            break;
                        }
                    }
                }
            }
        }

        Column<String> columnStudentName = new Column<>("姓名", "column1");
        Column<String> columnStudentID = new Column<>("学号", "column2");

        TableData<HomeworkCorrectParseActivity.DlgTableLine> tableData = new TableData<>("对话框表", new ArrayList<>(lineList), columnStudentName, columnStudentID);
        correctParseDlgtable.setTableData(tableData);

        // Same display settings as the other dialogs.
        correctParseDlgtable.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        correctParseDlgtable.getConfig().setMinTableWidth(mScreenWidth);
        correctParseDlgtable.getConfig().setShowXSequence(false);
        correctParseDlgtable.getConfig().setShowYSequence(false);
        correctParseDlgtable.getConfig().setShowTableTitle(false);
        correctParseDlgtable.getConfig().setFixedXSequence(true);  //序列是否固定
        correctParseDlgtable.setZoom(false);

        builder.setCancelable(true);
        builder.setView(layout);
        builder.show();

        lineList.clear();

    }

    /**
     * Lists students whose answer to question itemSeq has isCorrect above 0 and a score of exactly
     * 0. No extra score parameter is needed because the target is always 0.
     */
    public void showItemParseZeroScoreStudentsDlg(final int itemSeq){
        String title = "第"+itemSeq + "题零分学生";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置对话框的标题
        builder.setPositiveButton("确定", null).setTitle(title).create();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.homework_correctparse_dlg, null);

        SmartTable correctParseDlgtable = (SmartTable)layout.findViewById(R.id.correctParseDlgtable);

        // create table
        ArrayList<HomeworkCorrectParseActivity.DlgTableLine> lineList = new ArrayList<HomeworkCorrectParseActivity.DlgTableLine>();
        for(int i = 0; i < homework.homeworkSubmitList.size(); ++i){
            DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);

            boolean flags = false;
            for(int j = 0; j < homeworkSubmit.answerCardList.size() && !flags; ++j) {
                DbInterface.DbHomeworkAnswerCard answerCard = homeworkSubmit.answerCardList.get(j);

                for (int ii = 0; ii < answerCard.questionAnserLineList.size() && !flags; ++ii) {
                    DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(ii);

                    for (int jj = 0; jj < answerLine.questionAnserItemList.size() && !flags; ++jj) {
                        DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(jj);
                        if (answerItem.itemSeq == itemSeq) {
                            flags = true;
                            //作业中有这道题
                            if( answerItem.isCorrect > 0 && answerItem.score == 0){
                                HomeworkCorrectParseActivity.DlgTableLine line = new HomeworkCorrectParseActivity.DlgTableLine();
                                line.column1 = homeworkSubmit.userName;
                                line.column2 = homeworkSubmit.studentID;
                                lineList.add(line);
                            }
                            break;
                        }
                    }
                }
            }
        }

        Column<String> columnStudentName = new Column<>("姓名", "column1");
        Column<String> columnStudentID = new Column<>("学号", "column2");

        TableData<HomeworkCorrectParseActivity.DlgTableLine> tableData = new TableData<>("对话框表", new ArrayList<>(lineList), columnStudentName, columnStudentID);
        correctParseDlgtable.setTableData(tableData);

        // Same display settings as the other dialogs.
        correctParseDlgtable.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        correctParseDlgtable.getConfig().setMinTableWidth(mScreenWidth);
        correctParseDlgtable.getConfig().setShowXSequence(false);
        correctParseDlgtable.getConfig().setShowYSequence(false);
        correctParseDlgtable.getConfig().setShowTableTitle(false);
        correctParseDlgtable.getConfig().setFixedXSequence(true);  //序列是否固定
        correctParseDlgtable.setZoom(false);

        builder.setCancelable(true);
        builder.setView(layout);
        builder.show();

        lineList.clear();

    }

    /**
     * Lists students whose graded answer to question itemSeq scored exactly maxScore, the raw
     * float from the tapped row.
     */
    public void showItemParseMaxScoreStudentsDlg(final int itemSeq, final float maxScore){
        String title = "第"+itemSeq + "题最高分学生";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置对话框的标题
        builder.setPositiveButton("确定", null).setTitle(title).create();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.homework_correctparse_dlg, null);

        SmartTable correctParseDlgtable = (SmartTable)layout.findViewById(R.id.correctParseDlgtable);

        // create table
        ArrayList<HomeworkCorrectParseActivity.DlgTableLine> lineList = new ArrayList<HomeworkCorrectParseActivity.DlgTableLine>();
        for(int i = 0; i < homework.homeworkSubmitList.size(); ++i){
            DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);

            boolean flags = false;
            for(int j = 0; j < homeworkSubmit.answerCardList.size() && !flags; ++j) {
                DbInterface.DbHomeworkAnswerCard answerCard = homeworkSubmit.answerCardList.get(j);

                for (int ii = 0; ii < answerCard.questionAnserLineList.size() && !flags; ++ii) {
                    DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(ii);

                    for (int jj = 0; jj < answerLine.questionAnserItemList.size() && !flags; ++jj) {
                        DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(jj);
                        if (answerItem.itemSeq == itemSeq) {
                            flags = true;
                            //作业中有这道题
                            if( answerItem.isCorrect > 0 && answerItem.score == maxScore){
                                HomeworkCorrectParseActivity.DlgTableLine line = new HomeworkCorrectParseActivity.DlgTableLine();
                                line.column1 = homeworkSubmit.userName;
                                line.column2 = homeworkSubmit.studentID;
                                lineList.add(line);
                            }
                            break;
                        }
                    }
                }
            }
        }

        Column<String> columnStudentName = new Column<>("姓名", "column1");
        Column<String> columnStudentID = new Column<>("学号", "column2");

        TableData<HomeworkCorrectParseActivity.DlgTableLine> tableData = new TableData<>("对话框表", new ArrayList<>(lineList), columnStudentName, columnStudentID);
        correctParseDlgtable.setTableData(tableData);

        // Same display settings as the other dialogs.
        correctParseDlgtable.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        correctParseDlgtable.getConfig().setMinTableWidth(mScreenWidth);
        correctParseDlgtable.getConfig().setShowXSequence(false);
        correctParseDlgtable.getConfig().setShowYSequence(false);
        correctParseDlgtable.getConfig().setShowTableTitle(false);
        correctParseDlgtable.getConfig().setFixedXSequence(true);  //序列是否固定
        correctParseDlgtable.setZoom(false);

        builder.setCancelable(true);
        builder.setView(layout);
        builder.show();

        lineList.clear();

    }

    /**
     * Lists students whose graded answer to question itemSeq scored exactly minScore, the raw
     * float from the tapped row.
     */
    public void showItemParseMinScoreStudentsDlg(final int itemSeq, final float minScore){
        String title = "第"+itemSeq + "题最低分学生";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置对话框的标题
        builder.setPositiveButton("确定", null).setTitle(title).create();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.homework_correctparse_dlg, null);

        SmartTable correctParseDlgtable = (SmartTable)layout.findViewById(R.id.correctParseDlgtable);

        // create table
        ArrayList<HomeworkCorrectParseActivity.DlgTableLine> lineList = new ArrayList<HomeworkCorrectParseActivity.DlgTableLine>();
        for(int i = 0; i < homework.homeworkSubmitList.size(); ++i){
            DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);

            boolean flags = false;
            for(int j = 0; j < homeworkSubmit.answerCardList.size() && !flags; ++j) {
                DbInterface.DbHomeworkAnswerCard answerCard = homeworkSubmit.answerCardList.get(j);

                for (int ii = 0; ii < answerCard.questionAnserLineList.size() && !flags; ++ii) {
                    DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(ii);

                    for (int jj = 0; jj < answerLine.questionAnserItemList.size() && !flags; ++jj) {
                        DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(jj);
                        if (answerItem.itemSeq == itemSeq) {
                            flags = true;
                            //作业中有这道题
                            if( answerItem.isCorrect > 0 && answerItem.score == minScore){
                                HomeworkCorrectParseActivity.DlgTableLine line = new HomeworkCorrectParseActivity.DlgTableLine();
                                line.column1 = homeworkSubmit.userName;
                                line.column2 = homeworkSubmit.studentID;
                                lineList.add(line);
                            }
                            break;
                        }
                    }
                }
            }
        }

        Column<String> columnStudentName = new Column<>("姓名", "column1");
        Column<String> columnStudentID = new Column<>("学号", "column2");

        TableData<HomeworkCorrectParseActivity.DlgTableLine> tableData = new TableData<>("对话框表", new ArrayList<>(lineList), columnStudentName, columnStudentID);
        correctParseDlgtable.setTableData(tableData);

        // Same display settings as the other dialogs.
        correctParseDlgtable.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        correctParseDlgtable.getConfig().setMinTableWidth(mScreenWidth);
        correctParseDlgtable.getConfig().setShowXSequence(false);
        correctParseDlgtable.getConfig().setShowYSequence(false);
        correctParseDlgtable.getConfig().setShowTableTitle(false);
        correctParseDlgtable.getConfig().setFixedXSequence(true);  //序列是否固定
        correctParseDlgtable.setZoom(false);

        builder.setCancelable(true);
        builder.setView(layout);
        builder.show();

        lineList.clear();
    }

    /**
     * Lists students whose answer to question itemSeq has isCorrect equal to 1, whatever the
     * score. It is opened from the correct-count column.
     */
    public void showItemParseCorrectStudentsDlg(final int itemSeq){
        String title = "第"+itemSeq + "题正确学生";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置对话框的标题
        builder.setPositiveButton("确定", null).setTitle(title).create();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.homework_correctparse_dlg, null);

        SmartTable correctParseDlgtable = (SmartTable)layout.findViewById(R.id.correctParseDlgtable);

        // create table
        ArrayList<HomeworkCorrectParseActivity.DlgTableLine> lineList = new ArrayList<HomeworkCorrectParseActivity.DlgTableLine>();
        for(int i = 0; i < homework.homeworkSubmitList.size(); ++i){
            DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);

            boolean flags = false;
            for(int j = 0; j < homeworkSubmit.answerCardList.size() && !flags; ++j) {
                DbInterface.DbHomeworkAnswerCard answerCard = homeworkSubmit.answerCardList.get(j);

                for (int ii = 0; ii < answerCard.questionAnserLineList.size() && !flags; ++ii) {
                    DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(ii);

                    for (int jj = 0; jj < answerLine.questionAnserItemList.size() && !flags; ++jj) {
                        DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(jj);
                        if (answerItem.itemSeq == itemSeq) {
                            flags = true;
                            //作业中有这道题
                            if( answerItem.isCorrect == 1 ){
                                HomeworkCorrectParseActivity.DlgTableLine line = new HomeworkCorrectParseActivity.DlgTableLine();
                                line.column1 = homeworkSubmit.userName;
                                line.column2 = homeworkSubmit.studentID;
                                lineList.add(line);
                            }
                            break;
                        }
                    }
                }
            }
        }

        Column<String> columnStudentName = new Column<>("姓名", "column1");
        Column<String> columnStudentID = new Column<>("学号", "column2");

        TableData<HomeworkCorrectParseActivity.DlgTableLine> tableData = new TableData<>("对话框表", new ArrayList<>(lineList), columnStudentName, columnStudentID);
        correctParseDlgtable.setTableData(tableData);

        // Same display settings as the other dialogs.
        correctParseDlgtable.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        correctParseDlgtable.getConfig().setMinTableWidth(mScreenWidth);
        correctParseDlgtable.getConfig().setShowXSequence(false);
        correctParseDlgtable.getConfig().setShowYSequence(false);
        correctParseDlgtable.getConfig().setShowTableTitle(false);
        correctParseDlgtable.getConfig().setFixedXSequence(true);  //序列是否固定
        correctParseDlgtable.setZoom(false);

        builder.setCancelable(true);
        builder.setView(layout);
        builder.show();

        lineList.clear();
    }

    /**
     * Lists students whose answer to question itemSeq has isCorrect equal to 3. It is opened from
     * the half-correct count column.
     */
    public void showItemParseHalfStudentsDlg(final int itemSeq){
        String title = "第"+itemSeq + "题半对学生";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置对话框的标题
        builder.setPositiveButton("确定", null).setTitle(title).create();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.homework_correctparse_dlg, null);

        SmartTable correctParseDlgtable = (SmartTable)layout.findViewById(R.id.correctParseDlgtable);

        // create table
        ArrayList<HomeworkCorrectParseActivity.DlgTableLine> lineList = new ArrayList<HomeworkCorrectParseActivity.DlgTableLine>();
        for(int i = 0; i < homework.homeworkSubmitList.size(); ++i){
            DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);

            boolean flags = false;
            for(int j = 0; j < homeworkSubmit.answerCardList.size() && !flags; ++j) {
                DbInterface.DbHomeworkAnswerCard answerCard = homeworkSubmit.answerCardList.get(j);

                for (int ii = 0; ii < answerCard.questionAnserLineList.size() && !flags; ++ii) {
                    DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(ii);

                    for (int jj = 0; jj < answerLine.questionAnserItemList.size() && !flags; ++jj) {
                        DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(jj);
                        if (answerItem.itemSeq == itemSeq) {
                            flags = true;
                            //作业中有这道题
                            if( answerItem.isCorrect == 3 ){
                                HomeworkCorrectParseActivity.DlgTableLine line = new HomeworkCorrectParseActivity.DlgTableLine();
                                line.column1 = homeworkSubmit.userName;
                                line.column2 = homeworkSubmit.studentID;
                                lineList.add(line);
                            }
                            break;
                        }
                    }
                }
            }
        }

        Column<String> columnStudentName = new Column<>("姓名", "column1");
        Column<String> columnStudentID = new Column<>("学号", "column2");

        TableData<HomeworkCorrectParseActivity.DlgTableLine> tableData = new TableData<>("对话框表", new ArrayList<>(lineList), columnStudentName, columnStudentID);
        correctParseDlgtable.setTableData(tableData);

        // Same display settings as the other dialogs.
        correctParseDlgtable.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        correctParseDlgtable.getConfig().setMinTableWidth(mScreenWidth);
        correctParseDlgtable.getConfig().setShowXSequence(false);
        correctParseDlgtable.getConfig().setShowYSequence(false);
        correctParseDlgtable.getConfig().setShowTableTitle(false);
        correctParseDlgtable.getConfig().setFixedXSequence(true);  //序列是否固定
        correctParseDlgtable.setZoom(false);

        builder.setCancelable(true);
        builder.setView(layout);
        builder.show();

        lineList.clear();
    }

    /**
     * Lists students whose answer to question itemSeq has isCorrect equal to 2. It is opened from
     * the error count column.
     */
    public void showItemParseErrorStudentsDlg(final int itemSeq){
        String title = "第"+itemSeq + "题错误学生";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //设置对话框的标题
        builder.setPositiveButton("确定", null).setTitle(title).create();

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.homework_correctparse_dlg, null);

        SmartTable correctParseDlgtable = (SmartTable)layout.findViewById(R.id.correctParseDlgtable);

        // create table
        ArrayList<HomeworkCorrectParseActivity.DlgTableLine> lineList = new ArrayList<HomeworkCorrectParseActivity.DlgTableLine>();
        for(int i = 0; i < homework.homeworkSubmitList.size(); ++i){
            DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);

            boolean flags = false;
            for(int j = 0; j < homeworkSubmit.answerCardList.size() && !flags; ++j) {
                DbInterface.DbHomeworkAnswerCard answerCard = homeworkSubmit.answerCardList.get(j);

                for (int ii = 0; ii < answerCard.questionAnserLineList.size() && !flags; ++ii) {
                    DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(ii);

                    for (int jj = 0; jj < answerLine.questionAnserItemList.size() && !flags; ++jj) {
                        DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(jj);
                        if (answerItem.itemSeq == itemSeq) {
                            flags = true;
                            //作业中有这道题
                            if( answerItem.isCorrect == 2 ){
                                HomeworkCorrectParseActivity.DlgTableLine line = new HomeworkCorrectParseActivity.DlgTableLine();
                                line.column1 = homeworkSubmit.userName;
                                line.column2 = homeworkSubmit.studentID;
                                lineList.add(line);
                            }
                            break;
                        }
                    }
                }
            }
        }

        Column<String> columnStudentName = new Column<>("姓名", "column1");
        Column<String> columnStudentID = new Column<>("学号", "column2");

        TableData<HomeworkCorrectParseActivity.DlgTableLine> tableData = new TableData<>("对话框表", new ArrayList<>(lineList), columnStudentName, columnStudentID);
        correctParseDlgtable.setTableData(tableData);

        // Same display settings as the other dialogs.
        correctParseDlgtable.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        correctParseDlgtable.getConfig().setMinTableWidth(mScreenWidth);
        correctParseDlgtable.getConfig().setShowXSequence(false);
        correctParseDlgtable.getConfig().setShowYSequence(false);
        correctParseDlgtable.getConfig().setShowTableTitle(false);
        correctParseDlgtable.getConfig().setFixedXSequence(true);  //序列是否固定
        correctParseDlgtable.setZoom(false);

        builder.setCancelable(true);
        builder.setView(layout);
        builder.show();

        lineList.clear();
    }

    /**
     * Builds one row per entry in homework.itemClassTotalList, in that order. The entry supplies
     * every count and score; the question definition, looked up by itemSeq in hashQuestionItem,
     * supplies only the answer text. The column click handlers then map a tapped row back to its
     * question through itemList.
     */
    public void initHomeworkItemParse() {
        // Required because itemList is reused across view switches and the handlers index it by
        // row.
        itemList.clear();

        for(int i = 0; i < homework.itemClassTotalList.size(); ++i) {
            DbInterface.DbHomeworkItemClassTotal total = homework.itemClassTotalList.get(i);
            // May be null when no question definition has this itemSeq. The answer cell is then
            // empty text.
            DbInterface.DbQuestionItem questionItem = homework.hashQuestionItem.get(total.itemSeq);

            HomeworkParseItem item = new HomeworkParseItem();
            item.itemSeq = total.itemSeq;
            item.fullScore = total.fullScore;
            item.maxScore = total.maxScore;
            item.minScore = total.minScore;

            item.columnItemSeq = "第"+total.itemSeq + "题";

            // Only itemType 1 and 2 get an answer; any other type, or a missing definition, falls
            // through to empty text.
            if( questionItem != null && ( questionItem.itemType == 1 || questionItem.itemType == 2) ){
                // Both conditions are needed: the flag must be 1 and the answer string must be
                // non-null.
                if( questionItem.hasStandAnswer == 1 && questionItem.standardAnswer != null ){
                    if( questionItem.itemType == 1 ){
                        // Splits the comma-separated option numbers and maps 1 through 7 to A
                        // through G. For example, "2,4" becomes "B,D". Numbers outside 1 to 7 are
                        // skipped. Integer.parseInt throws NumberFormatException on any piece that
                        // is not a bare integer, such as " 4" with a leading space.
                        String[] values = questionItem.standardAnswer.split(",");
                        for(int ii = 0; ii < values.length; ++ii) {
                            int selectSeq = Integer.parseInt(values[ii]);
                            if( selectSeq == 1 ){
                                // The first letter is assigned as-is and later ones are appended
                                // after a comma. For example, after "A", option 3 gives "A,C".
                                if( item.columnAnswer == null || item.columnAnswer.length() == 0 )
                                    item.columnAnswer = "A";
                                else
                                    item.columnAnswer += ",A";
                            }
                            else if( selectSeq == 2 ){
                                if( item.columnAnswer == null || item.columnAnswer.length() == 0 )
                                    item.columnAnswer = "B";
                                else
                                    item.columnAnswer += ",B";
                            }
                            else if( selectSeq == 3 ){
                                if( item.columnAnswer == null || item.columnAnswer.length() == 0 )
                                    item.columnAnswer = "C";
                                else
                                    item.columnAnswer += ",C";
                            }
                            else if( selectSeq == 4 ){
                                if( item.columnAnswer == null || item.columnAnswer.length() == 0 )
                                    item.columnAnswer = "D";
                                else
                                    item.columnAnswer += ",D";
                            }
                            else if( selectSeq == 5 ){
                                if( item.columnAnswer == null || item.columnAnswer.length() == 0 )
                                    item.columnAnswer = "E";
                                else
                                    item.columnAnswer += ",E";
                            }
                            else if( selectSeq == 6 ){
                                if( item.columnAnswer == null || item.columnAnswer.length() == 0 )
                                    item.columnAnswer = "F";
                                else
                                    item.columnAnswer += ",F";
                            }
                            else if( selectSeq == 7 ){
                                if( item.columnAnswer == null || item.columnAnswer.length() == 0 )
                                    item.columnAnswer = "G";
                                else
                                    item.columnAnswer += ",G";
                            }
                        }
                    }
                    else if( questionItem.itemType == 2 ){
                        // Only the exact string "1" shows 正确; any other value, such as "0", shows
                        // 错误.
                        if( questionItem.standardAnswer.equals("1") )
                            item.columnAnswer = "正确";
                        else
                            item.columnAnswer = "错误";
                    }
                }
                else{
                    // A type 1 or 2 question without a usable standard answer gets empty text.
                    item.columnAnswer = "";
                }
            }
            else{
                item.columnAnswer = "";
            }

            // Concatenation turns each option count into plain text.
            item.columnAStudents = ""+total.aStudents;
            item.columnBStudents = ""+total.bStudents;
            item.columnCStudents = ""+total.cStudents;
            item.columnDStudents = ""+total.dStudents;
            item.columnEStudents = ""+total.eStudents;
            item.columnFStudents = ""+total.fStudents;
            item.columnGStudents = ""+total.gStudents;

            // Scores and rates use the shared float formatter; the raw floats for the dialogs were
            // stored above.
            item.columnFullScore = CommFuncs.floatToString(total.fullScore);
            item.columnMaxScore = CommFuncs.floatToString(total.maxScore);
            item.columnMinScore = CommFuncs.floatToString(total.minScore);
            item.columnAvgScore = CommFuncs.floatToString(total.averageScore);
            item.columnCorrectUsers = ""+total.correctUsers;
            item.columnHalfUsers = ""+total.halfUsers;
            item.columnErrorUsers = ""+total.errorUsers;
            item.columnScoreRate = CommFuncs.floatToString(total.scoreRate);
            item.columnLoseRate = CommFuncs.floatToString(total.lossRate);
            item.columnFullStudents = ""+total.fullScoreStudents;
            item.columnZeroStudents = ""+total.zeroScoreStudents;
            item.columnFullRate = CommFuncs.floatToString(total.fullScoreRate);
            item.columnZeroRate = CommFuncs.floatToString(total.zeroScoreRate);

            // Row position in itemList now equals table row position, which the click handlers
            // rely on.
            itemList.add(item);
        }

        // The second argument of each Column is the HomeworkParseItem field it reads, so these
        // strings must match the field names exactly.
        Column<String> columnItemSeq = new Column<>("题号", "columnItemSeq");
        // The question-number column is pinned so each row stays identifiable while the many
        // columns scroll sideways.
        columnItemSeq.setFixed(true);
        Column<String> columnAnswer = new Column<>("答案", "columnAnswer");
        Column<String> columnAStudents = new Column<>("选A人数", "columnAStudents");
        Column<String> columnBStudents = new Column<>("选B人数", "columnBStudents");
        Column<String> columnCStudents = new Column<>("选C人数", "columnCStudents");
        Column<String> columnDStudents = new Column<>("选D人数", "columnDStudents");
        Column<String> columnEStudents = new Column<>("选E人数", "columnEStudents");
        Column<String> columnFStudents = new Column<>("选F人数", "columnFStudents");
        Column<String> columnGStudents = new Column<>("选G人数", "columnGStudents");
        Column<String> columnFullScore = new Column<>("满分", "columnFullScore");
        Column<String> columnMaxScore = new Column<>("最高分", "columnMaxScore");
        Column<String> columnMinScore = new Column<>("最低分", "columnMinScore");
        Column<String> columnAvgScore = new Column<>("平均分", "columnAvgScore");
        Column<String> columnCorrectUsers = new Column<>("正确人数", "columnCorrectUsers");
        Column<String> columnHalfUsers = new Column<>("半对人数", "columnHalfUsers");
        Column<String> columnErrorUsers = new Column<>("错误人数", "columnErrorUsers");
        Column<String> columnScoreRate = new Column<>("得分率", "columnScoreRate");
        Column<String> columnLoseRate = new Column<>("失分率", "columnLoseRate");
        Column<String> columnFullStudents = new Column<>("满分人数", "columnFullStudents");
        Column<String> columnZeroStudents = new Column<>("零分人数", "columnZeroStudents");
        Column<String> columnFullRate = new Column<>("满分率", "columnFullRate");
        Column<String> columnZeroRate = new Column<>("零分率", "columnZeroRate");

        // The A through G handlers map the tapped row position to itemList to get the question
        // number, then pass the option number 1 through 7. For example, tapping row 0 in the C
        // column opens the dialog for itemList.get(0).itemSeq with option 3.
        columnAStudents.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                int itemSeq = itemList.get(position).itemSeq;
                showItemParseSelectStudentsDlg( itemSeq, 1 );
            }
        });
        columnBStudents.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                int itemSeq = itemList.get(position).itemSeq;
                showItemParseSelectStudentsDlg( itemSeq, 2 );
            }
        });
        columnCStudents.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                int itemSeq = itemList.get(position).itemSeq;
                showItemParseSelectStudentsDlg( itemSeq, 3 );
            }
        });
        columnDStudents.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                int itemSeq = itemList.get(position).itemSeq;
                showItemParseSelectStudentsDlg( itemSeq, 4 );
            }
        });
        columnEStudents.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                int itemSeq = itemList.get(position).itemSeq;
                showItemParseSelectStudentsDlg( itemSeq, 5 );
            }
        });
        columnFStudents.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                int itemSeq = itemList.get(position).itemSeq;
                showItemParseSelectStudentsDlg( itemSeq, 6 );
            }
        });
        columnGStudents.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                int itemSeq = itemList.get(position).itemSeq;
                showItemParseSelectStudentsDlg( itemSeq, 7 );
            }
        });

        // Passes the row's raw maxScore so the dialog compares against the unformatted float, not
        // the displayed text.
        columnMaxScore.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                int itemSeq = itemList.get(position).itemSeq;
                showItemParseMaxScoreStudentsDlg( itemSeq, itemList.get(position).maxScore );
            }
        });
        // Passes the row's raw minScore for the same exact comparison.
        columnMinScore.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                int itemSeq = itemList.get(position).itemSeq;
                showItemParseMinScoreStudentsDlg( itemSeq, itemList.get(position).minScore );
            }
        });
        // Needs only the question number, since this dialog filters on isCorrect alone.
        columnCorrectUsers.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                int itemSeq = itemList.get(position).itemSeq;
                showItemParseCorrectStudentsDlg( itemSeq );
            }
        });
        // Needs only the question number; this dialog filters on isCorrect equal to 3.
        columnHalfUsers.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                int itemSeq = itemList.get(position).itemSeq;
                showItemParseHalfStudentsDlg( itemSeq );
            }
        });
        // Needs only the question number; this dialog filters on isCorrect equal to 2.
        columnErrorUsers.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                int itemSeq = itemList.get(position).itemSeq;
                showItemParseErrorStudentsDlg( itemSeq );
            }
        });
        // Passes the row's raw fullScore so the dialog's exact comparison uses the same float as
        // the total entry.
        columnFullStudents.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                int itemSeq = itemList.get(position).itemSeq;
                showItemParseFullScoreStudentsDlg( itemSeq, itemList.get(position).fullScore );
            }
        });
        // Needs only the question number because this dialog compares scores to 0.
        columnZeroStudents.setOnColumnItemClickListener(new OnColumnItemClickListener<String>() {
            @Override
            public void onClick(Column<String> column, String value, String fieldValue, int position) {
                int itemSeq = itemList.get(position).itemSeq;
                showItemParseZeroScoreStudentsDlg( itemSeq );
            }
        });

        // The argument order is the left-to-right column order. Answer, full score, average and
        // the four rate columns have no handler, so taps there do nothing.
        TableData<HomeworkParseItem> tableData = new TableData<>("小题分析表", itemList,
                columnItemSeq, columnAnswer,
                columnAStudents, columnBStudents, columnCStudents, columnDStudents,
                columnEStudents, columnFStudents, columnGStudents,
                columnFullScore, columnMaxScore, columnMinScore, columnAvgScore, columnCorrectUsers, columnHalfUsers,
                columnErrorUsers, columnScoreRate, columnLoseRate,
                columnFullStudents, columnZeroStudents, columnFullRate,columnZeroRate
                );
        table.setTableData(tableData);

        // Same display settings as the other two views of this table.
        table.getConfig().setContentStyle(new FontStyle(50, Color.BLUE));
        table.getConfig().setMinTableWidth(mScreenWidth);
        table.getConfig().setShowXSequence(false);
        table.getConfig().setShowYSequence(false);
        table.getConfig().setShowTableTitle(false);
        table.getConfig().setFixedXSequence(true);  //序列是否固定
        table.setZoom(false);
    }
}
