/*
 * Extends the string download so that the current pid's session token goes along as a query
 * parameter and the connection carries the core's user agent. startRequest queues the download on
 * HttpQueue.
 */
package com.selbero.azimov.services;

import android.content.Context;
import android.text.TextUtils;

import com.selbero.azimov.interfaces.OnStringListener;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Downloads a string from the Eventbase API as the signed-in user: the session token is added to
 * the URL.
 */
public class XomoApiStringDownloaderWithAuth extends StringDownloader {
    protected final Context mContext;

    public XomoApiStringDownloaderWithAuth(Context context, String url, OnStringListener onStringListener) {
        super(url);
        mContext = context;
        mOnStringListener = onStringListener;
    }

    @Override
    public String uri() {
        String uri = super.uri();
        String token = Sync.getToken(mContext, mPid);
        // No stored token, or no URL, leaves the URL unchanged.
        if (uri == null || TextUtils.isEmpty(token)) {
            return uri;
        }
        try {
            // Joins with & when a query already exists, else with ?, so "…/x?a=1" with token "t+1"
            // gives "…/x?a=1&token=t%2B1".
            return uri + (uri.contains("?") ? "&" : "?") + "token=" + URLEncoder.encode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return uri;
        }
    }

    @Override
    protected void onConfigureConnection(HttpURLConnection conn) {
        super.onConfigureConnection(conn);
        com.pritelor.core.util.HttpRequest.setEventbaseUserAgent(conn);
    }

    public void startRequest() {
        HttpQueue.addTask(this);
    }
}
