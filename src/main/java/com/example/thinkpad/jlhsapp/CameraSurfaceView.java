package com.example.thinkpad.jlhsapp;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralvitec.common.JlhsApp;
import com.ralvitec.packet.DbInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Camera preview of HomeworkCameraActivity. It owns the android.hardware.Camera: the camera is
 * opened and previewed when the surface is created and released when it is destroyed.
 * takePicture saves the JPEG as the page's original answer image (answerType 1) and hands the path
 * to HomeworkCameraActivity.commitHomework, which corrects and uploads it.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraSurfaceView";

    /**
     * Size of the corrected answer-card page in HomeworkOpencv. The picture size is chosen so the
     * photo is at least this large when possible.
     */
    private static final int CARD_WIDTH = 1044;
    private static final int CARD_HEIGHT = 1522;

    private static final int JPEG_QUALITY = 90;

    private SurfaceHolder mHolder;
    private Camera mCamera = null;
    private boolean isPreviewing = false;
    private boolean isTakingPicture = false;

    private HomeworkCameraActivity activity = null;

    // 0 = not set, 1 = homework, 2 = question paper (same values as the activity's processType)
    private int processType = 0;

    private long homeworkID;
    private long questionPaperID;

    private long userID;
    private int pageNO;

    public CameraSurfaceView(Context context) {
        super(context);
        init();
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public void setHomework(HomeworkCameraActivity pactivity, DbInterface.DbHomework phomework, DbInterface.DbHomeworkSubmit psubmit, long phomeworkID, long puserID, int ppageNO) {
        activity = pactivity;
        processType = 1;
        homeworkID = phomeworkID;
        userID = puserID;
        pageNO = ppageNO;
    }

    public void setQuestionPaper(HomeworkCameraActivity pactivity, DbInterface.DbQuestionPaper pquestionPaper, long pquestionPaperID, long puserID, int ppageNO) {
        activity = pactivity;
        processType = 2;
        questionPaperID = pquestionPaperID;
        userID = puserID;
        pageNO = ppageNO;
    }

    /**
     * Local file of the page's original photo (answerType 1), named like the other answer images
     * of the page: savePath + "homework/answer_&lt;homeworkID&gt;_&lt;userID&gt;_1_&lt;pageNO&gt;.jpg"
     * for homework and savePath + "homework/paperanswer_&lt;questionPaperID&gt;_&lt;userID&gt;_1_&lt;pageNO&gt;.jpg"
     * for a question paper (the corrected page is the same name with answerType 2). Returns null
     * when no context was set or the data directory is unknown.
     */
    public String getOriginalAnswerFile() {
        if (JlhsApp.savePath == null) {
            return null;
        }
        if (processType == 1) {
            return JlhsApp.savePath + "homework/answer_" + homeworkID + "_" + userID + "_" + 1 + "_" + pageNO + ".jpg";
        }
        else if (processType == 2) {
            return JlhsApp.savePath + "homework/paperanswer_" + questionPaperID + "_" + userID + "_" + 1 + "_" + pageNO + ".jpg";
        }
        return null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (mCamera == null || isTakingPicture) {
            return;
        }
        //预览界面变化时重新开始预览
        stopPreview();
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    protected void onDetachedFromWindow() {
        releaseCamera();
        super.onDetachedFromWindow();
    }

    /**
     * Opens the back camera and starts the preview unless a camera is already open. Returns false
     * when no camera could be opened (no camera, permission not granted yet, camera in use).
     */
    private boolean openCamera() {
        if (mCamera != null) {
            return true;
        }
        try {
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Log.e(TAG, "openCamera: " + e.getMessage());
            mCamera = null;
        }
        if (mCamera == null) {
            return false;
        }
        setCameraParameters();
        startPreview();
        return true;
    }

    private void setCameraParameters() {
        try {
            Camera.Parameters parameters = mCamera.getParameters();

            //照片格式JPEG
            List<Integer> formats = parameters.getSupportedPictureFormats();
            if (formats == null || formats.contains(ImageFormat.JPEG)) {
                parameters.setPictureFormat(ImageFormat.JPEG);
            }
            parameters.setJpegQuality(JPEG_QUALITY);

            Camera.Size pictureSize = choosePictureSize(parameters.getSupportedPictureSizes());
            if (pictureSize != null) {
                parameters.setPictureSize(pictureSize.width, pictureSize.height);

                Camera.Size previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes(), pictureSize);
                if (previewSize != null) {
                    parameters.setPreviewSize(previewSize.width, previewSize.height);
                }
            }

            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            mCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "setCameraParameters: " + e.getMessage());
        }

        try {
            // The back camera sensor is landscape; a portrait screen needs the preview turned.
            // The JPEG itself stays in sensor orientation, HomeworkOpencv turns it upright.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mCamera.setDisplayOrientation(90);
            }
            else {
                mCamera.setDisplayOrientation(0);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "setDisplayOrientation: " + e.getMessage());
        }
    }

    /**
     * The smallest size that covers the corrected page (1044×1522 in either orientation), or the
     * largest size when none does.
     */
    private Camera.Size choosePictureSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.size() == 0) {
            return null;
        }
        Camera.Size best = null;
        Camera.Size largest = null;
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            long area = (long) size.width * size.height;
            if (largest == null || area > (long) largest.width * largest.height) {
                largest = size;
            }
            int shortSide = Math.min(size.width, size.height);
            int longSide = Math.max(size.width, size.height);
            if (shortSide >= CARD_WIDTH && longSide >= CARD_HEIGHT) {
                if (best == null || area < (long) best.width * best.height) {
                    best = size;
                }
            }
        }
        return best != null ? best : largest;
    }

    /**
     * The largest preview size with (nearly) the picture's aspect ratio, or null to keep the
     * camera's default.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes, Camera.Size pictureSize) {
        if (sizes == null || sizes.size() == 0 || pictureSize.height == 0) {
            return null;
        }
        double ratio = (double) pictureSize.width / pictureSize.height;
        Camera.Size best = null;
        for (int i = 0; i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            if (size.height == 0) {
                continue;
            }
            double r = (double) size.width / size.height;
            if (Math.abs(r - ratio) > 0.05) {
                continue;
            }
            if (best == null || (long) size.width * size.height > (long) best.width * best.height) {
                best = size;
            }
        }
        return best;
    }

    private void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            isPreviewing = true;
        } catch (IOException e) {
            Log.e(TAG, "startPreview: " + e.getMessage());
            isPreviewing = false;
        } catch (RuntimeException e) {
            Log.e(TAG, "startPreview: " + e.getMessage());
            isPreviewing = false;
        }
    }

    private void stopPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopPreview: " + e.getMessage());
        }
        isPreviewing = false;
    }

    private void releaseCamera() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "releaseCamera: " + e.getMessage());
        }
        try {
            mCamera.release();
        } catch (RuntimeException e) {
            Log.e(TAG, "releaseCamera: " + e.getMessage());
        }
        mCamera = null;
        isPreviewing = false;
        isTakingPicture = false;
    }

    /**
     * Called through RectOnCamera.IAutoFocus when the preview is touched. Ignored while no
     * preview is running or a picture is being taken.
     */
    public void setAutoFocus() {
        if (mCamera == null || !isPreviewing || isTakingPicture) {
            return;
        }
        try {
            mCamera.autoFocus(mAutoFocusCallback);
        } catch (RuntimeException e) {
            Log.e(TAG, "setAutoFocus: " + e.getMessage());
        }
    }

    private final Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.d(TAG, "onAutoFocus: " + success);
        }
    };

    /**
     * The "拍照"/"上传答案" button. The camera is opened here if the surface callback could not
     * open it (for example because the permission was granted after the surface was created).
     * A second press while a picture is pending is ignored.
     */
    public void takePicture() {
        if (activity == null || processType == 0) {
            Log.e(TAG, "takePicture: setHomework/setQuestionPaper not called");
            return;
        }
        if (isTakingPicture) {
            return;
        }
        if (!openCamera()) {
            reportError("对不起,无法打开相机,作业无法进行拍照提交!",
                    "对不起,无法打开相机,无法进行拍照上传答案!");
            return;
        }
        if (!isPreviewing) {
            startPreview();
        }

        isTakingPicture = true;
        try {
            mCamera.takePicture(null, null, mJpegCallback);
        } catch (RuntimeException e) {
            Log.e(TAG, "takePicture: " + e.getMessage());
            isTakingPicture = false;
            isPreviewing = false;
            startPreview();
            reportError("对不起,拍照失败,请重新拍照交作业!",
                    "对不起,拍照失败,请重新拍照上传答案!");
        }
    }

    private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            isTakingPicture = false;

            //拍照后预览停止,重新开始预览;校正失败时界面不关闭,可以重新拍照
            isPreviewing = false;
            startPreview();

            if (data == null || data.length == 0) {
                Log.e(TAG, "onPictureTaken: no picture data");
                reportError("对不起,拍照失败,请重新拍照交作业!",
                        "对不起,拍照失败,请重新拍照上传答案!");
                return;
            }

            String originalAnswerFile = getOriginalAnswerFile();
            if (originalAnswerFile == null || !saveFile(originalAnswerFile, data)) {
                reportError("对不起,保存照片失败,请重新拍照交作业!",
                        "对不起,保存照片失败,请重新拍照上传答案!");
                return;
            }

            //校正并提交作业/上传答案
            activity.commitHomework(originalAnswerFile);
        }
    };

    private boolean saveFile(String fileName, byte[] data) {
        File file = new File(fileName);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "saveFile " + fileName + ": " + e.getMessage());
            //不留下不完整的照片
            file.delete();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Errors go to the activity the same way its MyHandler 401/411 messages do: the progress
     * dialog (if any) is closed, the reason is toasted and the screen stays open for another
     * photo. This runs on the UI thread (camera callbacks arrive on the thread that opened it).
     */
    private void reportError(String homeworkMsg, String questionPaperMsg) {
        if (activity == null) {
            return;
        }
        if (processType == 2) {
            activity.commitHomeworkError(questionPaperMsg);
        }
        else {
            activity.commitHomeworkError(homeworkMsg);
        }
    }
}
