/*
 * Shows the questions of one homework, loaded from DbInterface by the ID in the launching Intent,
 * and lets the user open each question's answer page. onCreate loads the homework, sets up the
 * toolbar and builds the list through initQuestionPaperItem(0). onStart calls
 * initQuestionPaperItem(1), which refills the same backing list and notifies the adapter. getData
 * copies each entry of homework.itemClassTotalList into a map under the key "total". The adapter
 * draws those maps and starts MyWebActivity from a row's button.
 */
package com.example.thinkpad.jlhsapp;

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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.SystemPerm;
import com.ralvitec.packet.Transaction;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeworkItemActivity extends AppCompatActivity {
    /**
     * Kept so the anonymous listeners can finish this activity without qualifying this.
     */
    HomeworkItemActivity selfActivity;
    /**
     * Backing list for the adapter. getData clears and refills this same instance, so the adapter
     * never has to be replaced.
     */
    ArrayList<HashMap<String, Object>> questionPaperItemList = new ArrayList<HashMap<String, Object>>();
    PullToRefreshListView ptlvQuestionItems;
    MyQuestionPaperItemAdapter myQuestionPaperItemAdapter;

    long homeworkID;
    DbInterface.DbHomework homework;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_homework_item);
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
        // A missing extra gives ID 0. getData dereferences the returned homework without a null
        // check, so the lookup must yield a homework for the ID.
        homework = DbInterface.getHomework(homeworkID);

        ptlvQuestionItems = (PullToRefreshListView) findViewById(R.id.homeworkItems);
        // Pull gestures are turned off, so the list is reloaded only through onStart.
        ptlvQuestionItems.setMode(PullToRefreshBase.Mode.DISABLED);

        // Type 0 has to run here because the reload branch uses the adapter this call creates, and
        // Android always calls onCreate before onStart.
        initQuestionPaperItem(0);
    }

    @Override
    protected  void onStart() {
        super.onStart();
        JlhsApp.atomicSetForeground(true);

        // Runs on every start, including the first one right after onCreate, so the list is
        // rebuilt each time the activity becomes visible again.
        initQuestionPaperItem(1);
    }

    public void initQuestionPaperItem(int type)
    {
        // Type 0 creates the adapter and the refresh listener. Any other value only reloads data
        // into the existing adapter.
        if(type == 0)
        {
            getData();

            myQuestionPaperItemAdapter = new MyQuestionPaperItemAdapter(this);
            ptlvQuestionItems.setAdapter(myQuestionPaperItemAdapter);

            // 设置PullRefreshListView下拉加载时的操作
            ptlvQuestionItems.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Both callbacks are empty, so a refresh gesture would load nothing.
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

            myQuestionPaperItemAdapter.notifyDataSetChanged();
            // Ends the list's refresh state once the new data is in place.
            ptlvQuestionItems.onRefreshComplete();
        }
    }

    public void  getData()
    {
        questionPaperItemList.clear();



        questionPaperItemList.clear();

        // The copy runs under the read lock of Transaction.homeworkLock, which admits other
        // readers but waits for any writer of that lock. The maps hold references to the
        // homework's own total objects, not copies.
        Transaction.homeworkLock.readLock().lock();
        for(int i=0; i<homework.itemClassTotalList.size(); i++)
        {
            DbInterface.DbHomeworkItemClassTotal total = homework.itemClassTotalList.get(i);

            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("total", total);
            questionPaperItemList.add(hashMap);
        }
        Transaction.homeworkLock.readLock().unlock();
    }

    /**
     * View holder stored in each row's tag so reused rows skip findViewById. hashObject points at
     * the data of the row the view currently shows.
     */
    class QuestionPaperItem
    {
        public RelativeLayout item_left;
        public TextView textViewQuestionItemNO;
        public Button btnSeeQuestionAnswer;

        public HashMap<String, Object> hashObject = null;
    }

    class MyQuestionPaperItemAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public MyQuestionPaperItemAdapter(Context context)
        {
            this.layoutInflater = LayoutInflater.from(context);
        }

        public int                getCount() {
            return questionPaperItemList.size();
        }

        public Object                getItem(int position) {
            return questionPaperItemList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            QuestionPaperItem questionPaperItem = null;

            if(convertView == null)
            {
                convertView = layoutInflater.inflate(R.layout.homework_questionitem, null);
                questionPaperItem = new QuestionPaperItem();
                questionPaperItem.item_left = (RelativeLayout)convertView.findViewById(R.id.item_left);
                questionPaperItem.textViewQuestionItemNO = (TextView)convertView.findViewById(R.id.textViewQuestionItemNO);
                questionPaperItem.btnSeeQuestionAnswer = (Button)convertView.findViewById(R.id.btnSeeQuestionAnswer);

                // A new row puts its holder on both the row view and the button, so the click
                // handler can reach the row's data through the clicked view.
                questionPaperItem.hashObject = questionPaperItemList.get(position);
                convertView.setTag(questionPaperItem);
                questionPaperItem.btnSeeQuestionAnswer.setTag(questionPaperItem);

            }
            else
            {
                questionPaperItem = (QuestionPaperItem)convertView.getTag();
                // A recycled row keeps its holder but must take this position's map, or its button
                // would open the answer for the row shown before.
                questionPaperItem.hashObject = questionPaperItemList.get(position);
            }


            DbInterface.DbHomeworkItemClassTotal total = (DbInterface.DbHomeworkItemClassTotal)questionPaperItemList.get(position).get("total");
            // For example, itemSeq 3 is shown as 第3题.
            questionPaperItem.textViewQuestionItemNO.setText("第" + total.itemSeq + "题");

            // A listener is set on every bind. It reads the data through the button's tag at click
            // time instead of capturing position.
            questionPaperItem.btnSeeQuestionAnswer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    QuestionPaperItem item = (QuestionPaperItem)v.getTag();
                    DbInterface.DbHomeworkItemClassTotal total = (DbInterface.DbHomeworkItemClassTotal)item.hashObject.get("total");

                    //打开答案网页
                    String url = SystemPerm.urlPrev + "previewQuestionApp.jsp?questionID=" + total.rootQuestionID + "&authCode=" + NetInterface.cookie;

                    // The URL joins SystemPerm.urlPrev, the previewQuestionApp.jsp page, the
                    // question's rootQuestionID and NetInterface.cookie as authCode. For example,
                    // rootQuestionID 42 gives previewQuestionApp.jsp?questionID=42&authCode=
                    // followed by the cookie.
                    Intent intent =new Intent(getApplicationContext(), MyWebActivity.class);
                    intent.putExtra("webUrl", url);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }
}
