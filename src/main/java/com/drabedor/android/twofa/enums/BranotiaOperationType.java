/*
 * Lists the 2FA operations the SDK can launch. Each constant carries a display label, which is
 * sent as the operation action and can be turned back into a constant.
 */
package com.drabedor.android.twofa.enums;

import java.util.HashMap;
import java.util.Map;

public enum BranotiaOperationType {
    // List all available Drabedor 2FA Operations here.

    DISABLE_BIOMETRICS("Disable Biometrics");

    private final String operationType;
    BranotiaOperationType(String operationType) {
        this.operationType = operationType;
    }
    /**
     * This map is filled in the static block after every constant exists, because an enum
     * constructor may not reach this non-constant static field.
     */
    private static final Map<BranotiaOperationType, String> mapStr = new HashMap<>();
    static {
        for (BranotiaOperationType type : values()) {
            mapStr.put(type, type.operationType);
        }
    }

    @Deprecated
    public static String valueOf(BranotiaOperationType type) { return mapStr.get(type); }

    public static BranotiaOperationType fromString(String value) {
        for (BranotiaOperationType type : BranotiaOperationType.values()) {
            // The match is exact and case-sensitive, so null or an unknown label falls through to
            // null.
            if (type.operationType.equals(value)) {
                return type;
            }
        }
        return null;
    }

    public String getValue() {
        return operationType;
    }
}
