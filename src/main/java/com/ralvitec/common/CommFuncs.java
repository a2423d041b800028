/*
 * Static helpers for byte arrays, hex and MD5, text decoding, files and bitmaps, plus score
 * formatting. The byte helpers use C-style names but work on Java arrays through System.arraycopy.
 * File and digest helpers catch their own exceptions and return null, 0 or an empty string on
 * failure. The classes share no state apart from six static Bitmap slots.
 */
package com.ralvitec.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class CommFuncs {
    /**
     * Static bitmap slots that start as null; this class declares them but never assigns them.
     */
    public static Bitmap correctSymbolBmp = null;
    public static Bitmap halfCorrectSymbolBmp = null;
    public static Bitmap errorSymbolBmp = null;

    public static Bitmap correctSymbolBmp20 = null;
    public static Bitmap halfCorrectSymbolBmp20 = null;
    public static Bitmap errorSymbolBmp20 = null;

    /**
     * Returns the first offset at or after start where destBuf matches srcBuf byte for byte, or
     * -1; for example "abcab" with "ab" from start 1 gives 3. An empty destBuf matches at start.
     */
    public static int strstr(byte[] srcBuf, byte[] destBuf, int start) {
        if (srcBuf.length < destBuf.length) return -1;

        if (start > srcBuf.length - destBuf.length) return -1;

        int offset = start;
        while (offset <= srcBuf.length - destBuf.length) {
            boolean same = true;
            for (int i=0; i<destBuf.length; ++i) {
                if (srcBuf[offset+i] != destBuf[i]) {
                    same = false;
                    break;
                }
            }
            if (same) return offset;

            ++offset;
        }

        return -1;
    }

    // Returns 0 if destBuf occurs in srcBuf at or after start, otherwise -1.
    public static int strncmp(byte[] srcBuf, byte[] destBuf, int start) {
        if (srcBuf.length < destBuf.length) return -1;

        if (start > srcBuf.length - destBuf.length) return -1;

        int offset = start;
        while (offset <= srcBuf.length - destBuf.length) {
            boolean same = true;
            for (int i=0; i<destBuf.length; ++i) {
                if (srcBuf[offset+i] != destBuf[i]) {
                    same = false;
                    break;
                }
            }
            if (same) return 0;

            ++offset;
        }

        return -1;
    }

    public static void memcpy(byte[] source, byte[] dest) {
        System.arraycopy(source, 0, dest, 0, source.length);
    }

    /**
     * The new length must be at least oldBuf.length, or arraycopy throws; the extra tail is
     * zero-filled.
     */
    public static byte[] realloc(byte[] oldBuf, int bufLenth) {
        byte[] newBuf = new byte[bufLenth];
        memcpy(oldBuf, newBuf);

        return newBuf;
    }

    /**
     * Copies length bytes from source[start] into the front of dest.
     */
    public static void memcpy(byte[] source, byte[] dest, int start, int length) {
        System.arraycopy(source, start, dest, 0, length);
    }

    public static void memmove(byte[] buf, int start, int length) {
        // Shifts buf[start..start+length) to the front of buf; arraycopy handles the overlap as if
        // it went through a temporary copy, and the old tail bytes stay as they were.
        System.arraycopy(buf, start, buf, 0, length);
    }

    public static String byte2hex(byte[] buffer) {
        String h = "";

        for (int i = 0; i < buffer.length; i++) {
            // Masking with 0xFF keeps negative bytes from sign-extending, and single digits get a
            // leading zero: {0x0A, -1} gives "0AFF".
            String temp = Integer.toHexString(buffer[i] & 0xFF);
            if (temp.length() == 1) {
                temp = "0" + temp;
            }
            h = h + temp;
        }

        return h.toUpperCase();
    }

    /**
     * Expects an even number of ASCII hex digits; "0aFF" gives {0x0A, (byte)0xFF}, since parseInt
     * returns 255 and the cast turns it into -1. An odd length makes the last two-byte slice run
     * past the end and throw.
     */
    public static byte[] hex2byte(byte[] b) {
        int length = b.length/2;

        byte[] b2 = new byte[length];

        for (int n = 0; n < b.length; n += 2) {
            String item = new String(b, n, 2);

            b2[n/2] = (byte) Integer.parseInt(item, 16);
        }

        return b2;
    }

    /**
     * Returns the 16-byte MD5 digest, or null if MD5 cannot be obtained.
     */
    public static byte[] md5Encrypt(byte[] buf) {
        byte [] md5 = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(buf);
            md5 = md.digest();
        }catch (Exception e) {
            e.printStackTrace();
        }

        return md5;
    }

    public static String gbkToUtf8(byte[] gbkBuf, int start, int length) {
        String displayStr = "";

        try {
            // The string decoded from GBK is the result; encoding it to UTF-8 and decoding again
            // gives an equal string. Any exception leaves "".
            displayStr = new String(gbkBuf, start, length, "GBK");

            byte[] bs1 = displayStr.getBytes("utf-8");

            displayStr = new String(bs1, "utf-8");
        } catch (Exception e) {

        }

        return displayStr;
    }

    public static String ungbkToUtf8(byte[] utf8Buf, int start, int length) {
        String displayStr = "";

        try {
            // Decodes with the platform default charset and returns "" if the range is out of
            // bounds.
            displayStr = new String(utf8Buf, start, length);
        } catch (Exception e) {

        }

        return displayStr;
    }

    public static String utf8ToGbk(String utf8Str) {
        return utf8Str;
    }

    /**
     * Returns 0 for a path that is missing or is a directory.
     */
    public static long getFileSize(String fileName) {
        long fileSize = 0;
        File file = new File(fileName);

        if(file.exists() && file.isFile()){
            fileSize = file.length();
        }

        return fileSize;
    }

    public static String getFileChecksum(String file) {
        FileInputStream in = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int len = in.read(buffer);

            // The file is hashed in 4 KB chunks until read signals the end. The result is 32
            // uppercase hex characters, or null on any error.
            while (len > 0) {
                digest.update(buffer, 0, len);
                len = in.read(buffer);
            }
            in.close();
            in = null;

            byte[] md5Value = digest.digest();

            return byte2hex(md5Value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        return null;
    }

    public static Bitmap loadImage(String imageName) {
        Bitmap image = null;
        FileInputStream isImage = null;

        try {
            File file = new File(imageName);
            isImage = new FileInputStream(file);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel and has no alpha. The result is null if the file
            // cannot be opened or decoded.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            image = BitmapFactory.decodeStream(isImage, null, options);
            isImage.close();
            isImage = null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (isImage != null) {
                try {
                    isImage.close();
                } catch (Exception e) {
                }
            }
        }

        return image;
    }

    public static Bitmap mergeBitmap(Bitmap backBitmap, Bitmap frontBitmap , float posLeft , float posTop) {
        // The drawing goes onto a mutable ARGB_8888 copy, so neither input bitmap changes;
        // frontBitmap's top-left corner lands at (posLeft, posTop).
        Bitmap bitmap = backBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawBitmap(frontBitmap, posLeft , posTop, null);

        return bitmap;
    }

    public static String floatToString(float f) {
        String s = "";

        // Whole values print with no decimals (3.0 gives "3"); others get two places in the
        // default locale (2.5 gives "2.50").
        float remain = f % 1;
        if (remain == 0) {
            s = "" + (int) f;
        } else {
            s = String.format("%.2f", f);
        }

        return s;
    }

    public static float halfScore(float score) {
        float halfScore = 0;
        float remain = score%1;
        // A whole score is halved exactly (5 gives 2.5). A fractional score above 2 is halved and
        // truncated (4.5 gives 2), one between 1 and 2 gives 1 (1.5 gives 1), and one at or below
        // 1 stays 0 (0.5 gives 0).
        if(remain==0){
            halfScore = score/2;
        }else if(score>2){
            halfScore = (int) (score/2);
        }else if (score>1){
            halfScore = 1;
        }

        return halfScore;
    }

}
