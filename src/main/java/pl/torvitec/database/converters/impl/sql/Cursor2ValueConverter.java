/*
 * Reads one column's value from the current cursor row. The cursor getter is chosen from the
 * column's SQLite type and from the Java type the value is meant for. A column with no SQLite
 * type, no matching cursor column or a NULL value yields null.
 */
package pl.torvitec.database.converters.impl.sql;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;

import pl.torvitec.database.schema.Column;
import pl.torvitec.database.utils.Config;
import pl.torvitec.database.utils.ProjectProperties;

public class Cursor2ValueConverter {

    private Context context;

    protected Cursor2ValueConverter(Context context) {
        this.context = context;
    }

    public Object convert(Column column, Cursor cursor) {
        Object result = null;

        Config.SQLiteType sqlType = column.getSqliteType();

        // getColumnIndex returns -1 when the cursor has no such column, so the index is checked
        // before isNull is asked.
        if (sqlType != null && cursor.getColumnIndex(column.getName()) > -1 && !cursor.isNull(cursor.getColumnIndex(column.getName()))) {
            Class fieldType;

            // With a custom converter the target type is the converter's output type rather than
            // the field's declared type.
            if (column.hasCustomConverter()) {
                fieldType = column.getOutputType();
            } else {
                fieldType = column.getModelField().getType();
            }

            try {
                switch (sqlType) {
                    case INTEGER:

                        if (fieldType == long.class || fieldType == Long.class) {

                            result = cursor.getLong(cursor.getColumnIndex(column.getName()));
                            break;
                        }

                        // SQLite keeps booleans as integers, so any non-zero value is true, e.g. 2
                        // gives TRUE.
                        if (fieldType == boolean.class || fieldType == Boolean.class) {
                            Integer value = cursor.getInt(cursor.getColumnIndex(column.getName()));
                            result = value != 0 ? Boolean.TRUE : Boolean.FALSE;
                            break;
                        }

                        if (fieldType == short.class || fieldType == Short.class) {
                            result = cursor.getShort(cursor.getColumnIndex(column.getName()));
                            break;
                        }

                        if (fieldType == byte.class || fieldType == Byte.class) {
                            result = (byte) cursor.getInt(cursor.getColumnIndex(column.getName()));
                            break;
                        }

                        // Every other field type receives an Integer.
                        result = cursor.getInt(cursor.getColumnIndex(column.getName()));

                        break;
                    case REAL:
                        // Double fields get a Double; any other field type on a REAL column
                        // receives a Float.
                        result = (fieldType == double.class || fieldType == Double.class) ? (Object) Double.valueOf(cursor.getDouble(cursor.getColumnIndex(column.getName()))) :
                                (Object) Float.valueOf(cursor.getFloat(cursor.getColumnIndex(column.getName())));

                        break;
                    case TEXT:
                        result = cursor.getString(cursor.getColumnIndex(column.getName()));

                        break;
                    case BLOB:
                        result = cursor.getBlob(cursor.getColumnIndex(column.getName()));

                        break;
                    case DATETIME:
                        String dateString = cursor.getString(cursor.getColumnIndex(column.getName()));
                        String dateFormat = ProjectProperties.getInstance(context).getString("database.date.format");
                        // The stored text must match the database.date.format pattern that was
                        // used when writing.
                        result = new SimpleDateFormat(dateFormat).parse(dateString);

                        break;
                }
            } catch (Exception e) {
                // Any failure, including a date parse error, is swallowed and the value reads as
                // null.
                result = null;
            }
        }

        return result;
    }
}
