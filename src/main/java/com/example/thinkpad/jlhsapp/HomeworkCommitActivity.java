/*
 * Shows one row per page of a homework and opens HomeworkCameraActivity for the page whose button
 * or image is tapped. onCreate reads homeworkID and userID from the launching Intent, loads the
 * homework and its submission through DbInterface, and builds the list with
 * initHomeworkCommitItem(0). onStart then rebuilds the rows with initHomeworkCommitItem(1), so
 * rows are built twice on first launch. getData fills homeworkCommitItemList while holding
 * Transaction.homeworkLock's write lock. The inner adapter reads that same list directly, so every
 * rebuild must be followed by notifyDataSetChanged.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.Transaction;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeworkCommitActivity extends AppCompatActivity {

    /**
     * Row data written by getData and read by the adapter; each map holds the keys "homework",
     * "image", "pageNO" (1-based Integer) and "pageNOStr".
     */
    ArrayList<HashMap<String, Object>> homeworkCommitItemList = new ArrayList<HashMap<String,Object>>();
    HomeworkCommitActivity selfActivity;
    DbInterface.DbHomework homework;
    DbInterface.DbHomeworkSubmit submit;
    long homeworkID;
    long userID;
    /**
     * Holds the page of the row tapped last; the click handlers set it just before they start the
     * camera activity.
     */
    int pageNO;
    PullToRefreshListView ptlvPageItems;
    HomeworkCommitActivity.MyHomeworkCommitAdapter myHomeworkCommitAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_commit);
        // Kept so the anonymous back-click listener can call finish on this activity.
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
        // Both IDs default to 0 when the extra is absent, and that 0 is passed straight to
        // DbInterface.
        homeworkID = intent.getLongExtra("homeworkID", 0);
        userID = intent.getLongExtra("userID", 0);
        //抓取homework
        homework = DbInterface.getHomework(homeworkID);
        submit = DbInterface.getHomeworkSubmit(homework, userID);

        TextView textViewHomeworkName = (TextView)findViewById(R.id.textViewHomeworkName);
        // The homework returned above must be non-null, since its name is read here.
        textViewHomeworkName.setText(homework.homeworkName);

        ptlvPageItems = (PullToRefreshListView)findViewById(R.id.pageItems);
        // DISABLED turns off both pull gestures, which is why the refresh listener registered
        // later has empty bodies.
        ptlvPageItems.setMode(PullToRefreshBase.Mode.DISABLED);
        // This must run before onStart, because state 1 calls notifyDataSetChanged on the adapter
        // created only by state 0.
        initHomeworkCommitItem(0);
    }

    @Override
    protected void onStart(){
        super.onStart();
        JlhsApp.atomicSetForeground(true);
        // Runs on every start, including the first one right after onCreate and each return from
        // another activity, so the page rows are rebuilt from homework.pages each time.
        initHomeworkCommitItem(1);
    }

    /**
     * State 0 does the first setup (data, adapter and listener); any other value only reloads the
     * data and refreshes the existing adapter.
     */
    public void initHomeworkCommitItem(int state){
        if (state==0){
            getData();
            myHomeworkCommitAdapter = new HomeworkCommitActivity.MyHomeworkCommitAdapter(this);
            ptlvPageItems.setAdapter(myHomeworkCommitAdapter);
            //注册一个监听器，用来更新
            ptlvPageItems.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                }
                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                }
            });
        }else{
            getData();
            myHomeworkCommitAdapter.notifyDataSetChanged();
            // Clears any refresh indicator on the pull-to-refresh view after the data is reloaded.
            ptlvPageItems.onRefreshComplete();
        }
    }

    public void getData(){
        HashMap<String, Object> map;
        // Clearing first keeps repeated calls from appending duplicate rows.
        homeworkCommitItemList.clear();
        Transaction.homeworkLock.writeLock().lock();
        // One row per page with 1-based numbering: pages = 3 gives pageNO 1, 2, 3 labelled "第1页",
        // "第2页", "第3页". When pages is zero or negative, the list stays empty.
        for (int i=0;i<homework.pages;i++){
            map = new HashMap<String, Object>();
            map.put("homework", homework);
            map.put("image",R.mipmap.homework_page);
            map.put("pageNO",i+1);
            map.put("pageNOStr","第"+(i+1)+"页");
            homeworkCommitItemList.add(map);
        }
        Transaction.homeworkLock.writeLock().unlock();
    }

    /**
     * View holder for one row. It is stored as the tag of the row and of each child view, so a
     * click handler can recover the row's data from v.getTag().
     */
    class HomeworkCommitItem
    {
        public RelativeLayout item_left;
        public ImageView imageViewAnserCard;
        public TextView textViewPageNO;
        public Button btnCommitHomework;
        /**
         * Reassigned on every getView call, so it points at the map for the row's current position
         * even after the view is recycled.
         */
        public HashMap<String, Object> hashObject = null;
    }

    /**
     * Reads homeworkCommitItemList from the outer activity without copying it, so counts and items
     * always reflect the last getData call.
     */
    class MyHomeworkCommitAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public MyHomeworkCommitAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return homeworkCommitItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return homeworkCommitItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HomeworkCommitActivity.HomeworkCommitItem homeworkCommitItem;
            if (convertView == null) {
                // On first use the row is inflated and its holder is built once; recycled rows
                // skip this lookup.
                convertView = layoutInflater.inflate(R.layout.homework_commit_item, null);
                homeworkCommitItem = new HomeworkCommitActivity.HomeworkCommitItem();
                homeworkCommitItem.item_left = (RelativeLayout)convertView.findViewById(R.id.item_left);
                homeworkCommitItem.imageViewAnserCard = (ImageView) convertView.findViewById(R.id.imageViewAnserCard);
                homeworkCommitItem.textViewPageNO = (TextView)convertView.findViewById(R.id.textViewPageNO);
                homeworkCommitItem.btnCommitHomework = (Button)convertView.findViewById(R.id.btnCommitHomework);
                homeworkCommitItem.hashObject = homeworkCommitItemList.get(position);

                convertView.setTag(homeworkCommitItem);

                // The children carry the holder as their tag so their click listeners can reach
                // hashObject without needing the position.
                homeworkCommitItem.textViewPageNO.setTag(homeworkCommitItem);
                homeworkCommitItem.imageViewAnserCard.setTag(homeworkCommitItem);
                homeworkCommitItem.btnCommitHomework.setTag(homeworkCommitItem);
            } else {
                homeworkCommitItem = (HomeworkCommitActivity.HomeworkCommitItem) convertView.getTag();
                // A recycled row keeps its holder, but the holder must point at the new position's
                // map, otherwise clicks would open the wrong page.
                homeworkCommitItem.hashObject = homeworkCommitItemList.get(position);
            }
            homeworkCommitItem.imageViewAnserCard.setBackgroundResource((int) homeworkCommitItemList.get(position).get("image"));
            homeworkCommitItem.textViewPageNO.setText((String) homeworkCommitItemList.get(position).get("pageNOStr"));

            // The image is GONE, so it cannot receive clicks and its listener below has no effect
            // unless its visibility changes.
            homeworkCommitItem.imageViewAnserCard.setVisibility(View.GONE);
            homeworkCommitItem.textViewPageNO.setVisibility(View.VISIBLE);
            homeworkCommitItem.btnCommitHomework.setVisibility(View.VISIBLE);
            // A fresh listener is set on every bind. It reads the page from the holder at click
            // time and passes processType 1 together with the homework ID, user ID and page.
            homeworkCommitItem.btnCommitHomework.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeworkCommitActivity.HomeworkCommitItem item = (HomeworkCommitActivity.HomeworkCommitItem)v.getTag();
                    // The value was stored as an autoboxed Integer (i+1), so this cast unboxes it.
                    pageNO = (int)item.hashObject.get("pageNO");
                    Intent intent = new Intent(getApplicationContext(), HomeworkCameraActivity.class);
                    intent.putExtra("processType", 1);
                    intent.putExtra("homeworkID", homeworkID);
                    intent.putExtra("userID", userID);
                    intent.putExtra("pageNO", pageNO);
                    startActivity(intent);
                }
            });

            // Starts the same camera screen with the same extras as the button.
            homeworkCommitItem.imageViewAnserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HomeworkCommitActivity.HomeworkCommitItem item = (HomeworkCommitActivity.HomeworkCommitItem)v.getTag();
                    pageNO = (int)item.hashObject.get("pageNO");
                    Intent intent = new Intent(getApplicationContext(), HomeworkCameraActivity.class);
                    intent.putExtra("processType", 1);
                    intent.putExtra("homeworkID", homeworkID);
                    intent.putExtra("userID", userID);
                    intent.putExtra("pageNO", pageNO);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }
}
