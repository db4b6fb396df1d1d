/*
 * Converts in both directions between a list of models of a given class and a single value of type
 * T, with a map of arguments passed through; it does not extend Converter.
 */
package pl.torvitec.database.converters;

import java.util.List;
import java.util.Map;

import pl.torvitec.database.exceptions.ConversionException;
import pl.torvitec.database.models.Model;

public interface AdvancedListConverter<T> {

    public List<? extends Model> convertFrom(Class<? extends Model> targetClass, T source, Map<String, Object> arguments) throws ConversionException;

    public T convertTo(Class<? extends Model> sourceClass, List<Model> source, Map<String, Object> arguments) throws ConversionException;
}
