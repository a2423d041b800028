/*
 * Lets a teacher grade scanned answers for one homework, either one question across all students
 * (correctType 0) or every question of one student (any other correctType). getData walks the
 * homework's submissions, answer cards, lines and items under Transaction.correctHomeworkLock,
 * crops each needed answer area from its page scan, and fills correctQuestionItemList.
 * MyHomeworkItemCorrectAdapter shows that list as one row per answer, with grade radios, a score
 * pad, an answer preview and a standard-answer button. Grades and scores are written straight into
 * the shared DbInterface objects and flagged with isNewCorrect or isNewScore. submitCorrectItems
 * turns those flags into statistics and Transaction requests before each switch or exit. Moving to
 * another question or student runs submitCorrectItems, then destroyResource (free old bitmaps,
 * clear the list), then getData (rebuild).
 */
package com.example.thinkpad.jlhsapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.common.MatrixImageView;
import com.ralvitec.common.MyWebChromeClient;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.SystemPerm;
import com.ralvitec.packet.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Keeps all grading state in fields that the many anonymous listeners share. The activity itself
 * is the click listener of every title in the top strip, and a title's view id carries its target:
 * the question number in mode 0, or the submission index in mode 1.
 */
public class HomeworkItemCorrectDoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept so that anonymous listeners can use this activity as the dialog Context and call
     * finish, because inside those listeners `this` is the listener.
     */
    HomeworkItemCorrectDoActivity selfActivity;

    /**
     * Display width in pixels. It sizes the answer crops in the list rows, centers the grade
     * symbol, and fixes how many strip titles fit on one screen.
     */
    int screenWidth;

    int screenHeight;

    //批改答案类型（0,单题解答;1,学生作答完整效果）
    int correctType;

    //答卷的ID
    long homeworkID;

    //当前的题目序号
    int itemSeq;

    //当前学生的ID
    long userID;

    /**
     * Position in homework.homeworkSubmitList of the student shown in mode 1. It starts at 0, and
     * getCurHomeworkSubmit keeps it in step with userID. It is used both as the title id of that
     * student and as the highlight position in the strip.
     */
    int studentIdx;

    /**
     * Header text. It shows the question number in mode 0 or the student's name in mode 1, and
     * every switch rewrites it.
     */
    TextView textViewQuestionItemNO;

    /**
     * Previous and next controls. In mode 0 they step itemSeq by one question, and in mode 1 they
     * step studentIdx by one submission; correctType decides which.
     */
    TextView textViewPrevQuestion;

    TextView textViewNextQuestion;

    /**
     * The three bulk-grade buttons each ask for confirmation. They then call
     * correctCorrectAllQuestionItem, which changes only rows whose isCorrect is still 0.
     */
    Button buttonAllCorrect;

    Button buttonAllError;

    Button buttonAllHalf;

    /**
     * Horizontal strip with one title per question or per student. scrollViewItemSeqPosition
     * scrolls it so the current entry is in view.
     */
    HorizontalScrollView scrollViewID;

    /**
     * Container inside the strip. initHomeworkItemSeqList fills it once, in the same order as
     * itemSeqViewList.
     */
    LinearLayout linearLayoutItemSeq;

    /**
     * One ItemSeqView per strip title, kept in the order the titles were added.
     * scrollViewItemSeqPosition treats index i as question i+1 in mode 0 and as student index i in
     * mode 1.
     */
    ArrayList<ItemSeqView> itemSeqViewList = new ArrayList<ItemSeqView>();

    /**
     * Width in pixels of the first strip title, measured once in initHomeworkItemSeqList and used
     * for every title. It stays 0 while the strip is empty.
     */
    int itemSeqViewWidth = 0;

    /**
     * How many strip titles fit in screenWidth. It is computed lazily in
     * scrollViewItemSeqPosition, and 0 means it has not been worked out yet.
     */
    int screenShowItemSeqs = 0;

    /**
     * Submission graded in mode 1, found by userID in getCurHomeworkSubmit. Mode 0 never sets it.
     */
    DbInterface.DbHomeworkSubmit curHomeworkSubmit;

    /**
     * Homework returned by DbInterface.getCorrectHomework. It holds questionItemList,
     * hashQuestionItem, homeworkSubmitList and maxQuestionItem. Grading changes the objects inside
     * it in place.
     */
    DbInterface.DbHomework homework;

    //当前的题目
    DbInterface.DbQuestionItem curItem;

    /**
     * One HashMap per list row. Its keys are "item" (mode 0 only), "submit", "answerCard",
     * "answerLine", "answerItem" and "questionAnswer"; "itemPosition" is added after ordering, and
     * "CorrectQuestionItem" is present while a row view is bound to it. Bulk grading, the ungraded
     * check and submission all read rows from here.
     */
    ArrayList<HashMap<String, Object>> correctQuestionItemList = new ArrayList<HashMap<String, Object>>();

    //进度对话框
    ProgressDialog progressDialog = null;

    //试题列表
    PullToRefreshListView ptlvQuestionItems;

    //试题列表视图
    ListView mlist;

    //适配器
    MyHomeworkItemCorrectAdapter myHomeworkItemCorrectAdapter;

    /**
     * Strip entry made of the title text and the marker image under it. showImage mirrors the
     * marker's visibility (1 visible, 0 invisible), so scrollViewItemSeqPosition calls
     * setVisibility only when it changes.
     */
    class ItemSeqView {

        public TextView title = null;

        public ImageView image = null;

        public int showImage = 0;
    }

    //问题项目选项
    class CorrectQuestionItem {

        public RelativeLayout item_left;

        public TextView textViewStudentName;

        public TextView textViewStudentNO;

        public TextView textViewScore;

        /**
         * Opens showScoreDlg so a score can be typed by hand, apart from the radio grades.
         */
        public Button btnScore;

        /**
         * Holds the correct, half and wrong radios. Its change listener turns teacher clicks into
         * grades, and it ignores changes made by code.
         */
        public RadioGroup rgCorrect;

        public RadioButton rbCorrect;

        public RadioButton rbHalfCorrect;

        public RadioButton rbError;

        public Button btnSeeAnswer;

        public Button btnSetAnswer;

        /**
         * Shows the answer crop, scaled to the screen width in getView. Tapping it opens the crop
         * in a full-screen viewer.
         */
        public ImageView ivAnswerCard;

        /**
         * Grade symbol drawn 120 by 120 px over the center of the crop. It is hidden while the row
         * is ungraded.
         */
        public ImageView ivCorrect;

        /**
         * Row map currently bound to this holder. getView points it at a new map when the view is
         * recycled, and every listener reads its row data through it.
         */
        public HashMap<String, Object> hashObject = null;
    }

    /**
     * Wires the toolbar, reads the mode and target from the Intent, finds the target objects, and
     * binds views and listeners. It then builds the strip and the list. The target must be found
     * before the header text is set, because in mode 1 the header reads
     * curHomeworkSubmit.userName.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_item_correct_do);

        selfActivity = this;

        JlhsApp.addActivity(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The toolbar back text acts like the hardware back key in onKeyDown: it saves and leaves,
        // and asks first when rows are still ungraded.
        TextView returnView = (TextView) findViewById(R.id.toolbar_back);
        returnView.setText("<返回");
        returnView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Both correctType branches run the same steps. If any row has isCorrect 0, a
                // dialog asks first, and the grades are saved and the activity finished only on
                // confirm. Otherwise both happen at once. Cancel changes nothing, so grades stay
                // in memory.
                if (correctType == 0) {
                    if (checkIsHasCorrectItems() == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle("提示");
                        builder.setMessage("您好,还有学生题目没有批改,确定要返回吗？");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                //保存批改的试题
                                ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                                ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                                // The caller owns both fresh lists. submitCorrectItems only
                                // appends to them, the changed answer items to one and the new
                                // correction cards to the other, and passes them to Transaction
                                // when they are not empty.
                                submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                                answerItemArrayList.clear();
                                questionAnswerArrayList.clear();

                                // finish leads to onDestroy, which recycles the bitmaps of the
                                // current question or student.
                                selfActivity.finish();
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        // The dialog returns at once. Saving and finishing happen later in the
                        // positive callback, or never if cancel is chosen.
                        builder.show();
                    } else {
                        //保存批改的试题
                        ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                        ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                        submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                        answerItemArrayList.clear();
                        questionAnswerArrayList.clear();

                        selfActivity.finish();
                    }
                } else {
                    // Mode 1 has its own branch, but it runs the same prompt and the same
                    // save-and-finish steps as mode 0.
                    if (checkIsHasCorrectItems() == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle("提示");
                        builder.setMessage("您好,还有学生题目没有批改,确定要返回吗？");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                //保存批改的试题
                                ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                                ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                                submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                                answerItemArrayList.clear();
                                questionAnswerArrayList.clear();

                                selfActivity.finish();
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    } else {
                        //保存批改的试题
                        ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                        ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                        submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                        answerItemArrayList.clear();
                        questionAnswerArrayList.clear();

                        selfActivity.finish();
                    }
                }
            }
        });

        DisplayMetrics dm = getResources().getDisplayMetrics();

        screenWidth = dm.widthPixels;

        screenHeight = dm.heightPixels;

        // Without the extra, correctType is 0, which is per-question grading. Any value other than
        // 0 selects per-student grading.
        correctType = getIntent().getIntExtra("correctType", 0);

        // homeworkID falls back to 0 when the extra is missing. DbInterface.getCorrectHomework
        // then resolves whatever homework that id maps to.
        homeworkID = getIntent().getLongExtra("homeworkID", 0);

        //获得对应的答卷对象
        homework = DbInterface.getCorrectHomework(homeworkID);

        // Mode 0 needs itemSeq and curItem. Mode 1 needs userID and curHomeworkSubmit, and
        // getCurHomeworkSubmit also moves studentIdx to that student's place in the list.
        if (correctType == 0) {

            //获得要批改的序号
            itemSeq = getIntent().getIntExtra("itemSeq", 0);

            //获得要批改的试题对象
            getCurItem();
        } else {

            //获得要批改的学生的ID
            userID = getIntent().getLongExtra("userID", 0);

            //获得要批改的学生作答的答卷对象
            getCurHomeworkSubmit();
        }

        scrollViewID = (HorizontalScrollView) findViewById(R.id.scrollViewID);

        linearLayoutItemSeq = (LinearLayout) findViewById(R.id.linearLayoutItemSeq);

        progressDialog = new ProgressDialog(selfActivity);

        // Pull-to-refresh is disabled, so the widget works only as a list. mlist is its inner
        // ListView, used later for setSelection and the stack-from-bottom toggle.
        ptlvQuestionItems = (PullToRefreshListView) findViewById(R.id.homeworkItems);
        ptlvQuestionItems.setMode(PullToRefreshBase.Mode.DISABLED);
        mlist = ptlvQuestionItems.getRefreshableView();

        textViewQuestionItemNO = (TextView) findViewById(R.id.textViewQuestionItemNO);

        textViewPrevQuestion = (TextView) findViewById(R.id.textViewPrevQuestion);

        textViewNextQuestion = (TextView) findViewById(R.id.textViewNextQuestion);

        // Labels follow the mode: question number with previous/next question in mode 0, student
        // name with previous/next person in mode 1.
        if (correctType == 0) {
            textViewQuestionItemNO.setText("第" + itemSeq + "题");
            textViewPrevQuestion.setText("上一题");
            textViewNextQuestion.setText("下一题");
        } else {
            textViewQuestionItemNO.setText(curHomeworkSubmit.userName);
            textViewPrevQuestion.setText("上一人");
            textViewNextQuestion.setText("下一人");
        }


        // Steps back one question or one student. The current grades are always saved first, even
        // when the first entry is already shown and nothing else changes.
        textViewPrevQuestion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Mode 0 steps itemSeq down and stops at 1. Mode 1 steps studentIdx down and stops
                // at 0. When ungraded rows remain, the whole step waits for confirmation.
                if (correctType == 0) {
                    if (checkIsHasCorrectItems() == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle("提示");
                        builder.setMessage("您好,还有学生题目没有批改,确定要批改上一题吗？");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                //保存批改的试题
                                ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                                ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                                submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                                answerItemArrayList.clear();
                                questionAnswerArrayList.clear();

                                // The lower bound is checked only after saving, so pressing back
                                // on the first question still sends its grades.
                                if (itemSeq > 1) {
                                    itemSeq--;

                                    textViewQuestionItemNO.setText("第" + itemSeq + "题");

                                    // The old question's page and number must be read from curItem
                                    // before getCurItem replaces it. destroyResource needs them,
                                    // and it compares them with the new curItem.pageNO so that a
                                    // page scan shared with the new question is not freed.
                                    int destoryPageNO = curItem.pageNO;
                                    int destroyItemSeq = curItem.itemSeq;

                                    //获得要批改的试题对象
                                    getCurItem();

                                    //销毁右一题的多余图片资源
                                    destroyResource(destoryPageNO, destroyItemSeq);

                                    //初始化试题
                                    initHomeworkCorrectItem(1);

                                    // stackFromBottom is switched on when it is off and then
                                    // switched off, so after these steps it is always false.
                                    if (!mlist.isStackFromBottom()) {
                                        mlist.setStackFromBottom(true);
                                    }
                                    mlist.setStackFromBottom(false);

                                    //设置位置
                                    scrollViewItemSeqPosition();
                                }
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    } else {
                        //保存批改的试题
                        ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                        ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                        submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                        answerItemArrayList.clear();
                        questionAnswerArrayList.clear();

                        // Same switch as the confirmed path, but run without a prompt because no
                        // row has isCorrect 0.
                        if (itemSeq > 1) {
                            itemSeq--;

                            textViewQuestionItemNO.setText("第" + itemSeq + "题");

                            int destoryPageNO = curItem.pageNO;
                            int destroyItemSeq = curItem.itemSeq;

                            //获得要批改的试题对象
                            getCurItem();

                            //销毁右一题的多余图片资源
                            destroyResource(destoryPageNO, destroyItemSeq);

                            //初始化试题
                            initHomeworkCorrectItem(1);

                            if (!mlist.isStackFromBottom()) {
                                mlist.setStackFromBottom(true);
                            }
                            mlist.setStackFromBottom(false);

                            scrollViewItemSeqPosition();
                        }
                    }
                } else {
                    // Mode 1 asks the same question when ungraded rows remain, and on confirm
                    // moves to the previous student.
                    if (checkIsHasCorrectItems() == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle("提示");
                        builder.setMessage("您好,还有学生题目没有批改,确定要批改上一人吗？");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                //保存批改的试题
                                ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                                ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                                submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                                answerItemArrayList.clear();
                                questionAnswerArrayList.clear();

                                // In mode 1 the order differs from mode 0. destroyResource(0, 0)
                                // runs while curHomeworkSubmit is still the old student, so that
                                // student's bitmaps are the ones recycled. Only then is the new
                                // submission looked up by the userID just read from the list.
                                if (studentIdx > 0) {
                                    studentIdx--;

                                    // userID is what getCurHomeworkSubmit searches for, so it has
                                    // to change before that call. studentIdx is already the new
                                    // index.
                                    userID = homework.homeworkSubmitList.get(studentIdx).userID;

                                    //销毁右一题的多余图片资源
                                    destroyResource(0, 0);

                                    //获得要批改的学生作答的答卷对象
                                    getCurHomeworkSubmit();

                                    textViewQuestionItemNO.setText(curHomeworkSubmit.userName);

                                    //初始化试题
                                    initHomeworkCorrectItem(1);

                                    if (!mlist.isStackFromBottom()) {
                                        mlist.setStackFromBottom(true);
                                    }
                                    mlist.setStackFromBottom(false);

                                    //设置位置
                                    scrollViewItemSeqPosition();
                                }
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    } else {
                        //保存批改的试题
                        ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                        ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                        submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                        answerItemArrayList.clear();
                        questionAnswerArrayList.clear();

                        // Without a prompt, the same previous-student steps run when every row has
                        // a grade.
                        if (studentIdx > 0) {
                            studentIdx--;

                            userID = homework.homeworkSubmitList.get(studentIdx).userID;

                            //销毁右一题的多余图片资源
                            destroyResource(0, 0);

                            //获得要批改的学生作答的答卷对象
                            getCurHomeworkSubmit();

                            textViewQuestionItemNO.setText(curHomeworkSubmit.userName);

                            //初始化试题
                            initHomeworkCorrectItem(1);

                            if (!mlist.isStackFromBottom()) {
                                mlist.setStackFromBottom(true);
                            }
                            mlist.setStackFromBottom(false);

                            //设置位置
                            scrollViewItemSeqPosition();
                        }
                    }
                }
            }
        });

        // Steps forward one question or one student. Like the backward step, it always saves first
        // and only then checks the upper bound.
        textViewNextQuestion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (correctType == 0) {
                    if (checkIsHasCorrectItems() == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle("提示");
                        builder.setMessage("您好,还有学生题目没有批改,确定要批改下一题吗？");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                //保存批改的试题
                                ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                                ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                                submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                                answerItemArrayList.clear();
                                questionAnswerArrayList.clear();

                                // Forward steps stop at homework.maxQuestionItem. getCurItem then
                                // picks the question whose itemSeq equals the new number exactly.
                                if (itemSeq < homework.maxQuestionItem) {
                                    itemSeq++;

                                    textViewQuestionItemNO.setText("第" + itemSeq + "题");

                                    // Captured before getCurItem, for the same reason as in the
                                    // backward step: destroyResource needs the old page and
                                    // number.
                                    int destoryPageNO = curItem.pageNO;
                                    int destroyItemSeq = curItem.itemSeq;

                                    //获得要批改的试题对象
                                    getCurItem();

                                    //销毁右一题的多余图片资源
                                    destroyResource(destoryPageNO, destroyItemSeq);

                                    //初始化试题
                                    initHomeworkCorrectItem(1);

                                    if (!mlist.isStackFromBottom()) {
                                        mlist.setStackFromBottom(true);
                                    }
                                    mlist.setStackFromBottom(false);

                                    //设置位置
                                    scrollViewItemSeqPosition();
                                }
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    } else {
                        //保存批改的试题
                        ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                        ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                        submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                        answerItemArrayList.clear();
                        questionAnswerArrayList.clear();

                        // The same forward step without a prompt. It is reached when
                        // checkIsHasCorrectItems finds no row with isCorrect 0.
                        if (itemSeq < homework.maxQuestionItem) {
                            itemSeq++;

                            textViewQuestionItemNO.setText("第" + itemSeq + "题");

                            int destoryPageNO = curItem.pageNO;
                            int destroyItemSeq = curItem.itemSeq;

                            //获得要批改的试题对象
                            getCurItem();

                            //销毁右一题的多余图片资源
                            destroyResource(destoryPageNO, destroyItemSeq);

                            //初始化试题
                            initHomeworkCorrectItem(1);

                            if (!mlist.isStackFromBottom()) {
                                mlist.setStackFromBottom(true);
                            }
                            mlist.setStackFromBottom(false);

                            //设置位置
                            scrollViewItemSeqPosition();
                        }
                    }
                } else {
                    if (checkIsHasCorrectItems() == 1) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                        builder.setIcon(R.mipmap.ic_launcher);
                        builder.setTitle("提示");
                        builder.setMessage("您好,还有学生题目没有批改,确定要批改下一人吗？");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                //保存批改的试题
                                ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                                ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                                submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                                answerItemArrayList.clear();
                                questionAnswerArrayList.clear();

                                // Forward steps stop at the last submission, index size-1. With a
                                // single submission neither arrow changes the student.
                                if (studentIdx < homework.homeworkSubmitList.size() - 1) {
                                    studentIdx++;

                                    userID = homework.homeworkSubmitList.get(studentIdx).userID;

                                    //销毁右一题的多余图片资源
                                    destroyResource(0, 0);

                                    //获得要批改的学生作答的答卷对象
                                    getCurHomeworkSubmit();

                                    textViewQuestionItemNO.setText(curHomeworkSubmit.userName);

                                    //初始化试题
                                    initHomeworkCorrectItem(1);

                                    if (!mlist.isStackFromBottom()) {
                                        mlist.setStackFromBottom(true);
                                    }
                                    mlist.setStackFromBottom(false);

                                    //设置位置
                                    scrollViewItemSeqPosition();
                                }
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    } else {
                        //保存批改的试题
                        ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                        ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                        submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                        answerItemArrayList.clear();
                        questionAnswerArrayList.clear();

                        // Same bound as the confirmed path. When the bound is reached, only the
                        // save has happened.
                        if (studentIdx < homework.homeworkSubmitList.size() - 1) {
                            studentIdx++;

                            userID = homework.homeworkSubmitList.get(studentIdx).userID;

                            //销毁右一题的多余图片资源
                            destroyResource(0, 0);

                            //获得要批改的学生作答的答卷对象
                            getCurHomeworkSubmit();

                            textViewQuestionItemNO.setText(curHomeworkSubmit.userName);

                            //初始化试题
                            initHomeworkCorrectItem(1);

                            if (!mlist.isStackFromBottom()) {
                                mlist.setStackFromBottom(true);
                            }
                            mlist.setStackFromBottom(false);

                            //设置位置
                            scrollViewItemSeqPosition();
                        }
                    }
                }
            }
        });

        // Bulk correct. Rows already graded keep their grade and score; only rows with isCorrect 0
        // change.
        buttonAllCorrect = (Button) findViewById(R.id.buttonAllCorrect);
        buttonAllCorrect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle("提示");
                builder.setMessage("您好,您确定将所有未批改的题目改为正确吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Code 1 means correct, which scores the question's full score.
                        correctCorrectAllQuestionItem(1);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });

        // Bulk half-correct, limited to ungraded rows like the other bulk buttons.
        buttonAllHalf = (Button) findViewById(R.id.buttonAllHalf);
        buttonAllHalf.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle("提示");
                builder.setMessage("您好,您确定将所有未批改的题目改为半对吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Code 3 takes the branch that scores CommFuncs.halfScore of the full
                        // score and shows the half symbol.
                        correctCorrectAllQuestionItem(3);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });

        // Bulk wrong, also limited to rows whose isCorrect is 0.
        buttonAllError = (Button) findViewById(R.id.buttonAllError);
        buttonAllError.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setTitle("提示");
                builder.setMessage("您好,您确定将所有未批改的题目改为错误吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Code 2 means wrong, which scores 0.
                        correctCorrectAllQuestionItem(2);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });

        //初始化

        //初始化题目序号列容器
        initHomeworkItemSeqList();

        //初始化试题
        initHomeworkCorrectItem(0);
    }

    /**
     * The back key runs the same save-and-finish flow as the toolbar back text. It returns true so
     * the default back handling does not also finish. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (correctType == 0) {

                // The prompt appears only when some row has isCorrect 0. Rows given a pad score
                // but no radio grade count as ungraded here.
                if (checkIsHasCorrectItems() == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setTitle("提示");
                    builder.setMessage("您好,还有学生题目没有批改,确定要返回吗？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            //保存批改的试题
                            ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                            ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                            submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                            answerItemArrayList.clear();
                            questionAnswerArrayList.clear();

                            selfActivity.finish();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                } else {
                    //保存批改的试题
                    ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                    ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                    submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                    answerItemArrayList.clear();
                    questionAnswerArrayList.clear();

                    // With every row graded, the save and finish run at once without a dialog.
                    selfActivity.finish();
                }
            } else {

                if (checkIsHasCorrectItems() == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setTitle("提示");
                    builder.setMessage("您好,还有学生题目没有批改,确定要返回吗？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            //保存批改的试题
                            ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                            ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                            submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                            answerItemArrayList.clear();
                            questionAnswerArrayList.clear();

                            selfActivity.finish();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                } else {
                    //保存批改的试题
                    ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                    ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                    submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                    answerItemArrayList.clear();
                    questionAnswerArrayList.clear();

                    selfActivity.finish();
                }
            }

            // Returning true consumes the back key in both modes, whether a dialog was shown or
            // the activity is already finishing.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * onStart runs after onCreate and on every return to the activity. It rebuilds
     * correctQuestionItemList with initHomeworkCorrectItem(1), which needs the adapter that
     * onCreate has already created. On the first start getData therefore runs twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        JlhsApp.atomicSetForeground(true);

        //初始化试题
        initHomeworkCorrectItem(1);
    }

    //销毁资源
    public void destroyResource(int destroyPageNO, int destroyItemSeq) {

        //写锁定试题批改资源
        Transaction.correctHomeworkLock.writeLock().lock();

        // Frees the bitmaps of the answers being left, then empties the list. Mode 0 goes through
        // every submission. On cards of destroyPageNO it recycles the page scan unless the already
        // switched curItem is on that page. It also recycles the crop of the first answer item
        // numbered destroyItemSeq. Mode 1 ignores both arguments and frees every page scan and
        // crop of curHomeworkSubmit. Each freed bitmap is checked with isRecycled, nulled, and its
        // isLoadBmp set to 0, so getData loads it again later.
        if (correctType == 0) {

            //遍历所有的学生作答卡
            for (int aa = 0; aa < homework.homeworkSubmitList.size(); aa++) {

                //获得答卷对象
                DbInterface.DbHomeworkSubmit submit = homework.homeworkSubmitList.get(aa);

                //遍历作答卡列表
                for (int j = 0; j < submit.answerCardList.size(); j++) {

                    //获得作答卡
                    DbInterface.DbHomeworkAnswerCard answerCard = submit.answerCardList.get(j);

                    // When onDestroy calls this, destroyPageNO equals curItem.pageNO, so this test
                    // is false and page scans stay in memory; only the crops of that question are
                    // freed.
                    if ((answerCard.pageNO != curItem.pageNO) && (answerCard.pageNO == destroyPageNO)) {

                        //获得解答项目内容列表
                        for (int iii = 0; iii < answerCard.questionAnswerList.size(); iii++) {

                            //获得基本解答项目内容
                            DbInterface.DbQuestionAnswer questionAnswer = answerCard.questionAnswerList.get(iii);

                            // A card's page scan is its first answerType 2 entry, the same rule
                            // getData uses to load it. The break stops after that entry.
                            if (questionAnswer.answerType == 2) {

                                //如果已经装载图片位图，那么销毁
                                if (questionAnswer.isLoadBmp == 1) {
                                    if (questionAnswer.bmp != null) {
                                        if (!questionAnswer.bmp.isRecycled()) {
                                            questionAnswer.bmp.recycle();
                                        }
                                        questionAnswer.bmp = null;
                                    }
                                    questionAnswer.isLoadBmp = 0;
                                }

                                //退出作答内容的循环
                                break;
                            }
                        }
                    }

                    //如果是所在的页面，那么销毁图片
                    if (answerCard.pageNO == destroyPageNO) {

                        // destroyFlags carries a match out of the item loop so the line loop also
                        // stops. At most one crop per card is freed, the first item numbered
                        // destroyItemSeq.
                        int destroyFlags = 0;

                        //遍历作答行
                        for (int ii = 0; ii < answerCard.questionAnserLineList.size(); ii++) {

                            //获得作答行对象
                            DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(ii);

                            //遍历作答项
                            for (int jj = 0; jj < answerLine.questionAnserItemList.size(); jj++) {

                                //获得作答项对象
                                DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(jj);

                                if (answerItem.itemSeq == destroyItemSeq) {

                                    //如果位图已经装载，那么销毁
                                    if (answerItem.isLoadBmp == 1) {
                                        if (answerItem.bmp != null) {
                                            if (!answerItem.bmp.isRecycled()) {
                                                answerItem.bmp.recycle();
                                            }
                                            answerItem.bmp = null;
                                        }
                                        answerItem.isLoadBmp = 0;
                                    }

                                    destroyFlags = 1;

                                    //退出作答项的循环
                                    break;
                                }
                            }

                            if (destroyFlags == 1) {
                                break;
                            }
                        }
                    }
                }
            }
        } else {

            //遍历作答卡列表
            for (int j = 0; j < curHomeworkSubmit.answerCardList.size(); j++) {

                //获得作答卡
                DbInterface.DbHomeworkAnswerCard answerCard = curHomeworkSubmit.answerCardList.get(j);

                // Mode 1 frees the whole student: the first answerType 2 page scan of each card
                // and every crop on every line, whatever the arguments say.
                for (int iii = 0; iii < answerCard.questionAnswerList.size(); iii++) {

                    //获得基本解答项目内容
                    DbInterface.DbQuestionAnswer questionAnswer = answerCard.questionAnswerList.get(iii);

                    //必须是作答项
                    if (questionAnswer.answerType == 2) {
                        //如果已经装载图片位图，那么销毁
                        if (questionAnswer.isLoadBmp == 1) {
                            if (questionAnswer.bmp != null) {
                                if (!questionAnswer.bmp.isRecycled()) {
                                    questionAnswer.bmp.recycle();
                                }
                                questionAnswer.bmp = null;
                            }
                            questionAnswer.isLoadBmp = 0;
                        }

                        //退出作答内容的循环
                        break;
                    }
                }

                //遍历作答行
                for (int ii = 0; ii < answerCard.questionAnserLineList.size(); ii++) {

                    //获得作答行对象
                    DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(ii);

                    //遍历作答项
                    for (int jj = 0; jj < answerLine.questionAnserItemList.size(); jj++) {

                        //获得作答项对象
                        DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(jj);

                        //如果位图已经装载，那么销毁
                        if (answerItem.isLoadBmp == 1) {
                            if (answerItem.bmp != null) {
                                if (!answerItem.bmp.isRecycled()) {
                                    answerItem.bmp.recycle();
                                }
                                answerItem.bmp = null;
                            }
                            answerItem.isLoadBmp = 0;
                        }
                    }
                }
            }
        }

        //解除写锁定试题批改资源
        Transaction.correctHomeworkLock.writeLock().unlock();

        //清空列表
        correctQuestionItemList.clear();
    }

    /**
     * Frees the current bitmaps before the superclass teardown. In mode 0, passing curItem's own
     * page keeps the page scans and frees only that question's crops. No grades are sent here;
     * every shown exit path calls submitCorrectItems before finish.
     */
    @Override
    protected void onDestroy() {

        if (correctType == 0) {
            //销毁资源
            destroyResource(curItem.pageNO, curItem.itemSeq);
        } else {
            //销毁资源
            destroyResource(0, 0);
        }

        super.onDestroy();
    }

    /**
     * Gaining window focus, which includes the moment the window first appears, scrolls the strip
     * back to the current entry and refreshes the marker.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {

            //设置位置
            scrollViewItemSeqPosition();
        }
    }

    /**
     * Scrolls so the current entry is the rightmost visible title once it lies past the first
     * screenful, or to the start otherwise. The marker is shown only under the current title.
     * Example: screenWidth 1080 and title width 180 give 6 titles per screen. For question 9 the
     * scroll is (9-6)*180 = 540 px, so titles 4 to 9 are visible.
     */
    public void scrollViewItemSeqPosition() {

        if (correctType == 0) {

            // Computed once. If no title has been measured, or a title is wider than the screen,
            // the count stays 0 and the method scrolls and highlights nothing.
            if ((screenShowItemSeqs == 0) && (itemSeqViewWidth > 0)) {
                screenShowItemSeqs = screenWidth / itemSeqViewWidth;
            }

            if (screenShowItemSeqs > 0) {

                if (itemSeq > screenShowItemSeqs) {
                    scrollViewID.scrollTo((itemSeq - screenShowItemSeqs) * itemSeqViewWidth, 0);
                } else {
                    scrollViewID.scrollTo(0, 0);
                }

                // Index i stands for question i+1, so the highlight is right only when questions
                // were added to the strip in itemSeq order starting at 1.
                for (int i = 0; i < itemSeqViewList.size(); i++) {
                    if (i + 1 != itemSeq) {
                        if (itemSeqViewList.get(i).showImage == 1) {
                            itemSeqViewList.get(i).image.setVisibility(View.INVISIBLE);
                            itemSeqViewList.get(i).showImage = 0;
                        }
                    } else {
                        if (itemSeqViewList.get(i).showImage == 0) {
                            itemSeqViewList.get(i).image.setVisibility(View.VISIBLE);
                            itemSeqViewList.get(i).showImage = 1;
                        }
                    }
                }
            }
        } else {

            // Mode 1 uses the same lazy count, since both modes build their titles from the same
            // layout.
            if ((screenShowItemSeqs == 0) && (itemSeqViewWidth > 0)) {
                screenShowItemSeqs = screenWidth / itemSeqViewWidth;
            }

            if (screenShowItemSeqs > 0) {

                // studentIdx is 0-based, so studentIdx+1 is its 1-based position. Example: 6 per
                // screen and studentIdx 7 scroll by (8-6)*width.
                if ((studentIdx + 1) > screenShowItemSeqs) {
                    scrollViewID.scrollTo(((studentIdx + 1) - screenShowItemSeqs) * itemSeqViewWidth, 0);
                } else {
                    scrollViewID.scrollTo(0, 0);
                }

                // Here index i is compared directly with studentIdx, matching the ids 0, 1, 2
                // given to the titles in initHomeworkItemSeqList.
                for (int i = 0; i < itemSeqViewList.size(); i++) {
                    if (i != studentIdx) {
                        if (itemSeqViewList.get(i).showImage == 1) {
                            itemSeqViewList.get(i).image.setVisibility(View.INVISIBLE);
                            itemSeqViewList.get(i).showImage = 0;
                        }
                    } else {
                        if (itemSeqViewList.get(i).showImage == 0) {
                            itemSeqViewList.get(i).image.setVisibility(View.VISIBLE);
                            itemSeqViewList.get(i).showImage = 1;
                        }
                    }
                }
            }
        }
    }

    //初始化题目序号列
    public void initHomeworkItemSeqList() {

        //写锁定试题批改资源
        Transaction.correctHomeworkLock.writeLock().lock();

        // Builds one title per question in mode 0 or per submission in mode 1, shows the marker
        // only for the current one, and sets the activity as the click listener. The title's view
        // id is the target onClick reads back: itemSeq in mode 0, the list index in mode 1. It
        // runs once from onCreate, and nothing removes the titles.
        if (correctType == 0) {
            for (int i = 0; i < homework.questionItemList.size(); i++) {

                //获得试题
                DbInterface.DbQuestionItem item = homework.questionItemList.get(i);

                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_view, null);

                TextView title = (TextView) view.findViewById(R.id.titleview);

                ImageView image = (ImageView) view.findViewById(R.id.titleimage);

                // The question number becomes the view id. onClick in mode 0 reads it back as the
                // question to switch to.
                title.setId(item.itemSeq);

                title.setText("第" + item.itemSeq + "题");

                title.setOnClickListener(this);

                linearLayoutItemSeq.addView(view);

                ItemSeqView itemSeqView = new ItemSeqView();

                itemSeqView.title = title;
                itemSeqView.image = image;

                //如果不是当前选中的序号
                if (item.itemSeq != itemSeq) {

                    image.setVisibility(View.INVISIBLE);
                    itemSeqView.showImage = 0;
                } else {

                    itemSeqView.showImage = 1;
                }

                itemSeqViewList.add(itemSeqView);

                // Only the first title is measured, with UNSPECIFIED specs, so it reports its
                // natural width before any layout pass. Every title is assumed to have that width
                // when the strip is scrolled.
                if (itemSeqViewWidth == 0) {

                    int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    view.measure(w, h);
                    itemSeqViewWidth = view.getMeasuredWidth();
                }
            }
        } else {
            for (int i = 0; i < homework.homeworkSubmitList.size(); i++) {

                //获得学生作答的答卷对象
                DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);

                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_view, null);

                TextView title = (TextView) view.findViewById(R.id.titleview);

                ImageView image = (ImageView) view.findViewById(R.id.titleimage);

                // The list index becomes the view id, so the ids run 0, 1, 2 in submission order.
                // onClick uses it to index homeworkSubmitList.
                title.setId(i);

                title.setText(homeworkSubmit.userName);

                title.setOnClickListener(this);

                linearLayoutItemSeq.addView(view);

                ItemSeqView itemSeqView = new ItemSeqView();

                itemSeqView.title = title;
                itemSeqView.image = image;

                //如果不是当前选中的序号
                if (homeworkSubmit.userID != userID) {

                    image.setVisibility(View.INVISIBLE);
                    itemSeqView.showImage = 0;
                } else {

                    itemSeqView.showImage = 1;
                }

                itemSeqViewList.add(itemSeqView);

                if (itemSeqViewWidth == 0) {

                    int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                    view.measure(w, h);
                    itemSeqViewWidth = view.getMeasuredWidth();
                }
            }
        }

        //解除写锁定试题批改资源
        Transaction.correctHomeworkLock.writeLock().unlock();
    }

    //初始化试题
    public void initHomeworkCorrectItem(int flags) {

        // flags 0 is the first build: load the rows, create and attach the adapter, and set a
        // refresh listener that does nothing. Any other value reloads correctQuestionItemList in
        // place and notifies the existing adapter, so it needs an earlier flags 0 call.
        // onRefreshComplete resets the pull widget's refresh state.
        if (flags == 0) {

            //获得批改数据
            getData();

            //创建适配器视图
            myHomeworkItemCorrectAdapter = new MyHomeworkItemCorrectAdapter(this);
            ptlvQuestionItems.setAdapter(myHomeworkItemCorrectAdapter);

            // Set a listener to be invoked when the list should be refreshed.
            ptlvQuestionItems.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                @Override
                public void onPullDownToRefresh(
                        PullToRefreshBase<ListView> refreshView) {
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                }
            });
        } else {
            //获得批改数据
            getData();

            myHomeworkItemCorrectAdapter.notifyDataSetChanged();
            ptlvQuestionItems.onRefreshComplete();
        }
    }

    //获得当前的试题对象
    public void getCurItem() {

        //写锁定试题批改资源
        Transaction.correctHomeworkLock.writeLock().lock();

        // Linear search under the write lock for the question whose itemSeq equals the field
        // itemSeq. If none matches, curItem keeps its previous value.
        for (int i = 0; i < homework.questionItemList.size(); i++) {

            //获得考试试题
            DbInterface.DbQuestionItem item = homework.questionItemList.get(i);

            //如果找到当前选择的题目
            if (item.itemSeq == itemSeq) {
                curItem = item;
                break;
            }
        }

        //解除写锁定试题批改资源
        Transaction.correctHomeworkLock.writeLock().unlock();
    }

    //获得要批改的学生作答的答卷对象
    public void getCurHomeworkSubmit() {

        //写锁定试题批改资源
        Transaction.correctHomeworkLock.writeLock().lock();

        // Finds the submission whose userID matches and records it with its index in studentIdx.
        // The found path releases the write lock before returning early, and the fall-through path
        // releases it after the loop, so each path unlocks exactly once. With no match,
        // curHomeworkSubmit and studentIdx stay as they were.
        for (int i = 0; i < homework.homeworkSubmitList.size(); i++) {

            //获得学生作答的答卷对象
            DbInterface.DbHomeworkSubmit homeworkSubmit = homework.homeworkSubmitList.get(i);

            if (homeworkSubmit.userID == userID) {

                curHomeworkSubmit = homeworkSubmit;

                //解除写锁定试题批改资源
                Transaction.correctHomeworkLock.writeLock().unlock();

                if (studentIdx != i) {
                    studentIdx = i;
                }

                return;
            }
        }

        //解除写锁定试题批改资源
        Transaction.correctHomeworkLock.writeLock().unlock();
    }

    //获得批改数据
    public void getData() {

        //清空列表
        correctQuestionItemList.clear();

        //无论有没有交卷都需要遍历
        //写锁定试题批改资源
        Transaction.correctHomeworkLock.writeLock().lock();

        // getData rebuilds correctQuestionItemList from the shared homework. In mode 0 each
        // submission adds at most one row: the first answer item numbered itemSeq on a card of
        // curItem's page. Cards on other pages are skipped without loading anything.
        if (correctType == 0) {

            //遍历所有的学生作答卡
            for (int aa = 0; aa < homework.homeworkSubmitList.size(); aa++) {
                //获得答卷对象
                DbInterface.DbHomeworkSubmit submit = homework.homeworkSubmitList.get(aa);

                // flags becomes 1 once this submission's row is found, and every loop condition
                // below checks it, so the search ends at the first match.
                int flags = 0;

                //遍历作答卡列表
                for (int j = 0; (j < submit.answerCardList.size()) && (flags == 0); j++) {

                    //获得作答卡
                    DbInterface.DbHomeworkAnswerCard answerCard = submit.answerCardList.get(j);

                    //获得基本解答项目内容
                    DbInterface.DbQuestionAnswer questionAnswer = null;

                    // Only a card on the current question's page can hold its answer area.
                    if (answerCard.pageNO == curItem.pageNO) {

                        //获得解答项目内容列表
                        for (int iii = 0; iii < answerCard.questionAnswerList.size(); iii++) {

                            //获得基本解答项目内容
                            questionAnswer = answerCard.questionAnswerList.get(iii);

                            // The first answerType 2 entry is taken as the card's page scan.
                            // questionAnswer keeps pointing at it after the break, and the crop
                            // and row map below use it.
                            if (questionAnswer.answerType == 2) {

                                //如果没有从缓存中装载图片，那么装载图片
                                if (questionAnswer.isLoadBmp == 0) {
                                    questionAnswer.isLoadBmp = 1;
                                    // CommFuncs.loadImage reads the page scan from localFile. The
                                    // scan is loaded before it is known whether a crop is needed,
                                    // and the code below recycles it in both cases.
                                    questionAnswer.bmp = CommFuncs.loadImage(questionAnswer.localFile);
                                }

                                //退出作答内容的循环
                                break;
                            }
                        }

                        //遍历作答行
                        for (int ii = 0; (ii < answerCard.questionAnserLineList.size()) && (flags == 0); ii++) {

                            //获得作答行对象
                            DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(ii);

                            //遍历作答项
                            for (int jj = 0; (jj < answerLine.questionAnserItemList.size()) && (flags == 0); jj++) {

                                //获得作答项对象
                                DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(jj);

                                // Compared with itemSeq, the question being graded. Only one item
                                // per submission is taken, because flags ends the search.
                                if (answerItem.itemSeq == itemSeq) {

                                    if (answerItem.isLoadBmp == 0) {

                                        // The crop keeps a 10 px margin on every side of the
                                        // answer area. Left and top move back by 10, and width and
                                        // height grow by 20. Example: realAreaLeft 100,
                                        // realAreaWidth 300, line realAreaTop 50 and line
                                        // realAreaHeight 40 give a crop at x 90, y 40, 320 wide
                                        // and 60 tall. The same offsets are used in the
                                        // standard-answer HTML, so both show the same region.
                                        // The margin stops at the page scan's edges, since
                                        // Bitmap.createBitmap throws for a rectangle outside it.
                                        answerItem.bmpAreaLeft = Math.max(answerItem.realAreaLeft - 10, 0);
                                        answerItem.bmpAreaTop = Math.max(answerLine.realAreaTop - 10, 0);
                                        // Clamped example for the width: realAreaLeft 5 and
                                        // realAreaWidth 300 on a 1000 px wide scan give left 0 and
                                        // width min(315, 1000) - 0 = 315.
                                        answerItem.bmpAreaWidth = Math.min(answerItem.realAreaLeft + answerItem.realAreaWidth + 10, questionAnswer.bmp.getWidth()) - answerItem.bmpAreaLeft;
                                        // Clamped example for the height: line top 950 and height
                                        // 60 on a 1000 px tall scan give top 940 and height
                                        // min(1020, 1000) - 940 = 60.
                                        answerItem.bmpAreaHeight = Math.min(answerLine.realAreaTop + answerLine.realAreaHeight + 10, questionAnswer.bmp.getHeight()) - answerItem.bmpAreaTop;

                                        // The page scan in questionAnswer.bmp must be loaded and
                                        // not yet recycled at this point.
                                        answerItem.bmp = Bitmap.createBitmap(questionAnswer.bmp, answerItem.bmpAreaLeft, answerItem.bmpAreaTop, answerItem.bmpAreaWidth, answerItem.bmpAreaHeight);
                                        answerItem.isLoadBmp = 1;

                                        // Only the crop stays in memory. The page scan is recycled
                                        // right after cropping and marked unloaded, so the next
                                        // crop from this page loads it again from localFile.
                                        questionAnswer.bmp.recycle();

                                        questionAnswer.bmp = null;
                                        questionAnswer.isLoadBmp = 0;
                                    } else if (questionAnswer.bmp != null) {
                                        // The crop already existed, so the page scan loaded above
                                        // is not kept either.
                                        questionAnswer.bmp.recycle();
                                        questionAnswer.bmp = null;
                                        questionAnswer.isLoadBmp = 0;
                                    }

                                    // The row map links every object the row and its listeners
                                    // need. Only this mode stores "item". "itemPosition" and
                                    // "CorrectQuestionItem" are added later.
                                    HashMap<String, Object> map = new HashMap<String, Object>();
                                    map.put("item", curItem);
                                    map.put("submit", submit);
                                    map.put("answerCard", answerCard);
                                    map.put("answerLine", answerLine);
                                    map.put("answerItem", answerItem);
                                    map.put("questionAnswer", questionAnswer);

                                    // Ungraded rows go before the first graded row and graded rows
                                    // are appended, so ungraded answers are listed first, each
                                    // group in discovery order. Example: graded A, then ungraded
                                    // B, ungraded C, graded D gives [A], [B, A], [B, C, A], [B, C,
                                    // A, D]. The first row is always added as it comes.
                                    if (correctQuestionItemList.size() == 0) {
                                        correctQuestionItemList.add(map);
                                    } else {

                                        if (answerItem.isCorrect == 0) {

                                            int addFlags = 0;

                                            for (int kk = 0; kk < correctQuestionItemList.size(); kk++) {

                                                //获得作答项对象
                                                DbInterface.DbQuestionAnswerItem tmpanswerItem = (DbInterface.DbQuestionAnswerItem) correctQuestionItemList.get(kk).get("answerItem");

                                                if (tmpanswerItem.isCorrect > 0) {
                                                    correctQuestionItemList.add(kk, map);
                                                    addFlags = 1;
                                                    break;
                                                }
                                            }

                                            if (addFlags == 0) {
                                                correctQuestionItemList.add(map);
                                            }
                                        } else {
                                            correctQuestionItemList.add(map);
                                        }
                                    }

                                    // Ends this submission: the break leaves the item loop, and
                                    // flags stops the line and card loops.
                                    flags = 1;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else {

            //保存要销毁的学生试卷
            ArrayList<DbInterface.DbQuestionAnswer> tmpQuestionAnswerList = new ArrayList<DbInterface.DbQuestionAnswer>();

            //遍历作答卡列表
            for (int j = 0; j < curHomeworkSubmit.answerCardList.size(); j++) {

                //获得作答卡
                DbInterface.DbHomeworkAnswerCard answerCard = curHomeworkSubmit.answerCardList.get(j);

                //获得基本解答项目内容
                DbInterface.DbQuestionAnswer questionAnswer = null;

                //获得解答项目内容列表
                for (int iii = 0; iii < answerCard.questionAnswerList.size(); iii++) {

                    //获得基本解答项目内容
                    questionAnswer = answerCard.questionAnswerList.get(iii);

                    //必须是答案项
                    if (questionAnswer.answerType == 2) {

                        //如果没有从缓存中装载图片，那么装载图片
                        if (questionAnswer.isLoadBmp == 0) {
                            // Mode 1 makes one row for every answer item on every card of
                            // curHomeworkSubmit. Each card's page scan is loaded if needed, every
                            // missing crop on the card is cut from it, and the scan is recycled
                            // when the card is done.
                            questionAnswer.isLoadBmp = 1;
                            questionAnswer.bmp = CommFuncs.loadImage(questionAnswer.localFile);

                            tmpQuestionAnswerList.add(questionAnswer);
                        }

                        //退出作答内容的循环
                        break;
                    }
                }

                //遍历作答行
                for (int ii = 0; ii < answerCard.questionAnserLineList.size(); ii++) {

                    //获得作答行对象
                    DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(ii);

                    //遍历作答项
                    for (int jj = 0; jj < answerLine.questionAnserItemList.size(); jj++) {

                        //获得作答项对象
                        DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(jj);

                        // Crops still loaded from an earlier getData are reused. Only missing
                        // crops are cut, with the same 10 px margin and edge clamping as in mode
                        // 0.
                        if (answerItem.isLoadBmp == 0) {

                            answerItem.bmpAreaLeft = Math.max(answerItem.realAreaLeft - 10, 0);
                            answerItem.bmpAreaTop = Math.max(answerLine.realAreaTop - 10, 0);
                            answerItem.bmpAreaWidth = Math.min(answerItem.realAreaLeft + answerItem.realAreaWidth + 10, questionAnswer.bmp.getWidth()) - answerItem.bmpAreaLeft;
                            answerItem.bmpAreaHeight = Math.min(answerLine.realAreaTop + answerLine.realAreaHeight + 10, questionAnswer.bmp.getHeight()) - answerItem.bmpAreaTop;

                            answerItem.bmp = Bitmap.createBitmap(questionAnswer.bmp, answerItem.bmpAreaLeft, answerItem.bmpAreaTop, answerItem.bmpAreaWidth, answerItem.bmpAreaHeight);
                            answerItem.isLoadBmp = 1;
                        }

                        // This map has no "item" key. Code that handles rows of this mode looks
                        // the question up by answerItem.itemSeq in homework.hashQuestionItem.
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("submit", curHomeworkSubmit);
                        map.put("answerCard", answerCard);
                        map.put("answerLine", answerLine);
                        map.put("answerItem", answerItem);
                        map.put("questionAnswer", questionAnswer);

                        // Same ordering rule as mode 0: each ungraded row is inserted before the
                        // first graded row found, and graded rows go to the end.
                        if (correctQuestionItemList.size() == 0) {
                            correctQuestionItemList.add(map);
                        } else {

                            if (answerItem.isCorrect == 0) {

                                int flags = 0;

                                for (int kk = 0; kk < correctQuestionItemList.size(); kk++) {

                                    //获得作答项对象
                                    DbInterface.DbQuestionAnswerItem tmpanswerItem = (DbInterface.DbQuestionAnswerItem) correctQuestionItemList.get(kk).get("answerItem");

                                    if (tmpanswerItem.isCorrect > 0) {
                                        correctQuestionItemList.add(kk, map);
                                        flags = 1;
                                        break;
                                    }
                                }

                                if (flags == 0) {
                                    correctQuestionItemList.add(map);
                                }
                            } else {
                                correctQuestionItemList.add(map);
                            }
                        }
                    }
                }

                //销毁试题答卷
                questionAnswer.bmp.recycle();
                // After each card its page scan is dropped and marked unloaded, so only the crops
                // stay in memory between getData calls.
                questionAnswer.bmp = null;
                questionAnswer.isLoadBmp = 0;

            }
        }

        //解除写锁定试题批改资源
        Transaction.correctHomeworkLock.writeLock().unlock();

        // itemPosition is each row's index after ordering. The radio listener reads it to move the
        // list two rows further once a row is graded.
        for (int i = 0; i < correctQuestionItemList.size(); i++) {

            HashMap<String, Object> map = correctQuestionItemList.get(i);

            map.put("itemPosition", i);
        }
    }

    //自动批改其它的未批改的试题项
    public void autoCorrectOtherQuestionItem(DbInterface.DbQuestionAnswerItem panswerItem) {

        //开始自动批改
        autoCorrectState = 1;

        // Grades other rows against the standard answer just set. In mode 0, every row with a
        // different questionAnswerID and a non-empty studentAnswer becomes correct with full score
        // if it equals curItem.standardAnswer, and wrong with 0 otherwise. This overwrites earlier
        // grades, including half correct. Rows with no answer stay as they are. Mode 1 hands the
        // whole homework to DbInterface.autoCorrectQuestionOtherItem. autoCorrectState is 1
        // throughout, so radio changes made here are not taken as teacher input.
        if (correctType == 0) {
            for (int i = 0; i < correctQuestionItemList.size(); i++) {

                HashMap<String, Object> hashObject = correctQuestionItemList.get(i);

                //获得答卷对象
                DbInterface.DbHomeworkSubmit submit = (DbInterface.DbHomeworkSubmit) hashObject.get("submit");

                //获得作答卡
                DbInterface.DbHomeworkAnswerCard card = (DbInterface.DbHomeworkAnswerCard) hashObject.get("answerCard");

                //获得作答行对象
                DbInterface.DbQuestionAnswerLine line = (DbInterface.DbQuestionAnswerLine) hashObject.get("answerLine");

                //获得作答项对象
                DbInterface.DbQuestionAnswerItem answerItem = (DbInterface.DbQuestionAnswerItem) hashObject.get("answerItem");

                //基本解答项目内容
                DbInterface.DbQuestionAnswer answer = (DbInterface.DbQuestionAnswer) hashObject.get("questionAnswer");

                //试题批改项
                CorrectQuestionItem item = (CorrectQuestionItem) hashObject.get("CorrectQuestionItem");

                // Skips the triggering row, and any row whose answer item has the same
                // questionAnswerID.
                if (panswerItem.questionAnswerID != answerItem.questionAnswerID) {

                    // A row with a bound holder also gets its score text, radio and symbol
                    // updated. A row with no view changes only its data, and getView draws it from
                    // that data later.
                    if (item != null) {

                        if ((answerItem.studentAnswer != null) && (answerItem.studentAnswer.length() > 0)) {

                            //如果跟标准答案一样
                            if (answerItem.studentAnswer.equals(curItem.standardAnswer)) {

                                // isHasCorrected marks the submission as having at least one
                                // grade. Once set to 1 here, this code never resets it.
                                if (submit.isHasCorrected == 0) {
                                    submit.isHasCorrected = 1;
                                }

                                //如果以前不是，那么现在就是
                                if (answerItem.isCorrect != 1) {
                                    answerItem.isCorrect = 1;
                                    answerItem.isNewCorrect = 1;

                                    answerItem.score = curItem.fullScore;
                                    item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(curItem.fullScore) + "分");

                                    // clearCheck before setChecked leaves exactly one radio
                                    // selected. Both calls reach the listener, which ignores them
                                    // because autoCorrectState is 1.
                                    item.rgCorrect.clearCheck();
                                    item.rbCorrect.setChecked(true);

                                    item.ivCorrect.setVisibility(View.VISIBLE);
                                    item.ivCorrect.setImageBitmap(CommFuncs.correctSymbolBmp20);
                                }
                            } else {
                                if (submit.isHasCorrected == 0) {
                                    submit.isHasCorrected = 1;
                                }
                                //设为错误
                                if (answerItem.isCorrect != 2) {
                                    answerItem.isCorrect = 2;
                                    answerItem.isNewCorrect = 1;

                                    answerItem.score = 0.0f;
                                    item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(curItem.fullScore) + "分");

                                    item.rgCorrect.clearCheck();
                                    item.rbError.setChecked(true);

                                    item.ivCorrect.setVisibility(View.VISIBLE);
                                    item.ivCorrect.setImageBitmap(CommFuncs.errorSymbolBmp20);
                                }
                            }
                        }
                    } else {
                        // Same decision without a view: only the answer item's grade, flag and
                        // score change.
                        if ((answerItem.studentAnswer != null) && (answerItem.studentAnswer.length() > 0)) {

                            //如果跟标准答案一样
                            if (answerItem.studentAnswer.equals(curItem.standardAnswer)) {

                                if (submit.isHasCorrected == 0) {
                                    submit.isHasCorrected = 1;
                                }

                                //如果以前不是，那么现在就是
                                if (answerItem.isCorrect != 1) {
                                    answerItem.isCorrect = 1;
                                    answerItem.isNewCorrect = 1;

                                    answerItem.score = curItem.fullScore;
                                }
                            } else {
                                if (submit.isHasCorrected == 0) {
                                    submit.isHasCorrected = 1;
                                }

                                //设为错误
                                if (answerItem.isCorrect != 2) {
                                    answerItem.isCorrect = 2;
                                    answerItem.isNewCorrect = 1;

                                    answerItem.score = 0.0f;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            DbInterface.autoCorrectQuestionOtherItem(homework, panswerItem);
        }

        //结束自动批改
        autoCorrectState = 0;
    }

    //全部正确或全部半对或全部错误
    public void correctCorrectAllQuestionItem(int isCorrect) {

        //开始自动批改
        autoCorrectState = 1;

        // Applies one grade to every row whose isCorrect is 0 and leaves graded rows untouched.
        // isCorrect 1 scores fullScore, 2 scores 0, and any other value (the half button passes 3)
        // scores CommFuncs.halfScore of it. Mode 0 takes fullScore from curItem; mode 1 takes it
        // from each row's own question in hashQuestionItem.
        if (correctType == 0) {
            for (int i = 0; i < correctQuestionItemList.size(); i++) {

                HashMap<String, Object> hashObject = correctQuestionItemList.get(i);

                //获得答卷对象
                DbInterface.DbHomeworkSubmit submit = (DbInterface.DbHomeworkSubmit) hashObject.get("submit");

                //获得作答卡
                DbInterface.DbHomeworkAnswerCard card = (DbInterface.DbHomeworkAnswerCard) hashObject.get("answerCard");

                //获得作答行对象
                DbInterface.DbQuestionAnswerLine line = (DbInterface.DbQuestionAnswerLine) hashObject.get("answerLine");

                //获得作答项对象
                DbInterface.DbQuestionAnswerItem answerItem = (DbInterface.DbQuestionAnswerItem) hashObject.get("answerItem");

                //基本解答项目内容
                DbInterface.DbQuestionAnswer answer = (DbInterface.DbQuestionAnswer) hashObject.get("questionAnswer");

                //试题批改项
                CorrectQuestionItem item = (CorrectQuestionItem) hashObject.get("CorrectQuestionItem");

                //如果批改项存在，那么找到批改项，以便修改批改的结果显示
                if (item != null) {

                    //如果答案项以前没有批改
                    if (answerItem.isCorrect == 0) {

                        // isNewCorrect makes submitCorrectItems send this grade and add a
                        // correction card for the row's answer card.
                        answerItem.isCorrect = isCorrect;
                        answerItem.isNewCorrect = 1;

                        if (submit.isHasCorrected == 0) {
                            submit.isHasCorrected = 1;
                        }

                        if (isCorrect == 1) {

                            answerItem.score = curItem.fullScore;
                            item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(curItem.fullScore) + "分");

                            // The radio is moved while autoCorrectState is 1, so the listener does
                            // not run a second grading or open a standard-answer prompt.
                            item.rgCorrect.clearCheck();
                            item.rbCorrect.setChecked(true);

                            item.ivCorrect.setVisibility(View.VISIBLE);
                            item.ivCorrect.setImageBitmap(CommFuncs.correctSymbolBmp20);

                        } else if (isCorrect == 2) {

                            answerItem.score = 0.0f;
                            item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(curItem.fullScore) + "分");

                            item.rgCorrect.clearCheck();
                            item.rbError.setChecked(true);

                            item.ivCorrect.setVisibility(View.VISIBLE);
                            item.ivCorrect.setImageBitmap(CommFuncs.errorSymbolBmp20);
                        } else {

                            // The half score comes from CommFuncs.halfScore, so its rounding is
                            // decided there, not here.
                            answerItem.score = CommFuncs.halfScore(curItem.fullScore);
                            item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(curItem.fullScore) + "分");

                            item.rgCorrect.clearCheck();
                            item.rbHalfCorrect.setChecked(true);

                            item.ivCorrect.setVisibility(View.VISIBLE);
                            item.ivCorrect.setImageBitmap(CommFuncs.halfCorrectSymbolBmp20);
                        }
                    }
                } else {
                    //如果答案项以前没有批改
                    if (answerItem.isCorrect == 0) {

                        // Rows without a view get the same grade and score. getView later shows
                        // them from isCorrect and score.
                        answerItem.isCorrect = isCorrect;
                        answerItem.isNewCorrect = 1;

                        if (submit.isHasCorrected == 0) {
                            submit.isHasCorrected = 1;
                        }

                        if (isCorrect == 1) {

                            answerItem.score = curItem.fullScore;

                        } else if (isCorrect == 2) {

                            answerItem.score = 0.0f;

                        } else {

                            answerItem.score = CommFuncs.halfScore(curItem.fullScore);
                        }
                    }
                }
            }
        } else {
            for (int i = 0; i < correctQuestionItemList.size(); i++) {

                HashMap<String, Object> hashObject = correctQuestionItemList.get(i);

                //获得答卷对象
                DbInterface.DbHomeworkSubmit submit = (DbInterface.DbHomeworkSubmit) hashObject.get("submit");

                //获得作答卡
                DbInterface.DbHomeworkAnswerCard card = (DbInterface.DbHomeworkAnswerCard) hashObject.get("answerCard");

                //获得作答行对象
                DbInterface.DbQuestionAnswerLine line = (DbInterface.DbQuestionAnswerLine) hashObject.get("answerLine");

                //获得作答项对象
                DbInterface.DbQuestionAnswerItem answerItem = (DbInterface.DbQuestionAnswerItem) hashObject.get("answerItem");

                //基本解答项目内容
                DbInterface.DbQuestionAnswer answer = (DbInterface.DbQuestionAnswer) hashObject.get("questionAnswer");

                //试题批改项
                CorrectQuestionItem item = (CorrectQuestionItem) hashObject.get("CorrectQuestionItem");

                //试题项
                DbInterface.DbQuestionItem tmpQuestionItem = homework.hashQuestionItem.get(answerItem.itemSeq);

                //如果批改项存在，那么找到批改项，以便修改批改的结果显示
                if (item != null) {

                    //如果答案项以前没有批改
                    if (answerItem.isCorrect == 0) {

                        // In mode 1 every row may belong to a different question, so the full
                        // score comes from that row's question looked up by itemSeq.
                        answerItem.isCorrect = isCorrect;
                        answerItem.isNewCorrect = 1;

                        if (submit.isHasCorrected == 0) {
                            submit.isHasCorrected = 1;
                        }

                        if (isCorrect == 1) {

                            answerItem.score = tmpQuestionItem.fullScore;
                            item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(tmpQuestionItem.fullScore) + "分");

                            item.rgCorrect.clearCheck();
                            item.rbCorrect.setChecked(true);

                            item.ivCorrect.setVisibility(View.VISIBLE);
                            item.ivCorrect.setImageBitmap(CommFuncs.correctSymbolBmp20);

                        } else if (isCorrect == 2) {

                            answerItem.score = 0.0f;
                            item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(tmpQuestionItem.fullScore) + "分");

                            item.rgCorrect.clearCheck();
                            item.rbError.setChecked(true);

                            item.ivCorrect.setVisibility(View.VISIBLE);
                            item.ivCorrect.setImageBitmap(CommFuncs.errorSymbolBmp20);
                        } else {

                            answerItem.score = CommFuncs.halfScore(tmpQuestionItem.fullScore);
                            item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(tmpQuestionItem.fullScore) + "分");

                            item.rgCorrect.clearCheck();
                            item.rbHalfCorrect.setChecked(true);

                            item.ivCorrect.setVisibility(View.VISIBLE);
                            item.ivCorrect.setImageBitmap(CommFuncs.halfCorrectSymbolBmp20);
                        }
                    }
                } else {
                    //如果答案项以前没有批改
                    if (answerItem.isCorrect == 0) {

                        answerItem.isCorrect = isCorrect;
                        answerItem.isNewCorrect = 1;

                        if (submit.isHasCorrected == 0) {
                            submit.isHasCorrected = 1;
                        }

                        if (isCorrect == 1) {

                            answerItem.score = tmpQuestionItem.fullScore;

                        } else if (isCorrect == 2) {

                            answerItem.score = 0.0f;

                        } else {

                            answerItem.score = CommFuncs.halfScore(tmpQuestionItem.fullScore);
                        }
                    }
                }
            }
        }

        //结束自动批改
        autoCorrectState = 0;
    }

    //检测是否有还未批改的试题
    public int checkIsHasCorrectItems() {

        // Returns 1 as soon as any row has isCorrect 0, and 0 otherwise. An empty list gives 0, so
        // navigation goes on without asking. A row given only a pad score still counts as
        // ungraded, because showScoreDlg does not set isCorrect.
        for (int i = 0; i < correctQuestionItemList.size(); i++) {

            HashMap<String, Object> hashObject = correctQuestionItemList.get(i);

            //获得答卷对象
            DbInterface.DbHomeworkSubmit submit = (DbInterface.DbHomeworkSubmit) hashObject.get("submit");

            //获得作答卡
            DbInterface.DbHomeworkAnswerCard card = (DbInterface.DbHomeworkAnswerCard) hashObject.get("answerCard");

            //获得作答行对象
            DbInterface.DbQuestionAnswerLine line = (DbInterface.DbQuestionAnswerLine) hashObject.get("answerLine");

            //获得作答项对象
            DbInterface.DbQuestionAnswerItem answerItem = (DbInterface.DbQuestionAnswerItem) hashObject.get("answerItem");

            //基本解答项目内容
            DbInterface.DbQuestionAnswer answer = (DbInterface.DbQuestionAnswer) hashObject.get("questionAnswer");

            //试题批改项
            CorrectQuestionItem item = (CorrectQuestionItem) hashObject.get("CorrectQuestionItem");

            // Only isCorrect is tested; the other values read from the map are not used in this
            // check.
            if (answerItem.isCorrect == 0) {
                return 1;
            }
        }
        return 0;
    }

    //提交批改的试题项
    public void submitCorrectItems(ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList, ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList) {

        // Collects the rows whose grade or score changed and makes a correction card (answerType
        // 3) for each answer card that got a new grade. It refreshes the statistics under the
        // write lock and hands both lists to Transaction. Mode 0 passes every row of the question
        // to the single-question totals; mode 1 recomputes the student totals over the whole
        // homework. Nothing is sent when no row changed.
        if (correctType == 0) {
            //所有作答的答案项
            ArrayList<DbInterface.DbQuestionAnswerItem> allanswerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();

            for (int i = 0; i < correctQuestionItemList.size(); i++) {

                HashMap<String, Object> hashObject = correctQuestionItemList.get(i);

                //获得作答项对象
                DbInterface.DbQuestionAnswerItem answerItem = (DbInterface.DbQuestionAnswerItem) hashObject.get("answerItem");

                //获得作答卡对象
                DbInterface.DbHomeworkAnswerCard answerCard = (DbInterface.DbHomeworkAnswerCard) hashObject.get("answerCard");

                // Every row goes into allanswerItemArrayList, changed or not, so the totals cover
                // the whole question and not only the new grades.
                allanswerItemArrayList.add(answerItem);

                //如果是新打分，设为有效答案，为了提交给服务器记录批改结果，即使相同的更新
                if ((answerItem.isNewCorrect == 1) || (answerItem.isNewScore == 1)) {
                    // A row is sent when either flag is 1, so a typed score alone is enough to
                    // send it.
                    answerItemArrayList.add(answerItem);
                }

                //如果是新的打分
                if (answerItem.isNewCorrect == 1) {

                    //新建批改卡对象
                    DbInterface.DbQuestionAnswer questionAnswer = (new DbInterface()).new DbQuestionAnswer();

                    //赋予作答卡ID
                    questionAnswer.questionAnswerID = answerCard.questionAnswerID;

                    //赋予试题卡ID
                    questionAnswer.questionCardID = homework.questionCardID;

                    //赋予页面序号
                    questionAnswer.pageNO = answerCard.pageNO;

                    //设置答卷人的ID
                    questionAnswer.answerUserID = answerCard.userID;

                    //赋予用户ID
                    questionAnswer.userID = NetInterface.userID;

                    //赋予作答类型为批改卡
                    questionAnswer.answerType = 3;

                    // In mode 0 each submission adds at most one row to the list, so each answer
                    // card gets at most one correction card without any duplicate check.
                    questionAnswerArrayList.add(questionAnswer);
                }
            }

            // Statistics and the grade transaction run only when at least one row changed. The
            // parse call runs while this method holds the write lock.
            if (answerItemArrayList.size() > 0) {

                //统计试题在班级的分数信息
                Transaction.correctHomeworkLock.writeLock().lock();
                // itemSeq names the current question, and the full row list gives the totals every
                // student's answer item for it.
                DbInterface.parseQuestionSingleItemClassTotalWithoutLock(homework, itemSeq, allanswerItemArrayList);
                Transaction.correctHomeworkLock.writeLock().unlock();

                //清空所有作答项列表
                allanswerItemArrayList.clear();

                //提交批改结果
                Transaction.buildCorrectQuestionItemStudentAnswerTransaction(answerItemArrayList);
            }

            if (questionAnswerArrayList.size() > 0) {

                //提交新作答项
                Transaction.buildAddQuestionAnswerTaskTransaction(questionAnswerArrayList);
            }
        } else {

            //所有作答卡
            Hashtable<Long, DbInterface.DbQuestionAnswer> hashQuestionAnswer = new Hashtable<Long, DbInterface.DbQuestionAnswer>();

            for (int i = 0; i < correctQuestionItemList.size(); i++) {

                HashMap<String, Object> hashObject = correctQuestionItemList.get(i);

                //获得作答项对象
                DbInterface.DbQuestionAnswerItem answerItem = (DbInterface.DbQuestionAnswerItem) hashObject.get("answerItem");

                //获得作答卡对象
                DbInterface.DbHomeworkAnswerCard answerCard = (DbInterface.DbHomeworkAnswerCard) hashObject.get("answerCard");

                //如果是新打分，设为有效答案，为了提交给服务器记录批改结果，即使相同的更新
                if ((answerItem.isNewCorrect == 1) || (answerItem.isNewScore == 1)) {
                    answerItemArrayList.add(answerItem);
                }

                // A student's card can hold many items, so hashQuestionAnswer, keyed by the card's
                // questionAnswerID, allows one correction card per card. Example: three newly
                // graded items on card 7 and one on card 8 give two correction cards.
                if ((answerItem.isNewCorrect == 1) && (hashQuestionAnswer.get(answerCard.questionAnswerID) == null)) {

                    //新建批改卡对象
                    DbInterface.DbQuestionAnswer questionAnswer = (new DbInterface()).new DbQuestionAnswer();

                    //赋予作答卡ID
                    questionAnswer.questionAnswerID = answerCard.questionAnswerID;

                    //赋予试题卡ID
                    questionAnswer.questionCardID = homework.questionCardID;

                    //赋予页面序号
                    questionAnswer.pageNO = answerCard.pageNO;

                    //设置答卷人的ID
                    questionAnswer.answerUserID = answerCard.userID;

                    //赋予用户ID
                    questionAnswer.userID = NetInterface.userID;

                    //赋予作答类型为批改卡
                    questionAnswer.answerType = 3;

                    questionAnswerArrayList.add(questionAnswer);

                    hashQuestionAnswer.put(answerCard.questionAnswerID, questionAnswer);
                }
            }

            if (answerItemArrayList.size() > 0) {

                //统计试题在班级的分数信息
                Transaction.correctHomeworkLock.writeLock().lock();
                // In mode 1 the totals are recomputed from the whole homework, since one student's
                // grades touch many questions.
                DbInterface.parseStudentQuestionItemClassTotalWithoutLock(homework);
                Transaction.correctHomeworkLock.writeLock().unlock();

                //提交批改结果
                Transaction.buildCorrectQuestionItemStudentAnswerTransaction(answerItemArrayList);
            }

            // New correction cards are sent even if answerItemArrayList is empty. That can only
            // happen when isNewCorrect rows exist, and those are also in answerItemArrayList.
            if (questionAnswerArrayList.size() > 0) {

                //提交新作答项
                Transaction.buildAddQuestionAnswerTaskTransaction(questionAnswerArrayList);
            }

            //销毁
            hashQuestionAnswer.clear();
        }
    }

    //自动批改状态（0，操作；1.自动批改）
    int autoCorrectState = 0;

    //设置批改分数状态（0，操作，1，设置批改分数）
    int setRGCorrectState = 0;

    /**
     * List adapter over correctQuestionItemList with one row per answer item. A
     * CorrectQuestionItem holder is kept as the tag of the row view and of each control that has a
     * listener.
     */
    class MyHomeworkItemCorrectAdapter extends BaseAdapter {

        private LayoutInflater layoutInflater;

        public MyHomeworkItemCorrectAdapter(Context context) {

            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            // The count follows correctQuestionItemList directly, so any change to the list needs
            // notifyDataSetChanged, which initHomeworkCorrectItem(1) calls.
            return correctQuestionItemList.size();
        }

        @Override
        public Object getItem(int position) {

            return correctQuestionItemList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        /**
         * Binds one row. It shows the crop scaled to the screen width, centers the grade symbol
         * over it, and sets the name or question label, the score text and the radio from
         * answerItem.isCorrect (0 ungraded, 1 correct, 2 wrong, 3 half). Then it installs the
         * listeners. answerItem.bmp must be loaded; getData makes sure of that for every row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final CorrectQuestionItem item;

            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.correct_homeworkitemstudent_item, null);

                item = new CorrectQuestionItem();

                item.item_left = (RelativeLayout) convertView.findViewById(R.id.item_left);

                item.textViewStudentName = (TextView) convertView.findViewById(R.id.textViewStudentName);

                item.textViewStudentNO = (TextView) convertView.findViewById(R.id.textViewStudentNO);

                item.textViewScore = (TextView) convertView.findViewById(R.id.textViewScore);

                item.btnScore = (Button) convertView.findViewById(R.id.btnScore);

                item.rgCorrect = (RadioGroup) convertView.findViewById(R.id.rgCorrect);

                item.rbCorrect = (RadioButton) convertView.findViewById(R.id.rbCorrect);
                item.rbHalfCorrect = (RadioButton) convertView.findViewById(R.id.rbHalfCorrect);
                item.rbError = (RadioButton) convertView.findViewById(R.id.rbError);

                item.btnSeeAnswer = (Button) convertView.findViewById(R.id.btnSeeAnswer);

                item.btnSetAnswer = (Button) convertView.findViewById(R.id.btnSetAnswer);

                item.ivAnswerCard = (ImageView) convertView.findViewById(R.id.ivAnswerCard);

                item.ivCorrect = (ImageView) convertView.findViewById(R.id.ivCorrect);

                // A freshly inflated holder takes the map for this position and registers itself
                // under "CorrectQuestionItem" in that map.
                item.hashObject = correctQuestionItemList.get(position);

                //关联前端控件和后台数据
                item.hashObject.put("CorrectQuestionItem", item);

                // The holder is the tag of the row and of each control with a listener, so
                // listeners find their row through v.getTag() and not through a captured variable.
                convertView.setTag(item);

                item.btnScore.setTag(item);

                item.btnSeeAnswer.setTag(item);

                item.btnSetAnswer.setTag(item);

                item.ivAnswerCard.setTag(item);

                item.rgCorrect.setTag(item);
            } else {
                // A recycled row keeps its holder, and hashObject is pointed at the new position's
                // map. The listeners read everything through hashObject, so they act on the row now
                // shown. The holder also moves its "CorrectQuestionItem" link from the old map to
                // the new one, so bulk and automatic grading update the row that is on screen.
                item = (CorrectQuestionItem) convertView.getTag();

                // The link is removed only if the old map still points to this holder, because
                // another row view may have claimed that map since.
                if (item.hashObject.get("CorrectQuestionItem") == item) {
                    item.hashObject.remove("CorrectQuestionItem");
                }
                item.hashObject = correctQuestionItemList.get(position);
                item.hashObject.put("CorrectQuestionItem", item);
            }

            //设置为正在设置批改状态
            setRGCorrectState = 1;

            //获得答卷对象
            DbInterface.DbHomeworkSubmit submit = (DbInterface.DbHomeworkSubmit) correctQuestionItemList.get(position).get("submit");

            //获得作答卡
            DbInterface.DbHomeworkAnswerCard card = (DbInterface.DbHomeworkAnswerCard) correctQuestionItemList.get(position).get("answerCard");

            //获得作答行对象
            DbInterface.DbQuestionAnswerLine line = (DbInterface.DbQuestionAnswerLine) correctQuestionItemList.get(position).get("answerLine");

            //获得作答项对象
            DbInterface.DbQuestionAnswerItem answerItem = (DbInterface.DbQuestionAnswerItem) correctQuestionItemList.get(position).get("answerItem");

            //基本解答项目内容
            DbInterface.DbQuestionAnswer answer = (DbInterface.DbQuestionAnswer) correctQuestionItemList.get(position).get("questionAnswer");

            //试题项
            DbInterface.DbQuestionItem questionItem = homework.hashQuestionItem.get(answerItem.itemSeq);

            //获得图片位图的尺寸
            int bmpWidth = answerItem.bmp.getWidth();
            // The scale keeps the aspect ratio using integer arithmetic. Example: a 320 by 60 crop
            // on a 1080 px screen becomes 1060 wide and 60*1060/320 = 198 px tall, with the
            // fraction dropped.
            int bmpHeight = answerItem.bmp.getHeight();

            //缩放到屏幕接近的大小
            bmpHeight = bmpHeight * (screenWidth - 20) / bmpWidth;
            bmpWidth = (screenWidth - 20);

            ViewGroup.LayoutParams layoutParams = item.ivAnswerCard.getLayoutParams();
            layoutParams.width = bmpWidth;
            layoutParams.height = bmpHeight;

            //设置图片的宽度和高度
            item.ivAnswerCard.setLayoutParams(layoutParams);

            // The symbol is placed by margins: left (screenWidth - 120) / 2 and top (bmpHeight -
            // 120) / 2. Example: a 1080 px screen and a 198 px image give margins of 480 and 39.
            ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(item.ivCorrect.getLayoutParams());

            //设置ivCorrect图标的位置属性
            margin.leftMargin = (screenWidth - 120) / 2;
            margin.topMargin = (bmpHeight - 120) / 2;

            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(margin);
            layoutParams1.width = 120;
            layoutParams1.height = 120;

            //设置打勾，打叉，半对logo的位置
            item.ivCorrect.setLayoutParams(layoutParams1);

            //设置图片
            item.ivAnswerCard.setImageBitmap(answerItem.bmp);

            // setRGCorrectState is 1 during binding. The clearCheck and setChecked calls below may
            // reach a listener that the recycled rgCorrect still holds, and that listener ignores
            // them, so drawing a row never counts as grading.
            if (correctType == 0) {
                item.textViewStudentName.setText("姓名:" + submit.userName);

                //设置学号
                item.textViewStudentNO.setText("学号:" + (submit.studentID != null ? submit.studentID : "无"));
                item.textViewStudentNO.setVisibility(View.VISIBLE);

                // An isCorrect outside 1 to 3, including 0, shows the not-yet-graded score text,
                // clears the radios and hides the symbol.
                if (answerItem.isCorrect == 1) {
                    item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(curItem.fullScore) + "分");

                    //设置打对号
                    item.rgCorrect.clearCheck();
                    item.rbCorrect.setChecked(true);

                    item.ivCorrect.setVisibility(View.VISIBLE);
                    item.ivCorrect.setImageBitmap(CommFuncs.correctSymbolBmp20);
                } else if (answerItem.isCorrect == 2) {
                    item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(curItem.fullScore) + "分");

                    //设置打错号
                    item.rgCorrect.clearCheck();
                    item.rbError.setChecked(true);

                    item.ivCorrect.setVisibility(View.VISIBLE);
                    item.ivCorrect.setImageBitmap(CommFuncs.errorSymbolBmp20);
                } else if (answerItem.isCorrect == 3) {
                    item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(curItem.fullScore) + "分");

                    //设置打半对号
                    item.rgCorrect.clearCheck();
                    item.rbHalfCorrect.setChecked(true);

                    item.ivCorrect.setVisibility(View.VISIBLE);
                    item.ivCorrect.setImageBitmap(CommFuncs.halfCorrectSymbolBmp20);
                } else {
                    item.textViewScore.setText("得分:暂未批改/" + CommFuncs.floatToString(curItem.fullScore) + "分");

                    //设置删除所有已选项
                    item.rgCorrect.clearCheck();
                    item.ivCorrect.setVisibility(View.GONE);
                }

                //设置标准答案按钮
                if ((curItem.itemType != 1) && (curItem.itemType != 2)) {
                    // The set-standard-answer button shows only for item types other than 1 and 2.
                    // For types 1 and 2, a standard answer comes from marking an answer correct
                    // instead.
                    item.btnSetAnswer.setVisibility(View.VISIBLE);
                } else {
                    item.btnSetAnswer.setVisibility(View.GONE);
                }
            } else {
                // In mode 1 the row is labelled with its question number, and the full score comes
                // from that question in hashQuestionItem.
                item.textViewStudentName.setText("第" + questionItem.itemSeq + "题");
                item.textViewStudentNO.setVisibility(View.GONE);

                if (answerItem.isCorrect == 1) {
                    item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(questionItem.fullScore) + "分");

                    //设置打对号
                    item.rgCorrect.clearCheck();
                    item.rbCorrect.setChecked(true);

                    item.ivCorrect.setVisibility(View.VISIBLE);
                    item.ivCorrect.setImageBitmap(CommFuncs.correctSymbolBmp20);
                } else if (answerItem.isCorrect == 2) {
                    item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(questionItem.fullScore) + "分");

                    //设置打错号
                    item.rgCorrect.clearCheck();
                    item.rbError.setChecked(true);

                    item.ivCorrect.setVisibility(View.VISIBLE);
                    item.ivCorrect.setImageBitmap(CommFuncs.errorSymbolBmp20);
                } else if (answerItem.isCorrect == 3) {
                    item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(questionItem.fullScore) + "分");

                    //设置打半对号
                    item.rgCorrect.clearCheck();
                    item.rbHalfCorrect.setChecked(true);

                    item.ivCorrect.setVisibility(View.VISIBLE);
                    item.ivCorrect.setImageBitmap(CommFuncs.halfCorrectSymbolBmp20);
                } else {
                    item.textViewScore.setText("得分:暂未批改/" + CommFuncs.floatToString(questionItem.fullScore) + "分");

                    //设置删除所有已选项
                    item.rgCorrect.clearCheck();
                    item.ivCorrect.setVisibility(View.GONE);
                }

                //设置标准答案按钮
                if ((questionItem.itemType != 1) && (questionItem.itemType != 2)) {
                    // Same button rule as mode 0, applied to each row's own question type.
                    item.btnSetAnswer.setVisibility(View.VISIBLE);
                } else {
                    item.btnSetAnswer.setVisibility(View.GONE);
                }
            }

            //设置为完成设置批改状态
            setRGCorrectState = 0;

            // Listeners are set on every bind, and each replaces the previous one. Because they
            // read their row from the view tag, a recycled view acts on the row it now shows.
            item.btnScore.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //获得试题项的批改项
                    CorrectQuestionItem item = (CorrectQuestionItem) v.getTag();

                    //获得答卷对象
                    DbInterface.DbHomeworkSubmit submit = (DbInterface.DbHomeworkSubmit) item.hashObject.get("submit");

                    //获得作答项对象
                    DbInterface.DbQuestionAnswerItem answerItem = (DbInterface.DbQuestionAnswerItem) item.hashObject.get("answerItem");

                    showScoreDlg(answerItem, submit, item);
                }
            });

            //设置查看题目按钮的监听事件
            item.btnSeeAnswer.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //获得试题项的批改项
                    CorrectQuestionItem item = (CorrectQuestionItem) v.getTag();

                    //获得作答项对象
                    DbInterface.DbQuestionAnswerItem answerItem = (DbInterface.DbQuestionAnswerItem) item.hashObject.get("answerItem");

                    //获得URL
                    String url = SystemPerm.urlPrev + "previewQuestionItemAnswer.jsp?questionCardItemID=" + answerItem.questionCardItemID + "&authCode=" + NetInterface.cookie;
                    // The URL is SystemPerm.urlPrev plus the preview page, with the item's
                    // questionCardItemID and the NetInterface.cookie value as authCode.
                    // showSeeQuestionAnswer opens it in a WebView dialog.
                    showSeeQuestionAnswer(url);
                }
            });

            //设置标准答案
            item.btnSetAnswer.setOnClickListener(new Button.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //获得试题项的批改项
                    CorrectQuestionItem item = (CorrectQuestionItem) v.getTag();

                    //获得作答项对象
                    DbInterface.DbQuestionAnswerItem answerItem = (DbInterface.DbQuestionAnswerItem) item.hashObject.get("answerItem");

                    //获得基本解答项目内容
                    DbInterface.DbQuestionAnswer questionAnswer = (DbInterface.DbQuestionAnswer) item.hashObject.get("questionAnswer");

                    //获得作答行对象
                    DbInterface.DbQuestionAnswerLine answerLine = (DbInterface.DbQuestionAnswerLine) item.hashObject.get("answerLine");

                    //打开确认对话框

                    //对话框配置
                    AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setTitle("设置标准答案");
                    builder.setMessage("您好,你确定要将该生答案设置为本题标准答案吗？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // standardAnswer always starts with "ANSWER=". Types 1 and 2, and
                            // other types with a non-empty studentAnswer, append the student's
                            // text. Other types without text append an HTML block that clips the
                            // saved page image to the answer area. Only a transaction is sent: the
                            // question's standardAnswer and hasStandAnswer in memory are not
                            // changed, and no automatic grading follows.
                            String standardAnswer = "ANSWER=";

                            //获得试题项
                            DbInterface.DbQuestionItem tmpQuestionItem;

                            //获得试题
                            if (correctType == 0) {
                                // The question is found again inside the callback, because the
                                // dialog is confirmed later and the mode decides where it lives.
                                tmpQuestionItem = curItem;
                            } else {
                                tmpQuestionItem = homework.hashQuestionItem.get(answerItem.itemSeq);
                            }

                            if (tmpQuestionItem.itemType == 1) {
                                standardAnswer = standardAnswer + answerItem.studentAnswer;
                            } else if (tmpQuestionItem.itemType == 2) {
                                standardAnswer = standardAnswer + answerItem.studentAnswer;
                            } else {
                                //生成标准答案
                                if ((answerItem.studentAnswer != null) && (answerItem.studentAnswer.length() > 0)) {
                                    standardAnswer = standardAnswer + answerItem.studentAnswer;
                                } else {
                                    // The div is the answer area plus 20 px in each direction. The
                                    // image inside is shifted left and up by the area origin minus
                                    // 10, so the div frames the same region as the crop. Example:
                                    // a 300 by 40 area at left 100 and line top 50 gives a 320 by
                                    // 60 div with offsets of 90 and 40 px.
                                    standardAnswer = standardAnswer + "<div id=\"divStandItemAnswer_"
                                            + tmpQuestionItem.questionID + "_" + tmpQuestionItem.questionItemID
                                            + "_" + NetInterface.userID + "\" name=\"divStandItemAnswer\" style=\"height:"
                                            + (answerLine.realAreaHeight + 20) + "px;width:"
                                            + (answerItem.realAreaWidth + 20) + "px;overflow:hidden;\"><img id=\"imgStandItemAnswer_"
                                            + tmpQuestionItem.questionID + "_" + tmpQuestionItem.questionItemID
                                            + "_" + NetInterface.userID + "\" name=\"imgStandItemAnswer_"
                                            + tmpQuestionItem.questionID + "_" + tmpQuestionItem.questionItemID
                                            + "_" + NetInterface.userID + "\" src=\""
                                            + questionAnswer.saveFile
                                            + "\" style=\"position:relative;left:-"
                                            + (answerItem.realAreaLeft - 10) + "px;top:-" + (answerLine.realAreaTop - 10) + "px;\" /></div>";
                                }
                            }

                            //设置标准答案
                            Transaction.buildSetQuestionItemStandardAnswerTransaction(tmpQuestionItem.questionItemID, tmpQuestionItem.questionID, tmpQuestionItem.rootQuestionID, tmpQuestionItem.itemType, NetInterface.userID, standardAnswer);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
            });

            //设置显示图片按钮的监听事件
            item.ivAnswerCard.setOnClickListener(new ImageView.OnClickListener() {

                @Override
                public void onClick(View v) {

                    //获得试题项的批改项
                    CorrectQuestionItem item = (CorrectQuestionItem) v.getTag();

                    //获得作答项对象
                    DbInterface.DbQuestionAnswerItem answerItem = (DbInterface.DbQuestionAnswerItem) item.hashObject.get("answerItem");

                    // The full-screen viewer shows the crop bitmap itself, which getData keeps
                    // loaded while the row exists.
                    showImageScreen(answerItem.bmp);
                }
            });


            // Only teacher clicks are handled. Nothing happens while getView is drawing
            // (setRGCorrectState 1) or bulk or automatic grading runs (autoCorrectState 1). The -1
            // id from clearCheck matches no case, so it does nothing either.
            item.rgCorrect.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    //如果不是设置批改状态，且不是自动批改状态，那么可以检测到修改了打对打错的状态
                    if ((setRGCorrectState != 1) && (autoCorrectState != 1)) {

                        //获得试题项的批改项
                        CorrectQuestionItem item = (CorrectQuestionItem) group.getTag();

                        //获得答卷对象
                        DbInterface.DbHomeworkSubmit submit = (DbInterface.DbHomeworkSubmit) item.hashObject.get("submit");

                        //获得作答项对象
                        DbInterface.DbQuestionAnswerItem answerItem = (DbInterface.DbQuestionAnswerItem) item.hashObject.get("answerItem");

                        //获得项所在的位置
                        int itemPosition = (Integer) item.hashObject.get("itemPosition");

                        // The checked id picks the grade. Each case sets isCorrect, the score, the
                        // score text and the symbol, then moves the list forward.
                        switch (group.getCheckedRadioButtonId()) {
                            case R.id.rbCorrect:

                                //正确
                                if (answerItem.isCorrect != 1) {
                                    // isNewCorrect is set only when the grade changes. The score
                                    // below is set to fullScore on every correct click, replacing
                                    // any score typed on the pad before.
                                    answerItem.isCorrect = 1;
                                    answerItem.isNewCorrect = 1;
                                }

                                if (submit.isHasCorrected == 0) {
                                    submit.isHasCorrected = 1;
                                }


                                //试题项
                                DbInterface.DbQuestionItem tmpQuestionItem;

                                //获得试题
                                if (correctType == 0) {
                                    tmpQuestionItem = curItem;
                                } else {
                                    tmpQuestionItem = homework.hashQuestionItem.get(answerItem.itemSeq);
                                }

                                answerItem.score = tmpQuestionItem.fullScore;
                                item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(tmpQuestionItem.fullScore) + "分");

                                item.ivCorrect.setVisibility(View.VISIBLE);
                                item.ivCorrect.setImageBitmap(CommFuncs.correctSymbolBmp20);

                                // For item types 1 and 2 with a non-empty answer, marking correct
                                // may also set the standard answer. If there is none yet, this
                                // answer is adopted at once and the other rows are graded
                                // automatically. If a different one exists, a dialog asks before
                                // replacing it. If it is equal, nothing more happens.
                                if (tmpQuestionItem.itemType == 1) {

                                    if ((answerItem.studentAnswer != null) && (answerItem.studentAnswer.length() > 0)) {

                                        if (tmpQuestionItem.hasStandAnswer == 1) {

                                            //如果选的答案不等于标准答案
                                            if (!answerItem.studentAnswer.equals(tmpQuestionItem.standardAnswer)) {

                                                //对话框配置
                                                AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                                                builder.setIcon(R.mipmap.ic_launcher);
                                                builder.setTitle("提示");
                                                builder.setMessage("您好,该生答案与标准答案不相同,确定把该生答案设为标准答案吗?");
                                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                                    // On this path hasStandAnswer is already 1, so
                                                    // confirming only replaces the text. The question is
                                                    // looked up again because the callback runs later.
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        //获得试题项
                                                        DbInterface.DbQuestionItem tmpQuestionItem;

                                                        //获得试题
                                                        if (correctType == 0) {
                                                            tmpQuestionItem = curItem;
                                                        } else {
                                                            tmpQuestionItem = homework.hashQuestionItem.get(answerItem.itemSeq);
                                                        }

                                                        // The new standard is stored locally before
                                                        // autoCorrectOtherQuestionItem runs, because that
                                                        // method compares the other rows with
                                                        // curItem.standardAnswer.
                                                        tmpQuestionItem.standardAnswer = answerItem.studentAnswer;

                                                        Transaction.buildSetQuestionItemStandardAnswerTransaction(tmpQuestionItem.questionItemID, tmpQuestionItem.questionID, tmpQuestionItem.rootQuestionID, tmpQuestionItem.itemType, NetInterface.userID, "ANSWER=" + answerItem.studentAnswer);

                                                        //自动批改项目项
                                                        autoCorrectOtherQuestionItem(answerItem);
                                                    }
                                                });
                                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                                    public void onClick(DialogInterface dialog, int which) {

                                                    }
                                                });
                                                builder.show();
                                            }
                                        } else {
                                            //设为标准答案
                                            tmpQuestionItem.hasStandAnswer = 1;
                                            tmpQuestionItem.standardAnswer = answerItem.studentAnswer;

                                            Transaction.buildSetQuestionItemStandardAnswerTransaction(tmpQuestionItem.questionItemID, tmpQuestionItem.questionID, tmpQuestionItem.rootQuestionID, tmpQuestionItem.itemType, NetInterface.userID, "ANSWER=" + answerItem.studentAnswer);

                                            //自动批改项目项
                                            autoCorrectOtherQuestionItem(answerItem);
                                        }
                                    }
                                } else {
                                    // Item type 2 takes the same standard-answer steps as type 1.
                                    // Every other type only gets the grade and score.
                                    if (tmpQuestionItem.itemType == 2) {
                                        //判断答案
                                        if ((answerItem.studentAnswer != null) && (answerItem.studentAnswer.length() > 0)) {

                                            if (tmpQuestionItem.hasStandAnswer == 1) {

                                                //如果选的答案不等于标准答案
                                                if (!answerItem.studentAnswer.equals(tmpQuestionItem.standardAnswer)) {

                                                    //对话框配置
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                                                    builder.setIcon(R.mipmap.ic_launcher);
                                                    builder.setTitle("提示");
                                                    builder.setMessage("您好,该生答案与标准答案不相同,确定把该生答案设为标准答案吗?");
                                                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int which) {
                                                            //获得试题项
                                                            DbInterface.DbQuestionItem tmpQuestionItem;

                                                            //获得试题
                                                            if (correctType == 0) {
                                                                tmpQuestionItem = curItem;
                                                            } else {
                                                                tmpQuestionItem = homework.hashQuestionItem.get(answerItem.itemSeq);
                                                            }

                                                            tmpQuestionItem.standardAnswer = answerItem.studentAnswer;

                                                            Transaction.buildSetQuestionItemStandardAnswerTransaction(tmpQuestionItem.questionItemID, tmpQuestionItem.questionID, tmpQuestionItem.rootQuestionID, tmpQuestionItem.itemType, NetInterface.userID, "ANSWER=" + answerItem.studentAnswer);

                                                            //自动批改项目项
                                                            autoCorrectOtherQuestionItem(answerItem);
                                                        }
                                                    });
                                                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    });
                                                    builder.show();
                                                }
                                            } else {
                                                //设为标准答案
                                                tmpQuestionItem.hasStandAnswer = 1;
                                                tmpQuestionItem.standardAnswer = answerItem.studentAnswer;

                                                Transaction.buildSetQuestionItemStandardAnswerTransaction(tmpQuestionItem.questionItemID, tmpQuestionItem.questionID, tmpQuestionItem.rootQuestionID, tmpQuestionItem.itemType, NetInterface.userID, "ANSWER=" + answerItem.studentAnswer);

                                                //自动批改项目项
                                                autoCorrectOtherQuestionItem(answerItem);
                                            }
                                        }
                                    }
                                }
                                // Moves the list two rows past the one just graded. Example:
                                // itemPosition 3 in 10 rows calls setSelection(5). For the
                                // second-to-last row, position 8 gives 10 <= 10 and
                                // setSelection(10). For the last row, 11 <= 10 fails and the list
                                // stays where it is.
                                if (itemPosition + 2 <= correctQuestionItemList.size()) {
                                    mlist.setSelection(itemPosition + 2);
                                }
                                break;
                            case R.id.rbHalfCorrect:

                                //半对
                                //如果以前不是，那么现在就是
                                if (answerItem.isCorrect != 3) {
                                    // Half correct scores CommFuncs.halfScore of the question's
                                    // fullScore and never touches the standard answer.
                                    answerItem.isCorrect = 3;
                                    answerItem.isNewCorrect = 1;
                                }

                                if (submit.isHasCorrected == 0) {
                                    submit.isHasCorrected = 1;
                                }


                                //试题项
                                DbInterface.DbQuestionItem tmpQuestionItem1;

                                //获得试题
                                if (correctType == 0) {
                                    tmpQuestionItem1 = curItem;
                                } else {
                                    tmpQuestionItem1 = homework.hashQuestionItem.get(answerItem.itemSeq);
                                }

                                answerItem.score = CommFuncs.halfScore(tmpQuestionItem1.fullScore);
                                item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(tmpQuestionItem1.fullScore) + "分");

                                item.ivCorrect.setVisibility(View.VISIBLE);
                                item.ivCorrect.setImageBitmap(CommFuncs.halfCorrectSymbolBmp20);
                                if (itemPosition + 2 <= correctQuestionItemList.size()) {
                                    mlist.setSelection(itemPosition + 2);
                                }
                                break;
                            case R.id.rbError:

                                //错误
                                //如果以前不是，那么现在就是
                                if (answerItem.isCorrect != 2) {
                                    // Wrong always scores 0, whatever score the row had before,
                                    // and does not change the standard answer.
                                    answerItem.isCorrect = 2;
                                    answerItem.isNewCorrect = 1;
                                }

                                if (submit.isHasCorrected == 0) {
                                    submit.isHasCorrected = 1;
                                }


                                //试题项
                                DbInterface.DbQuestionItem tmpQuestionItem2;

                                //获得试题
                                if (correctType == 0) {
                                    tmpQuestionItem2 = curItem;
                                } else {
                                    tmpQuestionItem2 = homework.hashQuestionItem.get(answerItem.itemSeq);
                                }

                                answerItem.score = 0.0f;
                                item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(tmpQuestionItem2.fullScore) + "分");

                                item.ivCorrect.setVisibility(View.VISIBLE);
                                item.ivCorrect.setImageBitmap(CommFuncs.errorSymbolBmp20);
                                if (itemPosition + 2 <= correctQuestionItemList.size()) {
                                    mlist.setSelection(itemPosition + 2);
                                }
                                break;
                        }
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Wraps the bitmap in a MatrixImageView that fills its parent, as the content of the
     * full-screen viewer.
     */
    public MatrixImageView getView(Bitmap bmp) {
        MatrixImageView imgView = new MatrixImageView(this);
        imgView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        imgView.setImageBitmap(bmp);
        return imgView;
    }

    //查看图片
    public void showImageScreen(Bitmap bmp) {
        // The viewer is a full-screen dialog with no title. A tap closes it only while
        // imgView.hasDargZoom is not 1.
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        final MatrixImageView imgView = getView(bmp);
        dialog.setContentView(imgView);
        dialog.show();
        imgView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (imgView.hasDargZoom != 1) {
                    dialog.dismiss();
                }
            }
        });
    }

    //查看答案
    public void showSeeQuestionAnswer(String url) {

        //对话框配置
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        // Shows the preview page in a WebView inside a dialog with one confirm button that only
        // closes it. The dialog can also be cancelled.
        builder.setPositiveButton("确定", null).create();
        WebView myWebView = new WebView(this);
        myWebView.setWebChromeClient(new MyWebChromeClient());//放在loadurl前
        // Links stay inside this WebView. http and https URLs load in place, and returning true
        // keeps every other URL from opening anywhere.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    view.loadUrl(url);
                }
                return true;
            }
        });
        myWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setBuiltInZoomControls(true);
        // The preview page gets JavaScript, pop-up windows, file access, DOM storage and database
        // storage. Zoom controls and wide-viewport fitting let the whole page be seen in the small
        // dialog.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        myWebView.getSettings().setAllowFileAccess(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.getSettings().setDatabaseEnabled(true);

        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setSupportMultipleWindows(true);
        myWebView.loadUrl(url);
        builder.setCancelable(true);
        builder.setView(myWebView);
        builder.show();
    }

    //设置分数的对话框设置
    public void showScoreDlg(final DbInterface.DbQuestionAnswerItem answerItem, final DbInterface.DbHomeworkSubmit submit, final CorrectQuestionItem item) {

        //创建对话框，并显示
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Opens a number pad for a custom score. tvScore starts with the current score when the
        // row is graded, and empty otherwise. Digit, dot, backspace, full and zero keys edit it,
        // and confirm checks it against the question's full score. The dialog stays open until
        // cancel or a valid confirm.
        builder.create();

        //创建对话框，并显示
        LayoutInflater inflater = getLayoutInflater();
        final View view = inflater.inflate(R.layout.doscore_dlg, null);

        final TextView tvScore = (TextView) view.findViewById(R.id.tvScore);
        final TextView tvFullScore = (TextView) view.findViewById(R.id.tvFullScore);
        // A graded row starts from its stored score, so the teacher edits it. An ungraded row
        // starts empty even if a pad score was saved earlier.
        if (answerItem.isCorrect > 0) {
            tvScore.setText("" + CommFuncs.floatToString(answerItem.score));
        } else {

            tvScore.setText("");
        }

        //设置满分
        if (correctType == 0) {
            tvFullScore.setText(CommFuncs.floatToString(curItem.fullScore) + "分");
        } else {
            tvFullScore.setText(CommFuncs.floatToString(homework.hashQuestionItem.get(answerItem.itemSeq).fullScore) + "分");
        }

        builder.setCancelable(true);
        builder.setView(view);

        // scoreDialog is the dialog on screen, and the cancel and confirm buttons close it.
        final android.app.AlertDialog scoreDialog = builder.show();

        //数字按钮
        Button btScore1 = (Button) view.findViewById(R.id.btScore1);
        Button btScore2 = (Button) view.findViewById(R.id.btScore2);
        Button btScore3 = (Button) view.findViewById(R.id.btScore3);

        Button btScore4 = (Button) view.findViewById(R.id.btScore4);

        Button btScore5 = (Button) view.findViewById(R.id.btScore5);
        Button btScore6 = (Button) view.findViewById(R.id.btScore6);
        Button btScore7 = (Button) view.findViewById(R.id.btScore7);

        Button btScore8 = (Button) view.findViewById(R.id.btScore8);

        Button btScore9 = (Button) view.findViewById(R.id.btScore9);
        Button btScore0 = (Button) view.findViewById(R.id.btScore0);
        // Each digit key appends its digit to the end. Leading zeros stay in the text, and "05"
        // reads as 5 on confirm.
        btScore1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scoreStr = tvScore.getText().toString();
                if (scoreStr == null) {
                    scoreStr = "1";
                } else {
                    scoreStr = scoreStr + "1";
                }

                tvScore.setText(scoreStr);
            }
        });
        btScore2.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scoreStr = tvScore.getText().toString();
                if (scoreStr == null) {
                    scoreStr = "2";
                } else {
                    scoreStr = scoreStr + "2";
                }

                tvScore.setText(scoreStr);
            }
        });
        btScore3.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scoreStr = tvScore.getText().toString();
                if (scoreStr == null) {
                    scoreStr = "3";
                } else {
                    scoreStr = scoreStr + "3";
                }

                tvScore.setText(scoreStr);
            }
        });
        btScore4.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scoreStr = tvScore.getText().toString();
                if (scoreStr == null) {
                    scoreStr = "4";
                } else {
                    scoreStr = scoreStr + "4";
                }

                tvScore.setText(scoreStr);
            }
        });
        btScore5.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scoreStr = tvScore.getText().toString();
                if (scoreStr == null) {
                    scoreStr = "5";
                } else {
                    scoreStr = scoreStr + "5";
                }

                tvScore.setText(scoreStr);
            }
        });
        btScore6.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scoreStr = tvScore.getText().toString();
                if (scoreStr == null) {
                    scoreStr = "6";
                } else {
                    scoreStr = scoreStr + "6";
                }

                tvScore.setText(scoreStr);
            }
        });
        btScore7.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scoreStr = tvScore.getText().toString();
                if (scoreStr == null) {
                    scoreStr = "7";
                } else {
                    scoreStr = scoreStr + "7";
                }

                tvScore.setText(scoreStr);
            }
        });
        btScore8.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scoreStr = tvScore.getText().toString();
                if (scoreStr == null) {
                    scoreStr = "8";
                } else {
                    scoreStr = scoreStr + "8";
                }

                tvScore.setText(scoreStr);
            }
        });
        btScore9.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scoreStr = tvScore.getText().toString();
                if (scoreStr == null) {
                    scoreStr = "9";
                } else {
                    scoreStr = scoreStr + "9";
                }

                tvScore.setText(scoreStr);
            }
        });

        // Zero appends like any other digit. The separate zero-score key replaces the whole text
        // instead.
        btScore0.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scoreStr = tvScore.getText().toString();
                if (scoreStr == null) {
                    scoreStr = "0";
                } else {
                    scoreStr = scoreStr + "0";
                }

                tvScore.setText(scoreStr);
            }
        });

        //小数点
        Button btScoredot = (Button) view.findViewById(R.id.btScoredot);
        btScoredot.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scoreStr = tvScore.getText().toString();
                // A dot is added only after at least one digit, and only once. Pad input is
                // therefore digits with at most one dot that is never first, such as "4." or
                // "4.5".
                if (scoreStr != null && scoreStr.length() > 0 && scoreStr.indexOf(".") < 0) {
                    scoreStr = scoreStr + ".";

                    tvScore.setText(scoreStr);
                }
            }
        });

        //退格
        Button btBackspace = (Button) view.findViewById(R.id.btBackspace);
        btBackspace.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scoreStr = tvScore.getText().toString();
                // Deleting from the end keeps that form: "4.5" becomes "4.", then "4", then empty.
                if (scoreStr != null && scoreStr.length() > 0) {
                    scoreStr = scoreStr.substring(0, scoreStr.length() - 1);

                    tvScore.setText(scoreStr);
                }
            }
        });

        //满分
        Button btFull = (Button) view.findViewById(R.id.btFull);
        btFull.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                String scoreStr;
                // The full-score key replaces the text with the question's full score as formatted
                // by CommFuncs.floatToString. In mode 1 the question comes from hashQuestionItem
                // by the row's itemSeq.
                if (correctType == 0) {
                    scoreStr = CommFuncs.floatToString(curItem.fullScore);

                    tvScore.setText(scoreStr);
                } else {
                    //设置满分
                    scoreStr = CommFuncs.floatToString(homework.hashQuestionItem.get(answerItem.itemSeq).fullScore);

                    tvScore.setText(scoreStr);
                }
            }
        });

        //0分
        Button btZero = (Button) view.findViewById(R.id.btZero);
        btZero.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zero-score key replaces any typed text with "0", unlike the digit key, which
                // appends.
                String scoreStr = "0";

                tvScore.setText(scoreStr);
            }
        });

        //取消
        Button btCancel = (Button) view.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {

                scoreDialog.dismiss();
            }
        });

        //确定
        Button btSure = (Button) view.findViewById(R.id.btSure);
        btSure.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With empty text nothing happens and the dialog stays open. Text typed on the pad
                // always parses, and "4." reads as 4.0.
                String scoreStr = tvScore.getText().toString();

                if (scoreStr != null && scoreStr.length() > 0) {

                    float score = Float.parseFloat(scoreStr);

                    // A score above the full score shows a toast and keeps the dialog open.
                    // Example: full score 5 rejects 6 and accepts 4.5. Zero and scores equal to
                    // full are accepted.
                    if (correctType == 0) {
                        //如果分数超过满分
                        if (score > curItem.fullScore) {
                            Toast.makeText(JlhsApp.getApplication(), "对不起，不能超过满分！", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        //如果分数与已有分数不一样
                        if (score != answerItem.score) {

                            answerItem.score = score;
                            answerItem.isNewScore = 1;
                            item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(curItem.fullScore) + "分");
                        }
                    } else {

                        //如果分数超过满分
                        if (score > homework.hashQuestionItem.get(answerItem.itemSeq).fullScore) {
                            Toast.makeText(JlhsApp.getApplication(), "对不起，不能超过满分！", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        //如果分数与已有分数不一样
                        if (score != answerItem.score) {

                            answerItem.score = score;
                            answerItem.isNewScore = 1;
                            item.textViewScore.setText("得分:" + CommFuncs.floatToString(answerItem.score) + "/" + CommFuncs.floatToString(homework.hashQuestionItem.get(answerItem.itemSeq).fullScore) + "分");
                        }
                    }

                    // The dialog closes only after a parsed score within range, whether or not it
                    // differed from the stored one.
                    scoreDialog.dismiss();
                }
            }
        });
    }

    /**
     * Handles strip title clicks. The view id is the question number in mode 0 or the submission
     * index in mode 1, and clicking the current entry does nothing. Otherwise the same save,
     * switch, free, reload and scroll steps as the arrows run, after a confirmation when ungraded
     * rows remain.
     */
    @Override
    public void onClick(View v) {

        if (correctType == 0) {

            //获得选择的题目ID
            final int tmpitemSeq = v.getId();

            // Nothing is saved when the current title is clicked again. Only a real switch runs
            // submitCorrectItems.
            if (tmpitemSeq != itemSeq) {

                if (checkIsHasCorrectItems() == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setTitle("提示");
                    builder.setMessage("您好,还有学生题目没有批改,确定要批改第" + tmpitemSeq + "题吗？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            //保存批改的试题
                            ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                            ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                            submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                            answerItemArrayList.clear();
                            questionAnswerArrayList.clear();

                            // The jump may cover any distance. curItem still holds the old
                            // question here because getCurItem has not run yet, so the old page
                            // and number can still be read from it.
                            itemSeq = tmpitemSeq;

                            textViewQuestionItemNO.setText("第" + itemSeq + "题");

                            // Read before getCurItem, so destroyResource gets the question being
                            // left and keeps any page scan the new question shares.
                            int destoryPageNO = curItem.pageNO;
                            int destroyItemSeq = curItem.itemSeq;

                            //获得要批改的试题对象
                            getCurItem();

                            //销毁右一题的多余图片资源
                            destroyResource(destoryPageNO, destroyItemSeq);

                            //初始化试题
                            initHomeworkCorrectItem(1);

                            if (!mlist.isStackFromBottom()) {
                                mlist.setStackFromBottom(true);
                            }
                            mlist.setStackFromBottom(false);

                            //设置位置
                            scrollViewItemSeqPosition();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                } else {
                    //保存批改的试题
                    ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                    ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                    submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                    answerItemArrayList.clear();
                    questionAnswerArrayList.clear();

                    // Same jump without a prompt, taken when every row has a grade.
                    itemSeq = tmpitemSeq;

                    textViewQuestionItemNO.setText("第" + itemSeq + "题");

                    int destoryPageNO = curItem.pageNO;
                    int destroyItemSeq = curItem.itemSeq;

                    //获得要批改的试题对象
                    getCurItem();

                    //销毁右一题的多余图片资源
                    destroyResource(destoryPageNO, destroyItemSeq);

                    //初始化试题
                    initHomeworkCorrectItem(1);

                    if (!mlist.isStackFromBottom()) {
                        mlist.setStackFromBottom(true);
                    }
                    mlist.setStackFromBottom(false);

                    //设置位置
                    scrollViewItemSeqPosition();
                }
            }
        } else {
            //获得学生的序号
            final int tmpstudentIdx = v.getId();

            // In mode 1 the id is an index into homeworkSubmitList, because
            // initHomeworkItemSeqList gave the titles the ids 0, 1, 2.
            if (tmpstudentIdx != studentIdx) {

                if (checkIsHasCorrectItems() == 1) {
                    // The prompt names the target student, read from the submission at the clicked
                    // index.
                    String studentName = homework.homeworkSubmitList.get(tmpstudentIdx).userName;
                    AlertDialog.Builder builder = new AlertDialog.Builder(selfActivity);
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setTitle("提示");
                    builder.setMessage("您好,还有学生题目没有批改,确定要批改" + studentName + "吗？");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                            //保存批改的试题
                            ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                            ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                            submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                            answerItemArrayList.clear();
                            questionAnswerArrayList.clear();

                            // studentIdx changes first and userID is read from it. destroyResource
                            // then frees the old student's bitmaps before getCurHomeworkSubmit
                            // replaces curHomeworkSubmit.
                            studentIdx = tmpstudentIdx;

                            userID = homework.homeworkSubmitList.get(studentIdx).userID;

                            //销毁右一题的多余图片资源
                            destroyResource(0, 0);

                            //获得要批改的学生作答的答卷对象
                            getCurHomeworkSubmit();

                            textViewQuestionItemNO.setText(curHomeworkSubmit.userName);

                            //初始化试题
                            initHomeworkCorrectItem(1);

                            if (!mlist.isStackFromBottom()) {
                                mlist.setStackFromBottom(true);
                            }
                            mlist.setStackFromBottom(false);

                            //设置位置
                            scrollViewItemSeqPosition();
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                } else {
                    //保存批改的试题
                    ArrayList<DbInterface.DbQuestionAnswerItem> answerItemArrayList = new ArrayList<DbInterface.DbQuestionAnswerItem>();
                    ArrayList<DbInterface.DbQuestionAnswer> questionAnswerArrayList = new ArrayList<DbInterface.DbQuestionAnswer>();
                    submitCorrectItems(answerItemArrayList, questionAnswerArrayList);
                    answerItemArrayList.clear();
                    questionAnswerArrayList.clear();

                    // Same steps without confirmation: save, pick the new student, free the old
                    // bitmaps, reload, then scroll the strip.
                    studentIdx = tmpstudentIdx;

                    userID = homework.homeworkSubmitList.get(studentIdx).userID;

                    //销毁右一题的多余图片资源
                    destroyResource(0, 0);

                    //获得要批改的学生作答的答卷对象
                    getCurHomeworkSubmit();

                    textViewQuestionItemNO.setText(curHomeworkSubmit.userName);

                    //初始化试题
                    initHomeworkCorrectItem(1);

                    if (!mlist.isStackFromBottom()) {
                        mlist.setStackFromBottom(true);
                    }
                    mlist.setStackFromBottom(false);

                    //设置位置
                    scrollViewItemSeqPosition();
                }
            }
        }
    }
}
