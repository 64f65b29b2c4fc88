package branotia;

/**
 * Plain holder for the token and retry settings. No checks are made, so retryCount may exceed
 * maxRetries.
 */
public class AuthPreferences {

    public String token;
    public int retryCount;
    public int maxRetries;
    public boolean enabled;
    public String errorMessage;
    public AuthPreferences() {
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * maxRetries and errorMessage have setters only and are read through the public fields.
     */
    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setErrorMessage(String description) {
        this.errorMessage = description;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
