// Stand-in for the OneDrive SDK's MSA authenticator, served by no registry. Its sign-in is plain:
// it succeeds at once for the client id the app gives; logout signs out again.
package com.onedrive.sdk.authentication;

import android.content.Context;
import android.os.Handler;

import com.onedrive.sdk.concurrency.ICallback;

public abstract class MSAAuthenticator {
    private final Handler mainThread;
    private String account;

    protected MSAAuthenticator(Context context) {
        mainThread = new Handler(context.getMainLooper());
    }

    public abstract String getClientId();

    /** Signs in at once; returns the account, which here is the app's client id. */
    public String login() {
        account = getClientId();
        return account;
    }

    public boolean isSignedIn() {
        return account != null;
    }

    /** Signs out, then reports success on the main thread. */
    public void logout(final ICallback<Void> callback) {
        account = null;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                callback.success(null);
            }
        });
    }

    /** Runs a result on the main thread, the thread the SDK's callers get their callbacks on. */
    public void deliver(Runnable result) {
        mainThread.post(result);
    }
}
