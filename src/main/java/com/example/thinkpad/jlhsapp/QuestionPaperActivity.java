/*
 * Lists the current user's question papers in a pull-to-refresh list, and lets each row open an
 * answer-upload screen or a web page showing the answers. Rows come from the shared
 * Transaction.myquestionPaperList. getData copies it into per-row maps under its read lock, so the
 * adapter never touches the shared list directly. Pulling down or up only builds a Transaction
 * request. The list is redrawn and the refresh indicator stopped by initQuestionItem(1), which
 * onStart calls. initQuestionItem(0) must run first, from onCreate, because it creates the adapter
 * that the refresh path notifies.
 */
package com.example.thinkpad.jlhsapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.LoadingLayoutProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.SystemPerm;
import com.ralvitec.packet.Transaction;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestionPaperActivity extends AppCompatActivity {

    /**
     * Holds this activity so the anonymous listeners below can call finish() on it directly.
     */
    QuestionPaperActivity selfActivity;
    PullToRefreshListView ptlvQuestionPaperItems;
    MyQuestionPaperAdapter questionPaperAdapter;
    /**
     * Row snapshot rebuilt by getData. The adapter reads only this list, one map per question
     * paper, keyed by field name, plus "questionPaper" for the whole record.
     */
    ArrayList<HashMap<String, Object>> questionPaperItemList = new ArrayList<>();
    /**
     * Created in onCreate; this class only cancels it, in the two homework parse callbacks, and
     * only while it is showing.
     */
    ProgressDialog progressDialog = null;

    /**
     * Loading layout for the pull-down (start) end of the list; llProxy1 below is the pull-up
     * (end) one, so each direction gets its own labels.
     */
    LoadingLayoutProxy llProxy;
    LoadingLayoutProxy llProxy1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_paper);

        selfActivity = this;
        JlhsApp.addActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.app_name);

        TextView returnView = (TextView) findViewById(R.id.toolbar_back);
        returnView.setText("<返回");

        returnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selfActivity.finish();
            }
        });

        progressDialog = new ProgressDialog(selfActivity);

        ptlvQuestionPaperItems = (PullToRefreshListView)findViewById(R.id.homeworkItems);
        // BOTH enables pull-down and pull-up, which the refresh listener maps to a full request
        // and to a next-page request.
        ptlvQuestionPaperItems.setMode(PullToRefreshBase.Mode.BOTH);
        llProxy = (LoadingLayoutProxy) ptlvQuestionPaperItems.getLoadingLayoutProxy(true, false);
        llProxy.setReleaseLabel("您好,松开将加载最新试卷!");
        llProxy.setRefreshingLabel("您好,正在获取最新试卷,请稍候...");
        llProxy1 = (LoadingLayoutProxy) ptlvQuestionPaperItems.getLoadingLayoutProxy(false, true);
        llProxy1.setReleaseLabel("您好,松开将加载更多试卷!");
        llProxy1.setRefreshingLabel("您好,正在获取更多试卷,请稍候...");

        // Builds the adapter and listener once. onStart then calls the refresh path, so on first
        // launch getData runs twice.
        initQuestionItem(0);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Flags the application as in the foreground through JlhsApp each time this screen becomes
        // visible.
        JlhsApp.atomicSetForeground(true);

        // Re-reads the shared list so papers fetched while another screen was showing appear on
        // return; this also ends any refresh animation still running.
        initQuestionItem(1);
    }

    /**
     * initUIType 0 builds the adapter and refresh listener and must come before any other value.
     * Any non-zero value re-snapshots the data, notifies the adapter and completes the refresh.
     * Calling it with a non-zero value first would dereference a null adapter.
     */
    public void initQuestionItem(int initUIType) {
        // 第一次初始化
        if (initUIType == 0) {
            getData();
            questionPaperAdapter = new MyQuestionPaperAdapter(this);
            ptlvQuestionPaperItems.setAdapter(questionPaperAdapter);

            ptlvQuestionPaperItems.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Pull-down passes zeros for the two long and the two range arguments, unlike
                    // the five-record window of pull-up. The result arrives through Transaction,
                    // not here, so this callback returns at once.
                    Transaction.buildGetMyQuestionPaperListTransaction("", NetInterface.userID
                            , 0L, 0L, 0, 0);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // The next page starts after what is already held. With 10 papers loaded,
                    // records 11 to 15 are requested.
                    int startRecordID = Transaction.myquestionPaperList.size();
                    Transaction.buildGetMyQuestionPaperListTransaction("", NetInterface.userID
                            , 0L, 0L, startRecordID + 1, startRecordID + 5);
                }
            });
        } else {
            getData();
            // Must follow getData so the ListView re-reads the rebuilt snapshot, whose size may
            // have changed.
            questionPaperAdapter.notifyDataSetChanged();
            ptlvQuestionPaperItems.onRefreshComplete();
        }
    }

    /**
     * Copies every shared question paper into a fresh map. Clearing first means papers removed
     * from the shared list disappear and none are duplicated across calls.
     */
    public void getData() {
        questionPaperItemList.clear();

        // The read lock is held for the whole loop, so size() and get(i) see the same list even if
        // another thread updates it.
        Transaction.myquestionPaperLock.readLock().lock();

        for (int i = 0; i < Transaction.myquestionPaperList.size(); i++) {
            DbInterface.DbQuestionPaper questionPaper = Transaction.myquestionPaperList.get(i);
            HashMap<String, Object> map = new HashMap<>();
            // The full record is kept so getView and the click handlers can read supportState or
            // questionPaperID without another lookup.
            map.put("questionPaper", questionPaper);
            map.put("questionPaperID", questionPaper.questionPaperID);
            map.put("questionPaperName", questionPaper.questionPaperName);
            map.put("questionCardID", questionPaper.questionCardID);
            map.put("courseID", questionPaper.courseID);
            map.put("courseName", questionPaper.courseName);
            map.put("gradeID", questionPaper.gradeID);
            map.put("gradeName", questionPaper.gradeName);
            map.put("userID", questionPaper.userID);
            map.put("setName", questionPaper.setName);
            map.put("createTime", questionPaper.createTime);
            map.put("supportState", questionPaper.supportState);
            map.put("pages", questionPaper.pages);

            questionPaperItemList.add(map);
        }

        Transaction.myquestionPaperLock.readLock().unlock();
    }

    /**
     * View holder for one row, stored as the row view's tag and as both buttons' tags. hashObject
     * is repointed at the current row each time the view is reused.
     */
    class QuestionPaperItem {
        public RelativeLayout item_left;
        public RelativeLayout item_right;

        public TextView textViewQuestionPaperName;
        public TextView textViewCourseName;
        public TextView textViewGradeName;
        public TextView textViewCreateTime;
        public Button uploadQuestionPaperAnswerBtn;
        public Button seeQuestionPaperAnswerBtn;

        public HashMap<String, Object> hashObject = null;
    }

    class MyQuestionPaperAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public MyQuestionPaperAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return questionPaperItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return questionPaperItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // IDs are positions, so the same paper can get a different ID after a refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            QuestionPaperItem questionPaperItem = null;

            // Only a new row view is inflated and wired. A recycled view reuses its holder, and
            // both branches update hashObject to the current position.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.questionpaper_item, null);
                questionPaperItem = new QuestionPaperItem();
                questionPaperItem.item_left = (RelativeLayout)convertView.findViewById(R.id.item_left);
                questionPaperItem.item_right = (RelativeLayout)convertView.findViewById(R.id.item_right);
                questionPaperItem.textViewQuestionPaperName = (TextView) convertView.findViewById(R.id.textViewQuestionPaperName);
                questionPaperItem.textViewCourseName = (TextView) convertView.findViewById(R.id.textViewCourseName);
                questionPaperItem.textViewGradeName = (TextView) convertView.findViewById(R.id.textViewGradeName);
                questionPaperItem.textViewCreateTime = (TextView) convertView.findViewById(R.id.textViewCreateTime);
                questionPaperItem.uploadQuestionPaperAnswerBtn = (Button) convertView.findViewById(R.id.uploadQuestionPaperAnswerBtn);
                // Tagging the button with the holder lets its click handler find whichever row the
                // recycled view currently shows.
                questionPaperItem.uploadQuestionPaperAnswerBtn.setTag(questionPaperItem);
                questionPaperItem.seeQuestionPaperAnswerBtn = (Button) convertView.findViewById(R.id.seeQuestionPaperAnswerBtn);
                questionPaperItem.seeQuestionPaperAnswerBtn.setTag(questionPaperItem);
                questionPaperItem.hashObject = questionPaperItemList.get(position);
                convertView.setTag(questionPaperItem);
            } else {
                questionPaperItem = (QuestionPaperItem)convertView.getTag();
                questionPaperItem.hashObject = questionPaperItemList.get(position);
            }

            questionPaperItem.textViewQuestionPaperName.setText((String)questionPaperItemList.get(position).get("questionPaperName"));
            questionPaperItem.textViewCourseName.setText((String)questionPaperItemList.get(position).get("courseName"));
            questionPaperItem.textViewGradeName.setText((String)questionPaperItemList.get(position).get("gradeName"));
            // Shows characters 5 through 9 of createTime, so a value in yyyy-MM-dd form displays
            // as MM-dd. A string shorter than 10 characters throws here.
            questionPaperItem.textViewCreateTime.setText(((String)questionPaperItemList.get(position).get("createTime")).substring(5, 10));

            DbInterface.DbQuestionPaper questionPaper = (DbInterface.DbQuestionPaper)questionPaperItem.hashObject.get("questionPaper");

            if (questionPaper.supportState == 1) {
                questionPaperItem.uploadQuestionPaperAnswerBtn.setVisibility(View.VISIBLE);
                questionPaperItem.seeQuestionPaperAnswerBtn.setVisibility(View.VISIBLE);
            } else {
                questionPaperItem.uploadQuestionPaperAnswerBtn.setVisibility(View.VISIBLE);
                questionPaperItem.seeQuestionPaperAnswerBtn.setVisibility(View.VISIBLE);
            }

            // Row layout state is reset on every bind because a recycled view may carry settings
            // from another row.
            questionPaperItem.textViewQuestionPaperName.setGravity(Gravity.LEFT);
            questionPaperItem.textViewCourseName.setVisibility(View.VISIBLE);
            questionPaperItem.textViewGradeName.setVisibility(View.VISIBLE);
            questionPaperItem.textViewCreateTime.setVisibility(View.VISIBLE);

            // The listener is replaced on every bind. It reads the row from the button's tag at
            // click time rather than capturing position.
            questionPaperItem.uploadQuestionPaperAnswerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuestionPaperItem tempQuestionPaperItem = (QuestionPaperItem)v.getTag();

                    DbInterface.DbQuestionPaper questionPaper = (DbInterface.DbQuestionPaper)tempQuestionPaperItem.hashObject.get("questionPaper");

                    // Only a result of 1 opens the upload screen, passing the paper ID and the
                    // logged-in user's ID. Any other result shows a toast asking the user to wait
                    // while the paper downloads.
                    if (DbInterface.checkQuestionPaperAnswerCardCanUploadAnswer(questionPaper) == 1) {
                        Intent intent = new Intent(getApplicationContext(), UploadQuestionPaperAnswerActivity.class);
                        intent.putExtra("questionPaperID", questionPaper.questionPaperID);
                        intent.putExtra("userID", NetInterface.userID);
                        startActivity(intent);
                    } else {
                        Toast.makeText(JlhsApp.getApplication(), "对不起，试卷信息正在下载中,请稍后再上传答案！",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });

            questionPaperItem.seeQuestionPaperAnswerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuestionPaperItem tempQuestionPaperItem = (QuestionPaperItem)v.getTag();

                    DbInterface.DbQuestionPaper questionPaper = (DbInterface.DbQuestionPaper)tempQuestionPaperItem.hashObject.get("questionPaper");

                    // The URL is SystemPerm.urlPrev, then the answer page, the paper ID and
                    // NetInterface.cookie as authCode, joined without URL encoding.
                    String url = SystemPerm.urlPrev
                            + "showQuestionPaperAnswer.jsp?questionPaperID="
                            + questionPaper.questionPaperID
                            + "&authCode="
                            + NetInterface.cookie;

                    Intent intent = new Intent(getApplicationContext(), MyWebActivity.class);
                    intent.putExtra("webUrl", url);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

    /**
     * Cancels the progress dialog if it is showing, then opens HomeworkParseActivity with the
     * homework's ID and the submit's user ID.
     */
    public void getHomeworkParseOK(DbInterface.DbHomework homework, DbInterface.DbHomeworkSubmit submit) {
        if (progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        Intent intent = new Intent(getApplicationContext(), HomeworkParseActivity.class);
        intent.putExtra("homeworkID", homework.homeworkID);
        intent.putExtra("userID", submit.userID);
        startActivity(intent);
    }

    /**
     * Failure counterpart: same dialog handling, then shows the reason as a short toast on the
     * application context.
     */
    public void getHomeworkParseError(String reason) {
        if (progressDialog.isShowing()) {
            progressDialog.cancel();
        }

        Toast.makeText(JlhsApp.getApplication(), reason, Toast.LENGTH_SHORT).show();
    }
}
