package branotia;

public class SessionInfo
{
    public ActionCode errorInfo;
    public ErrorCode meta;
    public String token;
    /**
     * The constructor never sets this, so getMessage returns null unless the field is assigned
     * directly.
     */
    public String message = null;

    public SessionInfo(final ActionCode errorInfo, final ErrorCode meta, final String token)
    {
        this.errorInfo = errorInfo;
        this.meta = meta;
        this.token = token;
    }

    public ActionCode getErrorInfo() {
        return errorInfo;
    }

    public ErrorCode getMeta() {
        return meta;
    }

    public String getToken() {
        return token;
    }

    public String getMessage() {
        return message;
    }
}
