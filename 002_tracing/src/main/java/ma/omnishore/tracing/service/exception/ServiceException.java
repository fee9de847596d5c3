/*
 * Checked exception carrying an error code beside its message; the code is fixed at construction
 * and read back by the REST handler.
 */
package ma.omnishore.tracing.service.exception;

/**
 * The request cannot be served as written, such as a query that does not parse;
 * RestExceptionHandler answers it as 400 with its code and message.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	public ServiceException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
