package branotia;

/**
 * Mutable per-request holder of code, localErrorMessage, localErrorCode, header info, AES key, request id, alert and callback info, reset type and
 * payload. Nothing here is synchronized.
 */
public class RequestState {
    private int code;
    /**
     * Constructors without a localErrorMessage leave it null.
     */
    private String localErrorMessage = null;
    /**
     * -1 marks localErrorCode as unset, and the constructors that take no localErrorCode keep that value.
     */
    private int localErrorCode = -1;
    private int httpStatus;
    private String headerInfo;
    private String aesKey;
    private String requestId;
    private int resetType;
    private boolean initiateFtuForCards;
    private boolean exitScreen;
    private AlertInfo alertInfo;
    private AlertData bankCallbackInfo;
    private ErrorDetails merchantCallbackInfo;
    private AuthPreferences errorInfo;
    private Object payload;

    public RequestState(int code, String localErrorMessage) {
        this.code = code;
        this.localErrorMessage = localErrorMessage;
    }

    /**
     * Same as RequestState(code, null), so localErrorCode stays -1.
     */
    public RequestState(int code) {
        this(code, null);
    }

    /**
     * The localErrorMessage stays null with this constructor.
     */
    public RequestState(int code, int localErrorCode) {
        this.code = code;
        this.localErrorCode = localErrorCode;
    }

    public RequestState(int code, int localErrorCode, String localErrorMessage) {
        this.code = code;
        this.localErrorCode = localErrorCode;
        this.localErrorMessage = localErrorMessage;
    }

    public int getCode() {
        return code;
    }

    /**
     * Code is the only identity field that can change later; localErrorMessage and localErrorCode are fixed by the
     * constructor.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getLocalErrorMessage() {
        return localErrorMessage;
    }

    public int getLocalErrorCode() {
        return localErrorCode;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public String getHeaderInfo() {
        return headerInfo;
    }

    public void setHeaderInfo(String headerInfo) {
        this.headerInfo = headerInfo;
    }

    public String getAesKey() {
        return aesKey;
    }

    public void setAesKey(String aesKey) {
        this.aesKey = aesKey;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public AlertInfo getAlertInfo() {
        return alertInfo;
    }

    public void setAlertInfo(AlertInfo alertInfo) {
        this.alertInfo = alertInfo;
    }

    public AlertData getBankCallbackInfo() {
        return bankCallbackInfo;
    }

    public void setBankCallbackInfo(AlertData bankCallbackInfo) {
        this.bankCallbackInfo = bankCallbackInfo;
    }

    public ErrorDetails getMerchantCallbackInfo() {
        return merchantCallbackInfo;
    }

    public void setMerchantCallbackInfo(ErrorDetails merchantCallbackInfo) {
        this.merchantCallbackInfo = merchantCallbackInfo;
    }

    public boolean isExitScreen() {
        return exitScreen;
    }

    public void setExitScreen(boolean exitScreen) {
        this.exitScreen = exitScreen;
    }

    public int getResetType() {
        return resetType;
    }

    /**
     * Stored as given: nothing in this class increments or caps it.
     */
    public void setResetType(int resetType) {
        this.resetType = resetType;
    }

    public boolean isInitiateFtuForCards() {
        return initiateFtuForCards;
    }

    public void setInitiateFtuForCards(boolean initiateFtuForCards) {
        this.initiateFtuForCards = initiateFtuForCards;
    }

    public AuthPreferences getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(AuthPreferences errorInfo) {
        this.errorInfo = errorInfo;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
