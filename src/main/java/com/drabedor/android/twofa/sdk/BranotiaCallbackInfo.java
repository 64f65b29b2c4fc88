/*
 * Immutable pair of an info type and a JSON payload handed to SDK callbacks. It also holds shared
 * constants naming info types, outcome strings, sources, two numeric codes and screen and event
 * names.
 */
package com.drabedor.android.twofa.sdk;

import org.json.JSONObject;

public final class BranotiaCallbackInfo {
    public static final int INFO_TYPE_RESULT = 1;
    public static final int INFO_TYPE_EVENT = 2;
    public static final int INFO_TYPE_PROGRESS = 3;

    public static final String MK2FA_SUCCESS = "SUCCESS";
    public static final String MK2FA_FAILED = "FAILED";
    public static final String MK2FA_TIMEOUT = "TIMEOUT";
    public static final String MK2FA_CANCELLED = "CANCELLED";
    public static final String MK2FA_DISABLED = "DISABLED";

    public static final String SOURCE_SDK = "SDK";
    public static final String SOURCE_SERVER = "SERVER";
    public static final String SOURCE_BANK = "BANK";
    public static final int PHONE_NUM_MISMATCH = 8001;
    public static final int SCREEN_CLOSE = 8016;
    public static final String FTU_SETUP_CODE_SCREEN = "FTU_SETUP_CODE_SCREEN";
    public static final String REPEAT_AUTH_SCREEN = "REPEAT_AUTH_SCREEN";
    public static final String ENTRY_EVENT = "ENTRY";

    private final int infoType;
    private final JSONObject data;

    /**
     * Neither argument is checked: the type need not match one of the three INFO_TYPE constants,
     * and data is stored as given.
     */
    public BranotiaCallbackInfo(int infoType, JSONObject data) {
        this.infoType = infoType;
        this.data = data;
    }

    public int getInfoType() {
        return infoType;
    }

    public JSONObject getData() {
        return data;
    }
}
