/*
 * Robolectric tests of how bank and card images are fetched, stored and decoded. Before each test,
 * init runs until the dynamic images reach version 1 and the sync state reads synced, so the files
 * are on disk in the static and dynamic folders. The tests then check the OTP screen's logos,
 * refetching of deleted files on the next init, the two-finger reset gesture, decode sizes,
 * lookups in the bitmap reuse set while another thread evicts, and which archive's copy of a logo
 * survives when several versions are extracted.
 */
package branotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedor.android.twofa.R;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import example.MerchantApp;
import example.MerchantAppTestBase;

public class ImagesTest extends MerchantAppTestBase {
    private PrefStore prefs;
    private File staticDir, dynamicDir;

    @Before
    public void syncImages() throws Exception {
        staticDir = new File(app.activity.getFilesDir(), "branotia_static_images");
        dynamicDir = new File(app.activity.getFilesDir(), "branotia_dynamic_images");
        app.init(MerchantApp.config());
        app.awaitInit();
        prefs = PrefStore.getInstance(app.activity);
        // Both conditions are needed: the version alone could be stored before the files are in
        // place.
        MerchantApp.until(() -> "1".equals(prefs.getString("branotia_img_dyn_version_number", null))
                && "synced".equals(prefs.getString("branotia_img_sync_state", null)), "image sync");
    }

    @Test
    public void initFetchesTheImagesAndTheOtpScreenShowsThem() throws Exception {
        assertEquals("5.1.5", prefs.getString("branotia_img_static_version_number", null));
        assertTrue(new File(staticDir, "mk_lock.png").isFile());
        assertTrue(new File(dynamicDir, "mk_bank_1.png").isFile());

        openOtpScreen();
        ImageView bank = app.view(R.id.imgBank);
        ImageView card = app.view(R.id.imgCard);
        ImageView progress = app.view(R.id.progressImageView);
        // Logos load in the background, so the test waits until both image views hold a bitmap.
        MerchantApp.until(() -> bank.getDrawable() instanceof BitmapDrawable
                && card.getDrawable() instanceof BitmapDrawable, "bank and card logos");
        assertTrue(progress.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aMissingImageFileIsFetchedAgainOnTheNextInit() throws Exception {
        // A separate loader whose results come back through the request callback instead of a
        // view.
        ImageLoader loader = new ImageLoader(app.activity, prefs, new BitmapCache(0.1f));
        // With dark mode and a dynamic image, the request reads mk_bank_1_dark.png, which this
        // test never deletes.
        assertTrue(load(loader, "bank_1", 0, 0, 1, true) instanceof BitmapDrawable);
        assertTrue(new File(dynamicDir, "mk_bank_1.png").delete());
        assertTrue(new File(staticDir, "mk_logo_small.png").delete());

        // With the files gone, the callback receives null and each folder's missing-file flag is
        // set.
        assertNull(load(loader, "bank_1", 0, 0, 1, false));
        assertNull(load(loader, "mk_logo_small.png", 0, 0, 0, false));
        assertTrue(prefs.getBoolean("branotia_img_dyn_missing_file_state", false));
        assertTrue(prefs.getBoolean("branotia_img_static_missing_file_state", false));

        // A registered device: init keeps its stored versions instead of starting afresh.
        prefs.putBoolean("branotia_migration_for_rbi", true);
        app.init(MerchantApp.config());
        MerchantApp.until(() -> new File(dynamicDir, "mk_bank_1.png").isFile()
                && new File(staticDir, "mk_logo_small.png").isFile()
                && !prefs.getBoolean("branotia_img_dyn_missing_file_state", true)
                && !prefs.getBoolean("branotia_img_static_missing_file_state", true), "images fetched again");
        // The files were fetched again while the dynamic version stayed at 1.
        assertEquals("1", prefs.getString("branotia_img_dyn_version_number", null));
    }

    @Test
    public void twoFingerDoubleTapOnTheFooterResetsTheImages() throws Exception {
        openOtpScreen();
        View footer = app.view(R.id.footerClickView);
        // Both taps share one down time, each putting a second finger down and lifting it again.
        long down = SystemClock.uptimeMillis();
        twoFingerTap(footer, down);
        twoFingerTap(footer, down);
        MerchantApp.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.sdkScreen.get().getString(R.string.mk_2fa_reset_image_preference),
                ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
        dialog.findViewById(R.id.btnOk).performClick();
        MerchantApp.idle();
        // Confirming the dialog removes both stored version numbers.
        assertFalse(prefs.contains("branotia_img_static_version_number"));
        assertFalse(prefs.contains("branotia_img_dyn_version_number"));
    }

    @Test
    public void imagesAreDecodedNearTheirTargetSize() throws Exception {
        ImageLoader loader = new ImageLoader(app.activity, prefs, new BitmapCache(0.1f));
        // The logos are 16x16: a 6x6 target takes every 4th pixel, a 16x4 banner every 2nd.
        assertEquals(4, ((BitmapDrawable) load(loader, "mk_lock.png", 6, 6, 0, false)).getBitmap().getWidth());
        assertEquals(8, ((BitmapDrawable) load(loader, "bank_1", 16, 4, 1, false)).getBitmap().getWidth());
    }

    @Test
    public void aDecodeLooksForAReusableBitmapWhileOthersAreEvicted() throws Exception {
        BitmapCache cache = new BitmapCache(0.1f);
        List<Bitmap> bitmaps = new ArrayList<>(); // held, so the reuse set's soft references stay set
        for (int i = 0; i < 1000; i++) {
            // Each 1x1 bitmap is cached and then evicted by clear, which puts it in the reuse set
            // the comment above relies on.
            bitmaps.add(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            cache.put("logo" + i, new BitmapDrawable(app.activity.getResources(), bitmaps.get(i)));
        }
        cache.clear();
        // A 4096x4096 decode at sample size 1 fits no 1x1 bitmap, so every lookup must return
        // null.
        BitmapFactory.Options tooLarge = new BitmapFactory.Options();
        tooLarge.outWidth = tooLarge.outHeight = 4096;
        tooLarge.inSampleSize = 1;
        // This thread keeps adding to the reuse set while the main thread searches it; the test
        // passes only if each search returns null without throwing.
        Thread evicting = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                cache.put("logo", new BitmapDrawable(app.activity.getResources(), bitmaps.get(i)));
                cache.clear();
            }
        });
        evicting.start();
        while (evicting.isAlive()) {
            assertNull(cache.getBitmapForReuse(tooLarge));
        }
    }

    @Test
    public void theNewestDynamicImagesAreExtractedLast() throws Exception {
        for (int bank = 2; bank <= 10; bank++) {
            app.server.addBank(bank, bank, "Bank " + bank, "*"); // each moves the dynamic images on: 10 versions
        }
        // Keeps the stored versions, so init moves from version 1 through each later one.
        prefs.putBoolean("branotia_migration_for_rbi", true);
        app.init(MerchantApp.config());
        MerchantApp.until(() -> "10".equals(prefs.getString("branotia_img_dyn_version_number", null))
                && "synced".equals(prefs.getString("branotia_img_sync_state", null)), "versions 2 to 10");
        // The newest archive's copy of the logo must match the file on disk, so no older extract
        // overwrote it.
        try (ZipInputStream zip = new ZipInputStream(new URL(app.server.baseUrl() + "/images/dynamic-10.zip").openStream())) {
            while (!"mk_bank_1.png".equals(zip.getNextEntry().getName())) {
                // skip to the logo
            }
            assertArrayEquals(zip.readAllBytes(), Files.readAllBytes(new File(dynamicDir, "mk_bank_1.png").toPath()));
        }
    }

    private void openOtpScreen() throws Exception {
        app.page().performCardAuth(MerchantApp.cardJson(1, 150000, 120000));
        app.openSdkScreen();
        MerchantApp.until(() -> app.server.lastOtp() != null, "OTP SMS");
    }

    /**
     * Uses request id 7; a callback with any other id records a text, which fails both the null
     * and the BitmapDrawable checks. A resId of -1 means no fallback image.
     */
    private static Object load(ImageLoader loader, String name, int width, int height, int imageType, boolean darkMode) {
        // Written by the callback and read by the wait loop, so a thread-safe list is used.
        List<Object> results = new CopyOnWriteArrayList<>();
        loader.submitRequest(new AssetRequest("logo", name, width, height, -1, imageType, false,
                (id, drawable) -> results.add(id == 7 ? drawable : "wrong id " + id), 7, darkMode));
        MerchantApp.until(() -> !results.isEmpty(), "image load");
        return results.get(0);
    }

    private static void twoFingerTap(View view, long down) {
        // Puts pointer index 1 into the action bits, so the pointer down and up events refer to
        // the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, 1));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | second, 2));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | second, 2));
        view.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, 1));
    }

    private static MotionEvent touch(long down, int action, int fingers) {
        // Builds an event with the given number of finger pointers, ids from 0, placed 40 pixels
        // apart on one row.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 40 * i;
            coords[i].y = 10;
        }
        // Meta state, button state, edge flags, source and flags are all 0, with a precision of 1
        // on each axis.
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, properties, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0);
    }
}
