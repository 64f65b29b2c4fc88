package branotia;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Detects a two-finger double tap: two taps with two fingers each, finished within
 * DOUBLE_TAP_TIMEOUT of the first touch.
 */
public abstract class DoubleTapListener implements View.OnTouchListener {

    public View view;
    public boolean released = false;
    public int tapCount = 0;
    public long lastTapTime = 0;
    /**
     * The system double-tap timeout plus 100 ms. For example, 300 gives 400 ms.
     */
    public static final int DOUBLE_TAP_TIMEOUT = ViewConfiguration.getDoubleTapTimeout() + 100;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // If too much time has elapsed, restart tap detector
                if (lastTapTime == 0 || event.getEventTime() - lastTapTime > DOUBLE_TAP_TIMEOUT) {
                    view = v;
                    resetTap(event.getDownTime());
                }
                break;
            }
            // Counts a finger lifted while two fingers were down
            case MotionEvent.ACTION_POINTER_UP:  {
                if (event.getPointerCount() == 2) {
                    tapCount++;
                } else {
                    // A lift with any other pointer count cancels, and the next down starts over.
                    lastTapTime = 0;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // The first up only marks the first tap as done. Detection happens on a later up.
                if (!released) released = true;

                // Second two-finger tap completed within the timeout
                else if (tapCount == 2) {
                    if (event.getEventTime() - lastTapTime < DOUBLE_TAP_TIMEOUT) {
                        lastTapTime = 0;
                        onDoubleTap(view);
                        return true;
                    }
                }

                break;
            }

        }
        return false;
    }

    // Starts a new tap sequence at the given time
    public final void resetTap(long lastTapTime) {
        this.lastTapTime = lastTapTime;
        released = false;
        tapCount = 0;
    }

    // Called when a two-finger double tap is detected
    public abstract void onDoubleTap(View v);

}
