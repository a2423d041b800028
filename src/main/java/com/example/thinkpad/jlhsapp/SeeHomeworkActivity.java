/*
 * Shows the page images of one set of submitted answers: a homework, a question paper, or a
 * homework being corrected, chosen by the processType extra. onCreate loads the record for that
 * type. getData then walks its answer cards under the matching Transaction lock and collects one
 * bitmap per answer whose answerType equals the requested one. That bitmap is loaded from the
 * answer's local file or, for answerType 3 on either homework type, generated by HomeworkOpencv.
 * Each getData recycles the previous call's bitmaps, so the adapter, which only shows those
 * bitmaps and page labels, is notified right after it.
 */
package com.example.thinkpad.jlhsapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.HomeworkOpencv;
import com.ralvitec.packet.Transaction;

import java.util.ArrayList;
import java.util.HashMap;

public class SeeHomeworkActivity extends AppCompatActivity {

    SeeHomeworkActivity selfActivity;
    MySeeHomeworkAdapter mySeeHomeworkAdapter;
    ArrayList<HashMap<String, Object>> homeworkCommitItemList = new ArrayList<>();
    PullToRefreshListView ptlvPageItems;
    /**
     * homeworkID, userID, homework and submit are set only for types 1 and 3. questionPaperID and
     * questionPaper are set only for type 2; the others keep their defaults.
     */
    long homeworkID;
    long userID;
    DbInterface.DbHomework homework;
    DbInterface.DbHomeworkSubmit submit;
    long questionPaperID;
    DbInterface.DbQuestionPaper questionPaper;

    /**
     * Which answers to show; 2 when the intent gives none. On homework types, 3 switches from
     * loaded files to generated images.
     */
    int answerType = 2;
    int processType = 1; // 指明此activity来自于哪里
    // processType的取值和含义如下
    // 1: 作业
    // 2: 试卷
    // 3: 批改中的作业

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_see_homework);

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

        // A value other than 1, 2 or 3 leaves every record null and sets no title. getData then
        // only clears the list, so the screen stays empty.
        processType = getIntent().getIntExtra("processType", 1);

        if (processType == 1) {
            homeworkID = getIntent().getLongExtra("homeworkID", 0);
            userID = getIntent().getLongExtra("userID", 0);
            answerType = getIntent().getIntExtra("answerType", 2);

            // Type 1 looks up outside any lock.
            homework = DbInterface.getHomework(homeworkID);
            submit = DbInterface.getHomeworkSubmit(homework, userID);

            TextView textViewHomeworkName = (TextView) findViewById(R.id.textViewHomeworkName);
            textViewHomeworkName.setText(homework.homeworkName);

        } else if (processType == 2) {
            questionPaperID = getIntent().getLongExtra("questionPaperID", 0);
            answerType = getIntent().getIntExtra("answerType", 2);

            questionPaper = DbInterface.getMyQuestionPaper(questionPaperID);

            TextView  textViewHomeworkName = (TextView) findViewById(R.id.textViewHomeworkName);
            textViewHomeworkName.setText(questionPaper.questionPaperName);

        } else if (processType == 3) {
            homeworkID = getIntent().getLongExtra("homeworkID", 0);
            userID = getIntent().getLongExtra("userID", 0);
            answerType = getIntent().getIntExtra("answerType", 2);

            // Type 3 takes correctHomeworkLock's read lock around both lookups, so the homework
            // and its submit come from the same state.
            Transaction.correctHomeworkLock.readLock().lock();
            homework = DbInterface.getCorrectHomeworkWithoutLock(homeworkID);
            submit = DbInterface.getHomeworkSubmit(homework, userID);
            Transaction.correctHomeworkLock.readLock().unlock();

            TextView  textViewHomeworkName = (TextView) findViewById(R.id.textViewHomeworkName);
            textViewHomeworkName.setText(homework.homeworkName);

        }

        ptlvPageItems = (PullToRefreshListView)findViewById(R.id.pageItems);
        // Pull-to-refresh is disabled, so the empty listeners below never run. The list is rebuilt
        // only through initHomeworkCommitItem(1).
        ptlvPageItems.setMode(PullToRefreshBase.Mode.DISABLED);

        initHomeworkCommitItem(0);
    }

    @Override
    protected void onStart() {
        super.onStart();

        JlhsApp.atomicSetForeground(true);

        // Runs after onCreate on every start, so the images are rebuilt each time the screen
        // becomes visible.
        initHomeworkCommitItem(1);
    }

    /**
     * Same contract as the list screens: 0 creates the adapter and must come first, and other
     * values rebuild the data and notify it.
     */
    public void initHomeworkCommitItem(int initUIType) {
        // 第一次初始化
        if (initUIType == 0) {
            getData();
            mySeeHomeworkAdapter = new MySeeHomeworkAdapter(this);
            ptlvPageItems.setAdapter(mySeeHomeworkAdapter);
            ptlvPageItems.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                }
            });
        } else {
            getData();
            // Notifying must directly follow getData: the previous bitmaps have just been
            // recycled, and a row still holding one must be rebound.
            mySeeHomeworkAdapter.notifyDataSetChanged();
            ptlvPageItems.onRefreshComplete();
        }
    }

    /**
     * Every previous bitmap is recycled first, including ones also referenced by
     * questionAnswer.bmp on shared records. Those fields must not be drawn again until reassigned.
     */
    public void getData() {
        for (int i = 0; i < homeworkCommitItemList.size(); i++) {
            Bitmap bmp = (Bitmap)homeworkCommitItemList.get(i).get("image");
            if (bmp != null) {
                bmp.recycle();
            }
        }

        homeworkCommitItemList.clear();

        if (processType == 1) {
            // A write lock, because the loop assigns questionAnswer.bmp on answers shared through
            // Transaction.
            Transaction.homeworkLock.writeLock().lock();

            for (int i = 0; i < submit.answerCardList.size(); i++) {
                DbInterface.DbHomeworkAnswerCard answerCard = submit.answerCardList.get(i);

                for (int j = 0; j < answerCard.questionAnswerList.size(); j++) {
                    DbInterface.DbQuestionAnswer questionAnswer = answerCard.questionAnswerList.get(j);
                    // Only answers of the requested type produce rows, and a row is added only
                    // when a bitmap was obtained. A page whose image fails to load is skipped, so
                    // page labels can have gaps.
                    if (questionAnswer.answerType == answerType) {
                        if (answerType == 3) {
                            // The generator takes the whole answer card and is called once per
                            // matching answer on that card. Its result is kept only in the row
                            // map, not on the answer.
                            Bitmap bmp = HomeworkOpencv.genCorrectQuestionAnswerBmp(answerCard);

                            if (bmp != null) {
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("homework", homework);
                                map.put("image", bmp);
                                map.put("pageNO", questionAnswer.pageNO);
                                // Row label; for example, pageNO 2 gives "第2页".
                                map.put("pageNOStr", "第" + String.valueOf(questionAnswer.pageNO) + "页");

                                homeworkCommitItemList.add(map);
                            }
                        } else {
                            questionAnswer.bmp = CommFuncs.loadImage(questionAnswer.localFile);

                            if (questionAnswer.bmp != null) {
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("homework", homework);
                                map.put("image", questionAnswer.bmp);
                                map.put("pageNO", questionAnswer.pageNO);
                                map.put("pageNOStr", "第" + String.valueOf(questionAnswer.pageNO) + "页");

                                homeworkCommitItemList.add(map);
                            }
                        }
                    }
                }
            }

            Transaction.homeworkLock.writeLock().unlock();
        } else if (processType == 2) {
            // Question papers have no generated-image case: every matching answer, even with
            // answerType 3, is loaded from its local file.
            Transaction.myquestionPaperLock.writeLock().lock();

            for (int i = 0; i < questionPaper.answerCardList.size(); i++) {
                DbInterface.DbQuestionPaperAnswerCard answerCard = questionPaper.answerCardList.get(i);

                for (int j = 0; j < answerCard.questionAnswerList.size(); j++) {
                    DbInterface.DbQuestionAnswer questionAnswer = answerCard.questionAnswerList.get(j);
                    if (questionAnswer.answerType == answerType) {
                        questionAnswer.bmp = CommFuncs.loadImage(questionAnswer.localFile);

                        if (questionAnswer.bmp != null) {
                            HashMap<String, Object> map = new HashMap<>();
                            map.put("questionPaper", questionPaper);
                            map.put("image", questionAnswer.bmp);
                            map.put("pageNO", questionAnswer.pageNO);
                            map.put("pageNOStr", "第" + String.valueOf(questionAnswer.pageNO) + "页");

                            homeworkCommitItemList.add(map);
                        }
                    }
                }
            }

            Transaction.myquestionPaperLock.writeLock().unlock();
        } else if (processType == 3) {
            // Same walk as type 1, but under correctHomeworkLock, the lock onCreate used for this
            // record's lookup.
            Transaction.correctHomeworkLock.writeLock().lock();

            for (int i = 0; i < submit.answerCardList.size(); i++) {
                DbInterface.DbHomeworkAnswerCard answerCard = submit.answerCardList.get(i);

                for (int j = 0; j < answerCard.questionAnswerList.size(); j++) {
                    DbInterface.DbQuestionAnswer questionAnswer = answerCard.questionAnswerList.get(j);
                    if (questionAnswer.answerType == answerType) {
                        if (answerType == 3) {
                            Bitmap bmp = HomeworkOpencv.genCorrectQuestionAnswerBmp(answerCard);

                            if (bmp != null) {
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("homework", homework);
                                map.put("image", bmp);
                                map.put("pageNO", questionAnswer.pageNO);
                                map.put("pageNOStr", "第" + String.valueOf(questionAnswer.pageNO) + "页");

                                homeworkCommitItemList.add(map);
                            }
                        } else {
                            questionAnswer.bmp = CommFuncs.loadImage(questionAnswer.localFile);

                            if (questionAnswer.bmp != null) {
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("homework", homework);
                                map.put("image", questionAnswer.bmp);
                                map.put("pageNO", questionAnswer.pageNO);
                                map.put("pageNOStr", "第" + String.valueOf(questionAnswer.pageNO) + "页");

                                homeworkCommitItemList.add(map);
                            }
                        }
                    }
                }
            }

            Transaction.correctHomeworkLock.writeLock().unlock();
        }
    }

    /**
     * View holder stored as the row view's tag; hashObject is repointed at the current row on each
     * bind.
     */
    class HomeworkCommitItem {
        public RelativeLayout item_left;

        public ImageView imageViewAnserCard;
        public TextView textViewPageNO;

        public HashMap<String, Object> hashObject = null;
    }

    /**
     * Reads only "image" and "pageNOStr" from each row map; the record and pageNO entries are not
     * used here.
     */
    class MySeeHomeworkAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public MySeeHomeworkAdapter(Context context) {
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

            HomeworkCommitItem homeworkCommitItem = null;

            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.see_homework_item, null);
                homeworkCommitItem = new HomeworkCommitItem();
                homeworkCommitItem.item_left = (RelativeLayout)convertView.findViewById(R.id.item_left);
                homeworkCommitItem.imageViewAnserCard = (ImageView) convertView.findViewById(R.id.imageViewAnserCard);
                homeworkCommitItem.textViewPageNO = (TextView) convertView.findViewById(R.id.textViewPageNO);
                homeworkCommitItem.hashObject = homeworkCommitItemList.get(position);
                convertView.setTag(homeworkCommitItem);
            } else {
                homeworkCommitItem = (HomeworkCommitItem)convertView.getTag();
                homeworkCommitItem.hashObject = homeworkCommitItemList.get(position);
            }

            // The bitmap is set on every bind, so a recycled view never keeps another row's image.
            homeworkCommitItem.imageViewAnserCard.setImageBitmap((Bitmap)homeworkCommitItemList.get(position).get("image"));
            homeworkCommitItem.textViewPageNO.setText((String)homeworkCommitItemList.get(position).get("pageNOStr"));

            homeworkCommitItem.imageViewAnserCard.setVisibility(View.VISIBLE);
            homeworkCommitItem.textViewPageNO.setVisibility(View.VISIBLE);

            return convertView;
        }
    }
}
