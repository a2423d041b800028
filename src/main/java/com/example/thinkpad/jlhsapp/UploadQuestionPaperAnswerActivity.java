/*
 * Shows one row per page of a question paper and starts HomeworkCameraActivity to capture the
 * answer for the page the user picks. onCreate reads the paper ID and user ID from the intent,
 * loads the paper and sets up the list with initUploadQuestionPaperAnswerItem(0). onStart then
 * calls it with 1 each time the activity becomes visible. getData fills
 * uploadQuestionPaperAnswerItemList, the shared list that the adapter reads. A row's button passes
 * processType 2, the paper ID, the user ID and the 1-based page number to the camera screen.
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

public class UploadQuestionPaperAnswerActivity extends AppCompatActivity {
    UploadQuestionPaperAnswerActivity selfActivity;
    /**
     * Each row map holds the keys "questionPaper", "image", "pageNO" (1-based Integer) and
     * "pageNOStr" (display label).
     */
    ArrayList<HashMap<String, Object>> uploadQuestionPaperAnswerItemList = new ArrayList<HashMap<String, Object>>();
    PullToRefreshListView ptlvPageItems=null;
    MyUploadQuestionPaperAnswerAdapter myUploadQuestionPaperAnswerAdapter;
    DbInterface.DbQuestionPaper questionPaper = null;
    long questionPaperID=0;
    long userID=0;
    /**
     * Page number from the last row clicked, written by the click handlers in getView.
     */
    int pageNO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upload_question_paper_answer);

        selfActivity = this;
        JlhsApp.addActivity(selfActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView textView = (TextView) this.findViewById(R.id.toolbar_title);
        textView.setText(R.string.app_name);
        textView = (TextView) findViewById(R.id.toolbar_back);
        textView.setText("<返回");
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selfActivity.finish();
            }
        });

        Intent intent = getIntent();
        // A missing extra reads as 0.
        questionPaperID = intent.getLongExtra("questionPaperID", 0);
        userID = intent.getLongExtra("userID", 0);
        // A paper must be found for this ID, since its name and page count are read without a null
        // check.
        questionPaper = DbInterface.getMyQuestionPaper(questionPaperID);

        TextView textViewQuestionPaperName = (TextView) findViewById(R.id.textViewQuestionPaperName);
        textViewQuestionPaperName.setText(questionPaper.questionPaperName);
        ptlvPageItems = (PullToRefreshListView) findViewById(R.id.pageItems);
        // Pulling is disabled, so the empty refresh callbacks below are never reached by a
        // gesture.
        ptlvPageItems.setMode(PullToRefreshBase.Mode.DISABLED);

        // Type 0 must run before any type 1 call, because type 1 uses the adapter created here;
        // onCreate always precedes onStart.
        initUploadQuestionPaperAnswerItem(0);
    }

    @Override
    protected void onStart(){
        super.onStart();

        JlhsApp.atomicSetForeground(true);

        // This runs on every start, including the first one right after onCreate, so the rows are
        // rebuilt after returning from the camera screen.
        initUploadQuestionPaperAnswerItem(1);
    }


    /**
     * Type 0 builds the rows, creates the adapter and attaches it; any other value rebuilds the
     * rows in place and tells the existing adapter to redraw.
     */
    public void initUploadQuestionPaperAnswerItem(int type)
    {
        if(type == 0) {
            getData();
            myUploadQuestionPaperAnswerAdapter = new MyUploadQuestionPaperAnswerAdapter(this);
            ptlvPageItems.setAdapter(myUploadQuestionPaperAnswerAdapter);
            ptlvPageItems.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                }
            });
        }
        else
        {
            getData();
            myUploadQuestionPaperAnswerAdapter.notifyDataSetChanged();
            // Clears any refresh indicator the list may be showing.
            ptlvPageItems.onRefreshComplete();
        }
    }

    public void getData() {
        // Clearing first lets repeated calls rebuild the list instead of appending duplicate rows.
        uploadQuestionPaperAnswerItemList.clear();

        // The paper's page count is read while the write lock of Transaction.myquestionPaperLock
        // is held, which keeps out other holders of that lock while the rows are built.
        Transaction.myquestionPaperLock.writeLock().lock();

        // One row per page: with pages = 3 the rows get pageNO 1, 2 and 3 with labels "第1页" to
        // "第3页"; with pages = 0 the list stays empty.
        for (int i = 0; i < questionPaper.pages; ++i) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();

            hashMap.put("questionPaper", questionPaper);
            hashMap.put("image", R.mipmap.homework_page);
            hashMap.put("pageNO", i+1);
            hashMap.put("pageNOStr", "第" + (i+1) + "页");

            uploadQuestionPaperAnswerItemList.add(hashMap);
        }
        Transaction.myquestionPaperLock.writeLock().unlock();
    }

    /**
     * Holder for a row's child views, so that findViewById runs only when a row is first inflated.
     */
    class UploadQuestionPaperAnswerItem
    {
        public RelativeLayout item_left;
        public ImageView imageViewAnserCard;
        public TextView textViewPageNO;
        public Button btnUploadQuestionPaperAnswer;
        /**
         * The row map the view currently shows; it must be reset on every bind because row views
         * are recycled.
         */
        public HashMap<String, Object> hashObject = null;
    }

    class MyUploadQuestionPaperAnswerAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public MyUploadQuestionPaperAnswerAdapter(Context context) {
            this.layoutInflater = LayoutInflater.from(context);
        }

        public final int getCount() {
            return uploadQuestionPaperAnswerItemList.size();
        }

        public final Object getItem(int i) {
            return uploadQuestionPaperAnswerItemList.get(i);
        }

        public final long getItemId(int i) {
            // The position doubles as the ID, so IDs are not stable when the list is rebuilt.
            return i;
        }

        public View getView(int i, View convertView, ViewGroup parent) {
            UploadQuestionPaperAnswerItem uploadQuestionPaperAnswerItem = null;
            if (convertView == null) {
                convertView = this.layoutInflater.inflate(R.layout.upload_questionpaperanswer_item, null);
                uploadQuestionPaperAnswerItem = new UploadQuestionPaperAnswerItem();
                uploadQuestionPaperAnswerItem.item_left = (RelativeLayout) convertView.findViewById(R.id.item_left);
                uploadQuestionPaperAnswerItem.imageViewAnserCard = (ImageView) convertView.findViewById(R.id.imageViewAnserCard);
                uploadQuestionPaperAnswerItem.textViewPageNO = (TextView) convertView.findViewById(R.id.textViewPageNO);
                uploadQuestionPaperAnswerItem.btnUploadQuestionPaperAnswer = (Button) convertView.findViewById(R.id.btnUploadQuestionPaperAnswer);
                uploadQuestionPaperAnswerItem.hashObject = uploadQuestionPaperAnswerItemList.get(i);

                convertView.setTag(uploadQuestionPaperAnswerItem);

                // The child views carry the holder as a tag, so a click handler can find its row
                // from the clicked view alone.
                uploadQuestionPaperAnswerItem.textViewPageNO.setTag(uploadQuestionPaperAnswerItem);
                uploadQuestionPaperAnswerItem.imageViewAnserCard.setTag(uploadQuestionPaperAnswerItem);
                uploadQuestionPaperAnswerItem.btnUploadQuestionPaperAnswer.setTag(uploadQuestionPaperAnswerItem);
            } else {
                uploadQuestionPaperAnswerItem = (UploadQuestionPaperAnswerItem) convertView.getTag();
                // A recycled view now shows a different position, so hashObject is replaced;
                // otherwise the button would pass the page number of the old row.
                uploadQuestionPaperAnswerItem.hashObject = uploadQuestionPaperAnswerItemList.get(i);
            }

            uploadQuestionPaperAnswerItem.imageViewAnserCard.setBackgroundResource((int) uploadQuestionPaperAnswerItemList.get(i).get("image"));
            uploadQuestionPaperAnswerItem.textViewPageNO.setText((String) uploadQuestionPaperAnswerItemList.get(i).get("pageNOStr"));

            // Only the page label and upload button are shown; the card image is hidden even
            // though its resource was just set.
            uploadQuestionPaperAnswerItem.imageViewAnserCard.setVisibility(View.GONE);
            uploadQuestionPaperAnswerItem.textViewPageNO.setVisibility(View.VISIBLE);
            uploadQuestionPaperAnswerItem.btnUploadQuestionPaperAnswer.setVisibility(View.VISIBLE);

            uploadQuestionPaperAnswerItem.btnUploadQuestionPaperAnswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UploadQuestionPaperAnswerItem uploadQuestionPaperAnswerItem = (UploadQuestionPaperAnswerItem)v.getTag();
                    // The page is read from the holder when the click happens, so it is the row
                    // the view is bound to at that moment.
                    pageNO = (int)uploadQuestionPaperAnswerItem.hashObject.get("pageNO");

                    Intent toHomeworkCamera = new Intent(getApplicationContext() , HomeworkCameraActivity.class);
                    // processType 2 and pageNO tell the camera screen which paper page the photo
                    // belongs to.
                    toHomeworkCamera.putExtra("processType", 2);
                    toHomeworkCamera.putExtra("questionPaperID", questionPaperID);
                    toHomeworkCamera.putExtra("userID", userID);
                    toHomeworkCamera.putExtra("pageNO", pageNO);
                    startActivity(toHomeworkCamera);
                }
            });


            uploadQuestionPaperAnswerItem.imageViewAnserCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UploadQuestionPaperAnswerItem uploadQuestionPaperAnswerItem = (UploadQuestionPaperAnswerItem)v.getTag();
                    // This handler only records the page number and starts nothing.
                    pageNO = (int)uploadQuestionPaperAnswerItem.hashObject.get("pageNO");
                }
            });

            return convertView;
        }
    }
}
