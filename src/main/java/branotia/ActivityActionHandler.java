package branotia;

/**
 * DrabedorSDKActivity returns null from this once its helper is gone.
 */
public interface ActivityActionHandler {
    Object activityAction(int action, Object data);
}
