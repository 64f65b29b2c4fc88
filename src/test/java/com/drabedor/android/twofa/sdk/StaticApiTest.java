/*
 * Checks the static BranotiaSDK queries on a plain Robolectric application without the shadows of
 * the merchant tests. It covers the version, platform support, the root check and the permission
 * helpers.
 */
package com.drabedor.android.twofa.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StaticApiTest {

    @Test
    public void staticApiAnswersAsItsCommentsSay() {
        Application context = RuntimeEnvironment.getApplication();
        assertEquals("5.1.5", BranotiaSDK.getSDKVersion());
        assertTrue(BranotiaSDK.isSupportedPlatform());
        // No permissions are required, so the all-granted check holds and the missing list is
        // empty without any grant.
        assertArrayEquals(new String[0], BranotiaSDK.getRequiredPermissions());
        assertTrue(BranotiaSDK.hasAllRequiredPermissions(context));
        assertArrayEquals(new String[0], BranotiaSDK.getMissingPermissions(context));

        // With the root detector unshadowed, the tag string release-keys,test-keys makes isRooted
        // true.
        ShadowBuild.setTags("release-keys,test-keys");
        assertTrue(BranotiaSDK.isRooted());
    }

    @Test
    public void hasPermissionsForNeedsEveryPermissionGranted() {
        Application context = RuntimeEnvironment.getApplication();
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA);
        // With one of two permissions granted the check is false; it holds only once both are
        // granted.
        assertFalse(BranotiaSDK.hasPermissionsFor(context, permissions));
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(BranotiaSDK.hasPermissionsFor(context, permissions));
    }
}
