/*
 * Runs the same round trip against each cloud provider, with both providers' local folders set to
 * the library under stubs/library. After enabling only the provider under test, it lists
 * libraries, downloads metadata.db while recording progress, checks the downloaded revision
 * against the remote one, loads a book's cover through the provider's Picasso handler and asks for
 * a shared link to the cover file. Every callback result is awaited by running the main looper,
 * where the background work delivers.
 */
package com.velnora.eric.calibrebox.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;
import com.velnora.eric.calibrebox.util.AppHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** J6-J12, J18, J33: list, download, remote-change check, cover and shared link per provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudProvidersTest {
    private static final File LIBRARY = new File("stubs/library");
    private Context context;

    @Before
    public void setUp() throws Exception {
        com.velnora.eric.calibrebox.AppDriver.newProcess(); // no cover cache kept from an earlier test
        System.setProperty("localcloud.dropbox", LIBRARY.getAbsolutePath());
        System.setProperty("localcloud.onedrive", LIBRARY.getAbsolutePath());
        AppHolder.init(RuntimeEnvironment.getApplication());
        context = AppHolder.getContext();
    }

    @Test
    public void dropbox() throws Exception {
        // Stores a Dropbox access token in the preferences file the client reads, committed
        // synchronously before the listing starts.
        context.getSharedPreferences("DropboxHandler", 0).edit().putString("accessToken", "demo").commit();
        // Only one provider is enabled, so the listing holds exactly one library folder.
        CloudProviders.saveProviderEnabled("drive", false, context);
        CloudProviders.saveProviderEnabled("dropbox", true, context);
        runProvider("/Calibre Library/", "Herman Melville/Moby Dick (3)/", CloudProviders.getDropboxCache());
    }

    @Test
    public void oneDrive() throws Exception {
        CloudProviders.saveProviderEnabled("dropbox", false, context);
        CloudProviders.saveProviderEnabled("drive", true, context);
        runProvider("/drive/root:/Calibre Library/", "Herman Melville/Moby Dick (3)/", CloudProviders.getDriveCache());
    }

    /**
     * expectedFolder is the library path as the provider spells it, book is a folder relative to
     * it, and covers is that provider's cover request handler.
     */
    private void runProvider(String expectedFolder, String book, RequestHandler covers) throws Exception {
        final AtomicReference<List<String>> folders = new AtomicReference<>();
        CloudStorage.ListCallback listCallback = new CloudStorage.ListCallback() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onResult(List<String> paths) {
                folders.set(paths);
            }
        };
        CloudProviders.refreshAll(listCallback);
        waitFor(folders);
        // refreshAll holds its callback weakly: keep it reachable until the listing arrived
        java.lang.ref.Reference.reachabilityFence(listCallback);
        assertEquals(Collections.singletonList(expectedFolder), folders.get());

        String folder = folders.get().get(0);
        CloudStorage client = CloudProviders.getClient(folder);
        // Downloaded into the app's files directory, then compared byte for byte with the source
        // file.
        File local = new File(context.getFilesDir(), "metadata.db");
        final List<Float> progress = new ArrayList<>();
        final AtomicReference<String> revision = new AtomicReference<>();
        client.downloadFile(folder + "metadata.db", local.getPath(), new CloudStorage.ProgressCallback() {
            @Override
            public void onProgress(float value) {
                progress.add(value);
            }

            @Override
            public void onComplete(String result) {
                revision.set(result);
            }
        });
        waitFor(revision);
        assertArrayEquals(Files.readAllBytes(new File(LIBRARY, "Calibre Library/metadata.db").toPath()),
                Files.readAllBytes(local.toPath()));
        // Progress must arrive in more than one step, rise strictly, and end at 1 within 0.001.
        assertTrue(progress.size() > 1);
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) > progress.get(i - 1));
        }
        assertEquals(1f, progress.get(progress.size() - 1), 0.001f);

        // The revision returned by the download counts as current; appending "0" makes a revision
        // that must not match.
        assertTrue(remoteCheck(client, folder + "metadata.db", revision.get()));
        assertEquals(false, remoteCheck(client, folder + "metadata.db", revision.get() + "0"));

        // The cover URI is built for the book folder and fed straight to the handler, outside
        // Picasso's own queue.
        Request request = new Request.Builder(Uri.parse(client.getCoverUri(folder + book))).build();
        assertTrue(covers.canHandleRequest(request));
        RequestHandler.Result cover = covers.load(request, 0);
        assertNotNull(cover.getBitmap());
        assertTrue(cover.getBitmap().getWidth() > 0);
        // Reported as NETWORK even though the bytes are read from a local folder.
        assertEquals(Picasso.LoadedFrom.NETWORK, cover.getLoadedFrom());

        final AtomicReference<String> link = new AtomicReference<>();
        client.getSharedLink(folder + book + "cover.jpg", new CloudStorage.StringCallback() {
            @Override
            public void onResult(String result) {
                link.set(result);
            }
        });
        waitFor(link);
        // The shared link resolves to the cover file's own file URI inside the library folder.
        assertEquals(new File(LIBRARY, "Calibre Library/" + book + "cover.jpg").toURI(), new java.net.URI(link.get()));
    }

    /**
     * Asks whether revision is still the remote file's current one and waits for the answer.
     */
    private static boolean remoteCheck(CloudStorage client, String path, String revision) throws Exception {
        final AtomicReference<Boolean> current = new AtomicReference<>();
        client.checkVersion(path, revision, new CloudStorage.BooleanCallback() {
            @Override
            public void onResult(boolean result) {
                current.set(result);
            }
        });
        waitFor(current);
        return current.get();
    }

    /** Runs the main looper until the value arrives (background work delivers there). */
    private static void waitFor(AtomicReference<?> value) throws InterruptedException {
        // Gives up after 20 seconds; a false result counts as arrived, since only null means still
        // waiting, and the final assertNotNull turns a timeout into a failure.
        long end = System.currentTimeMillis() + 20000;
        while (value.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(value.get());
    }
}
