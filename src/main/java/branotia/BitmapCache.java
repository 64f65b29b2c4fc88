/*
 * Keeps decoded bitmaps in a string-keyed LRU cache whose limit, in kilobytes, is a fraction of
 * the VM's maximum heap. Bitmaps that leave the cache go into a set of soft references, so a later
 * decode can take a mutable one that is large enough instead of allocating. The constructor
 * computes the limit and then calls initCache, which builds both the LRU and the reuse set. put
 * and get go through the LRU, its entryRemoved hook fills the reuse set, and getBitmapForReuse
 * draws from it. obtainCache returns the instance stored in the given container, creating and
 * storing one the first time.
 */
package branotia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class BitmapCache {

    /**
     * Guards only the construction of cache and reuse set in initCache; put, get and
     * getBitmapForReuse do not take it.
     */
    public final Object lock = new Object();
    public LruCache<String, BitmapDrawable> cache;
    /**
     * Holds SoftReference<Bitmap> entries. It is a synchronized set, but iterating it still needs
     * an explicit lock on the set, which getBitmapForReuse takes.
     */
    public Set reusableBitmaps;
    /**
     * Limit in kilobytes, the same unit that sizeOf returns.
     */
    public final int maxSize;

    public BitmapCache(float percentOfMemory) {
        if (percentOfMemory < 0.01f || percentOfMemory > 0.80f) {
            throw new IllegalArgumentException("Memcache - percent must be "
                    + "between 0.01 and 0.8 (inclusive)");
        }
        // Example: a 268435456-byte maximum heap at 0.25 gives 0.25 * 268435456 / 1024 = 65536 KB.
        maxSize = Math.round(percentOfMemory * Runtime.getRuntime().maxMemory() / 1024.0f);
        initCache();
    }

    public static BitmapCache obtainCache(ValueViewModel container, float percent) {
        BitmapCache cache = (BitmapCache) container.getValue();
        if (cache == null) {
            cache = new BitmapCache(percent);
            container.setValue(cache);
        }
        return cache;
    }

    /**
     * Sizes the subsampled image using the candidate's own config. For example, 2000x1000 with
     * inSampleSize 2 is 1000x500, and at ARGB_8888 that is 2000000 bytes, so the candidate fits if
     * its allocation is at least that. inSampleSize must be nonzero, or the division throws
     * ArithmeticException.
     */
    public static boolean canReuse(Bitmap input, BitmapFactory.Options options) {
        int width = options.outWidth / options.inSampleSize;
        int height = options.outHeight / options.inSampleSize;
        int byteCount = width * height * bytesPerPixel(input.getConfig());
        return byteCount <= input.getAllocationByteCount();
    }

    public static int bytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        // Any other config, including null, is counted as one byte per pixel.
        return 1;
    }

    public static int sizeInBytes(BitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        // A drawable without a bitmap counts as zero bytes.
        if (bitmap == null) return 0;
        return bitmap.getAllocationByteCount();
    }

    public void put(String key, BitmapDrawable value) {
        // Null keys and values are dropped silently, because LruCache.put throws on either.
        if (key != null && value != null && cache != null) {
            cache.put(key, value);
        }
    }

    public BitmapDrawable get(String key) {
        BitmapDrawable value = null;
        if (cache != null) {
            // A hit moves the entry to the most-recently-used end; LruCache.get throws on a null
            // key.
            value = cache.get(key);
        }
        return value;
    }

    /**
     * Walks the reuse set, pruning entries whose bitmap was collected or is immutable. It returns
     * the first bitmap that fits and removes it so it is handed out only once. Returns null when
     * nothing fits. HashSet order is arbitrary, so the bitmap returned is not necessarily the
     * smallest one that fits.
     */
    public Bitmap getBitmapForReuse(BitmapFactory.Options options) {
        Bitmap bitmap = null;
        if (reusableBitmaps != null && !reusableBitmaps.isEmpty()) {
            synchronized (reusableBitmaps) {
                final Iterator iterator = reusableBitmaps.iterator();
                Bitmap item;
                while (iterator.hasNext()) {
                    item = ((SoftReference<Bitmap>) iterator.next()).get();
                    if (null != item && item.isMutable()) {
                        if (canReuse(item, options)) {
                            bitmap = item;
                            iterator.remove();
                            break;
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
        return bitmap;
    }

    public void clear() {
        if (cache != null) {
            cache.evictAll();
        }
    }

    public static int drawableSize(BitmapDrawable value) {
        return sizeInBytes(value);
    }

    /**
     * Replaces both structures with new empty ones; entries held by a previous cache are dropped
     * without reaching the new reuse set.
     */
    public final void initCache() {
        synchronized (lock) {
            reusableBitmaps = Collections.synchronizedSet(new HashSet());
            cache = new LruCache<String, BitmapDrawable>(maxSize) {
                @Override
                public int sizeOf(String key, BitmapDrawable value) {
                    // Rounds down to whole kilobytes, so 3000 bytes counts as 2. A bitmap under
                    // 1024 bytes would count as 0, so it is raised to 1 and still uses up part of
                    // maxSize.
                    int size = drawableSize(value) / 1024;
                    return size == 0 ? 1 : size; // should not return 0
                }

                // Evicted bitmaps are kept softly so they can be reused for decoding
                @Override
                public void entryRemoved(boolean evicted, String key,
                                         BitmapDrawable oldValue,
                                         BitmapDrawable newValue) {
                    // Runs on eviction, on replacement and on evictAll, so clear also fills the
                    // reuse set. A replacement that holds the same bitmap keeps it cached, so it
                    // is not offered for reuse.
                    if (newValue == null || newValue.getBitmap() != oldValue.getBitmap()) {
                        reusableBitmaps.add(new SoftReference<>(oldValue.getBitmap()));
                    }
                }
            };
        }
    }
}
