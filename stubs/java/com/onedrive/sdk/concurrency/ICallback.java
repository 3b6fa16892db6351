// Stand-in for the OneDrive SDK's callback (ICallback), served by no registry: success or failure,
// delivered on the main thread.
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException exception);
}
