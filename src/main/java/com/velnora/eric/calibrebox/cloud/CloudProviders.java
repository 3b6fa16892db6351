/*
 * Holds process-wide, lazily created clients for the two cloud providers and an enabled flag for
 * each, persisted in the "settings" preferences as a comma-separated "providers" string.
 * restoreProviderSettings loads the flags at start-up, saveProviderEnabled updates one flag and
 * rewrites the string, and refreshAll asks each enabled provider for its folder list, reusing a
 * listing up to a minute old. Paths starting with "/drive/root:/" belong to the drive client, and
 * every other path, null included, belongs to the dropbox client.
 */
package com.velnora.eric.calibrebox.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.velnora.eric.calibrebox.R;
import com.velnora.eric.calibrebox.cloud.dropbox.DropboxHandler;
import com.velnora.eric.calibrebox.cloud.dropbox.CachingListFolderTask;
import com.velnora.eric.calibrebox.cloud.dropbox.DropboxRequestHandler;
import com.velnora.eric.calibrebox.onedrive.OneDriveCoverHandler;
import com.velnora.eric.calibrebox.onedrive.OneDriveStore;
import com.velnora.eric.calibrebox.onedrive.ListFoldersCallback;
import com.velnora.eric.calibrebox.util.AppHolder;

import java.lang.ref.WeakReference;

public final class CloudProviders
{
  private static DropboxHandler dropboxClient;
  private static OneDriveCoverHandler driveCache;
  private static OneDriveStore driveClient;
  private static DropboxRequestHandler dropboxCache;
  /**
   * Index 0 is the "dropbox" flag and index 1 the "drive" flag; both start false until
   * restoreProviderSettings runs.
   */
  private static boolean[] providerEnabled = { false, false };
  
  public static void saveProviderEnabled(String provider, boolean enabled, Context context)
  {
    // A null context returns before anything is changed, so the in-memory flag stays as it was
    // too.
    if (context == null) {
      return;
    }
    updateProviderFlag(provider, enabled);
    String prefix;
    if (providerEnabled[0]) {
      prefix = "dropbox,";
    } else {
      prefix = "";
    }
    // Examples: both enabled gives "dropbox,drive", only dropbox gives "dropbox,", only drive
    // gives "drive", and neither gives an empty string.
    String providers = providerEnabled[1] ? prefix + "drive" : prefix;
    context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("providers", providers).apply();
  }
  
  public static boolean isProviderEnabled(String provider)
  {
    int i = -1;
    // The name is matched by hash code and then by equals; any name other than "dropbox" or
    // "drive" returns false.
    switch (provider.hashCode())
    {
    default: 
      break;
    case 1925723260: 
      if (provider.equals("dropbox")) {
        i = 0;
      }
      break;
    case 95852938: 
      if (provider.equals("drive")) {
        i = 1;
      }
      break;
    }
    switch (i)
    {
    case 0: 
      return providerEnabled[0];
    case 1: 
      return providerEnabled[1];
    default: 
      return false;
    }
  }
  
  private static void updateProviderFlag(String provider, boolean enabled)
  {
    int i = -1;
    switch (provider.hashCode())
    {
    default: 
      break;
    case 1925723260: 
      if (provider.equals("dropbox")) {
        i = 0;
      }
      break;
    case 95852938: 
      if (provider.equals("drive")) {
        i = 1;
      }
      break;
    }
    // An unknown name changes no flag.
    switch (i)
    {
    case 0: 
      providerEnabled[0] = enabled;
      return;
    case 1: 
      providerEnabled[1] = enabled;
      return;
    default: 
      return;
    }
  }
  
  public static void restoreProviderSettings(Context context)
  {
    // An empty or missing value splits into one empty name, which matches neither provider, so no
    // flag is set. A trailing comma, as in "dropbox,", adds no element because split drops
    // trailing empty strings. This method only sets flags to true and never clears one.
    String[] providers = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("providers", "").split(",");
    for (String provider : providers) {
      updateProviderFlag(provider, true);
    }
  }
  
  public static void refreshAll(final CloudStorage.ListCallback callback)
  {
    // onComplete is called immediately for each enabled provider, before any listing is ready
    // (a cached listing answers at once). With both providers enabled it is called twice.
    if (providerEnabled[1])
    {
      callback.onComplete();
    }
    if (providerEnabled[0])
    {
      callback.onComplete();
      getDropboxClient().whenReady(new CloudStorage.ReadyCallback()
      {
        @Override
        public final void onReady()
        {
          DropboxHandler dropbox = CloudProviders.getDropboxClient();
          // A listing younger than a minute is handed out again.
          if (dropbox.cachedFolders != null)
          {
            if (System.currentTimeMillis() - dropbox.listCachedAt < 60000L)
            {
              callback.onResult(dropbox.cachedFolders);
              return;
            }
            // A stale listing is dropped so the request below replaces it.
            dropbox.cachedFolders = null;
          }
          WeakReference<CloudStorage.ListCallback> reference = new WeakReference<>(callback);
          new CachingListFolderTask(dropbox, reference).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "metadata.db" });
        }
      });
    }
    if (providerEnabled[1])
    {
      getDriveClient().whenReady(new CloudStorage.ReadyCallback()
      {
        @Override
        public final void onReady()
        {
          OneDriveStore drive = CloudProviders.getDriveClient();
          // A listing younger than a minute is handed out again.
          if (drive.metadataFolders != null)
          {
            if (System.currentTimeMillis() - drive.folderCacheTime < 60000L)
            {
              callback.onResult(drive.metadataFolders);
              return;
            }
            drive.metadataFolders = null;
          }
          WeakReference<CloudStorage.ListCallback> reference = new WeakReference<>(callback);
          // Searches the drive root for "metadata.db", asking only for the file, name and
          // parentReference fields; ListFoldersCallback receives the response.
          drive.client.getDrive().getRoot().getSearch("metadata.db").buildRequest().select("file,name,parentReference").get(new ListFoldersCallback(drive, reference));
        }
      });
    }
  }
  
  public static void cancelAll()
  {
    // Only a client that already exists is cancelled; this never creates one and never touches the
    // drive client.
    DropboxHandler handler = dropboxClient;
    if (handler != null) {
      handler.cancelWhenReady();
    }
  }
  
  public static CloudStorage getClient(String path)
  {
    if (path == null) {
      return getDropboxClient();
    }
    if (path.startsWith("/drive/root:/")) {
      return getDriveClient();
    }
    return getDropboxClient();
  }
  
  public static String providerNameFor(String path)
  {
    if (path == null) {
      return "dropbox";
    }
    if (path.startsWith("/drive/root:/")) {
      return "drive";
    }
    return "dropbox";
  }
  
  public static int iconFor(String path)
  {
    if (path == null) {
      return R.drawable.ic_dropbox_grey600_24dp;
    }
    if (path.startsWith("/drive/root:/")) {
      return R.drawable.ic_onedrive_grey600_24dp;
    }
    return R.drawable.ic_dropbox_grey600_24dp;
  }
  
  public static DropboxRequestHandler getDropboxCache()
  {
    if (dropboxCache == null) {
      dropboxCache = new DropboxRequestHandler(AppHolder.getContext());
    }
    return dropboxCache;
  }
  
  public static DropboxHandler getDropboxClient()
  {
    if (dropboxClient == null)
    {
      dropboxClient = new DropboxHandler(AppHolder.getContext());
      // Only a client first created through this method has its session restored. If
      // ensureDropboxClient created the client first, this returns it without calling
      // restoreSession.
      dropboxClient.restoreSession();
    }
    return dropboxClient;
  }
  
  public static DropboxHandler ensureDropboxClient()
  {
    if (dropboxClient == null) {
      dropboxClient = new DropboxHandler(AppHolder.getContext());
    }
    return dropboxClient;
  }
  
  public static DropboxHandler peekDropboxClient()
  {
    // Returns null when no client has been created yet.
    return dropboxClient;
  }
  
  public static OneDriveCoverHandler getDriveCache()
  {
    if (driveCache == null) {
      driveCache = new OneDriveCoverHandler(AppHolder.getContext());
    }
    return driveCache;
  }
  
  public static OneDriveStore getDriveClient()
  {
    if (driveClient == null)
    {
      driveClient = new OneDriveStore(AppHolder.getContext());
      // login is called only when the client is first created here.
      driveClient.login();
    }
    return driveClient;
  }
  
  public static OneDriveStore peekDriveClient()
  {
    return driveClient;
  }
}
