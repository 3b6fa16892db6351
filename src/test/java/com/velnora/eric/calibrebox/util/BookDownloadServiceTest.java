/*
 * Robolectric tests for the detail screen's two download buttons, which hand the work to
 * BookDownloadService. Each test onboards to Home, opens the book at list position 2, taps a FAB,
 * grants storage through allowStorage and then runs the service with runDownloadService, which
 * returns the target file. The assertions then check the written bytes against the sample epub,
 * the notifications and toasts, and the badges on the detail screen and in Home's list. A fresh
 * process before each test keeps preferences and notifications from carrying over.
 */
package com.velnora.eric.calibrebox.util;

import static com.velnora.eric.calibrebox.ui.detail.DetailActivityTest.allowStorage;
import static com.velnora.eric.calibrebox.ui.detail.DetailActivityTest.openBook;
import static com.velnora.eric.calibrebox.ui.detail.DetailActivityTest.runDownloadService;
import static com.velnora.eric.calibrebox.ui.detail.DetailActivityTest.tapFab;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.velnora.eric.calibrebox.AppDriver;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.ui.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** J32: the detail screen's download FABs through BookDownloadService, as the host runs it. */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadServiceTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so each starts from the app's initial state.
        AppDriver.newProcess();
    }

    /**
     * The stub file for the book at position 2; downloads are compared byte for byte with it.
     */
    static final File SAMPLE = new File("stubs/library/Calibre Library/Herman Melville/Moby Dick (3)/Moby Dick - Herman Melville.epub");

    /** Download: the sample file lands in the download folder, the notification says so, badges appear. */
    @Test
    public void downloadWritesFileAndShowsBadges() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        Activity detail = openBook(home, 2);
        tapFab(detail, R.id.detail_fab_download);
        allowStorage(detail);
        File file = runDownloadService(detail);
        NotificationManager notifications = detail.getSystemService(NotificationManager.class);
        // The toast comes at the end of the download, so waiting for it ensures the notifications
        // and badges below have been updated.
        AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        // The download folder is read from the "settings" preferences; the file must land there
        // under the sample's own name.
        String folder = detail.getSharedPreferences("settings", 0).getString("downloadDir", null);
        assertEquals(new File(folder, SAMPLE.getName()), file);
        assertArrayEquals(Files.readAllBytes(SAMPLE.toPath()), Files.readAllBytes(file.toPath()));
        Notification done = shadowOf(notifications).getNotification(3 + 2);
        assertEquals("Moby Dick", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Download finished", done.extras.getString(Notification.EXTRA_SUB_TEXT));
        // The group summary is posted on the download channel, as Android 8 and later require.
        assertEquals("notify_channel_03", shadowOf(notifications).getNotification(0).getChannelId());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_badge).getVisibility());
        // The badge lists the formats now downloaded, here only EPUB.
        assertEquals("EPUB", ((TextView) detail.findViewById(R.id.detail_badge_formats)).getText().toString());
        // No reader for EPUB is installed here.
        assertEquals("Unknown file type", ShadowToast.getTextOfLatestToast());
        // Going back to Home, the row at the same position 2 shows the downloaded badge too.
        detail.onBackPressed();
        RecyclerView list = home.findViewById(R.id.home_bookRecycler);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.recycler_detail_badge).getVisibility());
    }

    /** Download and open: an installed reader gets the file through the FileProvider. */
    @Test
    public void downloadAndOpenHandsFileToReader() throws Exception {
        Activity detail = openBook(AppDriver.onboardToHome(), 2);
        ComponentName reader = new ComponentName("org.example.reader", "org.example.reader.ReadActivity");
        // A made-up reader activity is registered with an ACTION_VIEW filter for the epub MIME
        // type; CATEGORY_DEFAULT is needed for it to match an implicit intent.
        shadowOf(detail.getPackageManager()).addActivityIfNotPresent(reader);
        IntentFilter epub = new IntentFilter(Intent.ACTION_VIEW, "application/epub+zip");
        epub.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(detail.getPackageManager()).addIntentFilterForActivity(reader, epub);
        tapFab(detail, R.id.detail_fab_download_direct);
        allowStorage(detail);
        File file = runDownloadService(detail);
        // peekNextStartedActivity waits without consuming the intent, so getNextStartedActivity
        // below still returns it.
        AppDriver.waitUntil(() -> shadowOf(detail.getApplication()).peekNextStartedActivity() != null);

        Intent open = shadowOf(detail.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The reader receives a content Uri from the FileProvider, not a file path, with the epub
        // MIME type set.
        assertEquals(FileProvider.getUriForFile(detail, "com.example.calibrebox.fileprovider", file), open.getData());
        assertEquals("application/epub+zip", open.getType());
        assertArrayEquals(Files.readAllBytes(SAMPLE.toPath()), Files.readAllBytes(file.toPath()));
    }

    /** A download folder removed since it was chosen: the download fails with a toast, no badge. */
    @Test
    public void downloadIntoRemovedFolderFails() throws Exception {
        HomeActivity home = AppDriver.onboardToHome();
        File folder = Files.createTempDirectory("books").toFile();
        // Sets the chosen folder as the chooser would; settle lets the choice take effect before
        // the book opens.
        home.onSelectDirectory(folder.getPath()); // the folder chooser's answer
        AppDriver.settle();
        Activity detail = openBook(home, 2);
        // Deleted after the book opens but before the tap, so the download is the first to find
        // the folder gone; delete succeeds only because the folder is empty.
        assertTrue(folder.delete());
        tapFab(detail, R.id.detail_fab_download);
        allowStorage(detail);
        File file = runDownloadService(detail);
        AppDriver.waitUntil(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(file.exists());
        Notification failed = shadowOf(detail.getSystemService(NotificationManager.class)).getNotification(3 + 2);
        assertEquals("Download failed", failed.extras.getString(Notification.EXTRA_SUB_TEXT));
        AppDriver.settle();
        // A failed download must leave the detail badge hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.detail_badge).getVisibility());
    }
}
