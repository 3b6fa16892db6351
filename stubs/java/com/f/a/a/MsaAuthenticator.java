// Stand-in for the OneDrive SDK's MSA authenticator, served by no registry. Its sign-in is plain:
// it succeeds at once for the client id the app gives; logout signs out again.
package com.f.a.a;

import android.content.Context;
import android.os.Handler;

import com.f.a.b.c_2;

public abstract class MsaAuthenticator {
    private final Handler mainThread;
    private String account;

    protected MsaAuthenticator(Context context) {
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

    /** logout(callback): signs out, then reports success on the main thread. */
    public void a(final c_2<Void> callback) {
        account = null;
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                callback.a((Void) null);
            }
        });
    }

    /** Runs a result on the main thread, the thread the SDK's callers get their callbacks on. */
    public void deliver(Runnable result) {
        mainThread.post(result);
    }
}
