/*
 * Renders a single column value as text. Values whose class is listed in Config.PRIMITIVE_TYPE use
 * toString, dates use the database.date.format pattern, and byte arrays become comma-separated
 * numbers. Anything else, including null and an empty array, gives null.
 */
package pl.torvitec.database.converters.impl.sql;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.torvitec.database.converters.Converter;
import pl.torvitec.database.exceptions.ConversionException;
import pl.torvitec.database.utils.Config;
import pl.torvitec.database.utils.ProjectProperties;

public class Value2StringConverter implements Converter<Object, String> {

    private Context context;


    protected Value2StringConverter(Context context) {
        this.context = context;
    }

    @Override
    public String convertTo(Object value) {
        if (value != null) {
            if (Config.PRIMITIVE_TYPE.contains(value.getClass())) {
                return value.toString();
            }

            if (value instanceof Date) {
                String dateFormat = ProjectProperties.getInstance(context).getString("database.date.format");
                return new SimpleDateFormat(dateFormat).format(value);
            }

            if (value.getClass().equals(byte[].class)) {
                byte[] blob = (byte[]) value;

                // An empty array falls through to null rather than an empty string.
                if (blob.length > 0) {
                    StringBuilder stringBuilder = new StringBuilder();

                    for (byte b : blob) {
                        // Example: {1, -2, 3} builds "1,-2,3," here, and the line below removes
                        // the trailing comma.
                        stringBuilder.append(b).append(',');
                    }

                    stringBuilder.deleteCharAt(stringBuilder.lastIndexOf(","));

                    return stringBuilder.toString();
                }
            }
        }

        return null;
    }

    @Override
    @Deprecated
    public Object convertFrom(String source) throws ConversionException {
        return null;
    }
}
