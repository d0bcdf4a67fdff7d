/*
 * Checked exception for the SDK that carries a numeric code and a string error label alongside the
 * message. Both default to 500 and "internal_error" when a constructor leaves them unset. A
 * wrapped throwable can also be kept, and each printStackTrace overload prints it after this
 * exception's own trace.
 */
package co.velvovex.klassroom.sdk.exception;

import java.io.PrintStream;
import java.io.PrintWriter;

public class KRException extends Exception
{

    private static final long serialVersionUID = 1901016203646264998L;
    
    /**
     * Kept apart from the standard Throwable cause, since no constructor passes it to super, so it
     * shows up only through the printStackTrace overrides below.
     */
    private Throwable nestedThrowable = null;
    private int code = 500;
    private String error = "internal_error";

    public KRException()
    {
        super();
    }

    public KRException(String message)
    {
        super(message);
    }

    public KRException(String message, int code)
    {
        super(message);

        this.code = code;
    }

    public KRException(String message, String error)
    {
        super(message);

        this.error = error;
    }
    
    public KRException(String message, String error, int code)
    {
        super(message);
        
        this.error = error;
        
        this.code = code;
    }

    public KRException(String message, Throwable nestedThrowable)
    {
        super(message);
        this.nestedThrowable = nestedThrowable;
    }

    public KRException(Throwable nestedThrowable)
    {
        super();
        this.nestedThrowable = nestedThrowable;
    }

    /**
     * The nested trace is printed as a second, separate trace after this one rather than as a
     * "Caused by" section.
     */
    public void printStackTrace()
    {
        super.printStackTrace();
        if (nestedThrowable != null)
        {
            nestedThrowable.printStackTrace();
        }
    }

    public void printStackTrace(PrintStream ps)
    {
        super.printStackTrace(ps);
        if (nestedThrowable != null)
        {
            nestedThrowable.printStackTrace(ps);
        }
    }

    public void printStackTrace(PrintWriter pw)
    {
        super.printStackTrace(pw);
        if (nestedThrowable != null)
        {
            nestedThrowable.printStackTrace(pw);
        }
    }

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public String getError()
    {
        return error;
    }

    public void setError(String error)
    {
        this.error = error;
    }
}
