/*
 * Checked exception carrying an error code beside its message, so the handler can put both in the
 * response body.
 */
package ma.omnishore.tracing.service.exception;

/**
 * Nothing matches the request; RestExceptionHandler answers it as 404 with its code and message.
 */
public class NotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String code;

	public NotFoundException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
