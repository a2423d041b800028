/*
 * Turns a photographed answer-card page into stored positions and marked options, using OpenCV for
 * the image work and ZXing for QR codes. parseHomeworkQuestionCardPage and
 * parseQuestionPaperQuestionCardPage rotate a landscape photo upright, stretch it to 1044×1522,
 * find four corner markers and warp the page so those corners become the image corners. They write
 * the resized and warped images to disk, then call parseHomeworkAnswerCard or
 * parseQuestionPaperAnswerCard, which read both files back. That second stage checks the left and
 * right QR texts, pairs row markers found along the left edge with the card's layout lines, and,
 * while holding a write lock from Transaction, fills in each line's area and each option's
 * isSelected flag. Every stage returns an int code: negative on failure, 1 when some itemType 1 or
 * 2 item has no mark, and 0 otherwise. genCorrectQuestionAnswerBmp later draws marking symbols
 * onto the warped image at the stored positions.
 */
package com.ralvitec.packet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralvitec.common.CommFuncs;
import com.ralvitec.common.JlhsApp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Every method is static and works in the fixed 1044×1522 page frame set by imgwidth and
 * imgheight. An instance is created only to act as the enclosing object for StContourPoint.
 */
public class HomeworkOpencv {
    /**
     * Target page size in pixels for every resize and warp. Several offsets rest on it: the right
     * QR crop starts at 876 = 1044 − 168, and the row-marker strip is 60 wide and 1522 tall.
     */
    private static int imgwidth = 1044;
    private static int imgheight = 1522;
    /**
     * Height given to each detected row here, but never copied on: a row is read with its card
     * line's areaHeight, set to the gap to the next marker when that gap is under areaHeight + 20.
     */
    private static int lineHeight= 56;
    private static int highMultiple = 6;

    /**
     * A contour vertex together with its index (offset) in the approxPolyDP output, so the
     * x-sorted list built for many-sided contours can still name the original vertex in pPoint. It
     * is a non-static inner class, so each instance needs an enclosing HomeworkOpencv object.
     */
    public class StContourPoint{
        public int offset = 0;
        public double x=0;
        public double y=0;
    };

    /*
     * 解析二维码
     * @Param filename 图片名称
     * @return 成功返回二维码内容，否则返回null
     * */
    public static String scanningImage(String filename) {
        // Any failure, including an unreadable file, ends in one of the catch blocks, so the
        // method returns null instead of throwing.
        try {
            Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8"); //设置二维码内容的编码

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;//设置缩放比例，如果是2，那么画面就缩小一半

            // decodeFile returns null when the file can't be decoded. The getWidth call below then
            // throws NullPointerException, which the last catch turns into a null result.
            Bitmap scanBitmap = BitmapFactory.decodeFile(filename, options);
            // The whole bitmap is copied as packed ARGB ints, one per pixel in row order, which is
            // the input RGBLuminanceSource expects. A 168×168 crop gives 28224 values.
            int[] data = new int[scanBitmap.getWidth() * scanBitmap.getHeight()];
            scanBitmap.getPixels(data, 0, scanBitmap.getWidth(), 0, 0,
                    scanBitmap.getWidth(), scanBitmap.getHeight());
            RGBLuminanceSource rgbLuminanceSource = new RGBLuminanceSource(
                    scanBitmap.getWidth(), scanBitmap.getHeight(), data);
            // HybridBinarizer picks black and white levels per local block rather than with one
            // global threshold before the QR reader looks for finder patterns.
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
                    rgbLuminanceSource));

            QRCodeReader reader = new QRCodeReader();
            //获取结果
            Result result = reader.decode(binaryBitmap, hints);
            // The decoded payload is returned as is. The parse methods compare it with strings of
            // the form paperID_cardType_pageNO_left or _right.
            return result.getText();
        } catch (NotFoundException e) {
            e.printStackTrace();
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after one of the catch blocks has run.
        return null;
    }
    /**
     * Second stage of a homework page. Reads the resized original (originalAnswerFile) and the
     * warped page (adjustAnswerFile), both expected at 1044×1522; cornerPoint holds the corners
     * found in the original, ordered top-left, top-right, bottom-left, bottom-right. Returns -2 if
     * either image can't be read, -7 on a QR text mismatch, -5 if neither QR is readable, -1 if
     * the card page, answer card or answer entries are missing, and -6 on a row-count or spacing
     * mismatch. Otherwise it returns 1 if some itemType 1 or 2 item has no mark, else 0.
     */
    public static int parseHomeworkAnswerCard(String originalAnswerFile, String adjustAnswerFile, String adjustAnswerFileHigh, Point[] cornerPoint, final DbInterface.DbHomework homework, final DbInterface.DbHomeworkSubmit submit, final int pageNO)
    {
        // The original is needed only for the QR fallback crops and is released as soon as both QR
        // checks are done.
        Mat originalImg = Imgcodecs.imread(originalAnswerFile);
        if(originalImg.empty()) return -2;

        //判断adjustAnswerFile是否存在
        Mat srcImg = Imgcodecs.imread(adjustAnswerFile);
        if(srcImg.empty() )
        {
            originalImg.release();
            return -2;
        }


        // DbQuestionAnswerLine is an inner class of DbInterface, so di serves as the enclosing
        // instance for the row records built below with di.new.
        DbInterface di = new DbInterface();
        ArrayList<DbInterface.DbQuestionAnswerLine> answerLineList = new ArrayList<DbInterface.DbQuestionAnswerLine>();
        // Counts row markers that pass every filter. It always equals answerLineList.size(),
        // because each counted marker is inserted into the list exactly once.
        int questionCardAnswerLines = 0;
        String qrcodefilename;
        //1.判断二维码
        int qrcodeerrorCount = 0;
        //左二维码
        Mat qrcodeImg;
        String tempqrcode;
        // The left QR is read from the top-left 168×168 square of the warped page. The warp maps
        // corner 0 to (0,0), and the fallback below crops the same square starting at that corner
        // in the original.
        qrcodeImg = srcImg.submat( new Rect(0,0,168,168));
        // The crop goes through a file because scanningImage takes a path. The name is fixed, so
        // each call overwrites the file left by the previous one.
        qrcodefilename = JlhsApp.savePath+"homework/leftQrcodeImg.jpg";
        Imgcodecs.imwrite(qrcodefilename,qrcodeImg);
        tempqrcode = HomeworkOpencv.scanningImage(qrcodefilename);
        qrcodeImg.release();
        // Fallback when the warped crop gave no text: try the unwarped image before counting this
        // side as failed.
        if( tempqrcode ==null)
        {
            // Same-size square starting at the top-left corner point. When called from
            // parseHomeworkQuestionCardPage, originalAnswerFile holds the resized page written
            // there, so the cornerPoint coordinates match this image. The rectangle has to lie
            // inside the image for submat.
            qrcodeImg = originalImg.submat( new Rect((int) cornerPoint[0].x,(int) cornerPoint[0].y,168,168));
            qrcodefilename = JlhsApp.savePath+"homework/originalleftQrcodeImg.jpg";
            Imgcodecs.imwrite(qrcodefilename,qrcodeImg);
            tempqrcode = HomeworkOpencv.scanningImage(qrcodefilename);
            qrcodeImg.release();
            if( tempqrcode ==null)
            {
                qrcodeerrorCount++;
            }
            else
            {
                // Expected payload, e.g. questionPaperID 12, cardType 3, page 2 gives 12_3_2_left.
                // Any other text returns -7.
                String leftQrcode =  homework.questionPaperID+"_"+ homework.questionCard.cardType +"_"+pageNO+"_left";
                if( !tempqrcode.equals(leftQrcode) )
                {
                    originalImg.release();
                    srcImg.release();
                    return -7;
                }
            }
        }
        else
        {
            String leftQrcode =  homework.questionPaperID+"_"+ homework.questionCard.cardType +"_"+pageNO+"_left";
            if( !tempqrcode.equals(leftQrcode) )
            {
                originalImg.release();
                srcImg.release();
                return -7;
            }
        }
        // Kept for the -5 log message below.
        String scannedLeftQrcode = tempqrcode;

        //右二维码
        qrcodeImg = srcImg.submat( new Rect(876,0,168,168));
        qrcodefilename = JlhsApp.savePath+"homework/rightQrcodeImg.jpg";
        Imgcodecs.imwrite(qrcodefilename,qrcodeImg);
        tempqrcode = HomeworkOpencv.scanningImage(qrcodefilename);
        qrcodeImg.release();
        if( tempqrcode ==null)
        {
            // The fallback crop ends at the top-right corner point. With cornerPoint[1].x = 1000
            // it spans x 832 to 1000.
            qrcodeImg = originalImg.submat( new Rect((int) (cornerPoint[1].x-168),(int) cornerPoint[1].y,168,168));
            qrcodefilename = JlhsApp.savePath+"homework/originalrightQrcodeImg.jpg";
            Imgcodecs.imwrite(qrcodefilename,qrcodeImg);
            tempqrcode = HomeworkOpencv.scanningImage(qrcodefilename);
            qrcodeImg.release();
            if( tempqrcode ==null)
            {
                qrcodeerrorCount++;
            }
            else {
                String rightQrcode = homework.questionPaperID + "_" + homework.questionCard.cardType + "_" + pageNO + "_right";
                if (!tempqrcode.equals(rightQrcode)) {
                    originalImg.release();
                    srcImg.release();
                    return -7;
                }
            }
        }
        else
        {
            String rightQrcode = homework.questionPaperID+"_"+ homework.questionCard.cardType +"_"+pageNO+"_right";
            if( !tempqrcode.equals(rightQrcode) )
            {
                originalImg.release();
                srcImg.release();
                return -7;
            }
        }

        // Both QR checks are finished, so the original image is no longer needed; only srcImg
        // stays open from here on.
        originalImg.release();
        // -5 needs both sides unreadable. One readable side with matching text is enough to
        // continue.
        if( qrcodeerrorCount == 2 )
        {
            srcImg.release();
            System.out.println("####STEP qrcode error:"+scannedLeftQrcode+","+tempqrcode);
            return -5;
        }

        // Row markers are looked for only in a 60-pixel-wide strip along the left edge of the
        // warped page, over its full height.
        int tempAreaWidth = 60;
        Rect qRect = new Rect(0,0,tempAreaWidth,imgheight);
        Mat tmpleftimg = srcImg.submat(qRect);

        Mat graytmpleftImg = new Mat(tmpleftimg.rows(), tmpleftimg.cols(), CvType.CV_8UC1);
        Mat binarytmpleftImg = new Mat(tmpleftimg.rows(), tmpleftimg.cols(), CvType.CV_8UC1);
        // Despite its name, this is adaptiveThreshold's maxValue: pixels that pass the test become
        // 255.
        int method = 255;
        int blockSize = 25;
        double constantC = 10;
        Imgproc.cvtColor(tmpleftimg, graytmpleftImg, Imgproc.COLOR_BGR2GRAY);
        // THRESH_BINARY_INV sets pixels at or below their Gaussian-weighted 25×25 neighbourhood
        // mean minus 10 to 255, so dark ink becomes the foreground that findContours traces.
        Imgproc.adaptiveThreshold(graytmpleftImg, binarytmpleftImg, method, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, blockSize, constantC);

        List<MatOfPoint> contoures = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        // RETR_TREE also returns inner contours, such as the inside edge of a hollow box. Each one
        // goes through the same filters, and the hierarchy is not consulted.
        Imgproc.findContours(binarytmpleftImg,contoures,hierarchy,Imgproc.RETR_TREE,Imgproc.CHAIN_APPROX_SIMPLE);
        // approxPoint is kept index-aligned with contoures, so both can be released together in
        // one loop afterwards.
        List<MatOfPoint2f> approxPoint = new ArrayList<MatOfPoint2f>();
        for(int aa=0;aa<contoures.size();aa++)
        {
            MatOfPoint2f noMatOfPoint = new MatOfPoint2f();
            approxPoint.add(noMatOfPoint);
        }

        for( int index=0;index<contoures.size();index++)
        {
            MatOfPoint2f mp = new MatOfPoint2f();
            contoures.get(index).convertTo(mp, CvType.CV_32FC2);
            // An epsilon of 12 pixels removes wiggles up to that size from the closed outline, so
            // a printed square reduces to its four corners.
            Imgproc.approxPolyDP(mp, approxPoint.get(index), 12.0, true);
            mp.release();
            // Only four-vertex polygons can be row markers.
            if( approxPoint.get(index).total() != 4)
            {
                continue;
            }


            // 求取轮廓的面积 若其小于一定值 认为是干扰信息
            double area = Imgproc.contourArea(contoures.get(index));
            // Accepted areas are 700 to 1100 square pixels, roughly a 26- to 33-pixel square on
            // the 1044-wide page.
            if( area < 700 ) continue;
            if( area >1100 ) continue;

            double arrayX[] = new double[4];
            double arrayY[] = new double[4];
            for(int aa=0;aa<4;aa++)
            {
                arrayX[aa] = 0;
                arrayY[aa] = 0;
            }
            // pPoint holds the four vertices in approxPolyDP order. Only their x values are sorted
            // below, into arrayX.
            Point[] pPoint = approxPoint.get(index).toArray();


            // Insertion sort of the four x values. For example, vertex x values 10, 40, 41, 11
            // give arrayX = 10, 11, 40, 41: the 11 is slotted in at index 1 after 40 and 41 shift
            // right.
            arrayX[0] = pPoint[0].x;
            arrayY[0] = pPoint[0].y;
            for(int aa=1;aa<4;aa++)
            {
                boolean boooo = false;
                for(int bb=0;bb<aa;bb++)
                {
                    if( arrayX[bb]>pPoint[aa].x)
                    {
                        boooo=true;
                        for(int cc=aa;cc>bb;cc--)
                        {
                            arrayX[cc] = arrayX[cc-1];
                        }
                        arrayX[bb] = pPoint[aa].x;
                        break;
                    }
                }
                if(!boooo)
                {
                    arrayX[aa] = pPoint[aa].x;
                }
            }

            // firstPoint is the index of a vertex with the smallest x; on equal x values the
            // lowest index wins.
            int firstPoint =0;
            if(  pPoint[0].x == arrayX[0] )
            {
                firstPoint = 0;
            }
            else if( pPoint[1].x == arrayX[0] )
            {
                firstPoint = 1;
            }
            else if( pPoint[2].x == arrayX[0] )
            {
                firstPoint = 2;
            }
            else
            {
                firstPoint = 3;
            }

            // secPoint is the vertex with the second-smallest x. It skips firstPoint, so a tie
            // such as two vertices at x = 10 still yields two different indices; when no earlier
            // index matches, 3 is taken.
            int secPoint=0;
            if(  pPoint[0].x == arrayX[1] && firstPoint!=0)
            {
                secPoint = 0;
            }
            else if( pPoint[1].x == arrayX[1] && firstPoint!=1)
            {
                secPoint = 1;
            }
            else if( pPoint[2].x == arrayX[1] && firstPoint!=2)
            {
                secPoint = 2;
            }
            else
            {
                secPoint = 3;
            }

            // thirdPoint and fourPoint repeat this for the two largest x values. With vertices
            // (10,300), (40,302), (41,330), (11,328) the result is first = 0, sec = 3, third = 1,
            // four = 2.
            int thirdPoint=0;
            if(  pPoint[0].x == arrayX[2])
            {
                thirdPoint = 0;
            }
            else if( pPoint[1].x == arrayX[2] )
            {
                thirdPoint = 1;
            }
            else if( pPoint[2].x == arrayX[2] )
            {
                thirdPoint = 2;
            }
            else
            {
                thirdPoint = 3;
            }

            int fourPoint=0;
            if(  pPoint[0].x == arrayX[3] && thirdPoint!=0)
            {
                fourPoint = 0;
            }
            else if( pPoint[1].x == arrayX[3] && thirdPoint!=1)
            {
                fourPoint = 1;
            }
            else if( pPoint[2].x == arrayX[3] && thirdPoint!=2)
            {
                fourPoint = 2;
            }
            else
            {
                fourPoint = 3;
            }
            int tmpPoint ;
            // Within each side pair the upper vertex (smaller y) comes first, giving first =
            // top-left, sec = bottom-left, third = top-right, four = bottom-right. In the example
            // no swap happens, since 300 < 328 and 302 < 330.
            if( pPoint[firstPoint].y>pPoint[secPoint].y  )
            {
                tmpPoint = firstPoint;
                firstPoint = secPoint;
                secPoint = tmpPoint;
            }
            if( pPoint[thirdPoint].y>pPoint[fourPoint].y  )
            {
                tmpPoint = thirdPoint;
                thirdPoint = fourPoint;
                fourPoint = tmpPoint;
            }
            // A marker counts as a row only if its top-left vertex lies 4 to 22 pixels from the
            // left edge and at y from 200 to below 1450. This excludes the top 200 pixels, where
            // the 168-pixel QR squares lie.
            if(    pPoint[firstPoint].x >=4 && pPoint[firstPoint].x <=22
                    && pPoint[firstPoint].y >=200 && pPoint[firstPoint].y <1450 )
            {
                questionCardAnswerLines++;
                DbInterface.DbQuestionAnswerLine pageanswerLine = di.new DbQuestionAnswerLine();
                // The row crop starts 10 pixels left of the marker, clamped at 0: a marker at x 8
                // gives left 0, and one at x 18 gives 8.
                pageanswerLine.realAreaLeft = (int) ( pPoint[firstPoint].x -10);
                if( pageanswerLine.realAreaLeft < 0 ) pageanswerLine.realAreaLeft = 0;
                pageanswerLine.realAreaTop = (int)pPoint[firstPoint].y;
                pageanswerLine.realAreaWidth = imgwidth;
                pageanswerLine.realAreaHeight = HomeworkOpencv.lineHeight;
                // answerLineList is kept sorted by realAreaTop. A new row is appended when its top
                // is not above the last one; otherwise it is inserted before the first entry at or
                // below it. For example, tops 300 and 500 plus a new 400 give 300, 400, 500.
                if( answerLineList.size() ==0 )
                {
                    answerLineList.add(pageanswerLine);
                }
                else
                {
                    if( answerLineList.get(answerLineList.size()-1).realAreaTop>pageanswerLine.realAreaTop )
                    {
                        for ( int j=0;j<answerLineList.size();j++)
                        {
                            if( answerLineList.get(j).realAreaTop>=pageanswerLine.realAreaTop )
                            {
                                answerLineList.add(j,pageanswerLine);
                                break;
                            }
                        }
                    }
                    else
                    {
                        answerLineList.add(pageanswerLine);
                    }
                }
            }

        }



        // Mat data lives in native memory, so every contour and approximation is released
        // explicitly.
        for( int index=0;index<contoures.size();index++)
        {
            contoures.get(index).release();
            approxPoint.get(index).release();
        }
        hierarchy.release();
        graytmpleftImg.release();
        binarytmpleftImg.release();
        tmpleftimg.release();

        // The write lock guards the shared homework and submit records edited from here on. Each
        // return below unlocks it before leaving.
        Transaction.homeworkLock.writeLock().lock();
        DbInterface.DbQuestionCardPage questionCardPage = null;
        // Finds this page's layout record by pageNO; the first match is used.
        for( int i=0;i<homework.questionCard.questionCardPageList.size();i++)
        {
            if( homework.questionCard.questionCardPageList.get(i).pageNO == pageNO )
            {
                questionCardPage = homework.questionCard.questionCardPageList.get(i);
                break;
            }
        }
        if( questionCardPage==null ) {
            srcImg.release();
            Transaction.homeworkLock.writeLock().unlock();
            System.out.println("####STEP 找不到家庭作业答题卡答题页信息");
            return -1;
        }
        // The number of detected row markers must equal the card page's answerLines, since rows
        // are paired with layout lines by position. Otherwise -6 is returned.
        if( questionCardAnswerLines != questionCardPage.answerLines ) {
            srcImg.release();
            Transaction.homeworkLock.writeLock().unlock();
            System.out.println("####STEP 行数不一致:"+questionCardAnswerLines+","+questionCardPage.answerLines);
            return -6;
        }
        DbInterface.DbHomeworkAnswerCard homeworkAnswerCard = null;
        // Called while the write lock is held. Afterwards submit.answerCardList is expected to
        // hold an entry for pageNO, which the loop below looks up.
        DbInterface.generateHomeworkAnswerCardWithoutLock(homework,submit,pageNO);
        for( int i=0;i<submit.answerCardList.size();i++) {
            if( submit.answerCardList.get(i).pageNO == pageNO )
            {
                homeworkAnswerCard = submit.answerCardList.get(i);
                break;
            }
        }
        if( homeworkAnswerCard==null ) {
            srcImg.release();
            Transaction.homeworkLock.writeLock().unlock();
            System.out.println("####STEP 还没有生成答题卡答题信息");
            return -1;
        }
        // The answer card needs both an answerType 1 and an answerType 2 entry. Type 1 gets the
        // original photo path and type 2 the warped one, and every matching entry is updated, not
        // just the first.
        boolean boooo1 = false;
        boolean boooo2 = false;
        for( int i=0;i<homeworkAnswerCard.questionAnswerList.size();i++) {
            DbInterface.DbQuestionAnswer questionAnswer = homeworkAnswerCard.questionAnswerList.get(i);
            if( questionAnswer.answerType == 1 ){
                questionAnswer.localFile = originalAnswerFile;
                boooo1 = true;
            }
            else
            if( questionAnswer.answerType == 2 ){
                questionAnswer.localFile = adjustAnswerFile;
                boooo2 = true;
            }
        }
        if( !boooo1 || !boooo2 ) {
            srcImg.release();
            Transaction.homeworkLock.writeLock().unlock();
            System.out.println("####STEP 还没有生成答题卡答题信息1");
            return -1;
        }
        // Detected rows, sorted top to bottom, are paired by index with the card's layout lines,
        // so the i-th marker from the top belongs to the i-th layout line.
        for( int i=0;i<answerLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine = homeworkAnswerCard.questionAnserLineList.get(i);
            DbInterface.DbQuestionAnswerLine pageanswerLine = answerLineList.get(i);
            answerLine.realAreaLeft = pageanswerLine.realAreaLeft;
            answerLine.realAreaTop = pageanswerLine.realAreaTop;
            // Width runs from the crop's left edge to the right edge of the page: left 8 gives
            // 1044 − 8 = 1036.
            answerLine.realAreaWidth = pageanswerLine.realAreaWidth-pageanswerLine.realAreaLeft;

            // itemType 1–2 lines and 3–4 lines get the same spacing check and height adjustment;
            // only 1 and 2 are scanned for marks later.
            if( answerLine.itemType==1|| answerLine.itemType==2) {
                if( i<answerLineList.size() -1 )   {
                    // For every row except the last, a gap under 30 pixels to the next marker
                    // returns -6. For example, tops 300 and 325 fail, while 300 and 330 pass.
                    if( answerLineList.get(i+1).realAreaTop - pageanswerLine.realAreaTop <30) {
                        srcImg.release();
                        Transaction.homeworkLock.writeLock().unlock();
                        System.out.println("####STEP 行数不正确1");
                        return -6;
                    }
                    // When the gap to the next marker is under the line's height + 20, the height
                    // becomes that gap. Example: with areaHeight 56, a gap of 50 gives 50 and a gap of
                    // 70 gives 70, while a gap of 76 or more leaves 56. The last row keeps its
                    // height.
                    if( answerLineList.get(i+1).realAreaTop - pageanswerLine.realAreaTop < answerLine.realAreaHeight+20)     {
                        answerLine.realAreaHeight = answerLineList.get(i+1).realAreaTop - pageanswerLine.realAreaTop;
                    }
                }
            }
            else
            if( answerLine.itemType==3 || answerLine.itemType==4) {
                if( i<answerLineList.size() -1 ) {
                    if( answerLineList.get(i+1).realAreaTop - pageanswerLine.realAreaTop <30){
                        srcImg.release();
                        Transaction.homeworkLock.writeLock().unlock();
                        System.out.println("####STEP 行数不正确2");
                        return -6;
                    }
                    if( answerLineList.get(i+1).realAreaTop - pageanswerLine.realAreaTop < answerLine.realAreaHeight+20)      {
                        answerLine.realAreaHeight = answerLineList.get(i+1).realAreaTop - pageanswerLine.realAreaTop;
                    }
                }
            }

        }
        // Converts every item and option of every layout line into coordinates inside that line's
        // crop. x shifts left by a third of the crop's left offset, and y is rebuilt from the line
        // height.
        for( int i=0;i<homeworkAnswerCard.questionAnserLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine = homeworkAnswerCard.questionAnserLineList.get(i);

            for ( int j=0;j<answerLine.questionAnserItemList.size();j++) {
                DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                // realAreaLeft is an int, so the shift uses integer division: left 8 shifts by 2,
                // and left 2 shifts by 0.
                answerItem.realAreaLeft -= answerLine.realAreaLeft/3;
                // Items start at the top of the row crop and span its full height.
                answerItem.realAreaTop = 0;
                answerItem.realAreaWidth -= answerLine.realAreaLeft/3;
                answerItem.realAreaHeight = answerLine.realAreaHeight;

                for ( int k=0;k<answerItem.questionAnserSelectList.size();k++) {
                    DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                    answerSelect.realAreaCenterX -= answerLine.realAreaLeft/3;
                    // Option centres sit halfway down the row, using integer division: heights 56
                    // and 57 both give 28.
                    answerSelect.realAreaCenterY = answerLine.realAreaHeight/2;
                }
            }
        }


        Mat areaImg;
        Mat areaBinaryImg;
        Mat areaGrayImg;
        // Mark detection. Each itemType 1 or 2 line is cropped from the warped page and
        // thresholded, and its small closed contours are tested against every option centre.
        for( int i=0;i<homeworkAnswerCard.questionAnserLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine = homeworkAnswerCard.questionAnserLineList.get(i);
            if( answerLine.itemType==1|| answerLine.itemType==2) {
                //行数据处理
                for ( int j=0;j<answerLine.questionAnserItemList.size();j++) {
                    DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                    // Flags are cleared first, so the result reflects only this scan.
                    answerItem.isSelected = 0;
                    for ( int k=0;k<answerItem.questionAnserSelectList.size();k++) {
                        DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                        answerSelect.isSelected = 0;
                    }
                }
                // The crop uses the row's left, top, width and height. A row with top 300 and
                // height 56 covers y 300 to 355.
                qRect = new Rect(answerLine.realAreaLeft,answerLine.realAreaTop,answerLine.realAreaWidth,answerLine.realAreaHeight);
                areaImg = srcImg.submat(qRect);

                //进行二值化，先转为灰度
                areaGrayImg = new Mat(areaImg.rows(), areaImg.cols(), CvType.CV_8UC1);
                areaBinaryImg = new Mat(areaImg.rows(), areaImg.cols(), CvType.CV_8UC1);
                method = 255;
                blockSize = 25;
                constantC = 10;
                Imgproc.cvtColor(areaImg, areaGrayImg, Imgproc.COLOR_BGR2GRAY);
                // Same threshold settings as the marker strip, now applied to this row only.
                Imgproc.adaptiveThreshold(areaGrayImg, areaBinaryImg, method, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, blockSize, constantC);

                // The lists are reused for each row; hierarchy gets a new Mat because the previous
                // one was released.
                contoures.clear();
                hierarchy = new Mat();
                Imgproc.findContours(areaBinaryImg,contoures,hierarchy,Imgproc.RETR_TREE,Imgproc.CHAIN_APPROX_SIMPLE);
                approxPoint.clear();
                // approxPoint is refilled so it stays index-aligned with the new contours.
                for(int aa=0;aa<contoures.size();aa++)
                {
                    MatOfPoint2f noMatOfPoint = new MatOfPoint2f();
                    approxPoint.add(noMatOfPoint);
                }
                for( int ii=0;ii<contoures.size();ii++)
                {
                    MatOfPoint2f mp = new MatOfPoint2f();
                    contoures.get(ii).convertTo(mp, CvType.CV_32FC2);
                    // A finer epsilon of 6 pixels keeps more vertices than the marker search does.
                    Imgproc.approxPolyDP(mp, approxPoint.get(ii), 6.0, true);
                    // Contours that reduce to fewer than four vertices are skipped; mp is released
                    // on each early exit.
                    if( approxPoint.get(ii).total() < 4) {
                        mp.release();
                        continue;
                    }
                    double area = Imgproc.contourArea(contoures.get(ii));
                    //处理点
                    Point tmp;
                    // Accepted mark areas run from 200 up to, but not including, 500 square
                    // pixels, roughly a 14- to 22-pixel square.
                    if (area < 200 || area >= 500) {
                        mp.release();
                        continue;
                    }
                    // The contour is compared with every option of every item in this line. mp is
                    // the contour itself in float form, not its approximation.
                    for (int j = 0; j < answerLine.questionAnserItemList.size(); j++) {
                        DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                        for ( int k=0;k<answerItem.questionAnserSelectList.size();k++) {
                            DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);

                            tmp = new Point(answerSelect.realAreaCenterX,answerSelect.realAreaCenterY);
                            // With measureDist true, pointPolygonTest returns a signed distance:
                            // positive inside, zero on the edge, negative outside. So >= 0 means
                            // the probe point is covered.
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                // break leaves the option loop. Once one option of an item matches
                                // this contour, that item's later options are not tested against
                                // it; other items still are, and other contours can mark further
                                // options.
                                break;
                            }
                            // If the centre misses, up to 20 more probes are tried: y offsets −5,
                            // +5, −10, +10, −15, +15 in this column, then the same seven y
                            // positions at x − 4 and at x + 4. Together they span 9 by 31 pixels
                            // around the centre.
                            tmp = new Point(answerSelect.realAreaCenterX,answerSelect.realAreaCenterY-5);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX,answerSelect.realAreaCenterY+5);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX,answerSelect.realAreaCenterY-10);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX,answerSelect.realAreaCenterY+10);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX,answerSelect.realAreaCenterY-15);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX,answerSelect.realAreaCenterY+15);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }


                            // Second column of probes, 4 pixels left of the centre, in the same y
                            // order: 0, −5, +5, −10, +10, −15, +15.
                            tmp = new Point(answerSelect.realAreaCenterX-4,answerSelect.realAreaCenterY);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX-4,answerSelect.realAreaCenterY-5);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX-4,answerSelect.realAreaCenterY+5);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX-4,answerSelect.realAreaCenterY-10);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX-4,answerSelect.realAreaCenterY+10);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX-4,answerSelect.realAreaCenterY-15);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX-4,answerSelect.realAreaCenterY+15);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }

                            // Third column, 4 pixels right of the centre. The first probe inside
                            // the contour marks the option and its item.
                            tmp = new Point(answerSelect.realAreaCenterX+4,answerSelect.realAreaCenterY);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX+4,answerSelect.realAreaCenterY-5);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX+4,answerSelect.realAreaCenterY+5);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX+4,answerSelect.realAreaCenterY-10);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX+4,answerSelect.realAreaCenterY+10);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX+4,answerSelect.realAreaCenterY-15);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }
                            tmp = new Point(answerSelect.realAreaCenterX+4,answerSelect.realAreaCenterY+15);
                            if(Imgproc.pointPolygonTest(mp,tmp, true) >=0) {
                                answerSelect.isSelected = 1;
                                answerItem.isSelected = 1;
                                break;
                            }

                        }
                    }

                    // mp was created for this contour and is released here on the normal path.
                    mp.release();
                }
                for( int ii=0;ii<contoures.size();ii++)
                {
                    contoures.get(ii).release();
                    approxPoint.get(ii).release();
                }

                // hierarchy, both thresholded images and the row's submat header are released
                // before the next row.
                hierarchy.release();
                areaBinaryImg.release();
                areaGrayImg.release();
                areaImg.release();
            }
        }

        // noStandAnswer becomes true when any itemType 1 or 2 item ends with no recognised option,
        // and it decides whether 1 is returned.
        boolean noStandAnswer = false;
        for( int i=0;i<homeworkAnswerCard.questionAnserLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine = homeworkAnswerCard.questionAnserLineList.get(i);
            if( answerLine.itemType==1) {
                for ( int j=0;j<answerLine.questionAnserItemList.size();j++) {
                    DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                    boolean boooo = false;
                    // Logs each item's detected options to standard output; several options may be
                    // printed for one item.
                    System.out.print("!!!!####STEP "+"第"+answerItem.itemSeq+"题答案:");
                    for ( int k=0;k<answerItem.questionAnserSelectList.size();k++) {
                        DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                        if( answerSelect.isSelected == 1){
                            // selectSeq 1 to 7 print as A to G. A marked option with any other
                            // selectSeq is neither printed nor counted, so an item whose only mark
                            // has selectSeq 8 is reported as unanswered.
                            if( answerSelect.selectSeq==1 )
                            {
                                System.out.print("A");
                                boooo = true;
                            }
                            else if( answerSelect.selectSeq==2 )
                            {
                                System.out.print("B");
                                boooo = true;
                            }
                            else if( answerSelect.selectSeq==3 )
                            {
                                System.out.print("C");
                                boooo = true;
                            }
                            else if( answerSelect.selectSeq==4 )
                            {
                                System.out.print("D");
                                boooo = true;
                            }
                            else if( answerSelect.selectSeq==5 )
                            {
                                System.out.print("E");
                                boooo = true;
                            }
                            else if( answerSelect.selectSeq==6 )
                            {
                                System.out.print("F");
                                boooo = true;
                            }
                            else if( answerSelect.selectSeq==7 )
                            {
                                System.out.print("G");
                                boooo = true;
                            }
                        }
                    }
                    // An unmarked item prints a note and sets noStandAnswer, but processing
                    // continues through all lines.
                    if( !boooo ) {
                        noStandAnswer = true;
                        System.out.println("该题未做选择");
                    }
                    else
                        System.out.println();
                 }
            }
            else
            if( answerLine.itemType==2) {
                for ( int j=0;j<answerLine.questionAnserItemList.size();j++) {
                    DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                    boolean boooo = false;
                    System.out.print("!!!!####STEP "+"第"+answerItem.itemSeq+"题答案:");
                    for ( int k=0;k<answerItem.questionAnserSelectList.size();k++) {
                        DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                        if( answerSelect.isSelected == 1){
                            if( answerSelect.selectSeq==1 )
                            {
                                System.out.print("对");
                                boooo = true;
                            }
                            else if( answerSelect.selectSeq==2 )
                            {
                                System.out.print("错");
                                boooo = true;
                            }
                        }
                    }
                    if( !boooo ){
                        noStandAnswer = true;
                        System.out.println("该题未做判断");
                    }
                    else
                        System.out.println();
                }
            }
        }

        // Unlocked only after every flag has been written.
        Transaction.homeworkLock.writeLock().unlock();
        srcImg.release();
        // Returns 1 when at least one item was unanswered, and 0 when every itemType 1 or 2 item
        // has a recognised mark.
        return noStandAnswer?1:0;

    }
    /**
     * First stage of a homework page: read the photo, rotate and resize it, locate four corner
     * markers, warp the page, save the files, then call parseHomeworkAnswerCard and return its
     * code. Returns -2 if the photo can't be read and -4 if a corner is not found. On success the
     * photo file is overwritten with the resized 1044×1522 page.
     */
    public static int parseHomeworkQuestionCardPage(String originalAnswerFile, final DbInterface.DbHomework homework, final DbInterface.DbHomeworkSubmit submit, final int pageNO)
    {
        Mat srcImg1 = null;
        // Tolerances for replacing an already found corner candidate: the branches that use them
        // allow at most 80 pixels of horizontal shift or 20 of vertical shift.
        int imgxOffset = 80;
        int imgyOffset = 20;
        Mat srcImg = Imgcodecs.imread(originalAnswerFile);
        if( srcImg.empty() ) return -2;
        //判断旋转角度
        Mat srcImg2 ;
        // A landscape photo (more columns than rows) is turned upright by transposing and then
        // flipping around the vertical axis, a 90-degree clockwise turn. A 4000-wide, 3000-tall
        // photo becomes 3000 wide and 4000 tall.
        if( srcImg.cols() > srcImg.rows() ) {
            srcImg1 = new Mat();
            srcImg2 = new Mat();
            Core.transpose(srcImg,srcImg1);
            Core.flip(srcImg1,srcImg2,1);
        }
        else
        {
            // The clone gives srcImg2 its own buffer, so both branches can release it the same
            // way.
            srcImg2 = srcImg.clone();
        }

        //缩放到1044*1522

        Mat adjustImg = new Mat(imgheight, imgwidth, srcImg.type());
        // Resized to exactly 1044 by 1522 whatever the photo's aspect ratio.
        Imgproc.resize( srcImg2, adjustImg, new Size(imgwidth,imgheight));

        //进行二值化，先转为灰度
        Mat grayImg = new Mat(adjustImg.rows(), adjustImg.cols(), CvType.CV_8UC1);
        Mat binaryImg = new Mat(adjustImg.rows(), adjustImg.cols(), CvType.CV_8UC1);
        int method = 255;
        int blockSize = 25;
        double k = 10;
        Imgproc.cvtColor(adjustImg, grayImg, Imgproc.COLOR_BGR2GRAY);
        // Same inverted adaptive threshold as in the answer-card stage, now over the whole page.
        Imgproc.adaptiveThreshold(grayImg, binaryImg, method, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, blockSize, k);

        List<MatOfPoint> contoures = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(binaryImg,contoures,hierarchy,Imgproc.RETR_TREE,Imgproc.CHAIN_APPROX_SIMPLE);
        List<MatOfPoint2f> approxPoint = new ArrayList<MatOfPoint2f>();

        // approxPoint holds one output buffer per contour, at the same index.
        for(int aa=0;aa<contoures.size();aa++)
        {
            MatOfPoint2f noMatOfPoint = new MatOfPoint2f();
            approxPoint.add(noMatOfPoint);
        }

        double line1;
        double line2;
        double per;
        // Corner slots in order: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, matching
        // the destination points of the warp below.
        Point[] cornerPoint = new Point[4];
        for(int aa=0;aa<cornerPoint.length;aa++)
        {
            cornerPoint[aa] = new Point();
        }
        // 2000 lies outside both dimensions of the 1044×1522 page, so it marks a slot as not yet
        // found.
        cornerPoint[0].x = 2000;
        cornerPoint[0].y = 2000;
        cornerPoint[1].x = 2000;
        cornerPoint[1].y = 2000;
        cornerPoint[2].x = 2000;
        cornerPoint[2].y = 2000;
        cornerPoint[3].x = 2000;
        cornerPoint[3].y = 2000;


        // Each contour is classified as a large bar (area 20000 or more) or a small marker (area
        // under 3000). The top corners come from bars, the bottom corners from small markers, and
        // other sizes are ignored.
        for( int index=0;index<contoures.size();index++)
        {
            MatOfPoint2f mp = new MatOfPoint2f();
            contoures.get(index).convertTo(mp, CvType.CV_32FC2);
            // Same 12-pixel epsilon as the row-marker search.
            Imgproc.approxPolyDP(mp, approxPoint.get(index), 12.0, true);
            mp.release();
            if( approxPoint.get(index).total()<4) continue;

            // 求取轮廓的面积 若其小于一定值 认为是干扰信息
            double area = Imgproc.contourArea(contoures.get(index));

            // Only contours from 600 up to 200000 square pixels go on, about a 25-pixel square up
            // to a 447-pixel one.
            if( area < 600 ) continue;
            if( area > 200000 ) continue;

            // Large contours are kept with up to 50 approximated vertices, small ones only with
            // exactly four. So only a large contour can reach the many-vertex branch below.
            if( area >= 20000 && approxPoint.get(index).total() >50) continue;
            if( area < 20000 && approxPoint.get(index).total() !=4) continue;

            double arrayX[] = new double[4];
            double arrayY[] = new double[4];
            for(int aa=0;aa<4;aa++)
            {
                arrayX[aa] = 0;
                arrayY[aa] = 0;
            }
            Point[] pPoint = approxPoint.get(index).toArray();
            int firstPoint =0;
            int secPoint=0;
            int thirdPoint=0;
            int fourPoint=0;
            int tmpPoint ;

            // Many-vertex contour: corners are picked from an x-sorted copy of the vertices
            // instead of assuming four.
            if( approxPoint.get(index).total() !=4) {
                ArrayList<StContourPoint> tmpPointList = new ArrayList<StContourPoint>();

                // Needed only as the enclosing instance for creating StContourPoint objects.
                HomeworkOpencv enclosing = new HomeworkOpencv();
                // minx starts at -1, meaning unset. maxx starts at 0, which is below any real x on
                // the page except 0 itself.
                double maxx = 0;
                double minx = -1;
                for (int j = 0; j < approxPoint.get(index).total(); j++) {
                    StContourPoint vertex = enclosing.new StContourPoint();
                    vertex.offset = j;
                    vertex.x = pPoint[j].x;
                    vertex.y = pPoint[j].y;
                    if (maxx < pPoint[j].x) maxx = pPoint[j].x;
                    if (minx == -1 || minx > pPoint[j].x) minx = pPoint[j].x;

                    // tmpPointList is kept sorted by x ascending; each vertex is inserted before
                    // the first entry with a greater x.
                    if (tmpPointList.size() == 0) {
                        tmpPointList.add(vertex);
                    } else {
                        boolean inserted = false;
                        for (int b = 0; b < tmpPointList.size(); b++) {
                            StContourPoint b1 = tmpPointList.get(b);
                            if (b1.x > vertex.x) {
                                tmpPointList.add(b, vertex);
                                inserted = true;
                                break;
                            } else if (b1.x == vertex.x) {
                                boolean insertedAmongTies = false;
                                for (int c = b; c < tmpPointList.size(); c++) {
                                    StContourPoint c1 = tmpPointList.get(c);
                                    if (c1.x > vertex.x || c1.y > vertex.y) {
                                        tmpPointList.add(c, vertex);
                                        insertedAmongTies = true;
                                        break;
                                    }
                                }
                                if (!insertedAmongTies)
                                    tmpPointList.add(vertex);
                                inserted = true;
                                break;
                            }
                        }
                        if (!inserted)
                            tmpPointList.add(vertex);
                    }
                }

                // Top-left corner: start from the leftmost vertex and, among vertices within 10
                // pixels of minx, move to a higher one when the step is more vertical than
                // horizontal. With (3,400), (6,120), (9,118), (40,110): (6,120) is taken (dx 3, dy
                // 280), (9,118) is not (dx 3, dy 2), and x 40 ends the scan.
                firstPoint = tmpPointList.get(0).offset;
                arrayX[0] = tmpPointList.get(0).x;
                arrayY[0] = tmpPointList.get(0).y;
                StContourPoint cp;
                for (int j = 1; j < tmpPointList.size(); j++) {
                    cp = tmpPointList.get(j);
                    // The list is x-sorted, so the first vertex more than 10 pixels right of minx
                    // ends the search.
                    if ((cp.x - minx) > 10) break;
                    if (arrayY[0] > cp.y) {
                        double t1 = Math.abs(cp.x - arrayX[0]);
                        double t2 = Math.abs(arrayY[0] - cp.y);
                        if (t1 < t2) {
                            firstPoint = cp.offset;
                            arrayX[0] = cp.x;
                            arrayY[0] = cp.y;
                        }
                    }
                }
                // Bottom-left corner: the same walk from the leftmost vertex, now moving only to
                // lower vertices.
                secPoint = tmpPointList.get(0).offset;
                arrayX[1] = tmpPointList.get(0).x;
                arrayY[1] = tmpPointList.get(0).y;
                for (int j = 1; j < tmpPointList.size(); j++) {
                    cp = tmpPointList.get(j);
                    if ((cp.x - minx) > 10) break;
                    if (arrayY[1] < cp.y) {
                        double t1 = Math.abs(cp.x - arrayX[1]);
                        double t2 = Math.abs(arrayY[1] - cp.y);
                        if (t1 < t2) {
                            secPoint = cp.offset;
                            arrayX[1] = cp.x;
                            arrayY[1] = cp.y;
                        }
                    }
                }

                // Top-right corner: the same walk backwards from the rightmost vertex, limited to
                // vertices within 10 pixels of maxx, moving to higher ones.
                thirdPoint = tmpPointList.get(tmpPointList.size() - 1).offset;
                arrayX[2] = tmpPointList.get(tmpPointList.size() - 1).x;
                arrayY[2] = tmpPointList.get(tmpPointList.size() - 1).y;
                for (int j = tmpPointList.size() - 2; j >= 0; j--) {
                    cp = tmpPointList.get(j);
                    if ((maxx - cp.x) > 10) break;
                    if (arrayY[2] > cp.y) {
                        double t1 = Math.abs(cp.x - arrayX[2]);
                        double t2 = Math.abs(arrayY[2] - cp.y);
                        if (t1 < t2) {
                            thirdPoint = cp.offset;
                            arrayX[2] = cp.x;
                            arrayY[2] = cp.y;
                        }
                    }
                }
                // Bottom-right corner: walks back from the rightmost vertex, moving only to lower
                // vertices, again when the step is more vertical than horizontal.
                fourPoint = tmpPointList.get(tmpPointList.size() - 1).offset;
                arrayX[3] = tmpPointList.get(tmpPointList.size() - 1).x;
                arrayY[3] = tmpPointList.get(tmpPointList.size() - 1).y;
                for (int j = tmpPointList.size() - 2; j >= 0; j--) {
                    cp = tmpPointList.get(j);
                    if ((maxx - cp.x) > 10) break;
                    if (arrayY[3] < cp.y) {
                        double t1 = Math.abs(cp.x - arrayX[3]);
                        double t2 = Math.abs(arrayY[3] - cp.y);
                        if (t1 < t2) {
                            fourPoint = cp.offset;
                            arrayX[3] = cp.x;
                            arrayY[3] = cp.y;
                        }
                    }
                }
                tmpPointList.clear();
            }
            else {
                // Exact quadrilateral: the same x-sort and pairing used for the row markers,
                // giving first = top-left, sec = bottom-left, third = top-right, four =
                // bottom-right.
                arrayX[0] = pPoint[0].x;
                arrayY[0] = pPoint[0].y;
                for (int aa = 1; aa < 4; aa++) {
                    boolean boooo = false;
                    for (int bb = 0; bb < aa; bb++) {
                        if (arrayX[bb] > pPoint[aa].x) {
                            boooo = true;
                            for (int cc = aa; cc > bb; cc--) {
                                arrayX[cc] = arrayX[cc - 1];
                            }
                            arrayX[bb] = pPoint[aa].x;
                            break;
                        }
                    }
                    if (!boooo) {
                        arrayX[aa] = pPoint[aa].x;
                    }
                }


                if (pPoint[0].x == arrayX[0]) {
                    firstPoint = 0;
                } else if (pPoint[1].x == arrayX[0]) {
                    firstPoint = 1;
                } else if (pPoint[2].x == arrayX[0]) {
                    firstPoint = 2;
                } else {
                    firstPoint = 3;
                }


                if (pPoint[0].x == arrayX[1] && firstPoint != 0) {
                    secPoint = 0;
                } else if (pPoint[1].x == arrayX[1] && firstPoint != 1) {
                    secPoint = 1;
                } else if (pPoint[2].x == arrayX[1] && firstPoint != 2) {
                    secPoint = 2;
                } else {
                    secPoint = 3;
                }


                if (pPoint[0].x == arrayX[2]) {
                    thirdPoint = 0;
                } else if (pPoint[1].x == arrayX[2]) {
                    thirdPoint = 1;
                } else if (pPoint[2].x == arrayX[2]) {
                    thirdPoint = 2;
                } else {
                    thirdPoint = 3;
                }


                if (pPoint[0].x == arrayX[3] && thirdPoint != 0) {
                    fourPoint = 0;
                } else if (pPoint[1].x == arrayX[3] && thirdPoint != 1) {
                    fourPoint = 1;
                } else if (pPoint[2].x == arrayX[3] && thirdPoint != 2) {
                    fourPoint = 2;
                } else {
                    fourPoint = 3;
                }

                // Puts the upper vertex of each side pair first.
                if (pPoint[firstPoint].y > pPoint[secPoint].y) {
                    tmpPoint = firstPoint;
                    firstPoint = secPoint;
                    secPoint = tmpPoint;
                }
                if (pPoint[thirdPoint].y > pPoint[fourPoint].y) {
                    tmpPoint = thirdPoint;
                    thirdPoint = fourPoint;
                    fourPoint = tmpPoint;
                }

            }

            // Large bar: line1 is its left edge (top-left to bottom-left), line2 is the diagonal
            // from top-left to bottom-right, and their ratio measures elongation.
            if( area >= 20000) {
                line1 = Math.sqrt((pPoint[secPoint].y - pPoint[firstPoint].y) * (pPoint[secPoint].y - pPoint[firstPoint].y) + (pPoint[secPoint].x - pPoint[firstPoint].x) * (pPoint[secPoint].x - pPoint[firstPoint].x));
                line2 = Math.sqrt((pPoint[fourPoint].y - pPoint[firstPoint].y) * (pPoint[fourPoint].y - pPoint[firstPoint].y) + (pPoint[fourPoint].x - pPoint[firstPoint].x) * (pPoint[fourPoint].x - pPoint[firstPoint].x));
                per = line2 / line1;
                // A ratio of 4 to 8 accepts wide, flat bars. A 400×60 bar has a left edge of 60
                // and a diagonal of √(400²+60²) ≈ 404.5, ratio ≈ 6.7; a square gives about 1.41
                // and is rejected.
                if( per >=4 && per <= 8){
                    // A bar whose top-left vertex lies in the top-left 300×300 region is a
                    // candidate for corner 0.
                    if( pPoint[firstPoint].x<300 && pPoint[firstPoint].y< 300 ){
                        // The first candidate is taken as is.
                        if( cornerPoint[0].x == 2000 &&   cornerPoint[0].y == 2000 ){
                            cornerPoint[0].x = pPoint[firstPoint].x;
                            cornerPoint[0].y = pPoint[firstPoint].y;
                        }
                        else{
                            // A candidate up and to the left of the current corner, or equal to
                            // it, always replaces it.
                            if(cornerPoint[0].x>=pPoint[firstPoint].x && cornerPoint[0].y>=pPoint[firstPoint].y){
                                cornerPoint[0].x = pPoint[firstPoint].x;
                                cornerPoint[0].y = pPoint[firstPoint].y;
                            }
                            else if( cornerPoint[0].x<=pPoint[firstPoint].x && cornerPoint[0].y>=pPoint[firstPoint].y){
                                // Candidate to the right but higher: it replaces the corner only
                                // if the x shift is under 80 and smaller than the y shift. With
                                // current (50,40), (55,20) wins (5 < 20), while (60,30) does not
                                // (10 is not under 10).
                                double t1 = Math.abs(cornerPoint[0].x - pPoint[firstPoint].x);
                                double t2 = Math.abs(cornerPoint[0].y - pPoint[firstPoint].y);
                                if( t1<imgxOffset && t1<t2 ){
                                    cornerPoint[0].x = pPoint[firstPoint].x;
                                    cornerPoint[0].y = pPoint[firstPoint].y;
                                }
                            }
                            else if( cornerPoint[0].x>=pPoint[firstPoint].x && cornerPoint[0].y<=pPoint[firstPoint].y){
                                // Candidate to the left but lower: it replaces the corner only if
                                // the y shift is under 20 and smaller than the x shift. With
                                // current (50,40), (30,45) wins (5 < 20), while (45,52) does not
                                // (12 is not below 5).
                                double t1 = Math.abs(cornerPoint[0].x - pPoint[firstPoint].x);
                                double t2 = Math.abs(cornerPoint[0].y - pPoint[firstPoint].y);
                                if( t2<imgyOffset && t1>t2 ){
                                    cornerPoint[0].x = pPoint[firstPoint].x;
                                    cornerPoint[0].y = pPoint[firstPoint].y;
                                }
                            }
                        }
                    }
                    // The bar's top-right vertex, if right of x 800 and above y 300, is a
                    // candidate for corner 1. One bar can feed both top corners.
                    if( pPoint[thirdPoint].x >800 && pPoint[thirdPoint].y<300){
                        if( cornerPoint[1].x == 2000 &&   cornerPoint[1].y == 2000 ){
                            cornerPoint[1].x = pPoint[thirdPoint].x;
                            cornerPoint[1].y = pPoint[thirdPoint].y;
                        }
                        else{
                            // Mirrored rules for corner 1. Up and to the right always wins; left
                            // but higher needs an x shift under 80 and below the y shift; right
                            // but lower needs a y shift under 20 and below the x shift.
                            if(cornerPoint[1].x<=pPoint[thirdPoint].x && cornerPoint[1].y>=pPoint[thirdPoint].y){
                                cornerPoint[1].x = pPoint[thirdPoint].x;
                                cornerPoint[1].y = pPoint[thirdPoint].y;
                            }
                            else if( cornerPoint[1].x>=pPoint[thirdPoint].x && cornerPoint[1].y>=pPoint[thirdPoint].y){
                                double t1 = Math.abs(cornerPoint[1].x - pPoint[thirdPoint].x);
                                double t2 = Math.abs(cornerPoint[1].y - pPoint[thirdPoint].y);
                                if( t1<imgxOffset && t1<t2 ){
                                    cornerPoint[1].x = pPoint[thirdPoint].x;
                                    cornerPoint[1].y = pPoint[thirdPoint].y;
                                }
                            }
                            else if( cornerPoint[1].x<=pPoint[thirdPoint].x && cornerPoint[1].y<=pPoint[thirdPoint].y){
                                double t1 = Math.abs(cornerPoint[1].x - pPoint[thirdPoint].x);
                                double t2 = Math.abs(cornerPoint[1].y - pPoint[thirdPoint].y);
                                if( t2<imgyOffset && t1>t2 ){
                                    cornerPoint[1].x = pPoint[thirdPoint].x;
                                    cornerPoint[1].y = pPoint[thirdPoint].y;
                                }
                            }
                        }
                    }
                }
            }
            else
            if( area < 3000 )
            {
                // Small marker (area 600 to under 3000, exactly four vertices): the same edge and
                // diagonal lengths, now requiring a near-square shape.
                line1 = Math.sqrt((pPoint[secPoint].y - pPoint[firstPoint].y) * (pPoint[secPoint].y - pPoint[firstPoint].y) + (pPoint[secPoint].x - pPoint[firstPoint].x) * (pPoint[secPoint].x - pPoint[firstPoint].x));
                line2 = Math.sqrt((pPoint[fourPoint].y - pPoint[firstPoint].y) * (pPoint[fourPoint].y - pPoint[firstPoint].y) + (pPoint[fourPoint].x - pPoint[firstPoint].x) * (pPoint[fourPoint].x - pPoint[firstPoint].x));
                per = line2/line1;
                    // A ratio of 0.5 to 2 passes: a 40×40 square gives a diagonal of 56.6 over an
                    // edge of 40, about 1.41.
                    if( per >=0.5 && per <= 2){
                    // The marker's bottom-left vertex, if left of x 300 and below y 800, is a
                    // candidate for corner 2.
                    if( pPoint[secPoint].x<300 && pPoint[secPoint].y> 800 ){
                        if( cornerPoint[2].x == 2000 &&   cornerPoint[2].y == 2000 ){
                            cornerPoint[2].x = pPoint[secPoint].x;
                            cornerPoint[2].y = pPoint[secPoint].y;
                        }
                        else{
                            // Corner 2 rules. Down and to the left always wins; left but higher
                            // needs a y shift under 20 and below the x shift; right but lower
                            // needs an x shift under 80 and below the y shift.
                            if(cornerPoint[2].x>=pPoint[secPoint].x && cornerPoint[2].y<=pPoint[secPoint].y){
                                cornerPoint[2].x = pPoint[secPoint].x;
                                cornerPoint[2].y = pPoint[secPoint].y;
                            }
                            else if( cornerPoint[2].x>=pPoint[secPoint].x && cornerPoint[2].y>=pPoint[secPoint].y){
                                double t1 = Math.abs(cornerPoint[2].x - pPoint[secPoint].x);
                                double t2 = Math.abs(cornerPoint[2].y - pPoint[secPoint].y);
                                if( t2<imgyOffset && t1>t2 ){
                                    cornerPoint[2].x = pPoint[secPoint].x;
                                    cornerPoint[2].y = pPoint[secPoint].y;
                                }
                            }
                            else if( cornerPoint[2].x<=pPoint[secPoint].x && cornerPoint[2].y<=pPoint[secPoint].y){
                                double t1 = Math.abs(cornerPoint[2].x - pPoint[secPoint].x);
                                double t2 = Math.abs(cornerPoint[2].y - pPoint[secPoint].y);
                                if( t1<imgxOffset && t1<t2 ){
                                    cornerPoint[2].x = pPoint[secPoint].x;
                                    cornerPoint[2].y = pPoint[secPoint].y;
                                }
                            }
                        }
                    }
                    // The marker's bottom-right vertex, if right of x 800 and below y 800, is a
                    // candidate for corner 3.
                    if( pPoint[fourPoint].x >800 && pPoint[fourPoint].y> 800){
                        if( cornerPoint[3].x == 2000 &&   cornerPoint[3].y == 2000 ){
                            cornerPoint[3].x = pPoint[fourPoint].x;
                            cornerPoint[3].y = pPoint[fourPoint].y;
                        }
                        else{
                            // Corner 3 rules. Down and to the right always wins; right but higher
                            // needs a y shift under 20 and below the x shift; left but lower needs
                            // an x shift under 80 and below the y shift.
                            if(cornerPoint[3].x<=pPoint[fourPoint].x && cornerPoint[3].y<=pPoint[fourPoint].y){
                                cornerPoint[3].x = pPoint[fourPoint].x;
                                cornerPoint[3].y = pPoint[fourPoint].y;
                            }
                            else if( cornerPoint[3].x<=pPoint[fourPoint].x && cornerPoint[3].y>=pPoint[fourPoint].y){
                                double t1 = Math.abs(cornerPoint[3].x - pPoint[fourPoint].x);
                                double t2 = Math.abs(cornerPoint[3].y - pPoint[fourPoint].y);
                                if( t2<imgyOffset && t1>t2 ){
                                    cornerPoint[3].x = pPoint[fourPoint].x;
                                    cornerPoint[3].y = pPoint[fourPoint].y;
                                }
                            }
                            else if( cornerPoint[3].x>=pPoint[fourPoint].x && cornerPoint[3].y<=pPoint[fourPoint].y){
                                double t1 = Math.abs(cornerPoint[3].x - pPoint[fourPoint].x);
                                double t2 = Math.abs(cornerPoint[3].y - pPoint[fourPoint].y);
                                if( t1<imgxOffset && t1<t2 ){
                                    cornerPoint[3].x = pPoint[fourPoint].x;
                                    cornerPoint[3].y = pPoint[fourPoint].y;
                                }
                            }
                        }
                    }
                }

            }
        }

        String adjustAnswerFile ;
        String adjustAnswerFileHigh;

        // All four slots must have moved off the 2000 placeholder in both coordinates; otherwise
        // the page is rejected with -4.
        if( cornerPoint[0].x!=2000 && cornerPoint[0].y!=2000 && cornerPoint[1].x!=2000 && cornerPoint[1].y!=2000 && cornerPoint[2].x!=2000 && cornerPoint[2].y!=2000 && cornerPoint[3].x!=2000 && cornerPoint[3].y!=2000  ){
            MatOfPoint2f srcPoints  = new MatOfPoint2f();
            MatOfPoint2f dstPoints  = new MatOfPoint2f();
            // warpDst has the page size and the photo's pixel type.
            Mat warpDst = new Mat(imgheight, imgwidth, srcImg.type());
            List<Point> pointList=new ArrayList<Point>();
            // Destinations are the image corners in slot order, e.g. top-right at (1043,0) and
            // bottom-right at (1043,1521).
            pointList.add(new Point(0,0));
            pointList.add(new Point((warpDst.cols()-1),0));
            pointList.add(new Point(0,warpDst.rows()-1));
            pointList.add(new Point((warpDst.cols()-1),warpDst.rows()-1));


            srcPoints.fromArray(cornerPoint);
            dstPoints.fromList(pointList);

            // Calculate the homography matrix.
            Mat transmtx = Calib3d.findHomography(srcPoints,dstPoints);
            // The warp applies the homography from the four corner pairs, so each found corner
            // lands on its image corner; pixels are sampled bilinearly.
            Imgproc.warpPerspective(adjustImg, warpDst, transmtx, new Size((double)warpDst.cols(),(double)warpDst.rows()),Imgproc.INTER_LINEAR);
            // Only the path is built here, and it is passed on to parseHomeworkAnswerCard.
            adjustAnswerFileHigh = JlhsApp.savePath+"homework/tempHigh.jpg";
            // Name of the warped-page file. For example, homeworkID 7, userID 42 and page 1 give
            // answer_7_42_2_1.jpg in the homework folder under JlhsApp.savePath.
            adjustAnswerFile = JlhsApp.savePath+"homework/answer_"+ homework.homeworkID +"_"+ submit.userID +"_"+ 2+"_"+pageNO+".jpg";
            // An empty parameter list lets imwrite use its default JPEG quality.
            List<Integer> compressionParamsList = new ArrayList<Integer>();
            MatOfInt compressionParams = new MatOfInt();
            compressionParams.fromList(compressionParamsList);
            Imgcodecs.imwrite(adjustAnswerFile,warpDst,compressionParams);
            // The photo file is overwritten with the resized, unwarped page. This way the
            // cornerPoint coordinates match it when parseHomeworkAnswerCard reads it back for the
            // QR fallback.
            Imgcodecs.imwrite(originalAnswerFile,adjustImg,compressionParams);


            srcPoints.release();
            dstPoints.release();


            // Cleanup on the success path: every native buffer is released before the second stage
            // reopens the written files.
            for(int a1=0;a1<contoures.size();a1++)
            {
                contoures.get(a1).release();
                approxPoint.get(a1).release();
            }
            hierarchy.release();
            transmtx.release();
            warpDst.release();
            srcImg.release();
            if( srcImg1!=null ) {
                srcImg1.release();
            }
            srcImg2.release();
            grayImg.release();
            binaryImg.release();
            adjustImg.release();
        }
        else{
            // Logs all four slots, so the ones still at 2000 show which corners were not found.
            System.out.println("####ERROR at parseHomeworkQuestionCardPage 找不到点:"+cornerPoint[0].x+","+cornerPoint[0].y+";"+cornerPoint[1].x+","+cornerPoint[1].y+";"+cornerPoint[2].x+","+cornerPoint[2].y+";"+cornerPoint[3].x+","+cornerPoint[3].y);
            for(int a1=0;a1<contoures.size();a1++)
            {
                contoures.get(a1).release();
                approxPoint.get(a1).release();
            }
            hierarchy.release();
            srcImg.release();
            if( srcImg1!=null ) {
                srcImg1.release();
            }
            srcImg2.release();
            grayImg.release();
            binaryImg.release();
            adjustImg.release();

            // -4: at least one corner marker was not found.
            return -4;
        }
        // The second stage reads both files back from disk.
        int res = parseHomeworkAnswerCard( originalAnswerFile,adjustAnswerFile,adjustAnswerFileHigh,cornerPoint, homework, submit, pageNO);
       // On 0 or 1 both files are re-encoded as JPEG at quality 30. On other codes they keep the
       // encoding written above.
       if( res==0 ||res==1 ) {
           List<Integer> compressionParamsList = new ArrayList<Integer>();
           compressionParamsList.add(Imgcodecs.IMWRITE_JPEG_QUALITY);
           compressionParamsList.add(30);
           MatOfInt compressionParams = new MatOfInt();
           compressionParams.fromList(compressionParamsList);
           // srcImg was released above, so the variable is reused for the re-read copy.
           srcImg = Imgcodecs.imread(originalAnswerFile);
           if( !srcImg.empty() ) {
               Imgcodecs.imwrite(originalAnswerFile, srcImg, compressionParams);
               srcImg.release();
           }
           adjustImg  = Imgcodecs.imread(adjustAnswerFile);
           if( !adjustImg.empty() ) {
               Imgcodecs.imwrite(adjustAnswerFile, adjustImg, compressionParams);
               adjustImg.release();
           }
       }

        // Codes from parseHomeworkAnswerCard pass through unchanged.
        return res;
    }


    /**
     * Question-paper counterpart of parseHomeworkAnswerCard. It runs the same QR, row-marker and
     * mark detection, but works on questionPaper.answerCardList under
     * Transaction.myquestionPaperLock, needs only an answerType 2 entry, and prints no log on its
     * -1 and -6 returns. Its return codes have the same meanings.
     */
    public static int parseQuestionPaperAnswerCard(String originalAnswerFile, String adjustAnswerFile, Point[] cornerPoint, final DbInterface.DbQuestionPaper questionPaper, final int pageNO)
    {
        Mat originalImg = Imgcodecs.imread(originalAnswerFile);
        if(originalImg.empty()) return -2;

        //判断adjustAnswerFile是否存在
        Mat srcImg = Imgcodecs.imread(adjustAnswerFile);
        if(srcImg.empty() )
        {
            originalImg.release();
            return -2;
        }


        DbInterface di = new DbInterface();
        ArrayList<DbInterface.DbQuestionAnswerLine> answerLineList = new ArrayList<DbInterface.DbQuestionAnswerLine>();
        int questionCardAnswerLines = 0;
        String qrcodefilename;
        //1.判断二维码
        int qrcodeerrorCount = 0;
        //左二维码
        Mat qrcodeImg;
        String tempqrcode;
        // Left QR check as in parseHomeworkAnswerCard: the warped crop first, then the original
        // crop at corner 0.
        qrcodeImg = srcImg.submat( new Rect(0,0,168,168));
        qrcodefilename = JlhsApp.savePath+"homework/leftQrcodeImg.jpg";
        Imgcodecs.imwrite(qrcodefilename,qrcodeImg);
        tempqrcode = HomeworkOpencv.scanningImage(qrcodefilename);
        qrcodeImg.release();
        if( tempqrcode ==null)
        {
            qrcodeImg = originalImg.submat( new Rect((int) cornerPoint[0].x,(int) cornerPoint[0].y,168,168));
            qrcodefilename = JlhsApp.savePath+"homework/originalleftQrcodeImg.jpg";
            Imgcodecs.imwrite(qrcodefilename,qrcodeImg);
            tempqrcode = HomeworkOpencv.scanningImage(qrcodefilename);
            qrcodeImg.release();
            if( tempqrcode ==null)
            {
                qrcodeerrorCount++;
            }
            else
            {
                // The expected text uses questionPaper's ID and card type, e.g. 12_3_2_left for
                // paper 12, card type 3, page 2.
                String leftQrcode =  questionPaper.questionPaperID +"_"+ questionPaper.questionCard.cardType +"_"+pageNO+"_left";
                if( !tempqrcode.equals(leftQrcode) )
                {
                    originalImg.release();
                    srcImg.release();
                    return -7;
                }
            }
        }
        else
        {
            String leftQrcode = questionPaper.questionPaperID +"_"+ questionPaper.questionCard.cardType +"_"+pageNO+"_left";
            if( !tempqrcode.equals(leftQrcode) )
            {
                originalImg.release();
                srcImg.release();
                return -7;
            }
        }
        String scannedLeftQrcode = tempqrcode;

        //右二维码
        qrcodeImg = srcImg.submat( new Rect(876,0,168,168));
        // Right QR crop at x 876, so it ends at the page's right edge; the fallback crop ends at
        // the top-right corner point.
        qrcodefilename = JlhsApp.savePath+"homework/rightQrcodeImg.jpg";
        Imgcodecs.imwrite(qrcodefilename,qrcodeImg);
        tempqrcode = HomeworkOpencv.scanningImage(qrcodefilename);
        qrcodeImg.release();
        if( tempqrcode ==null)
        {
            qrcodeImg = originalImg.submat( new Rect((int) (cornerPoint[1].x-168),(int) cornerPoint[1].y,168,168));
            qrcodefilename = JlhsApp.savePath+"homework/originalrightQrcodeImg.jpg";
            Imgcodecs.imwrite(qrcodefilename,qrcodeImg);
            tempqrcode = HomeworkOpencv.scanningImage(qrcodefilename);
            qrcodeImg.release();
            if( tempqrcode ==null)
            {
                qrcodeerrorCount++;
            }
            else {
                String rightQrcode = questionPaper.questionPaperID + "_" + questionPaper.questionCard.cardType + "_" + pageNO + "_right";
                if (!tempqrcode.equals(rightQrcode)) {
                    originalImg.release();
                    srcImg.release();
                    return -7;
                }
            }
        }
        else
        {
            String rightQrcode = questionPaper.questionPaperID +"_"+ questionPaper.questionCard.cardType +"_"+pageNO+"_right";
            if( !tempqrcode.equals(rightQrcode) )
            {
                originalImg.release();
                srcImg.release();
                return -7;
            }
        }

        originalImg.release();
        // -5 only when neither side produced any text.
        if( qrcodeerrorCount == 2 )
        {
            srcImg.release();
            System.out.println("####STEP qrcode error:"+scannedLeftQrcode+","+tempqrcode);
            return -5;
        }

        // Row markers: the same 60-pixel left strip, filters and sorted insertion as in
        // parseHomeworkAnswerCard.
        int tempAreaWidth = 60;
        Rect qRect = new Rect(0,0,tempAreaWidth,imgheight);
        Mat tmpleftimg = srcImg.submat(qRect);

        Mat graytmpleftImg = new Mat(tmpleftimg.rows(), tmpleftimg.cols(), CvType.CV_8UC1);
        Mat binarytmpleftImg = new Mat(tmpleftimg.rows(), tmpleftimg.cols(), CvType.CV_8UC1);
        int method = 255;
        int blockSize = 25;
        double constantC = 10;
        Imgproc.cvtColor(tmpleftimg, graytmpleftImg, Imgproc.COLOR_BGR2GRAY);
        Imgproc.adaptiveThreshold(graytmpleftImg, binarytmpleftImg, method, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, blockSize, constantC);

        List<MatOfPoint> contoures = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        Imgproc.findContours(binarytmpleftImg,contoures,hierarchy,Imgproc.RETR_TREE,Imgproc.CHAIN_APPROX_SIMPLE);
        List<MatOfPoint2f> approxPoint = new ArrayList<MatOfPoint2f>();
        for(int aa=0;aa<contoures.size();aa++)
        {
            MatOfPoint2f noMatOfPoint = new MatOfPoint2f();
            approxPoint.add(noMatOfPoint);
        }

        for( int index=0;index<contoures.size();index++)
        {
            MatOfPoint2f mp = new MatOfPoint2f();
            contoures.get(index).convertTo(mp, CvType.CV_32FC2);
            // Epsilon 12 reduces marker outlines to four vertices; only quadrilaterals of 700 to
            // 1100 square pixels go on.
            Imgproc.approxPolyDP(mp, approxPoint.get(index), 12.0, true);
            mp.release();
            if( approxPoint.get(index).total() != 4)
            {
                continue;
            }


            // 求取轮廓的面积 若其小于一定值 认为是干扰信息
            double area = Imgproc.contourArea(contoures.get(index));
            if( area < 700 ) continue;
            if( area >1100 ) continue;

            double arrayX[] = new double[4];
            double arrayY[] = new double[4];
            for(int aa=0;aa<4;aa++)
            {
                arrayX[aa] = 0;
                arrayY[aa] = 0;
            }
            Point[] pPoint = approxPoint.get(index).toArray();


            arrayX[0] = pPoint[0].x;
            arrayY[0] = pPoint[0].y;
            for(int aa=1;aa<4;aa++)
            {
                boolean boooo = false;
                for(int bb=0;bb<aa;bb++)
                {
                    if( arrayX[bb]>pPoint[aa].x)
                    {
                        boooo=true;
                        for(int cc=aa;cc>bb;cc--)
                        {
                            arrayX[cc] = arrayX[cc-1];
                        }
                        arrayX[bb] = pPoint[aa].x;
                        break;
                    }
                }
                if(!boooo)
                {
                    arrayX[aa] = pPoint[aa].x;
                }
            }

            int firstPoint =0;
            if(  pPoint[0].x == arrayX[0] )
            {
                firstPoint = 0;
            }
            else if( pPoint[1].x == arrayX[0] )
            {
                firstPoint = 1;
            }
            else if( pPoint[2].x == arrayX[0] )
            {
                firstPoint = 2;
            }
            else
            {
                firstPoint = 3;
            }

            int secPoint=0;
            if(  pPoint[0].x == arrayX[1] && firstPoint!=0)
            {
                secPoint = 0;
            }
            else if( pPoint[1].x == arrayX[1] && firstPoint!=1)
            {
                secPoint = 1;
            }
            else if( pPoint[2].x == arrayX[1] && firstPoint!=2)
            {
                secPoint = 2;
            }
            else
            {
                secPoint = 3;
            }

            int thirdPoint=0;
            if(  pPoint[0].x == arrayX[2])
            {
                thirdPoint = 0;
            }
            else if( pPoint[1].x == arrayX[2] )
            {
                thirdPoint = 1;
            }
            else if( pPoint[2].x == arrayX[2] )
            {
                thirdPoint = 2;
            }
            else
            {
                thirdPoint = 3;
            }

            int fourPoint=0;
            if(  pPoint[0].x == arrayX[3] && thirdPoint!=0)
            {
                fourPoint = 0;
            }
            else if( pPoint[1].x == arrayX[3] && thirdPoint!=1)
            {
                fourPoint = 1;
            }
            else if( pPoint[2].x == arrayX[3] && thirdPoint!=2)
            {
                fourPoint = 2;
            }
            else
            {
                fourPoint = 3;
            }
            int tmpPoint ;
            if( pPoint[firstPoint].y>pPoint[secPoint].y  )
            {
                tmpPoint = firstPoint;
                firstPoint = secPoint;
                secPoint = tmpPoint;
            }
            if( pPoint[thirdPoint].y>pPoint[fourPoint].y  )
            {
                tmpPoint = thirdPoint;
                thirdPoint = fourPoint;
                fourPoint = tmpPoint;
            }
            // Same acceptance window: top-left vertex 4 to 22 pixels from the left edge, y from
            // 200 up to 1450.
            if(  pPoint[firstPoint].x >=4 && pPoint[firstPoint].x <=22
                    && pPoint[firstPoint].y >=200 && pPoint[firstPoint].y <1450 )
            {
                questionCardAnswerLines++;
                DbInterface.DbQuestionAnswerLine pageanswerLine = di.new DbQuestionAnswerLine();
                pageanswerLine.realAreaLeft = (int) ( pPoint[firstPoint].x -10);
                if( pageanswerLine.realAreaLeft < 0 ) pageanswerLine.realAreaLeft = 0;
                pageanswerLine.realAreaTop = (int)pPoint[firstPoint].y;
                pageanswerLine.realAreaWidth = imgwidth;
                pageanswerLine.realAreaHeight = HomeworkOpencv.lineHeight;
                if( answerLineList.size() ==0 )
                {
                    answerLineList.add(pageanswerLine);
                }
                else
                {
                    // Sorted insertion by top keeps the rows ordered from the top of the page
                    // down.
                    if( answerLineList.get(answerLineList.size()-1).realAreaTop>pageanswerLine.realAreaTop )
                    {
                        for ( int j=0;j<answerLineList.size();j++)
                        {
                            if( answerLineList.get(j).realAreaTop>=pageanswerLine.realAreaTop )
                            {
                                answerLineList.add(j,pageanswerLine);
                                break;
                            }
                        }
                    }
                    else
                    {
                        answerLineList.add(pageanswerLine);
                    }
                }
            }

        }


        for( int index=0;index<contoures.size();index++)
        {
            contoures.get(index).release();
            approxPoint.get(index).release();
        }
        hierarchy.release();
        graytmpleftImg.release();
        binarytmpleftImg.release();
        tmpleftimg.release();

        // This method guards the question paper's records with Transaction.myquestionPaperLock;
        // every return below unlocks it.
        Transaction.myquestionPaperLock.writeLock().lock();
        DbInterface.DbQuestionCardPage questionCardPage = null;
        for( int i=0;i<questionPaper.questionCard.questionCardPageList.size();i++)
        {
            if( questionPaper.questionCard.questionCardPageList.get(i).pageNO == pageNO )
            {
                questionCardPage = questionPaper.questionCard.questionCardPageList.get(i);
                break;
            }
        }
        if( questionCardPage==null ) {
            srcImg.release();
            Transaction.myquestionPaperLock.writeLock().unlock();
            return -1;
        }
        // The detected marker count must match the layout's answerLines.
        if( questionCardAnswerLines != questionCardPage.answerLines ) {
            srcImg.release();
            Transaction.myquestionPaperLock.writeLock().unlock();
            return -6;
        }
        DbInterface.DbQuestionPaperAnswerCard homeworkAnswerCard = null;
        // Called with the lock held. The answer card for pageNO is then looked up in
        // questionPaper.answerCardList.
        DbInterface.generateQuestionPaperAnswerCardWithoutLock(questionPaper,pageNO);
        for( int i=0;i<questionPaper.answerCardList.size();i++) {
            if( questionPaper.answerCardList.get(i).pageNO == pageNO )
            {
                homeworkAnswerCard = questionPaper.answerCardList.get(i);
                break;
            }
        }
        if( homeworkAnswerCard==null ) {
            srcImg.release();
            Transaction.myquestionPaperLock.writeLock().unlock();
            return -1;
        }
        // Only an answerType 2 entry is required here, and it receives the warped file path.
        boolean boooo2 = false;
        for( int i=0;i<homeworkAnswerCard.questionAnswerList.size();i++) {
            DbInterface.DbQuestionAnswer questionAnswer = homeworkAnswerCard.questionAnswerList.get(i);
            if( questionAnswer.answerType == 2 ){
                questionAnswer.localFile = adjustAnswerFile;
                boooo2 = true;
            }
        }
        if( !boooo2 ) {
            srcImg.release();
            Transaction.myquestionPaperLock.writeLock().unlock();
            return -1;
        }
        // Pairing by index, the 30-pixel spacing check and the height adjustment work as in
        // parseHomeworkAnswerCard.
        for( int i=0;i<answerLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine = homeworkAnswerCard.questionAnserLineList.get(i);
            DbInterface.DbQuestionAnswerLine pageanswerLine = answerLineList.get(i);
            answerLine.realAreaLeft = pageanswerLine.realAreaLeft;
            answerLine.realAreaTop = pageanswerLine.realAreaTop;
            answerLine.realAreaWidth = pageanswerLine.realAreaWidth-pageanswerLine.realAreaLeft;

            if( answerLine.itemType==1|| answerLine.itemType==2) {
                if( i<answerLineList.size() -1 )   {
                    if( answerLineList.get(i+1).realAreaTop - pageanswerLine.realAreaTop <30) {
                        srcImg.release();
                        Transaction.myquestionPaperLock.writeLock().unlock();
                        return -6;
                    }
                    if( answerLineList.get(i+1).realAreaTop - pageanswerLine.realAreaTop < answerLine.realAreaHeight+20)     {
                        answerLine.realAreaHeight = answerLineList.get(i+1).realAreaTop - pageanswerLine.realAreaTop;
                    }
                }
            }
            else
            if( answerLine.itemType==3 || answerLine.itemType==4) {
                if( i<answerLineList.size() -1 ) {
                    if( answerLineList.get(i+1).realAreaTop - pageanswerLine.realAreaTop <30){
                        srcImg.release();
                        Transaction.myquestionPaperLock.writeLock().unlock();
                        return -6;
                    }
                    if( answerLineList.get(i+1).realAreaTop - pageanswerLine.realAreaTop < answerLine.realAreaHeight+20)      {
                        answerLine.realAreaHeight = answerLineList.get(i+1).realAreaTop - pageanswerLine.realAreaTop;
                    }
                }
            }

        }
        // Same conversion of items and options into row-crop coordinates, shifting x by a third of
        // the crop's left offset.
        for( int i=0;i<homeworkAnswerCard.questionAnserLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine = homeworkAnswerCard.questionAnserLineList.get(i);

            for ( int j=0;j<answerLine.questionAnserItemList.size();j++) {
                DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                answerItem.realAreaLeft -= answerLine.realAreaLeft/3;
                answerItem.realAreaTop = 0;
                answerItem.realAreaWidth -= answerLine.realAreaLeft/3;
                answerItem.realAreaHeight = answerLine.realAreaHeight;

                for ( int k=0;k<answerItem.questionAnserSelectList.size();k++) {
                    DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                    answerSelect.realAreaCenterX -= answerLine.realAreaLeft/3;
                    answerSelect.realAreaCenterY = answerLine.realAreaHeight/2;
                }
            }
        }


        Mat areaImg;
        Mat areaBinaryImg;
        Mat areaGrayImg;
        // Mark detection for each itemType 1 or 2 line, as in parseHomeworkAnswerCard.
        for( int i=0;i<homeworkAnswerCard.questionAnserLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine = homeworkAnswerCard.questionAnserLineList.get(i);
            if( answerLine.itemType==1|| answerLine.itemType==2) {
                //行数据处理
                for ( int j=0;j<answerLine.questionAnserItemList.size();j++) {
                    DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                    answerItem.isSelected = 0;
                    for ( int k=0;k<answerItem.questionAnserSelectList.size();k++) {
                        DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                        answerSelect.isSelected = 0;
                    }
                }
                // The row is cropped from the warped page using the line's final left, top, width
                // and height.
                qRect = new Rect(answerLine.realAreaLeft,answerLine.realAreaTop,answerLine.realAreaWidth,answerLine.realAreaHeight);
                areaImg = srcImg.submat(qRect);

                //进行二值化，先转为灰度
                areaGrayImg = new Mat(areaImg.rows(), areaImg.cols(), CvType.CV_8UC1);
                areaBinaryImg = new Mat(areaImg.rows(), areaImg.cols(), CvType.CV_8UC1);
                method = 255;
                blockSize = 25;
                constantC = 10;
                Imgproc.cvtColor(areaImg, areaGrayImg, Imgproc.COLOR_BGR2GRAY);
                Imgproc.adaptiveThreshold(areaGrayImg, areaBinaryImg, method, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, blockSize, constantC);

                contoures.clear();
                hierarchy = new Mat();
                Imgproc.findContours(areaBinaryImg,contoures,hierarchy,Imgproc.RETR_TREE,Imgproc.CHAIN_APPROX_SIMPLE);
                approxPoint.clear();
                for(int aa=0;aa<contoures.size();aa++)
                {
                    MatOfPoint2f noMatOfPoint = new MatOfPoint2f();
                    approxPoint.add(noMatOfPoint);
                }
                for( int ii=0;ii<contoures.size();ii++)
                {
                    MatOfPoint2f mp = new MatOfPoint2f();
                    contoures.get(ii).convertTo(mp, CvType.CV_32FC2);
                    Imgproc.approxPolyDP(mp, approxPoint.get(ii), 6.0, true);
                    // The vertex and area tests are nested here instead of using continue, but
                    // they accept the same contours: at least four vertices and an area from 200
                    // up to 500.
                    if( approxPoint.get(ii).total() >= 4) {
                        double area = Imgproc.contourArea(contoures.get(ii));
                        //处理点
                        Point tmp;

                        if (area >= 200 && area<500) {
                            for (int j = 0; j < answerLine.questionAnserItemList.size(); j++) {
                                DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                                for (int k = 0; k < answerItem.questionAnserSelectList.size(); k++) {
                                    DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);

                                    // Same 21 probes: the centre, y ±5, ±10 and ±15, then the same
                                    // y positions at x − 4 and at x + 4.
                                    tmp = new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        // Leaves this item's option loop after the first match.
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY - 5);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY + 5);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY - 10);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY + 10);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY - 15);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX, answerSelect.realAreaCenterY + 15);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }


                                    tmp = new Point(answerSelect.realAreaCenterX - 4, answerSelect.realAreaCenterY);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX - 4, answerSelect.realAreaCenterY - 5);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX - 4, answerSelect.realAreaCenterY + 5);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX - 4, answerSelect.realAreaCenterY - 10);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX - 4, answerSelect.realAreaCenterY + 10);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX - 4, answerSelect.realAreaCenterY - 15);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX - 4, answerSelect.realAreaCenterY + 15);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }

                                    tmp = new Point(answerSelect.realAreaCenterX + 4, answerSelect.realAreaCenterY);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX + 4, answerSelect.realAreaCenterY - 5);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX + 4, answerSelect.realAreaCenterY + 5);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX + 4, answerSelect.realAreaCenterY - 10);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX + 4, answerSelect.realAreaCenterY + 10);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX + 4, answerSelect.realAreaCenterY - 15);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }
                                    tmp = new Point(answerSelect.realAreaCenterX + 4, answerSelect.realAreaCenterY + 15);
                                    if (Imgproc.pointPolygonTest(mp, tmp, true) >= 0) {
                                        answerSelect.isSelected = 1;
                                        answerItem.isSelected = 1;
                                        break;
                                    }

                                }
                            }

                        }
                    }
                    // mp is released after every contour here, matched or not.
                    mp.release();
                }
                for( int ii=0;ii<contoures.size();ii++)
                {
                    contoures.get(ii).release();
                    approxPoint.get(ii).release();
                }

                hierarchy.release();
                areaBinaryImg.release();
                areaGrayImg.release();
                areaImg.release();
            }
        }

        // Summary and return value follow parseHomeworkAnswerCard: letters A to G for itemType 1,
        // 对 or 错 for itemType 2, and 1 if any such item has no recognised option.
        boolean noStandAnswer = false;
        for( int i=0;i<homeworkAnswerCard.questionAnserLineList.size();i++) {
            DbInterface.DbQuestionAnswerLine answerLine = homeworkAnswerCard.questionAnserLineList.get(i);
            if( answerLine.itemType==1) {
                for ( int j=0;j<answerLine.questionAnserItemList.size();j++) {
                    DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                    boolean boooo = false;
                    System.out.print("!!!!####STEP "+"第"+answerItem.itemSeq+"题答案:");
                    for ( int k=0;k<answerItem.questionAnserSelectList.size();k++) {
                        DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                        if( answerSelect.isSelected == 1){
                            if( answerSelect.selectSeq==1 )
                            {
                                System.out.print("A");
                                boooo = true;
                            }
                            else if( answerSelect.selectSeq==2 )
                            {
                                System.out.print("B");
                                boooo = true;
                            }
                            else if( answerSelect.selectSeq==3 )
                            {
                                System.out.print("C");
                                boooo = true;
                            }
                            else if( answerSelect.selectSeq==4 )
                            {
                                System.out.print("D");
                                boooo = true;
                            }
                            else if( answerSelect.selectSeq==5 )
                            {
                                System.out.print("E");
                                boooo = true;
                            }
                            else if( answerSelect.selectSeq==6 )
                            {
                                System.out.print("F");
                                boooo = true;
                            }
                            else if( answerSelect.selectSeq==7 )
                            {
                                System.out.print("G");
                                boooo = true;
                            }
                        }
                    }
                    if( !boooo ) {
                        noStandAnswer = true;
                        System.out.println("该题未做选择");
                    }
                    else
                        System.out.println();
                }
            }
            else
            if( answerLine.itemType==2) {
                for ( int j=0;j<answerLine.questionAnserItemList.size();j++) {
                    DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                    boolean boooo = false;
                    System.out.print("!!!!####STEP "+"第"+answerItem.itemSeq+"题答案:");
                    for ( int k=0;k<answerItem.questionAnserSelectList.size();k++) {
                        DbInterface.DbQuestionAnswerSelect answerSelect = answerItem.questionAnserSelectList.get(k);
                        if( answerSelect.isSelected == 1){
                            if( answerSelect.selectSeq==1 )
                            {
                                System.out.print("对");
                                boooo = true;
                            }
                            else if( answerSelect.selectSeq==2 )
                            {
                                System.out.print("错");
                                boooo = true;
                            }
                        }
                    }
                    if( !boooo ){
                        noStandAnswer = true;
                        System.out.println("该题未做判断");
                    }
                    else
                        System.out.println();
                }
            }
        }

        // Unlocked once every flag is written.
        Transaction.myquestionPaperLock.writeLock().unlock();
        srcImg.release();

        return noStandAnswer?1:0;

    }
    /**
     * Question-paper counterpart of parseHomeworkQuestionCardPage. It uses the same rotation,
     * resize, corner search and warp, but the warped file is named
     * paperanswer_<paperID>_<NetInterface.userID>_2_<page>.jpg and the result comes from
     * parseQuestionPaperAnswerCard. Returns -2, -4 or that method's code.
     */
    public static int parseQuestionPaperQuestionCardPage(String originalAnswerFile, final DbInterface.DbQuestionPaper questionPaper, final int pageNO)
    {

        Mat srcImg1 = null;
        int imgxOffset = 80;
        int imgyOffset = 20;
        Mat srcImg = Imgcodecs.imread(originalAnswerFile);
        if( srcImg.empty() ) return -2;
        //判断旋转角度
        Mat srcImg2 ;
        // Landscape photos are turned 90 degrees clockwise by a transpose plus a flip around the
        // vertical axis.
        if( srcImg.cols() > srcImg.rows() ) {
            srcImg1 = new Mat();
            srcImg2 = new Mat();
            Core.transpose(srcImg,srcImg1);
            Core.flip(srcImg1,srcImg2,1);
        }
        else
        {
            srcImg2 = srcImg.clone();
        }

        //缩放到1044*1522

        Mat adjustImg = new Mat(imgheight, imgwidth, srcImg.type());
        // Scaled to 1044 by 1522 without keeping the aspect ratio.
        Imgproc.resize( srcImg2, adjustImg, new Size(imgwidth,imgheight));

        //进行二值化，先转为灰度
        Mat grayImg = new Mat(adjustImg.rows(), adjustImg.cols(), CvType.CV_8UC1);
        Mat binaryImg = new Mat(adjustImg.rows(), adjustImg.cols(), CvType.CV_8UC1);
        int method = 255;
        int blockSize = 25;
        double k = 10;
        Imgproc.cvtColor(adjustImg, grayImg, Imgproc.COLOR_BGR2GRAY);
        Imgproc.adaptiveThreshold(grayImg, binaryImg, method, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY_INV, blockSize, k);

        List<MatOfPoint> contoures = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        // Whole-page contours, nested ones included.
        Imgproc.findContours(binaryImg,contoures,hierarchy,Imgproc.RETR_TREE,Imgproc.CHAIN_APPROX_SIMPLE);
        List<MatOfPoint2f> approxPoint = new ArrayList<MatOfPoint2f>();
        for(int aa=0;aa<contoures.size();aa++)
        {
            MatOfPoint2f noMatOfPoint = new MatOfPoint2f();
            approxPoint.add(noMatOfPoint);
        }

        double line1;
        double line2;
        double line3;
        double per;
        Point[] cornerPoint = new Point[4];
        for(int aa=0;aa<cornerPoint.length;aa++)
        {
            cornerPoint[aa] = new Point();
        }
        // 2000 again marks a slot that is not yet found.
        cornerPoint[0].x = 2000;
        cornerPoint[0].y = 2000;
        cornerPoint[1].x = 2000;
        cornerPoint[1].y = 2000;
        cornerPoint[2].x = 2000;
        cornerPoint[2].y = 2000;
        cornerPoint[3].x = 2000;
        cornerPoint[3].y = 2000;

        // Corner classification loop with the same thresholds as parseHomeworkQuestionCardPage.
        for( int index=0;index<contoures.size();index++)
        {
            hierarchy.get(0,index);

            MatOfPoint2f mp = new MatOfPoint2f();
            contoures.get(index).convertTo(mp, CvType.CV_32FC2);
            Imgproc.approxPolyDP(mp, approxPoint.get(index), 12.0, true);
            mp.release();
            if( approxPoint.get(index).total()<4) continue;

            // 求取轮廓的面积 若其小于一定值 认为是干扰信息
            double area = Imgproc.contourArea(contoures.get(index));
            if( area < 600 ) continue;
            if( area > 200000 ) continue;

            // Large contours keep up to 50 vertices; small ones need exactly four.
            if( area >= 20000 && approxPoint.get(index).total() >50) continue;
            if( area < 20000 && approxPoint.get(index).total() !=4) continue;

            double arrayX[] = new double[4];
            double arrayY[] = new double[4];
            for(int aa=0;aa<4;aa++)
            {
                arrayX[aa] = 0;
                arrayY[aa] = 0;
            }
            Point[] pPoint = approxPoint.get(index).toArray();

            int firstPoint =0;
            int secPoint=0;
            int thirdPoint=0;
            int fourPoint=0;

            int tmpPoint ;
            // Many-vertex large contours get the x-sorted corner search.
            if( approxPoint.get(index).total() !=4) {
                ArrayList<StContourPoint> tmpPointList = new ArrayList<StContourPoint>();
                // Enclosing instance needed to create StContourPoint objects.
                HomeworkOpencv enclosing = new HomeworkOpencv();
                double maxx = 0;
                double minx = -1;
                for (int j = 0; j < approxPoint.get(index).total(); j++) {
                    StContourPoint vertex = enclosing.new StContourPoint();
                    vertex.offset = j;
                    vertex.x = pPoint[j].x;
                    vertex.y = pPoint[j].y;
                    if (maxx < pPoint[j].x) maxx = pPoint[j].x;
                    if (minx == -1 || minx > pPoint[j].x) minx = pPoint[j].x;

                    if (tmpPointList.size() == 0) {
                        tmpPointList.add(vertex);
                    } else {
                        boolean inserted = false;
                        for (int b = 0; b < tmpPointList.size(); b++) {
                            StContourPoint b1 = tmpPointList.get(b);
                            if (b1.x > vertex.x) {
                                tmpPointList.add(b, vertex);
                                inserted = true;
                                break;
                            } else if (b1.x == vertex.x) {
                                boolean insertedAmongTies = false;
                                for (int c = b; c < tmpPointList.size(); c++) {
                                    StContourPoint c1 = tmpPointList.get(c);
                                    if (c1.x > vertex.x || c1.y > vertex.y) {
                                        tmpPointList.add(c, vertex);
                                        insertedAmongTies = true;
                                        break;
                                    }
                                }
                                if (!insertedAmongTies)
                                    tmpPointList.add(vertex);
                                inserted = true;
                                break;
                            }
                        }
                        if (!inserted)
                            tmpPointList.add(vertex);
                    }
                }

                // Top-left: start at the leftmost vertex, then move to higher vertices within 10
                // pixels of minx when the step is mostly vertical.
                firstPoint = tmpPointList.get(0).offset;
                arrayX[0]  =  tmpPointList.get(0).x;
                arrayY[0] = tmpPointList.get(0).y;
                StContourPoint cp;
                for (int j = 1; j < tmpPointList.size(); j++) {
                    cp = tmpPointList.get(j);
                    if( (cp.x-minx)>10) break;
                    if (arrayY[0] > cp.y) {
                        double t1 = Math.abs(cp.x - arrayX[0]);
                        double t2 = Math.abs(arrayY[0] - cp.y);
                        if (t1 < t2) {
                            firstPoint = cp.offset;
                            arrayX[0] = cp.x;
                            arrayY[0] = cp.y;
                        }
                    }
                }
                // Bottom-left: the same walk toward lower vertices.
                secPoint = tmpPointList.get(0).offset;
                arrayX[1] = tmpPointList.get(0).x;
                arrayY[1] = tmpPointList.get(0).y;
                for (int j = 1; j < tmpPointList.size(); j++) {
                    cp = tmpPointList.get(j);
                    if( (cp.x-minx)>10) break;
                    if (arrayY[1] < cp.y) {
                        double t1 = Math.abs(cp.x - arrayX[1]);
                        double t2 = Math.abs(arrayY[1] - cp.y);
                        if (t1 < t2) {
                            secPoint = cp.offset;
                            arrayX[1] = cp.x;
                            arrayY[1] = cp.y;
                        }
                    }
                }

                // Top-right and bottom-right: walks back from the rightmost vertex, limited to
                // vertices within 10 pixels of maxx.
                thirdPoint = tmpPointList.get(tmpPointList.size()-1).offset;
                arrayX[2] = tmpPointList.get(tmpPointList.size()-1).x;
                arrayY[2] = tmpPointList.get(tmpPointList.size()-1).y;
                for (int j = tmpPointList.size()-2; j >=0; j--) {
                    cp = tmpPointList.get(j);
                    if( (maxx-cp.x)>10) break;
                    if (arrayY[2] > cp.y) {
                        double t1 = Math.abs(cp.x - arrayX[2]);
                        double t2 = Math.abs(arrayY[2] - cp.y);
                        if (t1 < t2) {
                            thirdPoint = cp.offset;
                            arrayX[2] = cp.x;
                            arrayY[2] = cp.y;
                        }
                    }
                }
                fourPoint = tmpPointList.get(tmpPointList.size()-1).offset;
                arrayX[3] = tmpPointList.get(tmpPointList.size()-1).x;
                arrayY[3] = tmpPointList.get(tmpPointList.size()-1).y;
                for (int j = tmpPointList.size()-2; j >=0; j--) {
                    cp = tmpPointList.get(j);
                    if( (maxx-cp.x)>10) break;
                    if (arrayY[3] < cp.y) {
                        double t1 = Math.abs(cp.x - arrayX[3]);
                        double t2 = Math.abs(arrayY[3] - cp.y);
                        if (t1 < t2) {
                            fourPoint = cp.offset;
                            arrayX[3] = cp.x;
                            arrayY[3] = cp.y;
                        }
                    }
                }
                tmpPointList.clear();
            }
           else
           {
                // Exact quadrilaterals use the x-sort and pairing used for the row markers.
                arrayX[0] = pPoint[0].x;
                arrayY[0] = pPoint[0].y;
                for (int aa = 1; aa < 4; aa++) {
                    boolean boooo = false;
                    for (int bb = 0; bb < aa; bb++) {
                        if (arrayX[bb] > pPoint[aa].x) {
                            boooo = true;
                            for (int cc = aa; cc > bb; cc--) {
                                arrayX[cc] = arrayX[cc - 1];
                            }
                            arrayX[bb] = pPoint[aa].x;
                            break;
                        }
                    }
                    if (!boooo) {
                        arrayX[aa] = pPoint[aa].x;
                    }
                }


                if (pPoint[0].x == arrayX[0]) {
                    firstPoint = 0;
                } else if (pPoint[1].x == arrayX[0]) {
                    firstPoint = 1;
                } else if (pPoint[2].x == arrayX[0]) {
                    firstPoint = 2;
                } else {
                    firstPoint = 3;
                }


                if (pPoint[0].x == arrayX[1] && firstPoint != 0) {
                    secPoint = 0;
                } else if (pPoint[1].x == arrayX[1] && firstPoint != 1) {
                    secPoint = 1;
                } else if (pPoint[2].x == arrayX[1] && firstPoint != 2) {
                    secPoint = 2;
                } else {
                    secPoint = 3;
                }


                if (pPoint[0].x == arrayX[2]) {
                    thirdPoint = 0;
                } else if (pPoint[1].x == arrayX[2]) {
                    thirdPoint = 1;
                } else if (pPoint[2].x == arrayX[2]) {
                    thirdPoint = 2;
                } else {
                    thirdPoint = 3;
                }


                if (pPoint[0].x == arrayX[3] && thirdPoint != 0) {
                    fourPoint = 0;
                } else if (pPoint[1].x == arrayX[3] && thirdPoint != 1) {
                    fourPoint = 1;
                } else if (pPoint[2].x == arrayX[3] && thirdPoint != 2) {
                    fourPoint = 2;
                } else {
                    fourPoint = 3;
                }

                if (pPoint[firstPoint].y > pPoint[secPoint].y) {
                    tmpPoint = firstPoint;
                    firstPoint = secPoint;
                    secPoint = tmpPoint;
                }
                if (pPoint[thirdPoint].y > pPoint[fourPoint].y) {
                    tmpPoint = thirdPoint;
                    thirdPoint = fourPoint;
                    fourPoint = tmpPoint;
                }
            }

            // Large bars with an edge-to-diagonal ratio of 4 to 8 feed corners 0 and 1.
            if( area >= 20000) {
                line1 = Math.sqrt((pPoint[secPoint].y - pPoint[firstPoint].y) * (pPoint[secPoint].y - pPoint[firstPoint].y) + (pPoint[secPoint].x - pPoint[firstPoint].x) * (pPoint[secPoint].x - pPoint[firstPoint].x));
                line2 = Math.sqrt((pPoint[fourPoint].y - pPoint[firstPoint].y) * (pPoint[fourPoint].y - pPoint[firstPoint].y) + (pPoint[fourPoint].x - pPoint[firstPoint].x) * (pPoint[fourPoint].x - pPoint[firstPoint].x));
                per = line2 / line1;
                if( per >=4 && per <= 8){
                    if( pPoint[firstPoint].x<300 && pPoint[firstPoint].y< 300 ){
                        if( cornerPoint[0].x == 2000 &&   cornerPoint[0].y == 2000 ){
                            cornerPoint[0].x = pPoint[firstPoint].x;
                            cornerPoint[0].y = pPoint[firstPoint].y;
                        }
                        else{
                            if(cornerPoint[0].x>=pPoint[firstPoint].x && cornerPoint[0].y>=pPoint[firstPoint].y){
                                cornerPoint[0].x = pPoint[firstPoint].x;
                                cornerPoint[0].y = pPoint[firstPoint].y;
                            }
                            else if( cornerPoint[0].x<=pPoint[firstPoint].x && cornerPoint[0].y>=pPoint[firstPoint].y){
                                double t1 = Math.abs(cornerPoint[0].x - pPoint[firstPoint].x);
                                double t2 = Math.abs(cornerPoint[0].y - pPoint[firstPoint].y);
                                if( t1<imgxOffset && t1<t2 ){
                                    cornerPoint[0].x = pPoint[firstPoint].x;
                                    cornerPoint[0].y = pPoint[firstPoint].y;
                                }
                            }
                            else if( cornerPoint[0].x>=pPoint[firstPoint].x && cornerPoint[0].y<=pPoint[firstPoint].y){
                                double t1 = Math.abs(cornerPoint[0].x - pPoint[firstPoint].x);
                                double t2 = Math.abs(cornerPoint[0].y - pPoint[firstPoint].y);
                                if( t2<imgyOffset && t1>t2 ){
                                    cornerPoint[0].x = pPoint[firstPoint].x;
                                    cornerPoint[0].y = pPoint[firstPoint].y;
                                }
                            }
                        }
                    }
                    if( pPoint[thirdPoint].x >800 && pPoint[thirdPoint].y<300){
                        if( cornerPoint[1].x == 2000 &&   cornerPoint[1].y == 2000 ){
                            cornerPoint[1].x = pPoint[thirdPoint].x;
                            cornerPoint[1].y = pPoint[thirdPoint].y;
                        }
                        else{
                            if(cornerPoint[1].x<=pPoint[thirdPoint].x && cornerPoint[1].y>=pPoint[thirdPoint].y){
                                cornerPoint[1].x = pPoint[thirdPoint].x;
                                cornerPoint[1].y = pPoint[thirdPoint].y;
                            }
                            else if( cornerPoint[1].x>=pPoint[thirdPoint].x && cornerPoint[1].y>=pPoint[thirdPoint].y){
                                double t1 = Math.abs(cornerPoint[1].x - pPoint[thirdPoint].x);
                                double t2 = Math.abs(cornerPoint[1].y - pPoint[thirdPoint].y);
                                if( t1<imgxOffset && t1<t2 ){
                                    cornerPoint[1].x = pPoint[thirdPoint].x;
                                    cornerPoint[1].y = pPoint[thirdPoint].y;
                                }
                            }
                            else if( cornerPoint[1].x<=pPoint[thirdPoint].x && cornerPoint[1].y<=pPoint[thirdPoint].y){
                                double t1 = Math.abs(cornerPoint[1].x - pPoint[thirdPoint].x);
                                double t2 = Math.abs(cornerPoint[1].y - pPoint[thirdPoint].y);
                                if( t2<imgyOffset && t1>t2 ){
                                    cornerPoint[1].x = pPoint[thirdPoint].x;
                                    cornerPoint[1].y = pPoint[thirdPoint].y;
                                }
                            }
                        }
                    }
                }
            }
            else
            if( area < 3000 )
            {
                line1 = Math.sqrt((pPoint[secPoint].y - pPoint[firstPoint].y) * (pPoint[secPoint].y - pPoint[firstPoint].y) + (pPoint[secPoint].x - pPoint[firstPoint].x) * (pPoint[secPoint].x - pPoint[firstPoint].x));
                // line3 is the diagonal from top-left to bottom-right, the same measure as line2
                // in the large-bar test.
                line3 = Math.sqrt((pPoint[fourPoint].y - pPoint[firstPoint].y) * (pPoint[fourPoint].y - pPoint[firstPoint].y) + (pPoint[fourPoint].x - pPoint[firstPoint].x) * (pPoint[fourPoint].x - pPoint[firstPoint].x));
                per = line3/line1;
                // Near-square small markers (ratio 0.5 to 2) feed corners 2 and 3.
                if( per >=0.5 && per <= 2){
                    // The bottom-left vertex is a candidate for corner 2 when left of x 300 and
                    // below y 800.
                    if( pPoint[secPoint].x<300 && pPoint[secPoint].y> 800 ){
                        if( cornerPoint[2].x == 2000 &&   cornerPoint[2].y == 2000 ){
                            cornerPoint[2].x = pPoint[secPoint].x;
                            cornerPoint[2].y = pPoint[secPoint].y;
                        }
                        else{
                            if(cornerPoint[2].x>=pPoint[secPoint].x && cornerPoint[2].y<=pPoint[secPoint].y){
                                cornerPoint[2].x = pPoint[secPoint].x;
                                cornerPoint[2].y = pPoint[secPoint].y;
                            }
                            else if( cornerPoint[2].x>=pPoint[secPoint].x && cornerPoint[2].y>=pPoint[secPoint].y){
                                double t1 = Math.abs(cornerPoint[2].x - pPoint[secPoint].x);
                                double t2 = Math.abs(cornerPoint[2].y - pPoint[secPoint].y);
                                if( t2<imgyOffset && t1>t2 ){
                                    cornerPoint[2].x = pPoint[secPoint].x;
                                    cornerPoint[2].y = pPoint[secPoint].y;
                                }
                            }
                            else if( cornerPoint[2].x<=pPoint[secPoint].x && cornerPoint[2].y<=pPoint[secPoint].y){
                                double t1 = Math.abs(cornerPoint[2].x - pPoint[secPoint].x);
                                double t2 = Math.abs(cornerPoint[2].y - pPoint[secPoint].y);
                                if( t1<imgxOffset && t1<t2 ){
                                    cornerPoint[2].x = pPoint[secPoint].x;
                                    cornerPoint[2].y = pPoint[secPoint].y;
                                }
                            }
                        }
                    }
                    // The bottom-right vertex is a candidate for corner 3 when right of x 800 and
                    // below y 800.
                    if( pPoint[fourPoint].x >800 && pPoint[fourPoint].y> 800){
                        if( cornerPoint[3].x == 2000 &&   cornerPoint[3].y == 2000 ){
                            cornerPoint[3].x = pPoint[fourPoint].x;
                            cornerPoint[3].y = pPoint[fourPoint].y;
                        }
                        else{
                            if(cornerPoint[3].x<=pPoint[fourPoint].x && cornerPoint[3].y<=pPoint[fourPoint].y){
                                cornerPoint[3].x = pPoint[fourPoint].x;
                                cornerPoint[3].y = pPoint[fourPoint].y;
                            }
                            else if( cornerPoint[3].x<=pPoint[fourPoint].x && cornerPoint[3].y>=pPoint[fourPoint].y){
                                double t1 = Math.abs(cornerPoint[3].x - pPoint[fourPoint].x);
                                double t2 = Math.abs(cornerPoint[3].y - pPoint[fourPoint].y);
                                if( t2<imgyOffset && t1>t2 ){
                                    cornerPoint[3].x = pPoint[fourPoint].x;
                                    cornerPoint[3].y = pPoint[fourPoint].y;
                                }
                            }
                            else if( cornerPoint[3].x>=pPoint[fourPoint].x && cornerPoint[3].y<=pPoint[fourPoint].y){
                                double t1 = Math.abs(cornerPoint[3].x - pPoint[fourPoint].x);
                                double t2 = Math.abs(cornerPoint[3].y - pPoint[fourPoint].y);
                                if( t1<imgxOffset && t1<t2 ){
                                    cornerPoint[3].x = pPoint[fourPoint].x;
                                    cornerPoint[3].y = pPoint[fourPoint].y;
                                }
                            }
                        }
                    }
                }

            }
        }

        String adjustAnswerFile ;
        // Proceeds only if all four slots were filled.
        if( cornerPoint[0].x!=2000 && cornerPoint[0].y!=2000 && cornerPoint[1].x!=2000 && cornerPoint[1].y!=2000 && cornerPoint[2].x!=2000 && cornerPoint[2].y!=2000 && cornerPoint[3].x!=2000 && cornerPoint[3].y!=2000  ){
            MatOfPoint2f srcPoints  = new MatOfPoint2f();
            MatOfPoint2f dstPoints  = new MatOfPoint2f();
            Mat warpDst = new Mat(imgheight, imgwidth, srcImg.type());
            List<Point> pointList=new ArrayList<Point>();
            pointList.add(new Point(0,0));
            pointList.add(new Point((warpDst.cols()-1),0));
            pointList.add(new Point(0,warpDst.rows()-1));
            pointList.add(new Point((warpDst.cols()-1),warpDst.rows()-1));

            srcPoints.fromArray(cornerPoint);
            dstPoints.fromList(pointList);

            // Calculate the homography matrix.
            Mat transmtx = Calib3d.findHomography(srcPoints,dstPoints);
            Imgproc.warpPerspective(adjustImg, warpDst, transmtx, new Size((double)warpDst.cols(),(double)warpDst.rows()),Imgproc.INTER_LINEAR);
            // The file name uses NetInterface.userID. For example, paper 12, user 42 and page 1
            // give paperanswer_12_42_2_1.jpg.
            adjustAnswerFile = JlhsApp.savePath+"homework/paperanswer_"+ questionPaper.questionPaperID +"_"+ NetInterface.userID +"_"+ 2+"_"+pageNO+".jpg";
            List<Integer> compressionParamsList = new ArrayList<Integer>();
            MatOfInt compressionParams = new MatOfInt();
            compressionParams.fromList(compressionParamsList);
            Imgcodecs.imwrite(adjustAnswerFile,warpDst,compressionParams);
            // The resized page overwrites the photo, so cornerPoint matches it for the QR
            // fallback.
            Imgcodecs.imwrite(originalAnswerFile,adjustImg,compressionParams);

            srcPoints.release();
            dstPoints.release();


            for(int a1=0;a1<contoures.size();a1++)
            {
                contoures.get(a1).release();
                approxPoint.get(a1).release();
            }
            hierarchy.release();
            transmtx.release();
            warpDst.release();
            srcImg.release();
            if( srcImg1!=null ) {
                srcImg1.release();
            }
            srcImg2.release();
            grayImg.release();
            binaryImg.release();
            adjustImg.release();
        }
        else{
            System.out.println("ERROR at parseQuestionPaperQuestionCardPage 找不到点:"+cornerPoint[0].x+","+cornerPoint[0].y+";"+cornerPoint[1].x+","+cornerPoint[1].y+";"+cornerPoint[2].x+","+cornerPoint[2].y+";"+cornerPoint[3].x+","+cornerPoint[3].y);
            for(int a1=0;a1<contoures.size();a1++)
            {
                contoures.get(a1).release();
                approxPoint.get(a1).release();
            }
            hierarchy.release();
            srcImg.release();
            if( srcImg1!=null ) {
                srcImg1.release();
            }
            srcImg2.release();
            grayImg.release();
            binaryImg.release();
            adjustImg.release();

            // -4: a corner marker was not found.
            return -4;
        }
        // The second stage reads the written files back.
        int res = parseQuestionPaperAnswerCard( originalAnswerFile,adjustAnswerFile,cornerPoint, questionPaper, pageNO);
        // Re-encodes at JPEG quality 30 only after a 0 or 1 result.
        if( res==0 ||res==1 ) {
            List<Integer> compressionParamsList = new ArrayList<Integer>();
            compressionParamsList.add(Imgcodecs.IMWRITE_JPEG_QUALITY);
            compressionParamsList.add(30);
            MatOfInt compressionParams = new MatOfInt();
            compressionParams.fromList(compressionParamsList);
            srcImg = Imgcodecs.imread(originalAnswerFile);
            if( !srcImg.empty() ) {
                Imgcodecs.imwrite(originalAnswerFile, srcImg, compressionParams);
                srcImg.release();
            }
            adjustImg  = Imgcodecs.imread(adjustAnswerFile);
            if( !adjustImg.empty() ) {
                Imgcodecs.imwrite(adjustAnswerFile, adjustImg, compressionParams);
                adjustImg.release();
            }
        }

        return res;
    }


    /**
     * Draws the marking symbols onto a copy of the page's warped image (the answerType 2 file).
     * Returns null when no answerType 2 entry exists or its image can't be loaded. The caller
     * owns the returned bitmap; the loaded source is recycled here.
     */
    public static Bitmap genCorrectQuestionAnswerBmp(final DbInterface.DbHomeworkAnswerCard answerCard)
    {
        // Only the first answerType 2 entry is used; its localFile is the warped page path set
        // during parsing.
        DbInterface.DbQuestionAnswer adjustquestionAnswer = null;
        for( int i=0;i<answerCard.questionAnswerList.size();i++) {
            DbInterface.DbQuestionAnswer  questionAnswer = answerCard.questionAnswerList.get(i);
            if( questionAnswer.answerType == 2 ){
                adjustquestionAnswer = questionAnswer;
                break;
            }
        }
        if( adjustquestionAnswer == null ) return null;

        // loadImage's result is checked for null before any drawing.
        Bitmap adjustBmp = CommFuncs.loadImage(adjustquestionAnswer.localFile);
        if( adjustBmp==null ) return null;

        // copy with isMutable true gives a new ARGB_8888 bitmap that a Canvas can draw on; the
        // loaded source is not drawn on.
        Bitmap correctBmp = adjustBmp.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(correctBmp);

        if( adjustBmp!=null) {
            float left;
            float top;

            // Every item of every line is visited. isCorrect 1, 2 and 3 select the correct, error
            // and half-correct symbols; other values draw nothing.
            for (int i = 0; i < answerCard.questionAnserLineList.size(); i++) {
                DbInterface.DbQuestionAnswerLine answerLine = answerCard.questionAnserLineList.get(i);
                for (int j = 0; j < answerLine.questionAnserItemList.size(); j++) {
                    DbInterface.DbQuestionAnswerItem answerItem = answerLine.questionAnserItemList.get(j);
                    if (answerItem.isCorrect == 1) {
                        // The symbol is centred across the item's width: left 100, width 60 and a
                        // 20-pixel symbol give 100 + 20 = 120.
                        left = answerItem.realAreaLeft + (answerItem.realAreaWidth - CommFuncs.correctSymbolBmp20.getWidth()) / 2;
                        // Vertically it is centred in the line, since items were given top 0
                        // during parsing. Line top 300, height 56 and a 20-pixel symbol give 300 +
                        // 18 = 318.
                        top = answerLine.realAreaTop + (answerLine.realAreaHeight - CommFuncs.correctSymbolBmp20.getHeight()) / 2;
                        canvas.drawBitmap(CommFuncs.correctSymbolBmp20, left, top, null);

                    } else if (answerItem.isCorrect == 2) {
                        left = answerItem.realAreaLeft + (answerItem.realAreaWidth - CommFuncs.errorSymbolBmp20.getWidth()) / 2;
                        top = answerLine.realAreaTop + (answerLine.realAreaHeight - CommFuncs.errorSymbolBmp20.getHeight()) / 2;
                        canvas.drawBitmap(CommFuncs.errorSymbolBmp20, left, top, null);

                    } else if (answerItem.isCorrect == 3) {
                        // The half-correct symbol is placed the same way.
                        left = answerItem.realAreaLeft + (answerItem.realAreaWidth - CommFuncs.halfCorrectSymbolBmp20.getWidth()) / 2;
                        top = answerLine.realAreaTop + (answerLine.realAreaHeight - CommFuncs.halfCorrectSymbolBmp20.getHeight()) / 2;
                        canvas.drawBitmap(CommFuncs.halfCorrectSymbolBmp20, left, top, null);
                    }
                }
            }
        }
        // The source is recycled once its copy exists; all drawing went into correctBmp.
        adjustBmp.recycle();
        return correctBmp;
    }

}
