package branotia;

import java.io.Serializable;

/**
 * The server's bank_callback_info, handed to the bank page as action, code and reason. When the
 * request id is present it is sent in place of the numeric code (WebViewBridge.sendCallbackDetails).
 */
public class AlertData implements Serializable {
    private final int action;
    private final int code;
    private final String reason;
    private final String reqId;

    public AlertData(int action, int code, String reason, String reqId) {
        this.action = action;
        this.code = code;
        this.reason = reason;
        this.reqId = reqId;
    }

    public int getAction() {
        return action;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }

    public String getReqId() {
        return reqId;
    }
}
