package com.drabedor.android.twofa.exceptions;

import java.util.Arrays;

/**
 * Thrown when the app has not been granted every permission the SDK checks. The message lists
 * the missing ones.
 */
public class MissingPermissionExceptions extends Exception {

    public MissingPermissionExceptions(String[] missingPermissions) {
        super("Missing permissions: " + Arrays.toString(missingPermissions));
    }
}
