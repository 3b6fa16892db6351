/*
 * Connects the app to OneDrive through the OneDrive SDK: it logs in, queues ReadyCallbacks until
 * the login succeeds, builds cover URIs for OneDriveCoverHandler, downloads files and checks their
 * versions. loggedIn, client and loginListeners are the shared state; the callback classes in this
 * package clear client and call login again. Drive paths arrive with a "/drive/root:" prefix that
 * is stripped before each item lookup. A file's version is the hex string of its last-modified
 * time in milliseconds, produced by the download and compared by checkVersion.
 */
package com.velnora.eric.calibrebox.onedrive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.answers.LoginEvent;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.extensions.Permission;
import com.onedrive.sdk.extensions.Thumbnail;
import com.onedrive.sdk.extensions.ThumbnailSet;
import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.cloud.CloudStorage;
import com.velnora.eric.calibrebox.util.AppHolder;
import com.velnora.eric.calibrebox.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class OneDriveStore implements CloudStorage {

	private final IClientConfig clientConfig;
	public IOneDriveClient client;
	/**
	 * Set only by a successful login; reset() clears it before logging out.
	 */
	public boolean loggedIn = false;
	public long folderCacheTime;
	public List<String> metadataFolders;

	/**
	 * Callbacks waiting for login; null when none are queued.
	 */
	ArrayList<ReadyCallback> loginListeners;

	public OneDriveStore(Context context) {
		OneDriveAuthenticator auth = new OneDriveAuthenticator(context, "YOUR_ONEDRIVE_CLIENT_ID");
		this.clientConfig = DefaultClientConfig.createWithAuthenticator(auth);
	}

	/**
	 * "\A" anchors at the start, e.g. "/drive/root:/Books/Calibre" becomes "/Books/Calibre"; a
	 * path without that prefix is returned unchanged.
	 */
	private static String stripRootPrefix(String path) {
		return path.replaceFirst("\\A/drive/root:", "");
	}

	/**
	 * Does nothing while logged in or while a client exists, so a second call before the first
	 * login finishes does not start another.
	 */
	public final void login() {
		if (loggedIn)
			return;
		Log.i("Onedrive", "init");
		if (client != null)
			return;
		new OneDriveClient.Builder().fromConfig(clientConfig).loginAndBuildClient(AppHolder.getCompatActivity(), new ICallback<IOneDriveClient>() {
			@Override
			public final void success(IOneDriveClient result) {
				client = result;
				loggedIn = true;
				CloudProviders.saveProviderEnabled("drive", true, AppHolder.getContext());
				AppUtils.logLoginEvent(new LoginEvent().putMethod("Onedrive").putSuccess(true));
				// Each queued listener is called once and the queue is dropped, so later listeners
				// must be added again through whenReady.
				if (loginListeners != null) {
					for (ReadyCallback listener : loginListeners) {
						listener.onReady();
					}
					loginListeners = null;
				}
			}

			@Override
			public final void failure(ClientException exception) {
				Log.e("Onedrive", "login error");
				AppUtils.logLoginEvent(new LoginEvent().putMethod("Onedrive").putSuccess(false));
				CloudProviders.saveProviderEnabled("drive", false, AppHolder.getContext());
				exception.printStackTrace();
			}
		});
	}

	/**
	 * Drops the cached folder listing, then either logs in afresh or logs out first; in both
	 * logout outcomes client is nulled before login(), which would otherwise return at once.
	 */
	public final void reset() {
		metadataFolders = null;
		if (!loggedIn) {
			CloudProviders.saveProviderEnabled("drive", false, AppHolder.getContext());
			login();
		} else {
			loggedIn = false;
			client.getAuthenticator().logout(new ICallback<Void>() {
				@Override
				public final void failure(ClientException exception) {
					client = null;
					login();
				}

				@Override
				public final void success(Void result) {
					client = null;
					CloudProviders.saveProviderEnabled("drive", false, AppHolder.getContext());
					login();
				}
			});
		}
	}

	@Override
	public final void whenReady(final ReadyCallback callback) {
		// Before login the callback is queued and only runs after a later successful login.
		if (loggedIn) {
			callback.onReady();
		} else {
			if (loginListeners == null) {
				loginListeners = new ArrayList<>(2);
			}
			loginListeners.add(callback);
		}
	}

	@Override
	public final void cancelWhenReady() {
		// Drops every queued callback, not only the caller's own.
		loginListeners = null;
	}

	@Override
	public final String getCoverUri(String path) {
		return "onedrive:" + path + "cover.jpg";
	}

	@Override
	public final String getTinyCoverUri(String path) {
		return "onedrivetiny:" + path + "cover.jpg";
	}

	@Override
	public final String getLargeCoverUri(String path) {
		return "onedrivelarge:" + path + "cover.jpg";
	}

	@Override
	public final void clearCovers(DoneCallback callback) {
		CloudProviders.getDriveCache().clearAsync(callback);
	}

	@Override
	public final void removeCovers(String path) {
		CloudProviders.getDriveCache().removeCover(path);
	}

	/**
	 * The task's doInBackground casts its parameters to String[], so the path is stripped here
	 * before the task sees it.
	 */
	@Override
	@SuppressLint("StaticFieldLeak")
	public final void downloadFile(String path, String localFile, ProgressCallback callback) {
		// doInBackground casts its parameters to String[]
		new DownloadTask(this, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[]{stripRootPrefix(path), localFile});
	}

	final InputStream openCoverStream(String path, String scheme) {
		ThumbnailSet thumbnails;
		try {
			// Any error, including an empty thumbnail page, yields null so the cover handler can
			// give up on the request.
			thumbnails = client.getDrive().getRoot().getItemWithPath(stripRootPrefix(path)).getThumbnails().buildRequest().get().getCurrentPage().get(0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Fall back to the next available thumbnail when the requested one is missing
		Thumbnail thumbnail;
		switch (scheme) {
			case "onedrivetiny:":
				thumbnail = thumbnails.small;
				break;
			// With no large thumbnail this case falls through to medium and then small.
			case "onedrivelarge:":
				thumbnail = thumbnails.large;
				if (thumbnail != null) {
					break;
				}
			case "onedrive:":
			default:
				thumbnail = thumbnails.medium;
				if (thumbnail == null) {
					thumbnail = thumbnails.small;
				}
				break;
		}
		if (thumbnail == null) {
			return null;
		}
		try {
			return new URL(thumbnail.url).openStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public final void checkVersion(String path, final String version, final BooleanCallback callback) {
		// Only lastModifiedDateTime is requested. A missing date or a failed request reports true,
		// which treats the file as up to date. Example: a time of 255 ms gives "ff", matching a
		// version of "ff".
		client.getDrive().getRoot().getItemWithPath(stripRootPrefix(path)).buildRequest().select("lastModifiedDateTime").get(new ICallback<Item>() {
			@Override
			public final void success(Item item) {
				if (item.lastModifiedDateTime != null) {
					String hexString = Long.toHexString(item.lastModifiedDateTime.getTimeInMillis());
					callback.onResult(hexString.equals(version));
					return;
				}
				callback.onResult(true);
			}

			@Override
			public final void failure(ClientException exception) {
				callback.onResult(true);
			}
		});
	}

	@Override
	public final void getSharedLink(String path, final StringCallback callback) {
		// Creates a "view" link; on failure the callback gets null.
		client.getDrive().getRoot().getItemWithPath(stripRootPrefix(path)).getCreateLink("view").buildRequest().post(new ICallback<Permission>() {
			@Override
			public final void success(Permission permission) {
				callback.onResult(permission.link.webUrl);
			}

			@Override
			public final void failure(ClientException exception) {
				callback.onResult(null);
			}
		});
	}

	class FileDownloadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			// Runs on the pool thread; returns the version hex string, or null when the download
			// fails.
			return download((String[]) params);
		}

		private String download(String... strings) {
			InputStream inputStream = null;
			OutputStream out = null;
			publishProgress(new Float[]{0f});
			try {
				Item item = client.getDrive().getRoot().getItemWithPath(strings[0]).buildRequest().select("lastModifiedDateTime,size").get();
				// Without a modification time no version can be given, so nothing is downloaded.
				if (item.lastModifiedDateTime == null)
					return null;
				String hexString = Long.toHexString(item.lastModifiedDateTime.getTimeInMillis());
				long size = item.size;
				long totalRead = 0;
				byte[] buffer = new byte[1024];
				out = new FileOutputStream(strings[1]);
				inputStream = client.getDrive().getRoot().getItemWithPath(strings[0]).getContent().buildRequest().get();
				while (true) {
					int read = inputStream.read(buffer);
					if (read == -1) {
						break;
					}
					totalRead += read;
					out.write(buffer, 0, read);
					// Progress is the fraction read so far, e.g. 512 of 2048 bytes gives 0.25.
					publishProgress(new Float[]{(float) ((double) totalRead / (double) size)});
				}
				return hexString;
			} catch (Throwable e) {
				e.printStackTrace();
				if (out != null) {
					try {
						out.close();
					} catch (IOException e2) {
					}
				}
				// On any error the partial local file is deleted and null is returned.
				new File(strings[1]).delete();
				return null;
			} finally {
				if (out != null) {
					try {
						out.flush();
						out.close();
					} catch (IOException e5) {
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e6) {
					}
				}
			}
		}
	}
}
