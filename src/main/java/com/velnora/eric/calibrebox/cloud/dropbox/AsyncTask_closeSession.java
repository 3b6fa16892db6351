package com.velnora.eric.calibrebox.cloud.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.h;

/**
 * Closes the given session off the main thread. Afterwards it nulls the handler's session and
 * client, whether or not the close succeeded.
 */
public final class AsyncTask_closeSession extends AsyncTask<com.dropbox.core.e.a_2, Void, Void> {
    final DropboxHandler handler;

    public AsyncTask_closeSession(DropboxHandler handler) {
        super();
        this.handler = handler;
    }

    @Override
    protected final Void doInBackground(com.dropbox.core.e.a_2... params) {
        return closeSession(params);
    }

    @Override
    protected final void onPostExecute(Void result) {
        super.onPostExecute(result);
        handler.session = null;
        handler.client = null;
    }

    private static Void closeSession(com.dropbox.core.e.a_2... params) {
        try {
            params[0].b.a();
        } catch (h e) {
            e.printStackTrace();
        }
        return null;
    }
}
