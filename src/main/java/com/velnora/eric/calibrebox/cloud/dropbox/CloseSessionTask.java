package com.velnora.eric.calibrebox.cloud.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Closes the given session off the main thread. Afterwards it nulls the handler's session and
 * request config, whether or not the close succeeded.
 */
public final class CloseSessionTask extends AsyncTask<DbxClientV2, Void, Void> {
    final DropboxHandler handler;

    public CloseSessionTask(DropboxHandler handler) {
        super();
        this.handler = handler;
    }

    @Override
    protected final Void doInBackground(DbxClientV2... params) {
        return closeSession(params);
    }

    @Override
    protected final void onPostExecute(Void result) {
        super.onPostExecute(result);
        handler.session = null;
        handler.requestConfig = null;
    }

    private static Void closeSession(DbxClientV2... params) {
        try {
            params[0].auth().tokenRevoke();
        } catch (DbxException e) {
            e.printStackTrace();
        }
        return null;
    }
}
