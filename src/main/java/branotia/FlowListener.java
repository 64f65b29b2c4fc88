/*
 * Callbacks a flow receives from its host ActivityActionHandler for lifecycle events, plus
 * onCommand, which passes an int command and argument and returns a result.
 */
package branotia;

import android.os.Bundle;

public interface FlowListener {
    void onCreate(ActivityActionHandler host, final Object savedState);

    void onResume(ActivityActionHandler host);

    void onPause();

    void onBackPressed();

    void onDestroy();

    Object onCommand(final int command, final Object arg);

    void onSaveInstanceState(final Bundle outState);
}
