/*
 * Serves book covers to Picasso for the onedrive, onedrivetiny and onedrivelarge URI schemes. A
 * request is looked up first in the disk cache under a key made from the full URI. On a miss it is
 * fetched as a thumbnail through the current OneDriveStore and written back to the cache.
 * removeCover deletes all three size variants of one cover.
 */
package com.velnora.eric.calibrebox.onedrive;

import android.content.Context;
import android.graphics.Bitmap;

import com.velnora.eric.calibrebox.cloud.CloudProviders;
import com.velnora.eric.calibrebox.cloud.DiskBitmapCache;
import com.velnora.eric.calibrebox.util.FileNames;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class OneDriveCoverHandler extends DiskBitmapCache {

	public OneDriveCoverHandler(Context context) {
		super(context.getCacheDir().getPath() + File.separator + "covers_od");
	}

	@Override
	public boolean canHandleRequest(Request request) {
		String scheme = request.uri.getScheme();
		// getScheme() has no colon, so "onedrive" is matched as a prefix of "onedrive:"; a request
		// whose scheme is "onedrivetiny" also passes the first test.
		return "onedrive:".startsWith(scheme) || "onedrivetiny:".startsWith(scheme) || "onedrivelarge:".startsWith(scheme);
	}

	@Override
	public RequestHandler.Result load(Request request, int policy) throws IOException {
		Bitmap bitmap;
		InputStream stream;
		// The same key is rebuilt in removeCover from scheme prefix plus path, so the two must
		// stay in step.
		String key = FileNames.fileNameFor(request.uri.toString());
		if (NetworkPolicy.shouldReadFromDiskCache(policy)) {
			Bitmap cached = loadBitmap(key);
			if (cached != null) {
				return new RequestHandler.Result(cached, Picasso.LoadedFrom.DISK);
			}
		}
		OneDriveStore driveStore = CloudProviders.peekDriveClient();
		// Returning null here and when no stream can be opened leaves the request unhandled rather
		// than failing it.
		if (driveStore == null)
			return null;
		// Splitting at the first colon only keeps any later colons in the path, e.g.
		// "onedrive:/a:b/cover.jpg" gives "onedrive" and "/a:b/cover.jpg".
		String[] split = request.uri.toString().split(":", 2);
		if ("onedrive:".startsWith(split[0])) {
			stream = driveStore.openCoverStream(split[1], "onedrive:");
		} else if ("onedrivetiny:".startsWith(split[0])) {
			stream = driveStore.openCoverStream(split[1], "onedrivetiny:");
		} else {
			stream = driveStore.openCoverStream(split[1], "onedrivelarge:");
		}
		if (stream == null)
			return null;
		try {
			bitmap = decodeBitmap(stream);
		} finally {
			stream.close();
		}
		if (NetworkPolicy.shouldWriteToDiskCache(policy))
			storeBitmap(key, bitmap);
		return new RequestHandler.Result(bitmap, Picasso.LoadedFrom.NETWORK);
	}

	/**
	 * Waits until the disk cache has finished initializing, then removes each variant on its own
	 * so one failed removal does not stop the others; path must be the part after the colon in the
	 * cover URI.
	 */
	public final void removeCover(String path) {
		synchronized (lock) {
			while (initializing) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
				}
			}
			if (diskCache != null) {
				try {
					diskCache.remove(FileNames.fileNameFor("onedrivelarge:" + path));
				} catch (IOException e) {
				}
				try {
					diskCache.remove(FileNames.fileNameFor("onedrive:" + path));
				} catch (IOException e2) {
				}
				try {
					diskCache.remove(FileNames.fileNameFor("onedrivetiny:" + path));
				} catch (IOException e3) {
				}
			}
		}
	}
}
