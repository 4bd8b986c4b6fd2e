/*
 * Fetches a URL into a local file on a new thread and reports through DownloadCallback. onProgress
 * is called during the copy when the length is known, then onSuccess or onFailure. Every callback
 * runs on that worker thread, not on the caller's thread, so UI work inside them must be handed
 * elsewhere.
 */
package com.brilanor.jqmq;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程下载文件，回报进度与结果
 */
public class Downloader {
    public interface DownloadCallback {
        void onSuccess();

        void onFailure();

        void onProgress(int progress); // 0..100
    }

    public static void download(final String url, final String file, final DownloadCallback callback) {
        new Thread() {
            public void run() {
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    con.setConnectTimeout(8000);
                    con.setReadTimeout(8000);
                    // Any status other than 200 becomes an IOException, so it reaches onFailure
                    // the same way a network error does.
                    if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP " + con.getResponseCode());
                    }
                    // getContentLength gives -1 when the server sends no length; total then stays
                    // non-positive and no progress is reported.
                    long total = con.getContentLength(), done = 0;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            done += n;
                            // Integer percentage of bytes written, e.g. 4096 of 8192 bytes gives
                            // 50.
                            if (total > 0) callback.onProgress((int) (done * 100 / total));
                        }
                    }
                    // Reached only after the try-with-resources block has closed both streams.
                    callback.onSuccess();
                } catch (IOException e) {
                    e.printStackTrace();
                    callback.onFailure();
                }
            }
        }.start();
    }
}
