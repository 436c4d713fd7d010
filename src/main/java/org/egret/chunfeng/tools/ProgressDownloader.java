/*
 * Downloads one URL into a file asynchronously with OkHttp, asking the server only for the bytes
 * from a given offset so that a broken download can continue. The response body is wrapped in
 * ProgressResponseBody, so the listener hears the length and a running count while the bytes are
 * written at the offset. On any failure, the file's current length is passed to
 * UpdataView.up.getprogress as the break point.
 */
package org.egret.chunfeng.tools;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

import org.egret.chunfeng.app.UpdataView;

public class ProgressDownloader {
    private final String url;
    private final File file;
    private final ProgressResponseBody.ProgressListener progressListener;
    private final OkHttpClient client = new OkHttpClient();

    public ProgressDownloader(String url, File file, ProgressResponseBody.ProgressListener progressListener) {
        this.url = url;
        this.file = file;
        this.progressListener = progressListener;
    }

    public void download(final long startPoint) {      //从断点 startPoint 开始下载
        Request request = new Request.Builder()
                .url(url)
                .header("Range", "bytes=" + startPoint + "-")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Runs on OkHttp's background thread and reports the bytes already on disk instead
                // of throwing.
                UpdataView.up.getprogress(file.length());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The listener's count starts at 0 for this response, not at startPoint.
                BufferedSource source = new ProgressResponseBody(response.body(), progressListener).source();
                byte[] buffer = new byte[8192];
                int len;
                try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    // Truncating to startPoint first drops any bytes past the break point left by
                    // an earlier attempt, so this response's bytes line up with the offset they
                    // were requested from.
                    out.setLength(startPoint);
                    out.seek(startPoint);
                    while ((len = source.read(buffer)) != -1) {       //每一段直接写入文件
                        out.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    UpdataView.up.getprogress(file.length());      //断点续传
                } finally {
                    response.close();
                }
            }
        });
    }
}
