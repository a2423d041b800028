// Part of the stand-in for the app's backend, which can't be had: the printed answer sheet of a
// question card page as the app's HomeworkOpencv reads it (its layout constants, a drawing of a
// filled-in sheet) and, at start, the page images of the seeded answers in the file server's store.
package standin.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Sheet layout in HomeworkOpencv's corrected page frame (x 0..1043, y 0..1521), with the corner
 * marks and QR codes of the test's AnswerSheetDrawer. The frame's corners are the outer corners of
 * the corner marks: black bars at the top (top-left vertex of the left bar = (0,0), top-right
 * vertex of the right bar = (1043,0); HomeworkOpencv wants 20000..200000 px² and diagonal / height
 * 4..8 in the photo stretched to 1044x1522) and squares at the bottom (600..2999 px² there). The
 * QR codes "<questionPaperID>_<cardType>_<pageNO>_left|right" lie inside the 168x168 squares at
 * (0,0) and (876,0), below the bars. Each card line is one answer row: a 30x30 mark whose top-left
 * corner is (12, area_top); the row is read as the band from the mark's top, area_height high. An
 * option is marked by a filled blob of 200..499 px² on its centre (area_center_x, area_top +
 * area_height/2); nothing else in a row may make a contour of that size around a centre, so option
 * boxes are 40x28 outlines (inner and outer contour over 499 px²).
 */
public final class AnswerSheets {
    public static final int WIDTH = 1044, HEIGHT = 1522;
    public static final int BAR_WIDTH = 512, BAR_HEIGHT = 72, SQUARE = 44;
    public static final int QR_LEFT = 16, QR_TOP = 80, QR_MODULE = 4;
    public static final int MARK_X = 12, MARK_SIZE = 30;
    public static final int BOX_WIDTH = 40, BOX_HEIGHT = 28, FILL_WIDTH = 20, FILL_HEIGHT = 16;

    private AnswerSheets() {
    }

    /**
     * A corrected-frame image (1044x1522) of one card page: corner marks, QR codes, row marks, option
     * boxes with the options in marked (question_card_select_id) filled, and texts written into the
     * subjective items (by question_card_item_id).
     */
    public static BufferedImage drawSheet(Db db, long questionCardId, int pageNo, Set<Long> marked, Map<Long, String> texts)
            throws SQLException {
        Object[] card = db.rows("select question_paper_id, card_type from dbuser.t_question_card where question_card_id = ?",
                questionCardId).get(0);
        BufferedImage img = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, BAR_WIDTH, BAR_HEIGHT);
        g.fillRect(WIDTH - BAR_WIDTH, 0, BAR_WIDTH, BAR_HEIGHT);
        g.fillRect(0, HEIGHT - SQUARE, SQUARE, SQUARE);
        g.fillRect(WIDTH - SQUARE, HEIGHT - SQUARE, SQUARE, SQUARE);
        String qr = card[0] + "_" + card[1] + "_" + pageNo + "_";
        qr(g, qr + "left", false);
        qr(g, qr + "right", true);
        text(g, 18, 200, 110, "Paper " + card[0] + "  page " + pageNo);
        for (Object[] l : db.rows("select question_card_line_id, item_type, area_top, area_height from dbuser.t_question_card_line "
                + "where question_card_id = ? and page_no = ? order by beg_line_no", questionCardId, pageNo)) {
            int top = ((Number) l[2]).intValue(), height = ((Number) l[3]).intValue();
            g.setColor(Color.BLACK);
            g.fillRect(MARK_X, top, MARK_SIZE, MARK_SIZE);
            for (Object[] i : db.rows("select question_card_item_id, area_left, area_width, item_seq from dbuser.t_question_card_item "
                    + "where question_card_line_id = ? order by item_seq", l[0])) {
                int left = ((Number) i[1]).intValue(), width = ((Number) i[2]).intValue();
                g.setColor(Color.BLACK);
                text(g, 14, left + 4, top + 34, i[3] + ".");
                if (((Number) l[1]).intValue() > 2) {
                    g.setColor(Color.GRAY);
                    g.setStroke(new BasicStroke(1));
                    g.drawRect(left + 40, top + 2, width - 44, height - 4);
                    g.setColor(new Color(20, 30, 120));
                    String t = texts.get(((Number) i[0]).longValue());
                    if (t != null) text(g, 20, left + 50, top + 40, t);
                    continue;
                }
                for (Object[] o : db.rows("select question_card_select_id, area_center_x, select_seq from dbuser.t_question_card_select "
                        + "where question_card_item_id = ? order by select_seq", i[0])) {
                    int cx = ((Number) o[1]).intValue(), cy = top + height / 2, seq = ((Number) o[2]).intValue();
                    g.setColor(Color.BLACK);
                    g.setStroke(new BasicStroke(2));
                    g.drawRect(cx - BOX_WIDTH / 2, cy - BOX_HEIGHT / 2, BOX_WIDTH - 1, BOX_HEIGHT - 1);
                    text(g, 10, cx - 3, top + 10, ((Number) l[1]).intValue() == 2 ? (seq == 1 ? "T" : "F") : String.valueOf((char) ('A' + seq - 1)));
                    if (marked.contains(((Number) o[0]).longValue())) g.fillRect(cx - FILL_WIDTH / 2, cy - FILL_HEIGHT / 2, FILL_WIDTH, FILL_HEIGHT);
                }
            }
        }
        g.dispose();
        return img;
    }

    /** The corrected-frame image of a stored answered page, with its marked options and answer texts. */
    public static BufferedImage drawAnswer(Db db, long questionAnswerId) throws SQLException {
        Object[] qa = db.rows("select question_card_id, page_no from dbuser.t_question_answer where question_answer_id = ?",
                questionAnswerId).get(0);
        Set<Long> marked = db.rows("select question_card_select_id from dbuser.t_question_answer_select where question_answer_id = ? "
                + "and is_selected = 1", questionAnswerId).stream().map(r -> ((Number) r[0]).longValue()).collect(Collectors.toSet());
        Map<Long, String> texts = new HashMap<>();
        for (Object[] r : db.rows("select ai.question_card_item_id, ai.student_answer from dbuser.t_question_answer_item ai "
                + "join dbuser.t_question_card_line l on l.question_card_line_id = ai.question_card_line_id "
                + "where ai.question_answer_id = ? and l.item_type > 2 and ai.student_answer is not null", questionAnswerId))
            texts.put(((Number) r[0]).longValue(), r[1].toString());
        return drawSheet(db, ((Number) qa[0]).longValue(), ((Number) qa[1]).intValue(), marked, texts);
    }

    /** A "photo" of a sheet: the page on white paper with a margin, on a grey table (portrait, 1140x1660). */
    public static BufferedImage photo(BufferedImage page) {
        BufferedImage img = new BufferedImage(1140, 1660, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(120, 120, 120));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.WHITE);
        g.fillRect(20, 30, WIDTH + 56, HEIGHT + 78);
        g.drawImage(page, 48, 69, null);
        g.dispose();
        return img;
    }

    /** A QR code of QR_MODULE px modules, QR_LEFT px from the left or the right edge, at QR_TOP. */
    private static void qr(Graphics2D g, String text, boolean right) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.MARGIN, 0));
            int left = right ? WIDTH - QR_LEFT - m.getWidth() * QR_MODULE : QR_LEFT;
            g.setColor(Color.BLACK);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    if (m.get(x, y)) g.fillRect(left + x * QR_MODULE, QR_TOP + y * QR_MODULE, QR_MODULE, QR_MODULE);
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Labels only: a machine without fonts draws the sheet without them. */
    private static void text(Graphics2D g, int size, int x, int y, String s) {
        try {
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size));
            g.drawString(s, x, y);
        } catch (Throwable ignored) {
            // no font available
        }
    }

    /**
     * Draws the image of every stored answer layer that names a file but declares size 0 (the seeded
     * ones: type 2 the corrected page, type 1 a photo of it) under files/, then records the file's
     * size and MD5 (upper-case hex) on the layer and in t_server_file.
     */
    static void makeAnswerImages(Db db, Path files) throws SQLException, IOException {
        List<Object[]> layers = db.rows("select question_answer_id, answer_type, save_file from dbuser.t_question_answer_layer "
                + "where answer_type in (1, 2) and save_file <> '-' and file_size = 0");
        for (Object[] l : layers) {
            Path file = files.resolve(l[2].toString()).normalize();
            if (!file.startsWith(files)) continue;
            Files.createDirectories(file.getParent());
            BufferedImage page = drawAnswer(db, ((Number) l[0]).longValue());
            ImageIO.write(((Number) l[1]).intValue() == 1 ? photo(page) : page, "jpg", file.toFile());
            String md5 = md5(file);
            long size = Files.size(file);
            db.update("update dbuser.t_question_answer_layer set file_size = ?, check_sum = ? where question_answer_id = ? and answer_type = ?",
                    size, md5, l[0], l[1]);
            db.update("merge into dbuser.t_server_file (file_name, file_size, declared_size, check_sum, update_time) "
                    + "key (file_name) values (?, ?, ?, ?, localtimestamp(0))", l[2], size, size, md5);
        }
    }

    static String md5(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            return HexFormat.of().withUpperCase().formatHex(md.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
