// Stand-in for the OneDrive SDK's OneDriveClient and its Builder, served by no registry. The drive
// is a local folder named by the system property "localcloud.onedrive" (the account's root).
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;

import java.io.File;

public class OneDriveClient implements IOneDriveClient {
    private final MSAAuthenticator authenticator;
    private final LocalDrive drive;

    OneDriveClient(MSAAuthenticator authenticator, File root) {
        this.authenticator = authenticator;
        this.drive = new LocalDrive(authenticator, root);
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public LocalDrive getDrive() {
        return drive;
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        /** Signs in and hands the client over on the main thread. */
        public void loginAndBuildClient(Activity activity, final ICallback<IOneDriveClient> callback) {
            final MSAAuthenticator authenticator = config.getAuthenticator();
            authenticator.login();
            String folder = System.getProperty("localcloud.onedrive");
            final File root = folder == null ? null : new File(folder);
            authenticator.deliver(new Runnable() {
                @Override
                public void run() {
                    if (root == null || !root.isDirectory()) {
                        callback.failure(new ClientException("No OneDrive folder: " + root, null));
                    } else {
                        callback.success(new OneDriveClient(authenticator, root));
                    }
                }
            });
        }
    }
}
