package pl.torvitec.database.exceptions;

/**
 * Checked exception, so callers must catch or declare import failures.
 */
public class ImportException extends Exception{

    public ImportException(String detailMessage) {
        super(detailMessage);
    }

    public ImportException(Throwable throwable) {
        super(throwable);
    }
}
