/*
 * Stand-in for the device's biometric sensor under Robolectric (not a real sensor). Robolectric's
 * own ShadowBiometricPrompt drops the CryptoObject, and the SDK signs with the Signature that the
 * prompt unlocks, so this shadow keeps it and hands it back when the user "touches the sensor".
 * Applied with @Config(shadows = ShadowSensorPrompt.class); the test plays the user's finger with
 * succeed(), fail() or error().
 */
package standin;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BiometricPrompt.class)
public class ShadowSensorPrompt {
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel,
                                Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        ShadowSensorPrompt.crypto = crypto;
        ShadowSensorPrompt.executor = executor;
        ShadowSensorPrompt.callback = callback;
        cancel.setOnCancelListener(ShadowSensorPrompt::reset);
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor,
                                BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    /** True while a prompt waits for a finger. */
    public static boolean isShowing() {
        return callback != null;
    }

    /** A recognised finger: the prompt ends with its CryptoObject unlocked. */
    public static void succeed() {
        BiometricPrompt.AuthenticationCallback cb = callback;
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(crypto,
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        Executor ex = executor;
        reset();
        ex.execute(() -> cb.onAuthenticationSucceeded(result));
    }

    /** An unknown finger: the prompt stays up. */
    public static void fail() {
        BiometricPrompt.AuthenticationCallback cb = callback;
        executor.execute(cb::onAuthenticationFailed);
    }

    /** The prompt ends with an error, e.g. BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED. */
    public static void error(int code, String message) {
        BiometricPrompt.AuthenticationCallback cb = callback;
        Executor ex = executor;
        reset();
        ex.execute(() -> cb.onAuthenticationError(code, message));
    }

    @Resetter
    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
