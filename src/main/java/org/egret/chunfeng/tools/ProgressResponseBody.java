/*
 * Wraps an OkHttp response body so that every read through source() reports a running byte count
 * to a ProgressListener, while type and length come from the wrapped body. onPreExecute fires
 * once, in the constructor, with the content length (OkHttp gives -1 when it is unknown). After
 * that, update fires on each read, with done set on the read that returns -1.
 */
package org.egret.chunfeng.tools;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class ProgressResponseBody extends ResponseBody {
    public interface ProgressListener {
        void onPreExecute(long contentLength);

        void update(long totalBytes, boolean done);
    }

    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
        progressListener.onPreExecute(contentLength());
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built lazily and cached, so repeated source() calls share one counting stream and one
        // total.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                private long totalBytes = 0L;     //本次响应已读字节数

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // -1 marks the end of the stream and must not be added. Reads of 8192, then
                    // 1808, then -1 report 8192, then 10000, then 10000 with done.
                    totalBytes += bytesRead != -1 ? bytesRead : 0;
                    progressListener.update(totalBytes, bytesRead == -1);
                    return bytesRead;
                }
            });
        }
        return bufferedSource;
    }
}
