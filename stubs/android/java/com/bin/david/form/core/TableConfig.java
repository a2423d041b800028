// Stand-in for the SmartTable library (com.bin.david.form), which is not served by any registry
// here. Written from the app's callers (HomeworkCorrectParseActivity, HomeworkParseActivity): only
// the setters they chain on SmartTable.getConfig(), plus getters SmartTable reads.
package com.bin.david.form.core;

import com.bin.david.form.data.style.FontStyle;

/**
 * Display options of one SmartTable. Every setter returns this config and (but for the ignored
 * setFixedXSequence) makes the owning table lay out and redraw again, so options may be set
 * before or after setTableData (the app sets them after).
 */
public class TableConfig {
    private final Runnable onChange;

    private FontStyle contentStyle;          // null: the table's default style
    private int minTableWidth = -1;          // px; -1: none
    private boolean showXSequence = true;    // a row of column letters A, B, C ... above the header
    private boolean showYSequence = true;    // a column of row numbers 1, 2, 3 ... left of the cells
    private boolean showTableTitle = true;   // the TableData's name above everything

    TableConfig(Runnable onChange) {
        this.onChange = onChange;
    }

    private TableConfig changed() {
        if (onChange != null) {
            onChange.run();
        }
        return this;
    }

    /** Text size and colour of the data cells (the header row uses the same size, in bold). */
    public TableConfig setContentStyle(FontStyle contentStyle) {
        this.contentStyle = contentStyle;
        return changed();
    }

    public FontStyle getContentStyle() {
        return contentStyle;
    }

    /**
     * Minimum width of the whole table in pixels. When the columns need less, the spare width is
     * shared equally between the columns.
     */
    public TableConfig setMinTableWidth(int minTableWidth) {
        this.minTableWidth = minTableWidth;
        return changed();
    }

    public int getMinTableWidth() {
        return minTableWidth;
    }

    public TableConfig setShowXSequence(boolean showXSequence) {
        this.showXSequence = showXSequence;
        return changed();
    }

    public boolean isShowXSequence() {
        return showXSequence;
    }

    public TableConfig setShowYSequence(boolean showYSequence) {
        this.showYSequence = showYSequence;
        return changed();
    }

    public boolean isShowYSequence() {
        return showYSequence;
    }

    public TableConfig setShowTableTitle(boolean showTableTitle) {
        this.showTableTitle = showTableTitle;
        return changed();
    }

    public boolean isShowTableTitle() {
        return showTableTitle;
    }

    /**
     * Whether the X sequence (column letter) row stays in view while the rows scroll vertically.
     * This stand-in always keeps the whole top band (title, letter row, header row) in view, so
     * the value is ignored.
     */
    public TableConfig setFixedXSequence(boolean fixedXSequence) {
        return this;
    }
}
