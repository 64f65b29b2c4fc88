/*
 * Builds metrics payloads as JSON and posts them from a background HandlerThread. Each track
 * method checks its inputs, fills a payload and calls enqueueEvent, which starts the thread if
 * needed and posts a message whose what code is the event type. messageCallback passes the message
 * to handleEvent, which removes the transport keys from the payload and picks the ApiClient call
 * by event type. After each event, a stop message is set for one minute later, and
 * stopThreadIfIdle quits the thread once no events are waiting. The thread and handler fields are
 * shared, and the methods that create or clear them are synchronized.
 */
package branotia;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import com.drabedor.android.twofa.model.Config;

import org.json.JSONException;
import org.json.JSONObject;

public final class MetricsReporter
{
    public static final String TAG = MetricsReporter.class.getSimpleName() + "-Acme";
    /**
     * Message what codes: handleEvent uses them to choose postMetrics, postGeneralMetrics or
     * postSlackMessage.
     */
    private static final int EVENT_TYPE_USER = 1, EVENT_TYPE_SDK = 2, EVENT_TYPE_SLACK = 3;

    /**
     * Distinct from the event codes, so removeMessages(FORCE_STOP_HANDLER) cancels only the
     * pending stop and never a queued event.
     */
    private static final int FORCE_STOP_HANDLER = 99;

    /**
     * Both are created lazily by ensureThreadStarted and set back to null by stopThreadIfIdle.
     */
    public HandlerThread thread;
    public Handler handler;

    /**
     * Returns the one instance held by Elvis, which is created when Elvis is first used.
     */
    public static MetricsReporter getInstance() {
        return Elvis.instance();
    }

    /**
     * Drops the event without notice unless session and activity are non-null and sessionId,
     * screen and action have text.
     */
    public void trackAccountEvent(final Activity activity, final PrefStore prefs, final TwoFaSession session,
                                  final String globalSessionId, final String sessionId, final String screen,
                                  final String action, final String... extraKeyVals) {
        if (session == null || activity == null || !SdkUtils.hasText(sessionId)
                || !SdkUtils.hasText(screen) || !SdkUtils.hasText(action)) return;

       final JSONObject payload = SdkJsonHelper.buildSessionPayload(activity, prefs, session, globalSessionId,
                sessionId, screen, action, BiometricKeyManager.getBiometricStatuses(activity, prefs));

        try {
            // Extras alternate key, value and are used only when the count is even and at least 2;
            // with 3 strings, none of them is added. The puts below overwrite an extra with the
            // same key.
            if (extraKeyVals != null && extraKeyVals.length >= 2 && extraKeyVals.length %2 == 0) {
                for (int i = 0; i < extraKeyVals.length; i += 2) {
                    payload.put(extraKeyVals[i], extraKeyVals[i + 1]);
                }
            }
            // These three values are for transport only: handleEvent removes them for USER events
            // and passes them as separate arguments. A missing pref becomes "".
            payload.put("host_url", SdkUtils.resolveServerUrl(prefs));
            payload.put("customer_id", prefs.getString("branotia_customer_id", ""));
            payload.put("mkAccessToken", prefs.getString("branotia_mk_accesstoken_reg", ""));
        } catch (JSONException e) {
            SdkUtils.logException(TAG, e);
        }
        enqueueEvent(payload, EVENT_TYPE_USER);
    }

    public void trackEvent(final Activity activity, final PrefStore prefs, final TwoFaSession session,
                           final String globalSessionId, final String sessionId, final String screen,
                           final String action, final String... extraKeyVals)
    {
        trackEventWithConfig(activity, prefs, session, null, globalSessionId,
                sessionId, screen, action, extraKeyVals);
    }

    public void trackEventWithConfig(final Activity activity, final PrefStore prefs, final TwoFaSession session,
                                     final Config config,
                                     final String globalSessionId, final String sessionId, final String screen,
                                     final String action, final String... extraKeyVals)
    {
        // Only screen and action are required here. Biometric statuses are left out when
        // there is no activity.
        if (!SdkUtils.hasText(screen) || !SdkUtils.hasText(action)) return;

        // Stays null when there is no activity.
        BiometricStatus[] biometrics = null;
        if (activity != null) {
            biometrics = BiometricKeyManager.getBiometricStatuses(activity, prefs);
        }

        JSONObject payload = SdkJsonHelper.buildSessionPayload(activity, prefs, session, config,
                globalSessionId, sessionId, screen, action, biometrics,
                true, true);

        try {
            if (extraKeyVals != null && extraKeyVals.length >= 2 && extraKeyVals.length %2 == 0) {
                for (int i = 0; i < extraKeyVals.length; i += 2) {
                    payload.put(extraKeyVals[i], extraKeyVals[i + 1]);
                }
            }
            payload.put("host_url", SdkUtils.resolveServerUrl(prefs));
            // For SDK events handleEvent removes only host_url, so customer_id stays in the posted
            // body. With org.json, putting a null value removes the key.
            if (prefs != null) {
                payload.put("customer_id", prefs.getStringOrNull("branotia_customer_id"));
            }
        } catch (JSONException e) {
            SdkUtils.logException(TAG, e);
        }
        enqueueEvent(payload, EVENT_TYPE_SDK);
    }

    public void trackEntityEvent(final Activity activity, final PrefStore prefs,
                                 final String message, final String entityId, final String entityToken)
    {
        // If buildMessagePayload throws, this empty object is what gets sent.
        JSONObject payload = new JSONObject();
        try {
            payload = SdkJsonHelper.buildMessagePayload(activity, prefs, null, null,
                    null, null, message);
            JSONObject json = new JSONObject();
            json.put("entity_id", entityId);
            json.put("entity_token", entityToken);
            payload.put("entity_info", json);
            payload.put("host_url", SdkUtils.resolveServerUrl(prefs));
        } catch (JSONException e) {
            SdkUtils.logException(TAG, e);
        }
        enqueueEvent(payload, EVENT_TYPE_SLACK);
    }

    public void trackScreenEvent(final Activity activity, final PrefStore prefs,
                                 final TwoFaSession session, final String globalSessionId,
                                 final String sessionId, final String message)
    {
        if (activity == null) return;

       JSONObject payload = new JSONObject();
        try {
            payload = SdkJsonHelper.buildMessagePayload(activity, prefs, session,
                    null, globalSessionId, sessionId, message);
            payload.put("host_url", SdkUtils.resolveServerUrl(prefs));
        } catch (JSONException e) {
            SdkUtils.logException(TAG, e);
        }
        enqueueEvent(payload, EVENT_TYPE_SLACK);
    }

    /**
     * Runs on the handler thread. Unknown codes are ignored, and it returns true in every case.
     */
    public final Handler.Callback messageCallback = message -> {
        switch (message.what) {
            case EVENT_TYPE_USER:
            case EVENT_TYPE_SDK:
            case EVENT_TYPE_SLACK:
                handleEvent(message.obj, message.what);
                break;
            case FORCE_STOP_HANDLER:
                stopThreadIfIdle();
                break;
            default:
                break;
        }
        return true;
    };

    public MetricsReporter() {
    }

    public static abstract class Elvis {
        public static final MetricsReporter INSTANCE = new MetricsReporter();

        public static MetricsReporter instance() {
            return INSTANCE;
        }
    }

    /**
     * getLooper waits until the new thread has its looper ready, so the handler is always bound to
     * a live looper.
     */
    public final synchronized void ensureThreadStarted() {
        // This method is called at every event, so try to use the HandlerThread as much as possible.
        if (thread == null) {
            // Handler Thread is quit when are unused.
            thread = new HandlerThread("ACME_2FA_METRIC_HANDLER_THREAD", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
        }
        if (handler == null) {
            handler = new Handler(thread.getLooper(), messageCallback);
        }
    }

    /**
     * Reached through the delayed stop message. While events are still queued it sets the stop
     * again for 60000 ms and returns. Otherwise it clears the handler and quits the thread.
     */
    public final synchronized void stopThreadIfIdle() {
        if (this.handler != null) {
            if (this.handler.hasMessages(EVENT_TYPE_USER) || this.handler.hasMessages(EVENT_TYPE_SDK)
                    || this.handler.hasMessages(EVENT_TYPE_SLACK)) {

                this.handler.removeMessages(FORCE_STOP_HANDLER);
                this.handler.sendMessageDelayed(this.handler.obtainMessage(FORCE_STOP_HANDLER), 1 * 60 * 1000);
                return;
            }
            // Clears every pending message, including stop messages, before the handler is
            // dropped.
            this.handler.removeCallbacksAndMessages(null);
            this.handler = null;
        }

        // Runs even when handler was already null, so a thread without a handler is still quit.
        // quitSafely lets messages that are already due finish first.
        if (thread != null) {
            try {
                thread.quitSafely();
            } catch (Exception e) {
                SdkUtils.logErrorWithException(TAG, String.format("Error Log Code: %s - %s, Message: ", 3003, "sHT"), e);
            }
            thread = null;
        }
    }

    /**
     * Cancels any pending stop so the thread is not quit while this event waits. handleEvent arms
     * a new stop after posting. Synchronized with stopThreadIfIdle, so the handler is not cleared
     * or quit between the start and the post.
     */
    public final synchronized void enqueueEvent(final JSONObject object, final int eventType) {
        // Same lock as stopThreadIfIdle, so the thread cannot be quit between the start and the
        // send.
        ensureThreadStarted();
        if (this.handler != null) {
            this.handler.removeMessages(FORCE_STOP_HANDLER);
            this.handler.sendMessage(this.handler.obtainMessage(eventType, object));
        }
    }

    /**
     * Runs on the handler thread without the lock. A cast or network failure is caught below, and
     * the stop is still set again afterwards.
     */
    public final void handleEvent(final Object obj, final int eventType) {
        if (obj != null) {
            try {
                final JSONObject payload = (JSONObject) obj;
                Log.i(TAG, payload.opt("screen") + "_" + payload.opt("event"));

                final ApiClient client = ApiClient.getInstance();
                // Removed for every type, so host_url is never part of the posted body. It is null
                // if the key is missing.
                final String hostUrl = (String) payload.remove("host_url");
                RequestState response = null;
                switch (eventType) {
                    case EVENT_TYPE_USER:
                        final String customerId = (String) payload.remove("customer_id");
                        final String mkToken = (String) payload.remove("mkAccessToken");
                        response = client.postMetrics(hostUrl, payload, customerId, mkToken);
                        break;

                    case EVENT_TYPE_SDK:
                        response = client.postGeneralMetrics(hostUrl, payload);
                        break;

                    case EVENT_TYPE_SLACK:
                        response = client.postSlackMessage(hostUrl, payload);
                        break;

                    default:
                        break;
                }

                // Logs -1 when no response came back.
                Log.i(TAG, "COMPLETE-" + payload.opt("screen") + "_" + payload.opt("event") + "_" + ((response != null) ? response.getCode() : -1));
            } catch (Exception e) {
                SdkUtils.logErrorWithException(TAG, String.format("Error Log Code: %s - %s, Message: ", 3003, "pM"), e);
            }
        }

        // Sets the stop again after every message, even when obj is null. Example: an event
        // handled at 0.2 s sets the stop for 60.2 s; a new event at 30 s cancels that stop and,
        // once handled, sets it for about 90 s.
        if (this.handler != null) {
            this.handler.removeMessages(FORCE_STOP_HANDLER);
            this.handler.sendMessageDelayed(this.handler.obtainMessage(FORCE_STOP_HANDLER), 1 * 60 * 1000);
        }
    }
}
