package branotia;

import android.os.Bundle;

/**
 * Callbacks through which a flow reports results, status and lifecycle events.
 */
public interface FlowListener {
    void onResult(ActivityActionHandler action, final Object info);

    void onStatus(ActivityActionHandler action);

    void onCancel();

    void onComplete();

    void onClose();

    Object onCommand(final int command, final Object arg);

    void onRestore(final Bundle results);
}
