/*
 * An immutable record of one merchant result, built in a single constructor call and then only
 * read. Every field is final and stored exactly as passed, with no checks or defaults, so null
 * strings and any int code pass through unchanged to whoever reads them through the getters.
 */
package branotia;

import java.io.Serializable;

/**
 * The server's merchant_callback_info: the result passed on to the merchant callback, and whether
 * a visibility update goes out before it.
 */
public class ErrorDetails implements Serializable {
    private final int infoType;
    private final String status;
    private final String source;
    private final int code;
    private final String message;
    private final boolean visibilityUpdateNeeded;

    /**
     * The six arguments map one to one onto the fields; the final flag is read back through
     * isVisibilityUpdateNeeded.
     */
    public ErrorDetails(int infoType, String status, String source, int code, String message,
                        boolean visibilityUpdateNeeded) {
        this.infoType = infoType;
        this.status = status;
        this.source = source;
        this.code = code;
        this.message = message;
        this.visibilityUpdateNeeded = visibilityUpdateNeeded;
    }

    public String getStatus() {
        return status;
    }

    public String getSource() {
        return source;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isVisibilityUpdateNeeded() {
        return visibilityUpdateNeeded;
    }
}
