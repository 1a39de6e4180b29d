package com.selbero.azimov.services;

import com.selbero.azimov.interfaces.OnStringListener;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Downloads the response of a URL as a string. The listener is called on the queue's thread with
 * the body, or with the error body on failure.
 */
public class StringDownloader extends HttpRequest {
    protected String mUri;
    protected OnStringListener mOnStringListener;
    private String mResult;

    public StringDownloader(String uri) {
        mUri = uri;
    }

    @Override
    public String uri() {
        return mUri;
    }

    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {
        mResult = readString(conn);
    }

    @Override
    protected void onFinish(boolean success) {
        if (mOnStringListener != null) {
            mOnStringListener.onStringReady(success, success ? mResult : errorResponse(), true);
        }
    }
}
