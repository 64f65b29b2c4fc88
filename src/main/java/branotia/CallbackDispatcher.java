/*
 * Routes events to up to two callbacks held by a lazily created, process-wide instance.
 * Visibility, screen-event, generic info and result messages go to the primary callback; operation
 * results go to the secondary one. Each send builds a JSON payload with the builder methods, wraps
 * it with a type constant and delivers it under the class lock, doing nothing when the target
 * callback is unset. release clears callbacks by bit flags and drops the shared instance once both
 * are null, so the next getInstance creates a fresh one that needs its callbacks set again. The
 * finish variants deliver first and then finish the given Activity.
 */
package branotia;

import android.app.Activity;
import android.util.Log;

import com.drabedor.android.twofa.sdk.BranotiaCallback;
import com.drabedor.android.twofa.sdk.BranotiaCallbackInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CallbackDispatcher implements Serializable {
    public static final String TAG = CallbackDispatcher.class.getSimpleName() + "-Callback" + "-Drabedor";

    /**
     * Volatile so that the double-checked locking in getInstance never lets another thread see a
     * partly constructed object.
     */
    public static volatile CallbackDispatcher instance;
    public BranotiaCallback primaryCallback;
    public BranotiaCallback secondaryCallback;

    /**
     * Direct construction succeeds only while no shared instance is held; getInstance constructs
     * only under the class lock after confirming instance is null.
     */
    public CallbackDispatcher() {
        if (instance != null) {
            throw new RuntimeException("An object is already initialized");
        }
    }

    /**
     * The first check skips locking when an instance exists; the second, under the lock, stops two
     * threads from both constructing.
     */
    public static CallbackDispatcher getInstance() {
        if (instance == null) {
            synchronized (CallbackDispatcher.class) {
                if (instance == null) {
                    instance = new CallbackDispatcher();
                }
            }
        }
        return instance;
    }

    // Bit 1 clears the primary callback, bit 2 the secondary one.
    public static void release(int flags) {
        // The outer check skips the lock when nothing is held. Example: release(1) with a
        // secondary still set keeps the instance; a later release(2) then clears it.
        if (instance != null) {
            synchronized (CallbackDispatcher.class) {
                if (instance != null) {
                    if ((flags & 1) > 0) {
                        instance.primaryCallback = null;
                    }
                    if ((flags & 2) > 0) {
                        instance.secondaryCallback = null;
                    }
                    // References obtained earlier keep pointing at the dropped object, while
                    // getInstance hands out a new one.
                    if (instance.primaryCallback == null
                            && instance.secondaryCallback == null) {
                        instance = null;
                    }
                }
            }
        }
    }

    public static void releasePrimary() {
        release(1);
    }

    public static void releaseSecondary() {
        release(2);
    }

    public void setPrimaryCallback(BranotiaCallback primaryCallback) {
        this.primaryCallback = primaryCallback;
    }

    public void setSecondaryCallback(BranotiaCallback secondaryCallback) {
        this.secondaryCallback = secondaryCallback;
    }

    public void notifyVisibility(final String requestId, final int innerVisibility) {
        // Sends a visibility message with startTimer and isRedirectUrlLoading both false.
        sendVisibility(requestId, innerVisibility, false, false);
    }

    public void sendVisibility(final String requestId,
                               final int innerVisibility,
                               final boolean startTimer,
                               final boolean isRedirectUrlLoading) {
        // Delivery holds the same class lock as getInstance and release, so a callback cannot be
        // cleared mid-delivery. handleInfo runs while the lock is held, so a slow callback delays
        // every other send and release.
        synchronized (CallbackDispatcher.class) {
            if (primaryCallback != null) {
                primaryCallback.handleInfo(buildVisibilityInfo(requestId,
                        innerVisibility, startTimer, isRedirectUrlLoading));
            }
        }
    }

    public void sendScreenEvent(final String requestId,
                                final String screen,
                                final String event) {
        synchronized (CallbackDispatcher.class) {
            if (primaryCallback != null) {
                primaryCallback.handleInfo(buildScreenInfo(requestId, screen, event));
            }
        }
    }

    public void sendInfo(final int code, JSONObject data) {
        synchronized (CallbackDispatcher.class) {
            if (primaryCallback != null) {
                // The caller's code is passed where the builder methods pass a type constant, and
                // data is forwarded unchanged.
                primaryCallback.handleInfo(new BranotiaCallbackInfo(code, data));
            }
        }
    }

    public void sendResult(final String requestId,
                           final String status,
                           final String authType,
                           final String source,
                           final int code,
                           final String message) {
        synchronized (CallbackDispatcher.class) {
            if (primaryCallback != null) {
                primaryCallback.handleInfo(buildResultInfo(requestId,
                        status, authType, source, code, message));
            }
        }
    }

    public void finishWithResult(Activity context,
                                 final String requestId,
                                 final String status,
                                 final String authType,
                                 final String source,
                                 final int code,
                                 final String message) {
        // The result is delivered before the Activity finishes; with a null context it is only
        // delivered.
        sendResult(requestId, status, authType, source, code, message);
        if (null != context) {
            context.finish();
        }
    }

    public void finishWithVisibility(Activity context,
                                     final String requestId,
                                     final String status,
                                     final String authType,
                                     final String source,
                                     final int code,
                                     final String message,
                                     final int innerVisibility) {
        // A value of 0 skips the visibility message. Any other value sends one, with visibility
        // true only for 1, so 2 sends false.
        if (0 != innerVisibility) {
            notifyVisibility(requestId, innerVisibility);
        }
        finishWithResult(context, requestId, status, authType, source, code, message);
    }

    /**
     * Acts once per registered secondary callback. After delivery, releaseSecondary clears it,
     * which re-enters the class lock the thread already holds, so a second call does nothing. If
     * the primary is also null, the shared instance is dropped too.
     */
    public void sendOperationResult(final String requestId,
                                    final String status,
                                    final String source,
                                    final int code,
                                    final String message) {
        synchronized (CallbackDispatcher.class) {
            if (secondaryCallback != null) {
                secondaryCallback.handleInfo(buildResultInfo(requestId,
                        status, null, source, code, message));
                releaseSecondary();
            }
        }
    }

    public void finishWithOperationResult(Activity context,
                                          final String requestId,
                                          final String status,
                                          final String source,
                                          final int code,
                                          final String message) {
        // Delivery happens before the Activity finishes; a null context only delivers.
        sendOperationResult(requestId, status, source, code, message);
        if (null != context) {
            context.finish();
        }
    }

    // Callback info of type 1: result
    public final BranotiaCallbackInfo buildResultInfo(final String requestId,
                                                        final String status,
                                                        final String authType,
                                                        final String source,
                                                        final int code,
                                                        final String message) {
        // Any JSONException is logged, and the object filled so far is still returned.
        JSONObject data = new JSONObject();
        try {
            data.put("reference_id", requestId);
            data.put("status", status);
            // JSONObject.put with a null value leaves the key out, so failure infos built by
            // sendOperationResult carry no auth_type.
            data.put("auth_type", authType);
            data.put("source", source);
            data.put("code", code);
            data.put("message", message);
        } catch (JSONException jsonException) {
            SdkUtils.logChunked(Log.ERROR, TAG, jsonException.getMessage());
        }
        return new BranotiaCallbackInfo(BranotiaCallbackInfo.INFO_TYPE_RESULT, data);
    }

    // Callback info of type 2: screen event
    public final BranotiaCallbackInfo buildScreenInfo(final String requestId, final String screen, final String event) {
        JSONObject data = new JSONObject();
        try {
            data.put("reference_id", requestId);
            data.put("screen", screen);
            data.put("event", event);
        } catch (JSONException jsonException) {
            SdkUtils.logChunked(Log.ERROR, TAG, jsonException.getMessage());
        }
        return new BranotiaCallbackInfo(BranotiaCallbackInfo.INFO_TYPE_EVENT, data);
    }

    // Callback info of type 3: visibility
    public final BranotiaCallbackInfo buildVisibilityInfo(final String requestId,
                                                            final int innerVisibility,
                                                            final boolean startTimer,
                                                            final boolean isRedirectUrlLoading) {
        JSONObject data = new JSONObject();
        try {
            data.put("reference_id", requestId);
            // Stored as a boolean that is true only when innerVisibility is exactly 1.
            data.put("visibility", (1 == innerVisibility));
            data.put("start_timer", startTimer);
            data.put("redirect_url_loading", isRedirectUrlLoading);
        } catch (JSONException jsonException) {
            SdkUtils.logChunked(Log.ERROR, TAG, jsonException.getMessage());
        }
        return new BranotiaCallbackInfo(BranotiaCallbackInfo.INFO_TYPE_PROGRESS, data);
    }
}
