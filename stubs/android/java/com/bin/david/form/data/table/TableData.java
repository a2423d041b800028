// Stand-in for the SmartTable library (com.bin.david.form), which is not served by any registry
// here. Written from the app's callers (HomeworkCorrectParseActivity, HomeworkParseActivity): only
// what they use, plus the getters SmartTable reads.
package com.bin.david.form.data.table;

import com.bin.david.form.data.column.Column;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A table: a name, the row objects and the columns, in display order. The list is kept by
 * reference here; SmartTable.setTableData copies the rows and reads every cell at that moment, so
 * clearing or refilling the list afterwards (the app clears its dialog lists right after
 * showing them) does not change a table already set. Row i of the table is list element i.
 *
 * @param <T> the row type; each column reads one field of it by name
 */
public class TableData<T> {
    private final String tableName;
    private final List<T> t;
    private final List<Column<?>> columns;

    public TableData(String tableName, List<T> t, Column<?>... columns) {
        this.tableName = tableName;
        this.t = t;
        this.columns = new ArrayList<Column<?>>(columns == null
                ? Collections.<Column<?>>emptyList() : Arrays.asList(columns));
    }

    public String getTableName() {
        return tableName;
    }

    /** The row objects; never null (an absent list reads as empty). */
    public List<T> getT() {
        return t == null ? Collections.<T>emptyList() : t;
    }

    public List<Column<?>> getColumns() {
        return columns;
    }
}
