/*
 * Builds models from a SQLite cursor row for the shared model converter base, supplying only the
 * reading side. Each column value comes from Cursor2ValueConverter, which must be set before
 * conversion. The writing methods do nothing or return null.
 */
package pl.torvitec.database.converters.impl.sql;

import android.content.Context;
import android.database.Cursor;

import java.util.Map;

import pl.torvitec.database.config.DatabaseConfiguration;
import pl.torvitec.database.converters.impl.AbstractModelConverter;
import pl.torvitec.database.exceptions.ConversionException;
import pl.torvitec.database.models.Model;
import pl.torvitec.database.schema.Column;

public class Cursor2ModelConverter extends AbstractModelConverter<Cursor> {

    private Cursor2ValueConverter valueConverter;

    public Cursor2ModelConverter(Context context, DatabaseConfiguration configuration) {
        super(context, configuration);
    }

    @Override
    protected Object getValue(Column column, Cursor cursor) {
        // The cursor must already be positioned on the row to read; missing or NULL columns come
        // back as null.
        return valueConverter.convert(column, cursor);
    }

    @Override
    @Deprecated
    protected Cursor createTarget() {
        return null;
    }

    @Override
    @Deprecated
    protected void setValue(Cursor target, Column column, Object value) {

    }

    @Override
    @Deprecated
    public Cursor convertTo(Model source) throws ConversionException {
        return null;
    }

    @Override
    @Deprecated
    public Cursor convertTo(Class sourceClass, Model source, Map<String,Object> arguments) throws ConversionException {
        return null;
    }

    public void setValueConverter(Cursor2ValueConverter valueConverter) {
        this.valueConverter = valueConverter;
    }
}
