/*
 * Connects the app to a Dropbox account and serves the CloudStorage operations through it.
 * restoreSession and finishLogin build the client from a stored or freshly returned access token,
 * mark the handler connected and call any listener registered through whenReady. logout revokes
 * the token in the background and then falls back to restoreSession. Downloads, hash checks,
 * shared links and folder searches each run as an AsyncTask on the thread pool, get the client
 * through CloudProviders.ensureDropboxClient and report on onPostExecute. openStream fetches JPEG
 * thumbnails for the cover loader, whose URIs the cover methods build.
 */
package com.velnora.eric.calibrebox.cloud.dropbox;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.LoginEvent;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetThumbnailBuilder;
import com.dropbox.core.v2.files.SearchBuilder;
import com.dropbox.core.v2.files.SearchMatch;
import com.dropbox.core.v2.files.SearchMode;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.cloud.CloudStorage;
import com.velnora.eric.calibrebox.util.AppSettings;
import com.velnora.eric.calibrebox.util.AppUtils;
import com.velnora.eric.calibrebox.util.ProgressSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import localcloud.DropboxFolderRequestor;

public final class DropboxHandler implements CloudStorage {
    public final SharedPreferences prefs;
    public final Context appContext;
    /**
     * Set true by restoreSession and finishLogin once a client exists, cleared by logout; isReady
     * needs it together with a non-null session.
     */
    public boolean connected = false;
    /**
     * Held until a login completes; restoreSession and finishLogin call it but leave it set, while
     * whenReady clears it only after an immediate call.
     */
    public CloudStorage.ReadyCallback loginListener = null;

    /**
     * Written by initClient and nulled by logout and by the background close tasks once they
     * finish.
     */
    public DbxRequestConfig requestConfig;
    public DbxClientV2 session;

    /**
     * Filled by CachingListFolderTask with folder paths ending in "/", timestamped in
     * listCachedAt, and dropped by logout.
     */
    public List<String> cachedFolders;
    public long listCachedAt;

    public DropboxHandler(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("DropboxHandler", Context.MODE_PRIVATE);
    }

    /**
     * Does nothing once connected. With no stored token it starts the OAuth flow and returns,
     * leaving finishLogin to complete the login later.
     */
    public final void restoreSession() {
        if (connected) return;
        String accessToken = prefs.getString("accessToken", "none");
        if ("none".equals(accessToken)) {
            Auth.startOAuth2Authentication(appContext, "YOUR_DROPBOX_APP_KEY");
            return;
        }
        // A stored "demo" token is swapped for a fixed token before the client is built.
        if ("demo".equals(accessToken))
            accessToken = "YOUR_DROPBOX_DEMO_ACCESS_TOKEN";
        initClient(accessToken);
        if (loginListener != null)
            loginListener.onReady();
        // connected is set only after the listener runs, so a whenReady call made inside onReady
        // sees the handler as not ready and stores its callback.
        connected = true;
    }

    private void initClient(String accessToken) {
        // Every call replaces both requestConfig and session. The previous session is not closed here.
        requestConfig = DbxRequestConfig.newBuilder("CalibreBoxApp/56")
                .withAutoRetryEnabled()
                .withHttpRequestor(DropboxFolderRequestor.fromSetting())
                .withUserLocaleFrom(Locale.getDefault())
                .build();
        session = new DbxClientV2(requestConfig, accessToken);
    }

    private boolean isReady() {
        return connected && session != null;
    }

    @Override
    public final void whenReady(CloudStorage.ReadyCallback readyCallback) {
        loginListener = readyCallback;
        // If the handler is not yet ready, the callback stays stored until restoreSession or
        // finishLogin calls it.
        if (isReady()) {
            readyCallback.onReady();
            loginListener = null;
        }
    }

    @Override
    public final void cancelWhenReady() {
        loginListener = null;
    }

    @Override
    public final String getCoverUri(String path) {
        // The path is joined without a separator, so it must already end in "/", as folder paths
        // from ListFolderTask do: "/Books/Calibre/" gives "dropbox:/Books/Calibre/cover.jpg".
        // DropboxRequestHandler strips the prefix to get the Dropbox path back.
        return "dropbox:" + path + "cover.jpg";
    }

    @Override
    public final String getTinyCoverUri(String path) {
        return "dropboxtiny:" + path + "cover.jpg";
    }

    @Override
    public final String getLargeCoverUri(String path) {
        return "dropboxlarge:" + path + "cover.jpg";
    }

    @Override
    public final void clearCovers(DoneCallback doneCallback) {
        CloudProviders.getDropboxCache().clearAsync(doneCallback);
    }

    @Override
    public final void removeCovers(String path) {
        CloudProviders.getDropboxCache().evictCovers(path);
    }

    @SuppressLint("StaticFieldLeak")
    public final void logout() {
        connected = false;
        cachedFolders = null;
        // Under a monkey test only the in-memory client is dropped; the stored token stays, so the
        // restoreSession call below rebuilds the client from it.
        if (ActivityManager.isUserAMonkey()) {
            session = null;
            requestConfig = null;
        }
        else {
            // Storing "none" makes the closing restoreSession start a new OAuth sign-in instead of
            // reusing the token.
            prefs.edit().putString("accessToken", "none").apply();
            CloudProviders.saveProviderEnabled("dropbox", false, appContext);
            // The current session is handed to the task before the fields are nulled below, so
            // revocation still reaches the right client while the handler reads as not ready at
            // once.
            if (session != null)
                new AsyncTask<DbxClientV2, Void, Void>() {
                    @Override
                    protected final Void doInBackground(DbxClientV2... params) {
                        return closeSession(params);
                    }
                    @Override
                    protected final void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        session = null;
                        requestConfig = null;
                    }
                }.execute(session);
            session = null;
            requestConfig = null;
        }
        restoreSession();
    }

    /**
     * Only DbxException exceptions are caught and printed, so a failed close does not interrupt logout.
     * Always returns null.
     */
    private static Void closeSession(DbxClientV2[] params) {
        try {
            params[0].auth().tokenRevoke();
        } catch (DbxException e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void finishLogin() {
        // When the SDK returns no token, for example after a cancelled sign-in, the handler's
        // state is left as it was.
        String accessToken = Auth.getOAuth2Token();
        // The SDK keeps the returned login until the next sign-in: taken once, so that a later
        // resume can't link Dropbox again after an unlink.
        AuthActivity.result = null;
        if (accessToken != null) {
            prefs.edit().putString("accessToken", accessToken).apply();
            initClient(accessToken);
            connected = true;
            CloudProviders.saveProviderEnabled("dropbox", connected, appContext);
            if (loginListener != null)
                loginListener.onReady();
            if (AppSettings.analyticsEnabled)
                AppUtils.logLoginEvent(new LoginEvent()
                        .putMethod("Dropbox")
                        .putSuccess(connected));

        }
    }

    /**
     * Any failure, including a null session before login, yields null; DropboxRequestHandler then
     * falls back to whatever cover size is on disk.
     */
    final InputStream openStream(String path, ThumbnailSize size) {
        try {
            GetThumbnailBuilder thumbnailBuilder = session.files().getThumbnailBuilder(path);
            thumbnailBuilder.withFormat(ThumbnailFormat.JPEG);
            thumbnailBuilder.withSize(size);
            return thumbnailBuilder.start().getInputStream();
        } catch (Exception ignored) {
            return null;
        }
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public final void downloadFile(String filePath, final String dbPath, final CloudStorage.ProgressCallback progCallback) {
        // onComplete receives the value doInBackground returns, which is the downloaded file's
        // content hash, or null if the download failed.
        new DownloadTask() {
            boolean done = false;
            float lastProgress = 0;
            final Object lock = new Object();
            @Override
            protected void onProgressUpdate(Float[] prog) {
                synchronized (lock) {
                    // Progress is reported only after it rises by more than 1% since the last
                    // report: after 0.0, a 0.005 update is dropped and 0.012 is passed on. The
                    // done flag blocks any update arriving after completion.
                    if (!done && prog[0] - lastProgress > 0.01f) {
                        lastProgress = prog[0];
                        progCallback.onProgress(prog[0]);
                    }
                }
            }
            @Override
            protected void onPostExecute(String path) {
                synchronized (lock) {
                    done = true;
                    progCallback.onComplete(path);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath, dbPath);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public final void checkVersion(String path, String sha256hash, final CloudStorage.BooleanCallback booleanCallback) {
        new HashCompareTask() {
            @Override
            protected void onPostExecute(Boolean exists) {
                booleanCallback.onResult(exists);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, sha256hash);
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public final void getSharedLink(String dbPath, final CloudStorage.StringCallback uriCallback) {
        new SharedLinkTask() {
            @Override
            protected void onPostExecute(String sharedUrl) {
                uriCallback.onResult(sharedUrl);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dbPath);
    }

    /**
     * Answers checkVersion: false only when the first revision's hash was read and differs from
     * the given one; equal hashes and every failure give true.
     */
    static class HashCompareTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(String... params) {
            return compareHash(params);
        }

        private static Boolean compareHash(String[] params) {
            try {
                // Compares the content hash of the first returned entry with the given hash. An
                // empty result, a missing client or any other error yields true.
                return ((FileMetadata) CloudProviders.ensureDropboxClient().session.files().listRevisions(params[0])
                        .getEntries()
                        .get(0))
                        .getContentHash()
                        .equals(params[1]);
            } catch (Throwable t) { return true; }
        }
    }

    /**
     * params[0] is the folder searched and params[1] the query; the result is a list of Calibre
     * library folders, or null after any error.
     */
    static class ListFolderTask extends AsyncTask<String, Void, List<String>> {
        @Override
        protected final List<String> doInBackground(String... params) {
            return listFolders(params);
        }

        private static List<String> listFolders(String[] params) {
            try {
                DbxUserFilesRequests filesClient = CloudProviders.ensureDropboxClient().session.files();
                SearchBuilder searchBuilder = filesClient.searchBuilder(params[0], params[1]);
                searchBuilder.withMode(SearchMode.FILENAME);
                // At most 50 matches are read, so libraries beyond the first 50 hits are not
                // listed.
                searchBuilder.withMaxResults(50L);
                List<SearchMatch> files = searchBuilder.start().getMatches();
                List<String> bookDirs = new ArrayList<>(files.size());
                for (SearchMatch match : files) {
                    String name = match.getMetadata().getPathDisplay();
                    String[] parts = name.split("/");
                    // Only entries named exactly metadata.db count, and each is turned into its
                    // parent folder with a trailing slash: "/Books/Calibre/metadata.db" (26 chars)
                    // is cut at 26-1-11=14 to "/Books/Calibre", then "/" is added.
                    if (parts[parts.length - 1].equals("metadata.db")) {
                        bookDirs.add(name.substring(0, name.length()-1 - "metadata.db".length()) + "/");
                    }
                }
                return bookDirs;
            } catch (Throwable t) {
                Crashlytics.logException(t);
                t.printStackTrace();
                return null;
            }
        }
    }

    static class DownloadTask extends AsyncTask<String, Float, String> {

        @Override
        protected final String doInBackground(String... params) {
            // Sends 0 first; the listener in downloadFile drops it because it is not more than 1%
            // above its starting value.
            publishProgress(0f);
            String contentHash = null;
            DbxDownloader<FileMetadata> response = null;
            BufferedSink sink = null;
            BufferedSource source = null;
            try {
                response = CloudProviders.ensureDropboxClient().session.files().download(params[0]);
                sink = Okio.buffer(Okio.sink(new File(params[1])));
                source = Okio.buffer(Okio.source(response.getInputStream()));
                final long size = response.getResult().getSize();
                // Aims for about 200 progress updates with at least 1024 bytes between them: a
                // 10,485,760-byte file gives a step of 52,428, a 100 KB file gives 1024.
                final int step = Math.max(1024, (int) (size / 200));
                sink.writeAll(new ProgressSource(source, new ProgressSource.ProgressListener() {
                    private long written = 0;
                    private long nextStep = step;

                    @Override
                    public final void onBytesRead(long bytesRead) {
                        written += bytesRead;
                        // nextStep grows by one step per read, so a single large read crosses at
                        // most one threshold and reports once.
                        if (written > nextStep) {
                            nextStep += step;
                            publishProgress((float) ((double) written / (double) size));
                        }
                    }
                }));
                // The hash is taken only after every byte has been written; any earlier exception
                // leaves it null.
                contentHash = response.getResult().getContentHash();
                publishProgress(1f);
            } catch (Throwable t) {
                Crashlytics.logException(t);
                t.printStackTrace();
            } finally {
                // Cleanup runs on success and failure alike; a failed flush or close is only
                // printed, so a hash already read is still returned.
                if (sink != null)
                    try {
                        sink.flush();
                        sink.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if (source != null)
                    try {
                        source.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if (response != null)
                    response.close();
            }
            return contentHash;
        }
    }

    static class SharedLinkTask extends AsyncTask<String, Void, String> {
        @Override
        protected final String doInBackground(String... params) {
            return fetchLink(params);
        }

        private static String fetchLink(String[] params) {
            try {
                return CloudProviders.ensureDropboxClient().session.sharing()
                        .createSharedLink(params[0])
                        .getUrl();
            } catch (Throwable t) {
                t.printStackTrace();
                return null;
            }
        }
    }
}
