/*
 * Holds the result of a session step: an action code, an error code and error text. message starts
 * as null and can be set only through the public field.
 */
package branotia;

public class SessionInfo
{
    public ActionCode actionCode;
    public ErrorCode errorCode;
    public String errorMessage;
    public String message = null;

    public SessionInfo(final ActionCode actionCode, final ErrorCode errorCode, final String errorMessage)
    {
        this.actionCode = actionCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public ActionCode getActionCode() {
        return actionCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getMessage() {
        return message;
    }
}
