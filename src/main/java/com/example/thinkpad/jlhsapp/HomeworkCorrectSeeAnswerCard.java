/*
 * Lists every submission of one homework, showing each student's name, student ID and either a
 * score or a status, and opens SeeHomeworkActivity for the student whose button is tapped.
 * onCreate loads the homework with DbInterface.getCorrectHomework using the homeworkID extra and
 * builds the list with initCorrectHomeworkStudent(0). onStart rebuilds the rows with state 1.
 * getData copies homework.homeworkSubmitList into correctQuestionStudentList under
 * Transaction.correctHomeworkLock's write lock, and the inner adapter reads that list. The options
 * menu inflates a menu whose settings item is consumed with no action.
 */
package com.example.thinkpad.jlhsapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.Transaction;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeworkCorrectSeeAnswerCard extends AppCompatActivity {

    HomeworkCorrectSeeAnswerCard selfActivity;
    long homeworkID;
    DbInterface.DbHomework homework;
    /**
     * One map per submission with the single key "submit", in the same order as
     * homework.homeworkSubmitList.
     */
    ArrayList<HashMap<String, Object>> correctQuestionStudentList = new ArrayList<HashMap<String,Object>>();
    PullToRefreshListView ptlvQuestionItems;
    MyCorrectHomeworkStudentAdapter myCorrectHomeworkStudentAdapter;
    ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_correct_see_answer_card);
        selfActivity = this;
        JlhsApp.addActivity(this);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        //将工具栏的搴窗口的标题由字符串资源的内容替代
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView textViewTitle = (TextView) findViewById(R.id.toolbar_title);
        textViewTitle.setText(R.string.app_name);
        TextView textViewBack = (TextView)findViewById(R.id.toolbar_back);
        textViewBack.setText("<返回");

        //设置toolbar执行函数
        textViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selfActivity.finish();
            }
        });

        Intent intent = getIntent();
        homeworkID = intent.getLongExtra("homeworkID", 0);

        // The returned homework must be non-null: getData reads its homeworkSubmitList and the
        // rows read its fullScore.
        homework = DbInterface.getCorrectHomework(homeworkID);

        progressDialog = new ProgressDialog(selfActivity);
        ptlvQuestionItems = (PullToRefreshListView)findViewById(R.id.homeworkStudents);
        // Pull gestures are off, so the refresh listener's empty callbacks are never reached.
        ptlvQuestionItems.setMode(PullToRefreshBase.Mode.DISABLED);
        // This must run before onStart, because state 1 calls notifyDataSetChanged on the adapter
        // created only by state 0.
        initCorrectHomeworkStudent(0);
    }

    @Override
    protected void onStart(){
        super.onStart();
        JlhsApp.atomicSetForeground(true);
        // Runs on every start, including the first one right after onCreate, so scores and states
        // are re-read from the homework's submit list each time.
        initCorrectHomeworkStudent(1);
    }

    /**
     * State 0 creates the adapter and listener; any other value reloads the data into the existing
     * adapter.
     */
    public void initCorrectHomeworkStudent(int state){
        if (state==0){
            getData();
            myCorrectHomeworkStudentAdapter = new MyCorrectHomeworkStudentAdapter(this);
            ptlvQuestionItems.setAdapter(myCorrectHomeworkStudentAdapter);
            //注册一个监听器，用来更新
            ptlvQuestionItems.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                }
                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                }
            });
        }else{
            getData();
            myCorrectHomeworkStudentAdapter.notifyDataSetChanged();
            // Clears the refresh indicator after the reload.
            ptlvQuestionItems.onRefreshComplete();
        }
    }

    public void getData() {
        HashMap<String, Object> map;
        DbInterface.DbHomeworkSubmit homeworkSubmit;
        // Clearing first keeps repeated calls from appending duplicate rows.
        correctQuestionStudentList.clear();
        // The write lock is held for the whole copy. The loop re-reads size() on each pass, so
        // three submissions yield three maps in the same order, and an empty list yields no rows.
        Transaction.correctHomeworkLock.writeLock().lock();
        for (int i = 0; i < homework.homeworkSubmitList.size(); i++) {
            homeworkSubmit = homework.homeworkSubmitList.get(i);
            map = new HashMap<String, Object>();
            map.put("submit", homeworkSubmit);
            correctQuestionStudentList.add(map);
        }
        Transaction.correctHomeworkLock.writeLock().unlock();
    }

    /**
     * View holder for one student row; only the button carries it as a tag, so the click handler
     * can reach the row's submission.
     */
    class CorrectHomeworkStudent {
        public RelativeLayout item_left;
        public TextView textViewStudentName;
        public TextView textViewStudentID;
        public TextView textViewScore;
        public Button btnDoSeeAnswerCard;
        /**
         * Reset on every bind so a recycled row's button refers to the submission at its current
         * position.
         */
        public HashMap<String, Object> hashObject = null;
    }

    /**
     * Reads correctQuestionStudentList from the outer activity directly, so it reflects the last
     * getData call.
     */
    class MyCorrectHomeworkStudentAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public MyCorrectHomeworkStudentAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return correctQuestionStudentList.size();
        }

        @Override
        public Object getItem(int position) {
            return correctQuestionStudentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CorrectHomeworkStudent correctHomeworkStudent;
            if (convertView == null) {
                // On first use the row is inflated and its holder is built once; recycled rows
                // skip this lookup.
                convertView = layoutInflater.inflate(R.layout.correct_homework_student, null);
                correctHomeworkStudent = new CorrectHomeworkStudent();
                correctHomeworkStudent.item_left = (RelativeLayout)convertView.findViewById(R.id.item_left);
                correctHomeworkStudent.textViewStudentName = (TextView) convertView.findViewById(R.id.textViewStudentName);
                correctHomeworkStudent.textViewStudentID = (TextView)convertView.findViewById(R.id.textViewStudentID);
                correctHomeworkStudent.textViewScore = (TextView)convertView.findViewById(R.id.textViewScore);
                correctHomeworkStudent.btnDoSeeAnswerCard = (Button)convertView.findViewById(R.id.btnDoSeeAnswerCard);
                correctHomeworkStudent.hashObject = correctQuestionStudentList.get(position);

                convertView.setTag(correctHomeworkStudent);

                correctHomeworkStudent.btnDoSeeAnswerCard.setTag(correctHomeworkStudent);
            } else {
                correctHomeworkStudent = (CorrectHomeworkStudent) convertView.getTag();
                // A recycled row keeps its holder but must be pointed at the new position's map,
                // otherwise the button would open another student's work.
                correctHomeworkStudent.hashObject = correctQuestionStudentList.get(position);
            }
            // The display text is read from the list by position; the holder's hashObject is used
            // only by the click handler.
            DbInterface.DbHomeworkSubmit homeworkSubmit = (DbInterface.DbHomeworkSubmit) correctQuestionStudentList.get(position).get("submit");
            correctHomeworkStudent.textViewStudentName.setText("姓名:" + homeworkSubmit.userName);
            correctHomeworkStudent.textViewStudentID.setText("学号:" + homeworkSubmit.studentID);
            // Only isHasCorrected == 1 shows a score, formatted as "得分:" + floatToString(score) +
            // "/" + floatToString(fullScore) + "分".
            if (homeworkSubmit.isHasCorrected == 1){
                correctHomeworkStudent.textViewScore.setText("得分:" + CommFuncs.floatToString(homeworkSubmit.score) + "/" + CommFuncs.floatToString(homework.fullScore) + "分");
            }else{
                // Any other isHasCorrected value falls through to here: state 0 shows the
                // not-submitted text, and every other state shows the not-yet-graded text.
                if (homeworkSubmit.state == 0)
                    correctHomeworkStudent.textViewScore.setText("得分:未交作业");
                else
                    correctHomeworkStudent.textViewScore.setText("得分:暂未批改");
            }
            // The submission is read from the holder at click time. Its userID is passed along
            // with the homework ID and answerType 3 and processType 3.
            correctHomeworkStudent.btnDoSeeAnswerCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CorrectHomeworkStudent item = (CorrectHomeworkStudent) v.getTag();
                    DbInterface.DbHomeworkSubmit submit = (DbInterface.DbHomeworkSubmit) item.hashObject.get("submit");
                    Intent intent = new Intent(getApplicationContext(), SeeHomeworkActivity.class);
                    intent.putExtra("homeworkID", homeworkID);
                    intent.putExtra("userID", submit.userID);
                    intent.putExtra("answerType", 3);
                    intent.putExtra("processType", 3);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_homework_correct_see_answer_card, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed here without doing anything.
            return true;
        }

        // Other items, including Home/Up, go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
