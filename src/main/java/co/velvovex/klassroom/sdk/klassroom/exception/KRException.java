/*
 * Defines the SDK's checked exception, carrying a numeric code, a short error key and an optional
 * nested throwable. Each constructor sets the values it takes and leaves the others at their
 * defaults of 500 and internal_error. The printStackTrace overrides print this trace and then the
 * nested one, and the setters let a catcher change the code and key afterwards.
 */
package co.velvovex.klassroom.sdk.klassroom.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

public class KRException extends Exception {
	private static final long serialVersionUID = 1901016203646264998L;
	/**
	 * Kept apart from the standard cause, so getCause() stays null unless initCause is called, and
	 * only the printStackTrace overrides here show it.
	 */
	private Throwable nestedThrowable = null;
	private int code = 500;
	private String error = "internal_error";

	public KRException() { super(); }
	public KRException(String msgPattern) { super(msgPattern); }

	public KRException(String msgPattern, int code) { super(msgPattern);this.code = code; }
	public KRException(String msgPattern, String error) { super(msgPattern);this.error = error; }
	public KRException(String msgPattern, String error, int code) { super(msgPattern);this.error = error;this.code = code; }

	/**
	 * Takes the nested throwable but keeps code 500 and error internal_error, as neither is passed
	 * in.
	 */
	public KRException(String msgPattern, Throwable nested) {
		super(msgPattern);
		nestedThrowable = nested;
	}
	public KRException(Throwable nested) {
		super();
		nestedThrowable = nested;
	}

	@Override
	public void printStackTrace() {
		super.printStackTrace();
		if (nestedThrowable != null) { nestedThrowable.printStackTrace(); }
	}

	@Override
	public void printStackTrace(PrintStream ps) {
		super.printStackTrace(ps);
		if (nestedThrowable != null) { nestedThrowable.printStackTrace(ps); }
	}

	@Override
	public void printStackTrace(PrintWriter pw) {
		super.printStackTrace(pw);
		if (nestedThrowable != null) { nestedThrowable.printStackTrace(pw); }
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
