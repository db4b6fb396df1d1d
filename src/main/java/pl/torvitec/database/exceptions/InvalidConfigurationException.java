package pl.torvitec.database.exceptions;

/**
 * Unchecked, so a wrong configuration fails where it is found.
 */
public class InvalidConfigurationException extends RuntimeException{

    public InvalidConfigurationException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidConfigurationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public InvalidConfigurationException(Throwable throwable) {
        super(throwable);
    }
}
