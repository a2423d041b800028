/*
 * Lists one homework for marking, either one row per question or one row per student submission,
 * and passes the chosen row to HomeworkItemCorrectDoActivity. The homework comes from
 * DbInterface.getCorrectHomework, using the ID in the launching Intent. The shared field
 * correctType sets the mode in three places: getData uses it to choose which homework list to copy
 * into correctQuestionItemList, getView uses it to choose how to draw a row, and the row button
 * uses it to choose which extras to send. The two tab views switch the mode and reload, and
 * onStart reloads in the current mode.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.Transaction;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeworkItemCorrectActivity extends AppCompatActivity {
    HomeworkItemCorrectActivity selfActivity;
    /**
     * Each map holds either "item" and "itemSeq" (by question) or "homeworkSubmit" (by student),
     * matching the correctType in force when getData last ran.
     */
    ArrayList<HashMap<String, Object>> correctQuestionItemList = new ArrayList<HashMap<String, Object>>();
    PullToRefreshListView ptlvQuestionItems;
    MyHomeworkItemCorrectAdapter myHomeworkItemCorrectAdapter;

    long homeworkID;
    DbInterface.DbHomework homework;

    TextView textViewItem;
    TextView textViewStudent;
    /**
     * Only the tab listeners change this. Each change is followed at once by a reload on the UI
     * thread, which keeps getData and getView reading the same mode.
     */
    int correctType = 0;//0，按题改批1，按学生批改

    ProgressDialog progressDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_homework_item_correct);
        selfActivity = this;
        JlhsApp.addActivity(selfActivity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(R.string.app_name);

        TextView returnView = (TextView) findViewById(R.id.toolbar_back);
        returnView.setText("<返回");
        returnView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selfActivity.finish();
            }
        });

        //获得要显示的作业ID
        homeworkID = getIntent().getLongExtra("homeworkID", 0);
        homework = DbInterface.getCorrectHomework(homeworkID);
        progressDialog = new ProgressDialog(selfActivity);

        ptlvQuestionItems = (PullToRefreshListView) findViewById(R.id.homeworkItems);
        ptlvQuestionItems.setMode(PullToRefreshBase.Mode.DISABLED);

        textViewItem = (TextView)findViewById(R.id.textViewItem);
        textViewStudent = (TextView)findViewById(R.id.textViewStudent);

        // correctType is set before initHomeworkCorrectItem(1) because getData reads it to pick
        // the source list. Blue marks the active tab and black the other.
        textViewItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(correctType == 0)//已经是按题了就不用再刷新了
                    return;
                correctType = 0;//0，按题1，按学生
                textViewItem.setTextColor(getResources().getColor(R.color.blue));
                textViewStudent.setTextColor(getResources().getColor(R.color.black));

                initHomeworkCorrectItem(1);
            }
        });

        textViewStudent.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(correctType == 1)//已经是按学生了就不用再刷新了
                    return;
                correctType = 1;//0，按题1，按学生
                textViewStudent.setTextColor(getResources().getColor(R.color.blue));
                textViewItem.setTextColor(getResources().getColor(R.color.black));

                initHomeworkCorrectItem(1);
            }
        });

        // Must run before the onStart reload, because the reload branch uses the adapter built
        // here.
        initHomeworkCorrectItem(0);
    }

    @Override
    protected  void onStart() {
        super.onStart();
        JlhsApp.atomicSetForeground(true);

        // Reloads on every start in the current mode, so the list is rebuilt whenever the activity
        // becomes visible again, for example after returning from a launched activity.
        initHomeworkCorrectItem(1);
    }

    /**
     * Type 0 creates the adapter and attaches it. Any other value refills the list and notifies
     * the existing adapter.
     */
    public void initHomeworkCorrectItem(int type)
    {
        if(type == 0)
        {
            getData();

            myHomeworkItemCorrectAdapter = new MyHomeworkItemCorrectAdapter(this);
            ptlvQuestionItems.setAdapter(myHomeworkItemCorrectAdapter);

            // 设置PullRefreshListView下拉加载时的操作
            ptlvQuestionItems.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    return;
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    return;
                }
            });
        }
        else
        {
            getData();

            myHomeworkItemCorrectAdapter.notifyDataSetChanged();
            ptlvQuestionItems.onRefreshComplete();
        }
    }

    public void  getData()
    {
        correctQuestionItemList.clear();

        // The whole copy runs under the write lock of Transaction.correctHomeworkLock, so no other
        // holder of either side of that lock runs meanwhile. The maps share references to the
        // homework's own objects.
        Transaction.correctHomeworkLock.writeLock().lock();
        if(correctType == 0)
        {
            for(int i=0; i<homework.questionItemList.size(); i++)
            {
                DbInterface.DbQuestionItem item = homework.questionItemList.get(i);

                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("item", item);
                // itemSeq is stored separately so the click handler can pass it on without casting
                // the item.
                hashMap.put("itemSeq", item.itemSeq);
                correctQuestionItemList.add(hashMap);
            }
        }
        else
        {

            for(int i=0; i<homework.homeworkSubmitList.size(); i++)
            {
                DbInterface.DbHomeworkSubmit submit = homework.homeworkSubmitList.get(i);

                HashMap<String, Object> hashMap = new HashMap<String, Object>();
                hashMap.put("homeworkSubmit", submit);
                correctQuestionItemList.add(hashMap);
            }

        }
        Transaction.correctHomeworkLock.writeLock().unlock();
    }

    /**
     * View holder shared by both modes. A recycled row may have been drawn in the other mode, so
     * getView resets every field it uses.
     */
    class CorrectQuestionItem
    {
        public RelativeLayout item_left;
        public TextView textViewQuestionItemNO;
        public TextView textViewStudentID;
        public TextView textViewCommitProgress;
        public TextView textViewCorrectProgress;
        public Button btnDoCorrect;

        public HashMap<String, Object> hashObject = null;
    }

    class MyHomeworkItemCorrectAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public MyHomeworkItemCorrectAdapter(Context context)
        {
            this.layoutInflater = LayoutInflater.from(context);
        }

        public int                getCount() {
            return correctQuestionItemList.size();
        }

        public Object                getItem(int position) {
            return correctQuestionItemList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            CorrectQuestionItem correctQuestionItem = null;

            if(convertView == null)
            {
                convertView = layoutInflater.inflate(R.layout.correct_homeworkitem_item, null);
                correctQuestionItem = new CorrectQuestionItem();
                correctQuestionItem.item_left = (RelativeLayout)convertView.findViewById(R.id.item_left);
                correctQuestionItem.textViewQuestionItemNO = (TextView)convertView.findViewById(R.id.textViewQuestionItemNO);
                correctQuestionItem.textViewStudentID = (TextView)convertView.findViewById(R.id.textViewStudentID);
                correctQuestionItem.textViewCommitProgress = (TextView)convertView.findViewById(R.id.textViewCommitProgress);
                correctQuestionItem.textViewCorrectProgress = (TextView)convertView.findViewById(R.id.textViewCorrectProgress);
                correctQuestionItem.btnDoCorrect = (Button)convertView.findViewById(R.id.btnDoCorrect);

                // A new row puts its holder on both the row view and the button, and the click
                // handler reads it back from the button.
                correctQuestionItem.hashObject = correctQuestionItemList.get(position);
                convertView.setTag(correctQuestionItem);
                correctQuestionItem.btnDoCorrect.setTag(correctQuestionItem);
            }
            else
            {
                correctQuestionItem = (CorrectQuestionItem)convertView.getTag();
                // On reuse the holder must take this position's map, or the button would act on
                // the row shown before.
                correctQuestionItem.hashObject = correctQuestionItemList.get(position);
            }
            // Drawing follows correctType, which matches the map keys only because every mode
            // change reloads the list first.
            if(correctType == 0)
            {
                DbInterface.DbQuestionItem item = (DbInterface.DbQuestionItem)correctQuestionItemList.get(position).get("item");
                correctQuestionItem.textViewQuestionItemNO.setText("第" + item.itemSeq + "题");
                // For example, 25 of 30 students submitted and 20 marked gives 交作业进度:25/30人 and
                // 批阅进度:20/25人. The marking count is measured against submitted students, not
                // expected ones.
                correctQuestionItem.textViewCommitProgress.setText("交作业进度:"+item.alreadySubmitStudents+"/"+item.shouldSubmitstudents+"人");
                correctQuestionItem.textViewCorrectProgress.setText("批阅进度:"+item.alreadyCorrectedStudents+"/"+item.alreadySubmitStudents+"人");
                // The student ID line is hidden here and shown again in the other branch, since a
                // recycled row may come from either mode.
                correctQuestionItem.textViewStudentID.setVisibility(View.GONE);
            }
            else {
                DbInterface.DbHomeworkSubmit submit = (DbInterface.DbHomeworkSubmit)correctQuestionItemList.get(position).get("homeworkSubmit");
                correctQuestionItem.textViewQuestionItemNO.setText("姓名:"+submit.userName);
                correctQuestionItem.textViewStudentID.setText("学号:"+submit.studentID);
                // state 0 is checked first and overrides the marked flag. isHasCorrected 1 shows
                // the score over homework.fullScore, and any other value shows that the work is
                // not yet marked.
                if(submit.state == 0)
                    correctQuestionItem.textViewCommitProgress.setText("得分:未交作业");
                else if(submit.isHasCorrected == 1)
                    correctQuestionItem.textViewCommitProgress.setText("得分:"+CommFuncs.floatToString(submit.score)+"/"+CommFuncs.floatToString(homework.fullScore)+"分");
                else
                    correctQuestionItem.textViewCommitProgress.setText("得分:暂未批改");
                // Three counts: items corrected, items submitted and homework.maxQuestionItem, for
                // example 4/6/10题.
                correctQuestionItem.textViewCorrectProgress.setText("批改进度:"+submit.alreadyCorrectItems+"/"+submit.alreadySubmitItems+"/"+homework.maxQuestionItem+"题");
                correctQuestionItem.textViewStudentID.setVisibility(View.VISIBLE);
            }

            correctQuestionItem.btnDoCorrect.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CorrectQuestionItem item = (CorrectQuestionItem)v.getTag();

                    // The mode is read at click time. Because rows are rebuilt on each mode
                    // switch, the tag's hashObject has the keys this branch expects.
                    if(correctType == 0)
                    {
                        // The cast unboxes the value that getData stored under itemSeq.
                        int itemSeq = (int)item.hashObject.get("itemSeq");

                        Intent intent =new Intent(getApplicationContext(), HomeworkItemCorrectDoActivity.class);
                        intent.putExtra("homeworkID", homeworkID);
                        intent.putExtra("itemSeq", itemSeq);
                        intent.putExtra("correctType", 0);
                        startActivity(intent);
                    }
                    else
                    {
                        DbInterface.DbHomeworkSubmit submit = (DbInterface.DbHomeworkSubmit)item.hashObject.get("homeworkSubmit");

                        // No marking screen opens for a student whose state is 0. A short toast is
                        // shown instead.
                        if(submit.state == 0)
                        {
                            Toast.makeText(JlhsApp.getApplication(), "对不起，该生作为没有提交!", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // In student mode the launched screen gets userID instead of itemSeq,
                            // with correctType 1 so the two cases can be told apart.
                            Intent intent =new Intent(getApplicationContext(), HomeworkItemCorrectDoActivity.class);
                            intent.putExtra("homeworkID", homeworkID);
                            intent.putExtra("userID", submit.userID);
                            intent.putExtra("correctType", 1);
                            startActivity(intent);
                        }
                    }
                }
            });

            return convertView;
        }
    }
}
