/*
 * Downloads a URL into a file as a queued HttpRequest. The base run() calls uri,
 * onConfigureConnection and onSendHeaders, then onRead only for a 2xx response, and always
 * onFinish. onRead streams the body to the file and then stores the ETag beside it. On any
 * failure, onFinish deletes both files before calling the listener.
 */
package com.selbero.azimov.services;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selbero.azimov.interfaces.OnFinishListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Downloads a URL to a file. The response's ETag, when there is one, is kept in a header file
 * beside it ("file.header"). A failed download leaves no file. The listener is called on the
 * queue's thread.
 */
public class FileDownloader extends HttpRequest {
    /**
     * Appended to the destination path, so "a/b.json" keeps its ETag in "a/b.json.header";
     * deleteFileAndHeader relies on the same suffix.
     */
    private static final String HEADER_SUFFIX = ".header";

    private final File mDest;
    private final String mUrl;
    private final Map<String, String> mHeaders;
    private final OnFinishListener mOnFinishListener;

    /**
     * @param headers extra request headers, may be null
     */
    public FileDownloader(@NonNull File dest, String url, @Nullable Map<String, String> headers,
                          @Nullable OnFinishListener onFinishListener) {
        mDest = dest;
        mUrl = url;
        mHeaders = headers;
        mOnFinishListener = onFinishListener;
    }

    /**
     * Both deletes run whether or not each file exists, so this also works after a partial or
     * absent download.
     */
    public static void deleteFileAndHeader(@NonNull String path) {
        new File(path).delete();
        new File(path + HEADER_SUFFIX).delete();
    }

    @Override
    public String uri() {
        return mUrl;
    }

    @Override
    protected void onConfigureConnection(HttpURLConnection conn) {
        super.onConfigureConnection(conn);
        com.pritelor.core.util.HttpRequest.setEventbaseUserAgent(conn);
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        // A null map adds nothing; super returns false here, which lets the request go on to be
        // sent.
        if (mHeaders != null) {
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return super.onSendHeaders(conn);
    }

    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {
        // Creates missing directories so that opening the output stream below does not fail for a
        // new path.
        File parent = mDest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        InputStream input = conn.getInputStream();
        // Truncates any earlier copy; if the copy throws midway, run() reports failure and
        // onFinish removes the partial file.
        OutputStream output = new FileOutputStream(mDest);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
        } finally {
            output.close();
            input.close();
        }

        // The header file is written only after the whole body is stored, and only when the
        // response carries an ETag.
        String etag = conn.getHeaderField("ETag");
        if (etag != null) {
            OutputStream header = new FileOutputStream(mDest.getPath() + HEADER_SUFFIX);
            try {
                header.write(etag.getBytes("UTF-8"));
            } finally {
                header.close();
            }
        }
    }

    @Override
    protected void onFinish(boolean success) {
        // success is false for I/O errors, non-2xx codes and exceptions in onRead, so a partly
        // written file is not kept.
        if (!success) {
            deleteFileAndHeader(mDest.getPath());
        }
        if (mOnFinishListener != null) {
            mOnFinishListener.onFinish(success);
        }
    }
}
