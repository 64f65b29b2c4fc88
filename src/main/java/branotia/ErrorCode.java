/*
 * Error conditions, each with a fixed numeric code that is not contiguous (2, 3, 5, 6, 10, ...).
 * Maps from code to constant and back are built once when the enum class loads. Constants such as
 * UNKNOWN_ERROR are passed to SdkUtils when the bridge reports failures.
 */
package branotia;

import java.util.HashMap;
import java.util.Map;

public enum ErrorCode {

    ACCOUNT_CHANGE(2),
    OTP_SCREEN_CLOSE(3),
    PAY_SCREEN_CLOSE(5),
    BANK_ACCOUNTID_NOT_FOUND(6),
    PHONE_HASH_MISMATCH(10),
    CA_NOT_ENOUGH_BALANCE(26),
    NOT_ENOUGH_BALANCE(27),
    GREATER_INT_VALUE(28),
    MERCHANT_DISABLED(29),
    PAYMENT_TIMEOUT(30),
    /**
     * Code 33, used by the bridge when a JavaScript entry point fails.
     */
    UNKNOWN_ERROR(33),
    SDK_MODE_CHANGE(35),
    INVALID_CURRENCY_EXPONENT(38),
    ZERO_INT_VALUE(39),
    SDK_INIT_ERROR(41),
    INVALID_PAYMENT_URL(44),
    SDK_INIT_CLOSE(45),
    BIOMETRICS_MODIFIED(46),
    MK2FA_DISABLED(48),
    GLOBAL_SESSION_ID_REUSED(49),
    TXN_DECLINED_IN_COOLING_PERIOD(50),
    BIOMETRICS_UNAVAILABLE(51),
    PROFILE_RESET(52);


    private final int errorCode;
    private static final Map<Integer, ErrorCode> errorByCode = new HashMap<>();
    private static final Map<ErrorCode, Integer> codeByError = new HashMap<>();

    static {
        // Codes must stay unique; a duplicate would leave only the last constant in errorByCode for that
        // code.
        for (ErrorCode ec : ErrorCode.values()) {
            errorByCode.put(ec.errorCode , ec);
            codeByError.put(ec , ec.errorCode);
        }
    }

    ErrorCode(final int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Lists all 23 constants in declaration order and returns a new array on each call, so callers
     * cannot change shared state through it.
     */
    public static ErrorCode[] allErrors() {
        return new ErrorCode[] {ACCOUNT_CHANGE, OTP_SCREEN_CLOSE, PAY_SCREEN_CLOSE, BANK_ACCOUNTID_NOT_FOUND,
                PHONE_HASH_MISMATCH, CA_NOT_ENOUGH_BALANCE, NOT_ENOUGH_BALANCE, GREATER_INT_VALUE,
                MERCHANT_DISABLED, PAYMENT_TIMEOUT, UNKNOWN_ERROR, SDK_MODE_CHANGE,
                INVALID_CURRENCY_EXPONENT, ZERO_INT_VALUE, SDK_INIT_ERROR, INVALID_PAYMENT_URL,
                SDK_INIT_CLOSE, BIOMETRICS_MODIFIED, MK2FA_DISABLED, GLOBAL_SESSION_ID_REUSED,
                TXN_DECLINED_IN_COOLING_PERIOD, BIOMETRICS_UNAVAILABLE, PROFILE_RESET};
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
