package com.velnora.eric.calibrebox.cloud;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.jakewharton.disklrucache.DiskLruCache;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Disk bitmap cache that is opened on a background thread. Readers wait on lock while initializing
 * is true. Writes are skipped while diskCache is null.
 */
public abstract class DiskBitmapCache
  extends RequestHandler
{
  protected DiskLruCache diskCache;
  protected boolean initializing = true;
  protected final Object lock = new Object();
  final String cachePath;
  
  protected DiskBitmapCache(String path)
  {
    cachePath = path;
    new OpenCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { new File(path) });
  }
  
  protected static Bitmap decodeBitmap(InputStream stream)
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. For example, a 600×900 bitmap
    // takes 1,080,000 bytes instead of 2,160,000. Dithering softens the banding this causes.
    options.inPreferQualityOverSpeed = true;
    options.inPreferredConfig = Bitmap.Config.RGB_565;
    options.inDither = true;
    return BitmapFactory.decodeStream(stream, null, options);
  }
  
  protected final void storeBitmap(String key, Bitmap bitmap)
  {
    if (bitmap == null) {
      return;
    }
    synchronized (lock)
    {
      try
      {
        if (diskCache != null)
        {
          // An entry that already exists for the key is kept, and the bitmap is not written again.
          DiskLruCache.Snapshot existing = diskCache.get(key);
          if (existing != null) {
            existing.close();
            return;
          }
          DiskLruCache.Editor editor = diskCache.edit(key);
          OutputStream stream = editor.newOutputStream(0);
          // Stored as WEBP at quality 35. If compress returns false, the stream is closed and
          // the edit is aborted instead of committed.
          if (bitmap.compress(Bitmap.CompressFormat.WEBP, 35, stream))
          {
            stream.close();
            // Commit the edit; an edit with write errors is discarded and its entry removed.
            editor.commit();
            return;
          }
          stream.close();
          editor.abort();
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  protected final Bitmap loadBitmap(String key)
  {
    synchronized (lock)
    {
      // Waiting in a loop covers spurious wakeups and interrupts. The loop exits only once
      // openCache has cleared initializing.
      while (initializing) {
        try
        {
          lock.wait();
        }
        catch (InterruptedException e) {}
      }
      // No result is returned while opening has produced no cache.
      if (diskCache == null) {
        return null;
      }
      try
      {
        DiskLruCache.Snapshot snapshot = diskCache.get(key);
        if (snapshot == null) {
          return null;
        }
        InputStream stream = snapshot.getInputStream(0);
        Bitmap bitmap = decodeBitmap(stream);
        stream.close();
        return bitmap;
      }
      catch (IOException e)
      {
        return null;
      }
    }
  }
  
  /**
   * initializing is set first so loadBitmap blocks from here on. The order is: delete the cache,
   * then the callback, then reopen from cachePath.
   */
  public final void clearAsync(final CloudStorage.DoneCallback callback)
  {
    initializing = true;
    new FlushCacheTask()
    {
      @Override
      protected final void onPostExecute(Object result)
      {
        if (callback != null) {
          callback.onComplete();
        }
        new OpenCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { new File(cachePath) });
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
  }
  
  protected class FlushCacheTask
    extends AsyncTask
  {
    protected FlushCacheTask() {}
    
    @Override
    protected Object doInBackground(Object[] params)
    {
      return flushCache();
    }
    
    private Void flushCache()
    {
      synchronized (lock)
      {
        try
        {
          // No cache is open before the first open has finished, or after an open failed.
          if (diskCache != null) {
            diskCache.delete();
          }
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        return null;
      }
    }
  }
  
  protected final class OpenCacheTask
    extends AsyncTask
  {
    protected OpenCacheTask() {}
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      return openCache((File[])params);
    }
    
    private Void openCache(File... files)
    {
      synchronized (lock)
      {
        try
        {
          File file = files[0];
          diskCache = DiskLruCache.open(file, 1, 1, 50L * 1024 * 1024);
          initializing = false;
          lock.notifyAll();
          return null;
        }
        catch (Exception e) {
          // A failed open leaves no cache, and the waiters are woken all the same.
          diskCache = null;
          initializing = false;
          lock.notifyAll();
        }
      }
      return null;
    }
  }
}
