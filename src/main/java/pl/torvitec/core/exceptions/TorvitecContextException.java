package pl.torvitec.core.exceptions;

/**
 * Exception that will be thrown on {@link pl.torvitec.core.Context} errors.
 */
public class TorvitecContextException extends RuntimeException {

	/**
	 * Unchecked, so code calling the context does not have to declare or catch it.
	 */
	public TorvitecContextException(String detailMessage) {
		super(detailMessage);
	}

	public TorvitecContextException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
	
	public TorvitecContextException(Throwable throwable) {
		super(throwable);
	}

}
