package com.selbero.azimov.services;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.message.EbApiEndpoint;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * An {@link ApiRequest} to an Eventbase API endpoint, made as the signed-in user: the values
 * carry the session "token" and the event's "pid", and the connection is pinned to the API's key.
 * The token is the one held when the request is made (a logout forgets it before its request runs),
 * the core's when it has refreshed it.
 */
public class EbApiRequest extends ApiRequest {
    private boolean mWithExternalAuthToken;
    private final String mToken;

    protected EbApiRequest(Context context, String url) {
        super(context, url);
        withSslPublicKeyPinning(context.getString(R.string.eb_endpoint_pin));
        Sync.shareSessionWithCore(context, mPid);
        mToken = Sync.getToken(context, mPid);
    }

    public static EbApiRequest with(@NonNull EbApiEndpoint endpoint) {
        return new EbApiRequest(Controller.getContext(), endpoint.getUrl());
    }

    /**
     * Also sends the external sign-in's token, as the Authorization header.
     */
    public EbApiRequest withExternalAuthToken(boolean withExternalAuthToken) {
        mWithExternalAuthToken = withExternalAuthToken;
        return this;
    }

    @Override
    protected Map<String, Object> getValues() {
        Map<String, Object> values = super.getValues();
        if (!TextUtils.isEmpty(mToken) && !values.containsKey("token")) {
            values.put("token", mToken);
        }
        if (!TextUtils.isEmpty(mPid) && !values.containsKey("pid")) {
            values.put("pid", mPid);
        }
        return values;
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        boolean stop = super.onSendHeaders(conn);
        String externalToken = Sync.getExternalToken();
        if (mWithExternalAuthToken && !TextUtils.isEmpty(externalToken)) {
            conn.setRequestProperty("Authorization", externalToken);
        }
        return stop;
    }
}
