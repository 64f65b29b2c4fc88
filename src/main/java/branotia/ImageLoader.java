/*
 * Loads image files from the app's internal storage into BitmapDrawables off the main thread, then
 * shows each one in a view or hands it to a callback. Requests arrive as messages on a background
 * HandlerThread. That thread resolves each request's file path, answers from the shared
 * BitmapCache when it can, and otherwise submits an ImageLoadTask to a fixed thread pool. Each
 * task decodes a downsampled bitmap, caches it and posts the result back through the main-thread
 * handler. ensureInitialized creates the thread, pool and handlers, and release tears them down;
 * scheduleRelease delays release by a minute and attach cancels it.
 */
package branotia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ImageLoader {

    public static final String LOG_TAG=ImageLoader.class.getSimpleName()+"-Acmepay";
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Clamped to 2..4 threads: 8 CPUs give min(7,4)=4, while 1 or 2 CPUs give min(0 or 1,4)=0 or
     * 1, which max raises to 2.
     */
    public static final int THREAD_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));

    /**
     * Replaced by attach; ensureInitialized takes the main looper from it, and load tasks get it
     * for Resources.
     */
    public Context context;
    /**
     * Both are null after release until ensureInitialized runs again; workerHandler runs
     * messageCallback on workerThread, and mainHandler posts view updates to the UI thread.
     */
    public Handler workerHandler, mainHandler;
    public ExecutorService executor;
    public HandlerThread workerThread;

    /**
     * False before the first set-up and again after release, which tells ensureInitialized to
     * rebuild the thread, pool and handlers.
     */
    public boolean initialized;
    public final BitmapCache cache;
    public final PrefStore prefs;
    public final String staticImageDir,dynamicImageDir;

    public ImageLoader(Activity context, PrefStore prefs, BitmapCache cache) {
        this.context = context;
        this.prefs=prefs;
        this.cache = cache;
        // Both folders sit under the app's internal files directory; resolvePaths builds request
        // paths from them.
        this.staticImageDir=this.context.getFilesDir().getAbsolutePath()+ File.separator+"branotia_static_images";
        this.dynamicImageDir=this.context.getFilesDir().getAbsolutePath()+File.separator+"branotia_dynamic_images";
        // messageCallback is a field initializer, so it is already set when this call builds
        // workerHandler.
        ensureInitialized();
    }

    // 1: preload a list of requests, 2: load and show one request, 3: release resources
    public final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Runs on workerThread, so path resolution and cache lookups stay off the UI thread;
            // case 3 runs release on this thread too.
            AssetRequest item;
            switch (message.what) {
                case 1:
                    ArrayList<AssetRequest> list = (ArrayList<AssetRequest>) message.obj;
                    for (AssetRequest task : list) {
                        if (task == null) continue;
                        resolvePaths(task);
                        // Preloads pass a null handler, so the task only fills the cache and
                        // displayImage posts nothing.
                        if (cache.get(task.getCacheKey()) == null)
                            executor.submit(new ImageLoader.ImageLoadTask(context, prefs, task, cache, null));
                    }
                    break;
                case 2:
                    if ((item = (AssetRequest) message.obj) == null) break;
                    // A request that already carries a drawable skips resolution and loading and
                    // is shown straight away.
                    if (item.getDrawable() == null) {
                        resolvePaths(item);
                        // On a cache hit the request is marked loaded and shown without touching
                        // the pool.
                        BitmapDrawable existingDrawable = cache.get(item.getCacheKey());
                        if (existingDrawable != null) {
                            item.setDrawable(existingDrawable);
                            item.setLoaded(true);
                            displayImage(mainHandler, item);
                            break;
                        }
                        executor.submit(new ImageLoader.ImageLoadTask(context, prefs, item, cache, mainHandler));
                    } else {
                        displayImage(mainHandler, item);
                    }
                    break;
                case 3:
                    release();
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing for a
            // plain Handler.
            return false;
        }
    };


    /**
     * Decodes one request on the executor. It holds the context weakly so a queued task does not
     * keep the activity alive, and a null handler makes it cache-only.
     */
    public static class ImageLoadTask implements Callable<Void> {

        public AssetRequest request;
        public final BitmapCache cache;
        public final WeakReference<Context> contextRef;
        public final Handler handler;
        public final PrefStore prefs;

        public ImageLoadTask(Context context, PrefStore prefs, AssetRequest request, BitmapCache cache, Handler handler) {
            this.contextRef = new WeakReference<>(context);
            this.prefs=prefs;
            this.request = request;
            this.handler = handler;
            this.cache = cache;
        }

        @Override
        public Void call() {
            try {
                if (request == null) return null;
                // Checked again because another task may have cached the same key after this one
                // was queued.
                BitmapDrawable bd = cache.get(request.getCacheKey());
                if (bd == null) {
                    String filePath = request.getFilePath();
                    if (SdkUtils.hasText(filePath)) {
                        String decryptedPath = request.getDecryptedPath();
                        File file = null;
                        if (SdkUtils.hasText(decryptedPath)) {
                            File decrypted = new File(decryptedPath);
                            // The decrypted copy wins when it exists on disk; otherwise the plain
                            // file path is used.
                            if (decrypted.exists()) file = decrypted;
                        }
                        if (file == null) file = new File(filePath);

                        if (file.exists()) {
                            Bitmap b = decodeBitmap(file.getAbsolutePath(), request.getWidth(), request.getHeight(), cache);
                            // If the context has been collected, the decoded bitmap is dropped and
                            // nothing is cached.
                            if (b != null && contextRef.get() != null) {
                                bd = new BitmapDrawable(contextRef.get().getResources(), b);
                                cache.put(request.getCacheKey(), bd);
                            }
                        }else{
                            // remember missing image files unless a sync is still running
                            if(prefs!=null && !"in_progress".equalsIgnoreCase(prefs.getString("branotia_img_sync_state","synced"))) {
                            // Each flag is only set to true here, and only for image types 0 and
                            // 1; an absent sync state reads as synced, so the flag is recorded.
                            if (!prefs.getBoolean("branotia_img_static_missing_file_state", false) && request.getImageType() == 0)
                                prefs.putBoolean("branotia_img_static_missing_file_state", true);
                            else if (!prefs.getBoolean("branotia_img_dyn_missing_file_state", false) && request.getImageType() == 1)
                                prefs.putBoolean("branotia_img_dyn_missing_file_state", true);
                            }
                        }


                    }
                }

                // Requests with neither a view nor a callback are dropped, so finally displays
                // nothing; otherwise loaded mirrors whether a drawable was found, which is false
                // for a missing file or a blank path.
                if (request.getViewRef() != null || request.getCallback() != null) {
                    request.setDrawable(bd);
                    request.setLoaded(bd != null);
                }else
                    request=null;

            } catch (Exception ex) {
                SdkUtils.logException(LOG_TAG,ex);
            } finally {
                // Runs even after an exception, so a waiting view or callback still gets an answer
                // with whatever drawable the request holds.
                if (request != null) {
                    displayImage(handler, request);
                }
            }
            return null;
        }
    }

    public static Bitmap decodeBitmap(String filePath, int reqWidth, int reqHeight, BitmapCache cache) {
        return decodeSampledBitmap(filePath, reqWidth, reqHeight, cache);
    }

    /**
     * Decodes in two passes. The bounds-only pass fills outWidth and outHeight without allocating
     * pixels, and the second pass decodes with the computed sample size; a requested dimension of
     * 0 falls back to 512.
     */
    public static Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight, BitmapCache cache) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options); // get width/height only
        if (reqWidth == 0) reqWidth = 512;
        if (reqHeight == 0) reqHeight = 512;
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Runs after inSampleSize is set, so the options handed to the cache already carry the
        // final sample size and source bounds.
        attachReusableBitmap(options, cache);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public static void attachReusableBitmap(BitmapFactory.Options options, BitmapCache cache) {
        // inMutable makes the decoded bitmap mutable, which BitmapFactory requires of any bitmap
        // later passed as inBitmap.
        options.inMutable = true;
        if (cache != null) {
            Bitmap reusable = cache.getBitmapForReuse(options);
            if (reusable != null) {
                options.inBitmap = reusable;
            }
        }
    }

    /**
     * Worked example for a 4000x3000 source and a 512x512 request: halves are 2000 and 1500, and
     * the first loop doubles 1 to 2 to 4, stopping when 2000/4=500 is no longer above 512.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Images already within both limits keep sample size 1 and are decoded at full size.
        if (height > reqHeight || width > reqWidth) {
            final int halfWidth = width / 2;
            final int halfHeight = height / 2;
            while ((halfWidth / inSampleSize) > reqWidth && (halfHeight / inSampleSize) > reqHeight) {
                inSampleSize *= 2;
            }

            // keep doubling the sample size while the pixel estimate exceeds the cap
            long maxPixels = (long) reqWidth * reqHeight * 2;
            // Continuing the example: maxPixels=524,288 and totalPixels=12,000,000/4=3,000,000,
            // then halving to 1,500,000, 750,000 and 375,000 ends at inSampleSize 32.
            long totalPixels = (long) width * height / inSampleSize;
            while (totalPixels > maxPixels) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }
        }

        return inSampleSize;
    }

    public static void displayImage(Handler handler, AssetRequest request) {
        applyImageToView(handler, request);
    }

    public static void applyImageToView(Handler handler, AssetRequest request) {
        // A null handler, as with preloads, or a null request means nothing is posted.
        if (handler == null || request == null) return;
        handler.post(() -> {
            try {
                // A callback takes precedence over the view and also receives a null drawable when
                // loading failed.
                if (request.getCallback() != null) {
                    request.getCallback().onResult(request.getRequestId(), request.getDrawable());
                } else if (request.getViewRef() != null) {
                    View view = request.getViewRef().get();
                    // With neither a drawable nor a placeholder, the view keeps what it shows.
                    if (view == null || (request.getDrawable() == null && request.getResId() == -1)) return;
                    // Views other than ImageView are left unchanged.
                    if (view instanceof ImageView) {
                        ImageView iv = (ImageView) view;
                        // The old image is cleared first, so a background update also blanks the
                        // foreground image.
                        iv.setImageDrawable(null);
                        if (request.getDrawable() != null) {
                            if (request.isUseBackground()) iv.setBackground(request.getDrawable());
                            else iv.setImageDrawable(request.getDrawable());
                        } else {
                            // A resId of -1 means there is no placeholder resource.
                            if (request.getResId() != -1) {
                                if (request.isUseBackground())
                                    iv.setBackgroundResource(request.getResId());
                                else
                                    iv.setImageResource(request.getResId());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
               SdkUtils.logException(LOG_TAG, ex);
            }
        });
    }

    /**
     * Removing all messages also cancels a pending release message. shutdown lets tasks already
     * submitted finish, and quitSafely stops the looper after the messages already due. The
     * finally block resets initialized even if a step throws, so the next ensureInitialized
     * rebuilds everything.
     */
    public void release() {
        try {

            if (mainHandler != null) {
                mainHandler.removeCallbacksAndMessages(null);
                mainHandler = null;
            }

            if (workerHandler != null) {
                workerHandler.removeCallbacksAndMessages(null);
                workerHandler = null;
            }

            if (executor != null) {
                executor.shutdown();
                executor = null;
            }

            if (workerThread != null) {
                try {
                    workerThread.quitSafely();
                } catch (Exception ex) {
                    SdkUtils.logException(LOG_TAG, ex);

                }
                workerThread = null;
            }

        } catch (Exception e) {
            SdkUtils.logException(LOG_TAG, e);

        } finally {
            initialized = false;
        }
    }

    /**
     * Swaps in the new activity, rebuilds the loader if it was released, and cancels a pending
     * delayed release.
     */
    public void attach(Activity context) {
        this.context = context;
        ensureInitialized();
        if (workerHandler != null)
            workerHandler.removeMessages(3);
    }

    /**
     * The release runs 60 seconds later on workerThread unless attach removes the message first.
     */
    public void scheduleRelease() {
        if (workerHandler != null)
            workerHandler.sendMessageDelayed(workerHandler.obtainMessage(3), 60_000L);

    }

    /**
     * Calls ensureInitialized first, so a request made after release recreates the thread and pool
     * before it is queued.
     */
    public void submitRequest(AssetRequest request) {
        ensureInitialized();
        Message msg;
        if (workerHandler != null && request != null) {
            msg = workerHandler.obtainMessage(2);
            msg.obj = request;
            workerHandler.sendMessage(msg);
        }

    }

    /**
     * While initialized is true this does nothing, so attach keeps the existing mainHandler.
     */
    public final void ensureInitialized() {

        if (!initialized) {

            executor = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
            workerThread = new HandlerThread("ACMEPAY_2FA_IMAGE_HANDLER_THREAD", Process.THREAD_PRIORITY_BACKGROUND);
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper(), messageCallback);
            mainHandler = new Handler(this.context.getMainLooper());
            initialized = true;
        }
    }

    public final void resolvePaths(AssetRequest request) {
        // Only requests whose file path is still blank are resolved; because the path is set
        // below, a second call returns early and the mk_ prefix is not added twice.
        if (request == null || SdkUtils.isNullOrBlank(request.getFilePath()) == false) return;
        String path = null;
        // Types other than 0 and 1 leave the path null, so no file path and no decrypted path are
        // set.
        if (request.getImageType() == 0) {
            path = staticImageDir + File.separator + request.getFileName();
            request.setFilePath(path);
        } else if (request.getImageType() == 1) {
            // For example, fileName abc becomes mk_abc.png and the path becomes the dynamic folder
            // plus mk_abc.png.
            request.setFileName("mk_" + request.getFileName() +  ".png");
            path = dynamicImageDir + File.separator + request.getFileName();
            request.setFilePath(path);
        }

        if (request.isDecryptRequired()) {
            if (SdkUtils.hasText(path)) {
                // The _d suffix goes before the last dot, so mk_abc.png yields mk_abc_d.png; with
                // no dot, or a dot at index 0, the decrypted path is set to null.
                final int lastDot = path.lastIndexOf(".");
                if (lastDot == -1 || lastDot == 0) {
                    path = null;
                } else {
                    path = path.substring(0, lastDot) + "_d" + path.substring(lastDot);
                }
                request.setDecryptedPath(path);
            }
        }
    }
}
