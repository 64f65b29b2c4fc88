/*
 * A checked exception that logs itself on construction: each constructor passes its tag, message
 * or cause to an SdkUtils logging call.
 */
package branotia.core.data;

import branotia.SdkUtils;

public class MKCryptoException extends Exception {

    public MKCryptoException(String TAG, String message, Exception e) {
        super(message, e);
        SdkUtils.logErrorWithException(TAG, message, e);
    }

    public MKCryptoException(String TAG, Exception e) {
        super(e);
        SdkUtils.logException(TAG, e);
    }

    public MKCryptoException(String TAG, String message) {
        super(message);
        SdkUtils.logErrorWithException(TAG, message, this);
    }
}
