/*
 * When run, fetches the URL through the core HTTP helper and reports to the listener once: success
 * needs status 200 and a non-null body, and anything else becomes an error message.
 */
package com.selbero.azimov.services;

import android.support.annotation.NonNull;

import com.pritelor.core.util.HttpRequest;

import java.net.URL;

/**
 * Downloads a URL as a string on the thread that runs it, then calls the listener there.
 */
public class StringRequest implements Runnable {
    private final String mUrl;
    private final OnStringRequestListener mListener;

    public StringRequest(@NonNull String url, @NonNull OnStringRequestListener listener) {
        mUrl = url;
        mListener = listener;
    }

    @Override
    public void run() {
        try {
            HttpRequest request = new HttpRequest(new URL(mUrl));
            request.exec();
            String data = request.getResponseString();
            if (request.getResponseCode() == 200 && data != null) {
                mListener.onSuccess(data, mUrl);
            } else {
                String message = request.getResponseMessage();
                // Without a reason phrase the status is used instead, e.g. a 404 with no message
                // gives "HTTP 404".
                mListener.onError(message == null ? "HTTP " + request.getResponseCode() : message);
            }
        } catch (Exception e) {
            // A malformed URL or a failed exchange ends here, and getMessage may be null.
            mListener.onError(e.getMessage());
        }
    }

    public interface OnStringRequestListener {
        void onError(String errorMsg);

        void onSuccess(String handledData, String url);
    }
}
