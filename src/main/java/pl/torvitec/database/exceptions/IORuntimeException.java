/*
 * Unchecked exception for I/O failures that can carry an integer error code as well as a message
 * or cause; getError returns null unless one of the two constructors taking an int was used.
 */
package pl.torvitec.database.exceptions;

public class IORuntimeException extends RuntimeException{

    private Integer error;

    public IORuntimeException(String detailMessage, int error) {
        super(detailMessage);
        this.error = error;
    }

    public IORuntimeException(String detailMessage) {
        super(detailMessage);
    }

    public IORuntimeException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public IORuntimeException(Throwable throwable) {
        super(throwable);
    }

    public IORuntimeException(Throwable throwable, int error) {
        super(throwable);
        this.error = error;
    }

    public Integer getError() {
        return error;
    }
}
