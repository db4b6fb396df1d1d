/*
 * Unchecked exception that carries a message, a cause or both; each constructor hands them
 * unchanged to RuntimeException, so callers declare nothing.
 */
package pl.torvitec.database.exceptions;

/**
 * Unchecked, so it can be caught beside SQLiteException.
 */
public class ConversionException extends RuntimeException{

    public ConversionException(String detailMessage) {
        super(detailMessage);
    }

    public ConversionException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ConversionException(Throwable throwable) {
        super(throwable);
    }
}
