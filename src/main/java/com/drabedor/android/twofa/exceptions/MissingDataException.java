package com.drabedor.android.twofa.exceptions;

/**
 * A required config item is missing or malformed. The code (e.g. "MK101") and the text are kept
 * apart; getMessage() returns the text alone.
 */
public class MissingDataException extends Exception {
    private final String errorCode;
    private final String errorMessage;

    public MissingDataException(String code, String message) {
        super(message);
        this.errorCode = code;
        this.errorMessage = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
