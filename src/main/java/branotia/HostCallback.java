package branotia;

/**
 * What a hosted fragment offers to the flow helper: commands (e.g. 1253 resubmit image requests,
 * 1258 transaction timeout) and results.
 */
public interface HostCallback {
    Object onCommand(int messageId, Object data);

    void onResult(int requestId, Object data);
}
