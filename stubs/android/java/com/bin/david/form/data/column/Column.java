// Stand-in for the SmartTable library (com.bin.david.form), which is not served by any registry
// here. Written from the app's callers (HomeworkCorrectParseActivity, HomeworkParseActivity): only
// what they use, plus the read/format helpers SmartTable needs.
package com.bin.david.form.data.column;

import com.bin.david.form.listener.OnColumnItemClickListener;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * One table column: a header text and the name of the row-object field whose value fills its
 * cells. The field is looked up by reflection on the row's class and its superclasses (any
 * visibility; the app's row classes are package-private inner classes with public fields).
 *
 * @param <T> the type of the field's value
 */
public class Column<T> {
    private final String columnName;
    private final String fieldName;
    private boolean fixed;
    private OnColumnItemClickListener<T> onColumnItemClickListener;
    private final Map<Class<?>, Field> fieldCache = new HashMap<Class<?>, Field>();

    public Column(String columnName, String fieldName) {
        this.columnName = columnName;
        this.fieldName = fieldName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** A fixed column stays pinned at the left edge while the table scrolls horizontally. */
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setOnColumnItemClickListener(OnColumnItemClickListener<T> listener) {
        this.onColumnItemClickListener = listener;
    }

    public OnColumnItemClickListener<T> getOnColumnItemClickListener() {
        return onColumnItemClickListener;
    }

    /**
     * The value of this column's field in row. Throws IllegalArgumentException when the row's
     * class has no field of that name (a wrong field name is a programming error, as in the
     * app's comments).
     */
    @SuppressWarnings("unchecked")
    public T getValue(Object row) {
        if (row == null) {
            return null;
        }
        Field f = findField(row.getClass());
        try {
            return (T) f.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot read field " + fieldName + " of " + row.getClass().getName(), e);
        }
    }

    /** The cell text for row: the field value's String.valueOf, or "" when it is null. */
    public String format(Object row) {
        Object v = getValue(row);
        return v == null ? "" : String.valueOf(v);
    }

    private Field findField(Class<?> cls) {
        Field f = fieldCache.get(cls);
        if (f != null) {
            return f;
        }
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                fieldCache.put(cls, f);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field '" + fieldName + "' in " + cls.getName()
                + " for column '" + columnName + "'");
    }
}
