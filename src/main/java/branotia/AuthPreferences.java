package branotia;

/**
 * Plain holder for the message and error codes.
 */
public class AuthPreferences {

    public String message;
    public int errorCode;
    public int subErrorCode;
    public boolean serverError;
    public String errorMessage;
    public AuthPreferences() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * subErrorCode and errorMessage have setters only and are read through the public fields.
     */
    public void setSubErrorCode(int subErrorCode) {
        this.subErrorCode = subErrorCode;
    }

    public void setErrorMessage(String description) {
        this.errorMessage = description;
    }

    public boolean isServerError() {
        return this.serverError;
    }

    public void setServerError(boolean serverError) {
        this.serverError = serverError;
    }

}
