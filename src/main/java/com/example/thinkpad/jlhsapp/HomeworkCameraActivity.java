/*
 * Lets a user photograph one page of an answer sheet and submit it, either as a homework page
 * (processType 1) or as answers to a question paper (processType 2). onCreate reads the ids and
 * page number from the intent, loads the matching records through DbInterface, and hands them to
 * CameraSurfaceView. It then checks camera permission, and a grant wires RectOnCamera's focus
 * requests through autoFocus to the surface view. commitHomework takes the captured file path,
 * shows a non-cancelable progress dialog and parses the image with HomeworkOpencv on a worker
 * thread, which reports results only as MyHandler messages. commitHomeworkOK, commitHomeworkError,
 * processHasNoStandAnswer and setProcessDialogMessage are public methods that close or update that
 * shared dialog.
 */
package com.example.thinkpad.jlhsapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.common.MyHandler;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.HomeworkOpencv;
import com.ralvitec.packet.MyMessage;
import com.ralvitec.packet.Transaction;

/**
 * Implementing RectOnCamera.IAutoFocus lets the overlay view call autoFocus() on this activity
 * once initCamera has registered it.
 */
public class HomeworkCameraActivity extends AppCompatActivity implements RectOnCamera.IAutoFocus {

    /**
     * Kept so the anonymous listeners below can reach the activity; inside them, plain this would
     * be the listener.
     */
    HomeworkCameraActivity selfActivity;
    Toolbar toolbar;

    private CameraSurfaceView mCameraSurfaceView = null;
    private RectOnCamera mRectOnCamera = null;

    /**
     * Homework fields are loaded only when processType is 1 and stay null otherwise.
     */
    DbInterface.DbHomework homework;
    long homeworkID;
    long userID;
    int pageNO;
    /**
     * Submission record for this user, derived from homework in onCreate; processHasNoStandAnswer
     * reads its answer cards.
     */
    DbInterface.DbHomeworkSubmit submit;
    /**
     * Set by commitHomework before the worker thread starts, which reads it from this field.
     */
    String originalAnswerFile;

    /**
     * Loaded only when processType is 2; the worker thread parses into it and uploads from it.
     */
    DbInterface.DbQuestionPaper questionPaper;
    long questionPaperID;

    // 1 = homework, 2 = question paper
    int processType = 1;

    /**
     * Created once in onCreate and reused by every commit; callbacks check isShowing before cancel
     * so a dialog that is already closed is left alone.
     */
    ProgressDialog progressDialog = null;

    /**
     * Request code matched in onRequestPermissionsResult; results for other codes are passed to
     * super.
     */
    private static final int REQUEST_EXTERN_CAMERA = 1;
    private static final String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA};

    /**
     * Set to 1 when the camera permission is held or granted, 0 when it is denied.
     */
    private int allowCamera = 0;

    /**
     * If the permission is already held, the camera is set up at once; otherwise the system prompt
     * is shown and initCamera runs only from onRequestPermissionsResult after a grant.
     */
    public void verifyCameraPermissions(Activity activity) {
        // Check if we have camera permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_CAMERA, REQUEST_EXTERN_CAMERA);
        }
        else{
            allowCamera = 1;
            initCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_EXTERN_CAMERA:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before reading index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The permission was granted
                    allowCamera = 1;
                    initCamera();
                    break;
                } else {

                    // The denial text depends on processType; any other value shows no toast, and
                    // the screen stays open without focus handling.
                    if(processType == 1) {
                        Toast.makeText(this, "对不起,拍照权限被拒绝,作业无法进行拍照提交!", Toast.LENGTH_SHORT).show();
                    }
                    else if(processType == 2){
                        Toast.makeText(this, "对不起,拍照权限被拒绝,无法进行拍照上传答案!", Toast.LENGTH_SHORT).show();
                    }
                    allowCamera = 0;
                    // The permission was denied
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Order matters: intent extras must be read before the surface view is given its records, and
     * the permission check must follow the lookup of mRectOnCamera because a granted permission
     * calls initCamera immediately.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_camera);

        selfActivity = this;

        JlhsApp.addActivity(this);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setSupportActionBar(toolbar);

        //不显示标题
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //中间标题文字
        TextView textViewTitle = (TextView) findViewById(R.id.toolbar_title);
        textViewTitle.setText(R.string.app_name);

        TextView returnView = (TextView)findViewById(R.id.toolbar_back);
        returnView.setText("<返回");
        returnView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                selfActivity.finish();
            }
        });

        progressDialog = new ProgressDialog(selfActivity);

        // Defaults to 1 when the extra is absent; missing ids and page number default to 0.
        processType = this.getIntent().getIntExtra("processType",1);
        if(processType == 1) {
            homeworkID = this.getIntent().getLongExtra("homeworkID", 0);
            userID = this.getIntent().getLongExtra("userID", 0);
            pageNO = this.getIntent().getIntExtra("pageNO", 0);

            homework = DbInterface.getHomework(homeworkID);
            // Depends on homework having been loaded on the line above.
            submit = DbInterface.getHomeworkSubmit(homework, userID);
        }
        else if(processType == 2){
            questionPaperID = this.getIntent().getLongExtra("questionPaperID",0);
            userID = this.getIntent().getLongExtra("userID",0);
            pageNO = this.getIntent().getIntExtra("pageNO", 0);

            questionPaper = DbInterface.getMyQuestionPaper(questionPaperID);
        }

        TextView textViewHomeworkName = (TextView)findViewById(R.id.textViewHomeworkName);
        // Shows the page being captured, e.g. pageNO 3 gives "第3页".
        textViewHomeworkName.setText("第" + pageNO + "页");

        mCameraSurfaceView = (CameraSurfaceView)findViewById(R.id.cameraSurfaceView);

        if(processType == 1) {
            // The surface view receives the same homework and submit objects that commitHomework
            // later parses into.
            mCameraSurfaceView.setHomework(selfActivity, homework, submit, homeworkID, userID, pageNO);
        }
        else if(processType == 2) {
            mCameraSurfaceView.setQuestionPaper(selfActivity, questionPaper, questionPaperID, userID, pageNO);
        }

        mRectOnCamera = (RectOnCamera) findViewById(R.id.rectOnCamera);

        verifyCameraPermissions(this);

        toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The listener removes itself first, so its body runs once, after the first layout
                // pass, when getHeight and getWidth return laid-out sizes rather than 0.
                toolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int height = toolbar.getHeight();
                int width = toolbar.getWidth();
                int navi_height = getNavigationBarHeight();
            }
        });

        mCameraSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Same one-shot pattern as the toolbar listener, here measuring the camera view.
                mCameraSurfaceView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int height = mCameraSurfaceView.getHeight();
                int width = mCameraSurfaceView.getWidth();
                int navi_height = getNavigationBarHeight();
            }
        });

        Button btnTakePic = (Button)findViewById(R.id.btnTakePic);
        // Only the label changes for question papers; the click still just triggers a capture.
        if(processType == 2) {
            btnTakePic.setText("上传答案");
        }
        btnTakePic.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Capture is delegated to the surface view.
                mCameraSurfaceView.takePicture();
            }
        });
    }

    /**
     * Looks up the platform dimension by name in the "android" package; if the name is not found,
     * getIdentifier returns 0 and getDimensionPixelSize throws Resources.NotFoundException.
     */
    private int getNavigationBarHeight() {
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        //获取NavigationBar的高度
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Called when a submission succeeds: closes the progress dialog, shows the success text for
     * the current type and closes this screen.
     */
    public void commitHomeworkOK(){
        if(progressDialog.isShowing()){
            progressDialog.cancel();
        }
        if(processType == 1) {
            // The application context is used so the toast stays valid after finish() destroys
            // this activity.
            Toast.makeText(JlhsApp.getApplication(), "您好,交作业成功!", Toast.LENGTH_SHORT).show();
        }
        else if(processType == 2){
            Toast.makeText(JlhsApp.getApplication(), "您好,上传答案成功!", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /**
     * Unlike the success path, the activity stays open so the user can take another photo.
     */
    public void commitHomeworkError(String reason){
        if(progressDialog.isShowing()){
            progressDialog.cancel();
        }
        Toast.makeText(JlhsApp.getApplication(), reason, Toast.LENGTH_SHORT).show();
    }

    /**
     * Acts only for homework (processType 1); question papers handle this case on the worker
     * thread without a confirmation step.
     */
    public void processHasNoStandAnswer(){

        if(progressDialog.isShowing()){
            progressDialog.cancel();
        }

        if(processType == 1) {
            int flags = 0;
            String msg = "";

            // Only answer cards for the current page are scanned; the sequence numbers of
            // unselected objective items are collected into one message.
            for (int i = 0; i < submit.answerCardList.size(); i++) {
                DbInterface.DbHomeworkAnswerCard answerCard = submit.answerCardList.get(i);
                if (answerCard.pageNO == pageNO) {
                    for (int j = 0; j < answerCard.questionAnserLineList.size(); j++) {
                        DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(j);
                        //只检查客观题
                        if (answerLine.itemType != 1 && answerLine.itemType != 2) {
                            continue;
                        }
                        for (int k = 0; k < answerLine.questionAnserItemList.size(); k++) {
                            DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(k);
                            // flags marks whether an item has already been found, so the opening
                            // text is written once and later items are appended. For example,
                            // unselected items 3 and 7 give "您好,您有客观题(第3题,第7题" before the closing
                            // text is added.
                            if (answerItem.isSelected == 0) {
                                if (flags == 0) {
                                    flags = 1;
                                    msg = "您好,您有客观题(第" + answerItem.itemSeq + "题";
                                } else {
                                    msg += ",第" + answerItem.itemSeq + "题";
                                }
                            }
                        }
                    }
                }
            }

            // With no unselected item found, a generic confirmation is shown instead of a list.
            if (flags == 0) {
                msg = "您好,您有客观题可能没有答案,确定要继续交作业吗？";
            } else {
                msg += ")可能没有选择答案,请规范填涂再拍照上传,确定要继续交作业吗？";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this); // 先得到构造器
            builder.setIcon(R.mipmap.ic_launcher); // 设置图标
            builder.setTitle("提示"); // 设置标题

            builder.setMessage(msg);

            // Confirming submits anyway: the progress dialog is shown again and the transaction is
            // built here on the UI thread, with the same call and error text as the worker's
            // normal path.
            builder.setPositiveButton("确定"
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            progressDialog.show();

                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKHINT, "正在上传作业中,请稍候...");

                            //构造提交作业交易
                            int ret = Transaction.buildCommitHomeworkSubmitTransaction(
                                    homework, submit, pageNO);
                            if (ret != 0) {
                                //错误发消息到界面
                                MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,提交作业失败,请重新拍照!");
                            }
                        }
                    });
            // Cancelling only closes the alert; the progress dialog was already dismissed, so the
            // user can retake the photo.
            builder.setNegativeButton("取消"
                    , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.show();
        }
    }

    /**
     * Replaces the text of the progress dialog, whether or not it is showing.
     */
    public void setProcessDialogMessage(String msg){
        progressDialog.setMessage(msg);
    }

    /**
     * Both branches set up the same non-cancelable spinner and differ only in title and text. The
     * dialog cannot be dismissed by the user while the worker runs, so it has to be closed by one
     * of the result methods.
     */
    public void commitHomework(String poriginalAnswerFile){
        if(processType == 1) {
            originalAnswerFile = poriginalAnswerFile;
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("交作业");
            progressDialog.setMessage("正在校正作业中,请稍候...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        else if(processType == 2){
            originalAnswerFile = poriginalAnswerFile;
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle("上传答案");
            progressDialog.setMessage("正在校正答案中,请稍候...");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // Parsing and transaction building run off the UI thread. Because views may only be
        // touched on the main thread, each outcome is posted through MyHandler.
        new Thread() {

            @Override
            public void run() {
                try {

                    if(processType == 1) {
                        //处理答题卡原图片并校正
                        int ret = HomeworkOpencv.parseHomeworkQuestionCardPage(originalAnswerFile, homework, submit, pageNO);

                        if (ret == -1) {
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,作业信息下载中,请稍后再交作业!");
                        } else if (ret == -2) {
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,作业图片校正失败,请重新拍照!");
                        } else if (ret == -3) {
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,系统资源不足,请稍后再交作业!");
                        } else if (ret == -4) {
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,拍照偏移可能过大,请正常对准二维码和定位码再交作业!");
                        } else if (ret == -5) {
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,检测不到二维码,请将答题纸抹平再交作业!");
                        } else if (ret == -6) {
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,答题行数不一致,请将答题纸抹平再交作业!");
                        } else if (ret == -7) {
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,答题纸不正确,请使用正确答题纸交作业!");
                        } else if (ret == 1) {

                            //没有解析出标准答案
                            MyHandler.sendMessage(MyMessage.MY_MESSAGE_COMMITHOMEWORKNOHASSTANDANSWER);

                        } else {

                            //开始上传作业
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKHINT, "正在上传作业中,请稍候...");

                            //构造提交作业交易
                            ret = Transaction.buildCommitHomeworkSubmitTransaction(
                                    homework, submit, pageNO);
                            if (ret != 0) {
                                //错误发消息到界面
                                MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,提交作业失败,请重新拍照!");
                            }

                        }
                    }
                    else if(processType == 2){
                        // Uses the same return codes as the homework branch, but result 1 ends the
                        // attempt with an error listing the unanswered items instead of asking
                        // whether to continue.
                        int ret = HomeworkOpencv.parseQuestionPaperQuestionCardPage(originalAnswerFile, questionPaper, pageNO);

                        if (ret == -1) {
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWERERROR, "对不起,试卷信息下载中,请稍后再上传答案!");
                        } else if (ret == -2) {
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWERERROR, "对不起,作业图片校正失败,请重新拍照!");
                        } else if (ret == -3) {
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWERERROR, "对不起,系统资源不足,请稍后再上传答案!");
                        } else if (ret == -4) {
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,拍照偏移可能过大,请正常对准二维码和定位码再上传答案!");
                        } else if (ret == -5) {
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,检测不到二维码,请将答题纸抹平再上传答案!");
                        } else if (ret == -6) {
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,答题行数不一致,请将答题纸抹平再上传答案!");
                        } else if (ret == -7) {
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,答题纸不正确,请使用正确答题纸上传答案!");
                        } else if (ret == 1) {

                            String msg = "";
                            int flags = 0;

                            // Same page-filtered scan as in processHasNoStandAnswer, run over the
                            // question paper's own answer cards.
                            for (int i = 0; i < questionPaper.answerCardList.size(); i++) {
                                DbInterface.DbQuestionPaperAnswerCard answerCard = questionPaper.answerCardList.get(i);

                                if (answerCard.pageNO == pageNO) {
                                    for (int j = 0; j < answerCard.questionAnserLineList.size(); j++) {
                                        DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(j);
                                        //只检查客观题
                                        if (answerLine.itemType != 1 && answerLine.itemType != 2) {
                                            continue;
                                        }
                                        for (int k = 0; k < answerLine.questionAnserItemList.size(); k++) {
                                            DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(k);
                                            if (answerItem.isSelected == 0) {
                                                if (flags == 0) {
                                                    flags = 1;
                                                    msg = "您好,您有客观题(第" + answerItem.itemSeq + "题";
                                                } else {
                                                    msg += ",第" + answerItem.itemSeq + "题";
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (flags == 0) {
                                msg = "您好,有客观题没有答案,请确认后再拍照上传答案!";
                            } else {
                                msg += ")没有答案,请规范填涂后再拍照上传答案!";
                            }

                            // Posted as an error, so no upload happens for this photo and the user
                            // must retake it.
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWERERROR, msg);

                        } else {

                            //开始上传答案
                            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWERHINT, "正在上传答案中,请稍候...");

                            //构造上传答案交易
                            ret = Transaction.buildUploadQuestionPaperAnswerTransaction(
                                    questionPaper, pageNO);
                            if (ret != 0) {
                                //错误发消息到界面
                                MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWERERROR, "对不起,上传答案失败,请重新拍照!");
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any exception from parsing or building is caught, so the failure is posted
                    // as an error message instead of silently ending the thread.
                    e.printStackTrace();
                    if(processType == 1) {
                        MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR, "对不起,系统异常,请稍后再交作业!");
                    }
                    else if(processType == 2){
                        MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWERERROR, "对不起,系统异常,请稍后再上传答案!");
                    }
                }
            }
        }.start();
    }

    /**
     * Runs only after the camera permission is confirmed, so RectOnCamera's focus requests reach
     * the camera only when access is allowed.
     */
    private void initCamera(){

        mRectOnCamera.setIAutoFocus(this);
    }

    @Override
    public void autoFocus() {
        // Guards against a focus request before onCreate has found the surface view.
        if(mCameraSurfaceView != null){
            mCameraSurfaceView.setAutoFocus();
        }
    }
}
