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
    private final int textSize;
    private final int textColor;

    public FontStyle(int textSize, int textColor) {
        this.textSize = textSize;
        this.textColor = textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    /** Applies size and colour to paint (style fill, anti-aliased). */
    public void fillPaint(Paint paint) {
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
    }
}
