package com.selbero.azimov.services;

import android.support.annotation.Nullable;

import com.selbero.azimov.model.Model;
import com.selbero.azimov.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One HTTP request run on the {@link HttpQueue}. Subclasses give the URL and hook into each step:
 * the body ({@link #onWrite}: a String, a byte[], a File or a Map sent as a form), the headers,
 * the response code, the response body ({@link #onRead}, only for 2xx) and the end
 * ({@link #onFinish}, always called, on the queue's thread).
 */
public abstract class HttpRequest extends Task {
    private static final String TAG = "HttpRequest";
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * The event the request is made for.
     */
    protected String mPid = Model.getPid();

    private Object mBody;
    private int mResponseCode;
    private String mErrorResponse;

    public abstract String uri();

    protected void onConfigureConnection(HttpURLConnection conn) {
        conn.setConnectTimeout(TIMEOUT_MILLIS);
        conn.setReadTimeout(TIMEOUT_MILLIS);
        conn.setUseCaches(false);
    }

    /**
     * @return true to stop before the request is sent
     */
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        return false;
    }

    /**
     * @return the body to send, or null for none
     */
    @Nullable
    protected Object onWrite() throws IOException {
        return null;
    }

    /**
     * POST when there is a body, GET otherwise.
     */
    protected String writeMethod() {
        return mBody == null ? "GET" : "POST";
    }

    /**
     * @return true when the response has been handled here, so its body is not read
     */
    protected boolean onResponseCode(int responseCode, HttpURLConnection conn) throws IOException {
        return false;
    }

    /**
     * Called for a 2xx response before its body is read.
     *
     * @return false to stop without reading the body, which fails the request
     */
    protected boolean onReceiveHeaders(HttpURLConnection conn) throws IOException {
        return true;
    }

    protected void onRead(HttpURLConnection conn) throws IOException {
    }

    protected void onFinish(boolean success) {
    }

    /**
     * @return the HTTP status of the response, 0 when there was none
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * @return the body of an error (non-2xx) response, if any
     */
    @Nullable
    protected String errorResponse() {
        return mErrorResponse;
    }

    protected String readString(HttpURLConnection conn) throws IOException {
        return readStream(conn.getInputStream());
    }

    private static String readStream(@Nullable InputStream input) throws IOException {
        if (input == null) {
            return null;
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            return output.toString("UTF-8");
        } finally {
            input.close();
        }
    }

    @Override
    public void run() {
        boolean success = false;
        HttpURLConnection conn = null;
        try {
            String uri = uri();
            if (uri == null) {
                throw new IOException("No URL");
            }
            mBody = onWrite();

            conn = (HttpURLConnection) new URL(uri).openConnection();
            onConfigureConnection(conn);
            conn.setRequestMethod(writeMethod());
            if (!onSendHeaders(conn)) {
                if (mBody != null) {
                    writeBody(conn, mBody);
                }

                mResponseCode = conn.getResponseCode();
                boolean ok = mResponseCode >= 200 && mResponseCode < 300;
                if (onResponseCode(mResponseCode, conn)) {
                    success = ok;
                } else if (ok) {
                    if (onReceiveHeaders(conn)) {
                        onRead(conn);
                        success = true;
                    }
                } else {
                    mErrorResponse = readStream(conn.getErrorStream());
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Request to " + uri() + " failed", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        onFinish(success);
    }

    @SuppressWarnings("unchecked")
    private static void writeBody(HttpURLConnection conn, Object body) throws IOException {
        byte[] bytes = null;
        if (body instanceof byte[]) {
            bytes = (byte[]) body;
        } else if (body instanceof String) {
            bytes = ((String) body).getBytes("UTF-8");
        } else if (body instanceof Map) {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) body).entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            bytes = form.toString().getBytes("UTF-8");
            if (conn.getRequestProperty("Content-Type") == null) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            }
        }

        conn.setDoOutput(true);
        OutputStream output = conn.getOutputStream();
        try {
            if (bytes != null) {
                output.write(bytes);
            } else if (body instanceof File) {
                InputStream input = new FileInputStream((File) body);
                try {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = input.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                } finally {
                    input.close();
                }
            }
        } finally {
            output.close();
        }
    }
}
