/*
 * Checked exception for export failures, built from a message, a cause, or both.
 */
package pl.torvitec.database.exceptions;

public class ExportException extends Exception{

    public ExportException(String detailMessage) {
        super(detailMessage);
    }

    public ExportException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public ExportException(Throwable throwable) {
        super(throwable);
    }
}
