package branotia;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Comprehensive multi-vector root detection.
 *
 * Runs every signal check and returns true if any single check indicates
 * potential root access.
 */
public abstract class RootDetector {

    /**
     * This name is passed with every exception given to SdkUtils.logException in this class.
     */
    private static final String SDK_NAME = "Contoso Root Checker";

    // -----------------------------------------------------------------------
    // Shared state — cached getprop output, cleared after each full check run
    // -----------------------------------------------------------------------

    public static String[] cachedSystemProperties = null;

    // -----------------------------------------------------------------------
    // Public entry point
    // -----------------------------------------------------------------------

    public static boolean isRooted(Context context) {
        // The checks short-circuit in this order. The package scans run only when every property,
        // file and process check in checkRootIndicators returned false, and the first true stops
        // the rest.
        return checkRootIndicators()
                || hasRootPackages(context)
                || hasCloakPackages(context)
                || hasRepackagedMagiskActivity(context);
    }

    public static boolean checkRootIndicators() {
        try {
            return hasTestKeys()
                    || hasBinaryInPath("su")
                    || hasRootBinary()
                    || hasDebuggableProps()
                    || isBootloaderUnlocked()
                    || hasWritableSystemMount()
                    || hasSuViaWhich()
                    || hasMagiskBinary()
                    || hasRootManagerPath()
                    || hasMountNamespaceArtifacts()
                    || isSelinuxPermissive()
                    || hasSuspiciousSelinuxContext()
                    || hasSuspiciousProcess()
                    || hasNativeHookLibrary()
                    || hasFridaThread()
                    || hasFridaPortOpen()
                    || hasHookEnvironment()
                    || hasRwxMemoryRegion()
                    || hasSuspiciousFdTarget()
                    || hasCustomRomRootProperty()
                    || hasSuspiciousExePath();
        } finally {
            // The cache is cleared in finally, even when a check throws. The property checks share
            // one getprop call within a run, but the next run reads fresh values.
            cachedSystemProperties = null; // clear cache after all property checks
        }
    }

    // -----------------------------------------------------------------------
    // System property / build signal helpers
    // -----------------------------------------------------------------------

    public static boolean hasTestKeys() {
        // Build.TAGS is checked for null before contains is called.
        String tags = android.os.Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    // -----------------------------------------------------------------------
    // Package detection helpers
    // -----------------------------------------------------------------------

    /**
     * Known packages of root apps managed by the user
     * (e.g. SuperSu, KingRoot, etc ).
     */
    public static final String[] suPackages = {
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "cyanogenmod.superuser",
            "com.topjohnwu.magisk",           // Magisk Manager
            "io.github.huskydg.magisk",       // Magisk Delta
            "me.weishu.kernelsu",             // KernelSU Manager
            "me.bmax.apatch",                 // APatch Manager
            "com.kingroot.kinguser",
            "com.kingouser.com",
            "com.kingo.root",
            "com.smedialink.oneclickroot",
            "com.zhiqupk.root.global",
            "com.alephzain.framaroot",
            "com.baidu.easyroot",
            "com.mgyun.shua.su",
            "com.dianxinos.superuser",
            "eu.chainfire.supersu.pro",
            "com.jrummy.root.browserfree",
            "com.jrummy.busybox.installer",
            "stericson.busybox",
    };

    /**
     * Known packages used to conceal root access from detection tools
     * (e.g. RootCloak, Xposed Framework, etc ).
     */
    public static final String[] cloakPackages = {
            "com.devadvance.rootcloak",
            "com.devadvance.rootcloakplus",
            "de.robv.android.xposed.installer",
            "com.saurik.substrate",
            "com.zachspong.temprootremovejb",
            "com.amphoras.hidemyroot",
            "com.amphoras.hidemyrootadfree",
            "com.formyhm.hiderootPremium",
            "com.formyhm.hideroot",
            "com.tsng.hidemyapplist",
            "icu.nullptr.hidemyapplist",
            "org.lsposed.manager",            // LSPosed
            "io.github.lsposed.manager",      // LSPosed (updated package)
    };

    /**
     * Checks for a repackaged Magisk manager that runs under a different
     * package name but still exposes a Magisk activity. Every installed
     * package's activities are matched against these names.
     */
    public static final String[] magiskActivityNames = {
            "com.topjohnwu.magisk",   // original package name
            "MagiskMainActivity"      // Magisk main activity class name
    };
    public static boolean hasRepackagedMagiskActivity(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // GET_ACTIVITIES is required for packageInfo.activities to be filled. Without it,
            // every package is skipped at the null check below.
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
            for (PackageInfo packageInfo : packages) {
                ActivityInfo[] activities = packageInfo.activities;
                if (activities == null) continue;
                for (ActivityInfo activityInfo : activities) {
                    if (activityInfo.name == null) continue;
                    for (String magiskActivityName : magiskActivityNames) {
                        // This is a substring test. Example:
                        // "com.topjohnwu.magisk.ui.MainActivity" matches the first entry, and any
                        // class name containing "MagiskMainActivity" matches under any package
                        // name.
                        if (activityInfo.name.contains(magiskActivityName)) {
                            SdkUtils.logException(SDK_NAME, new Exception(
                                    "Repackaged Magisk detected via activity: "
                                    + activityInfo.name + " in " + packageInfo.packageName));
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing packages leads to the false return below, so this check
            // cannot stop isRooted.
            SdkUtils.logException(SDK_NAME, e);
        }
        return false;
    }

    public static boolean hasRootPackages(Context context) {
        // A fresh list is built on each call, so the public array is only read and never handed
        // on.
        return hasInstalledPackages(context, new ArrayList<>(Arrays.asList(suPackages)));
    }

    public static boolean hasCloakPackages(Context context) {
        return hasInstalledPackages(context, new ArrayList<>(Arrays.asList(cloakPackages)));
    }

    // -----------------------------------------------------------------------
    // Binary / file-system signal helpers
    // -----------------------------------------------------------------------

    /**
     * Root-related binary names looked for in every search path.
     */
    public static final String[] rootBinaries = {
            "daemonsu",        // SuperSU daemon
            "magiskinit",      // Magisk init binary
            "magisk32",        // Magisk: 32-bit binary name
            "magisk64",        // Magisk: 64-bit binary name
            "magiskboot",      // Magisk: boot image tool
            "magiskpolicy",    // Magisk: SELinux policy CLI
            "supolicy",        // SuperSU: SELinux policy CLI
            "resetprop",       // Magisk: get/set system properties
            "ksud",            // KernelSU: userspace daemon
            "ksu_susfs",       // KernelSU: susfs tool
            "sus_su",          // KernelSU: susfs tool variant
            "apd",             // APatch daemon
            "frida-server",    // Frida instrumentation server
            "hluda-server",    // Frida server variant
    };

    /**
     * Known directories searched for root binaries (e.g. {@code su} ).
     */
    public static final String[] binarySearchDirs = {
            "/data/local/",
            "/data/local/bin/",
            "/data/local/xbin/",
            "/data/local/tmp/",
            "/sbin/",
            "/su/bin/",
            "/system/bin/",
            "/system/bin/.ext/",
            "/system/bin/failsafe/",
            "/system/sd/xbin/",
            "/system/usr/we-need-root/",
            "/system/xbin/",
            "/system/app/Superuser.apk",
            "/system_ext/bin/",
            "/vendor/bin/",
            "/cache",
            "/data",
            "/dev"
    };

    /**
     * Filesystem mount points checked for read-write mounts.
     */
    public static final String[] systemMountPaths = {
            "/system",
            "/system/bin",
            "/system/sbin",
            "/system/xbin",
            "/vendor/bin",
            "/sbin",
            "/etc"
    };

    /**
     * Returns the known binary directories followed by every {@code $PATH} entry
     * that is not already among them.
     */
    public static String[] getSearchPaths() {
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(binarySearchDirs));
        // PATH entries are appended after the fixed directories, so the fixed ones are always
        // searched first.
        String env = System.getenv("PATH");
        if (env != null && !env.isEmpty()) {
            for (String dir : env.split(":")) {
                // PATH entries are normalized with a trailing slash so duplicates of
                // binarySearchDirs are recognized. For example, "/system/bin" becomes
                // "/system/bin/" and is not added twice. An empty entry, as produced by "a::b",
                // becomes "/".
                if (!dir.endsWith("/")) dir += "/";
                if (!paths.contains(dir)) paths.add(dir);
            }
        }
        return paths.toArray(new String[0]);
    }

    /**
     * Traditional root check binary paths. This method checks whether the given binary
     * exists in any of the locations returned by {@link #getSearchPaths()}
     * @param filename name of the binary to look for. (ex su)
     * @return true if the requested binary is available, otherwise false
     */
    public static boolean hasBinaryInPath(String filename) {
        for (String path : getSearchPaths()) {
            // File(parent, child) inserts the separator itself. Entries without a trailing slash,
            // such as "/cache", still resolve to "/cache/su".
            if (new File(path, filename).exists()) {
                SdkUtils.logException(SDK_NAME, new Exception(path + File.separator + filename + " binary detected"));
                return true;
            }
        }
        return false;
    }

    public static boolean hasRootBinary() {
        for (String binary : rootBinaries) {
            if (hasBinaryInPath(binary)) return true;
        }
        return false;
    }

    /**
     * Executes {@code which su} to determine whether a {@code su} binary
     * exists on the device.
     * @return true if the command prints a line, otherwise false (also on any exception).
     */
    public static boolean hasSuViaWhich() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // which prints a path only when it finds the binary. Any output line counts as found,
            // and any exception means not found.
            return in.readLine() != null;
        } catch (Exception e) {
            return false;
        } finally {
            // The process is destroyed in every path so no child process outlives the check.
            if (process != null) process.destroy();
        }
    }

    // -----------------------------------------------------------------------
    // System property / build signal helpers
    // -----------------------------------------------------------------------

    /**
     * Inspects debug-related system properties:
     *
     * <ul>
     *   <li>{@code ro.debuggable} - {@code 1}
     *   <li>{@code ro.secure} - {@code 0}
     *   <li>{@code ro.adb.secure} - {@code 0}
     *   <li>{@code service.adb.root} - {@code 1}
     * </ul>
     */
    public static boolean hasDebuggableProps() {
        Map<String, String> dangerousProps = new HashMap<>();
        dangerousProps.put("ro.debuggable", "1");
        dangerousProps.put("ro.secure", "0");
        dangerousProps.put("ro.adb.secure", "0");
        dangerousProps.put("service.adb.root", "1");

        boolean result = false;
        String[] lines = getSystemProperties();
        // When getprop fails, the property checks treat the device as not flagged.
        if (lines == null) return false;
        for (String line : lines) {
            for (String key : dangerousProps.keySet()) {
                if (line.contains(key)) {
                    // The value is wrapped in brackets so that only the whole value matches. For
                    // example, "[1]" matches "[ro.debuggable]: [1]" but not a value of "[10]".
                    String badValue = "[" + dangerousProps.get(key) + "]";
                    if (line.contains(badValue)) {
                        SdkUtils.logException(SDK_NAME, new Exception(key + " = " + badValue + " detected!"));
                        // There is no early return here, so every dangerous property found is
                        // passed to logException before the method returns.
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checks boot properties that indicate an unlocked bootloader:
     *
     * <ul>
     *   <li>{@code ro.boot.verifiedbootstate = orange}
     *   <li>{@code ro.boot.vbmeta.device_state = unlocked}
     *   <li>{@code ro.boot.flash.locked = 0}
     * </ul>
     */
    public static boolean isBootloaderUnlocked() {
        String[] lines = getSystemProperties();
        if (lines == null) return false;
        for (String line : lines) {
            if (line.contains("ro.boot.verifiedbootstate") && line.contains("[orange]")) {
                SdkUtils.logException(SDK_NAME, new Exception("Bootloader unlocked: verifiedbootstate=orange"));
                return true;
            }
            if (line.contains("ro.boot.vbmeta.device_state") && line.contains("[unlocked]")) {
                SdkUtils.logException(SDK_NAME, new Exception("Bootloader unlocked: vbmeta.device_state=unlocked"));
                return true;
            }
            if (line.contains("ro.boot.flash.locked") && line.contains("[0]")) {
                SdkUtils.logException(SDK_NAME, new Exception("Bootloader unlocked: flash.locked=0"));
                return true;
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Filesystem signal helpers
    // -----------------------------------------------------------------------

    /**
     * Walks the output of {@code mount} and flags any of {@link #systemMountPaths}
     * that is currently mounted read-write.
     */
    public static boolean hasWritableSystemMount() {
        boolean result = false;
        String[] lines = getMountLines();
        if (lines == null) return false;
        // The SDK level selects which mount output layout is parsed below.
        int sdk = android.os.Build.VERSION.SDK_INT;
        for (String line : lines) {
            String[] args = line.split(" ");
            // The mount output has two layouts. Up to SDK 23 it is "device path type flags ...",
            // so at least 4 fields are needed. Later it is "device on path type fstype (flags)",
            // so at least 6 are needed. Shorter lines are skipped so the index reads below cannot
            // go out of range.
            if ((sdk <= 23 && args.length < 4) || (sdk > 23 && args.length < 6)) {
                SdkUtils.logException(SDK_NAME, new Exception("Error formatting mount line: " + line));
                continue;
            }

            String path, flags;
            if (sdk > 23) {
                // Example: "/dev/block/dm-0 on /system type ext4 (ro,seclabel)" gives args[2] =
                // "/system" and args[5] = "(ro,seclabel)".
                path = args[2];
                flags = args[5];
            } else {
                path = args[1];
                flags = args[3];
            }

            for (String checkPath : systemMountPaths) {
                // Paths are compared as exact, case-insensitive strings. For example,
                // "/system/priv-app" does not match "/system".
                if (path.equalsIgnoreCase(checkPath)) {
                    // The parentheses are stripped so the options split cleanly. "(ro,seclabel)"
                    // becomes "ro" and "seclabel", and the first option no longer carries "(".
                    if (android.os.Build.VERSION.SDK_INT > 23) flags = flags.replace("(", "").replace(")", "");
                    for (String option : flags.split(",")) {
                        if (option.equalsIgnoreCase("rw")) {
                            SdkUtils.logException(SDK_NAME, new Exception(checkPath + " path is mounted with rw permissions! " + line));
                            result = true;
                            // This break only leaves the option loop. The remaining mount paths
                            // and lines are still checked, so every writable system mount is
                            // passed to logException.
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks for a {@code magisk} binary in the search paths.
     */
    public static boolean hasMagiskBinary() {
        return hasBinaryInPath("magisk");
    }

    /**
     * Paths used by Magisk, KernelSU, APatch, SuperSU, hooking frameworks and Frida.
     */
    public static final String[] rootArtifactPaths = {
            // Magisk
            "/sbin/.magisk",
            "/data/adb/magisk",
            "/data/adb/magisk.db",                    // Magisk database
            "/data/adb/modules",                      // Magisk modules directory
            "/data/adb/modules_update",               // Pending Magisk module installs
            "/data/adb/post-fs-data.d",               // Boot scripts
            "/data/adb/service.d",                    // Boot scripts
            "/cache/.disable_magisk",                 // Magisk disable-flag file
            "/cache/magisk.log",                      // Magisk log
            "/dev/.magisk.unblock",
            "/dev/.magisk_merge",
            "/debug_ramdisk/.magisk",
            "/debug_ramdisk/.magisk/config",
            // KernelSU
            "/data/adb/ksu",                          // KernelSU root directory
            "/data/adb/ksu/bin/ksud",                 // KernelSU userspace daemon binary
            "/data/adb/ksud",                         // KernelSU userspace daemon (fallback path)
            "/dev/kernelsu",                          // KernelSU device node
            // APatch
            "/data/adb/ap",                           // APatch root directory
            "/data/adb/ap/bin/busybox",               // APatch-bundled busybox
            "/data/adb/ap/package_config",            // APatch package configuration
            "/data/adb/kpmodules",                    // APatch kernel patch module directory
            // Module hiding
            "/data/adb/.litemode_enable",
            "/data/adb/modules/shamiko",              // Shamiko module
            "/data/adb/shamiko",                      // Shamiko directory
            "/data/adb/shamiko/whitelist",            // Shamiko whitelist
            "/data/adb/modules/zygisk_lsposed",       // LSPosed Zygisk module
            "/data/adb/modules/zygisk_assistant",     // Zygisk Assistant module
            // Standard su / busybox paths
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/su",
            "/data/local/xbin/su",
            "/data/local/xbin/busybox",
            "/data/local/bin/busybox",
            "/sbin/busybox",
            "/su/bin/busybox",
            // SuperSU daemon and init paths
            "/system/xbin/daemonsu",                  // SuperSU daemon
            "/system/etc/init.d/99SuperSUDaemon",     // SuperSU init script
            "/system/etc/.installed_su_daemon",       // SuperSU daemon flag
            "/system/bin/.ext/.su",                   // SuperSU hidden binary
            "/dev/com.koushikdutta.superuser.daemon", // Superuser daemon
            // Xposed / instrumentation framework artifacts
            "/system/framework/XposedBridge.jar",     // XposedBridge in framework dir
            "/data/xposed/XposedBridge.jar",          // XposedBridge copy
            "/data/adb/lspd",                         // LSPosed directory
            "/data/adb/edxposed",                     // EdXposed directory
            "/data/misc/edxposed",                    // EdXposed directory
            // Riru
            "/data/adb/riru",                         // Riru: root directory
            "/data/adb/modules/riru-core",            // Riru module directory
            "/data/misc/riru",                        // Riru: miscellaneous storage directory
            // Hiding / attestation tools
            "/data/adb/susfs4ksu",                    // SUSFS for KernelSU: configuration directory
            "/data/adb/tricky_store/keybox.xml",      // TrickyStore keybox
            // Frida
            "/data/local/tmp/frida-server",           // Frida server default drop location
            "/data/local/tmp/re.frida.server",        // Frida server drop location
    };

    // This method will look for certain well-known file system paths that are
    // created when root-access is granted.
    public static boolean hasRootManagerPath() {
        for (String path : rootArtifactPaths) {
            if (new File(path).exists()) {
                SdkUtils.logException(SDK_NAME, new Exception("Root manager path detected: " + path));
                return true;
            }
        }
        return false;
    }

    /**
     * Looks through {@code /proc/self/mounts} for Magisk-related mount entries
     * and for a tmpfs mounted on {@code /sbin}.
     */
    public static boolean hasMountNamespaceArtifacts() {
        // Tokens are matched anywhere in the line, so the device, mount point and options are all
        // searched.
        List<String> suspiciousTokens = Arrays.asList("magisk", "core/mirror", "core/img", "adb/modules");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/self/mounts")));
            String line;
            while ((line = reader.readLine()) != null) {
                for (String token : suspiciousTokens) {
                    if (line.contains(token)) {
                        SdkUtils.logException(SDK_NAME, new Exception("Root mount namespace artifact detected: " + line));
                        return true;
                    }
                }
                // A tmpfs mounted on /sbin is treated as suspicious
                if (line.contains("tmpfs") && line.contains(" /sbin ")) {
                    SdkUtils.logException(SDK_NAME, new Exception("Suspicious tmpfs on /sbin detected: " + line));
                    return true;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Detects SELinux permissive mode.
     */
    public static boolean isSelinuxPermissive() {
        // Method 1 — direct file read (primary).
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/fs/selinux/enforce")));
            String line = reader.readLine();
            // The enforce file holds "0" for permissive and "1" for enforcing. trim removes the
            // trailing newline, and a failed read falls through to the getenforce command.
            if (line != null && line.trim().equals("0")) {
                SdkUtils.logException(SDK_NAME, new Exception("SELinux is in Permissive mode (enforce=0)"));
                return true;
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) {}
            }
        }
        // Method 2 — getenforce command.
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getenforce");
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = in.readLine();
            // getenforce prints "Permissive" or "Enforcing". Only the first line of its output is
            // read.
            if (line != null && line.trim().equalsIgnoreCase("Permissive")) {
                SdkUtils.logException(SDK_NAME, new Exception("SELinux is in Permissive mode (getenforce)"));
                return true;
            }
        } catch (Exception ignored) {
        } finally {
            if (process != null) process.destroy();
        }
        return false;
    }

    /**
     * Detects root sessions from the current process SELinux context.
     * Normal app contexts look like: u:r:untrusted_app:s0:c512,c768
     * Flagged contexts contain u:r:magisk:, u:r:su:, u:r:ksu: or u:r:init:
     */
    public static boolean hasSuspiciousSelinuxContext() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/self/attr/current")));
            String line = reader.readLine();
            if (line != null) {
                String ctx = line.trim();
                // Each prefix ends with a colon so only the exact domain matches. For example,
                // "u:r:su:" does not match "u:r:surfaceflinger:".
                if (ctx.contains("u:r:magisk:") || ctx.contains("u:r:su:") || ctx.contains("u:r:ksu:") || ctx.contains("u:r:init:")) {
                    SdkUtils.logException(SDK_NAME, new Exception("Suspicious SELinux context: " + ctx));
                    return true;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Process / memory signal helpers
    // -----------------------------------------------------------------------

    /**
     * Root and instrumentation process names
     */
    public static final String[] suspiciousProcessNames = {
            "magiskd",         // Magisk daemon
            "ksud",            // KernelSU userspace daemon
            "apd",             // APatch daemon
            "daemonsu",        // SuperSU daemon
            "lspd",            // LSPosed daemon
            "frida-server",    // Frida instrumentation server
            "fridaserver",     // Frida server (hyphen-free variant)
            "frida-helper",    // Frida helper process
            "hluda-server",    // Frida server variant
            "zygiskd",         // Zygisk daemon
            "objection",       // Objection toolkit
            "r2frida",         // Radare2 integration with Frida
    };

    /**
     * Scans the cmdline of every numeric {@code /proc} entry for known root or
     * instrumentation process names.
     */
    public static boolean hasSuspiciousProcess() {
        File proc = new File("/proc");
        File[] files = proc.listFiles();
        // listFiles returns null when the directory cannot be read. In that case the scan reports
        // nothing.
        if (files == null) return false;
        for (File file : files) {
            if (!file.isDirectory()) continue;
            try {
                // Ensure folder name is a numeric PID, ignore /proc/sys, etc.
                Integer.parseInt(file.getName());
            } catch (NumberFormatException e) { continue; }
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(
                        new File(file, "cmdline"))));
                // A cmdline file contains no newline, so readLine returns every argument at once,
                // separated by NUL bytes.
                String line = reader.readLine();
                if (line != null) {
                    // Null bytes separate args; treat them as spaces so keywords match correctly.
                    String cmdline = line.replace('\0', ' ').trim();
                    for (String name : suspiciousProcessNames) {
                        if (cmdline.contains(name)) {
                            SdkUtils.logException(SDK_NAME, new Exception("Suspicious process detected: " + cmdline));
                            return true;
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shared objects of hooking and instrumentation frameworks looked for
     * in {@code /proc/self/maps}.
     */
    public static final String[] hookLibraryNames = {
            // Frida instrumentation
            "libfrida-agent.so",
            "libfrida-agent-64.so",
            "libfrida-agent-32.so",
            "libfrida-gadget.so",
            "libfrida-gum.so",
            // Substrate / Cydia Substrate
            "libsubstrate.so",
            "libsubstrate-dvm.so",
            // Xposed
            "libxposed_art.so",
            // Riru
            "libriru.so",
            "libriruloader.so",
            "libriruhide.so",
            // Zygisk
            "libzygisk.so",
            // SandHook
            "libsandhook.so",
            "libsandhook-native.so",
            // Pine / Epic
            "libpine.so",
            "libepic.so",
            // Dexposed
            "libdexposed.so",
            // Whale
            "libwhale.so",
            // Dobby (generic hooking framework)
            "libdobby.so",
            // ShadowHook / ByteHook
            "libshadowhook.so",
            "libbytehook.so",
            // xhook
            "libxhook.so",
            // Gadget and other injected libraries
            "libgadget.so",
            "libnokyo.so"
    };

    /**
     * Frida thread names used by detection.
     */
    public static final String[] fridaThreadNames = {
            "frida-main-loop",    // Frida main event loop thread
            "frida:rpc",          // Frida RPC thread
            "gum-js-loop",        // GumJS JavaScript engine loop thread
            "pool-frida",         // Frida worker thread pool
            "pool-spawner",       // Frida spawner thread
            "linjector",          // Frida Linux injector thread
    };

    /**
     * Frida default ports used by detection.
     */
    public static boolean hasFridaPortOpen() {
        final int[] fridaPorts = {27042, 27043};
        for (int port : fridaPorts) {
            try (Socket s = new Socket()) {
                // Each port waits at most 50 ms. When both ports time out, the check costs about
                // 100 ms, and try-with-resources closes the socket either way.
                s.connect(new InetSocketAddress("127.0.0.1", port), 50);
                SdkUtils.logException(SDK_NAME, new Exception("Frida port " + port + " is open"));
                return true;
            } catch (Exception ignored) {
                // Port closed or timed out
            }
        }
        return false;
    }

    /**
     * File descriptor target fragments that reveal hooking or
     * instrumentation frameworks.
     */
    public static final String[] suspiciousFdTargets = {
            "frida",      // Frida memfd / pipe
            "linjector",  // Frida Linux injector
            "XposedBridge" // XposedBridge JAR loaded via file descriptor
    };

    /**
     * Scans /proc/self/task/{tid}/comm for thread names that are hallmarks
     * of Frida's runtime.
     */
    public static boolean hasFridaThread() {
        File taskDir = new File("/proc/self/task");
        File[] threads = taskDir.listFiles();
        // Each entry under /proc/self/task is one thread of this process, named by its thread id.
        if (threads == null) return false;
        for (File thread : threads) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(
                        new FileInputStream(new File(thread, "comm"))));
                String line = reader.readLine();
                if (line != null) {
                    String commName = line.trim();
                    for (String fridaName : fridaThreadNames) {
                        // The kernel truncates thread names to 15 characters. "frida-main-loop" is
                        // exactly 15, so it still matches in full, and a longer name would only
                        // match through its first 15 characters.
                        if (commName.contains(fridaName)) {
                            SdkUtils.logException(SDK_NAME, new Exception("Frida thread detected: " + commName));
                            return true;
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return false;
    }

    /**
     * Scans /proc/self/maps for the presence of known hooking and instrumentation
     * libraries currently loaded into the process address space.
     */
    public static boolean hasNativeHookLibrary() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/self/maps")));
            String line;
            while ((line = reader.readLine()) != null) {
                for (String lib : hookLibraryNames) {
                    if (line.contains(lib)) {
                        SdkUtils.logException(SDK_NAME, new Exception("Suspicious native library in memory: " + lib));
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Keywords flagged when they appear (case-insensitively) in an
     * {@code rwxp} memory mapping.
     */
    public static final String[] rwxSuspiciousKeywords = {
            "frida", "gadget", "substrate", "xposed", "lsposed",
            "edxposed", "dobby", "shadowhook", "bytehook",
            "xhook", "sandhook", "pine", "epic", "whale",
    };

    /**
     * In /proc/self/maps the second column holds the permissions (r / w / x / p or s).
     * We match exactly {@code rwxp}: readable, writable, executable and private.
     */
    public static boolean hasRwxMemoryRegion() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/self/maps")));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\\s+");
                // The line is split on whitespace, and parts[1] is the permission field. Example:
                // "7f1000-7f2000 rwxp 00000000 00:00 0 /data/local/tmp/libgadget.so" passes this
                // test.
                if (parts.length < 2 || !parts[1].equals("rwxp")) continue;
                // The whole line is lowercased, so a keyword matches the mapped path regardless of
                // its case.
                String lower = line.toLowerCase();
                for (String keyword : rwxSuspiciousKeywords) {
                    if (lower.contains(keyword)) {
                        SdkUtils.logException(SDK_NAME, new Exception("Suspicious RWX memory region: " + line));
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    /**
     * Resolves every open file descriptor of the application and flags targets
     * that match {@link #suspiciousFdTargets}.
     */
    public static boolean hasSuspiciousFdTarget() {
        File fdDir = new File("/proc/self/fd");
        File[] links = fdDir.listFiles();
        if (links == null) return false;
        for (File link : links) {
            try {
                // getCanonicalPath follows the descriptor symlink to its target. If a target
                // cannot be resolved, the resulting exception skips only that descriptor.
                String target = link.getCanonicalPath();
                for (String check : suspiciousFdTargets) {
                    if (target.contains(check)) {
                        SdkUtils.logException(SDK_NAME, new Exception("Suspicious file descriptor target: " + target));
                        return true;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Environment checks
    // -----------------------------------------------------------------------

    /**
     * Detects environment variables that reveal Xposed, injected libraries
     * or KernelSU.
     *
     * @return {@code true} if any hook artifact is detected; {@code false} otherwise.
     */
    public static boolean hasHookEnvironment() {
        // XposedBridge in CLASSPATH
        String classpath = System.getenv("CLASSPATH");
        if (classpath != null && classpath.contains("XposedBridge")) {
            SdkUtils.logException(SDK_NAME, new Exception("XposedBridge detected in CLASSPATH: " + classpath));
            return true;
        }
        // LD_PRELOAD: dynamic linker injection
        String ldPreload = System.getenv("LD_PRELOAD");
        // The check is case-sensitive and looks for any of the three names anywhere in the preload
        // list.
        if (ldPreload != null && (
                ldPreload.contains("frida") || ldPreload.contains("xposed") || ldPreload.contains("substrate"))) {
            SdkUtils.logException(SDK_NAME, new Exception("Suspicious LD_PRELOAD: " + ldPreload));
            return true;
        }
        // KSU=true environment variable
        if ("true".equalsIgnoreCase(System.getenv("KSU"))) {
            SdkUtils.logException(SDK_NAME, new Exception("KernelSU environment variable detected"));
            return true;
        }
        return false;
    }

    /**
     * Checks system properties for a custom ROM root-access setting and for
     * Riru loaded through the native bridge property.
     */
    public static boolean hasCustomRomRootProperty() {
        String[] lines = getSystemProperties();
        if (lines == null) return false;
        for (String line : lines) {
            // persist.sys.root_access set to anything other than 0 or empty means root access is enabled
            if (line.contains("persist.sys.root_access") && !line.contains("[0]") && !line.contains("[]")) {
                SdkUtils.logException(SDK_NAME, new Exception("Custom ROM root access enabled: " + line));
                return true;
            }
            // Riru loaded via the native bridge property
            if (line.contains("ro.dalvik.vm.native.bridge") && line.contains("libriruloader.so")) {
                SdkUtils.logException(SDK_NAME, new Exception("Riru native bridge detected: " + line));
                return true;
            }
        }
        return false;
    }

    /**
     * /proc/self/exe is a symlink to the binary that hosts this process;
     * anything other than app_process is flagged.
     */
    public static boolean hasSuspiciousExePath() {
        try {
            String realPath = new File("/proc/self/exe").getCanonicalPath();
            // Both "app_process" and "app_process64" contain this text. If the link cannot be
            // resolved, the catch below returns false instead of flagging.
            if (realPath.contains("app_process")) return false; // Normal Android process
            SdkUtils.logException(SDK_NAME, new Exception("Suspicious process exe path: " + realPath));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // Shared utility helpers
    // -----------------------------------------------------------------------

    /**
     * Queries the {@link android.content.pm.PackageManager} for each entry in {@code packages}.
     * A found package indicate an installed root management app.
     */
    public static boolean hasInstalledPackages(Context context, List<String> packages) {
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        for (String packageName : packages) {
            try {
                // Flags 0 only tests for existence. Only NameNotFoundException is caught, so the
                // loop goes on and every installed package is passed to logException.
                pm.getPackageInfo(packageName, 0);
                SdkUtils.logException(SDK_NAME, new Exception(packageName + " ROOT management app detected!"));
                result = true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return result;
    }

    public static String[] getSystemProperties() {
        // A null result is never cached. If getprop fails, each property check spawns it again in
        // the same run.
        if (cachedSystemProperties != null) return cachedSystemProperties;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop");
            InputStream inputStream = process.getInputStream();
            // A null stream is treated like a failed getprop, and null is returned.
            if (inputStream == null) return null;
            // The "\A" delimiter makes next() return the whole stream as one token. Empty output
            // throws NoSuchElementException, which is caught, and null is returned.
            String propVal = new Scanner(inputStream).useDelimiter("\\A").next();
            // Each line has the form "[key]: [value]". The property checks rely on these brackets
            // to match whole values.
            cachedSystemProperties = propVal.split("\n");
            return cachedSystemProperties;
        } catch (IOException | NoSuchElementException e) {
            SdkUtils.logException(SDK_NAME, e);
        } finally {
            if (process != null) process.destroy();
        }
        return null;
    }

    public static String[] getMountLines() {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("mount");
            InputStream inputStream = process.getInputStream();
            if (inputStream == null) return null;
            // Mount output is never cached. Each call spawns a new mount process.
            String mountOutput = new Scanner(inputStream).useDelimiter("\\A").next();
            return mountOutput.split("\n");
        } catch (IOException | NoSuchElementException e) {
            SdkUtils.logException(SDK_NAME, e);
        } finally {
            if (process != null) process.destroy();
        }
        return null;
    }
}
