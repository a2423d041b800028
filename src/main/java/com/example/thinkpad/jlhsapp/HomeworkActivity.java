/*
 * Shows homework as a pull-to-refresh list with one row per homework and submission pair, read
 * from the shared Transaction.homeworkList, under a horizontal strip of course tabs that filters
 * the rows by courseID. onCreate builds the tabs and the adapter, and onStart and each tab change
 * then rebuild homeworkItemList through getData and notify the adapter. Pulling down or up only
 * sends list requests through Transaction. Row buttons either open another activity or start a
 * Transaction request whose outcome comes back through getHomeworkParseOK or
 * getHomeworkParseError, which read getItemTotalType to pick the next screen. The shared homework
 * and course lists are always read while holding their Transaction locks.
 */
package com.example.thinkpad.jlhsapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.LoadingLayoutProxy;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.SystemPerm;
import com.ralvitec.packet.Transaction;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity is also the click listener for every course tab, and onClick uses a tab's view id
 * as its index in courseViewList, so the ids set in initCourseList must stay in step with the
 * order of that list.
 */
public class HomeworkActivity extends AppCompatActivity implements View.OnClickListener{

        //自定义标题
        HomeworkActivity selfActivity = null;

        //初始化课程和滚动变量
        ArrayList<CourseView> courseViewList = new ArrayList<CourseView>();
        /**
         * Screen size in pixels, read from the display metrics in onCreate.
         */
        int screenWidth = 0;
        int screenHeight = 0;
        /**
         * Natural width in pixels of one tab view, measured once in initCourseList; 0 means not
         * measured yet.
         */
        int courseViewWidth = 0;
        HorizontalScrollView scrollViewID = null;
        LinearLayout linearLayoutCourse = null;
        int screenShowCourses = 0;

        //初始化作业
        ArrayList<HashMap<String, Object>> homeworkItemList = new ArrayList<HashMap<String, Object>>();
        /**
         * The list widget whose adapter reads homeworkItemList directly, so the adapter must be
         * notified after every rebuild of that list.
         */
        PullToRefreshListView ptlvHomeworkItems = null;
        MyHomeworkAdapter myHomeworkAdapter = null;
        /**
         * Holds the labels for the header shown when pulling down.
         */
        LoadingLayoutProxy llProxy = null;
        /**
         * Holds the labels for the footer shown when pulling up.
         */
        LoadingLayoutProxy llProxy1 = null;
        /**
         * One dialog shared by the answer button and the analysis button; only getHomeworkParseOK
         * and getHomeworkParseError close it.
         */
        ProgressDialog progressDialog = null;
        /**
         * Set just before the request starts and read in getHomeworkParseOK; any value other than
         * 1 opens HomeworkItemActivity.
         */
        int getItemTotalType = 0;   //1:获取作业分析， 2:查看答案

        //其他
        long courseID = 0;   //查作业或者练习条件

        /**
         * The order matters: the views and progressDialog must be looked up before initCourseList
         * and initHomeworkItem(0) run, because those use linearLayoutCourse, ptlvHomeworkItems and
         * the adapter they create.
         */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_homework);

            //标题相关
            selfActivity = this;
            JlhsApp.addActivity(selfActivity);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            setSupportActionBar(toolbar);
            // The built-in title is hidden because the custom toolbar_title TextView shows the app
            // name instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            TextView tv = (TextView) findViewById(R.id.toolbar_title);
            tv.setText(R.string.app_name);
            //返回变功能
            TextView toolbar_back = (TextView) findViewById(R.id.toolbar_back);
            toolbar_back.setText("<返回");
            toolbar_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //实现返回功能
                    selfActivity.finish();
                }
            });

            //获得屏幕分辨率
            DisplayMetrics dm = getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;

            scrollViewID = (HorizontalScrollView) findViewById(R.id.scrollViewID);
            linearLayoutCourse = (LinearLayout) findViewById(R.id.linearLayoutCourse);

            //进度条模式创建
            progressDialog = new ProgressDialog(selfActivity);

            //初始化作业ITEM程序
            ptlvHomeworkItems = (PullToRefreshListView) findViewById(R.id.homeworkItems);
            // BOTH turns on pull-down and pull-up together, and each direction gets its own
            // loading layout labels below.
            ptlvHomeworkItems.setMode(PullToRefreshBase.Mode.BOTH);
            // getLoadingLayoutProxy(true, false) gives only the header labels (latest homework);
            // the call with (false, true) further down gives only the footer labels (more
            // homework).
            llProxy = (LoadingLayoutProxy) ptlvHomeworkItems.getLoadingLayoutProxy(true, false);
            llProxy.setReleaseLabel("您好,松开将加载最新作业!");
            llProxy.setRefreshingLabel("您好,正在获取最新家庭作业,请稍候...");
            llProxy1 = (LoadingLayoutProxy) ptlvHomeworkItems.getLoadingLayoutProxy(false, true);
            llProxy1.setReleaseLabel("您好,松开将加载更多作业!");
            llProxy1.setRefreshingLabel("您好,正在获取更多家庭作业,请稍候...");

            //初始化滚动部分
            initCourseList();
            //初始化作业ITEM
            initHomeworkItem(0);
        }

        /**
         * Runs after onCreate and again each time the activity comes back into view, so the rows
         * are re-read from the shared homework list whenever the screen returns; it relies on
         * onCreate having already created the adapter through initHomeworkItem(0).
         */
        @Override
        protected void onStart() {
            super.onStart();
            JlhsApp.atomicSetForeground(true);
            //刷新作业ITEM
            initHomeworkItem(1);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        ////          作业查询                                                                        ////
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        class MyHomeworkAdapter extends BaseAdapter {

            private LayoutInflater layoutInflater;

            public MyHomeworkAdapter(Context context) {
                layoutInflater = LayoutInflater.from(context);
            }

            @Override
            public int getCount() {
                // The count comes straight from homeworkItemList, so getData must be followed by
                // notifyDataSetChanged or the list widget sees a size that no longer matches.
                return homeworkItemList.size();
            }

            @Override
            public Object getItem(int pos) {
                return homeworkItemList.get(pos);
            }

            @Override
            public long getItemId(int pos) {
                // The row position doubles as its id; rows have no stable id of their own.
                return pos;
            }

            /**
             * Uses a holder object: a new view is inflated and its children are found once, while
             * a recycled view gets them back from its tag. In both cases the holder is pointed at
             * the map for pos before any text, visibility or listener is set.
             */
            @Override
            public View getView(final int pos, View convertView, ViewGroup parent) {
                HomeworkItem hi = null;
                if ((convertView == null)) {
                    //加载单个项目
                    convertView = layoutInflater.inflate(R.layout.homework_item, null);
                    hi = new HomeworkItem();
                    hi.item_left = (RelativeLayout) convertView.findViewById(R.id.item_left);
                    hi.textViewCourseName = (TextView) convertView.findViewById(R.id.textViewCourseName);
                    hi.textViewHomeworkName = (TextView) convertView.findViewById(R.id.textViewHomeworkName);
                    hi.textViewAssignmentTime = (TextView) convertView.findViewById(R.id.textViewAssignmentTime);
                    hi.textViewStudentName = (TextView) convertView.findViewById(R.id.textViewStudentName);
                    hi.textViewScore = (TextView) convertView.findViewById(R.id.textViewScore);

                    hi.commitHomeworkBtn = (Button) convertView.findViewById(R.id.commitHomeworkBtn);
                    // Each button's tag is the holder itself, so the click listeners read the
                    // row's current hashObject through v.getTag() instead of capturing pos.
                    hi.commitHomeworkBtn.setTag(hi);
                    hi.seeQuestionPaperBtn = (Button) convertView.findViewById(R.id.seeQuestionPaperBtn);
                    hi.seeQuestionPaperBtn.setTag(hi);
                    hi.seeQuestionAnswerBtn = (Button) convertView.findViewById(R.id.seeQuestionAnswerBtn);
                    hi.seeQuestionAnswerBtn.setTag(hi);
                    hi.seeHomeworkCorrectBtn = (Button) convertView.findViewById(R.id.seeHomeworkCorrectBtn);
                    hi.seeHomeworkCorrectBtn.setTag(hi);
                    hi.seeHomeworkBtn = (Button) convertView.findViewById(R.id.seeHomeworkBtn);
                    hi.seeHomeworkBtn.setTag(hi);
                    hi.parseHomeworkBtn = (Button) convertView.findViewById(R.id.parseHomeworkBtn);
                    hi.parseHomeworkBtn.setTag(hi);

                    //改变条目的form填充数据
                    hi.hashObject = homeworkItemList.get(pos);
                    convertView.setTag(hi);
                } else {
                    // A recycled view must have hashObject reassigned here, or the holder and
                    // every button tag pointing at it would still describe the row this view
                    // showed last.
                    hi = (HomeworkItem) convertView.getTag();
                    //改变条目的form填充数据
                    hi.hashObject = homeworkItemList.get(pos);
                }

                //根据homeworkItemList状态，改变按钮文字内容和listview方式
                hi.textViewCourseName.setText((String) homeworkItemList.get(pos).get("courseName"));
                hi.textViewHomeworkName.setText((String) homeworkItemList.get(pos).get("homeworkName"));
                // Keeps the five characters at indexes 5 to 9 of assignmentTime; a string shorter
                // than 10 characters throws StringIndexOutOfBoundsException, and a null value
                // throws NullPointerException.
                hi.textViewAssignmentTime.setText(((String) homeworkItemList.get(pos).get("assignmentTime")).substring(5,10));
                hi.textViewStudentName.setText((String) homeworkItemList.get(pos).get("studentName"));

                //状态改变
                DbInterface.DbHomework dbHomework = (DbInterface.DbHomework) hi.hashObject.get("homework");
                // Both objects are the ones stored by getData, and the submission's state picks
                // one of the three layouts below.
                DbInterface.DbHomeworkSubmit dbHomeworkSubmit = (DbInterface.DbHomeworkSubmit) hi.hashObject.get("homeworkSubmit");
                // Graded: the score text is the submission score and the homework's full score,
                // each formatted by CommFuncs.floatToString and joined with a slash, and every
                // button except commit is shown.
                if (dbHomeworkSubmit.state == 2) {  //已批改完
                    hi.textViewScore.setText(CommFuncs.floatToString(dbHomeworkSubmit.score)+"/"+CommFuncs.floatToString(dbHomework.fullScore));

                    hi.commitHomeworkBtn.setVisibility(View.GONE);
                    hi.seeQuestionPaperBtn.setVisibility(View.VISIBLE);
                    hi.seeQuestionAnswerBtn.setVisibility(View.VISIBLE);
                    hi.seeHomeworkCorrectBtn.setVisibility(View.VISIBLE);
                    hi.seeHomeworkBtn.setVisibility(View.VISIBLE);

                    hi.parseHomeworkBtn.setVisibility(View.VISIBLE);
                } else if (dbHomeworkSubmit.state == 1) {   //已交作业
                    hi.textViewScore.setText("作业已交暂未批改");
                    hi.commitHomeworkBtn.setText("重交作业");

                    hi.commitHomeworkBtn.setVisibility(View.VISIBLE);
                    hi.seeQuestionPaperBtn.setVisibility(View.VISIBLE);
                    hi.seeQuestionAnswerBtn.setVisibility(View.GONE);
                    hi.seeHomeworkCorrectBtn.setVisibility(View.GONE);
                    hi.seeHomeworkBtn.setVisibility(View.VISIBLE);

                    hi.parseHomeworkBtn.setVisibility(View.GONE);
                } else {    //未交作业
                    // Any state other than 1 or 2 is treated as not submitted, leaving only the
                    // commit and paper buttons.
                    hi.textViewScore.setText("作业未交");
                    hi.commitHomeworkBtn.setText("交作业");

                    hi.commitHomeworkBtn.setVisibility(View.VISIBLE);
                    hi.seeQuestionPaperBtn.setVisibility(View.VISIBLE);
                    hi.seeQuestionAnswerBtn.setVisibility(View.GONE);
                    hi.seeHomeworkCorrectBtn.setVisibility(View.GONE);
                    hi.seeHomeworkBtn.setVisibility(View.GONE);

                    hi.parseHomeworkBtn.setVisibility(View.GONE);
                }

                //优化格式设置
                hi.textViewHomeworkName.setGravity(Gravity.LEFT);
                hi.textViewCourseName.setVisibility(View.VISIBLE);
                hi.textViewAssignmentTime.setVisibility(View.VISIBLE);
                hi.textViewStudentName.setVisibility(View.VISIBLE);
                hi.textViewScore.setVisibility(View.VISIBLE);

                //按钮事件
                hi.commitHomeworkBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // New listeners are attached on every bind; they hold no row data of their
                        // own and find the row through the tag on the clicked button.
                        HomeworkItem hi = (HomeworkItem) v.getTag();
                        DbInterface.DbHomework dbHomework = (DbInterface.DbHomework) hi.hashObject.get("homework");
                        DbInterface.DbHomeworkSubmit dbHomeworkSubmit = (DbInterface.DbHomeworkSubmit) hi.hashObject.get("homeworkSubmit");
                        // Goes ahead only when checkHomeworkAnswerCardCanCommit returns 1; any
                        // other result shows a toast saying the homework data is still
                        // downloading.
                        if (DbInterface.checkHomeworkAnswerCardCanCommit(dbHomework, dbHomeworkSubmit) == 1) {
                            Intent intent = new Intent(getApplicationContext(), HomeworkCommitActivity.class);
                            // HomeworkCommitActivity gets the homework id and the submitting
                            // user's id, not the row position.
                            intent.putExtra("homeworkID", dbHomework.homeworkID);
                            intent.putExtra("userID", dbHomeworkSubmit.userID);
                            startActivity(intent);
                        } else {
                            Toast.makeText(JlhsApp.getApplication(),  "对不起，作业信息正在下载中,请稍后再交作业！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                hi.seeQuestionPaperBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeworkItem hi = (HomeworkItem) v.getTag();
                        DbInterface.DbHomework dbHomework = (DbInterface.DbHomework) hi.hashObject.get("homework");
                        // The page URL joins SystemPerm.urlPrev, the question paper id and
                        // NetInterface.cookie as authCode; unlike the other buttons, this one runs
                        // no readiness check first.
                        String url = SystemPerm.urlPrev + "previewQuestionPaper.jsp?questionPaperID=" + dbHomework.questionPaperID + "&authCode=" + NetInterface.cookie;

                        Intent intent = new Intent(getApplicationContext(), MyWebActivity.class);
                        intent.putExtra("webUrl", url);
                        startActivity(intent);
                    }
                });
                hi.seeQuestionAnswerBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeworkItem hi = (HomeworkItem) v.getTag();
                        DbInterface.DbHomework dbHomework = (DbInterface.DbHomework) hi.hashObject.get("homework");
                        DbInterface.DbHomeworkSubmit dbHomeworkSubmit = (DbInterface.DbHomeworkSubmit) hi.hashObject.get("homeworkSubmit");
                        if (DbInterface.checkHomeworkAnswerCardCanCommit(dbHomework, dbHomeworkSubmit) == 1) {
                            // Type 2 must be stored before the request goes out, so that
                            // getHomeworkParseOK opens HomeworkItemActivity when it closes this
                            // spinner.
                            getItemTotalType = 2;
                            Transaction.buildGetHomeworkItemClassTotalTransaction(dbHomework, dbHomeworkSubmit);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置进度条的形式为圆形转动的进度条
                            progressDialog.setTitle("查看题目答案");//设置标题
                            progressDialog.setMessage("正在获取作业题目中,请稍候...");
                            progressDialog.setIndeterminate(false);//设置进度条是否不明确
                            // Because the dialog can't be cancelled with the back key, it stays up
                            // until one of the two result methods calls cancel().
                            progressDialog.setCancelable(false);//设置进度条是否可以按退回键取消
                            progressDialog.show();
                        } else {
                            Toast.makeText(JlhsApp.getApplication(),  "对不起，作业信息正在下载中,请稍后再看！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                hi.seeHomeworkCorrectBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeworkItem hi = (HomeworkItem) v.getTag();
                        DbInterface.DbHomework dbHomework = (DbInterface.DbHomework) hi.hashObject.get("homework");
                        DbInterface.DbHomeworkSubmit dbHomeworkSubmit = (DbInterface.DbHomeworkSubmit) hi.hashObject.get("homeworkSubmit");
                        if (DbInterface.checkHomeworkAnswerCardCanCommit(dbHomework, dbHomeworkSubmit) == 1) {
                            Intent intent = new Intent(getApplicationContext(), SeeHomeworkActivity.class);
                            intent.putExtra("processType", 1); //浏览
                            intent.putExtra("homeworkID", dbHomework.homeworkID);
                            intent.putExtra("userID", dbHomeworkSubmit.userID);
                            // This intent matches the one from seeHomeworkBtn except for
                            // answerType, which selects the view of the graded work.
                            intent.putExtra("answerType", 3); //纯批改查看
                            startActivity(intent);
                        } else {
                            Toast.makeText(JlhsApp.getApplication(),  "对不起，作业信息正在下载中,请稍后再看！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                hi.seeHomeworkBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeworkItem hi = (HomeworkItem) v.getTag();
                        DbInterface.DbHomework dbHomework = (DbInterface.DbHomework) hi.hashObject.get("homework");
                        DbInterface.DbHomeworkSubmit dbHomeworkSubmit = (DbInterface.DbHomeworkSubmit) hi.hashObject.get("homeworkSubmit");
                        if (DbInterface.checkHomeworkAnswerCardCanCommit(dbHomework, dbHomeworkSubmit) == 1) {
                            Intent intent = new Intent(getApplicationContext(), SeeHomeworkActivity.class);
                            intent.putExtra("processType", 1); //浏览
                            intent.putExtra("homeworkID", dbHomework.homeworkID);
                            intent.putExtra("userID", dbHomeworkSubmit.userID);
                            intent.putExtra("answerType", 2); //纯答题查看
                            startActivity(intent);
                        } else {
                            Toast.makeText(JlhsApp.getApplication(),  "对不起，作业信息正在下载中,请稍后再看！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                hi.parseHomeworkBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HomeworkItem hi = (HomeworkItem) v.getTag();
                        DbInterface.DbHomework dbHomework = (DbInterface.DbHomework) hi.hashObject.get("homework");
                        DbInterface.DbHomeworkSubmit dbHomeworkSubmit = (DbInterface.DbHomeworkSubmit) hi.hashObject.get("homeworkSubmit");
                        if (DbInterface.checkHomeworkAnswerCardCanCommit(dbHomework, dbHomeworkSubmit) == 1) {
                            // Type 1 makes getHomeworkParseOK open HomeworkParseActivity with the
                            // homework id and user id.
                            getItemTotalType = 1;
                            Transaction.buildGetHomeworkItemClassTotalTransaction(dbHomework, dbHomeworkSubmit);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//设置进度条的形式为圆形转动的进度条
                            progressDialog.setTitle("作业分析");//设置标题
                            progressDialog.setMessage("正在获取作业分析中,请稍候...");
                            progressDialog.setIndeterminate(false);//设置进度条是否不明确
                            progressDialog.setCancelable(false);//设置进度条是否可以按退回键取消
                            progressDialog.show();
                        } else {
                            Toast.makeText(JlhsApp.getApplication(),  "对不起，作业信息正在下载中,请稍后再查看分析！", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // The same view object is returned whether it was inflated here or recycled.
                return convertView;
            }
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        ////          滚动课程                                                                        ////
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        class CourseView {
            /**
             * Tab label; its view id is the tab's index in courseViewList.
             */
            public TextView title = null;
            /**
             * Indicator image, visible only on the selected tab.
             */
            public ImageView image = null;
            /**
             * 1 marks the selected tab. initCourseList selects only the first tab, and onClick
             * clears the old selection before setting a new one, so exactly one tab is marked at a
             * time.
             */
            public int showImage = 0;
            /**
             * 0 for the all-courses tab, which getData and the pull-up count treat as no filter.
             */
            public long courseID = 0;
        }

        /**
         * Builds the tab strip: a fixed all-courses tab with id 0, then one tab per entry of
         * Transaction.homeworkCourseList with id i + 1, each added to courseViewList in the same
         * order. It only appends, so a second call would add every tab again.
         */
        public void initCourseList() {
            TextView titleview = null;
            ImageView titleimage = null;
            View titleLinear = null;
            int i;
            CourseView cv = null;

            titleLinear = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_view, null);
            titleview = (TextView) titleLinear.findViewById(R.id.titleview);
            titleimage = (ImageView) titleLinear.findViewById(R.id.titleimage);
            // Id 0 equals this tab's index in courseViewList, which onClick relies on.
            titleview.setId(0);
            titleview.setTag(null);
            titleview.setText("全部");
            titleview.setOnClickListener(this);
            linearLayoutCourse.addView(titleLinear);
            cv = new CourseView();
            cv.title = titleview;
            cv.image = titleimage;
            titleimage.setVisibility(View.VISIBLE);
            cv.showImage = 1;
            cv.courseID = 0;
            courseViewList.add(cv);
            // Measuring with UNSPECIFIED specs gives the view its natural size; this happens only
            // while courseViewWidth is still 0, so in practice the all-courses tab sets it.
            if (courseViewWidth == 0) {
                int w = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                titleLinear.measure(w, h);
                courseViewWidth = titleLinear.getMeasuredWidth();     //取得变量数值
            }

            // The course lock is held across the whole loop, so the list can't change while tabs
            // are being added.
            Transaction.homeworkCourseLock.writeLock().lock();
            for (i = 0; i < Transaction.homeworkCourseList.size(); i++) {
                DbInterface.DbCourse dbCourse = Transaction.homeworkCourseList.get(i);
                //加入一个主题
                titleLinear = LayoutInflater.from(getApplicationContext()).inflate(R.layout.title_view, null);
                titleview = (TextView) titleLinear.findViewById(R.id.titleview);
                titleimage = (ImageView) titleLinear.findViewById(R.id.titleimage);
                // Shifted by one because index 0 already belongs to the all-courses tab.
                titleview.setId(i + 1);
                titleview.setTag(dbCourse);
                titleview.setText(dbCourse.courseName);
                titleview.setOnClickListener(this);
                linearLayoutCourse.addView(titleLinear);
                cv = new CourseView();
                cv.title = titleview;
                cv.image = titleimage;
                titleimage.setVisibility(View.INVISIBLE);
                cv.showImage = 0;
                cv.courseID = dbCourse.courseID;
                courseViewList.add(cv);
                if (courseViewWidth == 0) {
                    int w = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    int h = View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED);
                    titleLinear.measure(w, h);
                    courseViewWidth = titleLinear.getMeasuredWidth();     //取得变量数值
                }
            }
            Transaction.homeworkCourseLock.writeLock().unlock();
        }

        /**
         * Type 0 does first-time setup (data, adapter, pull listeners) and any other value only
         * refreshes, so type 0 has to run first; the refresh path uses the adapter it creates.
         */
        public void initHomeworkItem(int type) {
            if (type == 0) {
                getData();  //获取数据，所有数据存放在homeworkItemList中

                myHomeworkAdapter = new MyHomeworkAdapter(this);
                ptlvHomeworkItems.setAdapter(myHomeworkAdapter);

                ptlvHomeworkItems.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // A pull-down asks for the list for the current courseID with both range
                        // arguments set to 0.
                        Transaction.buildGetStudentHomeworkListTransaction(NetInterface.userID, courseID, 0, 0);
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // Counts the homework entries that pass the current filter, not the
                        // displayed rows, and asks for the next range after them: with 12 matching
                        // entries it passes 13 and 17.
                        int i, regainPos = 0;
                        DbInterface.DbHomework dbHomework = null;

                        // The read lock keeps the shared list from being changed while it is being
                        // counted.
                        Transaction.homeworkLock.readLock().lock();
                        for (i = 0; i < Transaction.homeworkList.size(); i++) {
                            dbHomework = Transaction.homeworkList.get(i);
                            if ((courseID == 0) || (dbHomework.courseID == courseID)) {
                                regainPos++;
                            }
                        }
                        Transaction.homeworkLock.readLock().unlock();
                        Transaction.buildGetStudentHomeworkListTransaction(NetInterface.userID, courseID, regainPos + 1, regainPos + 5);
                    }
                });
            } else {
                getData();  //获取数据
                myHomeworkAdapter.notifyDataSetChanged();
                // The pull listeners only send requests, so the refresh indicator is stopped here
                // on the next refresh call, such as the one from onStart or a tab click.
                ptlvHomeworkItems.onRefreshComplete();
            }
        }

        /**
         * Rebuilds homeworkItemList from the shared homework list under the current courseID
         * filter; callers must notify the adapter afterwards.
         */
        public void getData() {
            int i, j;
            HashMap<String, Object> map = null;
            DbInterface.DbHomework dbHomework = null;
            DbInterface.DbHomeworkSubmit dbHomeworkSubmit = null;

            // Cleared first so repeated calls replace the rows instead of piling them up.
            homeworkItemList.clear();

            //填充ITEM的填充函数，主要是由homework和homeworkSubmit生成上面的数据
            Transaction.homeworkLock.readLock().lock();
            for (i = 0; i < Transaction.homeworkList.size(); i++) {
                dbHomework = Transaction.homeworkList.get(i);
                // A courseID of 0 keeps every homework; otherwise only homework with the same
                // courseID passes.
                if ((courseID != 0) && !(dbHomework.courseID == courseID)) {
                    continue;
                }
                // One row per submission: a homework with 2 submissions gives 2 rows, and one with
                // an empty submission list gives none.
                for (j = 0; j < dbHomework.homeworkSubmitList.size(); j++) {
                    dbHomeworkSubmit = dbHomework.homeworkSubmitList.get(j);
                    //homework
                    map = new HashMap<String, Object>();
                    // The homework and submission objects themselves are stored so getView and the
                    // button listeners can cast them back; the other keys copy single fields, and
                    // getView reads courseName, homeworkName, assignmentTime and studentName.
                    map.put("homework", dbHomework);
                    map.put("homeworkID", dbHomework.homeworkID);
                    map.put("homeworkName", dbHomework.homeworkName);
                    map.put("questionCardID", dbHomework.questionCardID);
                    map.put("questionPaperID", dbHomework.questionPaperID);
                    map.put("questionPaperName", dbHomework.questionPaperName);
                    map.put("courseID", dbHomework.courseID);
                    map.put("courseName", dbHomework.courseName);
                    map.put("classID", dbHomework.classID);
                    map.put("className", dbHomework.className);
                    map.put("teacherID", dbHomework.teacherID);
                    map.put("teacherName", dbHomework.teacherName);
                    map.put("assignmentTime", dbHomework.assignmentTime);
                    map.put("fullScore", dbHomework.fullScore);
                    map.put("pages", dbHomework.pages);
                    map.put("remark", dbHomework.remark);
                    //homeworkSubmit
                    map.put("homeworkSubmit", dbHomeworkSubmit);
                    map.put("userID", dbHomeworkSubmit.userID);
                    // The submission's userName is stored under the key studentName, which getView
                    // displays.
                    map.put("studentName", dbHomeworkSubmit.userName);
                    map.put("studentID", dbHomeworkSubmit.studentID);
                    map.put("submitScore", dbHomeworkSubmit.score);
                    map.put("submitState", dbHomeworkSubmit.state);

                    //加入新到一条
                    homeworkItemList.add(map);
                }
            }
            // Released only after the loop, so the whole rebuild sees one consistent list.
            Transaction.homeworkLock.readLock().unlock();
        }

        /**
         * Closes the spinner, then uses getItemTotalType to choose where to go: 1 opens the
         * analysis screen and any other value opens HomeworkItemActivity.
         */
        public void getHomeworkParseOK(DbInterface.DbHomework dbHomework, DbInterface.DbHomeworkSubmit dbHomeworkSubmit) {
            // The isShowing check means cancel only runs when the dialog is actually up.
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            //进入作业分析
            if (getItemTotalType == 1) {
                Intent intent = new Intent(getApplicationContext(), HomeworkParseActivity.class);
                intent.putExtra("homeworkID", dbHomework.homeworkID);
                intent.putExtra("userID", dbHomeworkSubmit.userID);
                startActivity(intent);
            } else {    //进入答题卡或浏览
                // Only the homework id is passed here, unlike the analysis branch, which also
                // passes the user id.
                Intent intent = new Intent(getApplicationContext(), HomeworkItemActivity.class);
                intent.putExtra("homeworkID", dbHomework.homeworkID);
                startActivity(intent);
            }
        }

        /**
         * Closes the spinner the same way as the success path, then shows errorMsg as a short
         * toast.
         */
        public void getHomeworkParseError(String errorMsg) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            Toast.makeText(JlhsApp.getApplication(), errorMsg, Toast.LENGTH_SHORT).show();
        }

        /**
         * Handles a tab tap by moving the selection mark to the tapped tab and rebuilding the rows
         * for its courseID; tapping the tab that is already selected changes nothing.
         */
        @Override
        public void onClick(View view) {
            int i, clickedId = 0;
            CourseView cv = null;
            // The view id is the tab's index in courseViewList, as set in initCourseList.
            clickedId = view.getId();

            //已经显示的，要变为不显示 //图片也要隐藏
            for (i = 0; i < courseViewList.size(); i++) {
                // Finds the first selected tab and clears it unless it is the tapped one; the loop
                // stops there because only one tab is ever selected.
                cv = courseViewList.get(i);
                if (cv.showImage != 1) {
                    continue;
                } else {
                    if (i != clickedId) { //当前的不是点击按钮
                        //关闭原来显示的
                        courseViewList.get(i).image.setVisibility(View.INVISIBLE);
                        courseViewList.get(i).showImage = 0;
                    }
                    break;
                }
            }

            //选中的按钮图片要显示。
            if (courseViewList.get(clickedId).showImage == 0) {
                //打开点击的
                courseViewList.get(clickedId).image.setVisibility(View.VISIBLE);
                // For example, with the all-courses tab selected and id 2 tapped, the loop clears
                // index 0, tab 2 is marked, courseID takes tab 2's courseID, and the rows are
                // refiltered. Tapping id 2 again skips this block.
                courseViewList.get(clickedId).showImage = 1;
                courseID = courseViewList.get(clickedId).courseID;

                // Reruns getData with the new filter, notifies the adapter and ends any pull
                // refresh.
                initHomeworkItem(1);
            }
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        ////          内部类                                                                        ////
        ////////////////////////////////////////////////////////////////////////////////////////////////////
        class HomeworkItem {
            /**
             * Holder for one row's child views, stored as the row view's tag and as the tag of
             * each of its buttons.
             */
            public RelativeLayout item_left;
            public TextView textViewCourseName;
            public TextView textViewHomeworkName;
            public TextView textViewAssignmentTime;
            public TextView textViewStudentName;
            public TextView textViewScore;
            public Button commitHomeworkBtn;
            public Button seeQuestionPaperBtn;
            public Button seeQuestionAnswerBtn;
            public Button seeHomeworkCorrectBtn;
            public Button seeHomeworkBtn;
            public Button parseHomeworkBtn;
            /**
             * The map for the row this view currently shows; it is null until getView first
             * assigns it.
             */
            public HashMap<String, Object> hashObject;

            public HomeworkItem() {
                hashObject = null;
            }
        }
    }
