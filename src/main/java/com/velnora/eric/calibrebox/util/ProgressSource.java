package com.velnora.eric.calibrebox.util;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSource;
import okio.Source;

/**
 * A source that tells its listener how many bytes each read delivered.
 */
public final class ProgressSource extends ForwardingSource {
    private final ProgressListener listener;

    public ProgressSource(Source source, ProgressListener listener) {
        super(source);
        this.listener = listener;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        long read = super.read(sink, byteCount);
        // -1 marks the end of the source and is not reported.
        if (read > 0) listener.onBytesRead(read);
        return read;
    }

    public interface ProgressListener {
        void onBytesRead(long bytesRead);
    }
}
