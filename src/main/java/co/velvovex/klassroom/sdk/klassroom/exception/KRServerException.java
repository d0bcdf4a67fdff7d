/*
 * A KRException subtype that callers can catch apart from other KRException failures. Its
 * constructors hand message, error and code straight to KRException, so getCode and getError
 * return what was passed there.
 */
package co.velvovex.klassroom.sdk.klassroom.exception;

public class KRServerException extends KRException {
	private static final long serialVersionUID = 190101620364626498L;
	private Throwable nestedThrowable = null;
	private int code = 500;
	private String error = "internal_error";

	public KRServerException() { super(); }
	public KRServerException(String msgPattern) { super(msgPattern); }

	/**
	 * For example, new KRServerException("m", 404).getCode() returns 404, with the error key left
	 * at internal_error.
	 */
	public KRServerException(String msgPattern, int code) { super(msgPattern,code); }
	public KRServerException(String msgPattern, String error) { super(msgPattern,error); }
	public KRServerException(String msgPattern, String error, int code) { super(msgPattern,error,code); }
}
