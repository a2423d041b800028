// Stand-in for the SmartTable library (com.bin.david.form), which is not served by any registry
// here. Written from the app's callers (HomeworkCorrectParseActivity): only what they use.
package com.bin.david.form.listener;

import com.bin.david.form.data.column.Column;

/**
 * Called by SmartTable when a data cell of the column it is attached to is tapped.
 *
 * @param <T> the column's cell value type (the type of the row field the column reads)
 */
public interface OnColumnItemClickListener<T> {
    /**
     * @param column   the column of the tapped cell
     * @param value    the text shown in the cell ("" for a null field)
     * @param t        the raw field value of the tapped row (may be null)
     * @param position index of the tapped row in the TableData's list
     */
    void onClick(Column<T> column, String value, T t, int position);
}
