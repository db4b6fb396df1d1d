/*
 * Writes model field values into ContentValues through the shared model converter base, which
 * calls setValue for each column; only the writing direction is provided. Values are stored under
 * the column name with their own Java type. Dates are stored as text in the database.date.format
 * pattern.
 */
package pl.torvitec.database.converters.impl.sql;

import android.content.ContentValues;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.converters.impl.AbstractModelConverter;
import pl.torvitec.database.exceptions.ConversionException;
import pl.torvitec.database.exceptions.InvalidConfigurationException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.schema.Column;
import pl.torvitec.database.utils.ProjectProperties;

public class Model2ContentValuesConverter extends AbstractModelConverter<ContentValues> {

    public Model2ContentValuesConverter(Context context, DatabaseConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    protected ContentValues createTarget() {
        return new ContentValues();
    }

    @Override
    @Deprecated
    protected Object getValue(Column column, ContentValues source) {
        return null;
    }

    @Override
    protected void setValue(ContentValues target, Column column, Object value) {
        if (value == null) {
            // A null with a declared default puts nothing, leaving the column out so that SQLite
            // applies the default on insert; without a default an explicit NULL is written.
            if (column.getDefaultValue() == null) {
                target.putNull(column.getName());
            }
        } else {
            if (value instanceof String) {
                target.put(column.getName(), (String) value);

            } else if (value instanceof Integer) {
                target.put(column.getName(), (Integer) value);

            } else if (value instanceof Long) {
                target.put(column.getName(), (Long) value);

            } else if (value instanceof Float) {
                target.put(column.getName(), (Float) value);

            } else if (value instanceof Double) {
                target.put(column.getName(), (Double) value);

            } else if (value instanceof Boolean) {
                target.put(column.getName(), (Boolean) value);

            } else if (value instanceof Short) {
                target.put(column.getName(), (Short) value);

            } else if (value instanceof Byte) {
                target.put(column.getName(), (Byte) value);

            } else if (value instanceof byte[]) {
                target.put(column.getName(), (byte[]) value);

            } else if (value instanceof Date) {
                // Dates become strings in the same pattern Cursor2ValueConverter uses to parse
                // DATETIME columns.
                String dateFormat = ProjectProperties.getInstance(getContext()).getString("database.date.format");
                target.put(column.getName(), new SimpleDateFormat(dateFormat).format(value));
            } else {
                // Any other value type, e.g. a List, stops conversion with
                // InvalidConfigurationException.
                throw new InvalidConfigurationException("Unsupported type");
            }
        }
    }

    @Override
    @Deprecated
    public Model convertFrom(Class mClass, ContentValues source, Map<String,Object> arguments) throws ConversionException {
        return null;
    }
}
