/*
 * Takes book requests as intents, runs each one on an AsyncTask from the shared thread pool, and
 * reports it through Android notifications. For each request, doInBackground adds the remote path
 * to pendingPaths and, on API 24 and later, posts a group summary. It then either finishes a file
 * that is already local (notifyOnly) or asks the cloud client to download it; the client's
 * callbacks move a per-book progress notification forward and, at the end, open the book or attach
 * a view intent. Each finished, failed or path-less request removes its path, rewrites the
 * download and s2k summaries with the remaining count, and calls stopSelf once the set is empty.
 * Builders, summary styles, notified flags and lastUpdateTime are service fields shared by all
 * tasks; a last step loads a cover into each book's notification.
 */
package com.velnora.eric.calibrebox.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.cloud.CloudStorage;
import com.velnora.eric.calibrebox.database.LocalBooksHelper;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Started service only: each onStartCommand starts one DownloadTask, and the fields below are
 * shared by every task running at the same time.
 */
public class BookDownloadService extends Service {

    /**
     * Compat manager used for every notify and cancel call in the tasks; it is set in onCreate,
     * which the system runs before any onStartCommand.
     */
    private NotificationManagerCompat notificationManager;
    /**
     * Wall-clock time in milliseconds of the last notification post by any task. onProgress posts
     * only when more than 200 ms have passed since then, so a post from one book also delays
     * progress posts for the others.
     */
    private long lastUpdateTime = 0;
    /**
     * Remote paths of requests now in progress; its size is the count shown in the running
     * summaries, and an empty set after a removal leads to stopSelf.
     */
    private Set<String> pendingPaths;
    /**
     * Set the first time a plain download summary is posted and not cleared anywhere in this
     * class, so every later summary refresh in this service instance also rewrites the download
     * group.
     */
    private boolean downloadNotified = false;
    /**
     * Same as downloadNotified, for the s2k group posted at id 1.
     */
    private boolean s2kNotified = false;
    /**
     * Summary builder for the "calibrebox" group, posted at id 0. It is built only on API 24 and
     * later and stays null before that, which is why each use sits behind the same version check.
     */
    private NotificationCompat.Builder downloadBuilder;
    /**
     * Summary builder for the "calibrebox-s2k" group, posted at id 1; it is null below API 24,
     * like downloadBuilder.
     */
    private NotificationCompat.Builder s2kBuilder;
    /**
     * Each summary update calls addLine on this style and reuses it, so the lines build up over
     * the service's life, one line per running or done update.
     */
    NotificationCompat.InboxStyle downloadSummaryStyle;
    NotificationCompat.InboxStyle s2kSummaryStyle;

    /**
     * No work here; all setup that needs the service's context is done in onCreate.
     */
    public BookDownloadService() {
    }

    /**
     * Binding is not supported: null means bindService clients get no binder, and the service is
     * driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per service instance and shared by the tasks, which run on pool threads.
        notificationManager = NotificationManagerCompat.from(this);
        // Tasks run on pool threads and callbacks on the main thread, so the set is synchronized.
        pendingPaths = Collections.synchronizedSet(new HashSet<String>());

        // Group summaries are built only on N (API 24) and later. Below that, the two summary
        // builders and styles stay null and per-book notifications are posted without a summary.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The group key "calibrebox" is the same one that doInBackground gives each non-s2k
            // progress builder, so the system bundles those books under this summary.
            downloadBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify_channel_03")
                    .setSmallIcon(R.drawable.ic_notify)
                    .setColor(AppSettings.notificationColor)
                    .setShowWhen(false)
                    .setGroup("calibrebox")
                    .setAutoCancel(true)
                    .setGroupSummary(true);

            // Starts empty; the running and done updates in doInBackground add lines to it.
            downloadSummaryStyle = new NotificationCompat.InboxStyle();

            // Same setup as downloadBuilder, but with the s2k icon and the "calibrebox-s2k" group
            // key used for s2k books.
            s2kBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify_channel_04")
                    .setSmallIcon(R.drawable.ic_amazon_grey600_24dp)
                    .setColor(AppSettings.notificationColor)
                    .setShowWhen(false)
                    .setGroup("calibrebox-s2k")
                    .setAutoCancel(true)
                    .setGroupSummary(true);

            s2kSummaryStyle = new NotificationCompat.InboxStyle();
        }

        // Channel ids "notify_channel_03" and "notify_channel_04" must match the channelId chosen
        // in doInBackground and by the summary builders above, or the notifications are not shown
        // on O and later. Creating a channel that already exists keeps the settings the user has
        // changed, so running this on every onCreate is harmless.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // This local platform NotificationManager hides the compat field inside this block;
            // channels are created through the platform class.
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // getSystemService can return null, and then no channel is created.
            if (notificationManager != null) {
                CharSequence name;
                int importance;

                // Channel 03 carries the plain download notifications.
                name = getString(R.string.notify_channel_download);
                importance = NotificationManager.IMPORTANCE_DEFAULT;

                NotificationChannel channel = new NotificationChannel(
                        "notify_channel_03", name, importance);
                channel.canShowBadge();
                channel.setShowBadge(true);
                // Lights and vibration are turned off so the frequent progress updates make no
                // noise; doInBackground adds setOnlyAlertOnce and setSound(null) to the same end.
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);

                // Channel 04 carries the s2k notifications, with the same settings as channel 03.
                name = getString(R.string.notify_channel_s2k);
                importance = NotificationManager.IMPORTANCE_DEFAULT;

                channel = new NotificationChannel(
                        "notify_channel_04", name, importance);
                channel.canShowBadge();
                channel.setShowBadge(true);
                channel.enableLights(false);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
        }

    }

    /**
     * Each start hands its intent to a new task on THREAD_POOL_EXECUTOR, so several books can
     * download in parallel rather than one after another on AsyncTask's default serial executor.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart a killed service and deliver a null intent;
        // that start is ignored, but the service still asks to be sticky.
        if (intent == null) return Service.START_STICKY;

        new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, intent);
        return Service.START_STICKY;
    }

    /**
     * One task per start intent. Its progress builder and cancelled flag belong to that book only,
     * while summaries, flags and pendingPaths belong to the service.
     */
    final class DownloadTask extends AsyncTask<Intent, Void, Void> {
        /**
         * Created in doInBackground and then updated both by the download callbacks and by the
         * cover step, so it has to exist before downloadFile is called.
         */
        private NotificationCompat.Builder progressBuilder;
        /**
         * Set once the book is opened and its notification cancelled, so the cover step does not
         * post it again.
         */
        private volatile boolean notificationCancelled;

        /**
         * Reads the extras path, localpath, title, author, description, sendToKinde,
         * notificationID, notifyOnly, tryToOpenFile and coverpath. It returns early for a
         * duplicate path or a missing path, otherwise handles notifyOnly or starts the download,
         * and ends with the cover step.
         */
        @Override
        protected Void doInBackground(Intent... bookData) {

            // onStartCommand passes exactly one intent, so only the first element is read.
            Intent data = bookData[0];

            // Only one task may run per remote path. A second start for a path already in the set
            // returns at once, with no notification. The path is added in the same step as this
            // check, so pendingPaths.size() in the running summaries includes this request.
            if (!pendingPaths.add(data.getStringExtra("path")))
                return null;

            // The key is read as spelled here, and onComplete reads the same key again; a caller
            // has to use this exact spelling or the request is treated as a plain download.
            boolean sendToKindle = data.getBooleanExtra("sendToKinde", false);
            // The sendToKindle flag picks the channel, the small icon and the notification group
            // for this book.
            String channelId = (sendToKindle) ?
                    "notify_channel_04" :
                    "notify_channel_03";

            // Show progress notification. The builder is kept in a field so the download callbacks
            // and the cover step below can keep updating the same notification.
            progressBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), channelId)
                    .setSubText(getString(R.string.notification_downloading))
                    .setContentTitle(data.getStringExtra("title"))
                    .setContentText(data.getStringExtra("author"))
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(data.getStringExtra("description"))
                            .setSummaryText(data.getStringExtra("author")))
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setShowWhen(false)
                    .setOnlyAlertOnce(true)
                    .setSound(null);

            // The color comes from AppSettings when the task runs, not when the service was
            // created.
            progressBuilder.setColor(AppSettings.notificationColor);


            // The book joins the summary group that matches its channel, so s2k and plain
            // downloads appear as two separate bundles.
            if (sendToKindle) {
                progressBuilder.setSmallIcon(R.drawable.ic_amazon_grey600_24dp)
                        .setGroup("calibrebox-s2k");

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    s2kNotified = true;
                    // The count includes this request. For example, with two books already
                    // pending, the add above makes the size 3 and the summary shows 3.
                    String summary = getString(R.string.notification_s2k_summary_running, pendingPaths.size());

                    s2kSummaryStyle.setSummaryText(summary);
                    s2kSummaryStyle.addLine(summary);

                    // Updating the time here also holds back onProgress posts for the next 200 ms.
                    lastUpdateTime = System.currentTimeMillis();

                    // Summary notifications use fixed ids: 0 for the download group and 1 for the
                    // send-to-Kindle group. A per-book notificationID of 0 or 1, including the
                    // default 0 when the extra is missing, shares an id with a summary and
                    // replaces it.
                    notificationManager.notify(1, s2kBuilder
                            .setContentTitle(summary)
                            .setStyle(s2kSummaryStyle)
                            .build());
                }
            } else {
                // Plain downloads use the app icon and the "calibrebox" group, matching
                // downloadBuilder.
                progressBuilder.setSmallIcon(R.drawable.ic_notify)
                        .setGroup("calibrebox");

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // From now on, later summary refreshes in any task also rewrite the download
                    // summary at id 0.
                    downloadNotified = true;
                    String summary = getString(R.string.notification_download_summary_running, pendingPaths.size());

                    downloadSummaryStyle.setSummaryText(summary);
                    downloadSummaryStyle.addLine(summary);

                    lastUpdateTime = System.currentTimeMillis();

                    // Re-posting at id 0 replaces the earlier summary, so there is only one
                    // download summary at a time.
                    notificationManager.notify(0, downloadBuilder
                            .setContentTitle(summary)
                            .setStyle(downloadSummaryStyle)
                            .build());
                }
            }

            // Used as both the notification id and the PendingIntent request code, so each book
            // needs its own value from the caller.
            final int notificationID = data.getIntExtra("notificationID", 0);
            // A maximum of 1000 gives the bar steps of a tenth of a percent; onProgress scales the
            // reported fraction onto it.
            final int maximum = 1000; // Value used for notification progress bar

            // Abort if no path was given
            if (data.getStringExtra("path") == null) {
                // A path-less request cannot be downloaded; it only shows a failure toast and then
                // goes through the same clean-up as a finished request.
                final String message = getString(R.string.snackbar_download_failed);
                try {
                    // Toasts need a thread with a looper, and this runs on a pool thread, so the
                    // toast is posted to the main looper.
                    Handler handler = new Handler(Looper.getMainLooper());
                    if (handler.getLooper() != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        getApplicationContext(), message, Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                } catch (Exception ignored) {
                }

                // HashSet accepts a null element, so the earlier add stored null; this removal
                // takes it out again so the set can become empty.
                pendingPaths.remove(data.getStringExtra("path"));
                // The last request to leave switches every summary that was posted to its done
                // text and stops the service. Otherwise the summaries show how many are left.
                if (pendingPaths.isEmpty()) {

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (downloadNotified) {
                            String summary = getResources().getString(R.string.notification_download_summary_done);
                            downloadSummaryStyle.setSummaryText(summary);
                            downloadSummaryStyle.addLine(summary);

                            lastUpdateTime = System.currentTimeMillis();

                            notificationManager.notify(0, downloadBuilder
                                    .setContentTitle(summary)
                                    .setStyle(downloadSummaryStyle)
                                    .build());
                        }
                        if (s2kNotified) {
                            String summary = getResources().getString(R.string.notification_s2k_summary_done);
                            s2kSummaryStyle.setSummaryText(summary);
                            s2kSummaryStyle.addLine(summary);

                            lastUpdateTime = System.currentTimeMillis();

                            notificationManager.notify(1, s2kBuilder
                                    .setContentTitle(summary)
                                    .setStyle(s2kSummaryStyle)
                                    .build());
                        }
                    }

                    // Stops only when no path is pending, so other tasks in the set keep the
                    // service alive.
                    stopSelf();
                } else {

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (downloadNotified) {
                            // Shows the remaining count. For example, with three pending, removing
                            // this one gives 2.
                            String summary = getResources().getString(R.string.notification_download_summary_running, pendingPaths.size());
                            downloadSummaryStyle.setSummaryText(summary);
                            downloadSummaryStyle.addLine(summary);

                            lastUpdateTime = System.currentTimeMillis();

                            notificationManager.notify(0, downloadBuilder
                                    .setContentTitle(summary)
                                    .setStyle(downloadSummaryStyle)
                                    .build());
                        }
                        if (s2kNotified) {
                            String summary = getResources().getString(R.string.notification_s2k_summary_running, pendingPaths.size());
                            s2kSummaryStyle.setSummaryText(summary);
                            s2kSummaryStyle.addLine(summary);

                            lastUpdateTime = System.currentTimeMillis();

                            notificationManager.notify(1, s2kBuilder
                                    .setContentTitle(summary)
                                    .setStyle(s2kSummaryStyle)
                                    .build());
                        }
                    }

                }
                // Returning here skips the cover step, since there is no book to decorate.
                return null;
            }

            // Takes the text after the last '.', uppercased, and uses it only as the analytics
            // Format attribute. For example, "books/Dune.epub" gives "EPUB"; a path with no dot
            // gives lastIndexOf -1, so the start is 0 and the whole path is uppercased.
            String extension = data.getStringExtra("path")
                    .substring(Math.max(0, data.getStringExtra("path").lastIndexOf('.') + 1))
                    .toUpperCase();

            // notifyOnly means the file already exists at localpath: nothing is downloaded, and
            // the progress notification is turned straight into a done notice.
            if (data.getBooleanExtra("notifyOnly", false)) {
                // If request for notification only

                progressBuilder.setSubText(
                        getString(R.string.notification_download_done));

                // In this branch the analytics event is sent only when
                // AppSettings.analyticsEnabled is set.
                if (AppSettings.analyticsEnabled)
                    AppUtils.logCustomEvent(new CustomEvent("Book Downloaded")
                            .putCustomAttribute("Type", "Local")
                            .putCustomAttribute("Open", "false")
                            .putCustomAttribute("Format", extension));

                // Open file if needed
                Intent openIntent = new Intent();
                // READ_URI grant lets the viewer read the FileProvider content URI, and NEW_TASK
                // is needed because the activity is started from a Service context rather than an
                // Activity.
                openIntent.setAction(Intent.ACTION_VIEW);
                openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    // The persistable grant is added only from KitKat on.
                    openIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                }
                // The authority string must match the provider declared in the app manifest.
                // FileProvider throws IllegalArgumentException when localpath is outside its
                // configured paths, and new File throws NullPointerException when the localpath
                // extra is missing.
                Uri uri = FileProvider.getUriForFile(AppHolder.getContext(), "com.example.calibrebox.fileprovider", new File(data.getStringExtra("localpath")));
                // The MIME type comes from the URI's file extension. When MimeTypes gives null,
                // the intent carries only the URI and the system has to choose a handler without a
                // type.
                String mime = MimeTypes.getMimeType(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
                if (mime != null)
                    openIntent.setDataAndType(uri, mime);
                else
                    openIntent.setData(uri);

                // resolveActivity returns null when no installed app can view this URI and type,
                // and then the unknown-filetype branch below is taken.
                if (openIntent.resolveActivity(getPackageManager()) != null) {
                    // The book is opened right away, so its notification is removed, and the flag
                    // stops the cover step from posting it again.
                    if (data.getBooleanExtra("tryToOpenFile", false)) {
                        notificationManager.cancel(notificationID);
                        notificationCancelled = true;

                        try {
                            // A failing start is logged to Crashlytics and reported with a toast
                            // on the main thread; the task itself carries on.
                            startActivity(openIntent);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            final String message = getString(R.string.snackbar_opening_error);
                            try {
                                Handler handler = new Handler(Looper.getMainLooper());
                                if (handler.getLooper() != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    getApplicationContext(), message, Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                            } catch (Exception ignored) {
                            }
                        }
                    } else {
                        // The notification gets a tap action instead of opening the book at once.
                        // notificationID as the request code keeps each book's PendingIntent
                        // separate, and FLAG_ONE_SHOT lets it be used only once.
                        progressBuilder.setContentIntent(PendingIntent.getActivity(
                                getApplicationContext(), notificationID, openIntent, PendingIntent
                                        .FLAG_ONE_SHOT));
                        try {
                            lastUpdateTime = System.currentTimeMillis();
                            // Posting errors are swallowed so the clean-up below still runs.
                            notificationManager.notify(notificationID, progressBuilder.build());
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    // With no viewer app, the done notification is posted without a tap action and
                    // a toast explains why.
                    try {
                        lastUpdateTime = System.currentTimeMillis();
                        notificationManager.notify(notificationID, progressBuilder.build());
                    } catch (Exception ignored) {
                    }
                    final String message = getString(R.string.snackbar_unknown_filetype);
                    try {
                        Handler handler = new Handler(Looper.getMainLooper());
                        if (handler.getLooper() != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(
                                            getApplicationContext(), message, Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                    } catch (Exception ignored) {
                    }
                }

                // Clean-up shared by all end paths: drop the path, then either finish the
                // summaries and stop, or refresh the remaining count.
                pendingPaths.remove(data.getStringExtra("path"));
                if (pendingPaths.isEmpty()) {

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (downloadNotified) {
                            String summary = getResources().getString(R.string.notification_download_summary_done);
                            downloadSummaryStyle.setSummaryText(summary);
                            downloadSummaryStyle.addLine(summary);

                            lastUpdateTime = System.currentTimeMillis();

                            notificationManager.notify(0, downloadBuilder
                                    .setContentTitle(summary)
                                    .setStyle(downloadSummaryStyle)
                                    .build());
                        }
                        if (s2kNotified) {
                            String summary = getResources().getString(R.string.notification_s2k_summary_done);
                            s2kSummaryStyle.setSummaryText(summary);
                            s2kSummaryStyle.addLine(summary);

                            lastUpdateTime = System.currentTimeMillis();

                            notificationManager.notify(1, s2kBuilder
                                    .setContentTitle(summary)
                                    .setStyle(s2kSummaryStyle)
                                    .build());
                        }
                    }

                    stopSelf();
                } else {

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (downloadNotified) {
                            String summary = getResources().getString(R.string.notification_download_summary_running, pendingPaths.size());
                            downloadSummaryStyle.setSummaryText(summary);
                            downloadSummaryStyle.addLine(summary);

                            lastUpdateTime = System.currentTimeMillis();

                            notificationManager.notify(0, downloadBuilder
                                    .setContentTitle(summary)
                                    .setStyle(downloadSummaryStyle)
                                    .build());
                        }
                        if (s2kNotified) {
                            String summary = getResources().getString(R.string.notification_s2k_summary_running, pendingPaths.size());
                            s2kSummaryStyle.setSummaryText(summary);
                            s2kSummaryStyle.addLine(summary);

                            lastUpdateTime = System.currentTimeMillis();

                            notificationManager.notify(1, s2kBuilder
                                    .setContentTitle(summary)
                                    .setStyle(s2kSummaryStyle)
                                    .build());
                        }
                    }

                }
            } else {
                // Actually performs the file download

                String path = data.getStringExtra("path");
                // The client is chosen from the remote path. The callbacks below report progress
                // and completion, and onComplete receives null when the download failed.
                CloudProviders.getClient(path).downloadFile(path, data.getStringExtra("localpath"),
                        new CloudStorage.ProgressCallback() {

                            // filePath null means the download failed; any other value means the
                            // file is in place and is handled by the success branch.
                            @Override
                            public void onComplete(@Nullable String filePath) {
                                // If the file could not be downloaded
                                if (filePath == null) {
                                    // The failed book's entry is removed from local storage inside
                                    // the ready listener, so removeBook runs from onReady rather
                                    // than here.
                                    final LocalBooksHelper storage = AppHolder.getStorage();
                                    storage.setListener(new LocalBooksHelper.ReadyListener() {
                                        @Override
                                        public void onReady() {
                                            storage.removeBook(data.getStringExtra("localpath"));
                                        }
                                    });

                                    // The progress notification stays visible with a failed
                                    // subtitle, and its bar is left at its last value.
                                    progressBuilder.setSubText(getString(R.string.notification_download_failed));
                                    try {
                                        lastUpdateTime = System.currentTimeMillis();
                                        notificationManager.notify(notificationID, progressBuilder.build());
                                    } catch (Exception ignored) {
                                    }
                                    final String message = getString(R.string.snackbar_download_failed);
                                    try {
                                        Handler handler = new Handler(Looper.getMainLooper());
                                        if (handler.getLooper() != null)
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(
                                                            getApplicationContext(), message, Toast.LENGTH_LONG)
                                                            .show();
                                                }
                                            });
                                    } catch (Exception ignored) {
                                    }

                                    // Any partial file at localpath is deleted; the boolean result
                                    // of delete is not checked.
                                    File file = new File(data.getStringExtra("localpath"));
                                    file.delete();

                                    // The same clean-up as the other end paths, run from within
                                    // the client's callback.
                                    pendingPaths.remove(data.getStringExtra("path"));
                                    if (pendingPaths.isEmpty()) {

                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            if (downloadNotified) {
                                                String summary = getResources().getString(R.string.notification_download_summary_done);
                                                downloadSummaryStyle.setSummaryText(summary);
                                                downloadSummaryStyle.addLine(summary);

                                                lastUpdateTime = System.currentTimeMillis();

                                                notificationManager.notify(0, downloadBuilder
                                                        .setContentTitle(summary)
                                                        .setStyle(downloadSummaryStyle)
                                                        .build());
                                            }
                                            if (s2kNotified) {
                                                String summary = getResources().getString(R.string.notification_s2k_summary_done);
                                                s2kSummaryStyle.setSummaryText(summary);
                                                s2kSummaryStyle.addLine(summary);

                                                lastUpdateTime = System.currentTimeMillis();

                                                notificationManager.notify(1, s2kBuilder
                                                        .setContentTitle(summary)
                                                        .setStyle(s2kSummaryStyle)
                                                        .build());
                                            }
                                        }

                                        stopSelf();
                                    } else {

                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            if (downloadNotified) {
                                                String summary = getResources().getString(R.string.notification_download_summary_running, pendingPaths.size());
                                                downloadSummaryStyle.setSummaryText(summary);
                                                downloadSummaryStyle.addLine(summary);

                                                lastUpdateTime = System.currentTimeMillis();

                                                notificationManager.notify(0, downloadBuilder
                                                        .setContentTitle(summary)
                                                        .setStyle(downloadSummaryStyle)
                                                        .build());
                                            }
                                            if (s2kNotified) {
                                                String summary = getResources().getString(R.string.notification_s2k_summary_running, pendingPaths.size());
                                                s2kSummaryStyle.setSummaryText(summary);
                                                s2kSummaryStyle.addLine(summary);

                                                lastUpdateTime = System.currentTimeMillis();

                                                notificationManager.notify(1, s2kBuilder
                                                        .setContentTitle(summary)
                                                        .setStyle(s2kSummaryStyle)
                                                        .build());
                                            }
                                        }

                                    }

                                } else {
                                    // setProgress(0, 0, false) removes the bar from the
                                    // notification.
                                    progressBuilder.setProgress(0, 0, false);
                                    // Reads the same extra as sendToKindle in doInBackground, so
                                    // it picks the same group that was chosen there.
                                    if (!data.getBooleanExtra("sendToKinde", false)) {

                                        progressBuilder.setSubText(
                                                getString(R.string.notification_download_done));

                                        // Open file if needed
                                        Intent openIntent = new Intent();
                                        openIntent.setAction(Intent.ACTION_VIEW);
                                        openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                                            openIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                                        }
                                        // Same FileProvider authority and the same exception cases
                                        // as in the notifyOnly branch.
                                        Uri uri = FileProvider.getUriForFile(AppHolder.getContext(), "com.example.calibrebox.fileprovider", new File(data.getStringExtra("localpath")));
                                        String mime = MimeTypes.getMimeType(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
                                        if (mime != null)
                                            openIntent.setDataAndType(uri, mime);
                                        else
                                            openIntent.setData(uri);

                                        // As in the notifyOnly branch, no handler app leads to the
                                        // incompatible branch and its toast.
                                        if (openIntent.resolveActivity(getPackageManager()) != null) {
                                            if (data.getBooleanExtra("tryToOpenFile", false)) {

                                                // The event records Type Remote and Open true with
                                                // the extension from the path.
                                                AppUtils.logCustomEvent(new CustomEvent("Book Downloaded")
                                                        .putCustomAttribute("Type", "Remote")
                                                        .putCustomAttribute("Open", "true")
                                                        .putCustomAttribute("Format", extension));

                                                // The notification is cancelled before the activity
                                                // starts, and the flag keeps the cover step from
                                                // bringing it back.
                                                notificationManager.cancel(notificationID);
                                                notificationCancelled = true;

                                                try {
                                                    startActivity(openIntent);
                                                } catch (Exception e) {
                                                    Crashlytics.logException(e);
                                                    final String message = getString(R.string.snackbar_opening_error);
                                                    try {
                                                        Handler handler = new Handler(Looper.getMainLooper());
                                                        if (handler.getLooper() != null)
                                                            handler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Toast.makeText(
                                                                            getApplicationContext(), message, Toast.LENGTH_LONG)
                                                                            .show();
                                                                }
                                                            });
                                                    } catch (Exception ignored) {
                                                    }
                                                }

                                            } else {

                                                AppUtils.logCustomEvent(new CustomEvent("Book Downloaded")
                                                        .putCustomAttribute("Type", "Remote")
                                                        .putCustomAttribute("Open", "false")
                                                        .putCustomAttribute("Format", extension));

                                                // The tap action opens the book later; the request
                                                // code and FLAG_ONE_SHOT work as in the notifyOnly
                                                // branch.
                                                progressBuilder.setContentIntent(PendingIntent.getActivity(
                                                        getApplicationContext(), notificationID, openIntent,
                                                        PendingIntent.FLAG_ONE_SHOT));

                                                try {
                                                    // The bar is cleared again right before posting, so
                                                    // this post carries no progress bar even if
                                                    // onProgress set one in between.
                                                    progressBuilder.setProgress(0, 0, false);
                                                    lastUpdateTime = System.currentTimeMillis();
                                                    notificationManager.notify(notificationID, progressBuilder.build());
                                                } catch (Exception ignored) {
                                                }


                                                // Post the finished notification once more after a short delay
                                                try {
                                                    // This sleep blocks whichever thread delivers
                                                    // onComplete for one second.
                                                    Thread.sleep(1000);
                                                } catch (InterruptedException ex) {
                                                    // An interrupted sleep is only printed, and the
                                                    // second post still runs.
                                                    ex.printStackTrace();
                                                }
                                                try {
                                                    // The repost uses the same builder and id, so it
                                                    // replaces the first done notification with the same
                                                    // content and no bar.
                                                    progressBuilder.setProgress(0, 0, false);
                                                    lastUpdateTime = System.currentTimeMillis();
                                                    notificationManager.notify(notificationID, progressBuilder.build());
                                                } catch (Exception ignored) {
                                                }

                                            }
                                        } else {

                                            // The event records that no app can open this format.
                                            AppUtils.logCustomEvent(new CustomEvent("Book Downloaded")
                                                    .putCustomAttribute("Type", "Remote")
                                                    .putCustomAttribute("Open", "incompatible")
                                                    .putCustomAttribute("Format", extension));

                                            // The done notification is posted without a tap
                                            // action, followed by a toast.
                                            try {
                                                lastUpdateTime = System.currentTimeMillis();
                                                notificationManager.notify(notificationID, progressBuilder.build());
                                            } catch (Exception ignored) {
                                            }
                                            final String message = getString(R.string.snackbar_unknown_filetype);
                                            try {
                                                Handler handler = new Handler(Looper.getMainLooper());
                                                if (handler.getLooper() != null)
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(
                                                                    getApplicationContext(), message, Toast.LENGTH_LONG)
                                                                    .show();
                                                        }
                                                    });
                                            } catch (Exception ignored) {
                                            }

                                        }
                                    } else {
                                        // Send book to Kindle

                                        AppUtils.logCustomEvent(new CustomEvent("Book Downloaded")
                                                .putCustomAttribute("Type", "S2K")
                                                .putCustomAttribute("Open", "false"));


                                        // s2k books are not opened: they get an s2k done subtitle
                                        // and a tap action built by FormatUtils.
                                        progressBuilder.setSubText(
                                                getString(R.string.notification_download_done_s2k));

                                        // Open file if needed
                                        Intent openIntent = FormatUtils
                                                .createViewIntent(data.getStringExtra("localpath"));
                                        // setFlags replaces any flags that createViewIntent set
                                        // with NEW_TASK alone, which starting from the
                                        // notification's Service context needs.
                                        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                        // This branch skips the resolveActivity check made on the
                                        // plain path and attaches the intent as it is.
                                        progressBuilder.setContentIntent(PendingIntent.getActivity(
                                                getApplicationContext(), notificationID, openIntent,
                                                PendingIntent.FLAG_ONE_SHOT));
                                        try {
                                            lastUpdateTime = System.currentTimeMillis();
                                            notificationManager.notify(notificationID, progressBuilder.build());
                                        } catch (Exception ignored) {
                                        }
                                    }

                                    // Clean-up after a successful download, the same as in the
                                    // failure branch.
                                    pendingPaths.remove(data.getStringExtra("path"));
                                    if (pendingPaths.isEmpty()) {

                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            if (downloadNotified) {
                                                String summary = getResources().getString(R.string.notification_download_summary_done);
                                                downloadSummaryStyle.setSummaryText(summary);
                                                downloadSummaryStyle.addLine(summary);

                                                lastUpdateTime = System.currentTimeMillis();

                                                notificationManager.notify(0, downloadBuilder
                                                        .setContentTitle(summary)
                                                        .setStyle(downloadSummaryStyle)
                                                        .build());
                                            }
                                            if (s2kNotified) {
                                                String summary = getResources().getString(R.string.notification_s2k_summary_done);
                                                s2kSummaryStyle.setSummaryText(summary);
                                                s2kSummaryStyle.addLine(summary);

                                                lastUpdateTime = System.currentTimeMillis();

                                                notificationManager.notify(1, s2kBuilder
                                                        .setContentTitle(summary)
                                                        .setStyle(s2kSummaryStyle)
                                                        .build());
                                            }
                                        }

                                        // Running from the download callback, this stops the
                                        // service once every pending path, plain or s2k, has
                                        // finished.
                                        stopSelf();
                                    } else {

                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            if (downloadNotified) {
                                                String summary = getResources().getString(R.string.notification_download_summary_running, pendingPaths.size());
                                                downloadSummaryStyle.setSummaryText(summary);
                                                downloadSummaryStyle.addLine(summary);

                                                lastUpdateTime = System.currentTimeMillis();

                                                notificationManager.notify(0, downloadBuilder
                                                        .setContentTitle(summary)
                                                        .setStyle(downloadSummaryStyle)
                                                        .build());
                                            }
                                            if (s2kNotified) {
                                                // The s2k summary is refreshed whenever s2kNotified
                                                // is set, even when the book just finished was a
                                                // plain download.
                                                String summary = getResources().getString(R.string.notification_s2k_summary_running, pendingPaths.size());
                                                s2kSummaryStyle.setSummaryText(summary);
                                                s2kSummaryStyle.addLine(summary);

                                                lastUpdateTime = System.currentTimeMillis();

                                                notificationManager.notify(1, s2kBuilder
                                                        .setContentTitle(summary)
                                                        .setStyle(s2kSummaryStyle)
                                                        .build());
                                            }
                                        }

                                    }
                                }
                            }

                            // Scales the reported fraction onto the 1000-step bar. For example,
                            // 0.25 gives 250 and 1.3 is capped at 1000; the bar is updated on
                            // every call, but the notification only when the throttle allows.
                            @Override
                            public void onProgress(float percentage) {
                                progressBuilder.setProgress(maximum, Math.min(maximum, (int) (maximum * percentage)), false);
                                // Posts at most once every 200 ms across all tasks; calls in
                                // between only change the builder, and the next allowed post or
                                // the final post shows those changes.
                                if ((System.currentTimeMillis() - lastUpdateTime) > 200) {
                                    try {
                                        notificationManager.notify(notificationID, progressBuilder.build());
                                        // The time is updated only after a successful notify, so a
                                        // failed post leaves the next call free to try again.
                                        lastUpdateTime = System.currentTimeMillis();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        });

                // The download notification is posted after downloadFile returns, with whatever
                // state the builder has at that moment.
                try {
                    lastUpdateTime = System.currentTimeMillis();
                    notificationManager.notify(notificationID, progressBuilder.build());
                } catch (Exception ignored) {
                }
            }
            // Runs after both the notifyOnly branch and the download branch; a request without a
            // cover URL ends here without a large icon.
            if (data.getStringExtra("coverpath") != null) {
                try {
                    // Picasso's synchronous get is meant to run off the main thread, which holds
                    // here because doInBackground runs on a pool thread.
                    RequestCreator request = AppHolder.getPicasso()
                            .load(data.getStringExtra("coverpath"));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // 128 dp converted to pixels; for example, a density of 2.0 gives a
                        // 256-pixel square. centerInside keeps the cover's aspect inside that
                        // square.
                        int iconSize = (int) (128 * getResources().getDisplayMetrics().density);
                        request.resize(iconSize, iconSize)
                                .centerInside()
                                .transform(new TransparentSquareTransformation());
                    }
                    // Load failures arrive as IOException and are ignored, so the notification
                    // simply keeps going without a cover.
                    Bitmap bitmap = request.get();
                    // Skipped when the book was opened and its notification cancelled, because
                    // posting here would bring the cancelled notification back.
                    if (bitmap != null && !notificationCancelled) {
                        progressBuilder.setLargeIcon(bitmap);
                        try {
                            lastUpdateTime = System.currentTimeMillis();
                            // Posting at the same id replaces the book's notification, now showing
                            // the cover as its large icon.
                            notificationManager.notify(notificationID, progressBuilder.build());
                        } catch (Exception e) {
                        }
                    }
                } catch (IOException e) {
                    // Do nothing
                }
            }
            // The result type is Void, so nothing is handed to onPostExecute; all reporting is
            // done through notifications and toasts.
            return null;
        }

    }

}
