/*
 * Declares the operations shared by the dropbox and drive clients and the callback types that
 * carry their results. CloudProviders returns an implementation from getClient and starts folder
 * listing only through whenReady.
 */
package com.velnora.eric.calibrebox.cloud;

import java.util.List;

public abstract interface CloudStorage
{
  public abstract void clearCovers(CloudStorage.DoneCallback callback);
  
  public abstract void checkVersion(String path, String version, CloudStorage.BooleanCallback callback);
  
  public abstract void cancelWhenReady();
  
  public abstract void removeCovers(String path);
  
  public abstract void getSharedLink(String path, CloudStorage.StringCallback callback);
  
  public abstract String getLargeCoverUri(String path);
  
  public abstract String getTinyCoverUri(String path);
  
  public abstract String getCoverUri(String path);
  
  public abstract void downloadFile(String source, String target, CloudStorage.ProgressCallback callback);
  
  public abstract void whenReady(CloudStorage.ReadyCallback callback);
  
  public abstract interface DoneCallback
  {
    public abstract void onComplete();
  }
  
  /**
   * CloudProviders.refreshAll calls onComplete once per enabled provider before any listing, then
   * calls onResult with a list of paths, which may be a cached one.
   */
  public abstract interface ListCallback
  {
    public abstract void onComplete();
    
    public abstract void onResult(List<String> paths);
  }
  
  public abstract interface StringCallback
  {
    public abstract void onResult(String result);
  }
  
  public abstract interface ProgressCallback
  {
    public abstract void onProgress(float progress);
    
    public abstract void onComplete(String result);
  }
  
  public abstract interface BooleanCallback
  {
    public abstract void onResult(boolean result);
  }
  
  /**
   * refreshAll starts each provider's listing from inside onReady.
   */
  public abstract interface ReadyCallback
  {
    public abstract void onReady();
  }
}
