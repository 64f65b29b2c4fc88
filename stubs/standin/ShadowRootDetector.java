/*
 * Stand-in for a device that is not rooted, used by the example and tests: the JVM host running
 * Robolectric looks rooted to RootDetector (su on the PATH, and so on). This Robolectric shadow
 * answers at RootDetector's one entry point, isRooted, and leaves its individual checks to run as
 * written. It is not a root check. Apply it with @Config(shadows = ShadowRootDetector.class,
 * instrumentedPackages = "branotia"): Robolectric shadows only classes it instruments.
 */
package standin;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import branotia.RootDetector;

@Implements(RootDetector.class)
public class ShadowRootDetector {

    @Implementation
    public static boolean isRooted(Context context) {
        return false;
    }
}
