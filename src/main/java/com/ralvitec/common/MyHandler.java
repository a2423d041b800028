/*
 * Routes status codes and finished network transactions, posted from anywhere in the app, to the
 * UI thread of the looper given to initMyHandle. Callers post through the static sendMessage or
 * sendMessageTrans helpers. handleMessage switches on msg.what and, for MY_MESSAGE_TRANSACTION, on
 * the Transaction's command string. It then shows toasts, queues follow-up requests through
 * Transaction, or refreshes whichever screen JlhsApp.getLastActivity(0) returns. A screen refresh
 * happens only when that activity's simple class name matches the screen the message is meant for.
 * Transaction-carrying branches also remove the handled transaction with
 * Transaction.delTransaction.
 */
package com.ralvitec.common;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.example.thinkpad.jlhsapp.HomePageActivity;
import com.example.thinkpad.jlhsapp.HomeworkActivity;
import com.example.thinkpad.jlhsapp.HomeworkCameraActivity;
import com.example.thinkpad.jlhsapp.HomeworkCorrectActivity;
import com.example.thinkpad.jlhsapp.MainActivity;
import com.example.thinkpad.jlhsapp.NoticeActivity;
import com.example.thinkpad.jlhsapp.QuestionPaperActivity;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.MyMessage;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.Transaction;

public class MyHandler extends Handler {
    /**
     * Shared instance that the static senders post to. Until initMyHandle sets it, every send is
     * dropped and returns false.
     */
    public static MyHandler myHandler = null;

    /**
     * Binds the handler to the given looper, so handleMessage always runs on that looper's thread
     * whatever thread posted the message.
     */
    public MyHandler(Looper looper) { super(looper); }

    /**
     * Only the first call creates the handler. Later calls keep the existing one even when they
     * pass a different looper, so messages keep being handled on the first looper's thread.
     */
    static public void initMyHandle(Looper looper) {
        if (myHandler == null) {
            myHandler = new MyHandler(looper);
        }
    }

    /**
     * Codes with no branch here, and the error codes grouped under the empty
     * SYSTEMERROR/MEMORYOUT/SOFTERROR/NETTIMEOUT branch, produce no visible reaction. Each UI
     * branch does nothing when getLastActivity(0) is null or is not the expected screen.
     */
    public void handleMessage(Message msg) {
        if (msg.what == MyMessage.MY_MESSAGE_LOGINOK) {
            // A successful normal login only persists the default configuration. No screen is
            // refreshed here; that happens when the FIRSTLOGIN transaction arrives.
            ConfigFile.writeDefaultConfig();
        }
        else if (msg.what == MyMessage.MY_MESSAGE_PWDERROR) {
            // The toast uses the application object as its context, so it shows even when no
            // activity is available.
            Toast.makeText(JlhsApp.getApplication(), "对不起，用户帐号或者密码不正确！", Toast.LENGTH_SHORT).show();
        }
        else if (msg.what == MyMessage.MY_MESSAGE_SYSTEMERROR || msg.what == MyMessage.MY_MESSAGE_MEMORYOUT || msg.what == MyMessage.MY_MESSAGE_SOFTERROR || msg.what == MyMessage.MY_MESSAGE_NETTIMEOUT) {
        }
        else if (msg.what == MyMessage.MY_MESSAGE_SOFTUPGRADE) {    // 版本升级
            // The upgrade prompt is an AlertDialog, which needs an Activity context. With no
            // activity the prompt is skipped for this message.
            Activity activity = JlhsApp.getLastActivity(0);
            if (activity != null) {
                UpdateManager updateManager = new UpdateManager(activity);
                // 检查软件更新
                updateManager.checkUpdate();
            }
        }
        else if (msg.what == MyMessage.MY_MESSAGE_SERVERUPGRADE) {
            Toast.makeText(JlhsApp.getApplication(), "对不起，服务器正在升级维护中，请稍候！", Toast.LENGTH_SHORT).show();
        }
        else if (msg.what == MyMessage.MY_MESSAGE_OFFLINE) {
            // Notifies the user that the account was signed in from another terminal. It then
            // marks the network state as logged out and returns to the login screen.
            Toast.makeText(JlhsApp.getApplication(), "对不起，您的帐号已经被其它终端登录，用户下线！", Toast.LENGTH_SHORT).show();

            // 设置用户下线
            NetInterface.netState = 0;

            // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when JlhsApp.getContext() is not
            // an Activity context, which Android otherwise rejects.
            Intent intent = new Intent(JlhsApp.getContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            JlhsApp.getContext().startActivity(intent);
        }
        else if (msg.what == MyMessage.MY_MESSAGE_GUESTLOGINOK) {
            // A guest login has no transaction to delete. It requests the push tag and then
            // adjusts the current screen the same way FIRSTLOGIN does.
            Transaction.buildGetPushTagTransaction();
            Activity activity = JlhsApp.getLastActivity(0);
            if (activity != null) {
                try {
                    // With Object's default toString, an activity prints as
                    // "a.b.HomePageActivity@1f2e". The substring between the last dot and the
                    // first "@" gives "HomePageActivity".
                    String classNameClone = activity.toString();
                    // If the string has no "@", indexOf returns -1 and substring throws. The empty
                    // catch then swallows it, so no screen method runs.
                    String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                    // The home page redraws its buttons, while a login screen that is still open
                    // is finished so the user leaves it.
                    if (className.equals("HomePageActivity")) {
                        HomePageActivity homePageActivity = (HomePageActivity)activity;
                        homePageActivity.switchButtonFunc();
                    }
                    else if (className.equals("MainActivity")) {
                        MainActivity mainActivity = (MainActivity)activity;
                        mainActivity.finish();
                    }
                } catch (Exception e) {}
            }
        }
        else if (msg.what == MyMessage.MY_MESSAGE_TRANSACTION) {
            // msg.obj must be a Transaction here. The command is matched with case-sensitive
            // equals, and delTransaction is called only inside the matched branches below.
            Transaction trans  = (Transaction)msg.obj;
            if (trans.command.equals("FIRSTLOGIN")) {
                // The login transaction is removed first. Then the push-tag and notice requests
                // are queued before any role-specific lists.
                Transaction.delTransaction(trans.transactionID);

                // 记录推送标签
                Transaction.buildGetPushTagTransaction();

                // 进入系统，请求通知消息
                Transaction.buildGetMyNoticeTransaction();

                // The hashUserType keys are used only as presence tests. An entry under key 2 or
                // key 0 triggers the course and student homework list requests.
                if (NetInterface.hashUserType.get(2) != null || NetInterface.hashUserType.get(0) != null)
                {
                    // 获取作业课程列表
                    Transaction.buildGetHomeworkCourseListTransaction();

                    // 获取学生作业任务列表
                    Transaction.buildGetStudentHomeworkListTransaction(NetInterface.userID, 0L, 0, 0);
                }

                // An entry under key 1 triggers the assigned homework and question paper requests.
                // When keys from both groups are present, all four list requests are queued.
                if (NetInterface.hashUserType.get(1) != null) {
                    // 获取布置的作业列表
                    Transaction.buildGetAssignmentHomeworkTransaction(NetInterface.userID, 0L, 0L, 0, 0);

                    // 我的试卷
                    Transaction.buildGetMyQuestionPaperListTransaction("", NetInterface.userID, 0L, 0L, 0, 0);
                }

                // Runs after the requests are queued. The screen handling is identical to the
                // guest login branch.
                Activity activity = JlhsApp.getLastActivity(0);
                if (activity != null) {
                    try {
                        String classNameClone = activity.toString();
                        String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                        if (className.equals("HomePageActivity")) {
                            HomePageActivity homePageActivity = (HomePageActivity)activity;
                            homePageActivity.switchButtonFunc();
                        }
                        else if (className.equals("MainActivity")) {
                            MainActivity mainActivity = (MainActivity)activity;
                            mainActivity.finish();
                        }
                    } catch (Exception e) {}
                }
            }
            else if (trans.command.equals("GETMYNOTICE")) {    // 显示信息说明
                // isRunningForeground's return value is discarded. The branch is chosen by
                // atomicGetForeground, which is read immediately after that call.
                JlhsApp jlhsApp = (JlhsApp)JlhsApp.getApplication();
                jlhsApp.isRunningForeground(JlhsApp.getContext());
                if (JlhsApp.atomicGetForeground() == false) {
                    // In the background only the default notification sound plays; no toast is
                    // shown and no screen is refreshed.
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(JlhsApp.getContext(), notification);
                    r.play();
                }
                else {
                    // In the foreground the sound plays, a new-message toast appears, and then the
                    // notice list reloads from page 1 or the home page redraws its buttons,
                    // depending on which screen is current.
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(JlhsApp.getContext(), notification);
                    r.play();
                    Toast.makeText(JlhsApp.getApplication(), "收到新消息，请查看！", Toast.LENGTH_SHORT).show();

                    Activity activity = JlhsApp.getLastActivity(0);
                    if (activity != null) {
                        try {
                            String classNameClone = activity.toString();
                            String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                            if (className.equals("NoticeActivity")) {
                                NoticeActivity noticeActivity = (NoticeActivity)activity;
                                noticeActivity.initNoticeItem(1);
                            }
                            else if (className.equals("HomePageActivity")) {
                                HomePageActivity homePageActivity = (HomePageActivity)activity;
                                homePageActivity.switchButtonFunc();
                            }
                        } catch (Exception e) {}
                    }
                }

                // Deletion comes after the UI work and runs on both the foreground and background
                // paths.
                Transaction.delTransaction(trans.transactionID);
            }
            else if (trans.command.equals("GETMYNOTICERECORD")) {    // 显示信息说明
                // Unlike GETMYNOTICE there is no sound or toast. The notice list or home page is
                // refreshed only while the app is in the foreground.
                JlhsApp jlhsApp = (JlhsApp)JlhsApp.getApplication();
                jlhsApp.isRunningForeground(JlhsApp.getContext());
                if (JlhsApp.atomicGetForeground() == true) {
                    Activity activity = JlhsApp.getLastActivity(0);
                    if (activity != null) {
                        try {
                            String classNameClone = activity.toString();
                            String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                            if (className.equals("NoticeActivity")) {
                                NoticeActivity noticeActivity = (NoticeActivity)activity;
                                noticeActivity.initNoticeItem(1);
                            }
                            else if (className.equals("HomePageActivity")) {
                                HomePageActivity homePageActivity = (HomePageActivity)activity;
                                homePageActivity.switchButtonFunc();
                            }
                        } catch (Exception e) {}
                    }
                }

                Transaction.delTransaction(trans.transactionID);
            }
            else if (trans.command.equals("GETHOMENOTICE")) {
                // Home notices and home news both end in switchHomenewsFunc, and only when the
                // home page is current. The transaction is deleted first either way.
                Transaction.delTransaction(trans.transactionID);
                Activity activity = JlhsApp.getLastActivity(0);
                if (activity != null) {
                    try {
                        String classNameClone = activity.toString();
                        String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                        if (className.equals("HomePageActivity")) {
                            HomePageActivity homePageActivity = (HomePageActivity)activity;
                            homePageActivity.switchHomenewsFunc();
                        }
                    } catch (Exception e) {}
                }
            }
            else if (trans.command.equals("GETHOMENEWS")) {
                Transaction.delTransaction(trans.transactionID);
                Activity activity = JlhsApp.getLastActivity(0);
                if (activity != null) {
                    try {
                        String classNameClone = activity.toString();
                        String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                        if (className.equals("HomePageActivity")) {
                            HomePageActivity homePageActivity = (HomePageActivity)activity;
                            homePageActivity.switchHomenewsFunc();
                        }
                    } catch (Exception e) {}
                }
            }
            else if (trans.command.equals("GETSTUDENTHOMEWORKLIST")) {
                // The student homework list reloads from page 1, but only when HomeworkActivity is
                // the current screen. Otherwise the response is consumed with no refresh.
                Transaction.delTransaction(trans.transactionID);
                Activity activity = JlhsApp.getLastActivity(0);
                if (activity != null) {
                    try {
                        String classNameClone = activity.toString();
                        String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                        if (className.equals("HomeworkActivity")) {
                            HomeworkActivity homeworkActivity = (HomeworkActivity)activity;
                            homeworkActivity.initHomeworkItem(1);
                        }
                    } catch (Exception e) {}
                }
            }
            else if (trans.command.equals("GETASSIGNMENTHOMEWORKLIST")) {
                // The assigned homework list reloads in the correction screen, again only if that
                // screen is current.
                Transaction.delTransaction(trans.transactionID);
                Activity activity = JlhsApp.getLastActivity(0);
                if (activity != null) {
                    try {
                        String classNameClone = activity.toString();
                        String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                        if (className.equals("HomeworkCorrectActivity")) {
                            HomeworkCorrectActivity homeworkCorrectActivity = (HomeworkCorrectActivity)activity;
                            homeworkCorrectActivity.initCorrectHomeworkItem(1);
                        }
                    } catch (Exception e) {}
                }
            }
            else if (trans.command.equals("GETMYQUESTIONPAPERLIST")) {
                // The question paper list reloads from page 1 when QuestionPaperActivity is
                // current.
                Transaction.delTransaction(trans.transactionID);
                Activity activity = JlhsApp.getLastActivity(0);
                if (activity != null) {
                    try {
                        String classNameClone = activity.toString();
                        String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                        if (className.equals("QuestionPaperActivity")) {
                            QuestionPaperActivity questionPaperActivity = (QuestionPaperActivity)activity;
                            questionPaperActivity.initQuestionItem(1);
                        }
                    } catch (Exception e) {}
                }
            }
        }
        else if (msg.what == MyMessage.MY_MESSAGE_NOTICEUPDATE) {
            // Raised without a transaction, so nothing is deleted. The UI effect matches the
            // foreground path of GETMYNOTICE.
            Activity activity = JlhsApp.getLastActivity(0);
            if (activity != null) {
                try {
                    String classNameClone = activity.toString();
                    String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                    if (className.equals("NoticeActivity")) {
                        NoticeActivity noticeActivity = (NoticeActivity)activity;
                        noticeActivity.initNoticeItem(1);
                    }
                    else if (className.equals("HomePageActivity")) {
                        HomePageActivity homePageActivity = (HomePageActivity)activity;
                        homePageActivity.switchButtonFunc();
                    }
                } catch (Exception e) {}
            }
        }
        else if (msg.what == MyMessage.MY_MESSAGE_DOWNLOADIMG) {
            // After an image download the home page news area is redrawn so the image can appear.
            Activity activity = JlhsApp.getLastActivity(0);
            if (activity != null) {
                try {
                    String classNameClone = activity.toString();
                    String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                    if (className.equals("HomePageActivity")) {
                        HomePageActivity homePageActivity = (HomePageActivity)activity;
                        homePageActivity.switchHomenewsFunc();
                    }
                } catch (Exception e) {}
            }
        }
        else if (msg.what == MyMessage.MY_MESSAGE_COMMITHOMEWORKOK) {
            // Successful homework submission is reported only to the camera screen. If the user
            // has moved elsewhere, the result is dropped.
            Activity activity = JlhsApp.getLastActivity(0);
            if (activity != null) {
                try {
                    String classNameClone = activity.toString();
                    String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                    if (className.equals("HomeworkCameraActivity")) {
                        HomeworkCameraActivity homeworkCameraActivity = (HomeworkCameraActivity)activity;
                        homeworkCameraActivity.commitHomeworkOK();
                    }
                } catch (Exception e) {}
            }
        }
        else if (msg.what == MyMessage.MY_MESSAGE_COMMITHOMEWORKERROR) {
            Activity activity = JlhsApp.getLastActivity(0);
            if (activity != null) {
                try {
                    String classNameClone = activity.toString();
                    String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                    if (className.equals("HomeworkCameraActivity")) {
                        // msg.obj carries the error text as a String. It is cast only when the
                        // camera screen is current.
                        String errString = (String)msg.obj;
                        HomeworkCameraActivity homeworkCameraActivity = (HomeworkCameraActivity)activity;
                        homeworkCameraActivity.commitHomeworkError(errString);
                    }
                } catch (Exception e) {}
            }
        }
        else if (msg.what == MyMessage.MY_MESSAGE_COMMITHOMEWORKNOHASSTANDANSWER) {
            Activity activity = JlhsApp.getLastActivity(0);
            if (activity != null) {
                try {
                    String classNameClone = activity.toString();
                    String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                    if (className.equals("HomeworkCameraActivity")) {
                        HomeworkCameraActivity homeworkCameraActivity = (HomeworkCameraActivity)activity;
                        // Forwards the case where the submitted homework has no standard answer to
                        // the camera screen.
                        homeworkCameraActivity.processHasNoStandAnswer();
                    }
                } catch (Exception e) {}
            }
        }
        else if (msg.what == MyMessage.MY_MESSAGE_GETHOMEWORKPARSEOK) {
            // msg.obj is a Transaction whose param1 holds the DbHomework and param2 the
            // DbHomeworkSubmit passed on to the homework screen.
            Transaction transaction = (Transaction)msg.obj;

            Activity activity = JlhsApp.getLastActivity(0);
            if (activity != null) {
                try {
                    String classNameClone = activity.toString();
                    String className = classNameClone.substring(classNameClone.lastIndexOf(".") + 1, classNameClone.indexOf("@"));
                    if (className.equals("HomeworkActivity")) {
                        DbInterface.DbHomework dbHomework = (DbInterface.DbHomework)transaction.param1;
                        DbInterface.DbHomeworkSubmit dbHomeworkSubmit = (DbInterface.DbHomeworkSubmit)transaction.param2;
                        HomeworkActivity homeworkActivity = (HomeworkActivity)activity;
                        homeworkActivity.getHomeworkParseOK(dbHomework, dbHomeworkSubmit);
                    }
                } catch (Exception e) {}
            }

            // 删除Transaction
            Transaction.delTransaction(transaction.transactionID);
        }
        else if (msg.what == MyMessage.MY_MESSAGE_GETHOMEWORKPARSEERROR) {
            // A null transaction is allowed here. The screen then gets a fixed fallback message
            // instead of transaction.reason.
            Transaction transaction = (Transaction)msg.obj;

            Activity activity = JlhsApp.getLastActivity(0);
            if (activity != null) {
                try {
                    String classNameClone = activity.toString();
                    String className = classNameClone.substring(classNameClone.lastIndexOf(".") + 1, classNameClone.indexOf("@"));
                    if (className.equals("HomeworkActivity")) {
                        if (transaction != null) {
                            HomeworkActivity homeworkActivity = (HomeworkActivity)activity;
                            homeworkActivity.getHomeworkParseError(transaction.reason);
                        }
                        else {
                            HomeworkActivity homeworkActivity = (HomeworkActivity)activity;
                            homeworkActivity.getHomeworkParseError("对不起,获取作业分析失败,请稍后再获取!");
                        }
                    }
                } catch (Exception e) {}
            }

            // 删除Transaction
            if (transaction != null) {
                // Deletion needs a transaction ID, so it is skipped when no transaction came with
                // the message.
                Transaction.delTransaction(transaction.transactionID);
            }
        }
        else if (msg.what == MyMessage.MY_MESSAGE_COMMITHOMEWORKHINT) {
            // msg.obj is a progress hint String. The camera screen shows it in its processing
            // dialog.
            String message = (String)msg.obj;

            Activity activity = JlhsApp.getLastActivity(0);
            if (activity != null) {
                try {
                    String classNameClone = activity.toString();
                    String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                    if (className.equals("HomeworkCameraActivity")) {
                        HomeworkCameraActivity homeworkCameraActivity = (HomeworkCameraActivity)activity;
                        homeworkCameraActivity.setProcessDialogMessage(message);
                    }
                } catch (Exception e) {}
            }
        }
        else if (msg.what == MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWEROK) {
            // Question paper answer uploads report completion through the same camera-screen
            // method used for homework submission.
            Activity activity = JlhsApp.getLastActivity(0);
            if (activity != null) {
                try {
                    String classNameClone = activity.toString();
                    String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                    if (className.equals("HomeworkCameraActivity")) {
                        HomeworkCameraActivity homeworkCameraActivity = (HomeworkCameraActivity)activity;
                        homeworkCameraActivity.commitHomeworkOK();
                    }
                } catch (Exception e) {}
            }
        }
        else if (msg.what == MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWERERROR) {
            // Upload errors reuse commitHomeworkError, with msg.obj as the String message.
            Activity activity = JlhsApp.getLastActivity(0);
            if (activity != null) {
                try {
                    String classNameClone = activity.toString();
                    String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                    if (className.equals("HomeworkCameraActivity")) {
                        String errString = (String)msg.obj;
                        HomeworkCameraActivity homeworkCameraActivity = (HomeworkCameraActivity)activity;
                        homeworkCameraActivity.commitHomeworkError(errString);
                    }
                } catch (Exception e) {}
            }
        }
        else if (msg.what == MyMessage.MY_MESSAGE_UPLOADQUESTIONPAPERANSWERHINT) {
            // Upload progress hints use the same processing-dialog update as homework hints.
            String message = (String)msg.obj;

            Activity activity = JlhsApp.getLastActivity(0);
            if (activity != null) {
                try {
                    String classNameClone = activity.toString();
                    String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                    if (className.equals("HomeworkCameraActivity")) {
                        HomeworkCameraActivity homeworkCameraActivity = (HomeworkCameraActivity)activity;
                        homeworkCameraActivity.setProcessDialogMessage(message);
                    }
                } catch (Exception e) {}
            }
        }
        else if (msg.what == MyMessage.MY_MESSAGE_GETCORRECTHOMEWORKINFOOK) {
            String homeworkID = (String)msg.obj;

            Activity activity = JlhsApp.getLastActivity(0);
            if (activity != null) {
                try {
                    String classNameClone = activity.toString();
                    String className = classNameClone.substring(classNameClone.lastIndexOf(".")+1, classNameClone.indexOf("@"));
                    // The correction screen is told the info is ready through a method that takes
                    // no arguments.
                    if (className.equals("HomeworkCorrectActivity")) {
                        HomeworkCorrectActivity homeworkCorrectActivity = (HomeworkCorrectActivity)activity;
                        homeworkCorrectActivity.getCorrectHomeworkInfoOK();
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Message.obtain reuses pooled messages. The result is false when no handler exists yet, or
     * when Handler.sendMessage fails to queue the message, for example because the looper is
     * quitting.
     */
    static public boolean sendMessage(int what) {
        if (myHandler == null) {
            return false;
        }
        else {
            Message msg = Message.obtain();
            msg.what = what;
            return myHandler.sendMessage(msg);
        }
    }

    /**
     * The handler casts obj by code. MY_MESSAGE_TRANSACTION and the GETHOMEWORKPARSE codes expect
     * a Transaction, and the error and hint codes expect a String, so a mismatched type is either
     * swallowed by a branch's catch or thrown from handleMessage.
     */
    static public boolean sendMessageTrans(int what, Object obj) {
        if (myHandler == null) {
            return false;
        }
        else {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = obj;
            return myHandler.sendMessage(msg);
        }
    }
}
