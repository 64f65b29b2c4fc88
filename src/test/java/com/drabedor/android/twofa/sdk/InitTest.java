/*
 * Checks what BranotiaSDK.init leaves behind: a synced session holding the server's reply, and a
 * bridge and user agent on the WebView. When the server refuses init, the card flow ends as
 * disabled.
 */
package com.drabedor.android.twofa.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import branotia.SessionData;
import branotia.TwoFaSession;
import example.MerchantApp;
import example.MerchantAppTestBase;
import standin.TwoFaServer;

public class InitTest extends MerchantAppTestBase {
    @Test
    public void initRegistersBridgeAndStoresServerReplyInSession() {
        app.init(MerchantApp.config());
        SessionData state = app.awaitInit();

        assertEquals("synced", state.getSyncStatus());
        // The SDK token is appended after a single space.
        assertTrue(app.webView.getSettings().getUserAgentString().endsWith(" " + BranotiaSDK.getBranotiaUserAgent()));
        TwoFaSession session = app.page().getConfigInfo();
        assertEquals(TwoFaServer.MERCHANT_NAME, session.getMerchantName());
        assertNotNull(session.getTxnPublicKey());
        // The bank info is keyed by the bank id as a string.
        assertNotNull(state.getBankInfo().optJSONObject(String.valueOf(TwoFaServer.DEFAULT_BANK_ID)));
    }

    @Test
    public void refusedInitEndsTheCardFlowAsDisabled() throws Exception {
        // Set before init, so the refusal is what awaitInit sees.
        app.server.refuseInit = true;
        app.init(MerchantApp.config());
        assertEquals("failed", app.awaitInit().getSyncStatus());

        app.page().performCardAuth(MerchantApp.cardJson(1, 150000, 120000));
        app.openSdkScreen();

        BranotiaCallbackInfo result = app.awaitResult();
        assertEquals(BranotiaCallbackInfo.MK2FA_DISABLED, result.getData().getString("status"));
        // With init failed, the card request still opens the SDK screen, which reports disabled
        // with code 8004 and finishes.
        assertEquals(8004, result.getData().getInt("code"));
        assertTrue(app.sdkScreen.get().isFinishing());
    }
}
