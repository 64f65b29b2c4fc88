package com.drabedor.android.twofa.sdk;

/**
 * Implemented by the merchant app. Results, screen events and visibility changes arrive here; the
 * info type tells them apart (see BranotiaCallbackInfo).
 */
public interface BranotiaCallback {
    void handleInfo(BranotiaCallbackInfo info);
}
