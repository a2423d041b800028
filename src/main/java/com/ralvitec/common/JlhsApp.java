/*
 * Holds process-wide state for the app as a custom Application: onCreate decodes the shared mark
 * bitmaps into CommFuncs, creates the network interface, foreground lock and activity list,
 * initialises JPush and OpenCV, and starts MainService and FileTransTask. initJlhsApp then runs
 * once to prepare the appdata directories, load the config and log in. initAppData and loginServer
 * later start, replace or re-credential the network interface, depending on whether its thread was
 * started and is still running. A newest-first activity list lets all screens be finished, and a
 * read-write lock guards the foreground flag that isRunningForeground refreshes from the running
 * process list.
 */
package com.ralvitec.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.example.thinkpad.jlhsapp.R;
import com.ralvitec.packet.DbInterface;
import com.ralvitec.packet.FileTransTask;
import com.ralvitec.packet.MyMessage;
import com.ralvitec.packet.NetInterface;
import com.ralvitec.packet.Transaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.opencv.android.OpenCVLoader;

public class JlhsApp extends Application {
    private static Context context;
    private static Application mApp;
    /**
     * Newest activity sits at index 0; entries that are finishing or throw are only pruned lazily
     * by getLastActivity.
     */
    private static ArrayList<Activity> activityList;

    /**
     * loginServer may replace this instance, so callers should read the field each time rather
     * than keep their own reference.
     */
    public static NetInterface netInterface;

    /**
     * Stays 0 until initJlhsApp has done its one-time setup; onCreate resets it to 0 for each new
     * process.
     */
    public static int intJlhsAppFlags = 0;
    public static String savePath;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before getContext() is used below for processName, and before
        // setJpushTagAlias runs.
        context = getApplicationContext();
        mApp = this;

        CommFuncs.correctSymbolBmp20 = BitmapFactory.decodeResource(getResources(), R.drawable.correct_symbol20); //对号
        CommFuncs.errorSymbolBmp20 = BitmapFactory.decodeResource(getResources(), R.drawable.error_symbol20); //叉号
        CommFuncs.halfCorrectSymbolBmp20 = BitmapFactory.decodeResource(getResources(), R.drawable.halfcorrect_symbol20); //半对号
        CommFuncs.correctSymbolBmp = BitmapFactory.decodeResource(getResources(), R.drawable.correct_symbol); //对号
        CommFuncs.errorSymbolBmp = BitmapFactory.decodeResource(getResources(), R.drawable.error_symbol); //叉号
        CommFuncs.halfCorrectSymbolBmp = BitmapFactory.decodeResource(getResources(), R.drawable.halfcorrect_symbol); //半对号

        activityList = new ArrayList<Activity>();

        netInterface = new NetInterface();

        // Created here so that atomicSetForeground and atomicGetForeground never meet a null lock.
        foregroundLock = new ReentrantReadWriteLock();
        isForeground = true;

        intJlhsAppFlags = 0;

        // Used in isRunningForeground as a prefix, so processes named with a suffix on the package
        // name also match.
        processName = getContext().getPackageName();

        // 极光推送  初始化
        JPushInterface.setDebugMode(true); 	// 设置开启日志,发布时请关闭日志
        JPushInterface.init(this);     		// 初始化 JPush

        //opencv
        if (!OpenCVLoader.initDebug()) {
        }

        MainService.atomicSetServiceRunning(1);
        FileTransTask.startFileTransTask();
    }

    /**
     * Copies byte by byte in 1024-byte chunks; if oldPath does not exist nothing is created, and
     * any exception is printed and swallowed, leaving a possibly partial target file.
     */
    public static void copyFile(String oldPath, String newPath) {
        InputStream inStream = null;
        FileOutputStream fs = null;
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) {
                inStream = new FileInputStream(oldPath);
                fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1024];
                while ((byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread;
                    fs.write(buffer, 0, byteread);
                }
                // Streams are nulled after a normal close so the finally block does not close them
                // a second time.
                inStream.close();
                inStream = null;
                fs.close();
                fs = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inStream != null)
                    inStream.close();
                if (fs != null)
                    fs.close();
            } catch (Exception e1) {
            }
        }
    }

    public static void initJlhsApp() {
        // Guard makes the setup run once per process; later calls return without doing anything.
        if (intJlhsAppFlags == 0) {
            intJlhsAppFlags = 1;

            // 初始化应用程序相关数据
            File systemPath = Environment.getExternalStorageDirectory();
            savePath = systemPath.getPath() + "/appdata/"; //存放程序相关数据的目录
            File file = new File(savePath);
            // Old files are copied only when the new directory is first created, so existing data
            // in the new location is never overwritten.
            if (!file.exists()) {
                file.mkdir();

                // 从旧目录拷贝文件到新目录
                String beforeSavePath = "/mnt/sdcard/appdata/"; //存放程序相关数据的目录
                File beforeFile = new File(beforeSavePath);
                if (beforeFile.exists()) {
                    copyFile(beforeSavePath + "JlhsApp.cfg", savePath + "JlhsApp.cfg");
                    copyFile(beforeSavePath + "JlhsMyNotice.cfg", savePath + "JlhsMyNotice.cfg");
                }
            }

            String homeworkPath = savePath + "homework";
            File file1 = new File(homeworkPath);
            if (!file1.exists()) {
                file1.mkdir();
            }

            // Config must be read before the credential check below, which otherwise would always
            // see empty values and fall back to the guest account.
            ConfigFile.readDefaultConfig();

            MainService.initAllData();
            Transaction.clearSystemResource();

            // A missing or empty account or password switches both fields to the guest
            // credentials, so loginServer always gets non-empty values here.
            if (ConfigFile.userAccount == null || ConfigFile.userAccount.length() == 0 || ConfigFile.userPwd == null || ConfigFile.userPwd.length() == 0) {
                ConfigFile.userAccount = "guest";
                ConfigFile.userPwd = "GUEST_PASSWORD";
            }

            loginServer(0, ConfigFile.userAccount, ConfigFile.userPwd);

            // Queued after loginServer so the image download request follows the login attempt.
            MyHandler.sendMessageTrans(MyMessage.MY_MESSAGE_DOWNLOADIMG, null);
        }
    }

    public static void initAppData() {
        // If the service was stopped, it is marked running again and a login is forced; otherwise
        // a login happens only when the network thread has stopped.
        if (MainService.serviceRunning == 0) {
            MainService.atomicSetServiceRunning(1);

            loginServer(0, ConfigFile.userAccount, ConfigFile.userPwd);
        } else {
            if (netInterface.isThreadRunning == 0) {
                loginServer(0, ConfigFile.userAccount, ConfigFile.userPwd);
            }
        }
    }

    public static void loginServer(int from, String userAccount, String userPwd) {
        // When a thread was started once and has since stopped, a fresh NetInterface is created
        // rather than restarting the old one; the else branch starts the existing instance, which
        // has not been started yet.
        if (netInterface.isStartThread == 1) {
            if (netInterface.isThreadRunning == 0) {
                netInterface = new NetInterface();

                // Each login path clears transaction resources and reloads the three cached lists
                // from DbInterface before new credentials are set.
                Transaction.clearSystemResource();

                DbInterface.readHomenews();
                DbInterface.readHomenotice();
                DbInterface.readMyDbnotice();

                netInterface.realAccount = userAccount;
                netInterface.userAccount = userAccount;
                netInterface.userPwd = userPwd;
                netInterface.pwdErrTimes = 0;

                ConfigFile.userAccount = userAccount;
                ConfigFile.userPwd = userPwd;

                netInterface.start();
            } else if ((userAccount != null && userAccount.length() > 0)
                    && (userPwd != null && userPwd.length() > 0)) {
                // With the thread still running, credentials are swapped in and reloginState is
                // set to 1 only if the account or password differs or the interface is offline;
                // the same credentials while online change nothing.
                if (netInterface.realAccount == null || netInterface.realAccount.equals(userAccount) == false || netInterface.userPwd == null || netInterface.userPwd.equals(userPwd) == false || netInterface.offlineState == 1) {
                    Transaction.clearSystemResource();

                    DbInterface.readHomenews();
                    DbInterface.readHomenotice();
                    DbInterface.readMyDbnotice();

                    netInterface.realAccount = userAccount;
                    netInterface.userAccount = userAccount;
                    netInterface.userPwd = userPwd;

                    ConfigFile.userAccount = userAccount;
                    ConfigFile.userPwd = userPwd;

                    netInterface.pwdErrTimes = 0;
                    netInterface.reloginState = 1;
                    netInterface.offlineState = 0;
                } else {
                    // from == 1 marks a call that should give user feedback, so only it gets the
                    // toast asking for a changed account or password.
                    if (from == 1)
                        Toast.makeText(getApplication(), "对不起，请修改帐号和密码再登录！", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            // Same logic as the branch above, except the existing instance is started instead of a
            // new one being built.
            if (netInterface.isThreadRunning == 0) {
                Transaction.clearSystemResource();

                DbInterface.readHomenews();
                DbInterface.readHomenotice();
                DbInterface.readMyDbnotice();

                netInterface.realAccount = userAccount;
                netInterface.userAccount = userAccount;
                netInterface.userPwd = userPwd;
                netInterface.pwdErrTimes = 0;

                ConfigFile.userAccount = userAccount;
                ConfigFile.userPwd = userPwd;

                netInterface.start();
            } else if ((userAccount != null && userAccount.length() > 0) && (userPwd != null && userPwd.length() > 0)) {
                if (netInterface.realAccount == null || netInterface.realAccount.equals(userAccount) == false || netInterface.userPwd == null || netInterface.userPwd.equals(userPwd) == false || netInterface.offlineState == 1) {
                    Transaction.clearSystemResource();

                    DbInterface.readHomenews();
                    DbInterface.readHomenotice();
                    DbInterface.readMyDbnotice();

                    netInterface.realAccount = userAccount;
                    netInterface.userAccount = userAccount;
                    netInterface.userPwd = userPwd;

                    ConfigFile.userAccount = userAccount;
                    ConfigFile.userPwd = userPwd;

                    netInterface.pwdErrTimes = 0;
                    netInterface.reloginState = 1;
                    netInterface.offlineState = 0;
                } else {
                    if (from == 1)
                        Toast.makeText(getApplication(), "对不起，请修改帐号和密码再登录！", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public static void setJpushTagAlias(String alias, ArrayList<String> tagList)
    {
        // Copying into a HashSet drops duplicate tags, e.g. ["a","b","a"] becomes {"a","b"}.
        Set<String> tagSet = new HashSet<>();
        for (int i=0; i<tagList.size(); i++) {
            tagSet.add(tagList.get(i));
        }

        // An empty tag list sets only the alias.
        if (tagList.size() > 0) {
            JPushInterface.setAliasAndTags(context, alias, tagSet, null);
        } else {
            JPushInterface.setAlias(context, alias, null);
        }
    }

    public static Context getContext() {
        return context;
    }

    public static Application getApplication() {
        return mApp;
    }

    public static void addActivity(Activity a) {
        // Inserting at index 0 keeps the newest activity first, so getLastActivity returns the
        // most recent live one.
        activityList.add(0, a);
    }

    /**
     * Walks from the newest entry, removing finishing activities and any that throw on access, and
     * returns the first live one or null once the list is empty.
     */
    public static Activity getLastActivity(int deleted) {
        Activity a;

        while (activityList.size() > 0) {
            try {
                a = activityList.get(0);
                if (a.isFinishing() == false)
                    return a;
                else
                    activityList.remove(0);
            } catch (Exception e) {
                activityList.remove(0);
            }
        }

        return null;
    }

    public static void finishAllActivity() {
        try {
            Activity a;

            // The loop ends because finish() makes isFinishing() true, so the next getLastActivity
            // call removes that activity and moves on.
            a = getLastActivity(1);
            while (a != null) {
                a.finish();
                a = getLastActivity(1);
            }
        } catch (Exception e) {
        }
    }

    private static String processName;
    public static boolean isForeground;         // 程序是否在前台运行
    public static ReadWriteLock foregroundLock; // 程序是否在前台运行锁

    public static void atomicSetForeground(boolean foreground) {
        foregroundLock.writeLock().lock();
        try {
            // The write lock ensures a reader in atomicGetForeground never sees the flag
            // mid-update.
            if (isForeground != foreground)
                isForeground = foreground;
        } finally {
            foregroundLock.writeLock().unlock();
        }
    }

    public static boolean atomicGetForeground() {
        boolean foreground = false;
        foregroundLock.readLock().lock();
        try {
            foreground = isForeground;
        } finally {
            foregroundLock.readLock().unlock();
        }

        return foreground;
    }

    /**
     * Looks for the first running process whose name starts with the package name; foreground or
     * visible importance sets the flag true, any other importance, no match or no ActivityManager
     * sets it false.
     */
    public void isRunningForeground(Context context) {
        android.app.ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<android.app.ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
            for (android.app.ActivityManager.RunningAppProcessInfo appProcess : appList) {
                if (appProcess.processName.startsWith(processName)) {
                    //前台程序，后台程序的标识
                    if (appProcess.importance != android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                            appProcess.importance != android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                        // The process list is cleared before each exit path, so it is empty after
                        // the method returns.
                        if (appList.size() > 0)
                            appList.clear();

                        atomicSetForeground(false);
                        return;
                    }

                    if (appList.size() > 0)
                        appList.clear();

                    atomicSetForeground(true);
                    return;
                }
            }

            if (appList.size() > 0)
                appList.clear();

            atomicSetForeground(false);
        } else {
            atomicSetForeground(false);
        }
    }
}
