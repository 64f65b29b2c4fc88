package branotia;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * One image for ImageLoader to show: the file to read, the size to decode it at and where the
 * result goes, either a view (held weakly) or a callback. ImageLoader.resolvePaths fills in the
 * file path; the load task fills in the drawable.
 */
public class AssetRequest {

    /**
     * Receives the loaded drawable, or null when none could be loaded, on the main thread. The
     * first argument is the request id given to the request.
     */
    public interface ImageLoadCallback {
        Object onResult(int requestId, Object data);
    }

    public final String viewId;
    public final WeakReference<View> viewRef;
    public final ImageLoadCallback callback;
    public final int requestId;
    public final int width, height;
    /**
     * Fallback resource shown when no drawable is set; -1 means none.
     */
    public final int resId;
    /**
     * 0: static image, kept under its given file name. 1: dynamic image, stored as
     * "mk_<name>.png".
     */
    public final int imageType;
    public final boolean useBackground;
    public boolean decryptRequired;
    public String fileName;
    public String filePath;
    public String decryptedPath;
    public BitmapDrawable drawable;
    public boolean loaded;

    /**
     * A request whose result goes to the callback rather than to a view.
     */
    public AssetRequest(String viewId, String fileName, int width, int height, int resId, int imageType,
                        boolean useBackground, ImageLoadCallback callback, int requestId, boolean darkMode) {
        this(viewId, null, fileName, width, height, resId, imageType, useBackground, callback, requestId, darkMode);
    }

    /**
     * A request that shows its result in the given view.
     */
    public AssetRequest(String viewId, View view, String fileName, int width, int height, int resId, int imageType,
                        boolean useBackground, boolean darkMode) {
        this(viewId, view, fileName, width, height, resId, imageType, useBackground, null, 0, darkMode);
    }

    private AssetRequest(String viewId, View view, String fileName, int width, int height, int resId, int imageType,
                         boolean useBackground, ImageLoadCallback callback, int requestId, boolean darkMode) {
        this.viewId = viewId;
        this.viewRef = view != null ? new WeakReference<>(view) : null;
        this.width = width;
        this.height = height;
        this.resId = resId;
        this.imageType = imageType;
        this.useBackground = useBackground;
        this.callback = callback;
        this.requestId = requestId;
        // Dynamic images come in a dark variant, "mk_<name>_dark.png" once resolvePaths has added
        // the prefix and suffix.
        this.fileName = (darkMode && imageType == 1) ? fileName + "_dark" : fileName;
    }

    /**
     * The resolved file path, which also tells the static and dynamic folders apart. Before
     * resolvePaths has run, the file name.
     */
    public String getCacheKey() {
        return SdkUtils.hasText(filePath) ? filePath : fileName;
    }

    public WeakReference<View> getViewRef() {
        return viewRef;
    }

    /**
     * A view request whose view has been collected has nowhere to show its image.
     */
    public boolean isCancelled() {
        return viewRef != null && viewRef.get() == null;
    }

    public ImageLoadCallback getCallback() {
        return callback;
    }

    public int getRequestId() {
        return requestId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getResId() {
        return resId;
    }

    public int getImageType() {
        return imageType;
    }

    public boolean isUseBackground() {
        return useBackground;
    }

    public boolean isDecryptRequired() {
        return decryptRequired;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getDecryptedPath() {
        return decryptedPath;
    }

    public void setDecryptedPath(String decryptedPath) {
        this.decryptedPath = decryptedPath;
    }

    public BitmapDrawable getDrawable() {
        return drawable;
    }

    public void setDrawable(BitmapDrawable drawable) {
        this.drawable = drawable;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
