// Stand-in for the SmartTable library (com.bin.david.form), which is not served by any registry
// here. Written from the app's callers (HomeworkCorrectParseActivity, HomeworkParseActivity): only
// the members they use (setTableData, getConfig, setZoom, the layout constructors), plus what the
// view needs to draw and to report cell taps.
package com.bin.david.form.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.style.FontStyle;
import com.bin.david.form.data.table.TableData;
import com.bin.david.form.listener.OnColumnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain View that draws a TableData as a grid: optionally a title row (the table name) and a row
 * of column letters, then a header row with the column names and one row per row object, each
 * cell holding the row object's field named by its column (see {@link Column}).
 *
 * <ul>
 * <li>setTableData copies the rows and reads every cell text at that moment.</li>
 * <li>The view measures to the table's size (at least {@link TableConfig#setMinTableWidth}); when
 * it is given less room, the cells can be dragged (scrolled) inside it. The top band (title,
 * letters, header) stays at the top and columns marked {@link Column#setFixed fixed} stay at the
 * left while scrolling.</li>
 * <li>A tap (ACTION_UP without a drag) on a data cell calls the cell column's
 * {@link OnColumnItemClickListener} with (column, cell text, field value, row index).</li>
 * <li>Zooming is not implemented: {@link #setZoom} is only recorded.</li>
 * </ul>
 *
 * @param <T> the row type
 */
public class SmartTable<T> extends View {
    private static final int HEADER_BG = 0xFFF2F2F2;
    private static final int SEQ_BG = 0xFFF8F8F8;
    private static final int CELL_BG = Color.WHITE;
    private static final int GRID_COLOR = 0xFFCCCCCC;
    private static final int HEADER_TEXT = 0xFF333333;
    private static final int SEQ_TEXT = 0xFF888888;

    private final TableConfig config;
    private TableData<T> tableData;

    // Snapshot taken by setTableData.
    private final List<Object> rows = new ArrayList<Object>();
    private final List<Column<?>> columns = new ArrayList<Column<?>>();
    private String[][] cellTexts = new String[0][];

    // Layout, in table coordinates (before scrolling and view padding).
    private boolean layoutDirty = true;
    private float[] colWidths = new float[0];
    private float[] colLefts = new float[0];
    private float cellPadding;
    private float rowHeight;
    private float titleHeight;
    private float xSeqHeight;
    private float headerHeight;
    private float ySeqWidth;
    private float topBand;
    private float contentWidth;
    private float contentHeight;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint seqPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint();
    private final Paint gridPaint = new Paint();

    // Scrolling and tap detection.
    private float offsetX;
    private float offsetY;
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public SmartTable(Context context) {
        this(context, null);
    }

    public SmartTable(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartTable(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        config = new TableConfig(new Runnable() {
            @Override
            public void run() {
                relayout();
            }
        });
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(GRID_COLOR);
        gridPaint.setStrokeWidth(1);
        bgPaint.setStyle(Paint.Style.FILL);
    }

    public TableConfig getConfig() {
        return config;
    }

    public TableData<T> getTableData() {
        return tableData;
    }

    /**
     * Shows tableData. Rows and cell texts are copied now; later changes to the list do not show
     * until setTableData is called again. Scrolling goes back to the top left.
     */
    public void setTableData(TableData<T> tableData) {
        this.tableData = tableData;
        rows.clear();
        columns.clear();
        if (tableData != null) {
            rows.addAll(tableData.getT());
            columns.addAll(tableData.getColumns());
        }
        cellTexts = new String[rows.size()][columns.size()];
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < columns.size(); c++) {
                cellTexts[r][c] = columns.get(c).format(rows.get(r));
            }
        }
        offsetX = 0;
        offsetY = 0;
        relayout();
    }

    /** Ignored: this stand-in has no zoom gesture. */
    public void setZoom(boolean zoom) {
    }

    private void relayout() {
        layoutDirty = true;
        requestLayout();
        invalidate();
    }

    private float px(int unit, float value) {
        return TypedValue.applyDimension(unit, value, getResources().getDisplayMetrics());
    }

    private static float lineHeight(Paint p) {
        Paint.FontMetrics fm = p.getFontMetrics();
        float h = fm.descent - fm.ascent;
        return h > 0 ? h : p.getTextSize();
    }

    private static float textWidth(Paint p, String s) {
        return s == null || s.length() == 0 ? 0 : p.measureText(s);
    }

    /** Column letters as in a spreadsheet: A..Z, AA, AB, ... */
    private static String columnLetters(int index) {
        StringBuilder sb = new StringBuilder();
        int n = index + 1;
        while (n > 0) {
            int rem = (n - 1) % 26;
            sb.insert(0, (char) ('A' + rem));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    private void ensureLayout() {
        if (!layoutDirty) {
            return;
        }
        layoutDirty = false;

        FontStyle style = config.getContentStyle();
        if (style == null) {
            style = new FontStyle((int) px(TypedValue.COMPLEX_UNIT_SP, 14), HEADER_TEXT);
        }
        style.fillPaint(textPaint);
        headerPaint.setTextSize(style.getTextSize());
        headerPaint.setColor(HEADER_TEXT);
        headerPaint.setFakeBoldText(true);
        seqPaint.setTextSize(style.getTextSize() * 0.8f);
        seqPaint.setColor(SEQ_TEXT);

        cellPadding = Math.max(px(TypedValue.COMPLEX_UNIT_DIP, 6), style.getTextSize() * 0.3f);
        rowHeight = Math.max(lineHeight(textPaint), lineHeight(headerPaint)) + 2 * cellPadding;
        float seqRowHeight = lineHeight(seqPaint) + 2 * cellPadding;

        int nCols = columns.size();
        colWidths = new float[nCols];
        colLefts = new float[nCols];
        for (int c = 0; c < nCols; c++) {
            float w = textWidth(headerPaint, columns.get(c).getColumnName());
            if (config.isShowXSequence()) {
                w = Math.max(w, textWidth(seqPaint, columnLetters(c)));
            }
            for (int r = 0; r < rows.size(); r++) {
                w = Math.max(w, textWidth(textPaint, cellTexts[r][c]));
            }
            colWidths[c] = w + 2 * cellPadding;
        }

        ySeqWidth = config.isShowYSequence()
                ? textWidth(seqPaint, String.valueOf(Math.max(1, rows.size()))) + 2 * cellPadding : 0;
        titleHeight = config.isShowTableTitle() ? rowHeight : 0;
        xSeqHeight = config.isShowXSequence() && nCols > 0 ? seqRowHeight : 0;
        headerHeight = nCols > 0 ? rowHeight : 0;
        topBand = titleHeight + xSeqHeight + headerHeight;

        float tableWidth = ySeqWidth;
        for (float w : colWidths) {
            tableWidth += w;
        }
        int minWidth = config.getMinTableWidth();
        if (nCols > 0 && minWidth > tableWidth) {
            float extra = (minWidth - tableWidth) / nCols;
            for (int c = 0; c < nCols; c++) {
                colWidths[c] += extra;
            }
            tableWidth = minWidth;
        }
        float x = ySeqWidth;
        for (int c = 0; c < nCols; c++) {
            colLefts[c] = x;
            x += colWidths[c];
        }

        contentWidth = tableWidth;
        if (config.isShowTableTitle() && tableData != null) {
            contentWidth = Math.max(contentWidth, textWidth(headerPaint, tableData.getTableName()) + 2 * cellPadding);
        }
        contentHeight = topBand + rows.size() * rowHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ensureLayout();
        int w = (int) Math.ceil(contentWidth) + getPaddingLeft() + getPaddingRight();
        int h = (int) Math.ceil(contentHeight) + getPaddingTop() + getPaddingBottom();
        w = Math.max(w, getSuggestedMinimumWidth());
        h = Math.max(h, getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    private float viewportWidth() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
    }

    private float viewportHeight() {
        return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
    }

    private float maxOffsetX() {
        return Math.max(0, contentWidth - viewportWidth());
    }

    private float maxOffsetY() {
        return Math.max(0, contentHeight - viewportHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ensureLayout();
        offsetX = clamp(offsetX, 0, maxOffsetX());
        offsetY = clamp(offsetY, 0, maxOffsetY());
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    /** Left edge of each column on screen (viewport coordinates), fixed columns pinned. */
    private float[] columnScreenLefts() {
        int n = colLefts.length;
        float[] xs = new float[n];
        float pin = ySeqWidth;
        for (int c = 0; c < n; c++) {
            float natural = colLefts[c] - offsetX;
            if (columns.get(c).isFixed()) {
                xs[c] = Math.max(natural, pin);
                pin = xs[c] + colWidths[c];
            } else {
                xs[c] = natural;
            }
        }
        return xs;
    }

    private void drawCell(Canvas canvas, float left, float top, float w, float h, String text,
                          Paint paint, int bgColor) {
        bgPaint.setColor(bgColor);
        canvas.drawRect(left, top, left + w, top + h, bgPaint);
        canvas.drawRect(left, top, left + w, top + h, gridPaint);
        if (text != null && text.length() > 0) {
            Paint.FontMetrics fm = paint.getFontMetrics();
            float tw = paint.measureText(text);
            float baseline = top + h / 2 - (fm.ascent + fm.descent) / 2;
            canvas.drawText(text, left + (w - tw) / 2, baseline, paint);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ensureLayout();
        float vw = viewportWidth();
        float vh = viewportHeight();
        offsetX = clamp(offsetX, 0, maxOffsetX());
        offsetY = clamp(offsetY, 0, maxOffsetY());
        float[] xs = columnScreenLefts();
        int nCols = columns.size();

        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.clipRect(0, 0, vw, vh);

        // Data rows, scrolled under the top band.
        if (rowHeight > 0 && !rows.isEmpty()) {
            int first = Math.max(0, (int) Math.floor(offsetY / rowHeight));
            int last = Math.min(rows.size() - 1, (int) Math.floor((offsetY + vh - topBand) / rowHeight));
            canvas.save();
            canvas.clipRect(0, topBand, vw, vh);
            for (int pass = 0; pass < 2; pass++) {          // pass 0: scrolling columns, 1: fixed
                for (int c = 0; c < nCols; c++) {
                    if (columns.get(c).isFixed() != (pass == 1)) {
                        continue;
                    }
                    if (xs[c] + colWidths[c] < 0 || xs[c] > vw) {
                        continue;
                    }
                    for (int r = first; r <= last; r++) {
                        float top = topBand + r * rowHeight - offsetY;
                        drawCell(canvas, xs[c], top, colWidths[c], rowHeight, cellTexts[r][c], textPaint, CELL_BG);
                    }
                }
            }
            if (ySeqWidth > 0) {
                for (int r = first; r <= last; r++) {
                    float top = topBand + r * rowHeight - offsetY;
                    drawCell(canvas, 0, top, ySeqWidth, rowHeight, String.valueOf(r + 1), seqPaint, SEQ_BG);
                }
            }
            canvas.restore();
        }

        // Top band: title, column letters, header.
        if (titleHeight > 0) {
            String name = tableData == null ? "" : tableData.getTableName();
            drawCell(canvas, -offsetX, 0, contentWidth, titleHeight, name, headerPaint, HEADER_BG);
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int c = 0; c < nCols; c++) {
                if (columns.get(c).isFixed() != (pass == 1)) {
                    continue;
                }
                if (xSeqHeight > 0) {
                    drawCell(canvas, xs[c], titleHeight, colWidths[c], xSeqHeight, columnLetters(c), seqPaint, SEQ_BG);
                }
                drawCell(canvas, xs[c], titleHeight + xSeqHeight, colWidths[c], headerHeight,
                        columns.get(c).getColumnName(), headerPaint, HEADER_BG);
            }
        }
        if (ySeqWidth > 0 && topBand > titleHeight) {
            drawCell(canvas, 0, titleHeight, ySeqWidth, topBand - titleHeight, null, seqPaint, SEQ_BG);
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        float x = event.getX() - getPaddingLeft();
        float y = event.getY() - getPaddingTop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                    dragging = true;
                    boolean horizontal = Math.abs(x - downX) >= Math.abs(y - downY);
                    boolean canScroll = horizontal ? maxOffsetX() > 0 : maxOffsetY() > 0;
                    ViewParent parent = getParent();
                    if (canScroll && parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    float nx = clamp(offsetX - (x - lastX), 0, maxOffsetX());
                    float ny = clamp(offsetY - (y - lastY), 0, maxOffsetY());
                    if (nx != offsetX || ny != offsetY) {
                        offsetX = nx;
                        offsetY = ny;
                        invalidate();
                    }
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    performClick();
                    handleTap(x, y);
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Finds the data cell under (x, y) (viewport coordinates) and reports it to its column. */
    private void handleTap(float x, float y) {
        ensureLayout();
        if (y < topBand || y >= viewportHeight() || x < ySeqWidth || rowHeight <= 0) {
            return;
        }
        int row = (int) Math.floor((y - topBand + offsetY) / rowHeight);
        if (row < 0 || row >= rows.size()) {
            return;
        }
        float[] xs = columnScreenLefts();
        int hit = -1;
        for (int c = columns.size() - 1; c >= 0 && hit < 0; c--) {     // fixed ones are on top
            if (columns.get(c).isFixed() && x >= xs[c] && x < xs[c] + colWidths[c]) {
                hit = c;
            }
        }
        for (int c = 0; c < columns.size() && hit < 0; c++) {
            if (!columns.get(c).isFixed() && x >= xs[c] && x < xs[c] + colWidths[c]) {
                hit = c;
            }
        }
        if (hit >= 0) {
            fireClick(columns.get(hit), rows.get(row), cellTexts[row][hit], row);
        }
    }

    private static <V> void fireClick(Column<V> column, Object row, String text, int position) {
        OnColumnItemClickListener<V> listener = column.getOnColumnItemClickListener();
        if (listener != null) {
            listener.onClick(column, text, column.getValue(row), position);
        }
    }
}
