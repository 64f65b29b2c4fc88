/*
 * Gives each test its own merchant app, started before the test and stopped after it.
 */
package example;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ShadowRootDetector;
import standin.ShadowSensorPrompt;

/** Runs a test against a fresh merchant app, stand-in server and non-rooted device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRootDetector.class, ShadowSensorPrompt.class}, instrumentedPackages = "branotia")
public abstract class MerchantAppTestBase {
    // Set afresh before each test by startApp.
    protected MerchantApp app;

    @Before
    public void startApp() throws Exception {
        app = MerchantApp.start();
    }

    @After
    public void stopApp() {
        app.stop();
    }
}
