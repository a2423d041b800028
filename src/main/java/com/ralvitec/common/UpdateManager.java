/*
 * Offers the user an upgrade and, if accepted, downloads a new APK on a background thread while a
 * progress dialog is shown. The download thread reports progress, completion or failure to a
 * handler created in the constructor. That handler updates the progress bar, installs the file, or
 * re-offers the prompt so the user can retry. Before the installer is launched, the downloaded
 * package name and signing certificates must match the installed app, and a mismatching file is
 * deleted. The progress field is shared between the download thread and the handler, and the
 * static noticeDialog keeps prompts from stacking across instances.
 */
package com.ralvitec.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.example.thinkpad.jlhsapp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateManager {
    private final String updateMsg = "对不起，您的版本过低，请升级，如果自动升级失败，请先卸载再重新安装!";
    /**
     * Static so that every UpdateManager shares it. A second upgrade request while a prompt is
     * showing adds no new dialog.
     */
    private static Dialog noticeDialog = null;
    private Dialog downloadDialog;
    private Context mContext;
    private Boolean interceptFlag = false;
    private Thread downloadApkThread = null;

    private final String apkUrl = "http://downloads.example/app.apk";
    /**
     * Written by the download thread and read on the handler's thread when a DOWNLOAD_ING message
     * is processed, so the bar shows the latest value rather than the one at posting time.
     */
    private int progress = 0;
    private Handler mhandler;
    private final int DOWNLOAD_ING = 1;
    private final int DOWNLOAD_OVER = 2;
    private final int DOWNLOAD_FAIL = 3;
    private final String TAG = "版本升级";
    private ProgressBar mProgressBar;


    public UpdateManager(Context ctx) {
        // The no-argument Handler binds to the constructing thread's looper. The constructor must
        // therefore run on a thread with a Looper, and the dialog and progress bar updates happen
        // there.
        mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case DOWNLOAD_ING:
                        mProgressBar.setProgress(progress);
                        break;
                    case DOWNLOAD_OVER:
                        // The progress dialog is closed before the installer starts so that it
                        // does not stay over the install screen.
                        downloadDialog.dismiss();
                        installApk();
                        break;
                    case DOWNLOAD_FAIL:
                        // A failed download closes the progress dialog and offers the upgrade
                        // prompt again, so the user can retry.
                        downloadDialog.dismiss();
                        showNoticeDialog();
                        break;
                }
            }
        };

        mContext = ctx;
    }

    // 外部接口，更新客户端
    public void checkUpdate() {
        // An upgrade is always offered; no version comparison is made here.
        showNoticeDialog();
    }

    private void showNoticeDialog() {
        // If a prompt is already visible, nothing happens.
        if (noticeDialog != null && noticeDialog.isShowing()) {
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("版本升级");
            builder.setMessage(updateMsg);

            // 升级
            builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The prompt is closed before the download dialog opens, so only one dialog is
                    // on screen at a time.
                    noticeDialog.dismiss();
                    showDownloadDialog();
                }
            });

            noticeDialog = builder.create();
            noticeDialog.show();
        }
    }

    private void showDownloadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("软件升级");

        final LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.progress, null);
        // mProgressBar must be assigned before the download starts, because DOWNLOAD_ING messages
        // update it.
        mProgressBar = (ProgressBar)v.findViewById(R.id.updateProgress);

        builder.setView(v);

        downloadDialog = builder.create();
        downloadDialog.show();

        // The download starts only after the dialog is shown, so early progress messages have a
        // bar to update.
        downloadLatestVersionApk();

    }

    private Runnable downloadApkRunnable = new Runnable() {
        @Override
        public void run() {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                URL url = new URL(apkUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                int length = conn.getContentLength();
                is = conn.getInputStream();

                // mkdir creates only the last directory level of savePath, not any missing
                // parents.
                File file = new File(JlhsApp.savePath);
                if (!file.exists()) {
                    file.mkdir();
                }
                String saveFileName = JlhsApp.savePath + "客户端.apk";
                File ApkFile = new File(saveFileName);
                fos = new FileOutputStream(ApkFile);
                int count = 0;
                // Reads in 16 KiB chunks (1024 * 16 = 16384 bytes).
                byte buf[] = new byte[1024 * 16];
                do {
                    int numread = is.read(buf);
                    count += numread;
                    // Percentage done. For example, 500,000 bytes read of a 2,000,000-byte content
                    // length gives 0.25 * 100 = 25.
                    progress = (int) (((float) count / length) * 100);
                    //更新进度
                    mhandler.sendEmptyMessage(DOWNLOAD_ING);
                    // The progress message is sent before this end-of-stream check, so the last
                    // read also posts an update. DOWNLOAD_OVER is sent and the loop exits before
                    // anything is written for that read.
                    if (numread <= 0) {
                        //下载完成通知安装
                        mhandler.sendEmptyMessage(DOWNLOAD_OVER);
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (!interceptFlag);    //interceptFlag 置位时停止下载

            } catch (MalformedURLException e) {
                e.printStackTrace();
                mhandler.sendEmptyMessage(DOWNLOAD_FAIL);
            } catch (IOException e) {
                e.printStackTrace();
                mhandler.sendEmptyMessage(DOWNLOAD_FAIL);
            }catch(Exception e){
                e.printStackTrace();
                mhandler.sendEmptyMessage(DOWNLOAD_FAIL);
            } finally {
                // Both streams are closed here, on the normal path and after an exception.
                try {
                    if (is != null) is.close();
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    };

    /**
     * 下载apk
     */
    private void downloadLatestVersionApk() {
        // Each call starts a new thread running the shared runnable.
        downloadApkThread = new Thread(downloadApkRunnable);
        downloadApkThread.start();
    }

    /**
     * 安装apk
     */
    private void installApk() {
        String saveFileName = JlhsApp.savePath + "客户端.apk";
        File apkfile = new File(saveFileName);
        if (!apkfile.exists()) {
            return;
        }
        // A package that fails the check is removed, and the method returns without telling the
        // user.
        if (!isSignedLikeInstalledApp(apkfile)) {
            apkfile.delete();
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Opens the system installer with a file URI and the Android package archive MIME type.
        i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
                "application/vnd.android.package-archive");
        mContext.startActivity(i);
    }

    /**
     * 检查下载的apk与当前安装的客户端包名及签名是否一致
     */
    private boolean isSignedLikeInstalledApp(File apkFile) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
                return false;
            }
            if (!mContext.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            PackageInfo installedInfo = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            // The signatures are compared as sets, so order and duplicates do not matter.
            // Installed {A} and archive {A} match, while archive {A, B} does not.
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // This is thrown when the app's own package cannot be found; the APK is then treated
            // as a mismatch.
            return false;
        }
    }
}
