package pl.torvitec.database.converters.impl;

import java.util.Map;

import pl.torvitec.database.converters.AdvancedConverter;
import pl.torvitec.database.exceptions.ConversionException;

/**
 * Enum converter. Converts enum type to text string.
 * The enum string representation is returned by {@link Enum#toString()}.
 */
public class EnumConverter implements AdvancedConverter<Enum, String> {

    @Override
    public String convertTo(Enum source) throws ConversionException {
        return source != null ? source.toString() : null;
    }

    @Override
    public Enum convertFrom(Class targetClass, String source, Map<String, Object> arguments) throws ConversionException {
        try {
            // Enum.valueOf matches the constant's name(), so reading back works only while
            // toString() returns that name; an unknown string becomes a ConversionException, and a
            // null class or string gives null.
            return source != null && targetClass != null ? Enum.valueOf(targetClass, source) : null;
        } catch (IllegalArgumentException e) {
            throw new ConversionException(e);
        }
    }

    /**
     * USE {@link #convertFrom(Class, String, java.util.Map)} instead
     */
    @Override
    public Enum convertFrom(String source) throws ConversionException {
        // This always returns null because the enum class is unknown; AbstractModelConverter calls
        // the three-argument form first, passing the field type.
        return null;
    }

    @Override
    public String convertTo(Class sourceClass, Enum source, Map<String, Object> arguments) throws ConversionException {
        return convertTo(source);
    }

}
