/*
 * Subtype of KRException whose constructors all forward to the matching parent constructor, so the
 * inherited getCode and getError return the values stored by KRException. It offers no constructor
 * that takes a wrapped throwable.
 */
package co.velvovex.klassroom.sdk.exception;

public class KRServerException extends KRException
{

    private static final long serialVersionUID = 190101620364626498L;

    private Throwable nestedThrowable = null;
    private int code = 500;
    private String error = "internal_error";

    public KRServerException()
    {
        super();
    }

    public KRServerException(String message)
    {
        super(message);
    }

    public KRServerException(String message, int code)
    {
        super(message, code);
    }

    public KRServerException(String message, String error)
    {
        super(message, error);
    }

    public KRServerException(String message, String error, int code)
    {
        super(message, error, code);
    }

}
