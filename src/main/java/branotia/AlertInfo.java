package branotia;

/**
 * The server's alert_info: a dialog shown before the reply is processed. Any field may be null.
 */
public class AlertInfo {
    private final String title;
    private final String message;
    private final String positiveLabel;
    private final String negativeLabel;

    public AlertInfo(String title, String message, String positiveLabel, String negativeLabel) {
        this.title = title;
        this.message = message;
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getPositiveLabel() {
        return positiveLabel;
    }

    public String getNegativeLabel() {
        return negativeLabel;
    }
}
