/*
 * Adds overloads to the two-way converter that also receive a class and a map of arguments, so a
 * conversion can depend on the type and on caller options.
 */
package pl.torvitec.database.converters;

import java.util.Map;

import pl.torvitec.database.exceptions.ConversionException;

public interface AdvancedConverter<SOURCE, TARGET> extends Converter<SOURCE, TARGET> {

    public SOURCE convertFrom(Class targetClass, TARGET source, Map<String, Object> arguments) throws ConversionException;

    public TARGET convertTo(Class sourceClass, SOURCE source, Map<String, Object> arguments) throws ConversionException;
}
