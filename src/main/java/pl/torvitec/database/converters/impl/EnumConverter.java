package pl.torvitec.database.converters.impl;

import java.util.Map;

import pl.torvitec.database.converters.AdvancedConverter;
import pl.torvitec.database.exceptions.ConversionException;

/**
 * Enum converter. Converts enum type to text string.
 * The enum string representation is the constant's {@link Enum#name()}, which
 * {@link Enum#valueOf(Class, String)} reads back whatever {@link Enum#toString()} returns.
 */
public class EnumConverter implements AdvancedConverter<Enum, String> {

    @Override
    public String convertTo(Enum source) throws ConversionException {
        return source != null ? source.name() : null;
    }

    @Override
    public Enum convertFrom(Class targetClass, String source, Map<String, Object> arguments) throws ConversionException {
        try {
            // Enum.valueOf matches the constant's name(), the form convertTo writes; an unknown
            // string becomes a ConversionException, and a null class or string gives null.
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
