// Stand-in for the OneDrive SDK's OneDriveClient and its Builder, served by no registry. The drive
// is a local folder named by the system property "localcloud.onedrive" (the account's root).
package com.f.a.d;

import android.app.Activity;

import com.f.a.a.MsaAuthenticator;
import com.f.a.b.c_2;
import com.f.a.c.b_2;
import com.f.a.c.e;

import java.io.File;

public class ac implements n {
    private final MsaAuthenticator authenticator;
    private final LocalDrive drive;

    ac(MsaAuthenticator authenticator, File root) {
        this.authenticator = authenticator;
        this.drive = new LocalDrive(authenticator, root);
    }

    @Override
    public MsaAuthenticator a() {
        return authenticator;
    }

    @Override
    public LocalDrive d() {
        return drive;
    }

    /** OneDriveClient.Builder */
    public static class a_2 {
        private e config;

        /** fromConfig */
        public a_2 a(e config) {
            this.config = config;
            return this;
        }

        /** loginAndBuildClient: signs in and hands the client over on the main thread. */
        public void a(Activity activity, final c_2<n> callback) {
            final MsaAuthenticator authenticator = config.getAuthenticator();
            authenticator.login();
            String folder = System.getProperty("localcloud.onedrive");
            final File root = folder == null ? null : new File(folder);
            authenticator.deliver(new Runnable() {
                @Override
                public void run() {
                    if (root == null || !root.isDirectory()) {
                        callback.a(new b_2("No OneDrive folder: " + root, null));
                    } else {
                        callback.a(new ac(authenticator, root));
                    }
                }
            });
        }
    }
}
