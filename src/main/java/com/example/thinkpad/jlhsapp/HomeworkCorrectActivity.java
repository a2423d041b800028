/*
 * Shows the homework waiting to be corrected, read from the shared
 * Transaction.correctHomeworkList, in a list that can be pulled from either end, with per-row
 * buttons to correct, analyse, view answer cards, preview the question paper or refresh one
 * homework. getData copies the shared list under its read lock into correctHomeworkItemList, and
 * MyCorrectHomeworkAdapter draws that copy through CorrectHomeworkItem view holders. Pull gestures
 * only send a request to Transaction; the rows change when initCorrectHomeworkItem(1) reads the
 * list again. A row button stores curHomework and curProcessType, then either acts at once on data
 * already held or starts a download behind a blocking spinner. In that second case
 * getCorrectHomeworkInfoOK or getCorrectHomeworkInfoError finishes the job using those two fields.
 */
package com.example.thinkpad.jlhsapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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

public class HomeworkCorrectActivity extends AppCompatActivity {
    /**
     * One dialog shared by all row buttons. It is made non-cancelable when shown, so in this class
     * only getCorrectHomeworkInfoOK and getCorrectHomeworkInfoError close it.
     */
    ProgressDialog progressDialog = null;
    /**
     * Lets the anonymous listeners reach the activity; set to this at the start of onCreate.
     */
    HomeworkCorrectActivity selfActivity;

    /**
     * Copy of the shared homework list, rebuilt by getData. The adapter reads only this copy, so
     * the screen changes only after getData is followed by notifyDataSetChanged.
     */
    ArrayList<HashMap<String, Object>> correctHomeworkItemList = new ArrayList<>();
    MyCorrectHomeworkAdapter myCorrectHomeworkAdapter;
    PullToRefreshListView ptlvCorrectHomeworkItems;
    /**
     * Labels for the start (header) layout, shown on pull-down.
     */
    LoadingLayoutProxy llProxy;
    /**
     * Labels for the end (footer) layout, shown on pull-up.
     */
    LoadingLayoutProxy llProxy1;

    /**
     * Homework picked by the last row button. It must be set before a download starts, because
     * getCorrectHomeworkInfoOK reads it when the download finishes.
     */
    DbInterface.DbHomework curHomework;
    /**
     * Action of the last row button: 1 correct, 2 analyse, 3 answer card, 4 refresh. The default 0
     * makes getCorrectHomeworkInfoOK only close the spinner.
     */
    int curProcessType;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_correct);

        selfActivity = this;
        JlhsApp.addActivity(this);

        // 把toolbar设置到Activity中
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        // The title shows in the custom toolbar_title view instead of the action bar's own title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView tvToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        tvToolbarTitle.setText(R.string.app_name);

        TextView tvToolbarBack = (TextView) findViewById(R.id.toolbar_back);
        tvToolbarBack.setText("<返回");
        tvToolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back label closes only this activity.
                selfActivity.finish();
            }
        });

        progressDialog = new ProgressDialog(selfActivity);
        ptlvCorrectHomeworkItems = (PullToRefreshListView) findViewById(R.id.homeworkItems);
        // BOTH allows pull-down at the top and pull-up at the bottom, and each fires its own
        // callback in the listener set in initCorrectHomeworkItem(0).
        ptlvCorrectHomeworkItems.setMode(PullToRefreshBase.Mode.BOTH);
        // The arguments (true, false) pick only the start layout, so these labels apply to
        // pull-down.
        llProxy = (LoadingLayoutProxy) ptlvCorrectHomeworkItems.getLoadingLayoutProxy(true, false);
        llProxy.setReleaseLabel("您好,松开将加载最新作业!");
        llProxy.setRefreshingLabel("您好,正在获取最新家庭作业,请稍候...");

        // The arguments (false, true) pick only the end layout, used for pull-up.
        llProxy1 = (LoadingLayoutProxy) ptlvCorrectHomeworkItems.getLoadingLayoutProxy(false, true);
        llProxy1.setReleaseLabel("您好,松开将加载更多作业!");
        llProxy1.setRefreshingLabel("您好,正在获取更多家庭作业,请稍候...");

        // Must run here in onCreate, before onStart, because flag 0 creates the adapter and
        // listener that the flag-1 call in onStart relies on.
        initCorrectHomeworkItem(0);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        JlhsApp.atomicSetForeground(true);

        // Runs on every start, including the return from a screen opened by a row button, so the
        // rows show the counts now in the shared list. On first launch it repeats the read just
        // done in onCreate.
        initCorrectHomeworkItem(1);
    }


    /**
     * Flag 0 fills the list, attaches the adapter and sets the pull listeners. Any other value
     * reads the list again, redraws it and ends a running pull animation. A non-zero call made
     * before the zero call would hit a null adapter.
     */
    public void initCorrectHomeworkItem(int originFlag)
    {
        if(originFlag == 0)
        {
            // Fill the copy before the adapter is attached, so its first getCount already sees the
            // data.
            getData();

            myCorrectHomeworkAdapter = new MyCorrectHomeworkAdapter(this);
            ptlvCorrectHomeworkItems.setAdapter(myCorrectHomeworkAdapter);

            ptlvCorrectHomeworkItems.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
            {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
                {
                    // Only sends a request. The header spinner keeps running until
                    // onRefreshComplete, which in this class is called only from the non-zero
                    // branch of initCorrectHomeworkItem.
                    Transaction.buildGetAssignmentHomeworkTransaction(NetInterface.userID, 0, 0, 0, 0);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
                {
                    int i = 0;
                    int j = 0;

                    // The number of homeworks already in the shared list is used as the offset of
                    // the next page.
                    i = Transaction.correctHomeworkList.size();

                    j = i + 10;

                    // Asks for the next ten, counted from 1. With 20 held, i is 20 and j is 30, so
                    // items 21 to 30 are requested.
                    Transaction.buildGetAssignmentHomeworkTransaction(NetInterface.userID, 0, 0, i+1, j);
                }
            });
        }
        else
        {
            getData();
            // Without this the list keeps drawing the old copy.
            myCorrectHomeworkAdapter.notifyDataSetChanged();
            // Stops the header or footer spinner started by a pull.
            ptlvCorrectHomeworkItems.onRefreshComplete();
        }

        return;
    }


    /**
     * Rebuilds correctHomeworkItemList as one map per homework, in the order of
     * Transaction.correctHomeworkList. An empty shared list gives an empty copy and an empty
     * screen.
     */
    public void getData()
    {
        // Clear first so repeated calls do not add duplicate rows.
        correctHomeworkItemList.clear();

        // The read lock is held for the whole copy, so the size and every get see the same list.
        Transaction.correctHomeworkLock.readLock().lock();
        for(int i = 0; i < Transaction.correctHomeworkList.size(); i++)
        {
            DbInterface.DbHomework dbHomwork = Transaction.correctHomeworkList.get(i);

            HashMap<String, Object> item = new HashMap<>();

            // The object itself is kept under "homework" so the row buttons can pass it to
            // DbInterface. Of the copied fields, getView reads only homeworkName, the three counts
            // and assignmentTime.
            item.put("homework", dbHomwork);

            item.put("homeworkID", dbHomwork.homeworkID);
            item.put("homeworkName", dbHomwork.homeworkName);
            item.put("questionCardID", dbHomwork.questionCardID);
            item.put("questionPaperID", dbHomwork.questionPaperID);
            item.put("questionPaperName", dbHomwork.questionPaperName);
            item.put("courseID", dbHomwork.courseID);
            item.put("courseName", dbHomwork.courseName);
            item.put("classID", dbHomwork.classID);
            item.put("className", dbHomwork.className);
            item.put("teacherID", dbHomwork.teacherID);
            item.put("teacherName", dbHomwork.teacherName);
            item.put("assignmentTime", dbHomwork.assignmentTime);
            item.put("fullScore", dbHomwork.fullScore);
            item.put("pages", dbHomwork.pages);
            item.put("remark", dbHomwork.remark);

            // These three must be non-null integers, because getView unboxes them with (int)
            // casts.
            item.put("alreadySubmitStudents", dbHomwork.alreadySubmitStudents);
            item.put("alreadyCorrectedStudents", dbHomwork.alreadyCorrectedStudents);
            item.put("shouldSubmitstudents", dbHomwork.shouldSubmitstudents);

            correctHomeworkItemList.add(item);
        }
        Transaction.correctHomeworkLock.readLock().unlock();

        return;
    }


    /**
     * Finishes the stored action after the homework info download. It closes the spinner, then for
     * types 1 to 3 runs the three DbInterface steps and opens the correction, analysis or
     * answer-card screen with homeworkID. For type 4 it runs the steps and shows a toast, and any
     * other value only closes the spinner.
     */
    public void getCorrectHomeworkInfoOK()
    {
        // 关闭提示进度框
        if(progressDialog.isShowing())
        {
            progressDialog.cancel();
        }

        if(curProcessType == 1)
        {
            // These are the same three calls, in the same order, as the no-download path of the
            // row buttons.
            DbInterface.autoCorrectQuestionItem(curHomework);
            DbInterface.caculateCorrectQuestionItemStudents(curHomework);
            DbInterface.parseQuestionItemClassTotalWithoutLock(curHomework);

            // 准备跳转到作业批阅界面
            Intent intent = new Intent(getApplicationContext(), HomeworkItemCorrectActivity.class);

            // Only the ID is passed to the next screen, not the homework object.
            intent.putExtra("homeworkID", curHomework.homeworkID);

            startActivity(intent);
        }
        else if(curProcessType == 2)
        {
            DbInterface.autoCorrectQuestionItem(curHomework);
            DbInterface.caculateCorrectQuestionItemStudents(curHomework);
            DbInterface.parseQuestionItemClassTotalWithoutLock(curHomework);

            // 准备跳转到作业分析界面
            Intent intent = new Intent(getApplicationContext(), HomeworkCorrectParseActivity.class);
            intent.putExtra("homeworkID", curHomework.homeworkID);
            startActivity(intent);
        }
        else if(curProcessType == 3)
        {
            DbInterface.autoCorrectQuestionItem(curHomework);
            DbInterface.caculateCorrectQuestionItemStudents(curHomework);
            DbInterface.parseQuestionItemClassTotalWithoutLock(curHomework);

            Intent intent = new Intent(getApplicationContext(), HomeworkCorrectSeeAnswerCard.class);
            intent.putExtra("homeworkID", curHomework.homeworkID);
            startActivity(intent);
        }
        else if(curProcessType == 4)
        {
            DbInterface.autoCorrectQuestionItem(curHomework);
            DbInterface.caculateCorrectQuestionItemStudents(curHomework);
            DbInterface.parseQuestionItemClassTotalWithoutLock(curHomework);

            // Refresh ends with a message instead of opening a new screen.
            Toast.makeText(JlhsApp.getApplication(), "您好,作业刷新完成!", Toast.LENGTH_SHORT).show();
        }

        return;
    }


    /**
     * Closes the spinner if it is open and shows errMsg as a toast. curHomework and curProcessType
     * stay as they were until the next row button overwrites them.
     */
    public void getCorrectHomeworkInfoError(String errMsg)
    {
        // 关闭提示进度框
        if(progressDialog.isShowing())
        {
            progressDialog.cancel();
        }

        Toast.makeText(JlhsApp.getApplication(), errMsg, Toast.LENGTH_SHORT).show();

        return;
    }



    /**
     * Binds correctHomeworkItemList to correct_homework_item rows and wires the five row buttons
     * of each row.
     */
    class MyCorrectHomeworkAdapter extends BaseAdapter
    {
        private LayoutInflater layoutInflater;

        public MyCorrectHomeworkAdapter(Context context)
        {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            // Counts the copy, not the shared list, so new data appears only after getData runs.
            return correctHomeworkItemList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return correctHomeworkItemList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The position serves as the ID, so an ID can point to a different homework after the
            // list is read again.
            return position;
        }

        /**
         * Reuses convertView and its CorrectHomeworkItem holder when one is given, and binds
         * hashObject to this position. Listeners are set again on every call. Each listener finds
         * its homework through the clicked button's tag, which is the holder, instead of capturing
         * position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            CorrectHomeworkItem item = null;

            if(convertView == null)
            {
                convertView = layoutInflater.inflate(R.layout.correct_homework_item, null);

                item = new CorrectHomeworkItem();

                item.item_left = (RelativeLayout)convertView.findViewById(R.id.item_left);

                item.textViewHomeworkName = (TextView)convertView.findViewById(R.id.textViewHomeworkName);
                item.textViewCommitProgress = (TextView)convertView.findViewById(R.id.textViewCommitProgress);
                item.textViewCorrectProgress = (TextView)convertView.findViewById(R.id.textViewCorrectProgress);
                item.textViewAssignmentTime = (TextView)convertView.findViewById(R.id.textViewAssignmentTime);

                item.btnDoCorrect = (Button)convertView.findViewById(R.id.btnDoCorrect);
                // Every button's tag is the holder, so a listener can reach the row's data from v
                // alone.
                item.btnDoCorrect.setTag(item);

                item.btnDoParse = (Button)convertView.findViewById(R.id.btnDoParse);
                item.btnDoParse.setTag(item);

                item.btnSeeAnswerCard = (Button)convertView.findViewById(R.id.btnSeeAnswerCard);
                item.btnSeeAnswerCard.setTag(item);

                item.btnSeeQuestionPaper = (Button) convertView.findViewById(R.id.btnSeeQuestionPaper);
                item.btnSeeQuestionPaper.setTag(item);

                item.btnRefresh = (Button) convertView.findViewById(R.id.btnRefresh);
                item.btnRefresh.setTag(item);

                item.hashObject = correctHomeworkItemList.get(position);

                convertView.setTag(item);
            }
            else
            {
                item = (CorrectHomeworkItem)convertView.getTag();

                // Bind again on reuse, or the buttons would act on the row this view showed
                // before.
                item.hashObject = correctHomeworkItemList.get(position);
            }

            item.textViewHomeworkName.setText((String)correctHomeworkItemList.get(position).get("homeworkName"));

            int alreadySubmitStudents = ((int)correctHomeworkItemList.get(position).get("alreadySubmitStudents"));
            int alreadyCorrectedStudents = ((int)correctHomeworkItemList.get(position).get("alreadyCorrectedStudents"));
            int shouldSubmitstudents = ((int)correctHomeworkItemList.get(position).get("shouldSubmitstudents"));
            // For example, 18 submitted and 12 corrected out of 30 gives 交作业进度:18/30人 and
            // 批阅进度:12/30人.
            String strCommitProgress = "交作业进度:"+alreadySubmitStudents+"/"+shouldSubmitstudents+"人";
            String strCorrectProgress = "批阅进度:"+alreadyCorrectedStudents+"/"+shouldSubmitstudents+"人";
            item.textViewCommitProgress.setText(strCommitProgress);
            item.textViewCorrectProgress.setText(strCorrectProgress);

            String assignmentTime = (String) correctHomeworkItemList.get(position).get("assignmentTime");
            // Keeps the characters at indices 5 to 9, which is MM-dd for a value shaped like
            // yyyy-MM-dd. The value needs at least ten characters.
            assignmentTime = assignmentTime.substring(5, 10);

            item.textViewAssignmentTime.setText(assignmentTime);

            item.btnDoCorrect.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CorrectHomeworkItem item = (CorrectHomeworkItem)v.getTag();

                    DbInterface.DbHomework homework = (DbInterface.DbHomework)item.hashObject.get("homework");

                    // Store the choice before any download, so getCorrectHomeworkInfoOK can finish
                    // it later.
                    curHomework = homework;
                    curProcessType = 1;

                    int ret;
                    // Results 1 and 2 both start getCorrectHomeworkInfo and wait behind the
                    // spinner. Any other result prepares the data here and opens the screen at
                    // once.
                    ret = DbInterface.checkCorrectHomeworkAllInfoDownloadState(homework);
                    if(ret == 1)
                    {
                        DbInterface.getCorrectHomeworkInfo(homework);

                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle("我要批阅");
                        progressDialog.setMessage("正在下载作业信息中,请稍候...");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        // Non-cancelable, so the user waits until the OK or error callback closes
                        // it.
                        progressDialog.show();
                    }
                    else if(ret == 2)
                    {
                        DbInterface.getCorrectHomeworkInfo(homework);

                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle("我要批阅");
                        progressDialog.setMessage("正在下载作业信息中,请稍候...");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                    else
                    {
                        // Prepare the data as getCorrectHomeworkInfoOK does for type 1, then open
                        // the correction screen.
                        DbInterface.autoCorrectQuestionItem(curHomework);
                        DbInterface.caculateCorrectQuestionItemStudents(curHomework);
                        DbInterface.parseQuestionItemClassTotalWithoutLock(curHomework);

                        Intent intent = new Intent(getApplicationContext(), HomeworkItemCorrectActivity.class);

                        intent.putExtra("homeworkID", curHomework.homeworkID);

                        startActivity(intent);
                    }

                    return;
                }
            });

            item.btnSeeQuestionPaper.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaves curHomework and curProcessType untouched and needs no download; it
                    // only opens a web page.
                    CorrectHomeworkItem item = (CorrectHomeworkItem)v.getTag();

                    DbInterface.DbHomework homework = (DbInterface.DbHomework)item.hashObject.get("homework");
                    // The preview address is built from SystemPerm.urlPrev, the question paper ID,
                    // and NetInterface.cookie sent as authCode.
                    String urlStr = SystemPerm.urlPrev + "previewQuestionPaper.jsp?questionPaperID="+homework.questionPaperID+"&authCode="+NetInterface.cookie;

                    Intent intent = new Intent(getApplicationContext(), MyWebActivity.class);
                    intent.putExtra("webUrl", urlStr);
                    startActivity(intent);
                }
            });

            // 作业分析
            item.btnDoParse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    CorrectHomeworkItem item = (CorrectHomeworkItem)v.getTag();

                    DbInterface.DbHomework homework = (DbInterface.DbHomework)item.hashObject.get("homework");

                    curHomework = homework;
                    // Type 2 leads to the analysis screen, either here or from
                    // getCorrectHomeworkInfoOK.
                    curProcessType = 2;

                    int ret;
                    ret = DbInterface.checkCorrectHomeworkAllInfoDownloadState(homework);
                    if(ret == 1)
                    {
                        DbInterface.getCorrectHomeworkInfo(homework);

                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle("作业分析");
                        progressDialog.setMessage("正在下载作业信息中,请稍候...");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                    else if(ret == 2)
                    {
                        DbInterface.getCorrectHomeworkInfo(homework);

                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle("作业分析");
                        progressDialog.setMessage("正在下载作业信息中,请稍候...");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                    else
                    {
                        // Same preparation as getCorrectHomeworkInfoOK does for type 2.
                        DbInterface.autoCorrectQuestionItem(curHomework);
                        DbInterface.caculateCorrectQuestionItemStudents(curHomework);
                        DbInterface.parseQuestionItemClassTotalWithoutLock(curHomework);

                        // 准备跳转到作业分析界面
                        Intent intent = new Intent(getApplicationContext(), HomeworkCorrectParseActivity.class);

                        intent.putExtra("homeworkID", curHomework.homeworkID);

                        startActivity(intent);
                    }

                    return;
                }
            });

            item.btnSeeAnswerCard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CorrectHomeworkItem item = (CorrectHomeworkItem)v.getTag();

                    DbInterface.DbHomework homework = (DbInterface.DbHomework)item.hashObject.get("homework");

                    curHomework = homework;
                    // Type 3 leads to the answer-card screen, either here or from
                    // getCorrectHomeworkInfoOK.
                    curProcessType = 3;

                    int ret;
                    ret = DbInterface.checkCorrectHomeworkAllInfoDownloadState(homework);
                    if(ret == 1)
                    {
                        DbInterface.getCorrectHomeworkInfo(homework);

                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle("查看答题卡");
                        progressDialog.setMessage("正在下载作业信息中,请稍候...");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                    else if(ret == 2)
                    {
                        DbInterface.getCorrectHomeworkInfo(homework);

                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle("查看答题卡");
                        progressDialog.setMessage("正在下载作业信息中,请稍候...");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                    else
                    {
                        // Same preparation as getCorrectHomeworkInfoOK does for type 3.
                        DbInterface.autoCorrectQuestionItem(curHomework);
                        DbInterface.caculateCorrectQuestionItemStudents(curHomework);
                        DbInterface.parseQuestionItemClassTotalWithoutLock(curHomework);

                        Intent intent = new Intent(getApplicationContext(), HomeworkCorrectSeeAnswerCard.class);

                        intent.putExtra("homeworkID", curHomework.homeworkID);

                        startActivity(intent);
                    }

                    return;
                }
            });

            item.btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    CorrectHomeworkItem item = (CorrectHomeworkItem)v.getTag();

                    DbInterface.DbHomework homework = (DbInterface.DbHomework)item.hashObject.get("homework");

                    curHomework = homework;
                    // With type 4, getCorrectHomeworkInfoOK ends with a toast instead of opening a
                    // screen.
                    curProcessType = 4;

                    int ret;
                    ret = DbInterface.checkCorrectHomeworkAllInfoDownloadState(homework);
                    if(ret == 1)
                    {
                        DbInterface.getCorrectHomeworkInfo(homework);

                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle("刷新");
                        progressDialog.setMessage("正在下载作业信息中,请稍候...");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                    else if(ret == 2)
                    {
                        DbInterface.getCorrectHomeworkInfo(homework);

                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle("刷新");
                        progressDialog.setMessage("正在下载作业信息中,请稍候...");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                    else
                    {
                        // Unlike the other buttons, data already held is still reloaded, through
                        // refreshCorrectHomeworkInfo. So every branch here shows the spinner and
                        // waits for a callback.
                        DbInterface.refreshCorrectHomeworkInfo(homework);

                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setTitle("刷新");
                        progressDialog.setMessage("正在下载作业信息中,请稍候...");
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }

                    return;
                }
            });

            return convertView;
        }
    }


    /**
     * View holder stored in each row's tag and in the tags of that row's buttons.
     */
    class CorrectHomeworkItem
    {
        public RelativeLayout item_left;

        public TextView textViewHomeworkName;
        public TextView textViewCommitProgress;
        public TextView textViewCorrectProgress;
        public TextView textViewAssignmentTime;

        public Button btnDoCorrect;
        public Button btnDoParse;
        public Button btnSeeAnswerCard;

        public Button btnSeeQuestionPaper;
        public Button btnRefresh;

        /**
         * Map from correctHomeworkItemList for the position the row shows now; set again on every
         * getView call.
         */
        public HashMap<String, Object> hashObject = null;
    }
}
