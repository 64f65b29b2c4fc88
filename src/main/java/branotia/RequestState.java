package branotia;

/**
 * Mutable per-request holder of code, tag, flags, display text, listeners, retry count and
 * payload. Nothing here is synchronized.
 */
public class RequestState {
    private int code;
    /**
     * Constructors without a tag leave it null.
     */
    private String tag = null;
    /**
     * -1 marks flags as unset, and the constructors that take no flags keep that value.
     */
    private int flags = -1;
    private int priority;
    private String title;
    private String subtitle;
    private String summary;
    private int retryCount;
    private boolean cancelable;
    private boolean finished;
    private AlertInfo requestListener;
    private AlertData errorListener;
    private ErrorDetails interceptor;
    private AuthPreferences extraData;
    private Object payload;

    public RequestState(int code, String tag) {
        this.code = code;
        this.tag = tag;
    }

    /**
     * Same as RequestState(code, null), so flags stay -1.
     */
    public RequestState(int code) {
        this(code, null);
    }

    /**
     * The tag stays null with this constructor.
     */
    public RequestState(int code, int flags) {
        this.code = code;
        this.flags = flags;
    }

    public RequestState(int code, int flags, String tag) {
        this.code = code;
        this.flags = flags;
        this.tag = tag;
    }

    public int getCode() {
        return code;
    }

    /**
     * Code is the only identity field that can change later; tag and flags are fixed by the
     * constructor.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getTag() {
        return tag;
    }

    public int getFlags() {
        return flags;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public AlertInfo getRequestListener() {
        return requestListener;
    }

    public void setRequestListener(AlertInfo requestListener) {
        this.requestListener = requestListener;
    }

    public AlertData getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(AlertData errorListener) {
        this.errorListener = errorListener;
    }

    public ErrorDetails getInterceptor() {
        return interceptor;
    }

    public void setInterceptor(ErrorDetails interceptor) {
        this.interceptor = interceptor;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Stored as given: nothing in this class increments or caps it.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public AuthPreferences getExtraData() {
        return extraData;
    }

    public void setExtraData(AuthPreferences extraData) {
        this.extraData = extraData;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
