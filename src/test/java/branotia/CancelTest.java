/*
 * Robolectric tests that drive the example merchant app through two ways of leaving the SDK
 * screen. A back press on the OTP screen, or the close buttons on the screen a returning user
 * sees, each raise a confirmation dialog. The tests tap a dialog button, then check what the
 * merchant receives, that the screen is finishing and what JavaScript was last evaluated in the
 * page.
 */
package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;

import com.drabedor.android.twofa.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import example.MerchantApp;
import example.MerchantAppTestBase;

public class CancelTest extends MerchantAppTestBase {
    private static final String PAGE_CALLBACK = "bankPage.onTwoFaResult";

    @Test
    public void backPressOnOtpScreenAsksThenCancels() throws Exception {
        openCardAuth();
        // Waits for the server to send an OTP, so the OTP screen is up before the back press.
        MerchantApp.until(() -> app.server.lastOtp() != null, "OTP SMS");

        app.sdkScreen.get().getOnBackPressedDispatcher().onBackPressed();
        tapInDialog(R.id.btnOk);

        assertCancelled(ErrorCode.OTP_SCREEN_CLOSE);
    }

    @Test
    public void closeAndXOnAuthScreenAskAndKeepTheUserVerified() throws Exception {
        app.init(MerchantApp.config());
        app.awaitInit();
        // After one completed payment, the same card auth opens a screen with both close buttons,
        // as the next two assertions check.
        app.payFirstTime();
        // Clears the first payment's result, so the null check below sees only what the cancel
        // produced.
        app.received.clear();
        openCardAuth();
        assertEquals(View.VISIBLE, app.view(R.id.btnXClose).getVisibility());
        assertEquals(View.VISIBLE, app.view(R.id.btnClose).getVisibility());

        app.view(R.id.btnXClose).performClick();
        // Cancel in the dialog keeps the screen open and sends nothing to the merchant.
        tapInDialog(R.id.btnCancel);
        assertFalse(app.sdkScreen.get().isFinishing());
        assertNull(app.result());

        app.view(R.id.btnClose).performClick();
        tapInDialog(R.id.btnOk);
        assertCancelled(ErrorCode.PAY_SCREEN_CLOSE);
        // Closing the payment screen leaves the stored verified flag set.
        assertTrue(PrefStore.getInstance(app.activity).getBoolean("branotia_isVerified", false));
    }

    /** A new init (a new checkout session) and the page's card payment, on the screen it opens. */
    private void openCardAuth() throws Exception {
        app.init(MerchantApp.config());
        app.awaitInit();
        // Adds a page callback name, so assertCancelled can find it in the evaluated JavaScript.
        JSONObject page = new JSONObject(MerchantApp.cardJson(1, 150000, 120000)).put("callback", PAGE_CALLBACK);
        app.page().performCardAuth(page.toString());
        app.openSdkScreen();
    }

    private static void tapInDialog(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        // Runs the pending main-thread work the click started, so its effects are visible to the
        // caller.
        MerchantApp.idle();
    }

    /** CANCELLED 8016 to the merchant; the page's callback is called with BANK_AUTH and the code. */
    private void assertCancelled(ErrorCode pageCode) throws Exception {
        JSONObject result = app.awaitResult().getData();
        assertEquals("CANCELLED", result.getString("status"));
        assertEquals(8016, result.getInt("code"));
        assertTrue(app.sdkScreen.get().isFinishing());
        String pageCall = shadowOf(app.webView).getLastEvaluatedJavascript();
        // Expects the quoted callback name followed by the action code and the page error code,
        // each as a quoted string separated by commas.
        assertTrue(pageCall, pageCall.contains(JSONObject.quote(PAGE_CALLBACK) + ",\""
                + ActionCode.BANK_AUTH.getActionCode() + "\",\"" + pageCode.getErrorCode() + "\""));
    }
}
