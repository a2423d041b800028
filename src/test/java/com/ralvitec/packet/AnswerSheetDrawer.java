package com.ralvitec.packet;

import static standin.server.AnswerSheets.BAR_HEIGHT;
import static standin.server.AnswerSheets.BAR_WIDTH;
import static standin.server.AnswerSheets.HEIGHT;
import static standin.server.AnswerSheets.MARK_SIZE;
import static standin.server.AnswerSheets.MARK_X;
import static standin.server.AnswerSheets.QR_LEFT;
import static standin.server.AnswerSheets.QR_TOP;
import static standin.server.AnswerSheets.SQUARE;
import static standin.server.AnswerSheets.WIDTH;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/**
 * Draws a photo of one answer-sheet page from the client's own card objects, the way
 * HomeworkOpencv expects to find it (the same for the homework and the question-paper path).
 *
 * <p><b>Page frame.</b> All card coordinates are pixels of the corrected page, 1044 x 1522, whose
 * corners are the outer corners of the four corner marks: (0,0) is the top-left corner of the
 * top-left bar, (1043,0) the top-right corner of the top-right bar, (0,1521) and (1043,1521) the
 * bottom corners of the two bottom squares. The recogniser first stretches the photo (turned 90°
 * clockwise if landscape) to 1044 x 1522, finds the marks there with an adaptive threshold
 * (Gaussian, block 25, C 10; dark on light), and warps those four points onto the frame corners.
 * In the stretched photo: each top bar must be a dark bar of 20000..200000 px² whose
 * diagonal / left edge is 4..8 (width about 3.9..7.9 x its height), the left one with its top-left
 * corner at x,y &lt; 300, the right one with its top-right corner at x &gt; 800, y &lt; 300; each
 * bottom mark a dark square of 600..2999 px², bottom-left corner at x &lt; 300, y &gt; 800 or
 * bottom-right corner at x &gt; 800, y &gt; 800, lower and further out than any other such square
 * (row marks are candidates too). Drawn here: bars 512 x 72 and squares 44 x 44 (page pixels),
 * found while the marks span about 78% to 95% of the photo's width and height. No other dark
 * shape may be elongated and 20000 px² or more with a corner in the top 300 px. No marks -> -4.
 *
 * <p><b>QR codes.</b> Read with zxing from the 168 x 168 corner squares of the page,
 * (0,0)-(167,167) and (876,0)-(1043,167), i.e. under the bars (fallback: the same squares at the
 * found corners of the stretched photo). Texts: {@code <questionPaperID>_<cardType>_<pageNO>_left}
 * and {@code ..._right}, where questionPaperID is the homework's (or the question paper's) and
 * cardType that of its card. A readable code with another text -> -7; both unreadable -> -5; one
 * good code is enough. Drawn here: level L, 4 px modules (3 px past version 1), at y 80 (8 px
 * below the bar), 16 px in from the side.
 *
 * <p><b>Row marks.</b> Every card line (DbQuestionCardLine, any itemType) of the page has one
 * dark 30 x 30 square (700..1100 px² after the warp) whose top-left corner is at x 4..22 and
 * y = line.areaTop, with 200 &lt;= areaTop &lt; 1450 (the band top is taken from the mark, not
 * from areaTop). Their count must equal the page's
 * answerLines (caculateQuestionCardInfo counts the lines) and the i-th mark from the top is
 * paired with the i-th line by begLineNO, so begLineNO must grow down the page; otherwise -6, as
 * for marks less than 30 px apart. Drawn here at x 12..41.
 *
 * <p><b>Bubbles.</b> A choice (itemType 1) or true/false (2) line is read in the band from its
 * mark's top, height line.areaHeight (the gap to the next mark if that is less than
 * areaHeight + 20), x from the mark's x - 10 to the right edge; areaTop + areaHeight &lt;= 1522.
 * Each select (selectSeq 1..7 = A..G, true/false 1 = right, 2 = wrong) is probed at
 * x = areaCenterX + L - L/3 (L = mark x - 10, integer; 2 here), y = band middle, and 4 px to
 * each side, each at 0, ±5, ±10 and ±15 px vertically. It counts as filled if a dark blob of 200..499 px²
 * with at least 4 corners (approximation 6 px) covers a probe, so areaCenterY should be
 * areaTop + areaHeight / 2. Drawn here: option brackets ±17 px and its letter (thin, so never read
 * as a blob), a filled option as a solid 22 x 18 ellipse; centres at (areaCenterX, areaCenterY).
 * Items: areaLeft/areaWidth span their number and bubbles (x from 10, right edge &lt;= 1034: the
 * teacher's crops add 10 px around), areaTop/areaHeight those of their line. Lines of other types
 * (3, 4: written answers) only need their mark; a light box is drawn over their area.
 *
 * <p><b>Result.</b> isSelected is set on the answer card the parse builds from the card
 * (submit.answerCardList, or questionPaper.answerCardList). 0: every choice and true/false item
 * has a mark; 1: some have none (homework asks to confirm, the question paper refuses); -1: the
 * card data is missing; -2: a photo that cannot be read. The photo is overwritten with the
 * stretched one and the page is written to savePath + "homework/" (which must exist) as
 * answer_&lt;homeworkID&gt;_&lt;userID&gt;_2_&lt;pageNO&gt;.jpg (paperanswer_... for papers).
 */
public final class AnswerSheetDrawer {
    private static final Scalar INK = new Scalar(30, 30, 30);
    private static final Scalar PAPER = new Scalar(250, 250, 250);

    private AnswerSheetDrawer() {
    }

    /**
     * Writes a JPEG photo of page pageNO of card to file: QR codes for questionPaperID (none if
     * null), the options whose questionCardSelectID is in filled blacked in, the sheet slightly
     * skewed on a grey table.
     */
    public static void drawPhoto(DbInterface.DbQuestionCard card, int pageNO, Long questionPaperID,
                                 Collection<Long> filled, String file) throws Exception {
        Mat page = drawPage(card, pageNO, questionPaperID, filled);
        int margin = 30;
        Mat paper = new Mat(HEIGHT + 2 * margin, WIDTH + 2 * margin, CvType.CV_8UC3, PAPER);
        page.copyTo(paper.submat(margin, margin + HEIGHT, margin, margin + WIDTH));
        Mat photo = new Mat(1754, 1240, CvType.CV_8UC3, new Scalar(95, 105, 110));
        int right = margin + WIDTH - 1, bottom = margin + HEIGHT - 1;
        MatOfPoint2f from = new MatOfPoint2f(new Point(margin, margin), new Point(right, margin),
                new Point(margin, bottom), new Point(right, bottom));
        MatOfPoint2f to = new MatOfPoint2f(new Point(78, 92), new Point(1166, 80),
                new Point(70, 1668), new Point(1172, 1680));
        Mat homography = Imgproc.getPerspectiveTransform(from, to);
        Imgproc.warpPerspective(paper, photo, homography, photo.size(), Imgproc.INTER_LINEAR,
                Core.BORDER_TRANSPARENT, new Scalar(0));
        Imgproc.GaussianBlur(photo, photo, new Size(3, 3), 0);
        if (!Imgcodecs.imwrite(file, photo))
            throw new IllegalStateException("cannot write " + file);
    }

    /** The page alone in the corrected 1044 x 1522 frame. */
    private static Mat drawPage(DbInterface.DbQuestionCard card, int pageNO, Long questionPaperID,
                               Collection<Long> filled) throws Exception {
        Mat page = new Mat(HEIGHT, WIDTH, CvType.CV_8UC3, PAPER);
        box(page, 0, 0, BAR_WIDTH, BAR_HEIGHT);
        box(page, WIDTH - BAR_WIDTH, 0, BAR_WIDTH, BAR_HEIGHT);
        box(page, 0, HEIGHT - SQUARE, SQUARE, SQUARE);
        box(page, WIDTH - SQUARE, HEIGHT - SQUARE, SQUARE, SQUARE);
        if (questionPaperID != null) {
            String code = questionPaperID + "_" + card.cardType + "_" + pageNO + "_";
            qr(page, code + "left", false);
            qr(page, code + "right", true);
        }
        for (DbInterface.DbQuestionCardPage cardPage : card.questionCardPageList) {
            if (cardPage.pageNO != pageNO)
                continue;
            for (DbInterface.DbQuestionCardLine line : cardPage.questionCardLineList) {
                box(page, MARK_X, line.areaTop, MARK_SIZE, MARK_SIZE);
                if (line.itemType != 1 && line.itemType != 2) {
                    Imgproc.rectangle(page, new Point(line.areaLeft, line.areaTop),
                            new Point(line.areaLeft + line.areaWidth, line.areaTop + line.areaHeight),
                            new Scalar(242, 242, 242), 1);
                    continue;
                }
                for (DbInterface.DbQuestionCardItem item : line.questionCardItemList) {
                    Point at = new Point(item.areaLeft, line.areaTop + line.areaHeight / 2 + 6);
                    Imgproc.putText(page, item.itemSeq + ".", at, Imgproc.FONT_HERSHEY_SIMPLEX, 0.5, INK, 1);
                    for (DbInterface.DbQuestionCardSelect select : item.questionCardSelectList)
                        bubble(page, select, line.itemType, filled.contains(select.questionCardSelectID));
                }
            }
        }
        return page;
    }

    private static void bubble(Mat page, DbInterface.DbQuestionCardSelect select, int itemType,
                               boolean filled) {
        int x = select.areaCenterX, y = select.areaCenterY;
        for (int side = -1; side <= 1; side += 2) {
            int bx = x + 17 * side;
            Imgproc.line(page, new Point(bx, y - 11), new Point(bx, y + 11), INK, 1);
            Imgproc.line(page, new Point(bx, y - 11), new Point(bx - 4 * side, y - 11), INK, 1);
            Imgproc.line(page, new Point(bx, y + 11), new Point(bx - 4 * side, y + 11), INK, 1);
        }
        String label = itemType == 2 ? (select.selectSeq == 1 ? "T" : "F")
                : String.valueOf((char) ('A' + select.selectSeq - 1));
        Imgproc.putText(page, label, new Point(x - 5, y + 5), Imgproc.FONT_HERSHEY_SIMPLEX, 0.4, INK, 1);
        if (filled)
            Imgproc.ellipse(page, new Point(x, y), new Size(11, 9), 0, 0, 360, INK, -1);
    }

    private static void box(Mat page, int x, int y, int w, int h) {
        Imgproc.rectangle(page, new Point(x, y), new Point(x + w - 1, y + h - 1), INK, -1);
    }

    private static void qr(Mat page, String text, boolean right) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix modules = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        int n = modules.getWidth(), unit = n <= 21 ? 4 : 3;
        int left = right ? WIDTH - QR_LEFT - n * unit : QR_LEFT, top = QR_TOP;
        for (int r = 0; r < n; r++)
            for (int c = 0; c < n; c++)
                if (modules.get(c, r))
                    box(page, left + c * unit, top + r * unit, unit, unit);
    }
}
