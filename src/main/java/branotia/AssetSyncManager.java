package branotia;

import android.app.Activity;
import android.util.Log;

import androidx.core.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class AssetSyncManager {

    public static final String LOG_TAG = AssetSyncManager.class.getSimpleName() + "-Drabedor";
    public static String getTag() {
        return LOG_TAG;
    }

    public interface SyncListener {
        Object onEvent(int event, Object data);
    }

    /**
     * This check only passes while SingletonHolder is still initialising, because getInstance()
     * returns null until INSTANCE is assigned. Any later call with new throws, so exactly one
     * instance is ever built.
     */
    public AssetSyncManager() {
        // only the singleton holder may create the instance
        if (getInstance() == null) {
            return;
        }
        throw new RuntimeException("Use getInstance() method to get the single instance of this class");
    }

    public abstract static class SingletonHolder {
        /**
         * The holder class is initialised on first access, so the instance is created lazily and
         * the JVM class-init lock makes it thread-safe.
         */
        public static final AssetSyncManager INSTANCE = new AssetSyncManager();

        public static AssetSyncManager getInstance() {
            return INSTANCE;
        }
    }

    public static AssetSyncManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * The method lock covers working out the paths and starting the thread. Overlapping syncs are
     * held back by the persisted "in_progress" state, which each worker checks and sets under the
     * same lock.
     */
    public synchronized void syncImages(Activity act, PrefStore prefStore, final TwoFaSession twoFaSession, final String globalSessionId,
                                        final Map imageParamsMap) {
        final String staticZipPath = act.getFilesDir().getAbsolutePath()
                + File.separator + "static_images.zip";
        final String staticImageDir = act.getFilesDir().getAbsolutePath()
                + File.separator + "branotia_static_images";

        final String dynamicZipPath = act.getFilesDir().getAbsolutePath()
                + File.separator + "dynamic_images.zip";
        final String dynamicImageDir = act.getFilesDir().getAbsolutePath()
                + File.separator + "branotia_dynamic_images";
        new Thread() {
            @Override
            public void run() {
                // If an image sync is already 'in_progress', let a new sync go ahead only when the previous one
                // started more than 3 minutes ago.
                if (prefStore == null || imageParamsMap == null) return;   // return if one of them is null

                // The check and the in-progress mark are made under one lock, so two workers
                // started close together cannot both see "synced" and run at once.
                synchronized (AssetSyncManager.this) {
                    String pendingSyncState = prefStore.getString("branotia_img_sync_state", "synced");
                    if ("in_progress".equals(pendingSyncState)) {
                        final long startTime = prefStore.getLong("branotia_img_start_time", 0L);
                        final long now = new Date().getTime();

                        final long imgSyncElapsedTime = now - startTime;
                        // toMinutes truncates, so a stale lock is only overridden after four
                        // whole minutes. For example, 239,999 ms gives 3 and still blocks, while
                        // 240,000 ms gives 4 and proceeds. If the clock has gone back, the elapsed
                        // time is negative and the sync stays blocked.
                        if (TimeUnit.MILLISECONDS.toMinutes(imgSyncElapsedTime) > 3) {
                            // the previous sync never finished, so let this sync operation go ahead.
                            pendingSyncState = "";
                        }
                    }

                    // These early returns happen before the try, so listeners are not notified
                    // for a skipped sync.
                    if ("in_progress".equals(pendingSyncState)) {
                        return; // if the previous image sync operation is already in progress, then don't do anything
                    }

                    // The state and start time are written before any work, so the finally block
                    // always has a lock to release.
                    prefStore.putString("branotia_img_sync_state", "in_progress");
                    prefStore.putLong("branotia_img_start_time", new Date().getTime());
                }

                try {
                    // get the list of params required
                    String img_static_version = (String) imageParamsMap.get("img_static_l_version");
                    String img_dynamic_version = (String) imageParamsMap.get("img_dyn_l_version");
                    String img_static_url = (String) imageParamsMap.get("img_static_url");
                    HashMap hm_dynamic_urls = (HashMap) imageParamsMap.get("img_dyn_url_list");

                    // check if the static images zip has to be downloaded
                    String static_img_version_available = prefStore.getString("branotia_img_static_version_number", "");
                    File static_img_store = new File(staticImageDir);

                    // create a directory if the directory is not present or if its not a directory
                    boolean static_img_store_exists = static_img_store.exists();
                    // If the path exists but is a plain file, mkdir fails and the flag stays
                    // false, so no download is attempted into it.
                    boolean static_img_store_is_dir = static_img_store_exists;
                    if (!static_img_store_exists || !static_img_store.isDirectory()) {
                        static_img_store_is_dir = static_img_store.mkdir();
                    }

                    // download again if files were missing, the folder is empty or a required file is absent
                    boolean static_img_missing = prefStore.getBoolean("branotia_img_static_missing_file_state", false);
                    // A missing or unreadable folder makes list() return null, and that also
                    // forces a download.
                    boolean download_static_images = static_img_missing || static_img_store.list() == null
                            || (static_img_store.list() != null && Objects.requireNonNull(static_img_store.list()).length == 0)
                            || !AssetSyncManager.isRequiredFilesPresent(staticImageDir);

                    // download when the images are incomplete or the version doesn't match
                    if (SdkUtils.hasText(img_static_version) && SdkUtils.hasText(img_static_url) && static_img_store_is_dir
                            && (download_static_images || !img_static_version.equalsIgnoreCase(static_img_version_available))) {
                        // download image zip and extract
                        Pair<Boolean, String> pair = AssetSyncManager.downloadAndUnzip(img_static_url, staticZipPath, staticImageDir);
                        boolean isDone = pair.first;
                        String failMessage = pair.second;

                        // The stored version advances only when the files were extracted and every
                        // required file is there. Otherwise the next sync retries, because the
                        // versions still differ.
                        if (isDone) {
                            isDone = AssetSyncManager.isRequiredFilesPresent(staticImageDir);
                            if (isDone) {
                                // consider the download as a success only if all the files are present
                                prefStore.putBoolean("branotia_img_static_missing_file_state", false);
                                prefStore.putString("branotia_img_static_version_number", img_static_version);
                            } else {
                                failMessage = "Resource File Check Failed";
                            }
                        }

                        if (!isDone) {
                            SdkUtils.setEnvironment(null, twoFaSession.getSdkMode());
                            String msg = "Static - 5.1.5 Image asset - " + failMessage;
                            MetricsReporter.getInstance().trackScreenEvent(act, prefStore, twoFaSession, globalSessionId, null, msg);
                        }
                    }

                    // check if the dynamic images zip has to be downloaded
                    String dynamic_img_version_available = prefStore.getString("branotia_img_dyn_version_number", "");
                    File dynamic_img_store = new File(dynamicImageDir);

                    // create a directory if the directory is not present or if its not a directory
                    boolean dynamic_img_store_exists = dynamic_img_store.exists();
                    boolean dynamic_img_store_is_dir = dynamic_img_store_exists;
                    if (!dynamic_img_store_exists || !dynamic_img_store.isDirectory()) {
                        dynamic_img_store_is_dir = dynamic_img_store.mkdir();
                    }

                    // download again if files were missing or the folder is empty
                    boolean dynamic_img_missing = prefStore.getBoolean("branotia_img_dyn_missing_file_state", false);
                    // Unlike the static set, the dynamic set is not checked against
                    // ImageAssets.imageFiles.
                    boolean download_dynamic_images = dynamic_img_missing || dynamic_img_store.list() == null
                            || (dynamic_img_store.list() != null && Objects.requireNonNull(dynamic_img_store.list()).length == 0);

                    // download when the images are incomplete or the version doesn't match
                    if (SdkUtils.hasText(img_dynamic_version) && hm_dynamic_urls != null && !hm_dynamic_urls.isEmpty()
                            && dynamic_img_store_is_dir
                            && (download_dynamic_images || !img_dynamic_version.equalsIgnoreCase(dynamic_img_version_available))) {
                        // download image zip and extract
                        // sort the keys by number so that the smaller versions are downloaded and extracted first
                        ArrayList<String> l_keys = new ArrayList(hm_dynamic_urls.keySet());
                        // A shorter key is the smaller number, so "9" sorts before "10"; keys of
                        // one length compare character by character.
                        Collections.sort(l_keys, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));

                        boolean isDone = false;
                        String failVersionNumber = null;
                        String failMessage = null;
                        // All keys are downloaded on every run, not only those newer than the
                        // stored version.
                        for (String l_key : l_keys) {
                            Pair<Boolean, String> pair = AssetSyncManager.downloadAndUnzip((String) hm_dynamic_urls.get(l_key), dynamicZipPath, dynamicImageDir);
                            isDone = pair.first;
                            failMessage = pair.second;

                            // break out of the loop if there is a failure
                            if (!isDone) {
                                failVersionNumber = l_key;
                                break;
                            }

                            // remember the last version extracted successfully
                            prefStore.putString("branotia_img_dyn_version_number", l_key);
                        }

                        // After a failure, the stored version is the last key that succeeded (or
                        // the earlier value). It differs from img_dynamic_version, so the next
                        // sync tries again.
                        if (isDone) {
                            // set the dynamic image state to false
                            prefStore.putBoolean("branotia_img_dyn_missing_file_state", false);
                            prefStore.putString("branotia_img_dyn_version_number", img_dynamic_version);
                        } else {
                            SdkUtils.setEnvironment(null, twoFaSession.getSdkMode());
                            String msg = "Dynamic - " + failVersionNumber + " Image asset - " + failMessage;
                            MetricsReporter.getInstance().trackScreenEvent(act, prefStore, twoFaSession, globalSessionId, null, msg);
                        }
                    }
                } catch (Exception ex) {
                    SdkUtils.logException(getTag(), ex);

                    SdkUtils.setEnvironment(null, twoFaSession.getSdkMode());
                    String msg = "Image asset exception: " + ex.getMessage();
                    MetricsReporter.getInstance().trackScreenEvent(act, prefStore, twoFaSession, globalSessionId, null, msg);
                } finally {
                    // This runs after success, failure or an exception, so the in-progress lock is
                    // always released and listeners always hear the result.
                    prefStore.putString("branotia_img_sync_state", "synced");
                    notifyListeners();
                }
            }
        }.start();
    }

    public static Pair<Boolean, String> downloadAndUnzip(String downloadUrl, String zipFilePath, String imageStorePath) {
        return fetchAndExtract(downloadUrl, zipFilePath, imageStorePath);
    }

    // Downloads a zip file to the local path and extracts it into the given folder
    public static Pair<Boolean, String> fetchAndExtract(String fileUrl, String localPath, String extractPath) {

        // If any argument is empty, no download happens and the result is (false, null).
        String failMessage = null;
        boolean isDone = false;

        ApiClient client = ApiClient.getInstance();

        if (SdkUtils.hasText(fileUrl) && SdkUtils.hasText(localPath) && SdkUtils.hasText(extractPath)) {
            Pair<String, String> pair1 = client.downloadFile(fileUrl, localPath);
            String downloadedFile = pair1.first;
            if (SdkUtils.hasText(downloadedFile)) {
                File zipToUnzip = new File(downloadedFile);

                if (zipToUnzip.exists()) {
                    Pair<Boolean, String> pair2 = AssetSyncManager.unzipFile(downloadedFile, extractPath);
                    isDone = pair2.first;
                    failMessage = pair2.second;

                    // The delete list is applied even when extraction failed part-way.
                    deleteListedFiles(extractPath);
                }

                // clean up
                SdkUtils.deleteRecursively(zipToUnzip);

            } else {
                // clean up
                SdkUtils.deleteRecursively(new File(localPath));

                // A blank message from the client leaves failMessage null rather than overwriting
                // it.
                String downloadFailMessage = pair1.second;
                if (SdkUtils.hasText(downloadFailMessage)) {
                    failMessage = downloadFailMessage;
                }
            }
        }
        return Pair.create(isDone, failMessage);
    }

    /**
     * Only regular files directly in the folder count, and names must match exactly, including
     * case.
     */
    public static boolean checkRequiredFiles(String filePath) {
        boolean isPresent = false;

        // With no required names, the check passes whatever the path is.
        if (ImageAssets.imageFiles.isEmpty()) {
            isPresent = true;
        } else if (SdkUtils.hasText(filePath)) {
            File imgStore = new File(filePath);
            if (imgStore.exists()) {
                // get the list of files in the folder and see if all files are present
                final List<String> l_imgFiles = new ArrayList<>();
                File[] files = imgStore.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile()) {
                            l_imgFiles.add(file.getName());
                        }
                    }
                }
                // every required file must be in the folder
                if (!l_imgFiles.isEmpty()) {
                    // A folder holding no regular files fails the check, even though the loop
                    // below would have nothing to compare.
                    isPresent = true;
                    for (String imgFile : ImageAssets.imageFiles) {
                        if (!l_imgFiles.contains(imgFile)) {
                            isPresent = false;
                            break;
                        }
                    }
                }
            }
        }

        return isPresent;
    }

    public static boolean isRequiredFilesPresent(String filePath) {
        return checkRequiredFiles(filePath);
    }

    /**
     * The target folder must already exist; otherwise nothing is extracted and the result is
     * (false, null).
     */
    public static Pair<Boolean, String> unzipFile(String fileToUnzip, String unzipLocation) {
        boolean isDone = false;
        String failMessage = null;

        // unzip the file
        ZipFile zipfile = null;
        ZipEntry zipentry;
        // This stays -1 unless the entry loop finishes and the zip is closed. An archive that is
        // empty or holds only directories therefore counts as a failure.
        int finalCopyResult = -1;
        try {

            File location = new File(unzipLocation);
            if (location.exists()) {
                File fileToUnzipCheck = new File(fileToUnzip);

                if (fileToUnzipCheck.exists()) {
                    zipfile = new ZipFile(fileToUnzipCheck);
                    int copyResult = -1;

                    // first check if the file have any entries
                    if (zipfile.size() > 0) {
                        Enumeration entries = zipfile.entries();
                        while (entries.hasMoreElements()) {
                            zipentry = (ZipEntry) entries.nextElement();
                            // Folder paths inside the archive are dropped, so "a/b/icon.png" and
                            // "c/icon.png" both land as "icon.png" and the later entry overwrites
                            // the earlier one.
                            if (zipentry != null && !zipentry.isDirectory()) {
                                // keep only the entry's file name, dropping any folders in it
                                File temp_f = new File(location, zipentry.getName());
                                // Now write to this file
                                File f = new File(location, temp_f.getName());

                                // copyStream closes both streams, so each entry's output file is
                                // closed before the next one is opened.
                                Pair<Integer, String> pair = copyStream(zipfile.getInputStream(zipentry), new FileOutputStream(f));
                                copyResult = pair.first;
                                String copyFailMessage = pair.second;
                                // if there is a failure, copy operation break out of the loop
                                if (copyResult == -1) {
                                    if (SdkUtils.isNullOrBlank(copyFailMessage)) {
                                        copyFailMessage = "Unable to copy file content";
                                    }
                                    failMessage = copyFailMessage;
                                    break;
                                } else {
                                    failMessage = copyFailMessage;
                                }
                            }
                        }
                    }

                    // close the zip file
                    zipfile.close();
                    // This is reached only if nothing threw, so a successful last copy marks the
                    // whole extraction as done.
                    finalCopyResult = copyResult;
                }
            }
        } catch (Exception ex) {
            String new_ex_msg = ex.getMessage();
            if (SdkUtils.isNullOrBlank(new_ex_msg)) {
                // get the message of the parent class
                new_ex_msg = ex.toString();
            }
            failMessage = "Extraction Failed : " + new_ex_msg;
            SdkUtils.logChunked(Log.ERROR, "Unzip Image", failMessage);
        }

        if (finalCopyResult > -1) {
            // the last extracted entry was copied successfully
            isDone = true;
        }

        return Pair.create(isDone, failMessage);
    }

    /**
     * Returns 1 on success and -1 on failure or on a null stream. Copy errors are reported in the
     * message; only the final close can throw.
     */
    public static Pair<Integer, String> copyStream(InputStream inStream, OutputStream outStream) throws IOException {
        int result = -1;
        String failMessage = null;
        if (inStream != null && outStream != null) {
            try {
                // buffered input
                BufferedInputStream input = new BufferedInputStream(inStream);

                // buffered output
                BufferedOutputStream output = new BufferedOutputStream(outStream);

                try {
                    // we read till the data stream ends.
                    int ch;
                    // The copy goes one byte at a time through the buffers, which keeps the
                    // per-call cost low.
                    while ((ch = input.read()) != -1) {
                        output.write(ch);
                    }
                    result = 1;
                } finally {
                    output.close();
                    input.close();
                }
            } catch (Exception ex) {
                SdkUtils.logException(getTag(), ex);
                String new_ex_msg = ex.getMessage();
                if (SdkUtils.isNullOrBlank(new_ex_msg)) {
                    // get the message of the parent class
                    new_ex_msg = ex.toString();
                }
                failMessage = "Error in copy File Content: " + new_ex_msg;
            } finally {
                // The raw streams are closed again even after the buffered wrappers were closed,
                // so each stream is always released.
                inStream.close();
                outStream.close();
            }
        }
        return Pair.create(result, failMessage);
    }

    /**
     * Deletes the names listed one per line in "delete_list.txt", where the file name is matched
     * ignoring case. Only the first match is used.
     */
    public static void deleteListedFiles(String dirPath) {
        // check if the folder exists
        if (SdkUtils.hasText(dirPath)) {
            File dirStore = new File(dirPath);
            if (dirStore.exists() && dirStore.isDirectory()) {
                // get the delete list file
                File[] delFiles = dirStore.listFiles(new ExtensionFileFilter("delete_list.txt", null));
                if (delFiles != null && delFiles.length > 0) {
                    File delFile = delFiles[0];
                    if (delFile != null && delFile.exists()) {
                        // get the list of strings
                        List<String> l_delFiles = new ArrayList<>();
                        BufferedReader bufferedReader = null;
                        try {
                            bufferedReader = new BufferedReader(new FileReader(delFile));
                        } catch (FileNotFoundException e) {
                            SdkUtils.logException(getTag(), e);
                        }
                        if (bufferedReader != null) {
                            while (true) {
                                String line = null;
                                try {
                                    line = bufferedReader.readLine();
                                } catch (IOException e) {
                                    SdkUtils.logException(getTag(), e);
                                }
                                if (line == null) {
                                    break;
                                }

                                // A read error ends the list early, because line stays null.
                                l_delFiles.add(line.trim());
                            }
                            try {
                                bufferedReader.close();
                            } catch (IOException e) {
                                SdkUtils.logException(getTag(), e);
                            }
                        }

                        if (!l_delFiles.isEmpty()) {
                            // delete each one of them
                            for (String fileName : l_delFiles) {
                                // A blank line resolves to the folder itself, which fails the
                                // inside check and is skipped. Entries such as "../x" that resolve
                                // outside the folder are skipped too.
                                File temp_f = new File(dirPath + File.separator + fileName);
                                if (isInsideDir(dirStore, temp_f)) {
                                    SdkUtils.deleteRecursively(temp_f);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirCanonical = dir.getCanonicalPath();
            String fileCanonical = file.getCanonicalPath();
            // The separator is appended so that a sibling such as "/files/img2/x" is not taken as
            // inside "/files/img". It also means the folder itself never counts as inside.
            return fileCanonical.startsWith(dirCanonical + File.separator);
        } catch (IOException e) {
            SdkUtils.logException(getTag(), e);
            return false;
        }
    }

    /**
     * Matches an exact file name ignoring case, or else a lowercase suffix such as ".png", which
     * also matches "A.PNG". If both are null, it matches nothing.
     */
    public static class ExtensionFileFilter implements FilenameFilter {
        public final String fileName, extension;

        public ExtensionFileFilter(String fileName, String extension) {
            this.fileName = fileName;
            this.extension = (extension != null ? extension.toLowerCase() : null);
        }

        @Override
        public boolean accept(File dir, String name) {
            if (fileName != null) {
                return fileName.equalsIgnoreCase(name);
            } else if (extension != null) {
                return name.toLowerCase().endsWith(extension);
            } else {
                return false;
            }
        }
    }

    public Set listeners;
    public final Object lock = new Object();

    /**
     * listeners is a HashSet, so adding the same listener twice keeps one entry.
     */
    public void addListener(SyncListener lsn) {
        if (lsn != null) {
            synchronized (lock) {
                if (listeners == null) {
                    listeners = new HashSet();
                }
                listeners.add(lsn);
            }
        }
    }

    public void removeListener(SyncListener lsn) {
        if (lsn != null) {
            synchronized (lock) {
                if (listeners != null) {
                    listeners.remove(lsn);
                }
            }
        }
    }

    public void notifyListeners() {
        Set localListeners;
        if (listeners != null) {
            synchronized (lock) {
                // Callbacks run on a snapshot outside the lock, so a listener may add or remove
                // listeners without deadlocking or breaking the iteration.
                localListeners = new HashSet(listeners);
            }
        } else {
            return;
        }

        for (Iterator it = localListeners.iterator(); it.hasNext(); ) {
            SyncListener listener = (SyncListener) it.next();
            // Called on the sync worker thread. The event is always 1 with null data, and the
            // return value is ignored.
            listener.onEvent(1, null);
        }
    }
}
