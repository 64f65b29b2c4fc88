package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.drabedor.android.twofa.R;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import example.MerchantApp;
import example.MerchantAppTestBase;

public class TimeoutTest extends MerchantAppTestBase {
    private static final int TXN_TIMEOUT = 60_000;

    @Test
    public void timeoutOnOtpScreenShowsDialogThenEnds8018() throws Exception {
        app.init(MerchantApp.config());
        app.awaitInit();
        app.page().performCardAuth(MerchantApp.cardJson(1, 150000, TXN_TIMEOUT));
        app.openSdkScreen();
        MerchantApp.until(() -> app.server.lastOtp() != null, "OTP SMS");

        elapse(TXN_TIMEOUT - 1_000);
        assertNull(app.result());
        elapse(1_000);
        assertNull(app.result());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnOk).performClick();
        MerchantApp.idle();

        assertTimedOut(8018);
    }

    @Test
    public void timeoutWhileInitIsPendingEnds8017() throws Exception {
        // The stand-in answers each call under its own lock: holding it keeps the init reply
        // pending while the page starts the payment and the timeout elapses.
        synchronized (app.server) {
            app.init(MerchantApp.config());
            app.page().performCardAuth(MerchantApp.cardJson(1, 150000, TXN_TIMEOUT));
            app.openSdkScreen();
            SessionData init = (SessionData) SdkController.getInstance().states.values().iterator().next();
            assertEquals("in_progress", init.getSyncStatus());

            elapse(TXN_TIMEOUT);
            assertTimedOut(8017);
        }
    }

    private static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertTimedOut(int code) throws Exception {
        JSONObject result = app.awaitResult().getData();
        assertEquals("TIMEOUT", result.getString("status"));
        assertEquals(code, result.getInt("code"));
        assertTrue(app.sdkScreen.get().isFinishing());
    }
}
