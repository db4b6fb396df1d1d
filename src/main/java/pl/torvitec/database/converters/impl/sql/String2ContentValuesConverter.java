/*
 * Parses a text value into the ContentValues entry for one column. The parsed type is picked from
 * the column's SQLite type and its target Java type. Empty or null strings and columns with no
 * SQLite type add nothing. properties must be set before any BLOB column is converted.
 */
package pl.torvitec.database.converters.impl.sql;

import android.content.ContentValues;
import android.text.TextUtils;

import pl.torvitec.database.schema.Column;
import pl.torvitec.database.utils.Config;
import pl.torvitec.database.utils.ProjectProperties;

public class String2ContentValuesConverter {

    private ProjectProperties properties;

    public void convert(String stringValue, Column column, ContentValues target) {
        if (!TextUtils.isEmpty(stringValue)) {
            Config.SQLiteType sqlType = column.getSqliteType();

            if (sqlType != null) {
                Class fieldType;

                if (column.hasCustomConverter()) {
                    fieldType = column.getOutputType();
                } else {
                    fieldType = column.getModelField().getType();
                }

                switch (sqlType) {
                    case INTEGER:
                        // Parsing is not guarded here, so a malformed number throws
                        // NumberFormatException to the caller.
                        if (fieldType == long.class || fieldType == Long.class) {
                            target.put(column.getName(), Long.parseLong(stringValue));
                            break;
                        }

                        if (fieldType == boolean.class || fieldType == Boolean.class) {
                            // parseBoolean gives true only for "true" in any letter case; "1"
                            // gives false.
                            target.put(column.getName(), Boolean.parseBoolean(stringValue));
                            break;
                        }

                        // Every other integer field type, including short and byte, is stored as
                        // an Integer.
                        target.put(column.getName(), Integer.parseInt(stringValue));
                        break;
                    case REAL:
                        if (fieldType == double.class || fieldType == Double.class) {
                            target.put(column.getName(), Double.parseDouble(stringValue));
                        } else {
                            target.put(column.getName(), Float.parseFloat(stringValue));
                        }

                        break;
                    case TEXT:
                    case DATETIME:
                        // Date text is stored as given, so it must already match the format the
                        // reading side parses.
                        target.put(column.getName(), stringValue);
                        break;

                    case BLOB:
                        // Example: if the separator pattern matches commas, "1,,3" splits into
                        // three items and yields {1, 0, 3}, with the empty item left as 0;
                        // trailing empty items are dropped by split.
                        String[] items = stringValue.split(properties.getString("import.csv.array.separator.regexp"));
                        byte[] blob = new byte[items.length];

                        boolean anyNotEmpty = false;

                        for (int i = 0; i < items.length; i++) {
                            if (!TextUtils.isEmpty(items[i])) {
                                blob[i] = Byte.parseByte(items[i]);
                                anyNotEmpty = true;
                            }
                        }

                        // A value made only of separators produces no parsed bytes and is stored
                        // as NULL.
                        if (anyNotEmpty) {
                            target.put(column.getName(), blob);
                        } else {
                            target.putNull(column.getName());
                        }

                        break;
                    default:
                        target.putNull(column.getName());
                        break;
                }
            }
        }
    }

    public void setProperties(ProjectProperties properties) {
        this.properties = properties;
    }
}
