package pl.torvitec.database.converters.impl;

import java.util.Date;

import pl.torvitec.database.converters.Converter;
import pl.torvitec.database.exceptions.ConversionException;

/**
 * Dates are stored as epoch milliseconds, e.g. new Date(0) becomes 0L and 1000L reads back as one
 * second after the epoch; null maps to null in both directions.
 */
public class DateConverter implements Converter<Date, Long> {
    /**
     * Converts date to milliseconds representation.
     *
     * @param source date field value
     * @return milliseconds of date
     */
    @Override
    public Long convertTo(Date source) throws ConversionException {
        return source != null ? source.getTime() : null;
    }

    /**
     * Converts milliseconds representation to date.
     *
     * @param source milliseconds of date
     * @return date representation of milliseconds
     */
    @Override
    public Date convertFrom(Long source) throws ConversionException {
        return source != null ? new Date(source) : null;
    }
}
