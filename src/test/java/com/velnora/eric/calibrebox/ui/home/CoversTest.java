/*
 * Robolectric tests that take the app through AppDriver onto the home screen and check how book
 * covers are loaded and kept. Each test starts from a fresh process and waits for the first list
 * card to show a cover. It then does one of three things: clears the cache and checks the snackbar
 * and the cover files on disk, blocks the cover folder with a plain file, or swaps the shadow
 * active network while reloading one cover through the app's Picasso. load drops Picasso's memory
 * entry before each call, so every height it returns comes from the request handlers or their disk
 * cache.
 */
package com.velnora.eric.calibrebox.ui.home;

import static com.velnora.eric.calibrebox.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnora.eric.calibrebox.AppDriver;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.util.AppHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** J18: covers from the provider through the request handlers, their disk cache, the metered fallback, clearing. */
@RunWith(RobolectricTestRunner.class)
public class CoversTest {
    @Before
    public void newProcess() throws Exception {
        // Resets app state before every test, so covers cached by one test can't satisfy the next.
        AppDriver.newProcess();
    }

    /** Height of the cover bitmap an image view shows, or 0 while it shows none. */
    private static int coverHeight(ImageView view) {
        // Only a subclass of BitmapDrawable counts as a cover. A plain BitmapDrawable, any other
        // drawable, or no drawable at all (null fails instanceof) all give 0.
        Drawable drawable = view.getDrawable();
        return drawable instanceof BitmapDrawable && drawable.getClass() != BitmapDrawable.class
                ? ((BitmapDrawable) drawable).getBitmap().getHeight() : 0;
    }

    /** Waits until the first card of the book list shows its cover. */
    private static void waitForCover(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.home_bookRecycler);
        waitUntil(() -> list.getChildCount() > 0
                && coverHeight(list.getChildAt(0).findViewById(R.id.recycler_detail_bookcover)) > 0);
    }

    private static int cachedCovers(Context context) {
        // Counts only names ending in ".0" in the cache's covers folder. list returns null when
        // that folder is missing or isn't a directory, which gives 0.
        String[] files = new File(context.getCacheDir(), "covers").list((dir, name) -> name.endsWith(".0"));
        return files == null ? 0 : files.length;
    }

    @Test
    public void listCoversAreKeptOnDiskUntilCleared() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        waitForCover(home);
        assertTrue(cachedCovers(home) > 0);

        // The snackbar is awaited before the files are counted, so the zero count is checked only
        // after the clearing has reported.
        home.clearCache(null);
        View root = home.getWindow().getDecorView();
        waitUntil(() -> root.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(home.getString(R.string.snackbar_cache_cleared),
                ((TextView) root.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        assertEquals(0, cachedCovers(home));
    }

    /** A cover cache that can't be opened: covers come from the provider, and clearing still ends. */
    @Test
    public void coversWithoutDiskCache() throws Exception {
        // A plain file named covers sits where the cover cache folder would go, so that cache
        // can't be opened. createNewFile returning true shows nothing was there before.
        assertTrue(new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "covers").createNewFile());
        HomeActivity home = AppDriver.onboardToHome();
        waitForCover(home);
        home.clearCache(null);
        View root = home.getWindow().getDecorView();
        waitUntil(() -> root.findViewById(com.google.android.material.R.id.snackbar_text) != null);
    }

    @Test
    public void meteredNetworkTakesTheSmallerCover() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        waitForCover(home);
        String cover = AppHolder.getBookClient().getCoverUri("/Calibre Library/Herman Melville/Moby Dick (3)/");
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(connectivity);
        NetworkInfo mobile = connectivity.getActiveNetworkInfo();
        assertEquals(128, load(cover).getHeight()); // metered: the tiny size instead
        // A connected Wi-Fi network replaces the one active at start, so the next load fetches the
        // 150-pixel cover, which is then kept on disk.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(150, load(cover).getHeight());
        network.setActiveNetworkInfo(mobile);
        assertEquals(150, load(cover).getHeight()); // metered again: the larger one kept on disk
    }

    /** Loads a cover as the book details do, through the app's Picasso, off the main thread. */
    private static Bitmap load(String uri) throws Exception {
        // Dropping the memory entry first makes the result depend on the request handlers and disk
        // cache under the current network.
        AppHolder.getPicasso().invalidate(uri);
        // Picasso's blocking get refuses the main thread, so it runs on a thread of its own while
        // waitUntil polls isDone.
        Future<Bitmap> bitmap = Executors.newSingleThreadExecutor().submit(() -> AppHolder.getPicasso().load(uri).get());
        waitUntil(bitmap::isDone);
        // Returns at once after isDone. A load that failed surfaces here wrapped in an
        // ExecutionException.
        return bitmap.get();
    }
}
