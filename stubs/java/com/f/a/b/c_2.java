// Stand-in for the OneDrive SDK's callback (ICallback), served by no registry: success or failure,
// delivered on the main thread.
package com.f.a.b;

import com.f.a.c.b_2;

public interface c_2<Result> {
    void a(Result result);

    void a(b_2 exception);
}
