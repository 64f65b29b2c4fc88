/*
 * Four states for one biometric capability, filled by BiometricKeyManager.
 */
package branotia;

import java.io.Serializable;

public enum BiometricStatus implements Serializable {
    DISABLED,
    ENABLED,
    NO_PERMISSION,
    UNKNOWN;

    private BiometricStatus() {
    }
}
