// Stand-in for the SmartTable library (com.bin.david.form), which is not served by any registry
// here. Written from the app's callers (HomeworkCorrectParseActivity, HomeworkParseActivity): only
// what they use, plus what SmartTable needs to draw with it.
package com.bin.david.form.data.style;

import android.graphics.Paint;

/**
 * Text size (in pixels) and colour of table text. The app builds it as
 * {@code new FontStyle(50, Color.BLUE)} and hands it to {@code TableConfig.setContentStyle}.
 */
public class FontStyle {
    private int textSize;
    private int textColor;

    public FontStyle(int textSize, int textColor) {
        this.textSize = textSize;
        this.textColor = textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public FontStyle setTextSize(int textSize) {
        this.textSize = textSize;
        return this;
    }

    public int getTextColor() {
        return textColor;
    }

    public FontStyle setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /** Applies size and colour to paint (style fill, anti-aliased). */
    public void fillPaint(Paint paint) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
    }
}
