/*
 * A two-way conversion: convertTo maps SOURCE to TARGET and convertFrom maps it back, and either
 * may throw ConversionException.
 */
package pl.torvitec.database.converters;

import pl.torvitec.database.exceptions.ConversionException;

public interface Converter<SOURCE, TARGET> {

    public SOURCE convertFrom(TARGET source) throws ConversionException;

    public TARGET convertTo(SOURCE source) throws ConversionException;

}
