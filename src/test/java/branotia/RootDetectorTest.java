package branotia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class RootDetectorTest {

    @Test
    public void testKeysInBuildTagsAreReported() {
        ShadowBuild.setTags("release-keys");
        assertFalse(RootDetector.hasTestKeys());
        ShadowBuild.setTags("dev,test-keys");
        assertTrue(RootDetector.hasTestKeys());
    }

    @Test
    public void binariesAreLookedForInTheFixedDirectoriesAndOnThePath() throws Exception {
        File dir = Files.createTempDirectory("bin").toFile();
        String saved = RootDetector.binarySearchDirs[0];
        RootDetector.binarySearchDirs[0] = dir.getPath() + "/";
        try {
            assertFalse(RootDetector.hasMagiskBinary());
            assertFalse(RootDetector.hasRootBinary());
            assertTrue(new File(dir, "magisk").createNewFile());
            assertTrue(new File(dir, "ksud").createNewFile());
            assertTrue(new File(dir, "su").createNewFile());
            assertTrue(RootDetector.hasMagiskBinary());
            assertTrue(RootDetector.hasRootBinary());
            ShadowLog.clear();
            assertTrue(RootDetector.hasBinaryInPath("su"));
            assertTrue(ShadowLog.getLogs().get(0).msg.startsWith(dir.getPath()));
        } finally {
            RootDetector.binarySearchDirs[0] = saved;
            for (File file : dir.listFiles()) file.delete();
            dir.delete();
        }
        List<String> paths = Arrays.asList(RootDetector.getSearchPaths());
        for (String entry : System.getenv("PATH").split(":")) {
            assertTrue(entry, paths.contains(entry.endsWith("/") ? entry : entry + "/"));
        }
    }

    @Test
    public void rootAndCloakAppsAndARepackagedMagiskAreReported() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        assertFalse(RootDetector.hasRootPackages(app));
        assertFalse(RootDetector.hasCloakPackages(app));
        assertFalse(RootDetector.hasRepackagedMagiskActivity(app));

        packages.installPackage(packageNamed("com.topjohnwu.magisk"));
        assertTrue(RootDetector.hasRootPackages(app));
        packages.installPackage(packageNamed("org.lsposed.manager"));
        assertTrue(RootDetector.hasCloakPackages(app));

        PackageInfo hidden = packageNamed("com.example.notes");
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = hidden.packageName;
        activity.name = "com.example.notes.MagiskMainActivity";
        hidden.activities = new ActivityInfo[]{activity};
        packages.installPackage(hidden);
        assertTrue(RootDetector.hasRepackagedMagiskActivity(app));
    }

    private static PackageInfo packageNamed(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }
}
