package com.squareup.picasso;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's downloader for Picasso: plain OkHttp calls without Picasso's own HTTP disk cache (the
 * covers have their own disk caches in the request handlers).
 */
public final class UncachedDownloader implements Downloader {
    private final OkHttpClient client = new OkHttpClient();

    @Override
    public Response load(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    @Override
    public void shutdown() {
        client.dispatcher().executorService().shutdown();
        client.connectionPool().evictAll();
    }
}
